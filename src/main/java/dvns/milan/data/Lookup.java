package dvns.milan.data;

import dvns.data.Id;

import java.io.Serializable;

/**
 * A labelled id from one of the server's lookup tables (code groups, roles, rate sets and so on).
 * Equality is by table and id, so lookups can key maps.
 */
public class Lookup implements Id, Serializable, Comparable<Lookup> {
    /**
     * The name of a lookup table, as the server knows it.
     */
    public static class LookupType implements Serializable {
        private String _label;

        public LookupType(String label) {
            _label = label;
        }

        @Override
        public String toString() {
            return _label;
        }

        @Override
        public boolean equals(Object obj) {
            // Label must not be null: equals and hashCode use it directly.
            return (obj instanceof LookupType) && _label.equals(((LookupType) obj)._label);
        }

        @Override
        public int hashCode() {
            return _label.hashCode();
        }
    }

    /**
     * Anything that can stand in a lookup combo and be picked by id.
     */
    public static interface Lkp {
        int getId();
    }

    /**
     * Ids are 1-based on the wire: values()[id - 1].
     */
    public static enum YesNo implements Lkp {
        /**
         * Here id is ordinal + 1, so YES is 1 and NO is 2.
         */
        YES(1, "Yes"),
        NO(2, "No");

        private int _id;
        private String _desc;
        private YesNo(int id, String desc) { _id = id; _desc = desc; }
        public int getId() { return _id; }
        @Override
        public String toString() { return _desc; }
    }

    /**
     * BOTH takes id 0, so each id equals its ordinal and values()[id] picks the constant, unlike
     * YesNo.
     */
    public static enum YesNoBoth implements Lkp {
        BOTH(0, "Both"),
        YES(1, "Yes"),
        NO(2, "No");

        private int _id;
        private String _desc;
        private YesNoBoth(int id, String desc) { _id = id; _desc = desc; }
        public int getId() { return _id; }
        @Override
        public String toString() { return _desc; }
    }

    private LookupType _type;
    private int _id;
    private String _label;
    private boolean _needSync;

    public Lookup(LookupType type, int id, String label, boolean needSync) {
        _type = type;
        _id = id;
        _label = label;
        _needSync = needSync;
    }

    /**
     * Placeholder with id 0, no table and a leading-space label so it sorts ahead of real names.
     */
    public static Lookup getBogus() {
        return new Lookup(null, 0, " *ANY*", false);
    }

    public int getId() {
        return _id;
    }

    public String getLabel() {
        return _label;
    }

    @Override
    public String toString() {
        return _label;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Lookup)) return false;
        Lookup other = (Lookup) obj;
        if (_id != other._id) return false;
        // A lookup with no table, such as the placeholder, equals only others with no table and
        // the same id.
        return _type == null ? other._type == null : _type.equals(other._type);
    }

    @Override
    public int hashCode() {
        // Ids alone are hashed, which stays consistent with equals; the same id in two tables
        // collides but stays unequal.
        return _id;
    }

    /**
     * Orders by label.
     */
    public int compareTo(Lookup other) {
        // Table and id are ignored here, so two unequal lookups with the same label compare as 0.
        return _label.compareTo(other._label);
    }
}
