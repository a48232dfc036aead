/*
 * Read-only Swing table model over rows held as lists of objects, described by a list of String[]
 * column descriptors: column name, type keyword, maximum width and an optional preferred width.
 * The type keyword drives getColumnClass, which picks the renderer class registered in setTable.
 * It also drives setValues, which hides key columns from the attached JTable and sizes the rest.
 * Sorting works on an int permutation in _indexes: shuttlesort orders it through compare, and
 * sortByColumn then copies the rows into a new list in that order and reinstalls it through
 * setValues. Each data change calls reallocateIndexes so the permutation matches the row list's
 * length.
 */
package dvns.gui.components;

import dvns.gui.table.Hundreths;
import dvns.gui.table.RenderDateNonTime;
import dvns.gui.table.RenderDateTime;
import dvns.gui.table.RenderDateTimeNoSec;
import dvns.gui.table.RenderMixedType;
import dvns.gui.table.RenderReportDateTime;
import dvns.gui.table.TableMenuCopy;
import dvns.gui.table.TablePopupMenu;
import dvns.gui.table.TimeStamp;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class TableListModel extends AbstractTableModel implements
        TableModelListener {

    private JTable _table;
    /**
     * Column descriptors, each a String[]: name at 0, type keyword at 1, maximum width at 2 and an
     * optional preferred width at 3; getColumnName, getColumnClass and setValues all cast entries
     * to this shape.
     */
    private List _struct;
    private List<List<Object>> _itemList;
    private List<Integer> _sortColumns; // list of column indices to sort by
    private int _id;
    /**
     * Count of compare calls, reset to zero at the start of each sort.
     */
    private int _compares;
    private int _lastSort = 0; // last column sorted
    /**
     * Row permutation used by the sort; after shuttlesort, _indexes[i] is the source row for
     * sorted position i.
     */
    private int[] _indexes = new int[0];
    /**
     * Direction applied in compare; also toggled by the header listener.
     */
    private boolean _ascending = true;

    @SuppressWarnings("unchecked")
    public TableListModel(List struct) {
        // The JTable created here is a placeholder until setTable attaches the real one; the empty
        // row list makes the initial permutation empty.
        _sortColumns = new ArrayList<Integer>();
        _struct = struct;
        _table = new JTable();
        _itemList = new ArrayList<List<Object>>();
        reallocateIndexes();
    }

    public String getColumnName(int columnIndex) {
        String[] fields = (String[]) _struct.get(columnIndex);
        return fields[0];
    }

    public int getId() {
        return _id;
    }

    public int getRowCount() {
        return _itemList.size();
    }

    public int getColumnCount() {
        return _struct.size();
    }

    public JTable getTable() {
        return _table;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public List<List<Object>> getValues() {
        return _itemList;
    }

    public List getTableFormat() {
        return _struct;
    }

    /**
     * Stores the id later returned by getId, then installs the table.
     */
    public void setTable(int id, JTable t) {
        _id = id;
        setTable(t);
    }

    /**
     * Registers one renderer per marker class; getColumnClass returns these marker classes, so the
     * JTable picks the matching renderer for each column type.
     */
    public void setTable(JTable t) {
        _table = t;
        TablePopupMenu.addMenuItem(_table, new TableMenuCopy());
        _table.setDefaultRenderer(Float.class, Hundreths.getRenderer());
        _table.setDefaultRenderer(RenderDateNonTime.class, RenderDateNonTime
                .getRenderer());
        _table.setDefaultRenderer(RenderDateTime.class, RenderDateTime
                .getRenderer());
        _table.setDefaultRenderer(RenderMixedType.class, RenderMixedType
                .getRenderer());
        _table.setDefaultRenderer(RenderReportDateTime.class,
                RenderReportDateTime.getRenderer());
        _table.setDefaultRenderer(RenderDateTimeNoSec.class,
                RenderDateTimeNoSec.getRenderer());
        _table.setDefaultRenderer(TimeStamp.class, TimeStamp.getRenderer());
    }

    /**
     * Maps the type keyword at index 1 of the descriptor to a class: key and plain types share
     * Integer or String, date and timestamp types map to renderer classes, FLOAT to Float, and any
     * other keyword to Object. Matching is case-sensitive, so "int" yields Object.
     */
    @SuppressWarnings("unchecked")
    public Class getColumnClass(int col) {
        String[] fields = (String[]) _struct.get(col);
        String colType = fields[1];
        if (colType.compareTo("INTKEY") == 0) {
            return Integer.class;
        } else if (colType.compareTo("INT") == 0) {
            return Integer.class;
        } else if (colType.compareTo("DATE") == 0) {
            return RenderDateNonTime.class;
        } else if (colType.compareTo("DATETIME") == 0) {
            return RenderReportDateTime.class;
        } else if (colType.compareTo("MIXEDTYPE") == 0) {
            return RenderMixedType.class;
        } else if (colType.compareTo("TIMESTAMP") == 0) {
            return TimeStamp.class;
        } else if (colType.compareTo("CHARKEY") == 0) {
            return String.class;
        } else if (colType.compareTo("CHAR") == 0) {
            return String.class;
        } else if (colType.compareTo("TEXT") == 0) {
            return String.class;
        } else if (colType.compareTo("FLOAT") == 0) {
            return Float.class;
        }
        return Object.class;
    }

    @SuppressWarnings("unchecked")
    public Object getValueAt(int row, int col) {
        // Rows are read in list order; the permutation is not consulted here, which is why
        // sortByColumn rewrites the list itself.
        List oblist = (List) _itemList.get(row);
        return oblist.get(col);
    }

    @SuppressWarnings("unchecked")
    public void setValues(List<List<Object>> obList) {
        _itemList = obList;
        // With the JTable default of creating columns from the model, this rebuilds every column,
        // so the hiding below starts from one view column per descriptor.
        fireTableStructureChanged();
        // Format the table, by setting the widths and hiding any columns of
        // type INTKEY or CHARKEY
        int numshown = 0;
        for (int i = 0; i < _struct.size(); i++) {
            String[] fields = (String[]) _struct.get(i);
            TableColumn column = getTable().getColumnModel().getColumn(
                    i - numshown); // i corresponds to struct, but numshown may
            // offset the getColumnnumber from the
            // getTable().getColumnModel(). numshown is updated
            // when a column is found to be hidden. this allows
            // the correct calculation when trying to get the
            // col.getColumnNumber()
            if (fields[1].equals("INTKEY") || fields[1].equals("CHARKEY")) {
                // Example with descriptors INTKEY, CHAR, INT: i=0 removes view column 0 and
                // numshown becomes 1, so i=1 fetches view column 0, the CHAR column, and i=2
                // fetches view column 1.
                getTable().removeColumn(column);
                numshown++; // each column removed, increases offset from
                // std 0,1,2,3,... ordering, used by struct
                continue;
            }
            // default width is 5
            int colwidth = 5;
            if (fields.length > 3) {
                // Index 3 is optional; a non-numeric string here or at index 2 throws
                // NumberFormatException out of setValues.
                colwidth = (new Integer(fields[3])).intValue();
            }
            int maxwidth = (new Integer(fields[2])).intValue();
            // Set the preferred width / max width
            column.setPreferredWidth(Math.max(colwidth, 5));
            column.setMaxWidth(Math.max(maxwidth, 120));
        }
        // The new list may differ in length, so the permutation is rebuilt as the identity.
        reallocateIndexes();
    }

    @SuppressWarnings("unchecked")
    public void setValueAt(Object value, int row, int col) {
        // Replaces one cell in place, sets the row back into its slot, sends listeners a
        // single-cell update and resets the permutation. isCellEditable returns false, so only
        // code, not the JTable editor, reaches this.
        List oblist = (List) _itemList.get(row);
        oblist.set(col, value);
        _itemList.set(row, oblist);
        fireTableCellUpdated(row, col);

        reallocateIndexes();
    }

    public void tableChanged(TableModelEvent e) {
        // Listener callback: rebuilds the permutation for the current rows and re-fires the same
        // event to this model's own listeners; sortByColumn also calls it directly to announce a
        // full change.
        reallocateIndexes();
        fireTableChanged(e);
    }

    /**
     * Compares one column of two rows by list position, returning -1, 0 or 1. Null sorts before
     * any value. Integer and Float columns compare as doubles, so 2 against 10 gives -1; String
     * columns ignore case, so "apple" comes before "Banana"; other columns fall through to
     * Comparable or toString order.
     */
    public int compareRowsByColumn(int row1, int row2, int column) {
        Class<?> type = getColumnClass(column);
        TableModel data = this;

        // Check for nulls.
        Object o1 = data.getValueAt(row1, column);
        Object o2 = data.getValueAt(row2, column);
        // If both values are null, return 0.
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) { // Define null less than everything.
            return -1;
        } else if (o2 == null) {
            return 1;
        }

        boolean isNumber = false;
        // The trial cast turns off numeric comparison when a cell of a numeric column holds no
        // Number; that column then reaches the final branch, since Integer and Float match none of
        // the later class checks.
        if (type.getSuperclass() == java.lang.Number.class) {
            isNumber = true;
            try {
                Number n = (Number) data.getValueAt(row1, column);
            } catch (Exception ex) {
                isNumber = false;
            }
        }
        if (isNumber && type.getSuperclass() == java.lang.Number.class) {
            Number n1 = (Number) data.getValueAt(row1, column);
            double d1 = n1.doubleValue();
            Number n2 = (Number) data.getValueAt(row2, column);
            double d2 = n2.doubleValue();

            if (d1 < d2) {
                return -1;
            } else if (d1 > d2) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == LocalDate.class) {
            LocalDate ld1 = (LocalDate) data.getValueAt(row1, column);
            LocalDate ld2 = (LocalDate) data.getValueAt(row2, column);
            if (ld1.isBefore(ld2)) {
                return -1;
            } else if (ld1.isAfter(ld2)) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == DateTime.class) {
            DateTime ld1 = (DateTime) data.getValueAt(row1, column);
            DateTime ld2 = (DateTime) data.getValueAt(row2, column);
            if (ld1.isBefore(ld2)) {
                return -1;
            } else if (ld1.isAfter(ld2)) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == String.class) {
            String s1 = (String) data.getValueAt(row1, column);
            String s2 = (String) data.getValueAt(row2, column);
            int result = s1.compareToIgnoreCase(s2);

            if (result < 0) {
                return -1;
            } else if (result > 0) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == Boolean.class) {
            Boolean bool1 = (Boolean) data.getValueAt(row1, column);
            boolean b1 = bool1.booleanValue();
            Boolean bool2 = (Boolean) data.getValueAt(row2, column);
            boolean b2 = bool2.booleanValue();

            if (b1 == b2) {
                return 0;
            } else if (b1) { // Define false < true
                return 1;
            } else {
                return -1;
            }
        } else {
            Object v1 = data.getValueAt(row1, column);
            Object v2 = data.getValueAt(row2, column);
            int result = 0;
            // Prefers v1's own ordering; if only v2 is Comparable its result is negated so the
            // sign still reads as v1 against v2; otherwise the string forms decide.
            if (v1 instanceof Comparable)
                result = ((Comparable) v1).compareTo(v2);
            else if (v2 instanceof Comparable)
                result = -1 * ((Comparable) v2).compareTo(v1);
            else
                result = v1.toString().compareTo(v2.toString());

            if (result < 0) {
                return -1;
            } else if (result > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public int compare(int row1, int row2) {
        // Walks the sort columns in order and returns the first non-zero column result, negated
        // for descending; rows equal on every column give 0, which the merge treats as already in
        // order.
        _compares++;

        for (int level = 0; level < _sortColumns.size(); level++) {
            int column = _sortColumns.get(level).intValue();
            int result = compareRowsByColumn(row1, row2, column);
            if (result != 0) {
                return _ascending ? result : -result;
            }
        }
        return 0;
    }

    public void reallocateIndexes() {
        // Identity permutation sized to the current row count; an empty list gives an empty array.
        _indexes = new int[getRowCount()];
        for (int row = 0; row < getRowCount(); row++) {
            _indexes[row] = row;
        }
    }

    public void sort(Object sender) {
        _compares = 0;
        // The clone is the merge source and _indexes the destination, so the sorted order ends up
        // in _indexes.
        shuttlesort(_indexes.clone(), _indexes, 0, _indexes.length);
    }

    public void shuttlesort(int from[], int to[], int low, int high) {
        // Top-down merge sort over [low, high) that swaps the roles of from and to at each level
        // instead of allocating scratch space; both arrays must hold the same values on entry.
        // Taking the left element on ties keeps equal rows in their original order. Example with
        // two rows holding 3 and 1: p=0, q=1, compare gives 1, so to[0]=1, then q reaches high and
        // to[1]=0.
        if (high - low < 2) {
            return;
        }

        int middle = (low + high) / 2;
        shuttlesort(to, from, low, middle);
        shuttlesort(to, from, middle, high);

        int p = low;
        int q = middle;

        // This is an optional short-cut; at each recursive call,
        // check to see if the elements in this subset are already
        // ordered. If so, no further comparisons are needed; the
        // sub-array can just be copied. The array must be copied rather
        // than assigned otherwise sister calls in the recursion might
        // get out of sinc. When the number of elements is three they
        // are partitioned so that the first set, [low, mid), has one
        // element and and the second, [mid, high), has two. We skip the
        // optimisation when the number of elements is three or less as
        // the first compare in the normal merge will produce the same
        // sequence of steps.

        if (high - low >= 4 && compare(from[middle - 1], from[middle]) <= 0) {
            for (int i = low; i < high; i++) {
                to[i] = from[i];
            }
            return;
        }

        // A normal merge.

        for (int i = low; i < high; i++) {
            if (q >= high || (p < middle && compare(from[p], from[q]) <= 0)) {
                to[i] = from[p++];
            } else {
                to[i] = from[q++];
            }
        }
    }

    public void sortByColumn(int column) {
        // Ascending single-column sort.
        sortByColumn(column, true);
    }

    public void sortByColumn(int column, boolean ascending) {
        // Replaces any earlier sort columns with this one, sorts the permutation, then copies rows
        // into a new list in sorted order. setValues installs that list, hides key columns again
        // and resets the permutation, so the order lives in the data rather than in _indexes.
        _ascending = ascending;
        _sortColumns.clear();
        _sortColumns.add(new Integer(column));
        sort(this);
        List<List<Object>> lnew = new ArrayList<List<Object>>(getRowCount());
        for (int i = 0; i < getRowCount(); ++i) {
            lnew.add(_itemList.get(_indexes[i]));
        }
        setValues(lnew);
        // Announces a full data change once the new rows are in place.
        tableChanged(new TableModelEvent(this));
    }

    public void addMouseListenerToHeaderInTable(JTable table) {
        // Sorts on single header clicks. A click on the last sorted column flips the direction; a
        // click on another column keeps the current direction. Since _lastSort starts at 0, a
        // first click on model column 0 flips to descending.
        final TableListModel sorter = this;
        final JTable tableView = table;
        tableView.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = tableView.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                // View index is converted to model index because key columns removed in setValues
                // shift view positions; a click past the last column gives -1 and is ignored.
                int column = tableView.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                    if (column == _lastSort) { // click in same column will toggle ascending
                        _ascending = !_ascending;
                    }
                    sorter.sortByColumn(column, _ascending);
                    _lastSort = column;
                }
            }
        };
        JTableHeader th = tableView.getTableHeader();
        th.addMouseListener(listMouseListener);
    }
}
