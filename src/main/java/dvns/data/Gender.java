package dvns.data;

/**
 * The id is the ordinal; transactions send it one based (id + 1).
 */
public enum Gender {
    /**
     * The ids equal the declaration order; keep it that way when adding values, since the id is
     * taken as the ordinal.
     */
    UNKNOWN(0, "Unknown"),
    FEMALE(1, "Female"),
    MALE(2, "Male");

    private int _id;
    private String _desc;

    Gender(int id, String desc) {
        _id = id;
        _desc = desc;
    }

    public int getId() {
        return _id;
    }

    public String toString() {
        return _desc;
    }
}
