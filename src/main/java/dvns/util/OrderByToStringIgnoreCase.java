package dvns.util;

import java.util.Comparator;

/**
 * Orders objects by their toString(), ignoring case.
 */
public class OrderByToStringIgnoreCase implements Comparator<Object> {
    public int compare(Object o1, Object o2) {
        // String.valueOf turns null into "null", so a null sorts as that text instead of throwing.
        return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
    }
}
