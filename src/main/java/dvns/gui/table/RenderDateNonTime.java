package dvns.gui.table;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.joda.time.DateTime;

/**
 * Shows only the date of a date-time, in its own zone; a LocalDate shows as it is.
 */
public class RenderDateNonTime extends DefaultTableCellRenderer {

    public static TableCellRenderer getRenderer() {
        return new RenderDateNonTime();
    }

    public static String render(Object value) {
        if (value instanceof DateTime)
            return RenderLocalDate.render(((DateTime) value).toLocalDate());
        // LocalDate, null and anything else get RenderLocalDate's handling.
        return RenderLocalDate.render(value);
    }

    protected void setValue(Object value) {
        setText(render(value));
    }
}
