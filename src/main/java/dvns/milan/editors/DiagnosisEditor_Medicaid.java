/*
 * Builds and runs a Swing form for one payor's diagnosis record in a chart, laid out in one of two
 * styles chosen by the diagnosis version (0 uses axis labels, 1 uses numbered diagnosis labels).
 * init picks the version, creates the code and modifier rows, the stressor combos, the GAF fields
 * and the history area, sets what can be edited from the permission, and then loads a record
 * through setData. Saving goes through checkValues, which reads the screen into _updatedDiagnosis
 * with readScreen and validates it, and then apply, which appends that record to _list and makes
 * it the new original. The fields _list, _originalDiagnosis, _updatedDiagnosis and _viewDiagnosis,
 * shared with the parent class, decide hasChanges and what revert restores. findMedicaidDiagnosis
 * picks the stored record for the payor and may ask the user for another payor.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Diagnosis.AxisIV;
import dvns.milan.data.Diagnosis.AxisIVItem;
import dvns.milan.data.Payor;
import dvns.milan.data.Problem.Impairment;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public class DiagnosisEditor_Medicaid extends DiagnosisEditor implements Editor {
	/**
	 * _payor is the payor whose record is looked up, and findMedicaidDiagnosis may replace it with
	 * an import or dialog choice; _chosenPayor keeps the constructor's payor and is the one
	 * stamped on records built by readScreen and used in validation.
	 */
	private Payor _payor, _chosenPayor;
	/**
	 * Date passed on to Diagnosis.validate at the end of checkValues.
	 */
	private LocalDate _paDate;
	/**
	 * Both payor fields are set before init because init calls findMedicaidDiagnosis, which
	 * compares against both of them.
	 */
	public DiagnosisEditor_Medicaid(Payor payor, ChartPanel panel, Session session, Chart chart, boolean bh, boolean editable, LocalDate paDate) {
		super(panel, session, chart, bh, editable);
		_payor = payor;
		_chosenPayor = payor;
		init(session, bh, editable, paDate);
	}
	/**
	 * Passes editable false to init, so a form built this way is always read-only.
	 */
	public DiagnosisEditor_Medicaid(Payor payor, Session session, boolean bh, Diagnosis diagnosis, ChartPanel panel, LocalDate paDate) {
		super(session, bh, diagnosis, panel);
		_payor = payor;
		_chosenPayor = payor;
		init(session, bh, false, paDate);
	}
	public void init(Session session, boolean bh, boolean editable, LocalDate paDate) {
		_paDate = paDate;
		// Set before findMedicaidDiagnosis runs below, since that method only offers another payor
		// when _rw is true.
		_rw = editable && session.hasPerm(Session.Perm.CHARTEDIT);
		// Stays 1 when there is neither a view record nor a stored record for the payor, so a new
		// record gets the version-1 layout.
		int version = 1;
		if (_viewDiagnosis != null) {
			version = _viewDiagnosis.getVersion();
		} else if (findMedicaidDiagnosis() != null) {
			version = _originalDiagnosis.getVersion();
		}
		String[] priAxisList = {"Diagnosis 1"};
		// Version 0 sizes every row array by CODE_LABELS and offers two principal choices; version
		// 1 sizes them by CODE_LABELS_V and offers one.
		if (version == 0) {
			_diags = new DiagCode[CODE_LABELS.length];
			_diagNums = new JTextField[CODE_LABELS.length];
			_diagBtns = new JButton[CODE_LABELS.length];
			_diagNames = new JTextField[CODE_LABELS.length];
			_modifiers = new JTextField[CODE_LABELS.length];
			priAxisList = new String[] {"Axis I","Axis II"};
		} else if (version == 1) {
			_diags = new DiagCode[CODE_LABELS_V.length];
			_diagNums = new JTextField[CODE_LABELS_V.length];
			_diagBtns = new JButton[CODE_LABELS_V.length];
			_diagNames = new JTextField[CODE_LABELS_V.length];
			_modifiers = new JTextField[CODE_LABELS_V.length];
			priAxisList = new String[] {"Diagnosis 1"};
		}
		// _fields gathers the free-text components that getFields hands out; each row's modifier
		// field is added in the loops below.
		_fields = new ArrayList<JTextComponent>();
		_gaf = UIUtils.createTextField(3);
		_gafHigh = UIUtils.createTextField(3);
		_priAxis = new JComboBox<String>(priAxisList);
		_desc3 = UIUtils.createTextField(40);
		_desc4 = UIUtils.createTextField(20);
		_history = UIUtils.createTextArea(8,40);
		_fields.add(_desc3);
		_fields.add(_desc4);
		_fields.add(_history);
		// A final copy lets the anonymous listener on the eleventh stressor combo capture the
		// editable flag.
		final boolean rw = editable && session.hasPerm(Session.Perm.CHARTEDIT);
		_rw = rw;
		_bh = bh;
		setLayout(new GridBagLayout());

		JPanel topPanel = new JPanel(new GridBagLayout());
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridBagLayout());

		if (version == 0) {
			for (int i=0;i<CODE_LABELS.length;i++) {
				_diagNums[i] = UIUtils.createTextField(7);
				// Each row's listener and search action get the row index i, so they act only on
				// that row's slot in _diags and its fields.
				_diagNums[i].addFocusListener(new DiagFocusListener(i));
				_diagNames[i] = UIUtils.createTextField(20);
				_diagNames[i].setEditable(false);
				_modifiers[i] = UIUtils.createTextField(20);
				_diagBtns[i] = new JButton(new SearchAction(i));
				
				// Row i holds label in column 0, code in 1, search button in 2, code name in 3 and
				// modifier in 4; only the name column has horizontal weight 1.0, so it takes any
				// extra width.
				centerPanel.add(new JLabel(CODE_LABELS[i]),   new GBC(0, i, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
				centerPanel.add(_diagNums[i], new GBC(1, i, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
				centerPanel.add(_diagBtns[i], new GBC(2, i, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2)));
				centerPanel.add(_diagNames[i],new GBC(3, i, 1, 1,   1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
				centerPanel.add(_modifiers[i],new GBC(4, i, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
				_fields.add(_modifiers[i]);
			}
		} else if (version == 1) {
			for (int i=0;i<CODE_LABELS_V.length;i++) {
				_diagNums[i] = UIUtils.createTextField(7);
				_diagNums[i].addFocusListener(new DiagFocusListener(i));
				_diagNames[i] = UIUtils.createTextField(20);
				_diagNames[i].setEditable(false);
				_modifiers[i] = UIUtils.createTextField(20);
				_diagBtns[i] = new JButton(new SearchAction(i));
				
				centerPanel.add(new JLabel(CODE_LABELS_V[i]),         new GBC(0, i, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
				centerPanel.add(_diagNums[i], new GBC(1, i, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
				centerPanel.add(_diagBtns[i], new GBC(2, i, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2)));
				centerPanel.add(_diagNames[i],new GBC(3, i, 1, 1,   1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
				centerPanel.add(_modifiers[i],new GBC(4, i, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
				_fields.add(_modifiers[i]);
			}
		}
		topPanel.add(centerPanel, new GBC(0, 0, 8, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		
		JPanel axisIII = new JPanel();
		axisIII.setLayout(new GridBagLayout());
		JLabel axis3Label = new JLabel("Medical Notes");
		if (version == 0) {
			axis3Label = new JLabel("Axis III");
			axis3Label.getAccessibleContext().setAccessibleName("axis three diagnoses, if any");
		} else if (version == 1) {
			axis3Label = new JLabel("Medical Notes");
			axis3Label.getAccessibleContext().setAccessibleName("Medical issues, if any");
		}
		axis3Label.setLabelFor(_desc3);
		axisIII.add(axis3Label,     new GBC(0, 0, 1, 0,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIII.add(_desc3,   new GBC(1, 0, 1, 0,   1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(axisIII, new GBC(0, 1, 8, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		// Every stressor combo offers all Impairment values, and each label is tied to its combo
		// for accessibility.
		JLabel[] labels = new JLabel[AxisIV.values().length];
		for (int i=0;i<_axis4.length;i++) {
			labels[i] = new JLabel(AxisIV.values()[i].toString());
			_axis4[i] = new JComboBox<Impairment>(Impairment.values());
			labels[i].setLabelFor(_axis4[i]);
			labels[i].getAccessibleContext().setAccessibleName(labels[i].getText());
		}
		// The combo at index 10 controls whether _desc4 takes free text; each change reruns
		// setOtherAxisIVEnabled with the captured editable flag.
		_axis4[10].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setOtherAxisIVEnabled(rw);
			}});
		JPanel axisIV = new JPanel(new GridBagLayout());
		if (version == 0) {
			axisIV.setBorder(new TitledBorder("Axis IV"));
		} else if (version == 1) {
			axisIV.setBorder(new TitledBorder("Psychosocial Stressors"));
		}
		// Four label and combo pairs fill each grid row across columns 0 to 7; row 2 holds items 8
		// to 10 and then _desc4 spanning columns 6 and 7.
		axisIV.add(labels[0], new GBC(0, 0, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[0], new GBC(1, 0, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[1], new GBC(2, 0, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[1], new GBC(3, 0, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[2], new GBC(4, 0, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[2], new GBC(5, 0, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[3], new GBC(6, 0, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[3], new GBC(7, 0, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[4], new GBC(0, 1, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[4], new GBC(1, 1, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[5], new GBC(2, 1, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[5], new GBC(3, 1, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[6], new GBC(4, 1, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[6], new GBC(5, 1, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[7], new GBC(6, 1, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[7], new GBC(7, 1, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[8], new GBC(0, 2, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[8], new GBC(1, 2, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[9], new GBC(2, 2, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[9], new GBC(3, 2, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(labels[10],new GBC(4, 2, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_axis4[10],new GBC(5, 2, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axisIV.add(_desc4,  new GBC(6, 2, 2, 1,   1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(axisIV,  new GBC(0, 2, 8, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		JLabel gafLabel = new JLabel("GAF Current");
		if (version == 0) {
			gafLabel = new JLabel("Axis V GAF Current");
		} else if (version == 1) {
			gafLabel = new JLabel("GAF Current");
		}
		gafLabel.setLabelFor(_gaf);
		topPanel.add(gafLabel,               new GBC(0, 3, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(_gaf,               new GBC(1, 3, 1, 1,   1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		if (version == 0) {
			gafLabel = new JLabel("Axis V GAF High");
		} else if (version == 1) {
			gafLabel = new JLabel("GAF High");
		}
		topPanel.add(gafLabel,        new GBC(2, 3, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(_gafHigh,        new GBC(3, 3, 1, 1,   1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		if (version == 0) {
			gafLabel = new JLabel("Principal Axis");
		} else if (version == 1) {
			gafLabel = new JLabel("Principal Diagnosis");
		}
		topPanel.add(gafLabel,           new GBC(4, 3, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(_priAxis,           new GBC(5, 3, 1, 1,   1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(new JLabel("Historical Information"),               new GBC(0, 4, 1, 1,   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(new JScrollPane(_history),        new GBC(0, 5, 8, 1,   1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		// The whole form sits in one scroll pane that fills the editor in both directions.
		this.add(new JScrollPane(topPanel), new GBC(0, 0, 1, 1,   1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		_history.setEditable(_rw);
		_desc3.setEditable(_rw);
		_desc4.setEditable(_rw);
		// The GAF fields need both edit rights and _bh; every other input needs only edit rights.
		_gaf.setEditable(_rw && _bh);
		_gafHigh.setEditable(_rw && _bh);
		_priAxis.setEnabled(_rw);
		for (int i=0;i<_diagNums.length;i++)	_diagNums[i].setEditable(_rw);
		for (int i=0;i<_modifiers.length;i++)	_modifiers[i].setEditable(_rw);
		for (int i=0;i<_diagBtns.length;i++)	_diagBtns[i].setEnabled(_rw);
		for (int i=0;i<_axis4.length;i++)	_axis4[i].setEnabled(_rw);

		// A view record takes priority; otherwise the payor's newest stored record is loaded, and
		// when none is found the fields stay blank.
		if (_viewDiagnosis == null) {
			setData(findMedicaidDiagnosis());
		} else {
			setData(_viewDiagnosis);
		}
	}

	@Override
	public List<JTextComponent> getFields() {
		// Callers receive null rather than an empty list when no components were collected.
		if (_fields.size() == 0)	return null;
		return _fields;
	}
	/**
	 * A view form never reports changes; otherwise there are changes only after checkValues has
	 * read the screen, and then only when there is no original or it differs by equals.
	 */
	public boolean hasChanges() throws Exception {
		if (_updatedDiagnosis == null || _viewDiagnosis != null)	return false;
		if (_originalDiagnosis == null || !_originalDiagnosis.equals(_updatedDiagnosis))  return true;
		return false;
	}
	public void revert() {
		// With no list (the view case) the view record is shown again, otherwise the last saved
		// original; clearing _updatedDiagnosis makes hasChanges false until the next checkValues.
		if (_list == null) {	setData(_viewDiagnosis);
		} else {              setData(_originalDiagnosis);
		}
		_updatedDiagnosis = null;
	}

	/**
	 * Scans _list from the end, so the newest record for _payor wins and becomes
	 * _originalDiagnosis. For example, with payors [A, B, A] and _payor B, index 2 (A) is passed
	 * over and index 1 matches. payorList only holds the payors seen before a match, which is
	 * every payor when none matches.
	 */
	private Diagnosis findMedicaidDiagnosis() {
		Diagnosis ret = null;
		if (_list != null) {
			Set<Payor> payorList = new HashSet<Payor>();
			for (int i=_list.size()-1;i>=0;i--) {
				if (_list.get(i) != null) {
					payorList.add(_list.get(i).getPayor());
					if (_list.get(i).getPayor().equals(_payor)) {
						ret = _list.get(i);
						_originalDiagnosis = ret;
						break;
					}
				}
			}
			// With no match on an editable, non-empty list, the chart panel's import payor is used
			// if there is one, otherwise the user picks from the payors found. _chosenPayor is not
			// changed here.
			if (ret == null && _rw && _list.size() > 0 && payorList.size() > 0) {
				Payor payor = _chartPanel.getImportPayor();
				if (payor != null) {		_payor = payor;
				} else {						_payor = TabPayorSelectionDialog.show(this, payorList,  _session, "DIAGNOSIS", _chosenPayor, _chartPanel);
				}
				// The recursive call finds a record for the new _payor, because payorList holds
				// it, so the recursion ends after one more scan.
				if (!_payor.equals(_chosenPayor) && payorList.contains(_payor)) {
					// A different payor was picked, so search again for that payor's diagnosis
					return findMedicaidDiagnosis();
				}
			}
		}
		return ret;
	}

	public void changeClient() { 
		// Ignore...
	}
	/**
	 * Saves only when hasChanges is true, so checkValues must run first to fill _updatedDiagnosis.
	 * Codes in the 1SA or 1SB slots only cause a warning and the save still goes ahead.
	 */
	public void apply() throws Exception {
		if (hasChanges()) {
			int version = _updatedDiagnosis.getVersion();
			if (_updatedDiagnosis.getCode1SA() != null) {
				if (version == 0) {
					MsgDlg.showWarning(this, "A value for Axis 1b Primary exists, you\n" + 
									"may want to use Axis II Primary instead.");
				} else if (version == 1) {
					MsgDlg.showWarning(this, "A value for Internal Use 1 exists.\n" + 
									"Anything in this field is not submitted to OKDMH.");
				}
			}
			if (_updatedDiagnosis.getCode1SB() != null) {
				if (version == 0) {
					MsgDlg.showWarning(this, "A value for Axis 1b Secondary exists, you\n" + 
									"may want to use Axis II Secondary instead.");
				} else if (version == 1) {
					MsgDlg.showWarning(this, "A value for Internal Use 2 exists.\n" + 
									"Anything in this field is not submitted to OKDMH.");
				}
			}
			// Appending instead of replacing keeps older records in the list; the backward scan in
			// findMedicaidDiagnosis then treats this one as the newest.
			_list.add(_updatedDiagnosis);
			_originalDiagnosis = _updatedDiagnosis;
		}
		_updatedDiagnosis = null;
	}
	@Override
	public void runReport(ReportStruct.ReportType type, Query query) { }
	
	public JComponent getComponent() {
		return this;
	}
	public boolean isEditable() {
		return _rw;
	}
	/**
	 * Returns null when the form is valid, otherwise a message. An empty form passes without being
	 * read. Per row, typed text with no resolved code is invalid, a code with flag 3 needs a
	 * modifier, and the code's own validate must pass. An exception from readScreen, such as a bad
	 * GAF, becomes the message.
	 */
	public Object checkValues(boolean tally) {
		if (isEmpty())	return null;
		try {
			_updatedDiagnosis = readScreen();
			if (hasChanges()) {
				int version = _updatedDiagnosis.getVersion();
				if (version == 0) {
					for (int i=0;i<CODE_LABELS.length;i++) {
						if (_diags[i] == null && _diagNums[i].getText().length() > 0)  return CODE_LABELS[i] +
										" is invalid.";
						if (_diags[i] != null && _modifiers[i].getText().length() == 0 &&
										_diags[i].getFlag(3))            return CODE_LABELS[i] +
										" requires a modifier.";
						if (_diags[i] != null && _diags[i].validate() != null)          return CODE_LABELS[i] +
										":" + _diags[i].validate();
					}
				} else if (version == 1) {
					for (int i=0;i<CODE_LABELS_V.length;i++) {
						if (_diags[i] == null && _diagNums[i].getText().length() > 0)  return CODE_LABELS_V[i] +
										" is invalid.";
						if (_diags[i] != null && _modifiers[i].getText().length() == 0 &&
										_diags[i].getFlag(3))            return CODE_LABELS_V[i] +
										" requires a modifier.";
						if (_diags[i] != null && _diags[i].validate() != null)          return CODE_LABELS_V[i] +
										":" + _diags[i].validate();
					}
				}
			}
		} catch (Exception e) {
			return e.getMessage();
		}
		// This record-level check runs even when there are no changes; the per-row checks above
		// run only when there are.
		return _updatedDiagnosis.validate(tally, _chosenPayor.getId(), _paDate);
	}
	/**
	 * Returns true when the caller may go on: at once when the flag is true, when the form
	 * validates, or when the user answers Yes to discarding; answering No returns false.
	 */
	public boolean clobberCheck(boolean doClobberCheck) {
		if (doClobberCheck)	return true;
		Object errMsg = checkValues(false);
		if (errMsg == null)	return true;
		int opt = JOptionPane.showConfirmDialog(this, "Error: " + errMsg.toString() +
						"\nDiscard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION);
		if (opt == JOptionPane.YES_OPTION)	return true;
		return false;
	}

	/**
	 * Any typed GAF, resolved code, modifier, note or history text, or a combo past index 0 counts
	 * as content; index 0 in every combo is taken as nothing chosen.
	 */
	private boolean isEmpty() {
		if (_gaf.getText().length() > 0)  return false;
		if (_gafHigh.getText().length() > 0)  return false;
		for (int i=0;i<_diags.length;i++) {
			if (_diags[i] != null)  return false;
			if (_modifiers[i].getText().length() > 0)  return false;
		}
		if (_desc3.getText().length() > 0)  return false;
		if (_desc4.getText().length() > 0)  return false;
		if (_history.getText().length() > 0)  return false;
		for (int i=0;i<_axis4.length;i++) {
			if (_axis4[i].getSelectedIndex() > 0) return false;
		}
		if (_priAxis.getSelectedIndex() > 0)  return false;
		return true;
	}
	/**
	 * Slots 0 to 6 hold codes 1PA, 1PB, 1PC, 1SA, 1SB, 2A and 2B. The modifier array has eight
	 * entries with desc3 last, but the row loops read only as many as there are rows. A null
	 * record leaves the fields as they are and only refreshes the _desc4 state.
	 */
	private void setData(Diagnosis diagnosis) {
		if (diagnosis != null) {
			_diags[0] = diagnosis.getCode1PA();
			_diags[1] = diagnosis.getCode1PB();
			_diags[2] = diagnosis.getCode1PC();
			_diags[3] = diagnosis.getCode1SA();
			_diags[4] = diagnosis.getCode1SB();
			_diags[5] = diagnosis.getCode2A();
			_diags[6] = diagnosis.getCode2B();
			String[] modifiers = new String[] {
							diagnosis.getDesc1PA(),
							diagnosis.getDesc1PB(),
							diagnosis.getDesc1PC(),
							diagnosis.getDesc1SA(),
							diagnosis.getDesc1SB(),
							diagnosis.getDesc2A(),
							diagnosis.getDesc2B(),
							diagnosis.getDesc3()
			};
			if (diagnosis.getVersion() == 0) {
				for (int i=0;i<CODE_LABELS.length;i++) {
					_diagNums[i].setText(_diags[i] == null ? "" : _diags[i].getCode());
					_diagNames[i].setText(_diags[i] == null ? "" : _diags[i].getLabel());
					_modifiers[i].setText(modifiers[i]);
				}
			} else if (diagnosis.getVersion() == 1) {
				for (int i=0;i<CODE_LABELS_V.length;i++) {
					_diagNums[i].setText(_diags[i] == null ? "" : _diags[i].getCode());
					_diagNames[i].setText(_diags[i] == null ? "" : _diags[i].getLabel());
					_modifiers[i].setText(modifiers[i]);
				}
			}
			for (int i=0;i<_axis4.length;i++) {
				_axis4[i].setSelectedItem(diagnosis.getAxisIV()[i].getValue());
			}
			_desc3.setText(diagnosis.getDesc3());
			_desc4.setText(diagnosis.getDesc4());
			_history.setText(diagnosis.getHistory());
			// The stored principal value counts from 1 and the combo index from 0, so a stored 2
			// selects the second entry, Axis II in version 0.
			_priAxis.setSelectedIndex(diagnosis.getPriAxis() - 1);
			// A GAF of 0 shows as "UK", and readScreen turns "UK" or empty text back into 0, so
			// the value round-trips.
			_gaf.setText(diagnosis.getGAF() == 0 ? "UK" : ("" + diagnosis.getGAF()));
			_gafHigh.setText(diagnosis.getGAFHigh() == 0 ? "UK" : ("" + diagnosis.getGAFHigh()));
		}
		// The enabled state of _desc3 is passed as the flag for whether _desc4 may be enabled.
		setOtherAxisIVEnabled(_desc3.isEnabled());
	}
	private void setOtherAxisIVEnabled(boolean enabled) {
		_desc4.setEnabled(false);	// Stays disabled unless an impairment is chosen
		Impairment imp = (Impairment)_axis4[10].getSelectedItem();
		// Only an impairment with id above 0 enables the text; otherwise the text is cleared, so
		// readScreen never saves text for an item with no impairment.
		if (imp != null && imp.getId() > 0) {
			_desc4.setEnabled(enabled);
		} else {
			_desc4.setText("");
		}
	}
	
	/**
	 * Builds a new record from the widgets, stamped with _chosenPayor and today's date; slot and
	 * modifier indexes match the order in setData.
	 */
	protected Diagnosis readScreen() throws Exception {
		int gaf = 0;
		int gafHigh = 0;
		String msg = null;

		DiagCode code1pa = _diags[0];
		DiagCode code1pb = _diags[1];
		DiagCode code1pc = _diags[2];
		DiagCode code1sa = _diags[3];
		DiagCode code1sb = _diags[4];
		DiagCode code2a = _diags[5];
		DiagCode code2b = _diags[6];
		String mod1pa = _modifiers[0].getText();
		String mod1pb = _modifiers[1].getText();
		String mod1pc = _modifiers[2].getText();
		String mod1sa = _modifiers[3].getText();
		String mod1sb = _modifiers[4].getText();
		String mod2a = _modifiers[5].getText();
		String mod2b = _modifiers[6].getText();
		
		try {
			// msg is updated before each parse, so the thrown message names the field that failed;
			// "abc" in GAF High gives "Invalid GAF High ". Empty text or "UK" leaves the value 0.
			msg = "Invalid GAF Current";
			if (_gaf.getText().length() > 0 && !_gaf.getText().equals("UK"))	gaf = Integer.parseInt(_gaf.getText());
			msg = "Invalid GAF High ";
			if (_gafHigh.getText().length() > 0 && !_gafHigh.getText().equals("UK"))  gafHigh = Integer.parseInt(_gafHigh.getText());
		} catch (NumberFormatException nfe) {
			throw new Exception(msg);
		}
		AxisIVItem[] axis4 = new AxisIVItem[AxisIV.values().length];
		for (int i=0;i<_axis4.length;i++) {
			axis4[i] = new AxisIVItem(AxisIV.values()[i],
					(Impairment)_axis4[i].getSelectedItem());
		}
		// Flags become 0 if any chosen code lacks flag 4
		int flags = 1;
		// For example, a form whose only code has flag 4 keeps flags at 1, and a form with no
		// codes at all also keeps 1.
		if ((code1pa != null && !code1pa.getFlag(4)) ||
			(code1pb != null && !code1pb.getFlag(4)) ||
			(code1pc != null && !code1pc.getFlag(4)) ||
			(code1sa != null && !code1sa.getFlag(4)) ||
			(code1sb != null && !code1sb.getFlag(4)) ||
			(code2a != null && !code2a.getFlag(4)) ||
			(code2b != null && !code2b.getFlag(4))) {
			flags = 0;
		}
		// The principal combo index is stored plus one, matching the minus one in setData.
		Diagnosis diagnosis = new Diagnosis(
				_chosenPayor, 
				code1pa, code1pb, code1pc,
				code1sa, code1sb, code2a, code2b,
				gaf, gafHigh, _priAxis.getSelectedIndex() + 1, flags, new LocalDate(),
				mod1pa, mod1pb, mod1pc,
				mod1sa, mod1sb, mod2a, mod2b,
				_desc3.getText(), _desc4.getText(),
				_history.getText(), axis4);

		return diagnosis;
	}
}
