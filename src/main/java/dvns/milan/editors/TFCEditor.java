/*
 * Base Swing panel for editing TFC records in a chart, holding the records, the session and the
 * parent chart panel. Each constructor fills only those three fields, and none of the controls
 * declared below is created in this class.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.Chart;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.TFC;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class TFCEditor extends JPanel {
	
	//------------------------------------------------------------------------------------------
	// IMPORTANT CLASS MEMBERS
	//------------------------------------------------------------------------------------------
	protected List<TFC>			_list;			// single tfc or multiple tfcs with which we work
	protected List<JTextComponent> 
								_fields;  		// text components for validation
	protected ChartPanel 		_chartPanel;	// parent UI
	protected Session 			_session;		// session which opened the app
	protected TFC  				_updatedTFC;	// staging area item
	protected TFC				_originalTFC;	// item which we execute against
	protected boolean			_rw;
	
	/**
	 * Like the check boxes, text fields and text areas that follow, these choice boxes are
	 * declared here but not created in this class.
	 */
	protected JComboBox 		_status;
	protected JComboBox 		_outcome;
	
	protected JCheckBox			_phoneRes;
	protected JCheckBox			_mailRes;

	protected JTextField		_outOther;

	protected JTextField		_schName;
	protected JTextField		_physician;
	protected JTextField		_physPhone;
	protected JTextField		_workerSup;
	
    protected JTextField		_physAddr;
	protected JTextField		_worker2;
	protected JTextField		_wrkr2Phone;
	protected JTextField		_wrkr2Addr;
	protected JTextField		_wrkr2Sup;
	
	protected JTextField		_explainPRes;
	protected JTextField		_explainMRes;
	
	protected JTextArea      	_PLocation;
	protected JTextArea      	_SLocation;
	protected JTextArea      	_PParticipants;
	protected JTextArea      	_SParticipants;
	protected JTextArea      	_PFrequency;
	protected JTextArea      	_SFrequency;
	protected JTextArea      	_PLength;
	protected JTextArea      	_SLength;
	protected JTextArea      	_PResponsibilities;
	protected JTextArea      	_SResponsibilities;

	protected JTextArea      	_DHSComments;
	protected JTextArea      	_specialEd;
	protected JTextArea      	_allowance;
	protected JTextArea      	_medications;
	protected JTextArea      	_crisisPlan;

    protected JTextArea			_subsProvider;
	protected JTextArea			_subsActs;

	protected JTextArea			_basicProvider;
	protected JTextArea			_basicActs;
	protected JTextArea			_basicIssues;

	protected JTextArea			_socialActs;
	protected JTextArea			_socialIssues;
	protected JTextArea			_socialProvider;

	protected JTextArea			_indSkills;
	protected JTextArea			_indProvider;
	protected JTextArea			_indActs;

	protected JTextArea			_recProvider;
	protected JTextArea			_recPlan;
	
	
	/**
	 * Both hooks have empty bodies, so calling them on this editor does nothing.
	 */
	public void runReport (ReportStruct.ReportType type, Query studyItem) { /* blank */ }
	public void changeClient () {}
	
	
	//------------------------------------------------------------------------------------------
	/// CTOR & INIT (MEAT)
	//------------------------------------------------------------------------------------------
	public TFCEditor (Session session, TFC tfc, boolean rw, ChartPanel cp) {

		// Wrapping the single record in a one-element list lets code that walks _list treat both
		// constructors alike.
		this._list 			= new ArrayList<TFC>(1);
		this._list.add(tfc);
		this._session 		= session;
		this._chartPanel 	= cp;
	}
	
	public TFCEditor (
			ChartPanel aThis, 
			Session session,
			Chart chart, 
			boolean rw) {

		// The list returned by getTFCs is stored without copying it here, so changes made through
		// _list affect that same list object.
		this._list 			= chart.getTFCs();
		this._session 		= session;
		this._chartPanel 	= aThis;
	}

}
