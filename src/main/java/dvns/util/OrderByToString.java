/*
 * Sorts objects by their string form; through String.valueOf a null element sorts as the text
 * "null".
 */
package dvns.util;

import java.util.Comparator;

/**
 * Orders objects by their toString().
 */
public class OrderByToString implements Comparator<Object> {
    public int compare(Object o1, Object o2) {
        return String.valueOf(o1).compareTo(String.valueOf(o2));
    }
}
