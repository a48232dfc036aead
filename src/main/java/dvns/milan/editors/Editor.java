package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.ReportStruct;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * One tab of a chart or treatment plan, held by a ChartPanel.
 */
public interface Editor {
    /** The component shown in the tab. */
    public JComponent getComponent();

    /** The text fields to spell check, or null when there are none. */
    public List<JTextComponent> getFields();

    public boolean isEditable();

    /** True when the tab holds edits that are not applied. */
    public boolean hasChanges() throws Exception;

    /** Applies the edits to the chart. */
    public void apply() throws Exception;

    /** Drops the edits and shows the chart's values again. */
    public void revert();

    /**
     * Checks the values on screen.
     * @return null when they are valid, else the problem (a ScannerRunningException while
     *         scanning)
     */
    public Object checkValues(boolean strict);

    /** True when saving may overwrite the stored record. */
    public boolean clobberCheck(boolean force);

    public void changeClient();

    public void runReport(ReportStruct.ReportType type, Query q);
}
