package dvns.util;

import dvns.data.Id;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers for collections of objects that carry an id.
 */
public class IdUtils {
    /** Ascending by id. */
    public static class OrderById implements Comparator<Id> {
        public int compare(Id o1, Id o2) {
            // Integer.compare is used because subtracting ids that lie far apart overflows.
            return Integer.compare(o1.getId(), o2.getId());
        }
    }

    /** Descending by id. */
    public static class OrderByIdRev implements Comparator<Id> {
        public int compare(Id o1, Id o2) {
            return Integer.compare(o2.getId(), o1.getId());
        }
    }

    /** The first element with the id, or null; a null collection or element is passed over. */
    public static <T extends Id> T find(Collection<T> items, int id) {
        if (items != null) {
            for (T item : items) {
                if (item != null && item.getId() == id) return item;
            }
        }
        return null;
    }

    /** The index of the first element with the id, or -1. */
    public static int findIndex(List<? extends Id> items, int id) {
        // Unlike find, a null list or a null element throws here.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) return i;
        }
        return -1;
    }

    /** Inserts the item before the first element with a larger id, keeping an id-sorted list sorted. */
    public static <T extends Id> void insert(List<T> items, T item) {
        int i = 0;
        while (i < items.size() && items.get(i).getId() <= item.getId()) i++;
        items.add(i, item);
    }
}
