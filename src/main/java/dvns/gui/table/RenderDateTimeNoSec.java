/*
 * Renders Joda date-times with the report formatter from DateUtils, the same one
 * RenderReportDateTime uses, so both column kinds show identical text.
 */
package dvns.gui.table;

import dvns.util.DateUtils;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.joda.time.DateTime;

/**
 * Shows a date-time to the minute, with its zone; null shows blank.
 */
public class RenderDateTimeNoSec extends DefaultTableCellRenderer {

    public static TableCellRenderer getRenderer() {
        return new RenderDateTimeNoSec();
    }

    public static String render(Object value) {
        // Only DateTime values are formatted; a LocalDate or other object shows its toString text.
        if (value instanceof DateTime)
            return DateUtils.JODA_RPT_DATETIME_FMT_TZ.print((DateTime) value);
        return value == null ? "" : value.toString();
    }

    protected void setValue(Object value) {
        setText(render(value));
    }
}
