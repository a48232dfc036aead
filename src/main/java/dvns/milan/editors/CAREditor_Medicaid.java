/*
 * Lays out a scrollable Swing form of ten assessment sections and moves one CAR between that form
 * and the chart's CAR list for a given payor. init builds the widgets, snapshots the blank form
 * into _emptyCAR, and locks the widgets when editing isn't allowed. It then loads either the CAR
 * being viewed or the newest CAR in _list whose payor matches, asking for another payor when none
 * matches. Saving runs in a fixed order: checkValues reads the screen into _updatedCAR and
 * validates it, hasChanges compares that against _originalCAR, and apply appends it to _list.
 * setData and readScreen are the two directions of one field-by-field mapping, and isEmpty tests
 * every widget against its starting value.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.UIUtils;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public class CAREditor_Medicaid extends CAREditor implements Editor
{
	/**
	 * Editable form for a chart; the rw flag is narrowed further by the session's chart-edit
	 * permission inside init. _payor and _chosenPayor must be set before init, because init's
	 * payor search and readScreen both read them.
	 */
	public CAREditor_Medicaid(Payor payor,
							  ChartPanel chartPanel,
							  Session session,
							  Chart chart,
							  boolean rw)
	{
		super(chartPanel, session, chart, rw);

		_payor = payor;
		_chosenPayor = payor;

		init(session, rw);
	}	// End of constructor

	/**
	 * Builds the form around the given CAR and is always read-only, since init receives false
	 * regardless of permissions.
	 */
	public CAREditor_Medicaid(Payor payor, Session session, CAR c, ChartPanel chartPanel)
	{
		super(session, c, chartPanel);

		_payor = payor;
		_chosenPayor = payor;

		init(session, false);
	}	// End of constructor

	/**
	 * Must run once, after the payor fields are set, because it creates every widget that setData,
	 * readScreen and isEmpty touch. The order inside matters: widgets first, then the blank
	 * snapshot, then disabling, then loading data.
	 */
	public void init(Session session, boolean rw)
	{
		// Editing needs both the caller's request and the CHARTEDIT permission; this combined flag
		// is what the drug and medication editors and the disabling block below receive.
		boolean r = rw && session.hasPerm(Session.Perm.CHARTEDIT);
		_rw = r;

		// Collects the free-text fields in layout order, fourteen in all, for getFields.
		_fields = new ArrayList();

		JPanel p = new JPanel();
		JScrollPane sp = new JScrollPane(p);
		sp.getVerticalScrollBar().setUnitIncrement(30);	// Speed up scrolling
		add(sp, new GBC(0, 0, 1, 1, 1, 1, GBC.CENTER, GBC.BOTH));

		p.setLayout(new GridBagLayout());

		Insets insets = new Insets(0, 0, 0, 0);

		// Feelings
		JPanel feelings = newGroupPanel("Feelings/Mood/Affect");
		// -1 is both the minimum and the start value and marks a section as unscored; isEmpty
		// treats any other value as entered data, so changing this default also requires changing
		// isEmpty.
		_feelingsScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		JPanel feelingsProbPanel = newProbPanel();
		_feelingsProb = buildProb(feelingsProbPanel, FEELINGS_LABELS);
		_feelingsDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_feelingsDescr);
		primpTextArea(_feelingsDescr);
		feelings.add(feelingsProbPanel, new GBC(0, 0, 1, 2, 1.0, 0.0, GBC.NORTHWEST, GBC.HORIZONTAL, insets));
		feelings.add(new JLabel("Score"), new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		feelings.add(_feelingsScore, new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		feelings.add(new JScrollPane(_feelingsDescr), new GBC(0, 2, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p.add(feelings, new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Thinking
		JPanel thinking = newGroupPanel("Thinking/Mental Process");
		_thinkingScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		// Orientation, MMSE and IQ start at 0 rather than -1; isEmpty tests these three against 0.
		_oriented = new JSpinner(new SpinnerNumberModel(0, 0, 4, 1));
		_mmse = new JSpinner(new SpinnerNumberModel(0, 0, 30, 1));
		_iq = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
		JPanel t = newProbPanel();
		t.add(new JLabel("Oriented x"));
		t.add(_oriented);
		t.add(new JLabel("MMSE Score"));
		t.add(_mmse);
		t.add(new JLabel("IQ Score"));
		t.add(_iq);
		JPanel thinkingProbPanel = newProbPanel();
		_thinkingProb = buildProb(thinkingProbPanel, THINKING_LABELS);
		_thinkingDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_thinkingDescr);
		primpTextArea(_thinkingDescr);
		thinking.add(t, new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL, insets));
		thinking.add(new JLabel("Score"), new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
		thinking.add(_thinkingScore, new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
		thinking.add(thinkingProbPanel, new GBC(0, 5, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL, insets));
		thinking.add(new JScrollPane(_thinkingDescr), new GBC(0, 6, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p.add(thinking, new GBC(0, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Drug use
		JPanel drugUse = newGroupPanel("Substance Use");
		_drugScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		// One action list serves both the drug editor and the medication editor below.
		java.util.List drugActions = new ArrayList();
		drugActions.add("New");
		drugActions.add("Delete");
		drugActions.add("Up");
		drugActions.add("Down");
		// The editor receives the combined edit flag here, which is why the read-only block
		// further down does not disable it.
		_drugEditor = new DrugEditor(r, session, drugActions);
		_drugDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_drugDescr);
		primpTextArea(_drugDescr);
		_drugDescr.setToolTipText("Functional impact of current use, give examples of level of dependency");
		drugUse.add(new JLabel("Score"), new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.EAST, GBC.NONE));
		drugUse.add(_drugScore, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
		drugUse.add(_drugEditor, new GBC(0, 1, 2, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL, insets));
		drugUse.add(new JScrollPane(_drugDescr), new GBC(0, 9, 2, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p.add(drugUse, new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Medical
		JPanel medical = newGroupPanel("Medical/Physical");
		_medicalScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		_medicalDescr = UIUtils.createTextArea(2, 40);
		_fields.add(_medicalDescr);
		primpTextArea(_medicalDescr);
		_medicalImpact = UIUtils.createTextArea(2, 40);
		_fields.add(_medicalImpact);
		primpTextArea(_medicalImpact);
		_medicationEditor = new MedicationEditor(r, drugActions);
		medical.add(new JLabel("Current condition"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		medical.add(new JLabel("Score"), new GBC(1, 0, 1, 1, 1.0, 0.0, GBC.EAST, GBC.NONE));
		medical.add(_medicalScore, new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
		medical.add(new JScrollPane(_medicalDescr), new GBC(0, 1, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		medical.add(new JLabel("Impact"), new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		medical.add(new JScrollPane(_medicalImpact), new GBC(0, 3, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		medical.add(new JLabel("Medications"), new GBC(0, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		medical.add(_medicationEditor, new GBC(0, 5, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL, insets));

		p.add(medical, new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Family structure
		JPanel family = newGroupPanel("Family");
		// The combo lists every CAR.Resides value, so index 0 is the first constant; isEmpty
		// counts any other selection as data.
		_resides = new JComboBox(CAR.Resides.values());
		_residesDescr = UIUtils.createTextField(10);
		_fields.add(_residesDescr);
		_familyScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		JPanel familyProbPanel = newProbPanel();
		_familyProb = buildProb(familyProbPanel, FAMILY_LABELS);
		_familyDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_familyDescr);
		primpTextArea(_familyDescr);
		family.add(new JLabel("Resides with"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		family.add(_resides, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		family.add(_residesDescr, new GBC(2, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.NONE));
		family.add(new JLabel("Score"), new GBC(3, 0, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
		family.add(_familyScore, new GBC(4, 0, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
		family.add(familyProbPanel, new GBC(0, 1, 5, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL, insets));
		family.add(new JScrollPane(_familyDescr), new GBC(0, 2, 5, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p.add(family, new GBC(0, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Interpersonal functioning
		JPanel interpersonal = newGroupPanel("Interpersonal");
		_interpersonalScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		JPanel interpersonalProbPanel = newProbPanel();
		_interpersonalProb = buildProb(interpersonalProbPanel, INTERPERSONAL_LABELS);
		_interpersonalDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_interpersonalDescr);
		primpTextArea(_interpersonalDescr);
		interpersonal.add(interpersonalProbPanel, new GBC(0, 0, 1, 2, 1.0, 0.0, GBC.NORTHWEST, GBC.HORIZONTAL, insets));
		interpersonal.add(new JLabel("Score"), new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		interpersonal.add(_interpersonalScore, new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		interpersonal.add(new JScrollPane(_interpersonalDescr), new GBC(0, 2, 3, 1, 0.0, 0.0, GBC.NORTHWEST, GBC.HORIZONTAL));

		p.add(interpersonal, new GBC(0, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Role performance
		JPanel role = newGroupPanel("Role Performance");
		// As with Resides, index 0 of CAR.Role is the value isEmpty treats as unset.
		_role = new JComboBox(CAR.Role.values());
		_roleDescr = UIUtils.createTextField(10);
		_fields.add(_roleDescr);
		_roleScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		_roleEffect = UIUtils.createTextArea(2, 40);
		_fields.add(_roleEffect);
		primpTextArea(_roleEffect);
		_roleEffectDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_roleEffectDescr);
		primpTextArea(_roleEffectDescr);
		role.add(new JLabel("Role"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		role.add(_role, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		role.add(_roleDescr, new GBC(2, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.NONE));
		role.add(new JLabel("Score"), new GBC(3, 0, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
		role.add(_roleScore, new GBC(4, 0, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
		role.add(new JLabel("Effectiveness of functioning in identified role"),
				 new GBC(0, 1, 5, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		role.add(new JScrollPane(_roleEffect), new GBC(0, 2, 5, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		role.add(new JLabel("Evidenced by"), new GBC(0, 3, 5, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		role.add(new JScrollPane(_roleEffectDescr), new GBC(0, 4, 5, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p.add(role, new GBC(0, 6, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Socio-legal
		JPanel socioLegal = newGroupPanel("Socio-Legal");
		_socioLegalScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		JPanel socioLegalProbPanel = newProbPanel();
		_socioLegalProb = buildProb(socioLegalProbPanel, SOCIOLEGAL_LABELS);
		_socioLegalDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_socioLegalDescr);
		primpTextArea(_socioLegalDescr);
		socioLegal.add(socioLegalProbPanel, new GBC(0, 0, 1, 2, 1.0, 0.0, GBC.NORTHWEST, GBC.HORIZONTAL, insets));
		socioLegal.add(new JLabel("Score"), new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		socioLegal.add(_socioLegalScore, new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		socioLegal.add(new JScrollPane(_socioLegalDescr), new GBC(0, 2, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p.add(socioLegal, new GBC(0, 7, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Self-care
		JPanel selfCare = newGroupPanel("Self-Care/Basic Needs");
		_selfCareScore = new JSpinner(new SpinnerNumberModel(-1, -1, 50, 1));
		JPanel selfCareProbPanel = newProbPanel();
		_selfCareProb = buildProb(selfCareProbPanel, SELFCARE_LABELS);
		_selfCareDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_selfCareDescr);
		primpTextArea(_selfCareDescr);
		selfCare.add(selfCareProbPanel, new GBC(0, 0, 1, 2, 1.0, 0.0, GBC.NORTHWEST, GBC.HORIZONTAL, insets));
		selfCare.add(new JLabel("Score"), new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		selfCare.add(_selfCareScore, new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		selfCare.add(new JScrollPane(_selfCareDescr), new GBC(0, 2, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p.add(selfCare, new GBC(0, 8, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Communication
		JPanel comm = newGroupPanel("Communication");
		JPanel commProbPanel = newProbPanel();
		// buildProb adds its label before the checkboxes, so index 0 here is that label. The
		// communication section has no score spinner.
		_commProb = buildProb(commProbPanel, COMM_LABELS);
		// Drop the "Problem areas:" label
		commProbPanel.remove(0);
		_commDescr = UIUtils.createTextArea(3, 40);
		_fields.add(_commDescr);
		primpTextArea(_commDescr);
		comm.add(commProbPanel, new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL, insets));
		comm.add(new JScrollPane(_commDescr), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p.add(comm, new GBC(0, 9, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		// Has to come after every widget exists and before setData, because setData(null) falls
		// back to this snapshot. Taken while the widgets hold their constructor defaults, so it is
		// the reference both checkValues and setData use for a blank record.
		_emptyCAR = readScreen();	// Snapshot of the blank form

		// Scores, combos and checkboxes are disabled while text components are only made
		// non-editable, so their text can still be selected and scrolled.
		if (!r) {
			_feelingsScore.setEnabled(false);
			_thinkingScore.setEnabled(false);
			_oriented.setEnabled(false);
			_mmse.setEnabled(false);
			_iq.setEnabled(false);
			_drugScore.setEnabled(false);
			_medicalScore.setEnabled(false);
			_familyScore.setEnabled(false);
			_interpersonalScore.setEnabled(false);
			_roleScore.setEnabled(false);
			_socioLegalScore.setEnabled(false);
			_selfCareScore.setEnabled(false);

			_resides.setEnabled(false);
			_role.setEnabled(false);

			_feelingsDescr.setEditable(false);
			_thinkingDescr.setEditable(false);
			_drugDescr.setEditable(false);
			_medicalDescr.setEditable(false);
			_medicalImpact.setEditable(false);
			_residesDescr.setEditable(false);
			_familyDescr.setEditable(false);
			_interpersonalDescr.setEditable(false);
			_roleDescr.setEditable(false);
			_roleEffect.setEditable(false);
			_roleEffectDescr.setEditable(false);
			_socioLegalDescr.setEditable(false);
			_selfCareDescr.setEditable(false);
			_commDescr.setEditable(false);

			for (int i = 0; i < _commProb.length; ++i)
				_commProb[i].setEnabled(false);
			for (int i = 0; i < _selfCareProb.length; ++i)
				_selfCareProb[i].setEnabled(false);
			for (int i = 0; i < _socioLegalProb.length; ++i)
				_socioLegalProb[i].setEnabled(false);
			for (int i = 0; i < _interpersonalProb.length; ++i)
				_interpersonalProb[i].setEnabled(false);
			for (int i = 0; i < _familyProb.length; ++i)
				_familyProb[i].setEnabled(false);
			for (int i = 0; i < _feelingsProb.length; ++i)
				_feelingsProb[i].setEnabled(false);
			for (int i = 0; i < _thinkingProb.length; ++i)
				_thinkingProb[i].setEnabled(false);
		}

		// A viewed CAR takes priority; otherwise the payor search picks the record, and a null
		// result shows the blank snapshot.
		if (_viewCAR == null)
			setData(findMedicaidCAR());
		else {
			setData(_viewCAR);
		}

	}	// End of init()

	/**
	 * Returns null instead of an empty list when nothing is registered; after init the list always
	 * holds the fourteen text fields.
	 */
	public List<JTextComponent> getFields()
	{
		if (_fields.size() == 0)
			return null;
		return _fields;
	}

	/**
	 * Puts a "Problem areas:" label first and then one checkbox per label, in array order. The
	 * preferred width is zero and the height is twice the minimum, which reserves a second row;
	 * all callers place these panels with horizontal fill.
	 */
	private static JCheckBox[] buildProb(JPanel panel, String[] labels)
	{
		panel.add(new JLabel("Problem areas:"));
		JCheckBox[] result = new JCheckBox[labels.length];
		for (int i = 0; i < labels.length; i++) {
			result[i] = new JCheckBox(labels[i]);
			panel.add(result[i]);
		}
		Dimension size = panel.getMinimumSize();
		panel.setPreferredSize(new Dimension(0, 2 * size.height)); // fake width
		return result;
	}

	/**
	 * Restores bit i into checkbox i for each position up to vbs.size(). vbs must not be null and
	 * must be no longer than the checkbox array, or the indexing fails. A null array is skipped
	 * silently.
	 */
	private static void setProb(JCheckBox[] cbs, VBitSet vbs)
	{
		if (cbs == null)
			return;
		for (int i = 0; i < vbs.size(); i++) {
			cbs[i].setSelected(vbs.get(i));
		}
	}

	/**
	 * Meaningful only after checkValues has stored a screen reading in _updatedCAR. Viewing a
	 * fixed CAR never reports changes. Without an original record any reading counts as a change;
	 * otherwise only a reading unequal to the original does.
	 */
	public boolean hasChanges() throws Exception
	{
		if ((_updatedCAR != null) && (_viewCAR == null)) {
			if (_originalCAR != null) {
				if (_originalCAR.equals(_updatedCAR) == true) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * With no list the viewed CAR is reshown; otherwise the form shows the last found or applied
	 * record, or the blank form when that is null. Clearing _updatedCAR makes hasChanges report
	 * false until checkValues runs again.
	 */
	public void revert()
	{
		if (_list == null)
			setData(_viewCAR);
		else
			setData(_originalCAR);
		_updatedCAR = null;
	}

	/**
	 * Scans _list from the end, so the most recently appended record for the payor wins, and apply
	 * appends, so it is found first. Payor selection only starts once the scan has run to
	 * completion, so by then the set holds the payor of every non-null entry.
	 */
	private CAR findMedicaidCAR()
	{
		CAR car = null;
		if (_list != null) {
			Set payors = new HashSet();
			for (int i = _list.size() - 1; i >= 0; i--) {
				if (_list.get(i) != null) {
					payors.add(_list.get(i).getPayor());
					if (_list.get(i).getPayor().equals(_payor)) {
						car = _list.get(i);
						_originalCAR = car;
						break;			// No sense in going any further
					}
				}
			}
			// Only an editable form with a non-empty list asks for another payor. The chart
			// panel's import payor, when present, is used without showing the dialog.
			if ((car == null) && _rw) {
				if ((_list.size() > 0) && (payors.size() > 0)) {
					Payor p = _chartPanel.getImportPayor();
					if (p != null) {
						_payor = p;
					} else {
						_payor = TabPayorSelectionDialog.show(this, payors, _session, "CAR", _chosenPayor, _chartPanel);
					}
					// A payor that differs from _chosenPayor and has a CAR in the list starts a new
					// search for that payor. _chosenPayor itself stays the same, so readScreen still
					// stamps the payor given to the constructor.
					if (_payor.equals(_chosenPayor) == false && payors.contains(_payor))	// Set different payor
						return findMedicaidCAR();			// recursion
				}
			}
		}

		return car;
	}

	/**
	 * Relies on checkValues having just filled _updatedCAR. The applied record becomes the new
	 * original, so an immediate second check with no edits finds no change.
	 */
	public void apply() throws Exception
	{
		if (hasChanges()) {	// Make sure there've been some changes to apply
			_list.add(_updatedCAR);
			_originalCAR = _updatedCAR;
		}
		// Example: calling apply twice after one checkValues appends the record only once, because
		// the second call sees a null _updatedCAR and hasChanges returns false.
		_updatedCAR = null;		// Handle multiple calls of apply()
	}

	/*
	 * Validates data.
	 * Returns null if all data looks good.
	 * Otherwise, it returns an informative error string.
	 */
	public Object checkValues(boolean verbose)
	{
		// A viewed CAR or an all-default form skips validation. In that case _updatedCAR is not
		// refreshed and keeps whatever an earlier call stored.
		if ((_viewCAR == null) && (isEmpty() == false)) {
			_updatedCAR = readScreen();
			// && binds tighter than ||, so validation runs when the list has entries or when the
			// reading differs from the blank snapshot.
			if ((_list != null) && (_list.size() != 0) ||  !(_updatedCAR.equals(_emptyCAR)))
				return _updatedCAR.validate(verbose, _chosenPayor.getId());
		}

		return null;
	}

	/**
	 * Runs checkValues, which also refreshes _updatedCAR as a side effect. Returns true when
	 * forced, when the data validates, or when the user agrees to discard. Answering No, or
	 * closing the dialog, returns false.
	 */
	public boolean clobberCheck(boolean force)
	{
		if (force)
			return true;

		Object res = checkValues(false);
		if (res == null)
			return true;
		else {
			int i = JOptionPane.showConfirmDialog(this,
					"Error: " + res.toString() + "\nDiscard changes?",
					"Unable to Save",
					JOptionPane.YES_NO_OPTION);
			if (i == JOptionPane.YES_OPTION) {
				return true;
			}
			return false;
		}
	}	// End of clobberCheck()

	// No-ops
	public void changeClient() { }
	public void runReport(ReportStruct.ReportType t, Query q) { }

	public JComponent getComponent()
	{
		return this;
	}

	public boolean isEditable()
	{
		return _rw;
	}

	/**
	 * A null CAR falls back to the blank snapshot, which is why init builds _emptyCAR before its
	 * first call here. Each getter's value goes into the matching widget in the same grouping that
	 * readScreen reads back.
	 */
	private void setData(CAR car)
	{
		if (car == null)
			car = _emptyCAR;

		_feelingsScore.setValue(new Integer(car.getFeelingsScore()));
		setProb(_feelingsProb, car.getFeelingsProb());
		_feelingsDescr.setText(car.getFeelingsDescr());

		_thinkingScore.setValue(new Integer(car.getThinkingScore()));
		_oriented.setValue(new Integer(car.getOriented()));
		_mmse.setValue(new Integer(car.getMMSE()));
		_iq.setValue(new Integer(car.getIQ()));
		setProb(_thinkingProb, car.getThinkingProb());
		_thinkingDescr.setText(car.getThinkingDescr());

		_drugScore.setValue(new Integer(car.getDrugScore()));
		_drugEditor.setData(car.getDrugs());
		_drugDescr.setText(car.getDrugDescr());

		_medicalScore.setValue(new Integer(car.getMedicalScore()));
		_medicalImpact.setText(car.getMedicalImpact());
		_medicalDescr.setText(car.getMedicalDescr());
		_medicationEditor.setData(car.getMeds());

		_familyScore.setValue(new Integer(car.getFamilyScore()));
		// The selection is set by value, so it relies on the CAR holding one of the enum constants
		// the combo was built with.
		_resides.setSelectedItem(car.getResides());
		_residesDescr.setText(car.getResidesDescr());
		setProb(_familyProb, car.getFamilyProb());
		_familyDescr.setText(car.getFamilyDescr());

		_interpersonalScore.setValue(new Integer(car.getInterpersonalScore()));
		setProb(_interpersonalProb, car.getInterpersonalProb());
		_interpersonalDescr.setText(car.getInterpersonalDescr());

		_roleScore.setValue(new Integer(car.getRoleScore()));
		_role.setSelectedItem(car.getRole());
		_roleDescr.setText(car.getRoleDescr());
		_roleEffect.setText(car.getRoleEffect());
		_roleEffectDescr.setText(car.getRoleEffectDescr());

		_socioLegalScore.setValue(new Integer(car.getSocioLegalScore()));
		setProb(_socioLegalProb, car.getSocioLegalProb());
		_socioLegalDescr.setText(car.getSocioLegalDescr());

		_selfCareScore.setValue(new Integer(car.getSelfCareScore()));
		setProb(_selfCareProb, car.getSelfCareProb());
		_selfCareDescr.setText(car.getSelfCareDescr());

		setProb(_commProb, car.getCommProb());
		_commDescr.setText(car.getCommDescr());
	}

	/**
	 * Returns true only if every widget still holds the value it started with after init: -1 for
	 * the nine scores, 0 for orientation, IQ and MMSE, index 0 for both combos, empty text, empty
	 * drug and medication lists, and no checkbox ticked. A new widget must be added here as well,
	 * or entries made only in it would be ignored by checkValues.
	 */
	private boolean isEmpty()
	{
		if (((Number) _feelingsScore.getValue()).intValue() != -1) return false;
		if (((Number) _thinkingScore.getValue()).intValue() != -1) return false;
		if (((Number) _drugScore.getValue()).intValue() != -1) return false;
		if (((Number) _medicalScore.getValue()).intValue() != -1) return false;
		if (((Number) _familyScore.getValue()).intValue() != -1) return false;
		if (((Number) _interpersonalScore.getValue()).intValue() != -1) return false;
		if (((Number) _roleScore.getValue()).intValue() != -1) return false;
		if (((Number) _socioLegalScore.getValue()).intValue() != -1) return false;
		if (((Number) _selfCareScore.getValue()).intValue() != -1) return false;

		if (((Number) _oriented.getValue()).intValue() != 0) return false;
		if (((Number) _iq.getValue()).intValue() != 0) return false;
		if (((Number) _mmse.getValue()).intValue() != 0) return false;

		if (_resides.getSelectedIndex() != 0) return false;
		if (_role.getSelectedIndex() != 0) return false;

		if (_feelingsDescr.getText().length() > 0) return false;
		if (_thinkingDescr.getText().length() > 0) return false;
		if (_drugDescr.getText().length() > 0) return false;
		if (_medicalImpact.getText().length() > 0) return false;
		if (_medicalDescr.getText().length() > 0) return false;
		if (_residesDescr.getText().length() > 0) return false;
		if (_familyDescr.getText().length() > 0) return false;
		if (_interpersonalDescr.getText().length() > 0) return false;
		if (_roleDescr.getText().length() > 0) return false;
		if (_roleEffect.getText().length() > 0) return false;
		if (_roleEffectDescr.getText().length() > 0) return false;
		if (_socioLegalDescr.getText().length() > 0) return false;
		if (_selfCareDescr.getText().length() > 0) return false;
		if (_commDescr.getText().length() > 0) return false;

		if (_drugEditor.getData().size() > 0) return false;
		if (_medicationEditor.getData().size() > 0) return false;

		for (JCheckBox check: _feelingsProb) if (check.isSelected()) return false;
		for (JCheckBox check: _thinkingProb) if (check.isSelected()) return false;
		for (JCheckBox check: _familyProb) if (check.isSelected()) return false;
		for (JCheckBox check: _interpersonalProb) if (check.isSelected()) return false;
		for (JCheckBox check: _socioLegalProb) if (check.isSelected()) return false;
		for (JCheckBox check: _selfCareProb) if (check.isSelected()) return false;
		for (JCheckBox check: _commProb) if (check.isSelected()) return false;

		return true;
	}

	/**
	 * The Integer casts hold because every spinner model is built from int arguments. The record
	 * gets id 0 and today's date and is stamped with _chosenPayor, not with a payor picked during
	 * the search.
	 */
	private CAR readScreen()
	{
		int feelingsScore = ((Integer) _feelingsScore.getValue()).intValue();
		VBitSet feelingsProb = new VBitSet(_feelingsProb);
		String feelingsDescr = _feelingsDescr.getText();
		int thinkingScore = ((Integer) _thinkingScore.getValue()).intValue();
		int oriented = ((Integer) _oriented.getValue()).intValue();
		int mmse = ((Integer) _mmse.getValue()).intValue();
		int iq = ((Integer) _iq.getValue()).intValue();
		VBitSet thinkingProb = new VBitSet(_thinkingProb);
		String thinkingDescr = _thinkingDescr.getText();
		int drugScore = ((Integer) _drugScore.getValue()).intValue();
		String drugDescr = _drugDescr.getText();
		int medicalScore = ((Integer) _medicalScore.getValue()).intValue();
		String medicalDescr = _medicalDescr.getText();
		String medicalImpact = _medicalImpact.getText();
		int familyScore = ((Integer) _familyScore.getValue()).intValue();
		CAR.Resides resides = (CAR.Resides) _resides.getSelectedItem();
		String residesDescr = _residesDescr.getText();
		VBitSet familyProb = new VBitSet(_familyProb);
		String familyDescr = _familyDescr.getText();
		int interpersonalScore = ((Integer) _interpersonalScore.getValue()).intValue();
		VBitSet interpersonalProb = new VBitSet(_interpersonalProb);
		String interpersonalDescr = _interpersonalDescr.getText();
		int roleScore = ((Integer) _roleScore.getValue()).intValue();
		CAR.Role role = (CAR.Role) _role.getSelectedItem();
		String roleDescr = _roleDescr.getText();
		String roleEffect = _roleEffect.getText();
		String roleEffectDescr = _roleEffectDescr.getText();
		int socioLegalScore = ((Integer) _socioLegalScore.getValue()).intValue();
		VBitSet socioLegalProb = new VBitSet(_socioLegalProb);
		String socioLegalDescr = _socioLegalDescr.getText();
		int selfCareScore = ((Integer) _selfCareScore.getValue()).intValue();
		VBitSet selfCareProb = new VBitSet(_selfCareProb);
		String selfCareDescr = _selfCareDescr.getText();

		VBitSet commProb = new VBitSet(_commProb);
		String commDescr = _commDescr.getText();

		java.util.List drugs = _drugEditor.getData();
		java.util.List meds = _medicationEditor.getData();

		// The argument order must follow the CAR constructor's parameter order exactly; most
		// neighbouring parameters share a type, so a swap would still compile.
		CAR result = new CAR(0, feelingsScore, feelingsProb, feelingsDescr,
							 thinkingScore, oriented, mmse, iq, thinkingProb, thinkingDescr,
							 drugScore, drugDescr,
							 medicalScore, medicalDescr, medicalImpact,
							 familyScore, resides, residesDescr,
							 familyProb, familyDescr,
							 interpersonalScore, interpersonalProb, interpersonalDescr,
							 roleScore, role, roleDescr, roleEffect, roleEffectDescr,
							 socioLegalScore, socioLegalProb, socioLegalDescr,
							 selfCareScore, selfCareProb, selfCareDescr,
							 commProb, commDescr,
							 new LocalDate(), _chosenPayor, drugs, meds);

		return result;
	}

	/**
	 * Word wrapping keeps the 40-column areas from scrolling sideways inside their scroll panes.
	 */
	private void primpTextArea(JTextArea area)
	{
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
	}

	/**
	 * The payor the search is looking for; findMedicaidCAR can replace it with the import payor or
	 * the dialog's choice.
	 */
	private Payor _payor;
	/**
	 * The payor given to the constructor. It never changes, so readScreen and validation keep
	 * using it even after the search switches _payor.
	 */
	private Payor _chosenPayor;

	/**
	 * Each label's position is the bit index used when saving and restoring, because setProb maps
	 * bit i to checkbox i. Reordering or inserting labels changes the meaning of records already
	 * stored.
	 */
	private static final String[] FEELINGS_LABELS = new String[] {
		"Mood lability",
		"Coping skills",
		"Suicidal/homicidal ideation/plan",
		"Depression",
		"Anger",
		"Anxiety",
		"Euphoria",
		"Change in appetite/sleep patterns"
	};

	/**
	 * The same position-to-bit rule applies to all the label arrays below.
	 */
	private static final String[] THINKING_LABELS = new String[] {
		"Memory",
		"Cognitive process",
		"Concentration",
		"Judgement",
		"Obsessions",
		"Delusions/hallucinations",
		"Belief system",
		"Learning disabilities",
		"Impulse control",
	};

	private static final String[] FAMILY_LABELS = new String[] {
		"Parenting",
		"Conflict",
		"Abuse/violence",
		"Communication",
		"Marital",
		"Sibling",
		"Parent/child"
	};

	private static final String[] INTERPERSONAL_LABELS = new String[] {
		"Peers/friends",
		"Social interaction",
		"Withdrawal",
		"Make/keep friends",
		"Conflict"
	};

	private static final String[] SOCIOLEGAL_LABELS = new String[] {
		"Ability to follow rules/laws",
		"Authority issues",
		"Legal issues",
		"Aggression",
		"Probation/parole",
		"Abides by personal ethical/moral value system",
		"Antisocial behaviours",
	};

	private static final String[] SELFCARE_LABELS = new String[] {
		"Hygiene",
		"Food",
		"Clothing",
		"Shelter",
		"Medical/dental needs",
		"Transportation"
	};

	/**
	 * The communication section shows these checkboxes without the leading label, since init
	 * removes it.
	 */
	private static final String[] COMM_LABELS = new String[] {
		"ESL",
		"Hearing impaired",
		"Non-verbal",
		"Uses interpreter",
		"Signs",
		"Uses mechanical device",
		"Speech impaired",
		"Fluency"
	};
}	// End of CAREditor_Medicaid class
