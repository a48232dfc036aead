package dvns.data;

/**
 * Anything identified by a numeric id.
 */
public interface Id {
    /**
     * LinkBox.getSelectedItemId reads this value and uses 0 for "nothing selected", so 0 should
     * not be a real id.
     */
    int getId();
}
