/*
 * Renders amounts right aligned as dollars with thousands grouping; render also works outside a
 * table, and values that are not numbers fall back to their text.
 */
package dvns.gui.table;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows an amount right aligned in dollars, e.g. $1,234.50 or -$3.00.
 */
public class Money extends DefaultTableCellRenderer {

    public Money() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public static TableCellRenderer getRenderer() {
        return new Money();
    }

    public static String render(Object value) {
        // A new DecimalFormat is made on each call, and its default negative prefix puts the minus
        // before the dollar sign, so -1234.5 gives -$1,234.50.
        if (value instanceof Number)
            return new DecimalFormat("$#,##0.00").format(((Number) value).doubleValue());
        return value == null ? "" : value.toString();
    }

    protected void setValue(Object value) {
        setText(render(value));
    }
}
