package dvns.data;

/**
 * Length and presence checks for text fields. The forms taking a StringBuffer append the message
 * and return true when the check fails; the others return the message, or null when it passes.
 */
public class Validator {

    /**
     * Fails when the value is null, blank or longer than max.
     */
    public static boolean require(String value, int max, String label, StringBuffer sb) {
        Object err = require(value, label, max);
        // The message is appended with no separator, so callers that join several checks must add
        // their own.
        if (err != null)
            sb.append(err);
        return err != null;
    }

    /**
     * Fails when the value is longer than max; null and blank pass.
     */
    public static boolean limit(String value, int max, String label, StringBuffer sb) {
        Object err = limit(value, label, max);
        if (err != null)
            sb.append(err);
        return err != null;
    }

    public static Object require(String value, String label, int max) {
        // trim makes all-blank text count as missing, but the length limit below counts the
        // untrimmed text.
        if (value == null || value.trim().length() == 0)
            return label + " is required.";
        return limit(value, label, max);
    }

    public static Object limit(String value, String label, int max) {
        // Length is counted in chars, and a value of exactly max passes.
        if (value != null && value.length() > max)
            return label + " must be " + max + " characters or less (it has " + value.length() + ").";
        return null;
    }
}
