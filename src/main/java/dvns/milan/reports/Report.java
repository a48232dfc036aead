package dvns.milan.reports;

import dvns.data.Query;
import dvns.util.CallBack;

import javax.swing.JComponent;

/**
 * A report screen: its filters and results, shown in the ReportsPanel or in a dialog of its own.
 */
public interface Report
{
    /** The component holding the report screen. */
    public JComponent getComponent();

    /** Sets the action that closes the dialog the report is shown in, and shows its Cancel button. */
    public void setCallBack(CallBack dispose);

    /**
     * Fills the filters from the query and runs it.
     * @return true when rows were found
     */
    public boolean runQuery(Query q);

    /**
     * Which date of a note the Start and Stop filters apply to; the id goes to the server.
     */
    public enum DateType
    {
        /**
         * The ids go to the server, so changing them changes which date is filtered.
         */
        SERVICE(0, "Service Date"),
        ENTERED(1, "Entry Date");

        private int    _id;
        private String _desc;

        DateType(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        public int getId()
        {
            return _id;
        }

        /**
         * This text is what the filter box shows.
         */
        public String toString()
        {
            return _desc;
        }
    }
}
