/*
 * A Copy menu item that builds tab-separated text from the selected rows of the table its popup
 * menu was invoked on, and puts that text on the system clipboard.
 */
package dvns.gui.table;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Popup menu item that copies the selected rows of its table to the clipboard, as shown: one
 * line a row, cells separated by tabs.
 */
public class TableMenuCopy extends JMenuItem implements ActionListener {

    public TableMenuCopy() {
        super("Copy");
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        // The item must sit in a JPopupMenu whose invoker is a JTable, as
        // TablePopupMenu.addMenuItem arranges; otherwise these casts throw.
        JTable table = (JTable) ((JPopupMenu) getParent()).getInvoker();
        StringBuilder sb = new StringBuilder();
        for (int row : table.getSelectedRows()) {
            for (int col = 0; col < table.getColumnCount(); col++) {
                if (col > 0)
                    sb.append('\t');
                // Asking the installed renderer for its component copies the formatted text, such
                // as $1,234.50, not the raw value; renderers that are not labels fall back to the
                // value's toString.
                Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                Object value = table.getValueAt(row, col);
                if (c instanceof JLabel)
                    sb.append(((JLabel) c).getText());
                else if (value != null)
                    sb.append(value);
            }
            sb.append('\n');
        }
        StringSelection text = new StringSelection(sb.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
    }
}
