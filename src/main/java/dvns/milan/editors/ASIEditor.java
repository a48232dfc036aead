/*
 * Base panel for ASI editors: it holds the session, the owning chart panel and the list of ASIs to
 * edit, with fields for subclasses to build and fill.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.ASI;
import dvns.milan.data.Chart;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class ASIEditor extends JPanel
{

	protected boolean _rw;
	protected ASI _updatedASI;
	protected ASI _originalASI;

	protected ChartPanel _chartPanel;
	protected List<ASI> _list;
	protected Session _session;
	
	protected JTextField _medical;
	protected JTextField _employ;
	protected JTextField _alcoholUse;
	protected JTextField _drugUse;
	protected JTextField _legalStatus;
	protected JTextField _socialRel;
	protected JTextField _psychiatricStatus;
	
	protected JTextField _chemical;
	protected JTextField _school;
	protected JTextField _family;
	protected JTextField _peerSoc;
	protected JTextField _legal;
	protected JTextField _psychiatric;
	protected JTextField _empSup;
	protected JComboBox _stage;

	/**
	 * No-op hooks that subclasses can override to react to report requests or a change of client.
	 */
	public void runReport(ReportStruct.ReportType rt, Query q) {}
	public void changeClient() {}

	/**
	 * Wraps a single ASI in a one-element list so subclasses can treat both constructors alike.
	 */
	public ASIEditor(Session session, ASI asi, boolean rw, ChartPanel chartPanel)
	{
		_list = new ArrayList<ASI>(1);
		_list.add(asi);
		_session = session;
		_chartPanel = chartPanel;
		
	}
	
	/**
	 * Uses the list returned by the chart's getASIs.
	 */
	public ASIEditor(ChartPanel p, Session s, Chart c, boolean rw)
	{
		_list = c.getASIs();
		_session = s;
		_chartPanel = p;
	}

}
