/*
 * A table model whose rows are TableObjects and whose columns come from the row class, found once
 * by reflection: either its static getCols() or its static getTableColumn* methods wrapped in a
 * Cols. Cell values come from each object's getTableField. enableSorting hooks the header so
 * clicks sort the backing list in place and refresh the whole table; setTableRenderers maps the
 * renderer classes used as column classes onto renderer instances.
 */
package dvns.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Table model over a list of table objects, one row each, with the columns their class describes
 * (see TableObject). Sorting reorders the list itself, so view rows stay list indexes.
 */
public class TableObjectModel<T extends TableObject> extends AbstractTableModel {
    private TableObject.Cols _cols;
    private List<T> _list;
    /**
     * -1 means not sorted yet; together with _ascending it decides whether the next header click
     * reverses the order or starts ascending.
     */
    private int _sortColumn = -1;
    private boolean _ascending = true;

    public TableObjectModel(Class<T> c, List<T> list) {
        _cols = getCols(c);
        _list = list;
    }

    /**
     * The class's own getCols(), or its static getTableColumn* methods.
     */
    private static TableObject.Cols getCols(final Class c) {
        // getMethod finds only public methods and null is passed as target, so getCols must be
        // public static; a missing getCols falls through to the second lookup, while one that
        // fails or returns something other than a Cols becomes an IllegalArgumentException.
        try {
            return (TableObject.Cols) c.getMethod("getCols").invoke(null);
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            throw new IllegalArgumentException(c.getName() + ".getCols failed", e);
        }
        try {
            final Method count = c.getMethod("getTableColumnCount");
            final Method cls = c.getMethod("getTableColumnClass", int.class);
            final Method name = c.getMethod("getTableColumnName", int.class);
            // The width method is optional; without it getWidth reports 0, which createTable takes
            // as leaving the default width.
            Method w = null;
            try {
                w = c.getMethod("getTableColumnWidth", int.class);
            } catch (NoSuchMethodException e) {
            }
            final Method width = w;
            return new TableObject.Cols() {
                public int getCount() {
                    return (Integer) call(count);
                }

                public Class getClass(int col) {
                    return (Class) call(cls, col);
                }

                public String getName(int col) {
                    return (String) call(name, col);
                }

                public int getWidth(int col) {
                    return width == null ? 0 : (Integer) call(width, col);
                }
            };
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(c.getName() + " does not describe its table columns", e);
        }
    }

    private static Object call(Method m, Object... args) {
        try {
            // Static methods are invoked with a null target; any failure surfaces as an
            // IllegalStateException naming the method, at the moment the table asks for that
            // column data.
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new IllegalStateException(m.getName() + " failed", e);
        }
    }

    /**
     * Installs the renderers of the column classes that table objects use.
     */
    public static void setTableRenderers(JTable table) {
        // JTable looks up a renderer by column class, so a column whose class is reported as
        // Money.class or TimeStamp.class is drawn by that renderer whatever the types of its cell
        // values; only Float, not Double, maps to Hundreths here.
        table.setDefaultRenderer(Float.class, Hundreths.getRenderer());
        table.setDefaultRenderer(Money.class, Money.getRenderer());
        table.setDefaultRenderer(RenderLocalDate.class, RenderLocalDate.getRenderer());
        table.setDefaultRenderer(RenderDateNonTime.class, RenderDateNonTime.getRenderer());
        table.setDefaultRenderer(RenderDateTime.class, RenderDateTime.getRenderer());
        table.setDefaultRenderer(RenderDateTimeNoSec.class, RenderDateTimeNoSec.getRenderer());
        table.setDefaultRenderer(RenderReportDateTime.class, RenderReportDateTime.getRenderer());
        table.setDefaultRenderer(RenderMixedType.class, RenderMixedType.getRenderer());
        table.setDefaultRenderer(TimeStamp.class, TimeStamp.getRenderer());
    }

    /**
     * A table over this model with its renderers and column widths.
     */
    public JTable createTable() {
        JTable table = new JTable(this);
        setTableRenderers(table);
        for (int i = 0; i < getColumnCount(); i++) {
            int width = _cols.getWidth(i);
            if (width > 0) {
                TableColumn column = table.getColumnModel().getColumn(i);
                // Widths here are taken as pixels, unlike AbstractColumnModel's character units
                // times 8.
                column.setPreferredWidth(width);
            }
        }
        return table;
    }

    /**
     * A click on a column header sorts the rows by that column; another click on it reverses
     * the order. The selection is cleared, since the rows move.
     */
    public void enableSorting(final JTable table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The click's x position maps to a view column and then to the model column; a
                // click past the last column gives -1 and is ignored.
                int col = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
                if (col < 0)
                    return;
                // A second click on the same column reverses the order; any other column starts
                // ascending.
                _ascending = col == _sortColumn ? !_ascending : true;
                _sortColumn = col;
                table.clearSelection();
                sort(col, _ascending);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void sort(final int col, final boolean ascending) {
        // Collections.sort is stable, so rows with equal keys keep the order the previous sort
        // left them in.
        Collections.sort(_list, new Comparator<T>() {
            public int compare(T o1, T o2) {
                Object v1 = o1.getTableField(col);
                Object v2 = o2.getTableField(col);
                // Same-class Comparable values use compareTo; mixed or non-comparable values
                // compare as text ignoring case, so Integer 10 against Long 9 puts "10" before
                // "9".
                int result;
                // Nulls count as smallest: first when ascending, last when descending.
                if (v1 == null || v2 == null)
                    result = v1 == null ? (v2 == null ? 0 : -1) : 1;
                else if (v1 instanceof Comparable && v1.getClass() == v2.getClass())
                    result = ((Comparable) v1).compareTo(v2);
                else
                    result = v1.toString().compareToIgnoreCase(v2.toString());
                return ascending ? result : -result;
            }
        });
        fireTableDataChanged();
    }

    public List<T> getList() {
        return _list;
    }

    /**
     * The list is taken as is, without copying, and sorting will reorder it; the whole table is
     * then refreshed.
     */
    public void setList(List<T> list) {
        _list = list;
        fireTableDataChanged();
    }

    public int getRowCount() {
        return _list == null ? 0 : _list.size();
    }

    public int getColumnCount() {
        return _cols.getCount();
    }

    public String getColumnName(int col) {
        return _cols.getName(col);
    }

    public Class getColumnClass(int col) {
        Class c = _cols.getClass(col);
        // A column with no class falls back to Object, so JTable draws it with its default
        // renderer.
        return c == null ? Object.class : c;
    }

    public Object getValueAt(int row, int col) {
        return _list.get(row).getTableField(col);
    }
}
