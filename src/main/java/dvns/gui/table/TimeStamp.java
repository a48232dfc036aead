/*
 * Renders Joda date-times as year-first time stamps on a 24-hour clock; other values show their
 * text and null shows blank.
 */
package dvns.gui.table;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows a date-time as a sortable time stamp, year first, to the second.
 */
public class TimeStamp extends DefaultTableCellRenderer {
    /**
     * Zero-padded fields from year down to second, with no zone, so within one zone the text sorts
     * in the same order as the times.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public static TableCellRenderer getRenderer() {
        return new TimeStamp();
    }

    public static String render(Object value) {
        if (value instanceof DateTime)
            return FORMAT.print((DateTime) value);
        return value == null ? "" : value.toString();
    }

    protected void setValue(Object value) {
        setText(render(value));
    }
}
