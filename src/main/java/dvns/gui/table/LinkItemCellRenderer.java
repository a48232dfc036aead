package dvns.gui.table;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a link item (facility, therapist, service location ...) by its display text; an empty
 * cell shows blank.
 */
public class LinkItemCellRenderer extends DefaultTableCellRenderer {

    public static TableCellRenderer getRenderer() {
        return new LinkItemCellRenderer();
    }

    protected void setValue(Object value) {
        // Null shows blank; anything else shows its toString, so the item's class decides the
        // text.
        setText(value == null ? "" : value.toString());
    }
}
