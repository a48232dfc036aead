package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.util.GBC;
import dvns.util.ValidationException;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/** Container for chart editor panels. */
public class ChartPanel extends JTabbedPane {
    // names are unique identifiers for panels
    private String[] _names;
    /**
     * Chart being edited; null when built with the no-argument constructor until setPanel is
     * called.
     */
    protected Chart _chart;
    private boolean _isDraft;
    private HashMap<String, Editor> _editors;
    private Payor _importPayor;

    public ChartPanel() {
        _chart = null;
        _editors = null;
        _importPayor = null;
    }

    public ChartPanel(Chart chart, boolean isDraft) {
        _chart = chart;
        _isDraft = isDraft;
        _editors = null;
        _importPayor = null;
    }

    /**
     * Replaces all tabs; orderedNames fixes tab order, and names with no editor in the map get no
     * tab. Resets the import payor.
     */
    public void setPanel(Chart chart, HashMap<String, Editor> panels, String[] orderedNames) {
        _chart = chart;
        _names = orderedNames;
        _editors = panels;
        _importPayor = null;

        removeAll();

        for(int i = 0; i < _names.length; i++) {
            if(_editors.get(_names[i]) != null) 
                add(_names[i], _editors.get(_names[i]).getComponent());
        }
        // default to last tab
        setSelectedIndex(getTabCount()-1); 
    }

    public Chart getChart() {
        return _chart;
    }

    public Editor getEditor(String name) {
        return _editors.get(name);
    }

    public Payor getImportPayor() {
        return _importPayor;
    }

    public void setImportPayor(Payor payor) {
        _importPayor = payor;
    }

    /** Sets focus to the named editor panel. */
    public void setFocus(String name) throws Exception {
        if(name != null  && _editors.get(name) != null) {
            if(this.indexOfTab(name) >= 0)
                setSelectedIndex(indexOfTab(name));
        }
        else
            throw new Exception("Unknown editor: " + name);
    }

    /** Applies editor changes. 
     * @throws Exception if one or more editors fails checkValues. 
     * @see #checkValues */
    public void apply() throws Exception {
        // Every editor is validated before any is applied, so a failure leaves all editors
        // unapplied.
        checkValues();

        for (int i = 0; i < _names.length; i++) {
            if(_editors.get(_names[i]) != null) {
                _editors.get(_names[i]).apply();
            }
        }
    }

    /** Verifies that there are no unapplied changes.
     * @throws Exception if any changes are unapplied */
    public void hasChanges() throws Exception {
        // Before setPanel there are no editors, so nothing counts as changed.
        if(null == _names) return; 

        for (int i = 0; i < _names.length; i++) {
            if(_editors.get(_names[i]) == null)
                continue;
            Editor ed = _editors.get(_names[i]);
            Object obj = ed.checkValues(_isDraft);

            // A ScannerRunningException returned by an editor is rethrown as is, so callers can
            // tell it apart from ordinary changes.
            if(obj != null && obj instanceof ScannerRunningException)
                throw (ScannerRunningException)obj;

            if(obj!=null || ed.hasChanges())
                throw new Exception(_names[i]+" has unapplied changes.");
        }
    }

    /** Checks whether changes have been saved or discarded.
     * @return true on success (no active changes) */
    public boolean checkSaved() {
        try {
            hasChanges();
        }
        catch (Exception e) {
            e.printStackTrace();
            MsgDlg.showError(this, "Please save chart changes.");
            return false;
        }
        return true;
    }

    /** Discards editor changes. */
    public void revert() {
        for (int i = 0; i < _names.length; i++) {
            if(_editors.get(_names[i]) != null) 
                _editors.get(_names[i]).revert();
        }
    }

    /** Checks values entered in editor panels.
     * @throws Exception if any value is invalid. */
    public void checkValues() throws Exception {
        // Stops at the first editor, in tab order, that reports a problem; the message is wrapped
        // in html so the label renders it.
        for (int i = 0; i < _names.length; i++) {
            if(_editors.get(_names[i]) == null)
                continue;
            Object obj = _editors.get(_names[i]).checkValues(_isDraft);

            if(obj != null && obj instanceof ScannerRunningException)
                throw (ScannerRunningException)obj;

            if(obj != null)
                throw new ValidationException("<html>"+_names[i]+": "+obj.toString()+"</html>");
        }
    }

    /** Add a row of label and TextArea into a container. */
    static public void addRow(int row, Container parent, String str, JTextArea tf) {
        addRow(row, parent, str, tf, 0);
    }

    /** Add a row of label and TextArea into a container. */
    static public void addRow(int row, Container parent, String str, JTextArea tf, int mnemonic) {
        // Each logical row uses two grid rows: the label at row*2 and the scrolled area at
        // row*2+1, spanning four columns.
        Insets insets = new Insets(0,3,0,3);

        JLabel lbl = new JLabel(str);
        lbl.getAccessibleContext().setAccessibleName(str);
        lbl.setLabelFor(tf);

        // set mnemonic character, if any
        if(mnemonic!=0) {
            lbl.setDisplayedMnemonic(mnemonic);
        }

        lbl.setForeground(Color.black);

        parent.add(lbl, new GBC(0, row*2, 1, 1, 0.0, 0.0,
                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                insets, 0, 0));

        // actual TextArea
        parent.add(new JScrollPane(tf), new GBC(0, row*2+1, 4, 1, 1.0, 0.5, 
                                     GridBagConstraints.WEST, 
                                       GridBagConstraints.BOTH, 
                                       insets, 0, 0));
    }
}
