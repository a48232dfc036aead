/*
 * Builds a Swing editor for one payor's Basic2 record in a chart: disabilities, presenting
 * problems, drugs, pregnancy, arrests, finances, sexual assault and 90-day behavioral answers.
 * Each constructor stores the payor and calls init. init builds and lays out every widget, locks
 * them when the editor is read-only or the session lacks CHARTEDIT, then loads the record that
 * findMedicaidBasic2 picks from the inherited _list, or blanks the form. Saving first calls
 * checkValues, which reads the screen into _updatedBasic2 and validates it. apply then appends
 * that record to _list and makes it the new original. The three N/A boxes and the value 99 in the
 * record stand for the same state, and setData and readScreen map between them in both directions.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Basic2;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.Disability;
import dvns.milan.data.lookups.EmploymentStatus;
import dvns.milan.data.lookups.EmploymentType;
import dvns.milan.data.lookups.LevelOfCare;
import dvns.milan.data.lookups.Pregnant;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Uses fields it does not declare: the widgets it creates in init, the record list _list, the two
 * record slots _originalBasic2 and _updatedBasic2, and _rw, _session and _chartPanel.
 */
public class Basic2Editor_Medicaid extends Basic2Editor implements Editor {

	/**
	 * Payor whose record is looked up in _list; findMedicaidBasic2 may replace it with the payor
	 * taken from the chart panel or picked in the selection dialog.
	 */
	private Payor				_payor;
	/**
	 * Payor given to the constructor; it never changes, and every record built by readScreen and
	 * every validate call uses it, so a record loaded from another payor's entry is saved under
	 * this one.
	 */
	private Payor				_chosenPayor;
	/**
	 * Date handed to init; used only to decide which pregnancy options are offered.
	 */
	private LocalDate			_paDate;
	/**
	 * True when _paDate is on or after the pregnancy cutoff; both the option list and setData test
	 * it, so a stored pregnancy value from the other id range is never selected.
	 */
	private boolean				_isAfterPreg;

	/**
	 * Takes an existing Basic2 for the superclass; both constructors must set the payor fields
	 * before init, because init ends by searching _list for _payor.
	 */
	public Basic2Editor_Medicaid(Payor p, Session session, Basic2 data, boolean inpatient, boolean rw, LocalDate tx, ChartPanel chartPanel) {
		super(session, data, inpatient, rw, chartPanel);
		_payor = p;
		_chosenPayor = p;
		init(session, inpatient, rw, tx);
	}

	/**
	 * Chart-based variant; its date argument becomes _paDate and so picks the pregnancy option
	 * range.
	 */
	public Basic2Editor_Medicaid(Payor p, ChartPanel chartPanel, Session session, Chart chart, boolean inpatient, LocalDate paDate, boolean rw) {
		super(chartPanel, session, chart, inpatient, rw);
		_payor = p;
		_chosenPayor = p;
		init(session, inpatient, rw, paDate);
	}

	/**
	 * Runs once per editor: builds all widgets, lays them out, applies read-only locking and only
	 * then loads data, so setData sees fully built components with the lock state already set.
	 * _paDate must not be null, since the pregnancy block calls isBefore on it.
	 */
	protected void init(Session session, final boolean inpatient, final boolean rw, LocalDate paDate) {
		
		_paDate = paDate;
		_rw = rw;
		_session = session;
				
		// One copy of the session's drug list is shared by all three drug panels.
		List drugChoices = new ArrayList(session.getDrugsUsed());
		
		{
			// Disabilities are sorted case-insensitively by their text; each combo box gets its
			// own array from toArray, so a selection in one box doesn't move the others.
			List l = new ArrayList();
			l.addAll(_session.getDisabilities());
			Collections.sort(l, new OrderByToStringIgnoreCase());			
		
			_handicap1 = new JComboBox(l.toArray());
			_handicap2 = new JComboBox(l.toArray());
			_handicap3 = new JComboBox(l.toArray());
			_handicap4 = new JComboBox(l.toArray());

			// Spinner ranges bound every value later read with byteValue: the largest maximum here
			// is 99, inside a byte's limit of 127, so no count wraps when read back.
			_selfHelp = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));

			_restrictivePlacement = new JSpinner(new SpinnerNumberModel(0, 0, 90, 1));
			_selfHarm = new JSpinner(new SpinnerNumberModel(0, 0, 90, 1));
			
			_schoolAbsentNA = new JCheckBox("N/A");
			_schoolSuspendNA = new JCheckBox("N/A");
			_daycareSuspendNA = new JCheckBox("N/A");
			
