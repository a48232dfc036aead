package dvns.util;

/**
 * Object helpers.
 */
public class ObjUtils {
    /** Equal when both are null or a.equals(b). */
    public static boolean equals(Object a, Object b) {
        // b is never dereferenced; when a is not null, a's equals decides, including when b is
        // null.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
