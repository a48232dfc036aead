/*
 * Swing editor panel for one payor's chart diagnosis. It finds the newest diagnosis for that payor
 * in the chart's list, lays the screen out by that diagnosis's version (0 or 1) and records edits
 * as a new diagnosis. The constructors store the payor and call init, which sets _rw, picks the
 * version, builds the code rows and combos, applies edit rights and loads data through setData.
 * Saving takes two calls in order: checkValues reads the screen into _updatedDiagnosis and
 * validates it, then apply appends that diagnosis to _list when hasChanges reports a difference.
 * While _viewDiagnosis is non-null, hasChanges is always false, so nothing is appended.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Payor;
import dvns.milan.data.Problem;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;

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

/**
 * Fields such as _diags, _diagNums, _modifiers, _axis4, _list, _viewDiagnosis, _originalDiagnosis
 * and _updatedDiagnosis are inherited from DiagnosisEditor, and this class fills and reads them.
 */
public class DiagnosisEditor_Medicare extends DiagnosisEditor implements Editor
{
	/**
	 * Search key for findMedicareDiagnosis, which can replace it with the chart's import payor or
	 * with the payor the user picks in the dialog.
	 */
	private Payor _payor; // The editor payor... outside changes to this payor may be ignored.
	/**
	 * Nothing in this class reassigns it after construction. readScreen stamps it on each new
	 * diagnosis, checkValues validates against its id, and the payor search uses it as the dialog
	 * default and as its recursion guard.
	 */
	private Payor _chosenPayor; // The payor to use... this can be updated.
	
	public DiagnosisEditor_Medicare(Payor payor, ChartPanel pnlChart, Session ownerSession,
								Chart chart, boolean importable, boolean allowClientChange)
	{
		super(pnlChart, ownerSession, chart, importable, allowClientChange);
		
		_payor = payor;
		
		_chosenPayor = _payor;
		
		// init runs after both payor fields are set because findMedicareDiagnosis, called inside
		// init, reads _payor and _chosenPayor.
		init(ownerSession, importable, allowClientChange);
		
	}
	
	public DiagnosisEditor_Medicare(Payor payor, Session session, boolean importable, Diagnosis readOnly, ChartPanel pnlChart)
	{
		super(session, importable, readOnly, pnlChart);
		
		_payor = payor;
		
		_chosenPayor = _payor;
		
		// Passing false for allowClientChange makes _rw false, so every input is read-only and
		// findMedicareDiagnosis never opens the payor dialog.
		init(session, importable, false);
	}
	
