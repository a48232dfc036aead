package dvns.gui.table;

/**
 * An object shown as one row of a TableObjectModel. Its class describes the columns, either with
 * a static getCols() or with the static methods getTableColumnCount(),
 * getTableColumnClass(int), getTableColumnName(int) and, optionally, getTableColumnWidth(int)
 * (pixels; zero or less leaves the width alone).
 */
public interface TableObject {

    /**
     * The value of column col; TableObjectModel both shows it and sorts by it.
     */
    Object getTableField(int col);

    /**
     * The columns of a class of table objects.
     */
    interface Cols {
        int getCount();

        Class getClass(int col);

        String getName(int col);

        /**
         * Pixels, not characters as in AbstractColumnModel; zero or less keeps the table's
         * default.
         */
        int getWidth(int col);
    }
}
