/*
 * Holds a person's first, middle, last and maiden names plus a generational suffix, and moves them
 * over a data stream in a fixed order that send and the stream constructor share. The suffix
 * travels as its numeric id and comes back through Suffix.get, so an unknown id and a null suffix
 * both read back as NONE. validate reports the first missing part as a message, toString builds a
 * last-name-first display, and equals and hashCode compare names by content.
 */
package dvns.milan.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A person's name in the parts the state (APS) reporting asks for.
 */
public class APSName implements Serializable
{
    /**
     * Sent as a byte holding the id.
     */
    public static enum Suffix
    {
        /**
         * NONE has id 0 and an empty description, so getSuffixStr and toString add nothing for it;
         * 0 is also what send writes for a null suffix.
         */
        NONE(0, ""),
        JR(1, "Jr"),
        SR(2, "Sr"),
        II(3, "II"),
        III(4, "III"),
        IV(5, "IV");

        private int _id;
        private String _desc;
        private Suffix(int id, String desc) { _id = id; _desc = desc; }
        public int getId() { return _id; }
        @Override
        public String toString() { return _desc; }

        /**
         * Scans the constants in order; any id with no match, such as 9, falls back to NONE rather
         * than failing, so this never returns null.
         */
        public static Suffix get(int id)
        {
            for (Suffix s : values())
                if (s._id == id) return s;
            return NONE;
        }
    }

    private String _first;
    private String _middle;
    private String _last;
    private String _maiden;
    private Suffix _suffix;

    public APSName(String first, String middle, String last, String maiden, Suffix suffix)
    {
        _first = first;
        _middle = middle;
        _last = last;
        _maiden = maiden;
        _suffix = suffix;
    }

    /**
     * Reads what send writes: first, middle, last, maiden, then the suffix id byte.
     */
    public APSName(DataInput in) throws IOException
    {
        // The four strings are read in the same order send writes them; changing one side alone
        // shifts every later field.
        _first = in.readUTF();
        _middle = in.readUTF();
        _last = in.readUTF();
        _maiden = in.readUTF();
        // readByte gives a signed value, widened to an int for get; ids 0 to 5 are the same either
        // way.
        _suffix = Suffix.get(in.readByte());
    }

    public String getFirst() { return _first; }
    public String getMiddle() { return _middle; }
    public String getLast() { return _last; }
    public String getMaiden() { return _maiden; }
    public Suffix getSuffix() { return _suffix; }

    public String getSuffixStr()
    {
        return _suffix == null ? "" : _suffix.toString();
    }

    public void send(DataOutput out) throws IOException
    {
        out.writeUTF(_first);
        out.writeUTF(_middle);
        out.writeUTF(_last);
        out.writeUTF(_maiden);
        // A null suffix goes out as 0, so after a round trip it reads back as NONE instead of
        // null, and the two names are then unequal under equals.
        out.writeByte(_suffix == null ? 0 : _suffix.getId());
    }

    /**
     * Returns a message for the first problem, or null when valid.
     */
    public Object validate()
    {
        // Checks run in a fixed order and stop at the first failure, so a name blank in both first
        // and last reports only the first-name message; whitespace-only names count as blank
        // through trim.
        if (_first == null || _first.trim().length() == 0)
            return "First name may not be blank";
        if (_last == null || _last.trim().length() == 0)
            return "Last name may not be blank";
        // Middle and maiden may be empty but not null.
        if (_middle == null || _maiden == null)
            return "Invalid name";
        if (_suffix == null)
            return "Invalid suffix";
        return null;
    }

    /**
     * "Last Suffix, First Middle", for example "Smith Jr, John A".
     */
    @Override
    public String toString()
    {
        String suffix = getSuffixStr();
        // Example: last Smith, suffix JR, first John, middle A gives "Smith Jr", then "Smith Jr,
        // John A"; with suffix NONE the result starts with just "Smith".
        String name = suffix.length() > 0 ? _last + " " + suffix : _last;
        name += ", " + _first;
        // An empty or null middle name adds nothing, so no trailing space is left.
        if (_middle != null && _middle.length() > 0)
            name += " " + _middle;
        return name;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof APSName)) return false;
        APSName n = (APSName) obj;
        // Strings compare by content through same, which also treats two nulls as equal; suffixes
        // are enum constants and compare by identity.
        return same(_first, n._first) && same(_middle, n._middle) && same(_last, n._last)
                && same(_maiden, n._maiden) && _suffix == n._suffix;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // Equal names give equal toString output, so this hash agrees with equals; the maiden name
        // is not in the string, so names differing only there share a hash.
        return toString().hashCode();
    }
}
