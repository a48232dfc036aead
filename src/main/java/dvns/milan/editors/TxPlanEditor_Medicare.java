/*
 * Medicare treatment-plan editor panel: treatment details, internal comments and a problem list,
 * shown for one TxPlan taken from a chart's plan list. The constructors set the payor and call
 * init, which works out edit rights, chooses the plan (viewed index or newest for the payor) and
 * builds three stacked panels. A save runs checkValues to read the screen into _updatedTxPlan,
 * then apply, which uses hasChanges to decide whether to add or replace the plan in the shared
 * list. revert refills the widgets and discards the pending plan.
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

public class TxPlanEditor_Medicare extends TxPlanEditor implements Editor {
    /**
     * _payor may be swapped while searching for a plan; _chosenPayor keeps the constructor's value
     * and is used for saving, validation and as the dialog default.
     */
    private Payor _payor, _chosenPayor;
    /**
     * Holds the treatment detail rows; its data goes into the plan built by readScreen and counts
     * toward isEmpty.
     */
    private TxDetailEditor _tde;

    /**
     * Constructor for creating a new TxPlan.
     * @param payor
     * @param cp
     * @param sess
     * @param dio
     * @param c
     * @param bh
     */
    public TxPlanEditor_Medicare(Payor payor, ChartPanel cp, Session sess,
	    MilanIO dio, Chart c, boolean bh) {
	super(cp, sess, dio, c, bh);
	_payor = payor;
	_chosenPayor = payor;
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
    public TxPlanEditor_Medicare(Payor payor, Session sess, MilanIO dio,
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
	// The retro permission only applies when editing; writing also needs online I/O, CHARTEDIT and
	// no NERF. Example: a new plan opened while offline is read-only.
	_isRetro = !isNew && sess.hasPerm(Session.Perm.RETROGOAL);
	_rw = (isNew || _isRetro) && dio.isOnline()
		&& !sess.hasPerm(Session.Perm.NERF)
		&& sess.hasPerm(Session.Perm.CHARTEDIT);
	_intComments = UIUtils.createTextArea(5, 40);
	_fields.add(_intComments);
	_fields.add(_interpSummary);

	TxPlan tp = null;
	// Stays today unless a stored plan with an effective date is found; it is passed to the
	// problem editor.
	LocalDate effDate = new LocalDate();

	if (_list != null && _list.size() > 0) {
	    if (_viewIndex >= 0) {
		tp = _list.get(_viewIndex);
	    } else {
		// May show a payor-selection dialog when no plan matches the payor.
		tp = findMedicareTxPlan();
	    }
	    if (tp != null && tp.getEffective() != null) {
		effDate = tp.getEffective();
	    }
	}

	/*
	 * If we're readonly, set stuff uneditable
	 */
	if (!_rw) {
	    // Only the comments area is locked here; the detail editor is built from isNew rather than
	    // _rw.
	    _intComments.setEditable(false);
	}

	Insets insets = new Insets(1, 5, 1, 5);
	setLayout(new GridBagLayout());

	/*
	 * Start with the tx details editor; the problem editor reuses the
	 * same button list with extra entries added below
	 */
	List<String> buttons = new ArrayList<String>();
	buttons.add("New");
	buttons.add("Delete");

	_tde = new TxDetailEditor(isNew, buttons);
	JPanel detailPnl = new JPanel(new GridBagLayout());
	detailPnl.setBorder(BorderFactory.createTitledBorder("Treatment Details"));
	detailPnl.add(_tde, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
	// Rows 0, 1 and 2 split the spare height 20%, 20% and 60% among details, comments and
	// problems.
	add(new JScrollPane(detailPnl), new GBC(0, 0, 1, 1, 1.0, 0.2, GridBagConstraints.WEST,
		GridBagConstraints.BOTH, insets));

	JPanel pnl = new JPanel();
	pnl.setLayout(new GridBagLayout());
	int row = 0;
	ChartPanel.addRow(row++, pnl, "Internal Comments", _intComments);
	add(new JScrollPane(pnl), new GBC(0, 1, 1, 1, 1.0, 0.2, GridBagConstraints.WEST,
		GridBagConstraints.BOTH, insets));

	buttons.add("Up");
	buttons.add("Down");
	// Import is offered only when a chart panel is available.
	if (_cp != null) {
	    buttons.add("Import");
	}

	_probEditor = new ProblemDialog.ProblemEditor(_rw, sess, dio, _patient, effDate, _bh,
		_isRetro, buttons, _cp);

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
	// init adds two entries, so this returns the list once the panel is built.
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

	// In new mode the baseline is the plan matched by findMedicareTxPlan, or the one last applied.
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
	    // With no stored plans only the comments and the problem list are cleared; the treatment
	    // detail rows are left as they are.
	    JTextArea fields[] = { _intComments };
	    for (int i = 0; i < fields.length; i++) {
		fields[i].setText("");
	    }
	    _probEditor.setData(new ArrayList<>());
	}
	_updatedTxPlan = null;
    }

    /**
     * Scans from the end for the last plan whose payor equals _payor, gathering the payors passed.
     * When nothing matches on a writable form, a new payor comes from the chart panel's import
     * payor or a selection dialog. The search repeats only if that payor differs from both the one
     * just tried and _chosenPayor. Example: opened for C with plans [A, B], picking A reruns the
     * search and returns index 0, while picking C again ends it with null.
     */
    private TxPlan findMedicareTxPlan() {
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
		Payor iPayor = (_cp != null) ? _cp.getImportPayor() : null;
		Payor prevPayor = _payor;
		if (iPayor != null) {
		    _payor = iPayor;
		} else {
		    _payor = TabPayorSelectionDialog.show(this, payors,
			    _session, "GOALS", _chosenPayor, _cp);
		}
		if (!_payor.equals(_chosenPayor) && !_payor.equals(prevPayor)) {
		    return findMedicareTxPlan();
		}
	    }
	}

	return tp;
    }

    @Override
    public void apply() throws Exception {
	if (hasChanges()) {
	    if (_viewIndex < 0) {
		// An appended plan becomes the baseline for later change checks.
		_list.add(_updatedTxPlan);
		_originalTxPlan = _updatedTxPlan;
	    } else {
		// An existing plan is replaced in place, and the user is warned.
		_list.set(_viewIndex, _updatedTxPlan);
		MsgDlg
			.showWarning(
				this,
				"The latest TxPlan has not been updated to\n" +
				"reflect any changes you have made. Please\n" +
				"update the TxPlan if applicable",
				"Warning");
	    }
	    // Reloads the problem list from the saved plan.
	    _probEditor.setData(_updatedTxPlan.getProblems());
	}

	// Cleared even when nothing changed, so each apply needs a fresh checkValues.
	_updatedTxPlan = null;
    }

    @Override
    public Object checkValues(boolean empty) {
	if (isEmpty() && empty) {
	    // An empty screen is accepted only when the caller allows it.
	    return null;
	}

	try {
	    // A failure while reading the screen is returned as its text rather than thrown.
	    _updatedTxPlan = readScreen();
	} catch (Exception ee) {
	    ee.printStackTrace();
	    return ee.toString();
	}

	// Validation uses the constructor's payor id; clobberCheck treats a null result as passing.
	return _updatedTxPlan.validate(empty, _chosenPayor.getId());
    }

    @Override
    public boolean clobberCheck(boolean force) {
	// Forced closes skip validation.
	if (force) {
	    return true;
	}

	// Also stores the screen contents in _updatedTxPlan as a side effect.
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
	    _tde.setData(tx.getTxDetails());
	    _intComments.setText(tx.getIntComments());
	    _probEditor.setData(tx.getProblems());
	}
    }

    /**
     * Treatment details, internal comments and problems are all checked.
     */
    private boolean isEmpty() {
	if (_intComments.getText().length() > 0) {
	    return false;
	}
	if (_tde.getData().size() > 0) {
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

	// New plans get id 0 and today's date; edits keep the viewed plan's id and effective date.
	if (_viewIndex < 0) {
	    id = 0;
	    d = new LocalDate();
	} else {
	    TxPlan tx = _list.get(_viewIndex);
	    id = tx.getId();
	    d = tx.getEffective();
	}

	List items = _probEditor.getData();
	List details = _tde.getData();

	// The interpretive summary is always saved as an empty string, and the details come from the
	// detail editor.
	TxPlan tx = new TxPlan(id, _chosenPayor, d, _intComments.getText(),
		"", items, details, true);

	return tx;
    }
}
