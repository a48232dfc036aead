package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Addendum;
import dvns.milan.data.Chart;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/** Base class for Addendum editors. */
public abstract class AddendumEditor extends JPanel {

	protected Addendum		_updatedAddendum;
	protected Addendum		_originalAddendum;
	protected Chart			_chart;
	protected ChartPanel	_chartPanel;

    protected DateTimeEditor   _disDate;        
    protected DateTimeEditor   _rights;

    protected List<Addendum> _list;
	protected List<JTextComponent>	_fields;
	protected Session 		_session;

	protected JComboBox _postDischarge;
	protected JTextArea _strengths;
	protected JTextArea _liabilities;
	protected JTextArea _integration;
	protected JTextArea _schoolCollab;
	protected JTextArea _commRefs;
	protected JTextArea _resources;
	protected JTextArea _gains;
	protected JTextArea _abilities;
	protected JTextArea _needs;
	protected JTextArea _discharge;
	protected JTextArea _aftercare;
	protected JTextArea _clientPrefs;

	protected boolean _rw;

	public void runReport(ReportStruct.ReportType type, Query q) {
    }

    public void changeClient() {
	}
 
    /**
     * Constructor for single Addendum editing.
     * @param rw <code>true</code> if the editor is created with user editing permissions.
     */
    public AddendumEditor(Session session, Addendum addendum, boolean rw, ChartPanel chartPanel) {
        super();
        // The single-record constructor wraps the given addendum in a one-element list, so
        // subclasses can treat both constructors the same way.
        _list = new ArrayList<Addendum>(1);
        _list.add(addendum);
		_session = session;
        _chartPanel = chartPanel;
    }

	/**
	 * Constructor for multi Addendum editing.
	 * @param rw <code>true</code> if the editor is created with user editing permissions.
	 */

	public AddendumEditor(ChartPanel chartPanel, Session session, Chart chart, boolean rw) {
		super();
		// This uses the chart's own list, so edits made through _list show up in the chart
		// directly.
		_list = chart.getAddendums();
		_session = session;
        _chartPanel = chartPanel;
	}
}
