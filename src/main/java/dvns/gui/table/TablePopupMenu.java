package dvns.gui.table;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * The right-click menu of a table; items are added to it one at a time.
 */
public class TablePopupMenu extends JPopupMenu {

    /**
     * Adds the item to the table's popup menu, giving the table one first if it has none.
     */
    public static void addMenuItem(JTable table, JMenuItem item) {
        JPopupMenu menu = table.getComponentPopupMenu();
        // A menu already on the table, of any class, is reused, so repeated calls gather their
        // items in one menu.
        if (menu == null) {
            menu = new TablePopupMenu();
            table.setComponentPopupMenu(menu);
        }
        menu.add(item);
    }
}
