/*
 * Renders Joda date-times to the second in their own zone; any other value shows its toString
 * text, so a LocalDate cell in such a column does not get the date format.
 */
package dvns.gui.table;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows a date-time to the second, with its zone; null shows blank.
 */
public class RenderDateTime extends DefaultTableCellRenderer {
    /**
     * Month/day/year, a 12-hour clock with an AM/PM marker, then the zone's short name; Joda
     * formatters are immutable, so one static instance serves every renderer.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm:ss a z");

    public static TableCellRenderer getRenderer() {
        return new RenderDateTime();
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
