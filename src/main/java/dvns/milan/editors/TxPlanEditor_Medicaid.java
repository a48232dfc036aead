/*
 * Medicaid treatment-plan editor panel: a Swing form with an interpretive summary, internal
 * comments and a problem list, built over a chart's TxPlan list. Both constructors store the payor
 * and then call init, which decides read/write mode, picks the plan to show (the viewed index, or
 * the newest plan for the payor) and lays out the widgets. Saving follows a fixed order:
 * checkValues reads the screen into _updatedTxPlan, hasChanges compares it with the stored plan,
 * and apply writes it into the shared list and clears it. revert refills the screen and drops any
 * pending plan.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.TxPlan;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public class TxPlanEditor_Medicaid extends TxPlanEditor implements Editor {
    /**
     * _payor is the payor being searched for and may be replaced during findMedicaidTxPlan;
     * _chosenPayor keeps the constructor's payor, is stamped on plans read from the screen, is
     * used for validation and is the dialog's default choice.
     */
    private Payor _payor, _chosenPayor;

    /**
     * Constructor for creating a new TxPlan.
     * @param payor
     * @param cp
     * @param sess
     * @param dio
     * @param c
     * @param bh
     */
    public TxPlanEditor_Medicaid(Payor payor, ChartPanel cp, Session sess,
	    MilanIO dio, Chart c, boolean bh) {
	super(cp, sess, dio, c, bh);
	_payor = payor;
	_chosenPayor = payor;
	// true selects new-plan mode, which can be writable without the retro permission.
	init(sess, dio, c.getTxPlans(), c.getPatient(), bh, true);
    }

    /**
     * TxPlan 'edit' constructor.
     * @param payor
     * @param sess
     * @param dio
     * @param txPlans
     * @param patient
     * @param viewIndex
     * @param bh
     * @param cp
     */
    public TxPlanEditor_Medicaid(Payor payor, Session sess, MilanIO dio,
	    List<TxPlan> txPlans, Patient patient, int viewIndex, boolean bh,
	    ChartPanel cp) {
	super(sess, dio, txPlans, patient, viewIndex, bh, cp);
	_payor = payor;
	_chosenPayor = payor;
	init(sess, dio, txPlans, patient, bh, false);
    }

    /**
     * Contains common code for new/edit constructors
     * @param sess
     * @param dio
     * @param txPlans
     * @param patient
     * @param bh
     * @param isNew
     */
    private void init(Session sess, MilanIO dio, List<TxPlan> txPlans,
	    Patient patient, boolean bh, boolean isNew) {

	_list = txPlans;
	_fields = new ArrayList<JTextComponent>();
	_patient = patient;
	_bh = bh;
	// Retro editing applies only to existing plans; the form is writable when new or retro, and
	// also needs an online connection, CHARTEDIT and no NERF. Example: editing an existing plan
	// without RETROGOAL leaves _rw false whatever the other checks say.
	_isRetro = !isNew && sess.hasPerm(Session.Perm.RETROGOAL);
	_rw = (isNew || _isRetro) && dio.isOnline()
		&& !sess.hasPerm(Session.Perm.NERF)
		&& sess.hasPerm(Session.Perm.CHARTEDIT);
	_intComments = UIUtils.createTextArea(5, 40);
	_interpSummary = UIUtils.createTextArea(7, 40);
	_fields.add(_intComments);
	_fields.add(_interpSummary);

	// Stays today unless a stored plan with an effective date is found; the date is handed to the
	// problem editor.
	LocalDate effDate = new LocalDate();
	TxPlan tp = null;

	if (_list != null && _list.size() > 0) {
	    if (_viewIndex >= 0) {
		tp = _list.get(_viewIndex);
	    } else {
		// With no view index the newest plan for the payor is looked up, which may prompt the user
		// to pick another payor.
		tp = findMedicaidTxPlan();
	    }
	    if (tp != null && tp.getEffective() != null) {
		effDate = tp.getEffective();
		// Records the shown plan as the baseline for hasChanges and revert; findMedicaidTxPlan
		// also sets it when it finds a match.
		_originalTxPlan = tp;
	    }
	}

	/*
	 * If we're readonly, set stuff uneditable
	 */
	if (!_rw) {
	    _interpSummary.setEditable(false);
	    _intComments.setEditable(false);
	}

	Insets insets = new Insets(1, 5, 1, 5);
	setLayout(new GridBagLayout());

	JPanel pnl = new JPanel();
	pnl.setLayout(new GridBagLayout());
	int row = 0;
	ChartPanel.addRow(row++, pnl, "Interpretive Summary", _interpSummary);
	ChartPanel.addRow(row++, pnl, "Internal Comments", _intComments);
	// The summary and comments panel takes row 0 with 40% of the spare height; the problem panel
	// at row 2 takes the other 60%.
	add(new JScrollPane(pnl), new GBC(0, 0, 1, 1, 1.0, 0.4, GridBagConstraints.WEST,
		GridBagConstraints.BOTH, insets));

	List<String> probButtons = new ArrayList<String>();
	probButtons.add("New");
	probButtons.add("Up");
	probButtons.add("Down");
	probButtons.add("Delete");
	// Import is offered only when a chart panel is available.
	if (_cp != null) {
	    probButtons.add("Import");
	}

	_probEditor = new ProblemDialog.ProblemEditor(_rw, sess, dio, _patient, effDate, _bh,
		_isRetro, probButtons, _cp);

	JPanel probPnl = new JPanel(new GridBagLayout());
	probPnl.setBorder(BorderFactory.createTitledBorder("Problems"));
	probPnl.add(_probEditor, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
		GridBagConstraints.BOTH));
	add(probPnl, new GBC(0, 2, 1, 1, 1.0, 0.6, GridBagConstraints.WEST, GridBagConstraints.BOTH));

	// setData ignores null, so without a plan the form is left as built.
	setData(tp);
    }

    @Override
    public List<JTextComponent> getFields() {
	// init adds the two text areas, so after construction this returns the list rather than null.
	return (_fields.size() == 0) ? null : _fields;
    }

    @Override
    public boolean hasChanges() throws Exception {
	// Nothing has been read by checkValues yet, or apply or revert cleared it.
	if(_updatedTxPlan == null) {
	    return false;
	}

	// With no stored plans, any screen contents count as a change.
	if (_list.size() == 0) {
	    return true;
	}

	// Compares with the viewed plan, or in new mode with the plan found at start-up or last
	// applied; TxPlan.equals decides what counts as a change.
	TxPlan tp = _originalTxPlan;
	if (_viewIndex >= 0) {
	    tp = _list.get(_viewIndex);
	}
	
	return !_updatedTxPlan.equals(tp);
    }

    @Override
    public void revert() {
	if (_viewIndex >= 0) {
	    setData(_list.get(_viewIndex));
	} else if (_list != null && _list.size() > 0) {
	    setData(_originalTxPlan);
	} else {
	    // No stored plans: both text areas and the problem list are cleared.
	    JTextArea fields[] = { _intComments, _interpSummary };
	    for (int i = 0; i < fields.length; i++) {
		fields[i].setText("");
	    }
	    _probEditor.setData(new ArrayList<>());
	}
	_updatedTxPlan = null;
    }

    /**
     * Walks the list from the end, so the last plan whose payor equals _payor wins, collecting the
     * payors it passes over. If none matches and the form is writable, a replacement payor comes
     * from the chart panel's import payor or from a selection dialog, and the search repeats while
     * the payor keeps changing. Example: plans [A, B, A] searched for C find nothing; picking B
     * reruns the search and returns the plan at index 1. The recursion stops once the payor
     * obtained equals the one just searched.
     */
    private TxPlan findMedicaidTxPlan() {
	TxPlan tp = null;

	if (_list != null) {
	    Set<Payor> payors = new HashSet<Payor>();
	    int i;
	    for (i = _list.size() - 1; i >= 0; i--) {
		if (_list.get(i) != null) {
		    payors.add(_list.get(i).getPayor());
		    if (_list.get(i).getPayor().equals(_payor)) {
			tp = _list.get(i);
			_originalTxPlan = tp;
			break;
		    }
		}
	    }
	    if (tp == null && _rw && _list.size() > 0 && payors.size() > 0) {
		Payor prevPayor = _payor;
		Payor iPayor = (_cp != null) ? _cp.getImportPayor() : null;
		if (iPayor != null) {
		    _payor = iPayor;
		} else {
		    _payor = TabPayorSelectionDialog.show(this, payors,
			    _session, "GOALS", _chosenPayor, _cp);
		}
		if (!_payor.equals(prevPayor)) {
		    return findMedicaidTxPlan();
		}
	    }
	}

	return tp;
    }

    @Override
    public void apply() throws Exception {
	// Needs a prior checkValues; otherwise _updatedTxPlan is null and nothing is written.
	if (hasChanges()) {
	    if (_viewIndex < 0) {
		// A new plan is appended and becomes the baseline, so the next hasChanges compares against
		// what was just saved.
		_list.add(_updatedTxPlan);
		_originalTxPlan = _updatedTxPlan;
	    } else {
		_list.set(_viewIndex, _updatedTxPlan);
		MsgDlg
			.showWarning(
				this,
				"The latest TxPlan has not been updated to\n" +
				"reflect any changes you have made. Please\n" +
				"update the TxPlan if applicable",
				"Warning");
	    }
	    // Reloads the problem list from the saved plan so the editor shows what was stored.
	    _probEditor.setData(_updatedTxPlan.getProblems());
	}

	// Cleared even when nothing changed, so every apply needs a fresh checkValues.
	_updatedTxPlan = null;
    }

    @Override
    public Object checkValues(boolean empty) {
	// An empty form is accepted only when the caller passes empty as true; _updatedTxPlan is then
	// left untouched.
	if (isEmpty() && empty) {
	    return null;
	}

	try {
	    _updatedTxPlan = readScreen();
	} catch (Exception ee) {
	    ee.printStackTrace();
	    // A failure while reading the screen is returned as its text instead of being thrown.
	    return ee.toString();
	}

	// Validation uses the constructor's payor id, not a payor picked during lookup; clobberCheck
	// treats a null result as passing.
	return _updatedTxPlan.validate(empty, _chosenPayor.getId());
    }

    @Override
    public boolean clobberCheck(boolean force) {
	// Forced closes skip validation entirely.
	if (force) {
	    return true;
	}

	// Runs a full check, which also stores the screen contents in _updatedTxPlan.
	Object result = checkValues(false);
	if (result == null) {
	    return true;
	}

	/*
	 * Something needs attention.
	 */

	return JOptionPane.showConfirmDialog(this,
		"Error: " + result.toString() + "\n" +
		"Discard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) ==
			JOptionPane.YES_OPTION;
    }

    @Override
    public void changeClient() {
    }

    @Override
    public void runReport(ReportStruct.ReportType reportType, Query q) {
    }

    @Override
    public JComponent getComponent() {
	return this;
    }

    @Override
    public boolean isEditable() {
	return _rw;
    }

    private void setData(TxPlan tx) {
	if (tx != null) {
	    _interpSummary.setText(tx.getInterpSummary());
	    _intComments.setText(tx.getIntComments());
	    _probEditor.setData(tx.getProblems());
	}
    }

    private boolean isEmpty() {
	// The form counts as empty only when both text areas and the problem list are empty.
	if (_interpSummary.getText().length() > 0) {
	    return false;
	}
	if (_intComments.getText().length() > 0) {
	    return false;
	}
	if (_probEditor.getData().size() > 0) {
	    return false;
	}

	return true;
    }

    private TxPlan readScreen() throws Exception {
	int id;
	LocalDate d;

	// New plans get id 0 and today's date; edits keep the id and effective date of the viewed
	// plan.
	if (_viewIndex < 0) {
	    id = 0;
	    d = new LocalDate();
	} else {
	    TxPlan tx = _list.get(_viewIndex);
	    id = tx.getId();
	    d = tx.getEffective();
	}

	List items = _probEditor.getData();

	// Medicaid plans carry null treatment details, and the payor is always _chosenPayor.
	TxPlan tx = new TxPlan(id, _chosenPayor, d, _intComments.getText(),
		_interpSummary.getText(), items, null, true);

	return tx;
    }
}
