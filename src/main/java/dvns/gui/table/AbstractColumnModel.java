package dvns.gui.table;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of rows of one type; a subclass gives the columns and reads each cell
 * from its row object.
 */
public abstract class AbstractColumnModel<T> extends AbstractTableModel {
    /** Pixels per width unit of getWidth. */
    private static final int UNIT = 8;

    /**
     * Held as given, not copied: changes made to the list show in the table only after the caller
     * fires a table event.
     */
    protected List<T> _list;

    public AbstractColumnModel(List<T> list) {
        _list = list;
    }

    /**
     * Column first, then the row object; JTable calls the (row, col) overload below, which looks
     * the row up.
     */
    public abstract boolean isCellEditable(int col, T row);

    public abstract int getNumCols();

    public abstract Object getColValue(int col, T row);

    public abstract String getTitle(int col);

    /**
     * Relative width of the column, in characters; zero or less leaves the table's width.
     */
    public int getWidth(int col) {
        return 0;
    }

    /**
     * Overloads Object.getClass(); the class returned decides which default renderer the table
     * picks for the column.
     */
    public abstract Class getClass(int col);

    public List<T> getList() {
        return _list;
    }

    public T getRow(int row) {
        return _list.get(row);
    }

    public int getRowCount() {
        return _list.size();
    }

    public int getColumnCount() {
        return getNumCols();
    }

    public String getColumnName(int col) {
        return getTitle(col);
    }

    public Class getColumnClass(int col) {
        return getClass(col);
    }

    public Object getValueAt(int row, int col) {
        return getColValue(col, getRow(row));
    }

    public boolean isCellEditable(int row, int col) {
        return isCellEditable(col, getRow(row));
    }

    public void setTableRenderers(JTable table) {
        // The same renderers as TableObjectModel, so its marker classes such as Money also work as
        // column classes here.
        TableObjectModel.setTableRenderers(table);
    }

    /**
     * Edits end when the table loses focus, so a value being typed is kept when a button is
     * pressed.
     */
    public void setTableEditors(JTable table) {
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * A table over this model with the subclass's renderers, editors and column widths.
     */
    public JTable createTable() {
        JTable table = new JTable(this);
        setTableRenderers(table);
        setTableEditors(table);
        for (int i = 0; i < getNumCols(); i++) {
            // Width units are characters: getWidth 12 gives a preferred width of 96 pixels; zero
            // or less keeps the table's default.
            if (getWidth(i) > 0)
                table.getColumnModel().getColumn(i).setPreferredWidth(getWidth(i) * UNIT);
        }
        return table;
    }
}
