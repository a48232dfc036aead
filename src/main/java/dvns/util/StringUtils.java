package dvns.util;

/**
 * String helpers.
 */
public class StringUtils {
    /** Two lower-case hex digits per byte. */
    public static String hexStringFromBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits of a negative byte; for example, -1
            // gives ff.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
