/*
 * Renders Joda LocalDate cells in the program's date format; RenderDateNonTime and RenderMixedType
 * delegate here for their date text.
 */
package dvns.gui.table;

import dvns.util.DateUtils;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.joda.time.LocalDate;

/**
 * Shows a LocalDate in the program's date format; null shows blank.
 */
public class RenderLocalDate extends DefaultTableCellRenderer {

    public static TableCellRenderer getRenderer() {
        return new RenderLocalDate();
    }

    public static String render(Object value) {
        // Only LocalDate is formatted; a DateTime passes through as toString, which is why
        // RenderDateNonTime converts one to a LocalDate first.
        if (value instanceof LocalDate)
            return DateUtils.JODA_LOCALDATE.print((LocalDate) value);
        return value == null ? "" : value.toString();
    }

    protected void setValue(Object value) {
        setText(render(value));
    }
}
