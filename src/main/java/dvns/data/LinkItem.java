package dvns.data;

import dvns.util.DateUtils;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * A named item with an id and the dates it is in force, shown in lists and link boxes by its
 * name. Equality stays identity; subclasses compare their fields in their own equals overloads.
 */
public class LinkItem implements Id, Serializable, Comparable<LinkItem> {
    protected int _id;
    protected String _name;
    protected LocalDate _effective;
    protected LocalDate _expires;

    /**
     * An item that is always in force.
     */
    public LinkItem(int id, String name) {
        this(id, name, DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS);
    }

    public LinkItem(int id, String name, LocalDate effective, LocalDate expires) {
        _id = id;
        _name = name;
        _effective = effective;
        _expires = expires;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public LocalDate getEffective() {
        return _effective;
    }

    public LocalDate getExpires() {
        return _expires;
    }

    /**
     * Null when both dates are set, else the message; subclasses add their own checks after it.
     */
    public Object validate() {
        // Effective is checked first, so when both dates are missing only its message is given.
        if (_effective == null)
            return "Effective date is required.";
        if (_expires == null)
            return "Expires date is required.";
        return null;
    }

    public int compareTo(LinkItem o) {
        // This orders by the shown text, ignoring case, so a null name throws
        // NullPointerException. It disagrees with equals, which stays identity, so a sorted set
        // keeps only one of two items with the same name.
        return toString().compareToIgnoreCase(o.toString());
    }

    public String toString() {
        return _name;
    }
}