	public void init(Session session, boolean importable, boolean allowClientChange)
	{
		// _rw must be set before findMedicareDiagnosis runs below, because that search only
		// prompts for a payor when _rw is true.
		_rw = allowClientChange && session.hasPerm(Session.Perm.CHARTEDIT);
		int version = 1;
		if(_viewDiagnosis!=null){
			version = _viewDiagnosis.getVersion();
		}
		else {
			// findMedicareDiagnosis sets _originalDiagnosis as a side effect when it finds a
			// match, which is why the next line can read its version. With no existing diagnosis
			// the layout defaults to version 1.
			if(findMedicareDiagnosis()!=null)
				version = _originalDiagnosis.getVersion();
			else
				version = 1;
		}
		
		if(_viewDiagnosis!=null)
			version = _viewDiagnosis.getVersion();
				
		// Choices for the principal diagnosis combo
		String[] priNames = {"Diagnosis 1"};

		// The arrays are sized from the version's label table. setData and readScreen address
		// slots 0 to 6 directly, so each table needs at least seven entries.
		if(version==0){
			_diags = new DiagCode[CODE_LABELS.length];
			_diagNums = new JTextField[CODE_LABELS.length];
			_diagBtns = new JButton[CODE_LABELS.length];
			_diagNames = new JTextField[CODE_LABELS.length];
			_modifiers = new JTextField[CODE_LABELS.length];
			// The combo index plus one is stored as the principal axis. Version 1 offers a single
			// choice, so its diagnoses always get 1.
			priNames = new String[]{"Axis I", "Axis II"};
		} else if(version==1){
			_diags = new DiagCode[CODE_LABELS_V.length];
			_diagNums = new JTextField[CODE_LABELS_V.length];
			_diagBtns = new JButton[CODE_LABELS_V.length];
			_diagNames = new JTextField[CODE_LABELS_V.length];
			_modifiers = new JTextField[CODE_LABELS_V.length];
			priNames = new String[]{"Diagnosis 1"};
		}
		
		// Holds the free-text components returned by getFields. The code number and name fields
		// are not added.
		_fields = new ArrayList<JTextComponent>();
		
		_gaf = UIUtils.createTextField(3);
		_gafHigh = UIUtils.createTextField(3);
		_priAxis = new JComboBox(priNames);
		_desc3 = UIUtils.createTextField(40);
		_desc4 = UIUtils.createTextField(20);
		
		_history = UIUtils.createTextArea(8, 40);
		
		_fields.add(_desc3);
		_fields.add(_desc4);
		_fields.add(_history);
		
		// _bh (from importable) gates the stressor combos, the medical notes, the stressor text
		// and GAF. History, codes, modifiers and the principal combo need only _rw.
		final boolean rw = allowClientChange && session.hasPerm(Session.Perm.CHARTEDIT);
		_rw = rw;
		_bh = importable;
		
		setLayout(new GridBagLayout());
		
		// Diagnosis panel
		JPanel pnlDiag = new JPanel(new GridBagLayout());
		
			JPanel diags = new JPanel();
			diags.setLayout(new GridBagLayout());
			if(version == 0){
				for (int i = 0; i < CODE_LABELS.length; i++)
				{
					// Each row gets a number field with a focus listener and a search button, both
					// bound to row index i, plus a read-only name field and a modifier field.
					_diagNums[i] = UIUtils.createTextField(7);
					_diagNums[i].addFocusListener(new DiagFocusListener(i));
					
					_diagNames[i] = UIUtils.createTextField(20);
					_diagNames[i].setEditable(false);
					
					_modifiers[i] = UIUtils.createTextField(20);
					
					_diagBtns[i] = new JButton(new SearchAction(i));
					
					// Grid columns are label, number, search button, name and modifier. Only the
					// name column has weight, so it takes any extra width.
					diags.add(new JLabel(CODE_LABELS[i]), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
					diags.add(_diagNums[i], new GBC(1, i, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
					diags.add(_diagBtns[i], new GBC(2, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE, new Insets(0, 2, 0, 2)));
					diags.add(_diagNames[i], new GBC(3, i, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
					diags.add(_modifiers[i], new GBC(4, i, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
					_fields.add(_modifiers[i]);
				}
			} else if(version == 1){
				for (int i = 0; i < CODE_LABELS_V.length; i++)
				{
					_diagNums[i] = UIUtils.createTextField(7);
					_diagNums[i].addFocusListener(new DiagFocusListener(i));
					
					_diagNames[i] = UIUtils.createTextField(20);
					_diagNames[i].setEditable(false);
					
					_modifiers[i] = UIUtils.createTextField(20);
					
					_diagBtns[i] = new JButton(new SearchAction(i));
					
					diags.add(new JLabel(CODE_LABELS_V[i]), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
					diags.add(_diagNums[i], new GBC(1, i, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
					diags.add(_diagBtns[i], new GBC(2, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE, new Insets(0, 2, 0, 2)));
					diags.add(_diagNames[i], new GBC(3, i, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
					diags.add(_modifiers[i], new GBC(4, i, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
					_fields.add(_modifiers[i]);
				}
			}
			
		pnlDiag.add(diags, new GBC(0, 0, 8, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		
		// Additional dx (3rd axis)
		JPanel pnlDx = new JPanel();
		pnlDx.setLayout(new GridBagLayout());
		JLabel label = new JLabel("Medical Notes");
		if(version == 0){
			label = new JLabel("Axis III");
			label.getAccessibleContext().setAccessibleName("axis three diagnoses, if any");
		} else if (version == 1){
			label = new JLabel("Medical Notes");
			label.getAccessibleContext().setAccessibleName("Medical issues, if any");
		}
			// Whichever label the version picked is bound to _desc3 for accessibility.
			label.setLabelFor(_desc3);
			pnlDx.add(label, new GBC(0, 0, 1, 0, 0, 0, GBC.WEST, GBC.NONE));
			pnlDx.add(_desc3, new GBC(1, 0, 1, 0, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		pnlDiag.add(pnlDx, new GBC(0, 1, 8, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		
		// Axis IV
		JLabel[] lbls = new JLabel[Diagnosis.AxisIV.values().length];
		// The loop runs to _axis4.length but fills lbls, which is sized by AxisIV, so _axis4 must
		// not be longer than that enum. The listener and layout below also need at least eleven
		// combos.
		for (int i = 0; i < _axis4.length; i++)
		{
			lbls[i] = new JLabel(Diagnosis.AxisIV.values()[i].toString());
			_axis4[i] = new JComboBox(Problem.Impairment.values());
			lbls[i].setLabelFor(_axis4[i]);
			lbls[i].getAccessibleContext().setAccessibleName(lbls[i].getText());
		}
		
		// Changing the eleventh stressor combo turns the _desc4 text field on or off. It passes
		// the rw value captured at init time.
		_axis4[10].addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setOtherAxisIVEnabled(rw);
			}
		});
		
		JPanel pnlAxis4 = new JPanel(new GridBagLayout());
		if(version == 0){
			pnlAxis4.setBorder(new TitledBorder("Axis IV"));
		}
		else if(version == 1){
			pnlAxis4.setBorder(new TitledBorder("Psychosocial Stressors"));
		}
		// Four label and combo pairs fill each grid row across columns 0 to 7. The eleven pairs
		// use rows 0 to 2, and _desc4 takes the two columns left in row 2 after the eleventh
		// combo.
		pnlAxis4.add(lbls[0], new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[0], new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[1], new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[1], new GBC(3, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[2], new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[2], new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[3], new GBC(6, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[3], new GBC(7, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[4], new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[4], new GBC(1, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[5], new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[5], new GBC(3, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[6], new GBC(4, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[6], new GBC(5, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[7], new GBC(6, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[7], new GBC(7, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[8], new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[8], new GBC(1, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[9], new GBC(2, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[9], new GBC(3, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		pnlAxis4.add(lbls[10], new GBC(4, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_axis4[10], new GBC(5, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			pnlAxis4.add(_desc4, new GBC(6, 2, 2, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		pnlDiag.add(pnlAxis4, new GBC(0, 2, 8, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		
		// Axis V current
		label = new JLabel("GAF Current");
		if(version == 0){
			label = new JLabel("Axis V GAF Current");
		}
		else if (version == 1){
			label = new JLabel("GAF Current");
		}
		label.setLabelFor(_gaf);
		pnlDiag.add(label, new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		pnlDiag.add(_gaf, new GBC(1, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		
		// Primary
		if(version == 0){
			label = new JLabel("Principal Axis");
		}
		else if(version == 1){
			label = new JLabel("Principal Diagnosis");	
		}
		
		pnlDiag.add(label, new GBC(4, 3, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		pnlDiag.add(_priAxis, new GBC(5, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		
		// History
		pnlDiag.add(new JLabel("Historical Information"), new GBC(0, 4, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		pnlDiag.add(new JScrollPane(_history), new GBC(0, 5, 8, 1, 1, 1, GBC.WEST, GBC.BOTH));
		
		// Wrap the combined panel in a scrollpane
		add(new JScrollPane(pnlDiag), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
		
		// Enable / disable as necessary.
		_history.setEditable(_rw);
		// Medical notes, stressor text, GAF and the stressor combos are editable only when the
		// editor is both writable and importable.
		_desc3.setEditable(_rw && _bh);
		_desc4.setEditable(_rw && _bh);
		_gaf.setEditable(_rw && _bh);
		_priAxis.setEnabled(_rw);
		
		for (int i = 0; i < _diagNums.length; i++)
			_diagNums[i].setEditable(_rw);
		for (int i = 0; i < _modifiers.length; i++)
			_modifiers[i].setEditable(_rw);
		for (int i = 0; i < _diagBtns.length; i++)
			_diagBtns[i].setEnabled(_rw);
		for (int i = 0; i < _axis4.length; i++) // AxisIV combos
			_axis4[i].setEnabled(_rw && _bh);
		
		// Set the base version of our screen...
		if(_viewDiagnosis==null) // We may have one for readonly
			setData(findMedicareDiagnosis());
		else
			setData(_viewDiagnosis);
	}
	
	public List<JTextComponent> getFields()
	{
		// After init the list holds at least the three text fields, so null is returned only if
		// init has not run.
		if (_fields.size() == 0)
			return null;
		return _fields;
	}

	public boolean hasChanges() throws Exception{
		// Both cases need checkValues to have filled _updatedDiagnosis first. With no original
		// diagnosis, any screen read counts as a change.
		if (_updatedDiagnosis != null && _viewDiagnosis==null){ // Always return false when view
			if(_originalDiagnosis != null && _originalDiagnosis.equals(_updatedDiagnosis))
				return false;
			else
				return true;
		}
		return false;
	}
	
	public void revert()
	{
		// With no list, only the view diagnosis can be shown. Clearing _updatedDiagnosis
		// afterwards makes hasChanges false until the next checkValues.
		if(_list==null)
			setData(_viewDiagnosis);
		else
			setData(_originalDiagnosis);
		_updatedDiagnosis = null;
	}
	
	// Finds the latest diagnosis for the payor; if none matches, a payor is
	//   taken from the chart import or chosen by the user and the search repeats.
	private Diagnosis findMedicareDiagnosis()
	{
		// Stays null when _list is null, or when nothing matches and no other payor gets picked.
		Diagnosis rv = null;
		
		if (_list != null)
		{
			Set<Payor> payors = new HashSet<Payor>();
			
			// apply appends new diagnoses at the end, so the first match scanning backwards is the
			// newest for the payor.
			for(int i=_list.size()-1; i>=0; i--) // Start at the end
			{
				if (_list.get(i) != null)
				{
					// Collects the payor of every entry scanned. When nothing matches, this is
					// every payor in the list, and it is the set the dialog offers.
					payors.add(_list.get(i).getPayor());

					if (_list.get(i).getPayor().equals(_payor)){
						rv = _list.get(i);
						_originalDiagnosis = rv; 
						break;// Start at the end and quit once we have one
					}
				}
			}
			
			// Asks for a payor only on a writable editor whose list has entries.
			if (rv == null && _rw && _list.size() > 0 && payors.size() > 0)
			{
				// The chart's import payor takes precedence over asking the user.
				Payor importPayor = _chartPanel.getImportPayor();
				
				if (importPayor != null)
					_payor = importPayor;
				else
					_payor = TabPayorSelectionDialog.show(this, payors, _session, "DIAGNOSIS", _chosenPayor, _chartPanel);
				
				// Recurses only when the payor differs from _chosenPayor and has a diagnosis in the
				// list, so the repeated search finds a match. If the dialog returns null, this
				// equals call throws a NullPointerException.
				if (!_payor.equals(_chosenPayor) && payors.contains(_payor))
					return findMedicareDiagnosis(); // Search again with the newly selected _payor
			}
		}
		
		return rv;
	}
	
	public void apply() throws Exception
	{
		// Depends on a prior checkValues call: if _updatedDiagnosis is null, hasChanges is false
		// and nothing is saved.
		if (hasChanges())
		{
			int version = _updatedDiagnosis.getVersion();
			// These warnings are informational only; the save continues after they are shown.
			if(_updatedDiagnosis.getCode1SA()!=null){
				if(version==0)
					MsgDlg.showWarning(this, "A value for Axis 1b Primary exists, you\nmay want to use Axis II Primary instead.");
				else if(version==1)
					MsgDlg.showWarning(this,  "A value for Internal Use 1 exists.\nIt will not be submitted to OKDMH.");
			}
			if(_updatedDiagnosis.getCode1SB()!=null){
				if(version==0)
					MsgDlg.showWarning(this, "A value for Axis 1b Secondary exists, you\nmay want to use Axis II Secondary instead.");
				else if(version==1)
					MsgDlg.showWarning(this,  "A value for Internal Use 2 exists.\nIt will not be submitted to OKDMH.");
			}

			// The new diagnosis is appended, not replaced, and becomes the baseline for the next
			// hasChanges comparison.
			_list.add(_updatedDiagnosis);
			_originalDiagnosis = _updatedDiagnosis;
		}
		
		// Cleared even when nothing changed, so a second apply without a new checkValues adds
		// nothing.
		_updatedDiagnosis = null;
	}
	
	public void changeClient()
	{
	}
	
	public void runReport(ReportStruct.ReportType type, Query query)
	{
	}
	
	public javax.swing.JComponent getComponent()
	{
		return this;
	}
	
	public boolean isEditable()
	{
		return _rw;
	}
	
	/**
	 * Returns null when the screen is acceptable, otherwise a message to show. As a side effect it
	 * sets _updatedDiagnosis, which apply consumes.
	 */
	public Object checkValues(boolean onCommit)
	{
		// Assume no bad dx-s if the screen is empty
		if (isEmpty())
			return null;

		try
		{
			// A GAF parse failure in readScreen comes back through the catch below as its message,
			// for example "Invalid GAF Current".
			_updatedDiagnosis = readScreen();
			
			if (hasChanges())
			{
				int version = _updatedDiagnosis.getVersion();
				if(version==0){
					for(int i = 0; i < CODE_LABELS.length; i++){
						// Rows are checked in order and the first failure is returned. A row with
						// text but no DiagCode in _diags is reported invalid. A code with flag 3
						// and an empty modifier is rejected. Otherwise the code's own validate
						// message is used.
						if (_diags[i] == null && _diagNums[i].getText().length() > 0)
						return CODE_LABELS[i] + " is invalid.";
					
						// Flag 3: the code requires a modifier
						if (_diags[i] != null && _modifiers[i].getText().length() == 0 && _diags[i].getFlag(3))
						return CODE_LABELS[i] + " requires a modifier.";
					
						if (_diags[i] != null && _diags[i].validate() != null)
						return CODE_LABELS[i] + ":" + _diags[i].validate();
					}
				}
				if(version==1){
					for(int i = 0; i < CODE_LABELS_V.length; i++){
						if (_diags[i] == null && _diagNums[i].getText().length() > 0)
						return CODE_LABELS_V[i] + " is invalid.";
					
						// Flag 3: the code requires a modifier
						if (_diags[i] != null && _modifiers[i].getText().length() == 0 && _diags[i].getFlag(3))
						return CODE_LABELS_V[i] + " requires a modifier.";
					
						if (_diags[i] != null && _diags[i].validate() != null)
						return CODE_LABELS_V[i] + ":" + _diags[i].validate();
					}
				}
			}
			
		}
		catch (Exception e)
		{
			return e.getMessage();
		}

		// Also reached when nothing changed, so an unchanged non-empty screen is still validated
		// against the chosen payor's id.
		return _updatedDiagnosis.validate(onCommit, _chosenPayor.getId()); // Null or a message
	}
	
	public boolean clobberCheck(boolean force)
	{
		// A forced call skips validation and lets the caller drop the screen.
		if (force) return true;
		
		Object msg = checkValues(false);

		if (msg == null)
			return true;
		else
		{
			// On a validation error the user chooses: Yes discards the edits and returns true,
			// while No returns false so the caller keeps the editor open.
			int r = JOptionPane.showConfirmDialog(this, "Error: " + msg.toString() + "\nDiscard changes?", "Unable to Save",
							JOptionPane.YES_NO_OPTION);
			return r == JOptionPane.YES_OPTION;
		}
	}
	
	private boolean isEmpty()
	{
		// The screen counts as non-empty as soon as any field holds text or data.
		if (_gaf.getText().length() > 0 ||
			_gafHigh.getText().length() > 0)
			return false;

		for (int i = 0; i < _diags.length; i++)
		{
			if (_diags[i] != null)
				return false;
			if (_modifiers[i].getText().length() > 0)
				return false;
		}
		
		if (_desc3.getText().length() > 0 || _desc4.getText().length() > 0 ||
			_history.getText().length() > 0)
			return false;
		
		// Index 0 in each combo counts as no entry. Any later selection, including "Axis II" in
		// the principal combo, counts as data.
		for (int i = 0; i < _axis4.length; i++)
			if (_axis4[i].getSelectedIndex() > 0)
				return false;
		if (_priAxis.getSelectedIndex() > 0)
			return false;
		
		return true;
	}
	
	private void setData(Diagnosis dx)
	{
		// A null diagnosis leaves the screen as it is, but _desc4 is still synced to the stressor
		// combo afterwards.
		if (dx != null)
		{
			_diags[0] = dx.getCode1PA();
			_diags[1] = dx.getCode1PB();
			_diags[2] = dx.getCode1PC();
			_diags[3] = dx.getCode1SA();
			_diags[4] = dx.getCode1SB();
			_diags[5] = dx.getCode2A();
			_diags[6] = dx.getCode2B();
			// The eighth entry, desc3, is copied into a modifier field only when the label table
			// has eight or more rows.
			String[] modifiers = {dx.getDesc1PA(), dx.getDesc1PB(), dx.getDesc1PC(),
								dx.getDesc1SA(), dx.getDesc1SB(), dx.getDesc2A(), dx.getDesc2B(), dx.getDesc3()};
			
			if(dx.getVersion()==0){
				for (int i = 0; i < CODE_LABELS.length; i++)
				{
					_diagNums[i].setText(_diags[i] != null ? _diags[i].getCode() : "");
					_diagNames[i].setText(_diags[i] != null ? _diags[i].getLabel() : "");
					_modifiers[i].setText(modifiers[i]);
				}
			}
			else if(dx.getVersion()==1){
				for (int i = 0; i < CODE_LABELS_V.length; i++)
				{
					_diagNums[i].setText(_diags[i] != null ? _diags[i].getCode() : "");
					_diagNames[i].setText(_diags[i] != null ? _diags[i].getLabel() : "");
					_modifiers[i].setText(modifiers[i]);
				}
			}
			
			for (int i = 0; i < _axis4.length; i++)
				_axis4[i].setSelectedItem(dx.getAxisIV()[i].getValue());
			
			_desc3.setText(dx.getDesc3());
			_desc4.setText(dx.getDesc4());
			_history.setText(dx.getHistory());
			
			// The stored principal axis is 1-based and the combo index is 0-based, so 2 selects
			// "Axis II".
			_priAxis.setSelectedIndex(dx.getPriAxis() - 1);
			
			// A stored GAF of 0 is shown as "UK", and readScreen turns "UK" or an empty field back
			// into 0.
			_gaf.setText(dx.getGAF() == 0 ? "UK" : dx.getGAF() + "");
			_gafHigh.setText(dx.getGAFHigh() == 0 ? "UK" : dx.getGAFHigh() + "");
		}
		
		// This is done after load to make sure it's always correct
		setOtherAxisIVEnabled(_desc3.isEnabled());
	}
	
	private void setOtherAxisIVEnabled(boolean enabled)
	{
		// The field starts disabled and is enabled only when the eleventh combo holds a choice
		// with id above 0. Otherwise its text is cleared, so a stale stressor description is not
		// read into the next diagnosis. Enabling does not change editability, which init sets
		// separately.
		_desc4.setEnabled(false);
		Problem.Impairment choice = (Problem.Impairment)_axis4[10].getSelectedItem();
			if (choice != null && choice.getId() > 0) // Id 0 is the empty selection
			_desc4.setEnabled(enabled);
		else
			_desc4.setText("");
	}
	
	protected Diagnosis readScreen() throws Exception
	{
		int gaf = 0;
		int highgaf = 0;
		String err = null;
		
		// Codes are taken from _diags in fixed slot order, which matches the order the Diagnosis
		// constructor expects.
		DiagCode pa = _diags[0];
		DiagCode pb = _diags[1];
		DiagCode pc = _diags[2];
		DiagCode sa = _diags[3];
		DiagCode sb = _diags[4];
		DiagCode two_a = _diags[5];
		DiagCode two_b = _diags[6];
		
		String mod1Pa = _modifiers[0].getText();
		String mod1Pb = _modifiers[1].getText();
		String mod1Pc = _modifiers[2].getText();

		String mod1Sa = _modifiers[3].getText();
		String mod1Sb = _modifiers[4].getText();

		String mod2A = _modifiers[5].getText();
		String mod2B = _modifiers[6].getText();
		
		try
		{
			// err is reassigned before each parse so the single catch reports which field failed,
			// for example "7a" in GAF Current gives "Invalid GAF Current".
			err = "Invalid GAF Current";
			if (_gaf.getText().length() > 0 && !_gaf.getText().equals("UK"))
				gaf = Integer.parseInt(_gaf.getText());
			
			err = "Invalid GAF High ";
			if (_gafHigh.getText().length() > 0 && !_gafHigh.getText().equals("UK"))
				highgaf = Integer.parseInt(_gafHigh.getText());
		}
		catch (NumberFormatException nfe){ throw new Exception(err); }
		
		// Each combo's selection is paired with the AxisIV value at the same index.
		Diagnosis.AxisIVItem[] impAxis4 = new Diagnosis.AxisIVItem[Diagnosis.AxisIV.values().length];
		for (int i = 0; i < _axis4.length; i++)
			impAxis4[i] = new Diagnosis.AxisIVItem(Diagnosis.AxisIV.values()[i], (Problem.Impairment)_axis4[i].getSelectedItem());
		
		// 'ts' or historical is completed if all diagnoses can be treated
		//   that way (flag 4).
		int ts = 1;  // Start at true; evaluate!
		
		// A null code flags this as true
		if((pa != null && !pa.getFlag(4)) ||
  		   (pb != null && !pb.getFlag(4)) ||
  		   (pc != null && !pc.getFlag(4)) ||
  		   (sa != null && !sa.getFlag(4)) ||
  		   (sb != null && !sb.getFlag(4)) ||
  		   (two_a != null && !two_a.getFlag(4)) ||
  		   (two_b != null && !two_b.getFlag(4))){
  		     // Any non-null code without flag 4 makes ts 0. For example, pa with flag 4 and sb
  		     // without it gives 0, while all codes null leaves ts at 1.
  		     ts = 0;
		}
		
		// The principal axis is stored as combo index plus one, dated today, and tagged with
		// _chosenPayor, not with the possibly replaced _payor.
		return new Diagnosis(_chosenPayor, pa, pb, pc, sa, sb, two_a, two_b, gaf, highgaf, _priAxis.getSelectedIndex() + 1,
						ts, new LocalDate(), mod1Pa, mod1Pb, mod1Pc, mod1Sa, mod1Sb, mod2A, mod2B,
						_desc3.getText(), _desc4.getText(), _history.getText(), impAxis4);
	}
}
