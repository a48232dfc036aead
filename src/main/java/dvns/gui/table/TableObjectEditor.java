/*
 * A panel that edits a list of table objects in place: buttons and double clicks change the
 * TableObjectModel's list directly and then fire the matching table event, while the subclass
 * supplies the dialogs that create or edit one object. Callers load a copy with setData and read
 * the live, edited list back with getData. The writable flag is fixed at construction and decides
 * both which buttons are enabled and whether viewed objects open for editing.
 */
package dvns.gui.table;

import dvns.gui.MsgDlg;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A table of objects with buttons to edit the list. A View button and a double click open the
 * selected row in the subclass's dialog; the named buttons ("New", "Up", "Down", "Delete",
 * "Import") change the list and are enabled only when the editor is writable.
 */
public abstract class TableObjectEditor<T extends TableObject> extends JPanel {
    protected TableObjectModel<T> _tableModel;
    protected JTable _table;
    /**
     * Passed on to the view dialog, so a read-only editor still opens rows, only without editing.
     */
    protected boolean _rw;

    public TableObjectEditor(Class<T> c, boolean rw, List<String> buttons) {
        super(new BorderLayout());
        _rw = rw;
        _tableModel = new TableObjectModel<T>(c, new ArrayList<T>());
        _table = _tableModel.createTable();
        _table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    view(_rw);
            }
        });
        add(new JScrollPane(_table), BorderLayout.CENTER);

        JPanel pane = new JPanel(new GridLayout(0, 1));
        pane.add(new JButton(new AbstractAction("View") {
            public void actionPerformed(ActionEvent e) {
                view(_rw);
            }
        }));
        // Buttons follow the order of the given names, below View; a name other than the five
        // handled here gets a button that does nothing.
        for (final String name : buttons) {
            JButton button = new JButton(new AbstractAction(name) {
                public void actionPerformed(ActionEvent e) {
                    if (name.equals("New"))
                        makeNew();
                    else if (name.equals("Up"))
                        move(-1);
                    else if (name.equals("Down"))
                        move(1);
                    else if (name.equals("Delete"))
                        delete();
                    else if (name.equals("Import"))
                        reuse();
                }
            });
            button.setEnabled(rw);
            pane.add(button);
        }
        JPanel east = new JPanel(new BorderLayout());
        east.add(pane, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
    }

    /**
     * Dialog for an existing object; returns the edited object, or null when cancelled.
     */
    protected abstract T showDialog(JDialog parent, T data, boolean rw);

    /**
     * Dialog for a new object; returns it, or null when cancelled.
     */
    protected abstract T showDialog(JDialog parent);

    /**
     * Shows a copy of the list; getData gives the edited list.
     */
    public void setData(List<T> list) {
        // The copy keeps the caller's list unchanged until getData is read back; null becomes an
        // empty list.
        _tableModel.setList(list == null ? new ArrayList<T>() : new ArrayList<T>(list));
    }

    public List<T> getData() {
        // The model's own list, so later edits in the table show up in the returned list.
        return _tableModel.getList();
    }

    /**
     * The dialog this editor sits in, or null.
     */
    protected JDialog getDialog() {
        Window w = SwingUtilities.getWindowAncestor(this);
        return w instanceof JDialog ? (JDialog) w : null;
    }

    protected void makeNew() {
        // A new object is appended, so with three rows it lands at index 3 and only that row is
        // announced as inserted.
        T data = showDialog(getDialog());
        if (data != null) {
            List<T> list = _tableModel.getList();
            list.add(data);
            _tableModel.fireTableRowsInserted(list.size() - 1, list.size() - 1);
        }
    }

    protected void view(boolean rw) {
        List<T> list = _tableModel.getList();
        if (list.size() == 0) {
            MsgDlg.showError(this, "Nothing to view.", "Error");
        } else if (_table.getSelectedRowCount() == 1) {
            // The selected view row is used directly as the list index.
            int row = _table.getSelectedRow();
            T data = showDialog(getDialog(), list.get(row), rw);
            if (data != null) {
                list.set(row, data);
                _tableModel.fireTableRowsUpdated(row, row);
            }
        } else {
            MsgDlg.showError(this, "Single selection required.", "Error");
        }
    }

    /**
     * Import, for the editors that offer it.
     */
    protected void reuse() {
        MsgDlg.showError(this, "Nothing to import here.", "Error");
    }

    private void move(int step) {
        List<T> list = _tableModel.getList();
        int row = _table.getSelectedRow();
        if (_table.getSelectedRowCount() != 1) {
            MsgDlg.showError(this, "Single selection required.", "Error");
        } else if (row + step >= 0 && row + step < list.size()) {
            // Swaps two neighbours in one statement: the inner set stores the moved element at
            // row+step and returns the one it replaced, which goes to row; with row 2 and step -1
            // the elements at 1 and 2 trade places.
            list.set(row, list.set(row + step, list.get(row)));
            _tableModel.fireTableRowsUpdated(Math.min(row, row + step), Math.max(row, row + step));
            // The selection follows the moved object, so repeated Up or Down clicks keep moving
            // it.
            _table.setRowSelectionInterval(row + step, row + step);
        }
    }

    private void delete() {
        int[] rows = _table.getSelectedRows();
        if (rows.length == 0) {
            MsgDlg.showError(this, "Selection required.", "Error");
            return;
        }
        List<T> list = _tableModel.getList();
        // Removes from the highest index down so earlier removals don't shift the later ones; for
        // selected rows {1, 3}, index 3 goes first. rows[i] is an int, so remove works by index.
        for (int i = rows.length - 1; i >= 0; i--) {
            list.remove(rows[i]);
        }
        _tableModel.fireTableDataChanged();
    }
}
