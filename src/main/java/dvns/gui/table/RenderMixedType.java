package dvns.gui.table;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.joda.time.DateTime;

/**
 * For a column whose rows hold values of different types: date-times in the report format,
 * dates in the date format, fractions with two decimals, anything else as its text.
 */
public class RenderMixedType extends DefaultTableCellRenderer {

    public static TableCellRenderer getRenderer() {
        return new RenderMixedType();
    }

    public static String render(Object value) {
        // DateTime is tested first; it is not a LocalDate, so the fallback would show it only as
        // its raw text.
        if (value instanceof DateTime)
            return RenderReportDateTime.render(value);
        // Only Float and Double get two decimals; integers fall through and show as their plain
        // text.
        if (value instanceof Float || value instanceof Double)
            return Hundreths.render(value);
        return RenderLocalDate.render(value);
    }

    protected void setValue(Object value) {
        setText(render(value));
    }
}