			// One listener serves all three N/A boxes; checkNAboxes re-evaluates all three each
			// time, so it doesn't matter which box fired.
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					checkNAboxes();					
				}
			};
			_schoolAbsentNA.addActionListener(al);
			_schoolSuspendNA.addActionListener(al);
			_daycareSuspendNA.addActionListener(al);
			
			// Each school and day-care spinner is capped at 66.
			_schoolAbsent = new JSpinner(new SpinnerNumberModel(0, 0, 66, 1));
			_schoolSuspend = new JSpinner(new SpinnerNumberModel(0, 0, 66, 1));
			_daycareSuspend = new JSpinner(new SpinnerNumberModel(0, 0, 66, 1));
		}

		{
			_primary = new ProblemPanel("Primary");
			_secondary = new ProblemPanel("Secondary");
			_tertiary = new ProblemPanel("Tertiary");
		}
		{
			_primaryDrug = new DrugPanel(drugChoices, "Primary");
			_secondaryDrug = new DrugPanel(drugChoices, "Secondary");
			_tertiaryDrug = new DrugPanel(drugChoices, "Tertiary");
		}
		
		{
			_tobacco = new JSpinner(new SpinnerNumberModel(0, 0, 60, 1));
		}
		
		{
			List l = new ArrayList();
			l.addAll(_session.getLevelsOfCare());
			Collections.sort(l, new OrderByToStringIgnoreCase());			
			_levelOfCare = new JComboBox(l.toArray());
		}
		
		{
			// One check box per label in Basic2.FLAG_LABELS; index i here matches data.getFlag(i)
			// in setData and the bit order handed to VBitSet in readScreen.
			_flags = new JCheckBox[Basic2.FLAG_LABELS.length];
			for (int i = 0; i < Basic2.FLAG_LABELS.length; i++) {
				_flags[i] = new JCheckBox(Basic2.FLAG_LABELS[i]);
			}
		}
		
		{
			// Pregnancy options with id >= 3 apply from this date on, the older ones before it
			LocalDate a = new LocalDate(2022, 7, 1);
			// Example: with _isAfterPreg true, an option with id 4 is listed and one with id 2
			// dropped; with it false, the reverse.
			_isAfterPreg = !_paDate.isBefore(a);
			List pregnantList = new ArrayList();		
			for(Pregnant p : _session.getPregnantOpts()) {
				if(_isAfterPreg && p.getId() >= 3) {
					pregnantList.add(p);
				}

				if(!_isAfterPreg && p.getId() < 3) {
					pregnantList.add(p);
				}
			}
			
			// The due date editor starts with no date; setData or the listener below decide when
			// it is enabled.
			_isPrego = new JComboBox(pregnantList.toArray());
			_dueDate = new DateTimeEditor(null, false, "Pregnancy Due Date");
		
			// Enables the due date only for a selection named "Yes" or starting with "Pregnant";
			// any other choice clears and disables it. With no selection (index -1) nothing
			// changes. Enabling here follows rw alone, not the CHARTEDIT permission.
			_isPrego.addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (_isPrego.getSelectedIndex() != -1) {
						Pregnant p = (Pregnant) _isPrego.getSelectedItem();
						if (p.getName().equals("Yes") || p.getName().startsWith("Pregnant")) {
							_dueDate.setEnabled(rw);
						} else {
							_dueDate.setDate(null);
							_dueDate.setEnabled(false);
						}
					}
				}
			});
		}
	
		_arrest30days = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		_arrest12months = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));

		_dependents = new JSpinner(new SpinnerNumberModel(0, 0, 15, 1));		
		
		{
			// Employment statuses and types keep the order the session returns them in; unlike
			// disabilities and levels of care they are not sorted.
			@SuppressWarnings("unused")
			List l = new ArrayList();
			l = session.getEmploymentStatuses();
			_employment = new JComboBox(l.toArray());
			
			l = new ArrayList();
			l = session.getEmploymentTypes();
			_employmentType = new JComboBox(l.toArray());
			
			_income = UIUtils.createTextField(6);			
		}

		_memo = UIUtils.createTextField(30);
		_SANEExam = new JCheckBox("SANE Exam");
		_policeReport = new JCheckBox("Police Report");
		
		_policeReportNum = UIUtils.createTextField(20);

		// Protective order choices are all values of the Basic2.ProtectiveOrder enum, sorted
		// case-insensitively by their text.
		List l = new ArrayList();
		Basic2.ProtectiveOrder[] pa = Basic2.ProtectiveOrder.values();
		for (Basic2.ProtectiveOrder pa1 : pa) {
			l.add(pa1);
		}
		Collections.sort(l, new OrderByToStringIgnoreCase());
		_protectiveOrder = new JComboBox(l.toArray());

		// Toggling the police report box re-runs setPoliceRptEnabled, which clears the report
		// number when the box is unchecked.
		_policeReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setPoliceRptEnabled(rw);
			}
		});

		// Pregnancy combo, label and due date share one row so they take a single cell in the top
		// panel.
		JPanel duePanel = new JPanel(new GridBagLayout());
		{
			int x = 0, y = 0;
			duePanel.add(_isPrego, new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			duePanel.add(new JLabel("Due Date"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			duePanel.add(_dueDate, new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		}
		
		// Inpatient justification row; added to the form only for inpatient editors, though _memo
		// is still read and saved either way.
		JPanel jpAdm = new JPanel(new GridBagLayout());
		{
			int x = 0, y = 0;
			jpAdm.add(new JLabel("Inpatient Justification "), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpAdm.add(_memo, new GBC(x++, y, 7, 1, 1, 0, GBC.WEST, GBC.NONE));
		}
		
		JPanel jpTopPanel = new JPanel(new GridBagLayout());
		{
			int x = 0, y = 0;
			jpTopPanel.add(new JLabel("Level of Care"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpTopPanel.add(_levelOfCare, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
			jpTopPanel.add(new JLabel("Pregnancy"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpTopPanel.add(duePanel, new GBC(x++, y, 1, 1, 1, 1, GBC.WEST, GBC.NONE));
			
			y++;
			x = 0;
			jpTopPanel.add(new JLabel("Disability1"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpTopPanel.add(_handicap1, new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			
			jpTopPanel.add(new JLabel("Disability2"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpTopPanel.add(_handicap2, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
			
			y++;
			x = 0;
			jpTopPanel.add(new JLabel("Disability3"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpTopPanel.add(_handicap3, new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			
			jpTopPanel.add(new JLabel("Disability4"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpTopPanel.add(_handicap4, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
		}

		JPanel jpPresentingProblemsPanel = new JPanel(new GridBagLayout());
		{
			jpPresentingProblemsPanel.setBorder(new TitledBorder("Presenting Problems"));
			
			jpPresentingProblemsPanel.add(_primary, new GBC(0, 0, 3, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
			jpPresentingProblemsPanel.add(_secondary, new GBC(0, 1, 3, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
			jpPresentingProblemsPanel.add(_tertiary, new GBC(0, 2, 3, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
		}

		JPanel jpDrugPanel = new JPanel(new GridBagLayout());
		{
			jpDrugPanel.setBorder(new TitledBorder("Drugs of Choice"));
			jpDrugPanel.add(_primaryDrug, new GBC(0, 0, 3, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
			jpDrugPanel.add(_secondaryDrug, new GBC(0, 1, 3, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
			jpDrugPanel.add(_tertiaryDrug, new GBC(0, 2, 3, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
		}
		
		JPanel jpArrestsPanel = new JPanel(new GridBagLayout());
		{
			jpArrestsPanel.setBorder(new TitledBorder("Arrests"));
			int x = 0;
			
			jpArrestsPanel.add(new JLabel("Past 30 days or since admission"), new GBC(x++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpArrestsPanel.add(_arrest30days, new GBC(x++, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
			
			jpArrestsPanel.add(new JLabel("Past 12 months or since admission"), new GBC(x++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpArrestsPanel.add(_arrest12months, new GBC(x++, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
			
			jpArrestsPanel.add(new JLabel("Attended self-help/support 30 days"), new GBC(x++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpArrestsPanel.add(_selfHelp, new GBC(x++, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		}

		JPanel jpFlags = new JPanel(new GridBagLayout());
		{
			for (int i = 0; i < _flags.length; i++) {
				// Four flags per row: flag i goes to column i % 4 and row i / 4, so flag 5 lands
				// at column 1, row 1.
				jpFlags.add(_flags[i], new GBC(i % 4, 0 + i / 4, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			}
		}
		
		JPanel jpFinPanelPanel = new JPanel(new GridBagLayout());
		{
			jpFinPanelPanel.setBorder(new TitledBorder("Financial"));
			
			int x = 0, y = 0;

			jpFinPanelPanel.add(new JLabel("Employment"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpFinPanelPanel.add(_employment, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
			
			jpFinPanelPanel.add(new JLabel("Employment Type"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpFinPanelPanel.add(_employmentType, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
			
			jpFinPanelPanel.add(new JLabel("Flags"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpFinPanelPanel.add(jpFlags, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));

			x = 0;
			y++;

			jpFinPanelPanel.add(new JLabel("Annual Income"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpFinPanelPanel.add(_income, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
			
			jpFinPanelPanel.add(new JLabel("Dependents/Contributors"), new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpFinPanelPanel.add(_dependents, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		}
		
		JPanel jpSexualAssaultPanel = new JPanel(new GridBagLayout());
		{
			jpSexualAssaultPanel.setBorder(new TitledBorder("Sexual Assault"));
			
			int x = 0;

			jpSexualAssaultPanel.add(_SANEExam, new GBC(x++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpSexualAssaultPanel.add(_policeReport, new GBC(x++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

			jpSexualAssaultPanel.add(new JLabel("Police Report Num"), new GBC(x++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpSexualAssaultPanel.add(_policeReportNum, new GBC(x++, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
			
			jpSexualAssaultPanel.add(new JLabel("Protective Order"), new GBC(x++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpSexualAssaultPanel.add(_protectiveOrder, new GBC(x++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		}
		
		// Behavioral 90 Day Questions
		JPanel jpBehavioralPanel = new JPanel(new GridBagLayout());
		{
			int x = 0, y = 0;
			
			jpBehavioralPanel.add(new JLabel("Number of times tobacco used in a typical day?"), 
									new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
			// Skips a grid column between each question and its spinner, so these answers line up
			// with the spinners in the rows below, which have an N/A box in that column.
			x++;
			jpBehavioralPanel.add(_tobacco, new GBC(x++, y, 1, 1, 1, 1, GBC.WEST, GBC.NONE));
			
			jpBehavioralPanel.add(new JLabel("Days of restrictive placement in past 90 days?"), 
									new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
			x++;
			jpBehavioralPanel.add(_restrictivePlacement, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
			
			x = 0;
			y++;

			jpBehavioralPanel.add(new JLabel("Incidents of self harm in past 90 days?"), 
														new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
			x++;
			jpBehavioralPanel.add(_selfHarm, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));

			jpBehavioralPanel.add(new JLabel("Absences (NOT suspensions) from school, past 90 days?"), 
					new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpBehavioralPanel.add(_schoolAbsentNA, new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpBehavioralPanel.add(_schoolAbsent, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));

			x = 0;
			y++;
						
			jpBehavioralPanel.add(new JLabel("Days suspended from school in past 90 days?"),
						  new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpBehavioralPanel.add(_schoolSuspendNA, new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpBehavioralPanel.add(_schoolSuspend, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));

			jpBehavioralPanel.add(new JLabel("Days not permitted in day care in past 90 days?"), 
					new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpBehavioralPanel.add(_daycareSuspendNA, new GBC(x++, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			jpBehavioralPanel.add(_daycareSuspend, new GBC(x++, y, 1, 1, 1, 0, GBC.WEST, GBC.NONE));			
		}

		JPanel scrollPanel = new JPanel(new GridBagLayout());
		{
			
		// Rows start at 1, and y advances even when jpAdm is left out, so every other section
		// keeps the same row whether or not the editor is inpatient.
		int y = 1;
		
			if(inpatient) {
				scrollPanel.add(jpAdm, new GBC(0, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
			}
			y++;

			scrollPanel.add(jpTopPanel, new GBC(0, y++, 1, 1, 0, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
			scrollPanel.add(jpPresentingProblemsPanel, new GBC(0, y++, 1, 1, 0, 0, GBC.WEST, GBC.NONE,
					GridBagConstants.NO_INSETS));
			scrollPanel.add(jpDrugPanel, new GBC(0, y++, 1, 1, 0, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
			scrollPanel.add(jpArrestsPanel, new GBC(0, y++, 1, 1, 0, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
			scrollPanel
					.add(jpFinPanelPanel, new GBC(0, y++, 1, 1, 0, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
			scrollPanel.add(jpSexualAssaultPanel, new GBC(0, y++, 1, 1, 0, 0, GBC.WEST, GBC.NONE,
					GridBagConstants.NO_INSETS));
			scrollPanel.add(jpBehavioralPanel, new GBC(0, y++, 1, 1, 0, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
		}

		this.setLayout(new GridBagLayout());
		// The whole form scrolls inside a pane that fills the editor.
		this.add(new JScrollPane(scrollPanel), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));

		// Read-only when the editor was opened without write access or the session lacks
		// CHARTEDIT. Text fields are made non-editable while every other widget is disabled.
		if (!rw || !session.hasPerm(Session.Perm.CHARTEDIT)) {
			_policeReportNum.setEditable(false);
			_income.setEditable(false);
			_memo.setEditable(false);
			_dependents.setEnabled(false);
			
			_handicap1.setEnabled(false);
			_handicap2.setEnabled(false);
			_handicap3.setEnabled(false);
			_handicap4.setEnabled(false);
			
			_primary.setEnabled(false);
			_secondary.setEnabled(false);
			_tertiary.setEnabled(false);
		
			_primaryDrug.setEnabled(false);
			_secondaryDrug.setEnabled(false);
			_tertiaryDrug.setEnabled(false);		
			
			_tobacco.setEnabled(false);
			
			_levelOfCare.setEnabled(false);
			_isPrego.setEnabled(false);
			_dueDate.setEnabled(false);
			_arrest30days.setEnabled(false);
			_arrest12months.setEnabled(false);
			_selfHelp.setEnabled(false);
			
			_employment.setEnabled(false);
			_employmentType.setEnabled(false);
			
			_SANEExam.setEnabled(false);
			_policeReport.setEnabled(false);
			
			_protectiveOrder.setEnabled(false);
			
			for(int i = 0; i < _flags.length; i++){
				_flags[i].setEnabled(false);
			}
			
			_restrictivePlacement.setEnabled(false);
			_selfHarm.setEnabled(false);
			_schoolAbsent.setEnabled(false);
			_schoolAbsentNA.setEnabled(false);
			_schoolSuspend.setEnabled(false);
			_schoolSuspendNA.setEnabled(false);
			_daycareSuspend.setEnabled(false);
			_daycareSuspendNA.setEnabled(false);
		}

		// Loading comes last; when findMedicaidBasic2 finds no record, setData(null) resets every
		// field to its blank state.
		setData(findMedicaidBasic2());
	}


	@Override
	public List<JTextComponent> getFields() {
		return null;
	}
	
	
	/**
	 * Nothing counts as a change until checkValues has built _updatedBasic2. With no original
	 * record, any built record is a change; otherwise there is a change only when the two records
	 * are not equal, so an unedited record is not saved again.
	 */
	@Override
	public boolean hasChanges() throws Exception {
		if (_updatedBasic2 == null) {
			return false;
		}

		if (_originalBasic2 != null && _originalBasic2.equals(_updatedBasic2)) {
			return false;
		}
		return true;
	}


	/**
	 * Reloads the screen from the last loaded or applied record, or blanks it when there is none,
	 * and drops any pending read.
	 */
	@Override
	public void revert() {
		setData(_originalBasic2);
		_updatedBasic2 = null;
	}
	
	
	/**
	 * Scans _list from its last entry back, so when a payor has several records the newest wins,
	 * and the one found also becomes _originalBasic2. The set collects the payors of the entries
	 * scanned; when nothing matches, every non-null entry has been scanned, so the set then holds
	 * every payor present.
	 */
	private Basic2 findMedicaidBasic2() {

		Basic2 medicaidBasic2 = null;

		if (_list != null) {
			Set set = new HashSet();
			for (int i = _list.size() - 1; i >= 0; i--) {
				if (_list.get(i) != null) {
					set.add(_list.get(i).getPayor());
					if (_list.get(i).getPayor().equals(_payor)) {
						medicaidBasic2 = _list.get(i);
						_originalBasic2 = _list.get(i);
						break;
					}
				}
			}

			// Only an editable form with records for other payors offers an import: the payor
			// comes from the chart panel if it supplies one, otherwise from the selection dialog,
			// which offers the payors in the set.
			if (medicaidBasic2 == null && _rw && _list.size() > 0 && set.size() > 0) {
				// popup payer selection dialog
				Payor p = _chartPanel.getImportPayor();
				if (p != null) {
					_payor = p;
				} else {
					_payor = TabPayorSelectionDialog.show(Basic2Editor_Medicaid.this, set, _session, "BASIC CDC", _chosenPayor, _chartPanel);
				}

				// A different payor that has a record restarts the search, which then matches and
				// loads that record. Choosing the original payor, or one without a record, returns
				// null and leaves a blank form.
				if (!_payor.equals(_chosenPayor) && set.contains(_payor)) {
					// changed in dialog call findMedicaid again.
					return findMedicaidBasic2();
				}
			}
		}
		return medicaidBasic2;
	}


	
	/**
	 * Appends rather than replaces: the older record stays in _list, and the backward scan in
	 * findMedicaidBasic2 finds this newer one first. _updatedBasic2 is cleared in every case, so
	 * the next hasChanges needs a fresh checkValues.
	 */
	@Override
	public void apply() throws Exception {

		if (hasChanges()) {
			_list.add(_updatedBasic2);
			_originalBasic2 = _updatedBasic2;
		}

		_updatedBasic2 = null;
	}


	/**
	 * Returns null, meaning nothing to report, when there is no list, or when keys are checked and
	 * every field is blank. A failure in readScreen, such as a non-numeric income, is returned as
	 * its message text. Otherwise the built record is validated against the constructor's payor
	 * id.
	 */
	@Override
	public Object checkValues(boolean inclKeys) {

		try {
			if (_list == null || (isEmpty() && inclKeys == true)) {
				return null;
			}
			_updatedBasic2 = readScreen();
		} catch (Exception e) {
			return e.getMessage();
		}
		return _updatedBasic2.validate(inclKeys, _chosenPayor.getId());
	}


	/**
	 * With clobberLocks set, the check passes at once. Otherwise values are checked without keys,
	 * so even a blank form is read and validated. On an error the user decides whether to discard
	 * the changes, and Yes returns true.
	 */
	@Override
	public boolean clobberCheck(boolean clobberLocks) {

		if (clobberLocks) {
			return true;
		}

		Object check = checkValues(false);
		if (check == null) {
			return true;
		}

		return JOptionPane.showConfirmDialog(this, "Error: " + check.toString() + "\nDiscard changes?",
				"Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}


	@Override
	public void runReport(ReportStruct.ReportType report, Query u) {
		// No-Op		 
	}


	@Override
	public void changeClient() {
		//No-Op
	}


	@Override
	public JComponent getComponent() {
		return this;
	}


	/**
	 * Reports the rw flag only; the CHARTEDIT permission plays no part in the answer.
	 */
	@Override
	public boolean isEditable() {
		return _rw;
	}
	
	

	/**
	 * Copies one record into the widgets or, for null, resets them to the blank state.
	 * getHandicaps must return at least four entries. Stored counts are bytes, widened with an int
	 * cast before being given to the spinners.
	 */
	protected void setData(Basic2 data) {

		if (data != null) {
			Disability[] other = data.getHandicaps();
			// Entries 0 to 3 fill the four boxes in order; an item not in a box's list leaves that
			// box's selection unchanged.
			_handicap1.setSelectedItem(other[0]);
			_handicap2.setSelectedItem(other[1]);
			_handicap3.setSelectedItem(other[2]);
			_handicap4.setSelectedItem(other[3]);

			_primary.setProblem(data.getProblem1());
			_secondary.setProblem(data.getProblem2());
			_tertiary.setProblem(data.getProblem3());
			
			_primaryDrug.setDrug(data.getDrug1());
			_secondaryDrug.setDrug(data.getDrug2());
			_tertiaryDrug.setDrug(data.getDrug3());
			
			_tobacco.setValue((int) data.getTabaccoUse());
			
			_levelOfCare.setSelectedItem(data.getLevelCare());
			
			for(int i = 0; i < _flags.length; i++) {
				_flags[i].setSelected(data.getFlag(i));
			}
			
			// Cleared first, so a stored pregnancy option outside the current date range leaves
			// the combo empty instead of keeping an earlier choice.
			_isPrego.setSelectedIndex(-1);

			if (data.getPregnant() != null) {

				if (_isAfterPreg && data.getPregnant().getId() >= 3) {
					_isPrego.setSelectedItem(data.getPregnant());
				}

				if (!_isAfterPreg && data.getPregnant().getId() < 3) {
					_isPrego.setSelectedItem(data.getPregnant());
				}

				// Runs after setSelectedItem, whose listener may already have changed the due
				// date, so these lines set the final state. The date is shown only for a stored
				// option named Yes or starting with Pregnant, and is editable only with write
				// access and CHARTEDIT.
				_dueDate.setDate(null);
				_dueDate.setEnabled(false);
				if ("Yes".equals(data.getPregnant().getName()) || data.getPregnant().getName().startsWith("Pregnant")) {
					_dueDate.setLocalDate(data.getDueDate());
					_dueDate.setEnabled(_rw && _session.hasPerm(Session.Perm.CHARTEDIT));
				}
			}
			
			_arrest30days.setValue((int) data.getArrest30Days());
			_arrest12months.setValue((int) data.getArrest12Months());
			_selfHelp.setValue((int) data.getSelfHelp30Day());

			_employment.setSelectedItem(data.getEmployment());
			_employmentType.setSelectedItem(data.getEmploymentType());
			// Income is written by string concatenation, so a stored income of 0 shows as "0".
			_income.setText(data.getAnnualIncome() + "");
			_memo.setText(data.getMemo() + "");
			
			_dependents.setValue((int) data.getDependents());

			_SANEExam.setSelected(data.getSANEExam());
			_policeReport.setSelected(data.getPoliceReport());
			_policeReportNum.setText(data.getPoliceReportNum());
			
			_protectiveOrder.setSelectedItem(data.getProtectiveOrder());			
			
			// The report number's enabled state follows the income field's enabled state, and the
			// number is cleared when no police report is checked.
			setPoliceRptEnabled(_income.isEnabled());
			
			_restrictivePlacement.setValue((int) data.getRestrictivePlacement90Day());
			_selfHarm.setValue((int) data.getSelfHarm90Day());
						
			// 99 marks a 90 day question as not applicable
			byte schoolAbsent = data.getSchoolAbsent90Day();
					
			// Example: a stored 99 checks N/A and shows a disabled 0; a stored 12 unchecks N/A and
			// shows 12, editable only with write access and CHARTEDIT.
			if(schoolAbsent == 99) {
				_schoolAbsentNA.setSelected(true);
				_schoolAbsent.setValue(0);
				_schoolAbsent.setEnabled(false);
			}
			else {
				_schoolAbsentNA.setSelected(false);
				_schoolAbsent.setValue((int) schoolAbsent);
				_schoolAbsent.setEnabled(_rw && _session.hasPerm(Session.Perm.CHARTEDIT));
			}

			byte schoolSusp = data.getSchoolSuspend90Day();			
			
			if(schoolSusp == 99) {
				_schoolSuspendNA.setSelected(true);
				_schoolSuspend.setValue(0);
				_schoolSuspend.setEnabled(false);
			}
			else {
				_schoolSuspendNA.setSelected(false);
				_schoolSuspend.setValue((int) schoolSusp);
				_schoolSuspend.setEnabled(_rw && _session.hasPerm(Session.Perm.CHARTEDIT));
			}

			byte dayCareSusp = data.getDayCareSuspend90Day();			
			
			if(dayCareSusp == 99) {
				_daycareSuspendNA.setSelected(true);
				_daycareSuspend.setValue(0);
				_daycareSuspend.setEnabled(false);
			}
			else {
				_daycareSuspendNA.setSelected(false);
				_daycareSuspend.setValue((int) dayCareSusp);
				_daycareSuspend.setEnabled(_rw && _session.hasPerm(Session.Perm.CHARTEDIT));
			}
		}
		else {
			// clean screen
			_handicap1.setSelectedIndex(7);
			_handicap2.setSelectedIndex(7);
			_handicap3.setSelectedIndex(7);
			_handicap4.setSelectedIndex(7);

			_primary.setProblem(null);
			_secondary.setProblem(null);
			_tertiary.setProblem(null);
			
			_primaryDrug.setDrug(null);
			_secondaryDrug.setDrug(null);
			_tertiaryDrug.setDrug(null);
			
			_tobacco.setValue(0);
			
			_levelOfCare.setSelectedIndex(-1);
			
			for(int i = 0; i < _flags.length; i++){
				_flags[i].setSelected(false);
			}
			
			_isPrego.setSelectedIndex(-1);
			_dueDate.setEnabled(false);
			_dueDate.setDate(null);
			
			_arrest30days.setValue(0);
			_arrest12months.setValue(0);
			_selfHelp.setValue(0);
			_employment.setSelectedIndex(-1);
			_employmentType.setSelectedIndex(-1);
			_income.setText("");
			_memo.setText("");
			
			_dependents.setValue(0);			
			
			_SANEExam.setSelected(false);
			_policeReport.setSelected(false);
			_policeReportNum.setText("");

			_protectiveOrder.setSelectedIndex(-1);
			
			setPoliceRptEnabled(_income.isEnabled());
			
			// A blank form starts with all three 90-day questions marked N/A, which isEmpty treats
			// as the empty state.
			_schoolAbsentNA.setSelected(true);
			_schoolAbsent.setValue(0);
			_schoolAbsent.setEnabled(false);

			_schoolSuspendNA.setSelected(true);
			_schoolSuspend.setValue(0);
			_schoolSuspend.setEnabled(false);
			
			_daycareSuspendNA.setSelected(true);
			_daycareSuspend.setValue(0);
			_daycareSuspend.setEnabled(false);
			
			_restrictivePlacement.setValue(0);
			_selfHarm.setValue(0);
		}
	}
	
	
	/**
	 * Disables the number first, then re-enables it with the given setting only while a police
	 * report is checked; unchecking erases any typed number.
	 */
	protected void setPoliceRptEnabled(boolean setting) {

		_policeReportNum.setEnabled(false);
		if (_policeReport.isSelected()) {
			_policeReportNum.setEnabled(setting);
		} else {
			_policeReportNum.setText("");
		}
	}
	

	/**
	 * Each checked N/A box disables and zeroes its spinner; an unchecked box enables its spinner
	 * according to _rw. readScreen ignores a spinner while its box is checked and saves 99
	 * instead.
	 */
	protected void checkNAboxes() {
		if(_schoolAbsentNA.isSelected()) {
			_schoolAbsent.setEnabled(false);
			_schoolAbsent.setValue(0);
		}
		else {
			_schoolAbsent.setEnabled(_rw);
		}
		
		if(_schoolSuspendNA.isSelected()) {
			_schoolSuspend.setEnabled(false);
			_schoolSuspend.setValue(0);
		}
		else {
			_schoolSuspend.setEnabled(_rw);
		}
		
		if(_daycareSuspendNA.isSelected()) {
			_daycareSuspend.setEnabled(false);
			_daycareSuspend.setValue(0);
		}
		else {
			_daycareSuspend.setEnabled(_rw);			
		}
	}
	
	
	/**
	 * True only when every field is at the blank state that setData(null) sets: no problems,
	 * drugs, selections, flags or text, all counts 0, and all three N/A boxes checked. Disability
	 * selections are not tested, so a form with only disabilities chosen still counts as empty. A
	 * failure reading the due date counts as not empty.
	 */
	protected boolean isEmpty() {
		
		if(!_primary.isEmpty()) {
			return false;
		}
		
		if(!_secondary.isEmpty()) {
			return false;
		}

		if(!_tertiary.isEmpty()) {
			return false;
		}
		
		if(!_primaryDrug.isEmpty()) {
			return false;
		}

		if(!_secondaryDrug.isEmpty()) {
			return false;
		}

		if(!_tertiaryDrug.isEmpty()) {
			return false;
		}

		if(((Number)_tobacco.getValue()).byteValue() > 0) {
			return false;
		}

		if (_isPrego.getSelectedIndex() != -1) {
			return false;
		}

		try {
			if (_dueDate.getDate() != null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if(_levelOfCare.getSelectedIndex() != -1) {
			return false;
		}
		
		for(int i = 0; i < _flags.length; i++) {
			if(_flags[i].isSelected()) {
				return false;
			}
		}
		
		if (((Number) _arrest30days.getValue()).byteValue() != 0) {
			return false;
		}

		if (((Number) _arrest12months.getValue()).byteValue() != 0) {
			return false;
		}

		if (((Number) _selfHelp.getValue()).byteValue() != 0) {
			return false;
		}
	

		if (((Number) _dependents.getValue()).byteValue() != 0) {
			return false;
		}

		if (_employment.getSelectedIndex() != -1) {
			return false;
		}

		if (_employmentType.getSelectedIndex() != -1) {
			return false;
		}

		if (_income.getText().length() > 0) {
			return false;
		}

		if (_memo.getText().length() > 0) {
			return false;
		}

		if (_SANEExam.isSelected()) {
			return false;
		}
		if (_policeReport.isSelected()) {
			return false;
		}
		if (_policeReportNum.getText().length() > 0) {
			return false;
		}
		if (_protectiveOrder.getSelectedIndex() != -1) {
			return false;
		}
		
		if (!_schoolAbsentNA.isSelected()) {
			return false;
		}
		if (!_schoolSuspendNA.isSelected()) {
			return false;
		}
		if (!_daycareSuspendNA.isSelected()) {
			return false;
		}
		if (((Number) _restrictivePlacement.getValue()).byteValue() != 0) {
			return false;
		}
		if (((Number) _selfHarm.getValue()).byteValue() != 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Gathers every widget into a new Basic2 under _chosenPayor, passing the current date as well.
	 * Counts come from the spinners as bytes. An empty income saves as 0; text that
	 * Integer.parseInt rejects, such as "12k", raises an exception carrying "Invalid Annual Income
	 * Field", which checkValues returns as the error.
	 */
	protected Basic2 readScreen() throws Exception {
		
		Disability d[] = new Disability[4];
		int annualIncome = 0;
		
		String errorMsg = null;
		Object err = null;
		
		// Flag bits are taken from the check boxes in array order.
		VBitSet flags = new VBitSet(_flags);
		{
			d[0] = (Disability) _handicap1.getSelectedItem();
			d[1] = (Disability) _handicap2.getSelectedItem();
			d[2] = (Disability) _handicap3.getSelectedItem();
			d[3] = (Disability) _handicap4.getSelectedItem();
		}		
		LevelOfCare levelCare = (LevelOfCare) _levelOfCare.getSelectedItem();
		Pregnant isPrego = (Pregnant) _isPrego.getSelectedItem();
		
		PresentingProblem p1 = _primary.readScreen();
		PresentingProblem p2 = _secondary.readScreen();
		PresentingProblem p3 = _tertiary.readScreen();
		
		Basic2.CDCDrug d1 = _primaryDrug.readScreen();
		Basic2.CDCDrug d2 = _secondaryDrug.readScreen();
		Basic2.CDCDrug d3 = _tertiaryDrug.readScreen();
		
		byte tobacco = ((Number) _tobacco.getValue()).byteValue();
		
		byte arrest30d = ((Number) _arrest30days.getValue()).byteValue();
		byte arrest12M = ((Number) _arrest12months.getValue()).byteValue();
		byte selfHelp = ((Number) _selfHelp.getValue()).byteValue();

		byte dependents = ((Number) _dependents.getValue()).byteValue();
		
		byte restrict = ((Number) _restrictivePlacement.getValue()).byteValue();
		byte selfharm = ((Number) _selfHarm.getValue()).byteValue();
		
		// Each 90-day answer defaults to 99 and keeps that value while its N/A box is checked;
		// otherwise the spinner value replaces it.
		byte absent = 99;
		byte susp = 99;
		byte dayCare = 99;
		
		if(!_schoolAbsentNA.isSelected()) {
			absent = ((Number) _schoolAbsent.getValue()).byteValue();
		}
		
		if(!_schoolSuspendNA.isSelected()) {
			susp = ((Number)_schoolSuspend.getValue()).byteValue();
		}
		
		if(!_daycareSuspendNA.isSelected()) {
			dayCare = ((Number)_daycareSuspend.getValue()).byteValue();			
		}
		

		EmploymentStatus employ = (EmploymentStatus) _employment.getSelectedItem();
		EmploymentType type = (EmploymentType) _employmentType.getSelectedItem();
		
		try {
			// The message is set before parsing so the catch block can report it.
			errorMsg = "Invalid Annual Income Field";
			String tax = _income.getText();
			if (tax.length() > 0) {
				annualIncome = Integer.parseInt(tax);
			}
		} catch (Exception e) {
			throw new Exception(errorMsg);
		}
		
		Basic2.ProtectiveOrder orderPro = (Basic2.ProtectiveOrder) _protectiveOrder.getSelectedItem(); 

		String memo = _memo.getText();
		
		Basic2 toSave = new Basic2(_chosenPayor, d, levelCare, isPrego, _dueDate.getDate(), 
				arrest30d, arrest12M, employ, type, annualIncome, dependents, flags, 
				_SANEExam.isSelected(), _policeReport.isSelected(), new LocalDate(),
				_policeReportNum.getText(), orderPro, tobacco, p1, p2, p3, d1, d2, d3, selfHelp,
				restrict, selfharm, absent, susp, dayCare, memo);

		
		return toSave;
	}

	
}
