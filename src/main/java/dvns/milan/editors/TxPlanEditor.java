package dvns.milan.editors;

import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.data.TxPlan;
import dvns.milan.io.MilanIO;
import dvns.util.IdUtils;

import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * TxPlanEditor is a generic class for extended form editing panels.
 */
public abstract class TxPlanEditor extends JPanel
{
	public TxPlanEditor (ChartPanel cp, Session sess, MilanIO io, Chart chart,
			boolean isRetroPlan)
	{
		_cp = cp;
		_session = sess;
	}

	public TxPlanEditor (Session sess, MilanIO io, List<TxPlan> list, Patient pt,
			int txPlanId, boolean rw, ChartPanel cp)
	{
		_session = sess;
		_cp = cp;
		// txPlanId must be present in list; otherwise construction fails.
		_viewIndex = IdUtils.findIndex(list, txPlanId);
		if (_viewIndex < 0)
			throw new RuntimeException("Can't view txplan");
	}

	/** Index of the TxPlan being viewed */
	protected int _viewIndex = -1;
	
	/** This is the patient whose information this TxPlanEditor edits */
	protected Patient _patient;
	
	/** This is the updated TxPlan object */
	protected TxPlan _updatedTxPlan;
	
	/** This is the original TxPlan object to be edited */
	protected TxPlan _originalTxPlan;
	
	/** This is the actual list of TxPlans being edited */
	protected List<TxPlan> _list;
	
	/** These components are the main data entry fields of the data entry screen */
	protected List<JTextComponent> _fields;
	
	/** These are the comments fields */
	protected JTextArea _intComments, _interpSummary;
	
	/** This is the problems list */
	protected JList _plist;

	/** This is the retro setting */
	protected boolean _isRetro;
	
	/** This is the behavioral health setting */
	protected boolean _bh;
	
	/** This determines if the data can be edited or not */
	protected boolean _rw;

	/** Editor for selecting problems */
	protected ProblemDialog.ProblemEditor _probEditor;
	
	/** ChartPanel this panel is part of */
	protected ChartPanel _cp;
	
	protected Session _session;
}
