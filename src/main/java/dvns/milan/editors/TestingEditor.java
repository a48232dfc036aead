/*
 * Abstract base panel for editing testing records in a chart, holding the record list, the
 * session, the parent chart panel and the controls that subclasses build. One constructor wraps a
 * single record in a list and the other keeps a given list; neither creates controls.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Testing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public abstract class TestingEditor extends JPanel {
	
	//------------------------------------------------------------------------------------------
	// IMPORTANT CLASS MEMBERS
	//------------------------------------------------------------------------------------------
	protected List<Testing>		_list;			// single testing or multiple testings with which we work
	protected List<JTextComponent> 
								_fields;  		// text components for validation
	protected ChartPanel 		_chartPanel;
	protected Session 			_session;		// session which opened the app
	protected Testing  			_updatedTesting;// staging area item
	/**
	 * Subclasses compare staged edits against this loaded version and revert to it.
	 */
	protected Testing			_originalTesting;
	
	protected JSpinner			_hours;
	protected LinkBox			_therapist;
	
	protected JTextArea 		_reason;
	protected JTextArea 		_affected;
	protected JTextArea 		_desc;
	protected JTextArea 		_history;
	
	/**
	 * This is not set by these constructors; the Medicaid subclass sets it in its init.
	 */
	protected boolean			_rw;
	
	
	/**
	 * Both hooks have empty bodies, so any testing editor can be asked to run them with no effect.
	 */
	public void runReport (ReportStruct.ReportType type, Query studyItem) { /* blank */ }
	public void changeClient () {}
	
	//------------------------------------------------------------------------------------------
	/// CTOR 
	//------------------------------------------------------------------------------------------
	public TestingEditor (Session session, Testing t, boolean rw, ChartPanel cp) {

		this._list 			= new ArrayList<Testing>(1);
		this._list.add(t);
		this._session 		= session;
		this._chartPanel 	= cp;
	}
	
	public TestingEditor (
			ChartPanel chartPanel, 
			Session session,
			List<Testing> lt, 
			boolean rw) {

		// The given list is kept as is, so records appended by a subclass's apply land in the
		// caller's list.
		this._list 			= lt;
		this._session 		= session;
		this._chartPanel 	= chartPanel;
	}
}
