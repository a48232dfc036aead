/*
 * Swing panel that lists a chart's prior authorization requests (PAs) in a table and moves each
 * one through its status workflow: creating initial, extension and modification requests, then
 * completing, submitting or uploading, preapproving, finalizing and printing them. The table edits
 * clones of the chart's own PA list, so changes stay local until apply copies them back into that
 * shared list; hasChanges and revert compare against fresh clones of it. Every status change first
 * goes through capture, which checks payor eligibility and the chart's treatment plan tabs and
 * then snapshots them into the PA. selectionChanged must run after any change to the selection or
 * to a PA's status, because it recomputes which buttons and status actions are shown. Several
 * special actions instead build CDC transactions and send them to the server at once, bypassing
 * the table.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.TextDialog;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.APSCDC;
import dvns.milan.data.ASI;
import dvns.milan.data.Addendum;
import dvns.milan.data.Authorization;
import dvns.milan.data.Basic1;
import dvns.milan.data.Basic2;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.ChartReview;
import dvns.milan.data.Client;
import dvns.milan.data.Code;
import dvns.milan.data.CodeField;
import dvns.milan.data.CodePayor;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PALevel;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.PriorAuth.PAStatus;
import dvns.milan.data.PriorAuth.PAType;
import dvns.milan.data.Program;
import dvns.milan.data.ProgramType;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Residence;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Database;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.TFC;
import dvns.milan.data.Testing;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.milan.data.lookups.ReferralType;
import dvns.milan.data.lookups.ServiceFocus;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PriorAuthTransaction;
import dvns.milan.reports.PrintRequest;
import dvns.milan.reports.PrintServiceForm;
import dvns.milan.reports.PrintPriorAuth;
import dvns.milan.reports.PrintTxPlanSummary;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.IdUtils;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

public class PriorAuthEditor extends JPanel implements Editor
{
	/**
	 * Editor for the chart's PA extras. It is added to the layout only when the chart has extras,
	 * but this panel's hasChanges, revert and apply always call it.
	 */
	private PAExtraEditor _extraEditor;
	/**
	 * Placed below the table only when the chart has LOT/LOC notes; otherwise it is created but
	 * not added to the layout.
	 */
	private LOTLOCNoteEditor _noteEditor;

    private List<JTextComponent> _fields;//fields on this page

	/**
	 * The chart's own PA list, not a copy. apply clears and refills it in place, so the chart sees
	 * applied changes. The table holds these same objects only between an apply and the next
	 * checkValues, which replaces them with clones.
	 */
	private List<PriorAuth> _origPAList;
    /**
     * Chart reviews queued by addChartReview for a newly created PA. A non-null value means a
     * review is pending: it makes hasChanges true and makes a second addChartReview throw. apply
     * hands the reviews to the chart's review info and clears both fields.
     */
    private List<ChartReview> _newReviews;
    private PriorAuth _newReviewsPA;

	/**
	 * Backs the table with the working clones, sorted newest id first. getSelectedPA resolves a
	 * row by matching the id in column 0 against this model's list.
	 */
	private TableObjectModel<PriorAuth> _tableModel;

	/**
	 * Three status buttons whose actions selectionChanged swaps in from _actions1 or _actions2.
	 * Three is enough because no action array placed in those maps has more than three entries.
	 */
	private JButton[] _sButtons;
    private JButton _extend;
    private JButton _modify;
    private JButton _viewReq;
    private JButton _unusedGoal;
    private JButton _makePreAuth;
    private JButton _firstCon;
    private JButton _printLOT;
    private JButton _makeLOC;
    private JButton _cocoTerm;
    private JButton _viewPlan;
    private JButton _printPlan;
    private JButton _printReq;
    private JButton _printNotes;
    private JButton _initial;
    private JButton _make27;
    private JButton _viewCurPlan;
    private JButton _printPlanSum;
    private JButton _printReqSum;
    private JButton _comment;
    private JButton _specialCDC;

    /**
     * Status-to-actions table used when the PA's facility payor set has the SUBMIT flag; completed
     * requests are offered Upload and Submit here.
     */
    private Map<PriorAuth.PAStatus,Action[]> _actions2 = new HashMap<PriorAuth.PAStatus,Action[]>();
    /**
     * Status-to-actions table used when SUBMIT is not set; completed requests go straight to
     * Finalize or Preapprove instead of Submit.
     */
    private Map<PriorAuth.PAStatus,Action[]> _actions1 = new HashMap<PriorAuth.PAStatus,Action[]>();

	private JTable _table;
	/**
	 * _rw gates PA editing and _rw2 gates chart editing, such as opening requests and TxPlans in
	 * edit mode. Both require the connection to be online and the session to lack the NERF
	 * permission.
	 */
	private boolean _rw;
	private boolean _rw2;

	/**
	 * Set by apply so that the next checkValues swaps the table back to fresh clones of the list
	 * that was just applied.
	 */
	private boolean _justDidApply;
	/**
	 * preapprove clears this before it calls submit, and submit sets it at the end of a successful
	 * run, so preapprove can tell whether the nested submit went through.
	 */
	private boolean _submitDone;
	private MilanIO _io;
	private Chart _chart;
	private ChartPanel _patEditor;
	private Session _session;

	/**
	 * Builds the table from clones of the chart's PAs and wires the buttons to their handlers. It
	 * then decides from permissions, payors and programs which panels and buttons appear, and runs
	 * selectionChanged once to set the starting enabled state.
	 */
	public PriorAuthEditor(final ChartPanel p, Session session, MilanIO io, Chart c)
	{
		_patEditor = p;
		_io = io;
		_session = session;
		_chart = c;
		
		_origPAList = c.getPAs();
		
		// hasAPA becomes true when any PA is an initial, extension or modification. It later
		// decides whether the letter buttons are added to the letter panel at all.
		boolean hasAPA = false;
		for (PriorAuth pa: _origPAList) {
			if ((pa.getPAType() == PAType.INITIAL)||(pa.getPAType() == PAType.EXTENSION)||(pa.getPAType() == PAType.MODIFICATION)) {
				hasAPA = true;
				break;
			}
		}

		_rw = io.isOnline() && session.hasPerm(Perm.CHARTPAEDIT) && !_session.hasPerm(Perm.NERF);	//PA view/editing
		_rw2 = _io.isOnline() && session.hasPerm(Perm.CHARTEDIT) && !_session.hasPerm(Perm.NERF);		//chart editing (limited access to nerfed staff)

		// The table works on clones so that edits can be compared with, and reverted to,
		// _origPAList. Sorting by id in reverse puts the newest request first.
		List paList = clonePAs(_origPAList);
		Collections.sort(paList, new IdUtils.OrderByIdRev());

		_tableModel = new TableObjectModel<PriorAuth>(PriorAuth.class, paList);
		_table = _tableModel.createTable();
		// Single selection matches getSelectedPA, which rejects multi-row selections. Any
		// selection change recomputes the button state through selectionChanged.
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionListener l = new ListSelectionListener()
								{	public void valueChanged(ListSelectionEvent lse) {PriorAuthEditor.this.selectionChanged();}
								};
		_table.getSelectionModel().addListSelectionListener(l);
		_table.addMouseListener(new MouseAdapter()
								{
									public void mouseClicked(MouseEvent me)
									{
										// A double click, or a click with the middle button, opens
										// the selected request in the same way as View Request.
										if (me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2)
											viewReq();
									}
								});

		_comment = new JButton(new AbstractAction("Add Comment")
										{public void actionPerformed(ActionEvent ae){comment();}
										});
        _viewPlan = new JButton(new AbstractAction("View TxPlan")
								        	{public void actionPerformed(ActionEvent ae){viewPlan();}
									        });
        _viewReq = new JButton(new AbstractAction("View Request")
								        	{public void actionPerformed(ActionEvent ae){viewReq();}
									        });
		_printPlan = new JButton(new AbstractAction("Print TxPlan")
										{public void actionPerformed(ActionEvent ae){printPlan();}
										});
		_printReq = new JButton(new AbstractAction("Print Request")
										{public void actionPerformed(ActionEvent ae){printReq();}
										});

		_printPlanSum = new JButton(new AbstractAction("Print TxPlan Summary")
										{public void actionPerformed(ActionEvent ae){printPlanSum();}
										});

		_printReqSum = new JButton(new AbstractAction("Print Request Summary")
										{public void actionPerformed(ActionEvent ae){printReqSum();}
										});

		_printNotes = new JButton(new AbstractAction("Print FaxNotes")
										{public void actionPerformed(ActionEvent ae){printNotes();}
										});

		// These status actions are shared among the maps below. The same instance can sit in
		// several arrays and is bound to a status button through setAction.
		Action completeAction = new AbstractAction("Complete")
									{public void actionPerformed(ActionEvent ae){complete();}
									};
        Action uncompleteAction = new AbstractAction("Uncomplete")
										{public void actionPerformed(ActionEvent ae){uncomplete();}
										};
        Action submitAction = new AbstractAction("Submit")
										{public void actionPerformed(ActionEvent ae){submit(false);}
										};
        Action uploadAction = new AbstractAction("Upload")
										{public void actionPerformed(ActionEvent ae){submit(true);}
										};
        Action preapproveAction = new AbstractAction("Preapprove")
										{public void actionPerformed(ActionEvent ae){preapprove();}
										};
        Action finalizeAction = new AbstractAction("Finalize")
										{public void actionPerformed(ActionEvent ae){finalizePA();}
										};

		// Every map entry is added only when _rw is true. Without it both maps stay empty, the
		// status buttons are never added to the panel, and selectionChanged keeps all three
		// hidden.
		if (_rw && _session.hasPerm(Session.Perm.CHARTPAEDIT)) {
			_actions2.put(PAStatus.PROPOSED, new Action[]{completeAction});
			_actions1.put(PAStatus.PROPOSED, new Action[]{completeAction});
		}

		if (_rw && _session.hasPerm(Session.Perm.CHARTPASUBMIT)) {
			// When the user also holds CHARTPAFINAL, this entry is replaced below, so in that case
			// the final COMPLETED arrays come from that block.
			_actions2.put(PAStatus.COMPLETED, new Action[]{uploadAction,submitAction});
		}

		if (_rw && _session.hasPerm(Session.Perm.CHARTPAFINAL)) {

			boolean clientAutoPreapprove = false;

			Client client = _chart.getPatient().getClient();
			// Compares ids with a fixed offset: when the client's auto status id plus 4 equals
			// PREAPPROVED's id, completed requests on non-submit payors get Preapprove instead of
			// Finalize.
			if (PAStatus.PREAPPROVED.getId() == client.getAutoStatusPA().getId()+4)
				clientAutoPreapprove = true;

			if (session.hasPerm(Session.Perm.CHARTPAUNCOMPLETE)) {
				_actions2.put(PAStatus.COMPLETED, new Action[]{uploadAction,submitAction,uncompleteAction});
				if (clientAutoPreapprove)
					_actions1.put(PAStatus.COMPLETED, new Action[]{preapproveAction, uncompleteAction});
				else
					_actions1.put(PAStatus.COMPLETED, new Action[]{finalizeAction, uncompleteAction});
			}
			else
			{	_actions2.put(PAStatus.COMPLETED, new Action[]{uploadAction,submitAction});
				if (clientAutoPreapprove)
					_actions1.put(PAStatus.COMPLETED, new Action[]{preapproveAction});
				else
					_actions1.put(PAStatus.COMPLETED, new Action[]{finalizeAction});
			}

			// Only the system account is offered Uncomplete on a submitted request; other users
			// are offered just Preapprove.
			if (_session.isSystem()) {
				_actions2.put(PAStatus.SUBMITTED, new Action[]{preapproveAction, uncompleteAction});//system acct
				_actions1.put(PAStatus.SUBMITTED, new Action[]{preapproveAction, uncompleteAction});
			}
			else {
				_actions2.put(PAStatus.SUBMITTED, new Action[]{preapproveAction});
				_actions1.put(PAStatus.SUBMITTED, new Action[]{preapproveAction});
			}


			_actions2.put(PAStatus.PAUW, new Action[]{preapproveAction,uncompleteAction});
			_actions1.put(PAStatus.PAUW, new Action[]{preapproveAction,uncompleteAction});

			_actions2.put(PAStatus.PREAPPROVED, new Action[]{finalizeAction});
			_actions1.put(PAStatus.PREAPPROVED, new Action[]{finalizeAction});
		}

		// The buttons start blank and hidden; selectionChanged assigns their actions and
		// visibility.
		_sButtons = new JButton[3];
		_sButtons[0] = new JButton("");
		_sButtons[1] = new JButton("");
		_sButtons[2] = new JButton("");
		for (JButton button: _sButtons)
			button.setVisible(false);


        _viewCurPlan = new JButton(new AbstractAction("Draft TxPlan")
											{public void actionPerformed(ActionEvent ae){viewCurPlan();}
								        	});
		_initial = new JButton(new AbstractAction("Initial")
										{public void actionPerformed(ActionEvent ae){makeNew();}
										});
		_extend = new JButton(new AbstractAction("Extension")
                                        {
                                            public void actionPerformed(ActionEvent ae){
                                                extend();
                                            }
                                        });
		_modify = new JButton(new AbstractAction("Modification")
                                        {
                                            public void actionPerformed(ActionEvent ae){
                                                modify();
                                            }
                                        });
        _unusedGoal = new JButton(new AbstractAction("Unused Goals?")
                                        {
                                            public void actionPerformed(ActionEvent ae){
                                                checkGoals();
                                            }
                                        });
        _makePreAuth = new JButton(new AbstractAction("Make PreAuth")	
										{public void actionPerformed(ActionEvent ae){makePreAuth();}
										});
        _make27 = new JButton(new AbstractAction("First Contact")	
										{public void actionPerformed(ActionEvent ae){make27();}
										});

		_printLOT = new JButton(new AbstractAction("Letter of Termination")	
										{public void actionPerformed(ActionEvent ae){printLOT();}
										});
		_makeLOC = new JButton(new AbstractAction("Letter of Collaboration")	
										{public void actionPerformed(ActionEvent ae){createLOC();}
										});
		 _cocoTerm = new JButton(new AbstractAction("Contest/Courtesy Termination")	
										{public void actionPerformed(ActionEvent ae){contestOrCourtesy();}
										});
		 _specialCDC = new JButton(new AbstractAction("Special CDCs")
				{
			public void actionPerformed(ActionEvent ae){
		         makeSpecialCDC();
				}
	});


		//UI...
		setLayout(new GridBagLayout());


		/*** Treatment Plans: ***/
		JPanel planPanel = new JPanel(new GridBagLayout());
		planPanel.setBorder(new TitledBorder("Treatment Plans"));
		planPanel.add(new JScrollPane(_table), new GBC(0,0, 1,1, 1,1, GBC.WEST, GBC.BOTH));
		JPanel buttonPanel = new JPanel();
		planPanel.add(buttonPanel, new GBC(0,1, 1,1, 0,0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
		buttonPanel.add(_viewReq);
		buttonPanel.add(_viewPlan);
		// The comment button needs any one of these three PA permissions and does not depend on
		// _rw.
		if (_session.hasPerm(Perm.CHARTPASUBMIT) || _session.hasPerm(Perm.CHARTPAEDIT) || _session.hasPerm(Perm.CHARTPAFINAL))
			buttonPanel.add(_comment);
		
		if (_rw && _session.hasPerm(Perm.CHARTPASUBMIT))
			buttonPanel.add(_specialCDC);
        buttonPanel.add(_unusedGoal);
		// Fax notes need both note permissions and a client with note scanning. selectionChanged
		// then enables the button only for final PAs when _rw is true.
		if (_session.hasPerm(Perm.NOTEEDIT) && _session.hasPerm(Perm.NOTEFAXGEN) && _session.getUser().getClient().hasNoteScan()) {
            buttonPanel.add(_printNotes);
		}
		// The status buttons are placed in the panel only when the non-submit map has at least one
		// entry.
		if (_actions1.size() > 0)
			for (JButton button: _sButtons)
				buttonPanel.add(button);

		JPanel printPanel = new JPanel();
		if (_session.hasPerm(Perm.CHARTPAPRINT)) {
			printPanel.add(_printReq);
        	printPanel.add(_printPlan);
			printPanel.add(_printReqSum);
			printPanel.add(_printPlanSum);
		}
		planPanel.add(printPanel, new GBC(0,2, 1,1, 0,0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));

		// These payor and program flags decide which creation and letter buttons are added. They
		// are computed once here, at construction.
		boolean okPayor = false;
		boolean hdwrPayor = false;
		boolean noAlcoholDrugAbusePatient = false;

		final Patient patient = _chart.getPatient();
		for (final PatientPayorSet pps: _session.getPatientPayorSets(patient))
		{
            // okPayor becomes true when any of the patient's payor sets has either of these two
            // bill types.
            if ((pps.getPayor().getBillType() == Payor.BillType.OKDMH)||(pps.getPayor().getBillType() == Payor.BillType.OKMEDICAID)) {
               okPayor = true;
            }
			// hdwrPayor is true for payor ids 185 or 105, and it only controls whether the First
			// Contact button is added.
			if ((pps.getPayor().getId() == 185) || (pps.getPayor().getId() == 105)) {
				hdwrPayor = true;
            }
         }

        if (_rw) {
        	JPanel planEditPanel = new JPanel();
        	planEditPanel.add(_viewCurPlan);
        	planEditPanel.add(_initial);
        	planEditPanel.add(_extend);
        	planEditPanel.add(_modify);
			
			boolean mhPA = false;
			// Programs are taken as of today. mhPA is true when any program type is mental health,
			// integrated or substance abuse.
			List<Program> programs = _session.getPatientPrograms(_chart.getPatient().getId(), new LocalDate());
			for (final Program program : programs) {
				final ProgramType programType = program.getProgramType();
				if (programType.isMentalHealth() || programType.isIntegrated() || programType.isSubstanceAbuse()) {
					mhPA = true;
				}
				// noAlcoholDrugAbusePatient turns true as soon as any program has a type id other
				// than 14, 33 or 34. With no programs, or only those three types, it stays false.
				// Because this loop runs only when _rw is true, it also stays false without _rw.
				if (programType.getId() != 14 && programType.getId() != 33 && programType.getId() != 34) {
						noAlcoholDrugAbusePatient = true;
				} 
			}

			if (hdwrPayor)
				planEditPanel.add(_make27);

			// Make PreAuth needs all three conditions: a qualifying bill type, a program outside
			// ids 14, 33 and 34, and a mental health, integrated or substance abuse program.
			if (okPayor && noAlcoholDrugAbusePatient && mhPA)
				planEditPanel.add(_makePreAuth);

			planPanel.add(planEditPanel, new GBC(0,3, 1,1, 0,0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        }
		
		// The letter panel is added whenever this condition holds, even when hasAPA is false and
		// the panel stays empty.
		if (_rw && okPayor && noAlcoholDrugAbusePatient && (_session.hasPerm(Perm.ADMIN) || _session.hasPerm(Perm.LOTLOC))) {
			JPanel lotPanel = new JPanel();
			if (hasAPA) {
		
				// activeCDC is true when any CDC-type extra has the status Pending, compared
				// ignoring case; only then is the termination letter offered.
				boolean activeCDC = false;
				for (PAExtra extra: c.getPAExtras()) {
					if (extra.getType() == PAExtra.Type.CDC) {
						if (extra.getStatus().equalsIgnoreCase("Pending"))
							activeCDC = true;
					}
				}
				if (activeCDC)
					lotPanel.add(_printLOT);
				
				boolean canLOC = false;
				// latestCDC becomes the highest id among the CDC-type extras, or stays 0 when
				// there are none.
				int latestCDC = 0;
				for (PAExtra possCDC : c.getPAExtras()) {
					if (possCDC.getType() == PAExtra.Type.CDC) {
						if (possCDC.getId() > latestCDC)
							latestCDC = possCDC.getId();
					}
				}
				for (PAExtra extra: c.getPAExtras()) {
					if (extra.getId() == latestCDC) {	
						// Collaboration is offered when that newest CDC's transaction starts with
						// 23, 41 or 42 and its status is Pending, Final or Hold. substring(0,2)
						// needs a transaction of at least two characters.
						if ((extra.getTransaction().substring(0,2).equals("23"))||(extra.getTransaction().substring(0,2).equals("41"))||(extra.getTransaction().substring(0,2).equals("42"))) {
							if ((extra.getStatus().equalsIgnoreCase("Pending"))||(extra.getStatus().equalsIgnoreCase("Final"))||(extra.getStatus().equalsIgnoreCase("Hold"))) {
								canLOC = true;
							}
						}
					}
				}
				if (canLOC)
					lotPanel.add(_makeLOC);
				// Contest/Courtesy Termination is offered whenever hasAPA holds, with no CDC
				// check.
				lotPanel.add(_cocoTerm);
			}

			planPanel.add(lotPanel, new GBC(0,4, 1,1, 0,0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
		}
		add(planPanel, new GBC(0,0, 1,1, 1,0.7f, GBC.WEST, GBC.BOTH));

        _fields = new ArrayList<JTextComponent>();
		_extraEditor = new PAExtraEditor(session, io, c);
		_noteEditor = new LOTLOCNoteEditor(session, io, c);
		// Both sub-editors are always created so that their callbacks work, but each is placed
		// only when the chart has records for it. The table takes 0.7 of the extra vertical space
		// and each sub-editor 0.2.
		if ((c.getLOTLOCNotes()!=null)&&(c.getLOTLOCNotes().size() > 0))
			add(_noteEditor,new GBC(0,1, 1,1, 1,0.2f,GBC.WEST,GBC.BOTH));
		if ((c.getPAExtras()!=null)&&(c.getPAExtras().size() > 0))
			add(_extraEditor,new GBC(0,2, 1,1, 1,0.2f,GBC.WEST,GBC.BOTH));

		// Runs with no selection. This disables the view and print buttons, hides the status
		// buttons and leaves extend and modify disabled.
		selectionChanged();
	}

	public List<JTextComponent> getFields()
	{
		return null;
	}

	/**
	 * Returns one more than the highest sequence in the table, so a null or empty list gives 1.
	 * For example, sequences 1, 2 and 4 give 5.
	 */
	private int getNewSequence()
	{
		int seq = 0;

		if (_tableModel.getList() != null)
			for (final PriorAuth pa: _tableModel.getList())
				if (pa.getSequence() > seq)
					seq = pa.getSequence();

		return seq+1;
	}

	/**
	 * Returns the PA on the selected row, or null when the list is null, nothing is selected,
	 * several rows are selected (after an error message), or the row's column 0 value is 0 or
	 * less. Column 0 must hold an Integer for the cast.
	 */
	private PriorAuth getSelectedPA()
	{
		PriorAuth pa = null;

		if (_tableModel.getList() == null)
			return pa;

		if (_table.getSelectedRowCount() > 1) {
			MsgDlg.showError(this, "Single selection required.");
			return pa;
		}

		final int row = _table.getSelectedRow();
		if (row >= 0) {
			final int id = (Integer)_table.getValueAt(row,0);
			for (final PriorAuth pa2: _tableModel.getList())
				if (pa2.getId() == id && id > 0)
					pa = pa2;
		}

		return pa;
	}

	//UI events...
    private void checkGoals() {
         // Needs a selected PA. selectionChanged enables this button only when that PA's TxPlan id
         // is above 0.
         PriorAuth pa = getSelectedPA();
          try {
               // The header line is followed by the text that PriorAuthTransaction.checkGoals
               // returns for the PA's TxPlan and patient. Any exception from the lookup is shown
               // in a dialog and not thrown.
               JTextArea textArea = new JTextArea("Goal | Objective" + "\n\n" + PriorAuthTransaction.checkGoals(_session, pa.getTxPlanAuth(), pa.getPatient().getId(), _io));
               JScrollPane scrollPane = new JScrollPane(textArea);
               textArea.setLineWrap(true);
               textArea.setWrapStyleWord(true);
               scrollPane.setPreferredSize(new Dimension(500, 500));
               JOptionPane.showMessageDialog(null, scrollPane, "List of Goals and Objectives Without Services", JOptionPane.INFORMATION_MESSAGE);
               
            }
            catch (Exception e) {
             MsgDlg.showException(this, e);
        }
   }


	/**
	 * Recomputes the labels, the enabled states and the status buttons for the current selection.
	 * Every handler that changes a PA's status calls it afterwards, so the buttons match the new
	 * status.
	 */
	private void selectionChanged()
	{
		final PriorAuth pa = getSelectedPA();

		// Everything is first reset and disabled, then re-enabled for the selected PA, so no state
		// carries over from an earlier selection.
		_viewReq.setText("View Request");
		_viewPlan.setText("View TxPlan");
        _viewPlan.setEnabled(false);
        _viewReq.setEnabled(false);
		_comment.setEnabled(false);
        _printPlan.setEnabled(false);
        _printReq.setEnabled(false);
		_printPlanSum.setEnabled(false);
		_printReqSum.setEnabled(false);
		_printNotes.setEnabled(false);
        _unusedGoal.setEnabled(false);
		

		// isFinal excludes preauth and first contact PAs, so those never enable fax notes,
		// extension or modification.
		final boolean isFinal = (pa!=null&&pa.getStatus()==PAStatus.FINAL&&pa.getPAType()!=PAType.PREAUTH
										  &&pa.getPAType()!=PAType.FIRSTCONTACT);
		if (pa != null)
		{
            _unusedGoal.setEnabled(pa.getTxPlanAuth() > 0);
        	_viewReq.setEnabled(true);
			// View TxPlan and all four print buttons are enabled only for PA types other than
			// preauth and first contact; View Request is enabled for any selected PA.
			_viewPlan.setEnabled(pa.getPAType()!=PAType.PREAUTH&&pa.getPAType()!=PAType.FIRSTCONTACT);
			_printPlan.setEnabled(pa.getPAType()!=PAType.PREAUTH&&pa.getPAType()!=PAType.FIRSTCONTACT);
        	_printReq.setEnabled(pa.getPAType()!=PAType.PREAUTH&&pa.getPAType()!=PAType.FIRSTCONTACT);

			_printPlanSum.setEnabled(pa.getPAType()!=PAType.PREAUTH&&pa.getPAType()!=PAType.FIRSTCONTACT);
        	_printReqSum.setEnabled(pa.getPAType()!=PAType.PREAUTH&&pa.getPAType()!=PAType.FIRSTCONTACT);
			_printNotes.setEnabled(_rw && isFinal);

			// With _rw2, requests still in REVIEW, PROPOSED or COMPLETED get the Edit labels.
			// viewPlan uses the same status test to decide whether it opens in edit mode.
			if (_rw2 && (pa.getStatus()==PAStatus.REVIEW||pa.getStatus()==PAStatus.PROPOSED||pa.getStatus()==PAStatus.COMPLETED)) {//edit enabled
				_viewReq.setText("Edit Request");
				_viewPlan.setText("Edit TxPlan");
			}
		}

		// A fresh default bit set is used when there is no selection or no facility payor set. If
		// the SUBMIT flag is set, _actions2 is used; otherwise _actions1.
		VBitSet flags = new VBitSet(0,3);
		if (pa != null) {
			FacilityPayorSet fps = pa.getFacilityPayorSet(_session, pa.getMainPayor());
			if (fps != null)
				flags = fps.getPAFlags();
		}

		Map<PAStatus,Action[]> actionMap = _actions1;
		if (flags.get(FacilityPayorSet.PAFlags.SUBMIT.getId()))
			actionMap = _actions2;

		// Up to three actions for the PA's status fill the buttons in order, and the unused
		// buttons are hidden. The Upload button is also hidden when the payor set lacks the UPLOAD
		// flag. Example: a COMPLETED PA on a SUBMIT payor, for a user allowed to uncomplete, gets
		// Upload, Submit and Uncomplete; without UPLOAD only Submit and Uncomplete show.
		final Action[] actions = (pa==null?null:actionMap.get(pa.getStatus()));
		final int acts = (actions==null?0:actions.length);
		for (int i=0; i<_sButtons.length; i++) {
			if (i < acts)
				_sButtons[i].setAction(actions[i]);
			_sButtons[i].setVisible(i<acts&&!(_sButtons[i].getText().equals("Upload")&&!flags.get(FacilityPayorSet.PAFlags.UPLOAD.getId())));
		}

        // The creation buttons follow _rw alone. Extend and modify also need a final PA, and
        // modify additionally needs the patient's LOCKUSAGE flag to be clear. When pa is null,
        // isFinal is false, so pa.getPatient() is never reached.
        _viewCurPlan.setEnabled(_rw);
        _initial.setEnabled(_rw);
        _makePreAuth.setEnabled(_rw);
        _make27.setEnabled(_rw);
        _extend.setEnabled(_rw && isFinal);
        _modify.setEnabled(_rw && isFinal && !pa.getPatient().getFlag(Patient.Flags.LOCKUSAGE.getId()));
	}



	/*** Button Actions: ***/

	private void submit(boolean upload)
	{
	    // Like most handlers below, this first asks the chart panel to confirm that everything is
	    // saved, and stops if it is not.
	    if (!_patEditor.checkSaved())
            return;

		// extra ends up as the last PA extra, in chart order, that is linked to this PA's id, or
		// null if none is.
		final PriorAuth pa = getSelectedPA();
		PAExtra extra = null;
		for(PAExtra possextra : _chart.getPAExtras())
        {
			if(possextra.getPriorAuth() != null)
			{
				if(possextra.getPriorAuth().getId() == pa.getId())
					extra = possextra;
			}
        }
		
		// Program type 39 skips every date warning. The other checks only warn; none of them stops
		// the submit.
		boolean isDSMV = pa.getProgramType().getId() == 39;
		if (!isDSMV) {
			// isCDC marks program types 14, 33 and 34. For a proposed request these get a 30-day
			// limit into the past and other types a 7-day limit, both counted from today in the
			// PA's effective time zone. Example: with today as day 40 of a year, an effective day
			// of 9 triggers the 30-day warning, while day 10 does not.
			boolean isCDC = pa.getProgramType().getId() == 14 || pa.getProgramType().getId() == 33 || pa.getProgramType().getId() == 34;
			LocalDate today = new LocalDate(DateTimeZone.forID(pa.getEffectiveTZ().getCanonicalName()));
			if (isCDC && _rw && pa.getStatus() == PAStatus.PROPOSED && pa.getEffective().toLocalDate().isBefore(today.minusDays(30))) {
				MsgDlg.showWarning(this, "This PA's effective date is more than 30 days in\nthe past; this will likely result in a denied request.");
			}
			else if (!isCDC && pa.getPAType()!=PAType.PREAUTH && _rw && pa.getPAType()!=PAType.FIRSTCONTACT && pa.getStatus() == PAStatus.PROPOSED && pa.getEffective().toLocalDate().isBefore(today.minusDays(7)))
				MsgDlg.showWarning(this, "This PA's effective date is more than seven days in\nthe past; this will likely result in a rejected request.");
			// A proposed request more than 15 days ahead gets its own warning, separate from the
			// past-date checks.
			if (pa.getEffective().toLocalDate().isAfter(today.plusDays(15)) && _rw && pa.getStatus() == PAStatus.PROPOSED)
				MsgDlg.showWarning(this, "This PA's effective date is more than 15 days from today.\nIt will not be uploaded until 15 days from the effective date.");
			if (extra != null) {
				if (_rw && pa.getStatus() == PAStatus.PROPOSED) {
					// CDC dates are compared with today in the extra's own time zone, which can
					// differ from the PA's time zone.
					LocalDate todayCDC = new LocalDate(DateTimeZone.forID(extra.getDateTZ().getCanonicalName()));
					if (extra.getDate().toLocalDate().isBefore(todayCDC.minusYears(1)) && extra.getPriorAuth().getPAType()!=PAType.FIRSTCONTACT&& extra.getPriorAuth().getPAType()!=PAType.PREAUTH)
						MsgDlg.showWarning(this, "CDC " + extra.getId() + " is more than one year old; this will almost certainly be rejected.");
					if (extra.getPriorAuth().getPAType()==PAType.FIRSTCONTACT && extra.getPriorAuth().getStatus()!=PAStatus.FINAL&&extra.getPriorAuth().getStatus()!=PAStatus.PREAPPROVED &&extra.getDate().toLocalDate().isBefore(todayCDC.minusDays(5))) {
						MsgDlg.showWarning(this, "CDC " + extra.getId() + " is more than five days old; there might be billing issues if there" +
													 "\nhas been any billing for preauth services after this CDC's effective date.");
					}
					if (extra.getDate().toLocalDate().isAfter(todayCDC) && _rw && pa.getStatus() == PAStatus.PROPOSED)
						MsgDlg.showWarning(this, "CDC " + extra.getId() + " is in the future.  It will not be uploaded until the" +
										 "\nPA to which it is linked is within two weeks of today's date.");
				}
			}
		}
		// capture validates the chart and records the SUBMITTED status through pa.capture. When it
		// fails, the submit stops after capture's own message and _submitDone stays unset.
		if (capture(pa, PAStatus.SUBMITTED))
		{
			boolean confirmed = true;
			FacilityPayorSet fps = pa.getFacilityPayorSet(_session, pa.getMainPayor());
			
			// With the UPLOAD flag, an upload needs an auth bundle for the payor on the effective
			// date and a type other than correction, response or reconsideration; otherwise it
			// falls back to fax with an error. Choosing fax for an uploadable type asks for
			// confirmation, and only an explicit No cancels.
			final VBitSet flags = fps.getPAFlags();
			if (flags.get(FacilityPayorSet.PAFlags.UPLOAD.getId()))
			{
				if (upload && (!_session.hasAuthBundle(pa.getMainPayor(), pa.getEffective().toLocalDate())||
							   pa.getPAType()==PAType.CORRECTION||pa.getPAType()==PAType.RESPONSE||pa.getPAType()==PAType.RECONSIDERATION))
				{
					upload = false;
					MsgDlg.showError(this, "This PriorAuth request must be faxed!");
				}
				else if (!upload && pa.getPAType()!=PAType.CORRECTION&&pa.getPAType()!=PAType.RESPONSE&&pa.getPAType()!=PAType.RECONSIDERATION)
					confirmed = (JOptionPane.showConfirmDialog(this, "This request can be uploaded. Are\nyou sure you do not want to upload it?", "Do Not Upload?", JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION);
			}
			else if (upload)
			{
				upload = false;
				MsgDlg.showError(this, "PriorAuth requests for this payor must be faxed!");
			}
			if (!confirmed)
				return;

			// uploadID records how the request goes out: 0 for a queued upload, the old upload id
			// when that id is above 1 (a resubmission), or 1 for a first faxed submission.
			// Example: an old id of 57 is reused, while an old id of 0 or 1 gives 1.
			int uploadID = 0;
			// Each path prepends a dated audit line to the submit comments, so the newest entry
			// always comes first.
			if (upload)
				pa.setSubmitComments("Request Queued for Upload By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments());
			else
			{
				if (pa.getOldUploadID()>1)
				{
					try {
						uploadID = pa.getOldUploadID();
						pa.setSubmitComments("Request Resubmitted By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments());
						// The linked CDC extra gets the same audit line through
						// PAExtra.addComment. If that call fails, the error is shown, but uploadID
						// and the PA's own comment are already set.
						if(extra != null){
							final String comments = "Request Resubmitted By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
							PAExtra.addComment( _session, extra, comments, _io.getComm());

						}					
					}
					catch (Exception e) {
						MsgDlg.showException(this, e);
					}
				}
				else
				{
					try {
						uploadID = 1;
						pa.setSubmitComments("Request Submitted By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments());
						if(extra != null){
							final String comments = "Request Submitted By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
							PAExtra.addComment( _session, extra, comments, _io.getComm());

						}
					}
					catch (Exception e) {
						MsgDlg.showException(this, e);
					}
				}
			}
			// Marks the submit as done for a caller such as preapprove, then refreshes the buttons
			// for the new status.
			pa.setUploadID(uploadID);
			_submitDone = true;
			selectionChanged();
		}
	}

	private void viewReq()
	{
	    if (!_patEditor.checkSaved())
            return;

		final PriorAuth pa0 = getSelectedPA();
		// The dialog edits a clone with copied authorizations, so cancelling leaves the table's PA
		// untouched; only on OK does set copy the clone and its auths back and refresh that row. A
		// selected PA is expected here.
		final PriorAuth pa = clonePA(pa0, Authorization.copy(pa0.getAuths(), null));

		if (showDialog(getTLA(), _io, _session, _chart, _patEditor, pa, _chart.getServices()))
		{
			set(pa0, pa, pa.getAuths());
			int row = _table.getSelectedRow();
			_tableModel.fireTableRowsUpdated(row,row);
		}
	}

	private void comment()
	{
	    if (!_patEditor.checkSaved())
            return;

		final PriorAuth pa = getSelectedPA();

		// An empty comment opens a New Comment dialog; otherwise the current text is offered for
		// editing.
		String s = "";
		if (pa.getComments().equals(""))
			s = TextDialog.show(this, "New Comment", "", true);
		else
			s = TextDialog.show(this, "Edit Comment", pa.getComments(), true);
		
		// Cancel or an empty result leaves the PA unchanged. Otherwise an audit line is prepended
		// to the submit comments and the comment text is replaced, not appended to.
		if (s != null && !s.isEmpty()) {
			pa.setSubmitComments("Public Comment By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments());
			pa.setComments(s);
		}
	}

	private void viewPlan()
	{
	    if (!_patEditor.checkSaved())
            return;

		final PriorAuth PA = getSelectedPA();

		// Opens the selected PA's plan for its main payor. The plan is editable only with _rw2 and
		// a status of REVIEW, PROPOSED or COMPLETED, matching the Edit labels set in
		// selectionChanged.
		TxPlanDialog.show(getTLA(), _session, _io, _patEditor, PA, false,
						_rw2&&(PA.getStatus()==PAStatus.REVIEW||PA.getStatus()==PAStatus.PROPOSED||PA.getStatus()==PAStatus.COMPLETED), false, PA.getMainPayor());
	}

	private void viewCurPlan() {
	    if (!_patEditor.checkSaved())
            return;

		LocalDate today = new LocalDate();
		Payor mainPayor = null;
		// status is a local go/no-go flag. It drops to 0 only when the patient has several payors
		// and the picker returns none; with a single payor, mainPayor stays null and the dialog
		// opens without one.
		int status = 1;
		if (hasMultiplePayors()) {
			mainPayor = PayorSelectionDialog.show(getTLA(), _chart.getPatient(), _session);
			if (mainPayor == null) {
				MsgDlg.showError(this, "No payor was selected.", "Payor selection aborted");
				status = 0;
			}
		}

		if (status == 1)
			TxPlanDialog.show(getTLA(), _session, _io, _patEditor, null, false, _rw2, true, mainPayor);
	}

	/**
	 * True only when the patient's payor sets mix payors that have a custom PA format with payors
	 * that do not; all custom or all standard gives false.
	 */
	private boolean hasMultiplePAFormats() {

		boolean multipleFormats = false;
		boolean standardFormat = false;
		boolean customFormat = false;
		final Patient patient = _chart.getPatient();
		for (final PatientPayorSet pps: _session.getPatientPayorSets(patient)) {
			if (pps.getPayor().hasCustomPA())
				customFormat = true;
			else
				standardFormat = true;
		}
		if (customFormat && standardFormat)
			multipleFormats = true;

		return multipleFormats;
	}

	/**
	 * Counts distinct payor ids across the patient's payor sets, so two sets for the same payor
	 * still count as one.
	 */
	private boolean hasMultiplePayors() {
		boolean multiplePayors = false;

		Set<Integer> payorIDs = new HashSet<Integer>();
		final Patient patient = _chart.getPatient();
		for (final PatientPayorSet pps: _session.getPatientPayorSets(patient)) {
			payorIDs.add(pps.getPayor().getId());
		}
		if (payorIDs.size() > 1)
			multiplePayors = true;
			
		return multiplePayors;
	}

	/**
	 * Moderation is on when REVIEW's id is one less than the client's new-PA status id. makeNew
	 * and extend then create REVIEW requests and skip the TxPlan dialog.
	 */
	private boolean doReview()
	{
		boolean moderateReview = false;
		Client client = _chart.getPatient().getClient();

		if (PAStatus.REVIEW.getId() == client.getNewStatusPA().getId()-1) {//chart review moderation
			moderateReview = true;
		}

		return moderateReview;
	}

	private void makeNew()
	{
	    if (!_patEditor.checkSaved())
            return;
        // Stops when the patient has no primary payor set valid today.
        if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return;
        }

		boolean ok = true;

        final boolean moderateReview = doReview();
        PAStatus status = PAStatus.PROPOSED;

		LocalDate effective = new LocalDate();
		LocalDate expires = new LocalDate();

		// In review mode the patient must have both a reviewer and a QA, and no chart review or QA
		// may still be open.
		if (moderateReview) {
			status = PAStatus.REVIEW;
			ok = checkReviewers();
			if (ok) {
				final ChartReview.Info info = _chart.getReviewInfo();
				
				if (info._uncompletedReviews.size() != 0 || info._uncompletedQA != null) {
					ok = false;
					MsgDlg.showError(this, "Sorry, a chart review is in progress.");
				}
			}
		}

		if (ok) {
			boolean doIt = false;
			if (_origPAList != null){
				for (PriorAuth pa : _origPAList) {
					// doIt turns true when any non-preauth PA has an effective date no more than a
					// year before today. Example: a PA effective ten months ago still has its
					// effective date plus one year ahead of today, so the user must confirm; one
					// effective thirteen months ago does not count.
					if (!pa.getEffective().toLocalDate().plusYears(1).isBefore(effective) && pa.getPAType()!= PAType.PREAUTH) {
						doIt = true;
					}
				}
			}
			// Only an explicit No cancels; closing the dialog goes ahead like Yes.
			if (!doIt || JOptionPane.showConfirmDialog(this, "There appears to be a prior valid treatment plan with an expiration date within\n" +
															 "the past year.  Are you sure you wish to create another initial treatment plan?", "Warning!", JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION) {

				Payor payor = null;
				if (hasMultiplePayors()) {
					payor = PayorSelectionDialog.show(getTLA(), _chart.getPatient(), _session);
					if (payor == null) {
						MsgDlg.showError(this, "No payor was selected.", "Payor selection aborted");
						ok = false;
					}
				}
				if (ok) {
					// Outside review mode the TxPlan dialog must be confirmed first; in review
					// mode the PA is created directly with REVIEW status.
					if (moderateReview || TxPlanDialog.show(getTLA(), _session, _io, _patEditor, null, false, _rw2, false, payor))
					{//mod or new
						final String comments = "Request Created By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
						// The PA gets the next sequence, the user's time zone in both zone slots,
						// the current time as its effective time, the INITIAL type, an unset level
						// and the patient's name. newPA then rebuilds it with new PriorAuth(pa,
						// auths), the same path that clonePA uses.
						final PriorAuth pa = newPA(new PriorAuth(0,getNewSequence(),0,0,0,_session.getUserCustomTZ(),_session.getUserCustomTZ(),null,null,
									new DateTime(_session.getUserCustomTZ().getZone()), null, null,
									null, null, "", comments, "", "", null, null, null,
									PAType.INITIAL, PALevel.NOTSET(_session), null, null, null, null, null, null,
									status, false, true, _chart.getPatient().getNName(),
									null, null, null, "", null, null, null, null, null, null, null, null, null, null,_chart.getPatient(),_session.getDatabase()==Database.TRAINING,23));

						// Only when the request dialog is confirmed is the PA added to the table,
						// re-sorted newest first and, in review mode, queued for chart review;
						// cancelling discards it.
						if (showDialog(getTLA(), _io, _session, _chart, _patEditor, pa)) {
							List paList = _tableModel.getList();
							paList.add(pa);
							Collections.sort(paList, new IdUtils.OrderByIdRev());
							_tableModel.setList(paList);
							if (moderateReview)
								addChartReview(pa);
						}
					}
				}
			}
		}
	}
	private void extend()
	{
	    if (!_patEditor.checkSaved())
            return;

        // When moderation is on, extensions go through the same reviewer and open-review checks as
        // makeNew; modify, respond and reconsider skip those checks.
        final boolean moderateReview = doReview();
		if (moderateReview) {
			boolean ok = checkReviewers();
			if (ok) {
				final ChartReview.Info info = _chart.getReviewInfo();
				if (info._uncompletedReviews.size() != 0 || info._uncompletedQA != null) {
					ok = false;
					MsgDlg.showError(this, "Sorry, a chart review is in progress.");
				}
			}
			if (!ok)
				return;
		}

		// A review is queued only when a new PA was actually created.
		final PriorAuth pa = extendOrModify(PAType.EXTENSION);
		if (moderateReview && pa != null)
			addChartReview(pa);
	}

	private void modify()
	{
		extendOrModify(PAType.MODIFICATION);
	}

	private void respond()
	{
		extendOrModify(PAType.RESPONSE);
	}
	
	private void reconsider()
	{
		extendOrModify(PAType.RECONSIDERATION);
	}

	/**
	 * Creates a follow-on request of the given type from the selected PA and returns it, or
	 * returns null on any early exit or cancel. The new PA links back to the selected one and
	 * copies its comments, duration, main payor, program type, facility, writer and contact.
	 */
	private PriorAuth extendOrModify(PAType type)
	{
	    if (!_patEditor.checkSaved())
            return null;

        if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return null;
        }

		final PriorAuth pa = getSelectedPA();
		int uploadID = 0;
		DateTime effective = new DateTime();
		final boolean moderateReview = doReview();
		PAStatus status = PAStatus.PROPOSED;

		// Extension types start at the beginning of the day after the selected PA expires; other
		// types reuse the selected PA's effective time in its own zone. Example: a PA expiring on
		// day 180 gives an extension effective on day 181.
		if (type == PAType.EXTENSION || type == PAType.CEXTENSION)
		{
			effective = pa.getExpires().plusDays(1).toDateTimeAtStartOfDay();
			if (moderateReview)
				status = PAStatus.REVIEW;
		}
		else
		{
			DateTimeZone paTZ = pa.getEffectiveTZ().getZone();
			effective = pa.getEffective().withZone(paTZ);
		}
		// A response keeps the selected PA's upload id; every other type starts at 0.
		if (type == PAType.RESPONSE)
			 uploadID = pa.getUploadID();
		// With moderation on, every type skips the TxPlan dialog, though only extension types get
		// the REVIEW status.
		if (moderateReview || TxPlanDialog.show(getTLA(), _session, _io, _patEditor, null, false, _rw2, false, pa.getMainPayor()))
		{
			// The new PA's second time zone comes from the facility rather than from the user.
			final CustomTimeZone facilityTimeZone = pa.getFacility().getTimeZone();
			final String comments = "Request Created By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
			PriorAuth newpa = newPA(new PriorAuth(0,getNewSequence(),0,0,uploadID,_session.getUserCustomTZ(),facilityTimeZone,null,null,
						effective,null,null,null, null, pa.getComments(), comments, pa.getInternalComments(), null,
						pa.getDuration(), pa.getMainPayor(), pa.getProgramType(), type, PALevel.NOTSET(_session),
						pa.getFacility(), pa.getWriter(), pa.getContact(), pa, null, null, status, false, true,
						null, null, null, null, "", null, null, null, null, null, null, null,
						null, null, null, pa.getPatient(), _session.getDatabase()==Database.TRAINING, 0));

			if (showDialog(getTLA(), _io, _session, _chart, _patEditor, newpa))
			{
				List paList = _tableModel.getList();
				paList.add(newpa);
				Collections.sort(paList, new IdUtils.OrderByIdRev());
				_tableModel.setList(paList);
				// Once an extension is confirmed, the parent PA no longer needs one.
				if (newpa.getPAType() == PAType.EXTENSION||newpa.getPAType() == PAType.CEXTENSION)
					pa.setNeedsExtension(false);
				return newpa;
			}
		}

		return null;
	}

	/**
	 * Scans the patient's therapist links for the review and QA roles, with BOTH counting as each,
	 * and names whichever is missing. Returns true only when both are present.
	 */
	private boolean checkReviewers()
	{
		boolean hasR = false;
		boolean hasQA = false;

		final Map<Integer,List<PatientTherapist>> patientTherapist = _session.getPatientTherapist();
		if (patientTherapist.get(_chart.getPatient().getId()) != null)
			for (final PatientTherapist pt: patientTherapist.get(_chart.getPatient().getId()))
				switch (pt.getRole()) {
					case REVIEW: hasR = true; break;
					case QA: hasQA = true; break;
					case BOTH: hasR = true; hasQA = true;
				}

		if (!hasR && !hasQA) {
			MsgDlg.showError(this, "Please add reviewer(s) and QA to patient.");
			return false;
		}
		if (!hasR) {
			MsgDlg.showError(this, "Please add reviewer(s) to patient.");
			return false;
		}
		if (!hasQA) {
			MsgDlg.showError(this, "Please add QA to patient.");
			return false;
		}

		return true;
	}

	/**
	 * Queues a REVIEW-role chart review for each reviewer link that is active today, meaning both
	 * the link's and the therapist's date ranges include today; QA links are not queued here. It
	 * throws if a review is already queued, and it expects the patient to have therapist links,
	 * which checkReviewers confirmed earlier in both callers.
	 */
	private void addChartReview(PriorAuth pa)
	{
		if (_newReviews != null)
			throw new RuntimeException("Reviewing already. Please tell Northwind.");

		_newReviews = new ArrayList<ChartReview>();
		_newReviewsPA = pa;
		final Map<Integer,List<PatientTherapist>> patientTherapist = _session.getPatientTherapist();
		for(final PatientTherapist pt : patientTherapist.get(_chart.getPatient().getId())) {
			if ((pt.getRole() == PatientTherapist.Role.REVIEW || pt.getRole() == PatientTherapist.Role.BOTH)
				&& DateUtils.betweenClosed(new LocalDate(), pt.getEffective(), pt.getExpires())
				&& DateUtils.betweenClosed(new LocalDate(), pt.getTherapist().getEffective(), pt.getTherapist().getExpires()))
				_newReviews.add(new ChartReview(pt.getTherapist(), ChartReview.Role.REVIEW));
		}
	}
	
	private void complete()
	{
	    if (!_patEditor.checkSaved())
            return;

		final PriorAuth pa = getSelectedPA();

		// Only PROPOSED requests can be completed.
		if (pa.getStatus() != PAStatus.PROPOSED) {
			MsgDlg.showError(this, "PA already completed.");
			return;
		}
		// With no authorizations, the request dialog opens first so that they can be entered
		// before validation.
		if ((pa.getAuths()==null)||(pa.getAuths().size()==0))
		    viewReq();

		// validate returns false whenever it changes the level or finds a level problem, and the
		// user must then save and try again. validatePA then checks the PA itself and returns null
		// or an error.
		if (validate(pa))
		{
			Object obj = validatePA(pa);
			// When validation returns this rehab message, a Yes to the eligibility question clears
			// the error and completion continues.
			if (obj == "\nRemove Rehab Authorizations from Request.\nRemove Rehab from Goals and Objectives on TxPlan." &&
					(JOptionPane.showConfirmDialog(this, "\nAre MEDICAID rehab requirements met for this Patient?" +
									"\n\nThis Prior Authorization Request includes Psychosocial Rehabilitation Services (Rehab)." +
									"\nAs of 08/01/2014 patient eligibility criteria for Rehab are as follows: " +
									"\nAdults must: " +
									"\n- have a history of psychiatric hospitalization or admissions to crisis centers; " +
									"\n- have been determined disabled by the Social Security Administration for mental health reasons; " +
									"\n- reside in residential care facilities; or " +
									"\n- be receiving services through a specialty court program. " +
									"\n\nChildren must have: " +
									"\n- a history of psychiatric hospitalization or admissions to crisis centers; " +
									"\n- been determined disabled by the Social Security Administration for mental health reasons; " +
									"\n- a current Individual Education Plan (IEP) or 504 Plan for emotional disturbance; or " +
									"\n- been evaluated by a school psychologist, licensed psychologist, or psychiatrist and determined to be 'at risk'.",
								"MEDICAID Rehab Requirements Met for Patient?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION))
				obj = null;
			if (obj != null)
				MsgDlg.showError(this, "Invalid PA: " + obj);
			else
			{
				// capture checks the chart tabs and records COMPLETED; only after it succeeds is
				// the completion audit line added.
				if (capture(pa, PAStatus.COMPLETED))
				{
					final String comments = "Request Completed By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
					pa.setSubmitComments(comments + pa.getSubmitComments());
					
					// Keeps the effective date but sets the time of day to midnight and then to
					// hour 22. Later services step back from there: the first service is at 22:00,
					// a second at 20:00, and a third at 19:00, or at 21:00 when there is no
					// second.
					MutableDateTime time = pa.getEffective().toMutableDateTime();
					time.setTime(new DateMidnight());
					time.setHourOfDay(22);
					
					/***auto-add services here, if not already done...***/
	
					selectionChanged();
					
					// Services are auto-added once per PA: only for unbilled initial or extension
					// types. setBilled(true) at the end of the path marks that as done.
					if (!pa.isBilled() && (pa.getPAType()==PAType.INITIAL||pa.getPAType()==PAType.CINITIAL||pa.getPAType()==PAType.EXTENSION||pa.getPAType()==PAType.CEXTENSION))
					{
						Patient patient = _chart.getPatient();
						boolean isAdult = Patient.isAdult(pa.getEffective().toLocalDate(), patient.getDoB());
						int serviceCode = 0;
						int serviceCode2 = 0;
						int serviceCode3 = 0;
						int serviceTime = 3600;
						PriorAuth authSource = null;
						FacilityPayorSet fps = _session.getFacilityPayorSet(pa.getFacility(), pa.getMainPayor(), pa.getEffective().toLocalDate(), 0);
						if (fps != null) {
							String[] serviceCodes = null;
							// The facility payor set holds eight colon-separated codes, and
							// substance abuse programs read a different list from the others.
							// Initial types use indexes 0, 4 and 6 for adults and 1, 5 and 7 for
							// children; extensions use index 2 for adults and 3 for children. Any
							// other length is skipped with a console message.
							if (pa.getProgramType().isSubstanceAbuse())
								serviceCodes = fps.getPACodesSA().split(":");
							else
								serviceCodes = fps.getPACodesMH().split(":");
							if (serviceCodes != null && serviceCodes.length == 8) {
								// Initial types get the longer serviceTime of 5400 and take
								// authorizations from the PA itself; extensions take them from the
								// original PA.
								if (pa.getPAType() == PAType.INITIAL || pa.getPAType() == PAType.CINITIAL) {
									serviceTime = 5400;
									authSource = pa;
									if (isAdult) {
										serviceCode = new Integer(serviceCodes[0]);
										serviceCode2 = new Integer(serviceCodes[4]);
										serviceCode3 = new Integer(serviceCodes[6]);
									}
									else {
										serviceCode = new Integer(serviceCodes[1]);
										serviceCode2 = new Integer(serviceCodes[5]);
										serviceCode3 = new Integer(serviceCodes[7]);
									}
								}
								else {
									authSource = pa.getOriginalPA();
									if (isAdult)
										serviceCode = new Integer(serviceCodes[2]);
									else
										serviceCode = new Integer(serviceCodes[3]);
								}
							} else {
								System.out.println("Ignoring invalid auto-service codes for PA: " + pa.getId());
							}
						}
						// Without a first code there is nothing to add, including when no facility
						// payor set was found; this return comes before the billed flag is set.
						if (serviceCode == 0)
							return;
						
						// The services go through the chart panel's Notes editor. If that editor
						// is missing, an error is shown and the PA stays unbilled.
						ServiceEditor my = (ServiceEditor)_patEditor.getEditor("Notes");
						if (my == null) {
							MsgDlg.showError(this, "Unable to add TxPlan notes");
						}
						else if (my != null) {
							
							// The PANOTEAUTO bit of the client's PA config turns off auto-adding of services
							// entirely.
							if (!_chart.getPatient().getClient().getPAConfig().get(Client.PANOTEAUTO))
								return;

							final List<Authorization> auths = authSource.getAuths();
							Therapist therapist = null;
							// therapist ends up as the current therapist of the last authorization
							// whose code is a treatment plan review on the effective date. With
							// none, the services are built but not added, and the PA is still
							// marked billed.
							for (Authorization auth: auths) {
								if (auth.getCode().isTreatmentPlanReview(_session, pa.getEffective().toLocalDate()))
									therapist = auth.getCurrTherapist();
							}

							// The diagnosis in effect on the PA's effective date supplies the
							// diagnosis code for every generated service.
							Diagnosis dx = ServiceDialog.findDiagnosis(_chart.getDiagnoses(), pa.getEffective().toLocalDate());
							Lookup location = IdUtils.find(_session.getFacilityTypes(), 99);
							ServiceSequence.Status servStatus = ServiceSequence.Status.DRAFT;
							Lookup codeGroup = _session.getCodeGroup(serviceCode);
							List<CodeField> codeFields = _session.getCodeFields(codeGroup, pa.getEffective().toLocalDate());
							ServiceField[] cfs = new ServiceField[0];
							// Each code field gets a matching empty ServiceField. When the code
							// group defines any fields, the service starts REJECTED instead of
							// DRAFT.
							if (codeFields != null) {
								cfs = new ServiceField[codeFields.size()];
								if (codeFields.size() > 0)
									servStatus = ServiceSequence.Status.REJECTED;
								int fieldCode = 0;
								for (CodeField codeField : codeFields)
								{
									switch (codeField.getType()) {
										case TEXT: cfs[fieldCode] = new ServiceField.Text(); break;
										case CHAR: cfs[fieldCode] = new ServiceField.Char(); break;
										case CHECK: cfs[fieldCode] = new ServiceField.Check(codeField.getParams()); break;
										case RADIO: cfs[fieldCode] = new ServiceField.Radio(codeField.getParams());
									}
									fieldCode++;
								}
							}
							
							// Every generated service carries the FORCE flag, and all of them
							// share this one flags object.
							VBitSet flags = new VBitSet(1<<ServiceSequence.Flags.FORCE.getId(),ServiceSequence.Flags.LABELS.length);
							ServiceSequence ss = new ServiceSequence(null,serviceTime,serviceTime,dx.getDiagCode(),1,"S2NUNU","",
																	 time.toDateTime(),null, servStatus,therapist,pa.getFacility(),
																	 codeGroup,ServiceSequence.Progress.NOCHANGE,null,cfs,flags,
																	 true, true,0,0,0,0,0,0,0,
																	 ServiceDialog.TX_APP_NONE,0,0,0,null,null,location);
							Service s = new Service(_chart, ss);
							if (therapist != null)
								my.addService(s);

							if (serviceCode2 != 0) {
								servStatus = ServiceSequence.Status.DRAFT;
								// The second service sits two hours before the first and has a
								// fixed length of 7200; it resets the status to DRAFT before
								// checking its own code fields.
								time.setHourOfDay(time.getHourOfDay()-2);
								codeGroup = _session.getCodeGroup(serviceCode2);
								codeFields = _session.getCodeFields(codeGroup, pa.getEffective().toLocalDate());
								cfs = new ServiceField[0];
								if (codeFields != null) {
									cfs = new ServiceField[codeFields.size()];
									if (codeFields.size() > 0)
										servStatus = ServiceSequence.Status.REJECTED;
									int fieldCode = 0;
									for (CodeField codeField : codeFields)
									{
										switch (codeField.getType()) {
											case TEXT: cfs[fieldCode] = new ServiceField.Text(); break;
											case CHAR: break;
											case CHECK: cfs[fieldCode] = new ServiceField.Check(codeField.getParams()); break;
											case RADIO: cfs[fieldCode] = new ServiceField.Radio(codeField.getParams()); break;
										}
										fieldCode++;
									}
								}
								
								ss = new ServiceSequence(null,7200,7200,dx.getDiagCode(),1,"S2NUNU","",
																		 time.toDateTime(),null, servStatus,therapist,pa.getFacility(),
																		 codeGroup,ServiceSequence.Progress.NOCHANGE,null,cfs,flags,
																		 true, true,0,0,0,0,0,0,0,
																		 ServiceDialog.TX_APP_NONE,0,0,0,null,null,location);
								s = new Service(_chart, ss);
								if (therapist != null)
									my.addService(s);
							}

							if (serviceCode3 != 0) {
								servStatus = ServiceSequence.Status.DRAFT;
								// The third service sits one hour before the previous one, with
								// the same fixed length and the same field handling.
								time.setHourOfDay(time.getHourOfDay()-1);
								codeGroup = _session.getCodeGroup(serviceCode3);
								codeFields = _session.getCodeFields(codeGroup, pa.getEffective().toLocalDate());
								cfs = new ServiceField[0];
								if (codeFields != null) {
									cfs = new ServiceField[codeFields.size()];
									if (codeFields.size() > 0)
										servStatus = ServiceSequence.Status.REJECTED;
									int fieldCode = 0;
									for (CodeField codeField : codeFields)
									{
										switch (codeField.getType()) {
											case TEXT: cfs[fieldCode] = new ServiceField.Text(); break;
											case CHAR: break;
											case CHECK: cfs[fieldCode] = new ServiceField.Check(codeField.getParams()); break;
											case RADIO: cfs[fieldCode] = new ServiceField.Radio(codeField.getParams()); break;
										}
										fieldCode++;
									}
								}
								
								ss = new ServiceSequence(null,7200,7200,dx.getDiagCode(),1,"S2NUNU","",
																		 time.toDateTime(),null, servStatus,therapist,pa.getFacility(),
																		 codeGroup,ServiceSequence.Progress.NOCHANGE,null,cfs,flags,
																		 true, true,0,0,0,0,0,0,0,
																		 ServiceDialog.TX_APP_NONE,0,0,0,null,null,location);
								s = new Service(_chart, ss);
								if (therapist != null)
									my.addService(s);
							}
							pa.setBilled(true);
						}
					}
				}
			}
		}
	}

	private void uncomplete()
	{
	    if (!_patEditor.checkSaved())
            return;

		final PriorAuth pa = getSelectedPA();
		// Only COMPLETED, SUBMITTED and PAUW requests can go back. pa.uncomplete returns null on
		// success, or a message explaining the refusal, which is shown instead.
		if (pa.getStatus() == PAStatus.COMPLETED || pa.getStatus() == PAStatus.SUBMITTED || pa.getStatus() == PAStatus.PAUW)
		{
			final String msg = pa.uncomplete(_session);
			if (msg == null)
			{
				// The row is refreshed and the buttons recomputed before the audit line is added.
				int row = _table.getSelectedRow();
				_tableModel.fireTableRowsUpdated(row,row);
				selectionChanged();
				final String comments = "Request Uncompleted By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
				pa.setSubmitComments(comments + pa.getSubmitComments());
			}
			else
				MsgDlg.showError(this, msg);
		}
		else
			MsgDlg.showError(this, "PA is not Completed, Submitted, or PAUW.");
	}

	/**
	 * Compares the TxServices implied by the PA's authorizations with those on the TxPlan, and
	 * returns whether they agree or the user accepts the difference. An authorization counts when
	 * a code payor for the same payor object, in effect on the PA's effective date, maps to the
	 * same code object; its TxService is then looked up for that payor, code and date.
	 */
	private boolean checkPAvsTxPlan(PriorAuth pa, TxPlan txPlan, boolean confirm) {
		//check against matching CodePayors...
		LocalDate effective = new LocalDate(pa.getEffective());
		final Set<TxService> txServices = txPlan.getTxServices();
		final Set<TxService> paServices = new HashSet<TxService>();
		for (final Authorization auth: pa.getAuths())
		{
			for (final CodePayor codePayor: _session.getCodePayors())
				if ((auth.getPayor() == codePayor.getPayor())&&(DateUtils.betweenClosed(effective,codePayor.getEffective(),codePayor.getExpires())))
				{
					final Code code = _session.getCode(codePayor.getCode());
					if (code != null && code == auth.getCode())
					{
						final TxService txService = _session.getTxService(codePayor.getPayor(), code, effective);
						// TxService id 1 is never counted for the PA, and id 16 is also added to
						// the set obtained from txPlan.getTxServices(), so id 16 alone never
						// causes a mismatch.
						if (txService.getId() != 1)
							paServices.add(txService);
						if (txService.getId() == 16)
							txServices.add(txService);
					}
				}
		}
		// A mismatch is tolerated when the PA maps to exactly one service and its level id is 19.
		if (!txServices.equals(paServices) && !(paServices.size() == 1 && pa.getPALevel().getId() == 19))
		{
			final Set<TxService> missingPA = new HashSet<TxService>(txServices);
			missingPA.removeAll(paServices);
			final Set<TxService> missingTxPlan = new HashSet<TxService>(paServices);
			missingTxPlan.removeAll(txServices);
			final StringBuffer s = new StringBuffer();
			if (missingPA.size() > 0)
				s.append("Services missing from PA: " + missingPA);
			if (missingTxPlan.size() > 0)
			{
				if (s.length() > 0)
					s.append("\n");
				s.append("Services missing from TxPlan: " + missingTxPlan);
 			}
			if (s.length() > 0)
			{
				// With confirm set, services that appear only on the PA can be accepted by the
				// user; anything missing from the PA is always an error. Example: plan {A, B} and
				// PA {A, C} gives {B} missing from the PA, so it is an error even when confirm is
				// true.
				if (confirm && missingPA.size() == 0)
				{
					s.append("\nIs this okay?");
					return JOptionPane.showConfirmDialog(this, s, "Mismatch Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
				}
				else
				{
					MsgDlg.showError(this, s);
					return false;
				}
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	private void preapprove()
	{
	    if (!_patEditor.checkSaved())
            return;

		final PriorAuth pa = getSelectedPA();
		// Requests not yet SUBMITTED or PAUW may be preapproved only on payors without the SUBMIT
		// flag. They are first submitted here by fax, and the method stops unless that submit
		// finishes.
		if (pa.getStatus() != PAStatus.SUBMITTED && pa.getStatus() != PAStatus.PAUW)
		{
			FacilityPayorSet fps = pa.getFacilityPayorSet(_session, pa.getMainPayor());
			if (fps.getPAFlags().get(FacilityPayorSet.PAFlags.SUBMIT.getId())) {
				MsgDlg.showError(this, "PriorAuth must be Submitted or PAUW.");
				return;
			} else {
				_submitDone = false;
				submit(false);
				if (!_submitDone)
					return;
			}

			// Expiry is the effective date plus the duration minus one day, with the field 'M' for
			// months or 'D' for days; any other field leaves it null. Example: 6 months from the
			// 15th gives the 14th six months later, and 30 days from day 1 gives day 30. First
			// contact requests expire on their effective day.
			LocalDate expires = null;
			LocalDate effective = pa.getEffective().toLocalDate();
			if (pa.getDuration().getField().equals("M")) {
				expires = effective.plusMonths(pa.getDuration().getAmount()).minusDays(1);
			} else if (pa.getDuration().getField().equals("D")) {
				expires = effective.plusDays(pa.getDuration().getAmount()).minusDays(1);
			}

			if (pa.getPAType() == PAType.FIRSTCONTACT) //set expires to same day
				expires = effective;

			pa.setExpires(expires);
			// Only REQUESTED authorizations are approved here, with the proposed amount granted
			// and a placeholder PA number. These changes are made directly on the table's PA.
			for (Authorization auth: pa.getAuths())
			{
				if (auth.getStatus() == Authorization.AuthStatus.REQUESTED) {
					auth.setUserWait(true);
					auth.setEffective(effective);
					auth.setExpires(expires);
					auth.setGranted(auth.getProposed());
					auth.setStatus(Authorization.AuthStatus.APPROVED);
					auth.setPANumber("---n/a---");
				}
			}
		}
		// From here on the work is done on a clone, pa2, with approved copies of the
		// authorizations and PREAPPROVED status, so the table's PA changes only through set after
		// the dialog is confirmed.
		List<Authorization> a2 = new ArrayList<Authorization>(10);
		List<Authorization> copies = Authorization.copy(pa.getAuths(), null);
		for (Authorization auth: copies)
		{
			if (auth.getStatus() == Authorization.AuthStatus.REQUESTED) {
				auth.setGranted(auth.getProposed());
				auth.setUserWait(true);
				auth.setStatus(Authorization.AuthStatus.APPROVED);
			}
			a2.add(auth);
		}
		final PriorAuth pa2 = clonePA(pa, a2);
		pa2.setStatus(PAStatus.PREAPPROVED);
		final String comments = "Request Preapproved By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
		// The comment is built from the table PA's submit comments and stored on the clone.
		pa2.setSubmitComments(comments + pa.getSubmitComments());

		// For modifications, reconsiderations and responses, each new authorization with an empty
		// PA number takes the grant, PA number, dates and status from the original PA's
		// authorization for the same payor. The clone's expiry is pushed out when that
		// authorization ends after the original PA's expiry.
		if (pa2.getPAType() == PAType.MODIFICATION||pa2.getPAType() == PAType.RECONSIDERATION||pa2.getPAType() == PAType.RESPONSE)
		{
			LocalDate parentOrigExpires = pa2.getOriginalPA().getExpires();
			for (Authorization auth2 : pa2.getAuths())
			{
				for (Authorization auth : pa2.getOriginalPA().getAuths())					
				{
					if ((auth.getPayor() == auth2.getPayor())&& !(auth2.getPANumber() == null) && !(auth.getPANumber() == null))
					{	if (auth2.getPANumber().length() == 0)
					{
						auth2.setGranted(auth2.getProposed());
						auth2.setUserWait(true);
						auth2.setPANumber(auth.getPANumber());
						auth2.setEffective(auth.getEffective());
						auth2.setExpires(auth.getExpires());
						auth2.setStatus(auth.getStatus());
						if (auth.getExpires() != null && auth.getExpires().isAfter(parentOrigExpires)) {
							pa2.setExpires(auth.getExpires());
						}
					}
					}
				}
			}
			_tableModel.fireTableDataChanged();
		}

		// If this dialog is cancelled nothing more happens; an earlier submit and the
		// authorization changes made for non-submit payors remain on the table's PA.
		if (showDialog(getTLA(), _io, _session, _chart, _patEditor, pa2))
		{
			final int row = _table.getSelectedRow();
			// For types other than preauth and first contact, the services must match the newest
			// TxPlan for the main payor. A refused mismatch sets the table's PA back to SUBMITTED
			// and stops.
			if (pa.getPAType()!=PAType.PREAUTH && pa.getPAType()!=PAType.FIRSTCONTACT)
			{
				TxPlan txPlan = _chart.getMaxTxPlanForPayor(pa2.getMainPayor());
				if (!checkPAvsTxPlan(pa2, txPlan, true))
				{
					pa.setStatus(PAStatus.SUBMITTED);
					_tableModel.fireTableRowsUpdated(row,row);
					return;
				}
				pa.setTxPlanAuth(txPlan.getId());
			}

			set(pa, pa2, pa2.getAuths());
			// After pa2 is copied into the table's PA, a modification-type request marks its
			// original PA DEFUNCT.
			doPrevDefunct(_tableModel, row, pa2);
			selectionChanged();
		}
	}

	/**
	 * For modification, reconsideration and response types, the original PA becomes DEFUNCT and
	 * stops needing an extension, and the whole table refreshes because that other row changed
	 * too; other types refresh only the given row.
	 */
	private static void doPrevDefunct(TableObjectModel model, int row, PriorAuth pa)
	{
		if (pa.getPAType() == PAType.MODIFICATION||pa.getPAType()==PAType.RECONSIDERATION||pa.getPAType()==PAType.RESPONSE) {
			pa.getOriginalPA().setStatus(PAStatus.DEFUNCT);
			pa.getOriginalPA().setNeedsExtension(false);
			model.fireTableDataChanged();
		}
		else
			model.fireTableRowsUpdated(row,row);
	}

	private void finalizePA()
	{
	    if (!_patEditor.checkSaved())
            return;

		final PriorAuth pa = getSelectedPA();
		// signRequired is true for main payor ids 164, 176, 182 and 101. It only decides whether
		// the non-submit path adds a finalized audit line.
		boolean signRequired = pa.getMainPayor().getId() == 164 || pa.getMainPayor().getId() == 176
							|| pa.getMainPayor().getId() == 182 || pa.getMainPayor().getId() == 101;
		final int row = _table.getSelectedRow();
		final List<TxPlan> txPlans = _chart.getTxPlans();
		
		// The PA is pointed at the last TxPlan in the chart's list, whatever that plan's payor.
		if (txPlans != null && txPlans.size() > 0)
			pa.setTxPlanAuth(txPlans.get(txPlans.size()-1).getId());
		
		Object obj = null;
		// The superseded preauth is looked up before the status changes, so that its expiry can be
		// shortened below.
		PriorAuth supersededPA = _chart.findPreAuth(_tableModel.getList(), pa.getFacility(), pa.getEffective());
		FacilityPayorSet fps = pa.getFacilityPayorSet(_session, pa.getMainPayor());

		// Payors without the SUBMIT flag finalize through capture; a request that was COMPLETED
		// also gets its expiry computed and every authorization approved in full, as in
		// preapprove. Payors with SUBMIT, or with a null flag set, just have the status set to
		// FINAL, without capture.
		if (fps.getPAFlags() != null && !fps.getPAFlags().get(FacilityPayorSet.PAFlags.SUBMIT.getId())) {//don't auto-submit, finalizing directly
			PAStatus oldStatus = pa.getStatus();
			if (capture(pa, PAStatus.FINAL)) {
				if (oldStatus.equals(PAStatus.COMPLETED)) {
					LocalDate expires = null;
					LocalDate effective = null;
					if (pa.getPAType() == PAType.FIRSTCONTACT) {
						effective = pa.getEffective().toLocalDate();
						expires = pa.getEffective().toLocalDate();
					} else {
						effective = pa.getEffective().toLocalDate();
						if (pa.getDuration().getField().equals("M")) {
							expires = effective.plusMonths(pa.getDuration().getAmount()).minusDays(1);
						} else if (pa.getDuration().getField().equals("D")) {
							expires = effective.plusDays(pa.getDuration().getAmount()).minusDays(1);
						}
					}
					pa.setExpires(expires);

					for (Authorization auth : pa.getAuths()) {
						auth.setUserWait(true);
						auth.setEffective(effective);
						auth.setExpires(expires);
						auth.setGranted(auth.getProposed());
						auth.setStatus(Authorization.AuthStatus.APPROVED);
						auth.setPANumber("---n/a---");
					}
				}
				doPrevDefunct(_tableModel, row, pa);
				if (signRequired) {
					final String comments = "Request Finalized By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
					pa.setSubmitComments(comments + pa.getSubmitComments());
				}
			}
			else
				return;
		} else {//regular course of action
			pa.setStatus(PAStatus.FINAL);
			final String comments = "Request Finalized By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
			pa.setSubmitComments(comments + pa.getSubmitComments());
		}
		
		// Only a preauth with a lower id than this PA is shortened. Its window is 90 days from its
		// own effective date. A first contact starting inside that window ends the preauth the day
		// before it starts; otherwise the preauth is cut to two days after this PA's computed
		// effective date, when that is sooner. Example: a preauth effective on day 10 has a window
		// to day 100, and a PA computed as effective on day 50 cuts it to day 52.
		if (supersededPA != null && supersededPA.getId() < pa.getId()) {
			LocalDate curExpiresPlusDays = supersededPA.getEffective().toLocalDate().plusDays(90);
			LocalDate paExpiresPlusDays = pa.computeEffective().toLocalDate().plusDays(2);
			if (pa.getPAType() == PAType.FIRSTCONTACT && curExpiresPlusDays.isAfter(pa.getEffective().toLocalDate()))
				supersededPA.setExpires(pa.getEffective().toLocalDate().minusDays(1));
			else if (curExpiresPlusDays.isAfter(paExpiresPlusDays))
				supersededPA.setExpires(paExpiresPlusDays);
		}
		_tableModel.fireTableRowsUpdated(row,row);
		selectionChanged();

		final Patient patient = _chart.getPatient();
		// When the payor set warns about or requires a full chart but the patient does not yet
		// require one, the user may turn it on for future requests.
		if (patient.getFullChart() != Patient.FullChart.REQUIRED && pa.getPAType()!=PAType.PREAUTH && pa.getPAType()!=PAType.FIRSTCONTACT &&
				(fps.getFullChart() == Patient.FullChart.WARNING || fps.getFullChart() == Patient.FullChart.REQUIRED)) {
			if (JOptionPane.showConfirmDialog(this, "This patient does not currently require that all\n" +
													"information be entered before completing a prior\n" +
													"authorization request. Do you want to require a full\n" +
													"chart for the next prior authorization request?",
							 "Require Full Chart?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
				patient.setFullChart(Patient.FullChart.REQUIRED);
		}

		// The patient is saved here directly, outside apply, whenever anything has made it dirty;
		// a save error is shown, not thrown.
		if (patient.isDirty())
			try {
				patient.save(_session, _io.getComm());
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
	}

	//callbacks...
	public boolean hasChanges() throws Exception
	{
		// Detects changes by comparing the table list with fresh clones of the originals, sorted
		// the same way, so list equality depends on PriorAuth.equals. Any dirty PA, a queued chart
		// review, or changes in the extras editor also count.
		final List orig = clonePAs(_origPAList);
		Collections.sort(orig, new IdUtils.OrderByIdRev());
		boolean isdirty = false;
		for (final PriorAuth pa: _tableModel.getList())
			isdirty |= pa.isDirty();
		return !(_tableModel.getList().equals(orig)) || _newReviews != null || isdirty || _extraEditor.hasChanges();
	}

	public void revert()
	{
		System.err.println("PriorAuthEditor is reverting...");

		// The extras editor is reverted first. Grants are cleared on the current PAs, the table
		// then receives clones of a fresh clone list, and grants are cleared on those too.
		_extraEditor.revert();
		final List orig = clonePAs(_origPAList);
		Collections.sort(orig, new IdUtils.OrderByIdRev());

		for (final PriorAuth pa: _tableModel.getList())
			pa.setNewAuthUsageGrants(null);
		_tableModel.setList(clonePAs(orig));

		for (final PriorAuth pa: _tableModel.getList())
			pa.setNewAuthUsageGrants(null);
		_newReviews = null;

		selectionChanged();
	}

	public void apply() throws Exception
	{
		if (hasChanges())
		{
			// The chart's own list is refilled with the table's objects, so the table and the
			// chart share PA instances until checkValues re-clones them.
			_origPAList.clear();
			_origPAList.addAll(_tableModel.getList());
			Collections.sort(_origPAList, new IdUtils.OrderByIdRev());

			_justDidApply = true;

			// Queued reviews are attached to the chart's review info for their PA. It throws if
			// that info already has an open review or QA; the list update above has already
			// happened by then.
			if (_newReviews != null)
			{
				ChartReview.Info info = _chart.getReviewInfo();
				info.setPriorAuth(_newReviewsPA);
				info._map.put(_newReviewsPA, _newReviews);

				if (info._uncompletedReviews.size() != 0)
					throw new Exception("Reviewing already: please tell Northwind");
				if (info._uncompletedQA != null)
					throw new Exception("Reviewing already #2: please tell Northwind");

				for (ChartReview review: _newReviews)
					info._uncompletedReviews.put(review.getTherapist(), review);

				_newReviews = null;
				_newReviewsPA = null;
			}
		}
		// The extras editor applies even when this panel has no changes of its own.
		_extraEditor.apply();
	}

	public void changeClient()
	{
	}

	public void runReport(ReportStruct.ReportType type, Query query)
	{
	}

	public JComponent getComponent()
	{
		return this;
	}

	public boolean isEditable()
	{
		return _rw;
	}

	public Object checkValues()
	{
		return checkValues(false);
	}

	public Object checkValues(boolean quiet)
	{
		// Never reports an error. Its only job is the re-clone after apply: the table gets new
		// clones of the applied list, so later edits again differ from _origPAList.
		if (_justDidApply)
		{
		    final List orig = clonePAs(_origPAList);
		    Collections.sort(orig, new IdUtils.OrderByIdRev());

			_tableModel.setList(orig);
			_justDidApply = false;
		}
		return null;
	}

	public boolean clobberCheck(boolean quiet)
	{
		// Returns true when quiet, or when there is nothing to lose; otherwise it asks whether to
		// discard changes. An exception from hasChanges is printed, and the panel is then treated
		// as dirty.
		if (quiet)
			return true;

		Object o = this.checkValues();
		boolean dirty = true;

		if (o == null)
			try	{ dirty = hasChanges(); } catch(Exception e) { e.printStackTrace(); }
		if (o == null && !dirty)
			return true;

		return (JOptionPane.showConfirmDialog(this, (o == null ? "" : "Error: " + o.toString() + "\n") + "Discard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
	}


	/*** Utilities: ***/

	private Frame getTLA()
	{
		// Dialogs are parented to the enclosing window; the cast expects that ancestor to be a
		// Frame.
		return (Frame)getTopLevelAncestor();
	}

	private PriorAuth newPA(PriorAuth pa)
	{
		// newPA and clonePA both go through the PriorAuth(pa, auths) constructor, and clonePAs
		// relies on the same path to build the working copies.
		return new PriorAuth(pa, pa.getAuths());
	}
	private void set(PriorAuth paOrig, PriorAuth pa, List<Authorization> paList)
	{
		paOrig.set(pa, paList);
	}

	private PriorAuth clonePA(PriorAuth pa, List<Authorization> paList)
	{
		return new PriorAuth(pa, paList);
	}

	private void printPlanSum()
	{
		final PriorAuth pa = getSelectedPA();
		// REVIEW and PROPOSED requests are recaptured with their current status first, so the
		// printout reflects the chart's latest tabs, and a failed capture skips printing. Other
		// statuses print what was captured earlier.
		if ((pa.getStatus() != PAStatus.REVIEW && pa.getStatus() != PAStatus.PROPOSED) || capture(pa, pa.getStatus()))
		{
			try {
				PrintTxPlanSummary.print(this, _session, _chart, pa, false);
			}
			catch (Exception e)	{
				MsgDlg.showException(this, e);
			}
		}
	}

	private void printReqSum()
	{
		final PriorAuth pa = getSelectedPA();
		// Same recapture rule as printPlanSum; passing true selects the request summary.
		if ((pa.getStatus() != PAStatus.REVIEW && pa.getStatus() != PAStatus.PROPOSED) || capture(pa, pa.getStatus()))
		{
			try {
				PrintTxPlanSummary.print(this, _session, _chart, pa, true);
			}
			catch (Exception e)	{
				MsgDlg.showException(this, e);
			}
		}
	}

	private void printReq()
	{
		final PriorAuth pa = getSelectedPA();
		// Same recapture rule; prints the full request.
		if ((pa.getStatus() != PAStatus.REVIEW && pa.getStatus() != PAStatus.PROPOSED) || capture(pa, pa.getStatus()))
		{
			try {
				PrintRequest.print(this, _session, _chart, pa);
			}
			catch (Exception e)	{
				MsgDlg.showException(this, e);
			}
		}
	}

	private void printPlan()
	{
		final PriorAuth pa = getSelectedPA();
		// Same recapture rule. After the plan prints, a dated Printed By line followed by the
		// existing submit comments is stored through PriorAuthTransaction.addComment.
		if ((pa.getStatus() != PAStatus.REVIEW && pa.getStatus() != PAStatus.PROPOSED) || capture(pa, pa.getStatus()))
		{
			try {
				PrintPriorAuth.print(this, _session, _chart, pa);
				final String comments = "Printed By " + _session.toString() + " On " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments();
				PriorAuthTransaction.addComment(_session, pa, comments, _io);
			}
			catch (Exception e)	{
				MsgDlg.showException(this, e);
			}
		}
	}

    private void printLOT() {
        // Each letter action requires a primary payor set that is valid today before it opens its
        // dialog.
        if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return;
        }
        //Show the letter of termination dialog
        LOTDialog.showDialog(this, _io, _session, _chart.getPatient(), null);
    }
    
    private void createLOC() {
        if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return;
        }
        //Show the letter of collaboration dialog for the current treatment plan
		PriorAuth selPA = null;
		// Scans the chart's PAs, not the table's working copies, for unexpired initial,
		// modification or extension requests with an effective date. The last match in list order
		// is the one used.
		for (PriorAuth pa : _chart.getPAs()) {
			boolean isExpired = pa.getExpires() != null && (new LocalDate().isAfter(pa.getExpires()));
			if (!isExpired && (pa.getPAType() == PAType.INITIAL || pa.getPAType() == PAType.MODIFICATION || pa.getPAType() == PAType.EXTENSION)) {
				if (pa.getEffective() != null && (new LocalDate().isAfter(pa.getEffective().toLocalDate())
						|| new LocalDate().isBefore(pa.getEffective().toLocalDate().plusDays(16)))) {
					selPA = pa;
				}
			}
		}
		if (selPA != null) {
			LOCDialog.showDialog(this, _io, _session, _chart.getPatient(), null, selPA);
		} else {
			MsgDlg.showError(this, "Milan could not find a current valid treatment plan on which to propose collaboration.", "Error");
		}
    }
        
        
    private void contestOrCourtesy() {
		if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return;
        }
		PATermDialog.showDialog(this, _io, _session, _chart.getPatient(), null);

    }

	private boolean showDialog(Component parent, MilanIO io, Session session, Chart chart, ChartPanel pp, PriorAuth pa)
	{
		// Both overloads return true when the request dialog is confirmed; the second one also
		// passes the chart's services.
		return PriorAuthDialog.showDlg(parent, io, session, chart, pp, pa);
	}
	private boolean showDialog(Component parent, MilanIO io, Session session, Chart chart, ChartPanel pp, PriorAuth pa,
							   List<Service> services)
	{
		return PriorAuthDialog.showDlg(parent, io, session, chart, pp, pa, services);
	}

	/**
	 * Checks the PA's level against the CAR/ASI criteria and returns true only when completion may
	 * go on. Whenever it changes the level itself, it returns false so that the user saves first.
	 * REVIEW requests skip the check.
	 */
	private boolean validate(PriorAuth pa) {
		PriorAuth newpa = pa;
		if (newpa.getStatus() != PAStatus.REVIEW) { // don't check during chart review
			PALevel oldLevel = newpa.getPALevel();
			PALevel newLevel = PALevel.calcBestLevel(_session, newpa, _chart, newpa.getProgramType());

			// With no level set, the best calculated level is applied automatically; if none can
			// be found, the user must pick one.
			if (oldLevel == null || oldLevel == PALevel.NOTSET(_session)) {
				if (newLevel != null && newLevel != PALevel.NOTSET(_session)) {
					newpa.setLevel(newLevel);//change level automatically
					MsgDlg.showWarning(this, "Level was automatically set to '" + newLevel + "'. Please review and save before completing.", "Review Automatic Level Changed");
					return false;
				} else {
					MsgDlg.showError(this, "Unable to determine best Level, please set the Level and save.", "No valid Level set.");
					return false;
				}
			} else if (!oldLevel.criteriaMatches(newpa, _chart)) {//old level doesn't meet new criteria; notify admin
				// A level that fails its criteria can be kept only by an ADMIN. The admin may also
				// switch to the calculated level, which again stops so the change can be saved.
				if (_session.hasPerm(Session.Perm.ADMIN)) {
					int option = JOptionPane.showConfirmDialog(this, "Level '" + oldLevel + "' does not appear to meet the CAR/ASI criteria. " +
																	"Are you sure you want to submit the PA with this Level?",
																"Inappropriate Level chosen for PA.", JOptionPane.YES_NO_CANCEL_OPTION);
					if (option == JOptionPane.NO_OPTION || option == JOptionPane.CANCEL_OPTION)
						return false;
					else if (newLevel != null && newLevel != PALevel.NOTSET(_session)) {
						if (JOptionPane.showConfirmDialog(this, "Would you like  to automatically set the Level to '" + newLevel + "'?",
																"Change Level", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							newpa.setLevel(newLevel);
							MsgDlg.showInfo(this, "Level Changed, please review and save");
							return false;
						}
					}
				} else {
					MsgDlg.showError(this, "CAR/ASI scores do not meet the criteria for the level you have chosen.", "Inappropriate Level chosen for PA");
					return false;
				}
			} else {//old level does meet new criteria; prompt to see if "best" level should be applied instead
				// Compares level ids 1 to 4. When the current level meets its criteria but a
				// higher one would also qualify, the user is asked whether to keep it: Cancel
				// stops, Yes keeps it, and No offers the calculated level, where a further No also
				// stops.
				PALevel levelII = null;
				PALevel levelIII = null;
				PALevel levelIV = null;
				for (PALevel pl : _session.getPALevels()) {
					if (pl.getId()==2)
						levelII = pl;
					if (pl.getId()==3)
						levelIII = pl;
					if (pl.getId()==4)
						levelIV = pl;
				}
				boolean isMCBH = false;
				boolean isInFamilyLter = false;
				boolean isSevenOneFour = false;
				
				boolean ltrIIavailable = levelII != null && levelII.criteriaMatches(newpa, _chart);
				boolean ltrIIIavailable = levelIII != null && levelIII.criteriaMatches(newpa, _chart);
				boolean ltrIVavailable = levelIV != null && levelIV.criteriaMatches(newpa, _chart);	
				// Example: at level 1 with only level III qualifying, the prompt lists only Level
				// III; at level 3 only level IV triggers a prompt.
				if (oldLevel.getId()==1) {
					if (ltrIVavailable || ltrIIIavailable || ltrIIavailable) {
						int option = JOptionPane.showConfirmDialog(this, "Are you sure you want to continue with only Level I selected? " +
									(ltrIIavailable ? "Level II is available, " : "") +
									(ltrIIIavailable ? "Level III is available, " : "") +
									(ltrIVavailable ? "Level IV is available, " : ""),
								"Highest level not selected", JOptionPane.YES_NO_CANCEL_OPTION);
						if (option == JOptionPane.CANCEL_OPTION)
							return false;
						if (option == JOptionPane.NO_OPTION) {
							option = JOptionPane.showConfirmDialog(this, "Would you like to update the level to '" + newLevel + "'?", "Update Level?", JOptionPane.YES_NO_OPTION);
							if (option == JOptionPane.NO_OPTION)
								return false;
							else if (option == JOptionPane.YES_OPTION) {
								newpa.setLevel(newLevel);
								MsgDlg.showInfo(this, "Level Changed, please review and save");
								return false;
							}
						}
					}
				}
				if (oldLevel.getId()==2) {
					if (ltrIVavailable || ltrIIIavailable) {
						int option = JOptionPane.showConfirmDialog(this, "Are you sure you want to continue with only Level II selected? " +
									(ltrIIIavailable ? "Level III is available, " : "") +
									(ltrIVavailable ? "Level IV is available, " : ""),
								"Highest level not selected", JOptionPane.YES_NO_CANCEL_OPTION);
						if (option == JOptionPane.CANCEL_OPTION)
							return false;
						if (option == JOptionPane.NO_OPTION) {
							option = JOptionPane.showConfirmDialog(this, "Would you like to update the level to '" + newLevel + "'?", "Update Level?", JOptionPane.YES_NO_OPTION);
							if (option == JOptionPane.NO_OPTION)
								return false;
							else if (option == JOptionPane.YES_OPTION) {
								newpa.setLevel(newLevel);
								MsgDlg.showInfo(this, "Level Changed, please review and save");
								return false;
							}
						}
					}
				}
				if (oldLevel.getId()==3) {
					if (ltrIVavailable) {
						int option = JOptionPane.showConfirmDialog(this, "Are you sure you want to continue with only Level III selected? " +
									(ltrIVavailable ? "Level IV is available" : ""),
								"Highest Level not selected", JOptionPane.YES_NO_CANCEL_OPTION);
						if (option == JOptionPane.CANCEL_OPTION)
							return false;
						if (option == JOptionPane.NO_OPTION) {
							option = JOptionPane.showConfirmDialog(this, "Would you like to update the level to '" + newLevel + "'?", "Update Level?", JOptionPane.YES_NO_OPTION);
							if (option == JOptionPane.NO_OPTION)
								return false;
							else if (option == JOptionPane.YES_OPTION) {
								newpa.setLevel(newLevel);
								MsgDlg.showInfo(this, "Level Changed, please review and save");
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	private Object validatePA(PriorAuth pa2) {
		// Returns null when the PA is valid, otherwise the error that complete shows.
		return pa2.validate(_session, _chart.getPatient());
	}

	private void printNotes() {

		if (!_patEditor.checkSaved())
            return;
		PriorAuth pa = getSelectedPA();

		// Acts only with a selected PA; selectionChanged enables this button only for final PAs
		// when _rw is true.
		if (pa != null) {
			try {
				LocalDate effectiveDate = pa.getEffective().toLocalDate();
				PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
				PrintService ps = PrintSetup.show(this, aset);
				boolean toPDF = false;
				List allForms = new ArrayList();
				// A Destination attribute from the print setup means output goes to a file, so the
				// forms are collected and written as one PDF at the end instead of being printed
				// one at a time.
				if (aset.containsKey(Destination.class))
					toPDF = true;
				// With no print service returned, no forms are generated.
				if (ps != null) {
					for(Authorization auth : pa.getAuths()) {
						// Only authorizations whose code has the REQ_AUTH flag produce notes. Each
						// needs exactly one code group that the therapist holds on the effective
						// date; zero or several groups give an error, and that authorization is
						// skipped.
						if (auth.getCode().getFlag(Code.Flags.REQ_AUTH)) {
							Therapist therapist = auth.getCurrTherapist();
							List<Lookup> selectedUnits = new ArrayList<Lookup>();//unitgroups
							LocalDate birthdate = _chart.getPatient().getDoB();
							for (Lookup servUnit : _session.getCodeGroups(auth.getCode(), auth.getPayor(), effectiveDate, birthdate, false)) {
								if (servUnit != null && (selectedUnits.indexOf(servUnit) < 0 ) && _session.hasCodeGroup(therapist.getId(), servUnit.getId(), effectiveDate)) {
									selectedUnits.add(servUnit);
								}
							}
							if (selectedUnits.size() == 0)
								MsgDlg.showError(this, "Invalid service: " + auth.getCode() + ".\nPlease contact Northwind.");
							else if (selectedUnits.size() > 1)
								MsgDlg.showError(this, "Multiple services found for " + auth.getCode() + ".\nPlease contact Northwind.");
							else {	//create notes
								Lookup unitGroup = selectedUnits.get(0);
								Facility noteFacility = pa.getFacility();
								// The TxService for the payor, code and date is passed to the form
								// together with the granted amount and the PA's TxPlan id.
								TxService best = _session.getTxService(auth.getPayor(), auth.getCode(), effectiveDate);
								if (toPDF) {
									allForms.addAll(PrintServiceForm.createForm(effectiveDate, auth.getCurrTherapist(), noteFacility, unitGroup, 
																				pa.getTxPlanAuth(), auth.getGranted(), pa, best, _session, _chart, _io, ps, aset));
								} else {
									PrintServiceForm.printForms(effectiveDate, auth.getCurrTherapist(), noteFacility, unitGroup, 
																pa.getTxPlanAuth(), auth.getGranted(), pa, best, _session, _chart, _io, ps, aset);
								}
							}
						}
					}
				}
				// The PDF is written once, after all authorizations, and only when at least one
				// form was collected.
				if (toPDF) {
					if (allForms.size() > 0)
						PrintToPDF.pageablesToPDF(this, allForms);
				}
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
		}
	}

	private void makePreAuth() {
        PatientPayorSet pps = _session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate());
        if (pps == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return;
        }
        Payor payor = pps.getPayor();
        LocalDate today = new LocalDate();
        LocalDate effective = new LocalDate();

		// noActivePreAuth is true when no preauth in the table is effective within the past year.
		boolean noActivePreAuth = !checkForPreAuth(new DateTime(_session.getUserCustomTZ().getZone()).minusYears(1));
		boolean hasActivePlan = false;
		for (PriorAuth pa : _origPAList) {
			// hasActivePlan is true when any original PA of any type was effective within the past
			// year, by the same plus-one-year test that makeNew uses.
			if (!pa.getEffective().toLocalDate().plusYears(1).isBefore(effective) && pa.getPAType()!= null) { // active plan
				hasActivePlan = true;
			}
		}
		// && binds tighter than ||, so the confirmation is asked unless there is both no recent
		// preauth and no recent plan; only Yes goes ahead.
		if (noActivePreAuth && !hasActivePlan || JOptionPane.showConfirmDialog(this, "This patient already has a valid TxPlan on file within the\n" +
														 "last year.  Are you sure you want to add another one?", "Add another preauth?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {

			String comments = "Request created upon demand by " + _session.toString() + " on " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
			PriorAuth pa2 = null;
			String exMsg = null;
			try {
				// getLatest builds the preauth from the chart's latest data. A null result means
				// basic or residence data was missing, and any exception's message is added to
				// that error.
				pa2 = PriorAuthTransaction.getLatest(payor, _session, _chart, getNewSequence(), PAType.PREAUTH, 21, comments, _io);
			}
			catch (Exception e) {
				e.printStackTrace();
				exMsg = e.getMessage();
			}

			if (pa2==null) {//user needs to provide missing basic/residency info
				MsgDlg.showError(this, "Could not generate new preauth request...  Have you completed the Basic and Residence tabs?" + (exMsg==null?"\n":("\n" + "Additional error info: " + exMsg)));

			} else if (pa2.getMainPayor() == null) {//no payor(s) in system match filter
				MsgDlg.showError(this, "PreAuth creation failed; could not find a valid payor.");
			} else {
				payor = pa2.getMainPayor();
				// Payor id 102 goes ahead without a prompt; any other priority payor needs
				// explicit confirmation.
				if (payor.getId() != 102
					&&JOptionPane.showConfirmDialog(this, "The priority payor is not Medicaid.  Are you \n" +
														  "sure you want to create a preauth request?",
														  "Make preauth?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}

				// The Basic1 and residence records carried by the new PA must both validate before
				// it is marked manual and added to the table.
				Object errMsg = pa2.getBasic1().validate(payor.getId(),false,true,true,_chart.getPatient());
				if (errMsg!=null)
				    MsgDlg.showError(this, "Basic tab incomplete: " + errMsg.toString());
				else
				{
					Object errMsg2 = pa2.getResidence().validate(false,payor.getId());
					if (errMsg2!=null)
					    MsgDlg.showError(this, "Residence tab incomplete: " + errMsg2.toString());
					else
					{
						pa2.setManualPreAuth();
						List paList = _tableModel.getList();
						paList.add(pa2);
						Collections.sort(paList, new IdUtils.OrderByIdRev());
						_tableModel.setList(paList);
					}
				}
			}
		}
	}
   public void make27()
	{
		// With a preauth effective within the last 90 days, the user must confirm first, since
		// finalizing a first contact shortens that preauth.
		if (checkForPreAuth(new DateTime(_session.getUserCustomTZ().getZone()).minusDays(90)) &&
				JOptionPane.showConfirmDialog (this, "This patient has a currently active preauth on file.  A finalized CDC 27 will create a DH519 bundle and\n" +
								"end the authorization period for the current preauth.  Are you sure you want to add the CDC 27?", "Add CDC 27?",
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;//do the yes/no
		String comments = "DH519 created upon demand by " + _session.toString() + " on " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
		PriorAuth pa2 = null;
		try {
			// Builds a first contact request from the latest chart data. An exception is only
			// printed and then shows up as the generic missing-data error.
			pa2 = PriorAuthTransaction.getLatest(_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()).getPayor(), _session, _chart, getNewSequence(), PAType.FIRSTCONTACT, 27, comments, _io);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (pa2==null) {//user needs to provide missing basic/residency info
			MsgDlg.showError(this, "Could not generate new DH519 request...  Have you completed the Basic and Residence tabs?");
		} else if (pa2.getMainPayor() == null) {//no DH519 payor(s) in system
			MsgDlg.showError(this, "DH519 creation failed; could not find a valid payor.");
		} else {
			// Marked dirty so that hasChanges reports it and apply keeps it.
			pa2.setDirty();
			List paList = _tableModel.getList();
			paList.add(pa2);
			Collections.sort(paList, new IdUtils.OrderByIdRev());
			_tableModel.setList(paList);
		}
	}

    public void makeSpecialCDC() {

        if (JOptionPane.showConfirmDialog(this, "This action will create a new CDC based upon the latest information currently in the chart." +
                "\n\nIF YOU UNSURE WHAT IS THERE, \nPLEASE CLICK Draft TxPlan AND DO ANY UPDATES FIRST." +
                "\n\nDo you wish to proceed?", "Create special CDC?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            Map<Integer, String> map = new HashMap<Integer,String>();
            map.put(0, "Create CDC-Only for DMH contract compliance");
            map.put(1, "Health home opt-out");
            map.put(2, "Health home opt-in (edit existing PA)");
            map.put(3, "Mobile Crisis PA");
            // The dialog returns the chosen map key; any value outside 0 to 3 does nothing
            // further.
            int option = CDCTypeDialog.show(this, _session, map);

            // hasRecentCDC looks back 181 days and also collects the linked PAs, while
            // hasCurrentCDC looks back one year. Both count only extras whose transaction starts
            // with 23 or 42 and that are linked to a PA.
            boolean hasRecentCDC = false;
            boolean hasCurrentCDC = false;
            List<PriorAuth> cdcPAs = new ArrayList<PriorAuth>();
            for (PAExtra extra : _chart.getPAExtras()) {
                String newTransaction = extra.getTransaction().substring(0, 2);
                if (extra.getDate().isAfter(new DateTime().minusDays(181))) {
                    if ((newTransaction.equals("23")|| newTransaction.equals("42")) && (extra.getPriorAuth() != null)) {
                        hasRecentCDC = true;
                        cdcPAs.add(extra.getPriorAuth());
                    }
                }
                if (extra.getDate().isAfter(new DateTime().minusYears(1))) {
                    if ((newTransaction.equals("23")|| newTransaction.equals("42")) && (extra.getPriorAuth() != null)) {
                        hasCurrentCDC = true;
                    }
                }
            }
            
            if (option == 0) {
                int lastOption = JOptionPane.showOptionDialog(this, "How would you like to proceed?\n\n(No bundle will be created with this CDC;\n if you need DMH Services\n use the normal extension process)", "Create CDC-Only Request?",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                        new String[]{"Create Initial", "Create Extension", "Cancel"}, "Cancel");
                // Option 0 sends a CDC-only 23 or 42 directly; Cancel, or closing the choice, does
                // nothing.
                if (lastOption == 0) { // initial
                    restx(23);
                } else if (lastOption == 1) { //extension
                    restx(42);
                }
            
            } else if (option == 1) {
                // Opt-out and opt-in both need a 23 or 42 within 181 days; opt-in edits the newest
                // PA linked to one of them.
                if (!hasRecentCDC) {
                    MsgDlg.showError(this, "A current CDC episode (23 or 42) is not on file; you must" +
                                     "\nhave one on file at DMH to opt out of health home." +
                                     "\nPlease perform an Initial or Extension and select a secondary" +
                                     "\nreferral of \"Health Home Opt Out\" on the Basic tab, then submit as usual." +
                                     "\n\n(A CDC 41 cannot be performed in the absence of a 23 or 42 on file at DMH)");
                    return;
                }
                healthHomeOptOut(41);

            } else if (option == 2) {
                if (!hasRecentCDC) {
                    MsgDlg.showError(this, "A current CDC episode (23 or 42) is not on file; you\n" +
                                     "must have one on file at DMH to use health home services.\n" +
                                     "Please perform an Initial or Extension and select\n" +
                                     "a secondary referral of \"Health Home Opt In\" on the\n" +
                                     "Basic tab (moderate or high intensity), then submit as usual." +
                                     "\n\n");
                    return;
                }
                healthHomeOptIn(cdcPAs);

            } else if (option == 3) {
                // Mobile crisis accepts a 23 or 42 from the whole past year.
                if (!hasCurrentCDC) {
                    MsgDlg.showError(this, "A current CDC episode (23 or 42) is not on file within the last year. You\n" +
                                     "must have one on file at DMH to use Mobile Crisis services.\n" +
                                     "Please perform an Initial or Extension." +
                                     "\n\n");
                    return;
                }
                mobileCrisis();
            }
        }
    }

    /**
     * Sends a standalone CDC transaction built from the latest chart data: 23 builds it as an
     * initial, any other number as an extension. It goes straight to the server and never enters
     * the table, so the user is told to refresh the chart.
     */
    public void restx(int cdcNumber) {
        PatientPayorSet pps = _session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate());
        if (pps == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return;
        }
        PriorAuth cdc = null;
        String exMsg = null;
        try {
            cdc = PriorAuthTransaction.getLatest(pps.getPayor(), _session, _chart, getNewSequence(), cdcNumber==23?PAType.INITIAL:PAType.EXTENSION, cdcNumber, "", _io);
        }
        catch (Exception e) {
            e.printStackTrace();
            exMsg = e.getMessage();
        }
        if (cdc==null) {//user needs to provide missing basic/residency info
            MsgDlg.showError(this, "Could not generate CDC; have you completed the Basic and Residence tabs?" + (exMsg==null?"\n":("\n" + "Additional Error Info: " + exMsg)));
        } else if (cdc.getMainPayor() == null) {//no payor(s) in system match filter
            MsgDlg.showError(this, "Request creation failed; could not find a valid payor.");
        } else {
            Object errMsg = cdc.getBasic1().validate(cdc.getMainPayor().getId(), false, false, true, _chart.getPatient());
            if (errMsg!=null)
                MsgDlg.showError(this, "Basic tab validation: " + errMsg.toString());
            else
            {
                Object errMsg2 = cdc.getResidence().validate(false, cdc.getMainPayor().getId());
                if (errMsg2!=null)
                    MsgDlg.showError(this, "Residence tab validation: " + errMsg2.toString());
                else {
                    // The transaction is dated now in the user's time zone and carries
                    // VBitSet(2,2); a send failure is shown with its message.
                    DateTime current = new DateTime(_session.getUserCustomTZ().getZone());
                    String comment = "CDC-only request created on " + DateUtils.JODA_LOCALDATE.print(current) + " by " + _session.toString();
                    APSCDC cdcTrans = new APSCDC(0,_session,null,cdc.getMainPayor(),cdc.getPatient(),cdc.getPatientName(),cdc.getDoB(),
                                                cdc.getSSN(),cdc.getGender(),cdc.getFacility(),null,cdcNumber,current,_session.getTimeZoneByCanonicalName(current.getZone().getID()),
                                                cdc.getBasic1(),cdc.getResidence(),cdc.getDiagnosis(),cdc.getBasic2(),cdc.getCAR(),cdc.getASI(),comment,"Draft",
                                                cdc.getPPS().getSet(),cdc.getFPS().getSet(),new VBitSet(2,2));
                    try {
                        cdcTrans.send(_io.getComm());
                        MsgDlg.showInfo(this, "CDC-only request created (visible on chart refresh).");
                    } catch (Exception e) {
                        e.printStackTrace();
                        MsgDlg.showError(this, "CDC-only request save failed:\n\n" + e.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Sends a CDC with the given number, built through getLatest as a modification with 41. It
     * checks the Basic1, CDC, CAR and residence records and requires secondary referral code 62;
     * any failure stops with a message and nothing is sent.
     */
    public void healthHomeOptOut(int cdcNumber) {
        PatientPayorSet pps = _session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate());
        if (pps == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return;
        }
        PriorAuth cdc = null;
        String exMsg = null;
        try {
            cdc = PriorAuthTransaction.getLatest(pps.getPayor(), _session, _chart, getNewSequence(), PAType.MODIFICATION, 41, "", _io);
        }
        catch (Exception e) {
            e.printStackTrace();
            exMsg = e.getMessage();
        }
        if (cdc==null) {//user needs to provide missing basic/residency info
            MsgDlg.showError(this, "Could not generate health home opt-out CDC; have you completed the Basic and Residence tabs?" + (exMsg==null?"\n":("\n" + "Additional Error Info: " + exMsg)));
        } else if (cdc.getMainPayor() == null) {//no payor(s) in system match filter
            MsgDlg.showError(this, "Health home opt-out creation failed; could not find a valid payor.");
        } else {
            Object errMsg = cdc.getBasic1().validate(cdc.getMainPayor().getId(), false, true, true, _chart.getPatient());
            if (errMsg!=null)
                MsgDlg.showError(this, "Basic tab incomplete: " + errMsg.toString());
            else
            {
                if (cdc.getBasic1().getCDCSecondary() == null || !(Integer.parseInt(cdc.getBasic1().getCDCSecondary().getAPSCode()) == (62))) {
                    MsgDlg.showError(this, "Health home opt-out requires the HH Opt-Out secondary referral\n" +
                                            "on the Basic tab.  Please enter Draft TxPlan and select HH Opt-Out.");
                    return;
                }
                if (cdc.getBasic2()==null) {
                    MsgDlg.showError(this, "CDC tab must be filled out for health home opt-out update.");
                    return;
                }
                Object errMsg3 = cdc.getBasic2().validate(false, cdc.getMainPayor().getId());
                if (errMsg3 != null) {
                    MsgDlg.showError(this, "CDC tab incomplete: " + errMsg3.toString());
                    return;
                }
                if (cdc.getCAR()==null) {
                    MsgDlg.showError(this, "CAR tab must be filled out for health home opt-out update.");
                    return;
                }
                Object errMsg2 = cdc.getCAR().validate(false, cdc.getMainPayor().getId());
                if (errMsg2!=null) {
                    MsgDlg.showError(this, "CAR tab incomplete: " + errMsg2.toString());
                    return;
                }
                Object errMsg4 = cdc.getResidence().validate(false, cdc.getMainPayor().getId());
                if (errMsg4 != null) {
                    MsgDlg.showError(this, "Residence tab incomplete: " + errMsg4.toString());
                    return;
                }
                // Dated at the start of today in the user's time zone, unlike restx, which uses
                // the current time.
                DateTime current = new DateTime(_session.getUserCustomTZ().getZone()).withTimeAtStartOfDay();
                String comment = "Health home opt-out request created on " + DateUtils.JODA_LOCALDATE.print(current) + " by " + _session.toString();
                APSCDC cdcTrans = new APSCDC(0,_session,null,cdc.getMainPayor(),cdc.getPatient(),cdc.getPatientName(),cdc.getDoB(),
                                            cdc.getSSN(),cdc.getGender(),cdc.getFacility(),null,cdcNumber,current,_session.getTimeZoneByCanonicalName(current.getZone().getID()),
                                            cdc.getBasic1(),cdc.getResidence(),cdc.getDiagnosis(),cdc.getBasic2(),cdc.getCAR(),cdc.getASI(),comment,"Draft",
                                            cdc.getPPS().getSet(),cdc.getFPS().getSet(),null);
                try {
                    cdcTrans.send(_io.getComm());
                    MsgDlg.showInfo(this, "Health home opt-out created (visible on chart refresh).");
                } catch (Exception e) {
                    e.printStackTrace();
                    MsgDlg.showError(this, "Health home opt-out save failed:\n\n" + e.getMessage());
                }
            }
        }
    }

    public void healthHomeOptIn(List<PriorAuth> cdcPAs) {
        if (JOptionPane.showConfirmDialog(this, "There is a current PA on file for this patient.  To add\n" +
                                            "health home services at moderate or high intensity, this\n" +
                                            "existing PA will be edited and resubmitted to DMH.  Only\n" +
                                            "the secondary referral will be edited.  You also have\n" +
                                            "the option of performing a new 23 or 42 with the health\n" +
                                            "home opt-in selected (if you choose this option, close\n" +
                                            "this dialog and perform an Initial or Extension as usual).\n\n" +
                                            "        Do you wish to proceed with the edit?", "Perform PA edit?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Sorting newest id first picks the most recent PA linked to a recent CDC;
            // makeSpecialCDC calls this only when that list is not empty.
            Collections.sort(cdcPAs, new IdUtils.OrderByIdRev());
            PriorAuth pa = cdcPAs.get(0);
            if (pa.getMainPayor() == null) {
                MsgDlg.showError(this, "Active PA has no payor!  Please fix.");
                return;
            }
            boolean newLevel3 = pa.getPALevel().getId() == 3 || pa.getPALevel().getId() == 22 || pa.getPALevel().getId() == 27 || pa.getPALevel().getId() == 31;
            // High intensity needs a PA with level id 4, 28 or 30, or level id 16 for a patient
            // under 21.
            boolean newLevel4 = pa.getPALevel().getId() == 4 || pa.getPALevel().getId() == 28 || pa.getPALevel().getId() == 30 || (pa.getPALevel().getId() == 16 && pa.getPatient().getAge()<21);
            Object[] options = {"Moderate", "High"};
            Object option = JOptionPane.showInputDialog(this, "Select health home intensity type:", "Secondary referral type selection",
                                                   JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            ReferralType newReferral;
            // Cancelling the choice stops with a message; Moderate and High map to fixed referral
            // records.
            if (option != null) {
                if (((String)option).equals("Moderate"))
                    newReferral = new ReferralType(43,"60","Health Home Opt In-MODERATE");
                else
                    newReferral = new ReferralType(44, "61", "Health Home Opt In-HIGH");
            } else {
                MsgDlg.showError(this, "PA edit canceled.");
                return;
            }
            if (newReferral.getId()==44 && !newLevel4) {
                MsgDlg.showError(this, "You have selected high intensity health home but the current PA is not\n" +
                                         "level 4. High intensity health home services require a level 4 bundle.");
                return;
            }
            // This one-bit set, with bit 0 on, is passed to the CDC transaction below.
            VBitSet bits = new VBitSet(1, 1);
            bits.set(0, true);   //only referral codes

            DateTime current = new DateTime(_session.getUserCustomTZ().getZone()).withTimeAtStartOfDay();
            // A PA whose type id is 1 gets CDC 42; any other type gets 23.
            int cdcNumber = 23;
            if (pa.getPAType().getId()==1)
                cdcNumber = 42;
            String commentC = "New CDC " + cdcNumber + " created to update health home status on " + DateUtils.JODA_LOCALDATE.print(current) + " by " + _session.toString();
            Basic1 oldBasic = pa.getBasic1();
            Payor payor = pa.getMainPayor();
            // Copies every field of the PA's Basic1 except three: the date becomes today, the
            // secondary referral becomes the new one, and the string after it is cleared.
            Basic1 basic = new Basic1(oldBasic.getPayor(), oldBasic.speaksEnglishWell(), oldBasic.getLanguage(), current.toLocalDate(),
                    oldBasic.getAlert(), oldBasic.getOtherLang(), oldBasic.getGuardianName(), oldBasic.getGuardianRel(), oldBasic.getCaseNumber(),
                    oldBasic.getEmergName(), oldBasic.getEmergNumber(), oldBasic.getTherapist(), oldBasic.getMarital(), oldBasic.getRace(),
                    oldBasic.getFlags(), oldBasic.getAlerts(), oldBasic.getHighestGrade(), oldBasic.getMHYears(), oldBasic.getGuardian(),
                    oldBasic.getServiceFocus(), oldBasic.getAdmits(), oldBasic.getERAdmits(), oldBasic.getSuspensions(), oldBasic.getRunaways(),
                    oldBasic.getTherapistPayorSet(), oldBasic.getCDCPrimary(), oldBasic.getCDCPrimaryNumber(),
                    newReferral, "", oldBasic.getMilitaryStatus(), oldBasic.getMentalHealthScreenResult(), oldBasic.getSubstanceAbuseScreenResult(),
					oldBasic.getTraumaScreenResult(), oldBasic.getGamblingScreenResult(),oldBasic.getPhysicianName(),
					oldBasic.getTScore(),oldBasic.getACEScore(),oldBasic.getHarm() 
													  );
            // The new record must pass the PA-level basic check before anything is sent.
            Object valid = basic.validateForPA(pa.getPatient().getFullChart(), pa.getPatient(), pa, payor.getId(), pa.getEffective().toLocalDate());
            if (valid!=null) {
                MsgDlg.showError(this, "Invalid TxPlan Basic tab: " + valid);
                return;
            }
            basic.setDirty();
            APSCDC cdcTrans = new APSCDC(0,_session,null,pa.getMainPayor(),pa.getPatient(),pa.getPatientName(),pa.getDoB(),
                    pa.getSSN(),pa.getGender(),pa.getFacility(),null,cdcNumber,current,_session.getTimeZoneByCanonicalName(current.getZone().getID()),
                    basic,pa.getResidence(),pa.getDiagnosis(),pa.getBasic2(),pa.getCAR(),pa.getASI(),commentC,"Draft",
                    pa.getPPS().getSet(),pa.getFPS().getSet(),bits);
            try {
                // Sends the new Basic1 for the patient first, then the CDC, then records the
                // referral change on the PA. A failure partway leaves the earlier sends in place.
                basic.send(pa.getPatient().getId(),_io.getComm());
                cdcTrans.send(_io.getComm());
                String commentBasic = "Secondary referral changed from \"" + oldBasic.getCDCSecondary() + "\" to \"" +
                                            basic.getCDCSecondary() + "\" by " + _session.toString() + " on " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments();
                PriorAuthTransaction.addComment(_session, pa, commentBasic, _io);
                MsgDlg.showInfo(this, "Health home CDC update created (visible on chart refresh).");
            } catch (Exception e) {
                e.printStackTrace();
                MsgDlg.showError(this, "Health home CDC update save failed:\n\n" + e.getMessage());
            }
        }
        else
            MsgDlg.showError(this, "PA edit canceled.");
    }

    public void mobileCrisis() {
        PatientPayorSet pps = _session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate());
        if (pps == null) {
            MsgDlg.showError(this, "The primary payor set for this patient has expired.  Please correct.", "Error");
            return;
        }
        PriorAuth cdc = null;
        String exMsg = null;
        try {
            // A null result shows an error and returns, while an exception instead falls through
            // to the error below with its message.
            cdc = PriorAuthTransaction.getLatest(pps.getPayor(), _session, _chart, getNewSequence(), PAType.EXTENSION, 42, "", _io);
            if(cdc == null)
            {
                MsgDlg.showError(this, "No valid PA information found found ",  "Error");
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            exMsg = e.getMessage();
        }
        
        DateTime current = new DateTime(_session.getUserCustomTZ().getZone()).withTimeAtStartOfDay();
        int cdcNumber = 42;
        String commentC = "New CDC " + cdcNumber + " created to update Mobile Crisis status on " + DateUtils.JODA_LOCALDATE.print(current) + " by " + _session.toString();
        
        // Only a service focus with id 20 produces the CDC 42; anything else reports an invalid
        // service focus.
        if(cdc != null && cdc.getBasic1().getServiceFocus().getId() == 20)
        {
            APSCDC cdcTrans = new APSCDC(0,_session,null,cdc.getMainPayor(),cdc.getPatient(),cdc.getPatientName(),cdc.getDoB(),
                                         cdc.getSSN(),cdc.getGender(),cdc.getFacility(),null,cdcNumber,current,_session.getTimeZoneByCanonicalName(current.getZone().getID()),
                                         cdc.getBasic1(),cdc.getResidence(),cdc.getDiagnosis(),cdc.getBasic2(),cdc.getCAR(),cdc.getASI(),commentC,"Draft",
                                         cdc.getPPS().getSet(),cdc.getFPS().getSet(),null);
            try {
                cdcTrans.send(_io.getComm());
                PriorAuthTransaction.addComment(_session, cdc, "Mobile Crisis", _io);
                MsgDlg.showInfo(this, "Mobile Crisis CDC update created (visible on chart refresh).");
            } catch (Exception e) {
                e.printStackTrace();
                MsgDlg.showError(this, "Mobile Crisis CDC update save failed:\n\n" + e.getMessage());
            }
        }
        else
        {
            MsgDlg.showError(this, "Could not generate Mobile Crisis CDC: \n" + "Invalid Service Focus" + 
                             (exMsg==null?"\n":("\n" + "Additional Error Info: " + exMsg)));
        }
    }

    /**
     * True when any preauth in the table, including unapplied ones, is effective strictly after
     * the given time.
     */
    public boolean checkForPreAuth(DateTime effective) {
        boolean hasPreAuth = false;
        for (PriorAuth pa : _tableModel.getList()) {
            if (pa.getPAType() == PAType.PREAUTH && pa.getEffective().isAfter(effective)) {
                hasPreAuth = true;
            }
        }
        return hasPreAuth;
    }

	/**
	 * Validates the PA against payor eligibility and the chart's treatment plan tabs for a target
	 * status, then snapshots the patient data and the chosen tab records into the PA through
	 * pa.capture. It returns false after showing the first blocking error. Most tab checks skip
	 * preauth and first contact requests and either warn or block depending on the full-chart
	 * setting.
	 */
	private boolean capture(PriorAuth pa, PAStatus status)
	{
		Object error = null;
		Chart chart = _chart;
		Session session = _session;

		PriorAuth pa0 = pa;
		LocalDate effective = pa0.getEffective().toLocalDate();
		// Both the PA facility and the CM facility need a facility payor set for the main payor on
		// the effective date.
		FacilityPayorSet fps = session.getFacilityPayorSet(pa0.getFacility(),pa0.getMainPayor(),effective, 0);
		if (fps == null)
		{
			MsgDlg.showError(this, "No payor exists for PA Facility1.");
			return false;
		}
		FacilityPayorSet fps2 = session.getFacilityPayorSet(pa0.getCMFacility(),pa0.getMainPayor(),effective, 0);
		if (fps2 == null)
		{
			MsgDlg.showError(this, "No payor exists for PA Facility2.");
			return false;
		}

		// Eligibility is checked on the completed date, or on the effective date when there is
		// none, and falls back to eligibility as of today.
		LocalDate completed = pa0.getCompleted();
		PAType paType = pa0.getPAType();
		if (completed == null)
			completed = pa0.getEffective().toLocalDate();

		Patient patient = _chart.getPatient();
		int eligibleType = session.getMaxPPS(patient);
		PatientPayorSet pps = session.getPatientPayorSet(patient, pa0.getMainPayor(),completed,eligibleType);
		if (pps == null)
			pps = session.getPatientPayorSet(patient, pa0.getMainPayor(),new LocalDate(),eligibleType);

		// Completing or submitting requires eligibility, except for CINITIAL and CEXTENSION. When
		// the patient is eligible, those two are captured as plain INITIAL and EXTENSION, and the
		// converted paType is what pa.capture receives.
		if (status == PAStatus.COMPLETED || status == PAStatus.SUBMITTED)
		{
			if (pps == null)
			{
				if (!(paType == PAType.CINITIAL||paType==PAType.CEXTENSION))
				{
					MsgDlg.showError(this, "Patient does not appear to be eligible for\nthe main payor on the completed date.");
					return false;
				}
			}
			else
			{
				if (paType == PAType.CINITIAL)
					paType = PAType.INITIAL;
				if (paType == PAType.CEXTENSION)
					paType = PAType.EXTENSION;
			}

			// When the facility and the CM facility are different objects, splitting the request
			// needs confirmation, and No aborts.
			if (error == null && pa0.getFacility() != pa0.getCMFacility())
				if (JOptionPane.showConfirmDialog(this, "Facilities do not match. Do you really want\n to split the request between two facilities?", "Confirm Facility Split",
					JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					return false;
		}

		// For target statuses other than COMPLETED and SUBMITTED, the patient's full-chart setting
		// is lowered to the payor set's when that one has a lower id.
		Patient.FullChart fullChartValue = patient.getFullChart();
		if (status != PAStatus.COMPLETED && status != PAStatus.SUBMITTED &&
				(fps.getFullChart().getId() < fullChartValue.getId()))
			fullChartValue = fps.getFullChart();

		if (error == null)
		{
			// Statuses past PROPOSED need at least one authorization, except for preauth and first
			// contact requests.
			if (status != PAStatus.REVIEW && status != PAStatus.PROPOSED && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT)
				if (pa0.getAuths()==null || pa0.getAuths().size()==0)
				{
					MsgDlg.showError(this, "PA has no authorizations.");
					return false;
				}
		}

		//warn about active payors that have no authorizations on this PA
		Map<Payor,Boolean> missingPAs = new HashMap<Payor,Boolean>();
		// Payor sets with a bill type id of 1000 or more that are active on both sides of the
		// effective date (strictly) are collected, and a warning names those with no authorization
		// on the PA.
		for(final PatientPayorSet set : _session.getPatientPayorSets(_chart.getPatient()))
		{
			if(set.getPayor().getBillType().getId() >= 1000 && set.getEffective().isBefore(effective) && set.getExpires().isAfter(effective))
				missingPAs.put(set.getPayor(),false);
		}
		for(final Authorization auth : pa0.getAuths())
		{
			if(missingPAs.containsKey(auth.getPayor()))
				missingPAs.put(auth.getPayor(),true);
		}

		String dispMissing = "";
		for(final Map.Entry<Payor,Boolean> pairs : missingPAs.entrySet())
		{
			if(pairs.getValue() == false)
				dispMissing += pairs.getKey().toString() + "\n";
		}
		if (!dispMissing.isEmpty() && pa.getPAType()!=PAType.PREAUTH && pa.getPAType()!=PAType.FIRSTCONTACT) {
			MsgDlg.showWarning(this, "This patient has the following payors but no authorizations for them:\n" + dispMissing);
		}
		//----additional tab validation----

		Payor payor = pa.getMainPayor();
		Diagnosis diag = null;
		List diagList = chart.getDiagnoses();
		// Each tab below follows one pattern: showTxPlanTab decides whether the tab counts, the
		// most recent record for the main payor is found by scanning from the end, and a failed
		// validation warns under WARNING or blocks under REQUIRED. If no record matches the payor,
		// the scan stops on the first record in the list, and that one is validated.
		boolean doDiag = chart.showTxPlanTab(session, pa0, _patEditor, "Diagnosis", payor);//conditional validation
		if (diagList!=null && diagList.size() != 0) {
			for (int i=diagList.size()-1; i>=0; i--) {
				diag = (Diagnosis)diagList.get(i);
				if (diag.getPayor().getId() == payor.getId())
					break;//using most recent Diagnosis for priority paytype
			}
			// The diagnosis is validated even when doDiag is false; the result matters only when
			// the tab counts.
			Object obj1 = diag.validateForPA(pa0, status, pa0.getPALevel(), payor.getId(), pa0.getEffective().toLocalDate());
			if (obj1!=null && doDiag && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
				if (fullChartValue == Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid Diagnosis tab: " + obj1);
				else if (fullChartValue == Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Invalid TxPlan Diagnosis tab: " + obj1);
					return false;
				}
			}
		} else if (doDiag) {
			MsgDlg.showError(this, "Please complete the TxPlan Diagnosis tab");
			return false;
		}

		Residence residence = null;
		List residenceList = chart.getResidences();
		boolean doRes = chart.showTxPlanTab(session, pa0, _patEditor, "Residence", payor);//conditional validation
		if (residenceList!=null && residenceList.size() != 0) {
			for (int i=residenceList.size()-1; i>=0; i--) {
				residence = (Residence)residenceList.get(i);
				if (residence.getPayor().getId() == payor.getId())
					break;//using most recent Residence for priority paytype
			}
			// Residence validation gets the adjusted full-chart value, while the diagnosis check
			// above gets the target status and the PA level instead.
			Object obj2 = residence.validateForPA(fullChartValue, pa0.getMainPayor().getId());

			if (obj2!=null && doRes && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
				if (fullChartValue == Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid Residence tab: " + obj2);
				else if (fullChartValue == Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Invalid TxPlan Residence tab: " + obj2);
					return false;
				}
			}
		} else if (doRes) {
			MsgDlg.showError(this, "Please complete the TxPlan Residence tab");
			return false;
		}

		Basic1 basic = null;
		ServiceFocus servF = null;
		List<Basic1> basicList = chart.getBasic1s();
		boolean doBasic = chart.showTxPlanTab(session, pa0, _patEditor, "Basic", payor);//conditional validation
		if (basicList!=null && basicList.size() != 0) {
			for (int i=basicList.size()-1; i>=0; i--) {
				basic = basicList.get(i);
				if (basic.getPayor().getId() == payor.getId())
					break;//using most recent Basic1 for priority paytype
			}
			// servF is kept for the CAR and ASI conditions below, which depend on the service
			// focus for maintenance programs.
			servF = basic.getServiceFocus();
			Object obj3 = basic.validateForPA(fullChartValue, patient, pa0, pa0.getMainPayor().getId(), pa0.getEffective().toLocalDate());

			if (obj3!=null && doBasic && paType != PAType.PREAUTH && paType != PAType.FIRSTCONTACT) {
				if (fullChartValue == Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid TxPlan Basic tab: " + obj3);
				else if (fullChartValue == Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Invalid TxPlan Basic tab: " + obj3);
					return false;
				}
			}

			// The Medicare payor ids, whose Basic tab has no CDC referrals, are exempt from this
			// check. For the others, a primary or secondary referral code of 49 with a residence
			// outside state 38 fails. This dereferences residence and the primary referral, so it
			// expects both tabs to be present.
			if (payor.getId() != 101 && payor.getId() != 164 && payor.getId() != 176 && payor.getId() != 182
			&&  (basic.getCDCPrimary().getAPSCode().equals("49") || (basic.getCDCSecondary() != null && basic.getCDCSecondary().getAPSCode().equals("49")))
			&&  residence.getCountyOfResidence().getState() != 38) {
				String temp = "TANF customers must live in Oklahoma; verify county of residence and primary/secondary referrals";
				if (fullChartValue == Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring conflicting Basic/Residence tabs: " + temp);
				else if (fullChartValue == Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Conflicting Basic/Residence tabs: " + temp);
					return false;
				}
			}
		} else if (doBasic) {
			MsgDlg.showError(this, "Please complete the TxPlan Basic tab");
			return false;
		}

		TxPlan txPlan = null;
		List txPlanList = chart.getTxPlans();
		// The TxPlan chosen here is recorded in the snapshot and is also the plan that
		// checkPAvsTxPlan compares at the end.
		boolean doGoals = chart.showTxPlanTab(session, pa0, _patEditor,"Goals",payor);
		if (txPlanList!=null && txPlanList.size() != 0) {
			for (int i=txPlanList.size()-1; i>=0; i--) {
				txPlan = (TxPlan)txPlanList.get(i);
				if (txPlan.getPayor().getId() == payor.getId())
					break;//using most recent TxPlan for priority paytype
			}
			Object obj4 = txPlan.validateForPA(fullChartValue,pa0.getMainPayor().getId());
			if (obj4!=null && doGoals && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
				if (fullChartValue==Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid Goals tab: " + obj4);
				else if (fullChartValue==Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Invalid TxPlan Goals tab: " + obj4);
					return false;
				}
			}
		} else if (doGoals && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
			MsgDlg.showError(this, "Please complete the TxPlan Goals tab");
			return false;
		}

		// The Addendum and Testing tabs block on a missing record only under REQUIRED, unlike the
		// Diagnosis, Residence and Basic tabs.
		Addendum addendum = null;
		List addendumList = chart.getAddendums();
		boolean doAddendum = chart.showTxPlanTab(session, pa0, _patEditor,"Addendum",payor);
		if (addendumList!=null && addendumList.size() != 0) {
			for (int i=addendumList.size()-1; i>=0; i--) {
				addendum = (Addendum)addendumList.get(i);
				if (addendum.getPayor().getId() == payor.getId())
					break;//using most recent Addendum for priority paytype
			}
			Object obj7 = addendum.validateForPA(fullChartValue, pa0.getMainPayor().getId());

			if (obj7!=null && doAddendum && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
				if (fullChartValue==Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid Addendum tab: " + obj7);
				else if (fullChartValue==Patient.FullChart.REQUIRED && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
					MsgDlg.showError(this, "Invalid TxPlan Addendum tab: " + obj7);
					return false;
				}
			}
		} else if (doAddendum && fullChartValue == Patient.FullChart.REQUIRED && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
			MsgDlg.showError(this, "Please complete the TxPlan Addendum tab");
			return false;
		}

		Testing testing = null;
		List testingList = chart.getTestings();
		boolean doTesting = chart.showTxPlanTab(session, pa0, _patEditor,"Testing",payor);
		if (testingList!=null && testingList.size() != 0) {
			for (int i=testingList.size()-1; i>=0; i--) {
				testing = (Testing)testingList.get(i);
				if (testing.getPayor().getId() == payor.getId())
					break;//using most recent Testing for priority paytype
			}
			Object obj8 = testing.validateForPA(fullChartValue, pa0.getMainPayor().getId());

			if (obj8!=null && doTesting && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
				if (fullChartValue==Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid Testing tab: " + obj8);
				else if (fullChartValue==Patient.FullChart.REQUIRED && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
					MsgDlg.showError(this, "Invalid TxPlan Testing tab: " + obj8);
					return false;
				}
			}
		} else if (doTesting && fullChartValue == Patient.FullChart.REQUIRED && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
			MsgDlg.showError(this, "Please complete the TxPlan Testing tab");
			return false;
		}

		CAR car = null;
		List carList = chart.getCARs();

		// && binds tighter than ||, so the service-focus condition applies only to maintenance
		// programs; psych, integrated and mental health programs always count when the tab is
		// shown.
		boolean doCar = chart.showTxPlanTab(session, pa0, _patEditor,"CAR",payor) &&
					(pa0.getProgramType().isPsych() || pa0.getProgramType().isIntegrated() || pa0.getProgramType().isMentalHealth() || pa0.getProgramType().isMaint() && servF != null && servF.requiresCAR());

		// gftCAR exempts main payor ids 164, 176, 182 and 101 from the missing-CAR error only.
		boolean gftCAR = (pa0.getMainPayor().getId() == 164) || (pa0.getMainPayor().getId() == 176) || (pa0.getMainPayor().getId() == 182) || (pa0.getMainPayor().getId() == 101);
		if (carList!=null && carList.size() != 0) {
			for (int i=carList.size()-1; i>=0; i--) {
				car = (CAR)carList.get(i);
				if (car.getPayor().getId() == payor.getId())
					break;//using most recent CAR for priority paytype
			}

			Object obj5 = car.validateForPA(fullChartValue, pa0.getMainPayor().getId());

			if (obj5!=null && doCar && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
				if (fullChartValue==Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid CAR tab: " + obj5);
				else if (fullChartValue==Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Invalid TxPlan CAR tab: " + obj5);
					return false;
				}
			}

			// For an extension being completed, when this PA's CAR effective value is == to the
			// previous PA's, the user must confirm that the unchanged CAR is intended.
			if ((paType==PAType.EXTENSION || paType==PAType.CEXTENSION) &&
					pa0.getPrevPriorAuth()!= null && pa0.getCAR() != null &&
					pa0.getPrevPriorAuth().getCAR() != null && status == PAStatus.COMPLETED) {
				if (pa0.getCAR().getEffective() == pa0.getPrevPriorAuth().getCAR().getEffective()) {
					if (JOptionPane.showConfirmDialog(this, " The CAR has not been edited since " + pa0.getPrevPriorAuth().getCAR().getEffective() + 
																	"\nAre you sure you want to proceed?", "Same CAR", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
						return false;
					}
				}
			}
		} else if (doCar && fullChartValue == Patient.FullChart.REQUIRED && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT && !gftCAR) {
			MsgDlg.showError(this, "Please complete the TxPlan CAR tab");
			return false;
		}

		ASI asi = null;
		List asiList = chart.getASIs();

		// ASI counts for integrated and substance abuse programs, or for maintenance programs
		// whose service focus requires it. Like BasicCDC, it is enforced only for effective dates
		// after a fixed cutoff.
		boolean doAsi = chart.showTxPlanTab(session, pa0, _patEditor,"ASI",payor) &&
						(pa0.getProgramType().isIntegrated() || pa0.getProgramType().isSubstanceAbuse()
								|| pa0.getProgramType().isMaint() && servF != null && servF.requiresASI());
		if (asiList!=null && asiList.size() != 0)
		{
			for (int i=asiList.size()-1; i>=0; i--) {
				asi = (ASI)asiList.get(i);
				if (asi.getPayor().getId() == payor.getId())
					break;//using most recent ASI for priority paytype
			}

			Object obj51 = asi.validateForPA(fullChartValue);
			
			if (obj51!=null && doAsi && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT
					&& effective.isAfter(new LocalDate(2010,6,30))) { // exempt services before 7/1/10
				if (fullChartValue==Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid ASI tab: " + obj51);
				else if (fullChartValue==Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Invalid TxPlan ASI tab: " + obj51);
					return false;
				}
			}
		} else if (fullChartValue == Patient.FullChart.REQUIRED && doAsi && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT
				&& effective.isAfter(new LocalDate(2010,6,30))) { // exempt services before 7/1/10
			MsgDlg.showError(this, "Please complete the TxPlan ASI tab");
			return false;
		}

		Basic2 basic2 = null;
		List basic2List = chart.getBasic2s();

		boolean doBasic2 = chart.showTxPlanTab(session, pa0, _patEditor,"BasicCDC",payor);
		if (basic2List!=null && basic2List.size() != 0) {
			for (int i=basic2List.size()-1; i>=0; i--) {
				basic2 = (Basic2)basic2List.get(i);
				if (basic2.getPayor().getId() == payor.getId())
					break;//using most recent Basic2 for priority paytype
			}

			// Drug details from the CAR are passed only when its drug score is above 0.
			List useDrugs = null;
			if (car != null && car.getDrugScore() > 0) {
				useDrugs=car.getDrugs();
			}

			// This uses basic from the Basic tab scan, so it expects the chart to have Basic1
			// records whenever it has Basic2 records.
			Object obj10 = basic2.validateForPA(fullChartValue, useDrugs,
							patient.getAge(), basic.getCaseNumber(), basic.getServiceFocus()==null ? "" : basic.getServiceFocus().getAPSCode(), pa0.getProgramType(), basic.getFlags()==null ? false : basic.getFlag(1), pa0.getEffective().toLocalDate());

			if (obj10!=null && doBasic2 && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT && effective.isAfter(new LocalDate(2010,6,30))) { // exempt services before 7/1/10
				if (fullChartValue==Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid TxPlan BasicCDC tab: " + obj10);
				else if (fullChartValue==Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Invalid TxPlan BasicCDC tab: " + obj10);
					return false;
				}
			}
			// For a co-occurring service focus, a warning appears when none of the three
			// presenting problems is alcohol or drug related; it never blocks.
			if (basic.getServiceFocus() != null && basic.getServiceFocus().getId() == 8) { //co-occurring
				boolean chk = false;
				List<PresentingProblem> problems = new ArrayList<PresentingProblem>(3);
				problems.add(basic2.getProblem1());
				problems.add(basic2.getProblem2());
				problems.add(basic2.getProblem3());
				for (PresentingProblem problem : problems) {
					if (Basic2.checkAlcohol(problem.getAPSCode()))
						chk = true;
					else if (Basic2.checkDrug(problem.getAPSCode()))
						chk = true;
				}
				if (!chk) {
					Object errMsg = "Service focus (on the Basic tab) of \"Co-Occurring\"\n"
							+ "often accompanies a presenting problem (on the BasicCDC tab) related to alcohol and/or drug abuse\n"
							+ "(category \"Substance\" but not dependent child, family member or co-dependent).";
					if (fullChartValue == Patient.FullChart.WARNING || fullChartValue==Patient.FullChart.REQUIRED) {
						MsgDlg.showWarning(this, "Possible conflict with Basic/BasicCDC tabs: " + errMsg);
					}
				}
			}
		} else if (fullChartValue == Patient.FullChart.REQUIRED && doBasic2 && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT && effective.isAfter(new LocalDate(2010,6,30))) { // exempt services before 7/1/10
			MsgDlg.showError(this, "Please complete the TxPlan BasicCDC tab");
			return false;
		}

		//health home opt-in secondary referral consistency checks
		String hhError = null;
		// Opt-in referral codes 60 and 61 need a full PA type, a CAR, a CDC record and age-matched
		// flags, where flag 2 is the SED box and flag 3 the SMI box; only the first problem found
		// is reported. Example: a patient aged 25 with code 61 and a CAR medical score of 20 gets
		// the high-intensity error.
		if (basic != null && basic.getCDCSecondary() != null && (basic.getCDCSecondary().getAPSCode().equals("60") || basic.getCDCSecondary().getAPSCode().equals("61"))) {
			if (pa0.getPAType() != PAType.INITIAL && pa0.getPAType() != PAType.EXTENSION && pa0.getPAType() != PAType.MODIFICATION)
				hhError = "Secondary referral of health home\nopt-in requires a full PA (Initial, Extension, or Modification of one or the other.";
			else if (pa0.getCAR() == null)
				hhError = "Secondary referral of health home opt-in requires a complete CAR tab.";
			else if (pa0.getCAR().getMedicalScore() < 30 && basic.getCDCSecondary().getAPSCode().equals("61") && patient.getAge() >= 21)
				hhError = "Secondary referral is health home high intensity but the\npatient is 21 or older and the CAR tab Medical score is below 30; please correct.";
			else if (basic2 == null)
				hhError = "Secondary referral of health home opt-in requires a complete CDC tab.";
			else if (patient.getAge() >= 18) {
				if (basic2.getFlag(2))
					hhError = "SED box on CDC tab must be unchecked for patients 18 or older";
				else if (!basic2.getFlag(3))
					hhError = "Seconday referral of health home opt-in for a patient over\n18 years of age requires the SMI box on the CDC tab to be checked; please correct.";
			}
			else if (!basic2.getFlag(2))
				hhError = "Secondary referral of health home opt-in for a patient\nunder 18 years of age requires the SED box on the CDC tab to be checked; please correct.";
			else if (basic2.getFlag(3))
				hhError = "SMI box on CDC tab must be unchecked for patients under 18.";
		}
		if (hhError != null) {
			if (fullChartValue == Patient.FullChart.WARNING)
				MsgDlg.showWarning(this, "Ignoring conflicting Basic/BasicCDC tabs: " + hhError);
			else if (fullChartValue == Patient.FullChart.REQUIRED) {
				MsgDlg.showError(this, "Conflicting Basic/BasicCDC tabs: " + hhError);
				return false;
			}
		}

		TFC tfc = null;
		List tfcList = chart.getTFCs();
		boolean doTfc = chart.showTxPlanTab(session, pa0, _patEditor, "TFC", payor);//conditional validation
		if (tfcList!=null && tfcList.size() != 0) {
			for (int i=tfcList.size()-1; i>=0; i--) {
				tfc = (TFC)tfcList.get(i);
				if (tfc.getPayor().getId() == payor.getId())
					break;//using most recent TFC for priority paytype
			}

			Object obj9 = tfc.validateForPA(fullChartValue);
			if (obj9!=null && doTfc && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
				if (fullChartValue == Patient.FullChart.WARNING)
					MsgDlg.showWarning(this, "Ignoring invalid TFC tab: " + obj9);
				else if (fullChartValue == Patient.FullChart.REQUIRED) {
					MsgDlg.showError(this, "Invalid TxPlan TFC tab: " + obj9);
					return false;
				}
			}
		} else if (fullChartValue == Patient.FullChart.REQUIRED && doTfc && paType!=PAType.PREAUTH && paType!=PAType.FIRSTCONTACT) {
			MsgDlg.showError(this, "Please complete the TxPlan TFC tab");
			return false;
		}

		// Service matching runs only for statuses past PROPOSED and never asks for confirmation.
		if (status != PAStatus.REVIEW && status != PAStatus.PROPOSED && paType!=PAType.FIRSTCONTACT && paType!=PAType.PREAUTH)
			if (!checkPAvsTxPlan(pa0,txPlan,false))
				return false;

		final Patient patient0 = _chart.getPatient();
		// The snapshot uses the possibly converted paType, the eligible payor set (null for an
		// ineligible CINITIAL or CEXTENSION), both facility payor sets, and the last record found
		// for each tab, any of which may be null.
		pa0.capture(status,paType,patient0.getNName(),patient0.getSSN(),patient0.getDoB(),patient0.getAdmitted(),patient0.getGender(),
				diag,residence,(txPlan==null?0:txPlan.getId()),pps,fps,fps2,car,asi,tfc,basic,basic2,addendum,testing);

		return true;
	}

	/**
	 * Clones every PA, then points each clone's original-PA link at the clone of that original, so
	 * links within the list stay inside the copied list. Ref keys the map by identity rather than
	 * by PriorAuth.equals. A PA whose cloning throws NullPointerException is left out after its
	 * trace is printed, and a clone whose original is not in the list gets null from the map.
	 */
	private List<PriorAuth> clonePAs(List<PriorAuth> paList)
	{
		List<PriorAuth> clones = new ArrayList<PriorAuth>(paList.size());
		Map<Ref,PriorAuth> refMap = new HashMap<Ref,PriorAuth>();

		for (PriorAuth pa: paList)
		{
		    Object obj = null;
			try
			{
				obj = clonePA(pa, pa.getAuths());
				clones.add((PriorAuth)obj);
				refMap.put(new Ref(pa), (PriorAuth)obj);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}

		for (PriorAuth pa: clones)
			pa.fixRef(refMap.get(new Ref(pa.getOriginalPA())));

		return clones;
	}
	/**
	 * Wraps an object so that map lookups use reference identity. hashCode delegates to the
	 * wrapped object, which stays consistent with equals because an object always has the same
	 * hash code as itself, and a null object hashes to 0.
	 */
	private static class Ref
	{
		private Object _obj;
		public Ref(Object obj)
		{
			_obj = obj;
		}
		public boolean equals(Object obj)
		{
			return _obj == ((Ref)obj)._obj;
		}
		public int hashCode()
		{
			return _obj == null ? 0 : _obj.hashCode();
		}
	}

}
