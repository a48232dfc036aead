/*
 * Renders number cells right aligned with two decimals; RenderMixedType also calls the static
 * render, so a Float or Double there is formatted the same way.
 */
package dvns.gui.table;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a number right aligned with two decimals.
 */
public class Hundreths extends DefaultTableCellRenderer {

    public Hundreths() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public static TableCellRenderer getRenderer() {
        return new Hundreths();
    }

    public static String render(Object value) {
        // Any Number is widened to double first, so Integer 3 shows as 3.00; null shows blank.
        if (value instanceof Number)
            return String.format("%.2f", ((Number) value).doubleValue());
        return value == null ? "" : value.toString();
    }

    protected void setValue(Object value) {
        setText(render(value));
    }
}
