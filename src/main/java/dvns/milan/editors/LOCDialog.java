/*
 * Runs a modal dialog for writing, editing or accepting a letter of collaboration against one of a
 * patient's prior authorizations. showDialog picks a constructor by parent type, and both
 * constructors call init. init builds the widgets, loads the chart and calls setPanel, which
 * either copies an existing letter into the widgets or finds a current PA in the chart and clears
 * them. init then sets what is editable from the letter's status and the user's permission, and
 * lays out panels whose labels read the state setPanel left in the fields. The buttons call save
 * or accept, which build a fresh LetterOfCollab through readScreen, save it through MilanIO and
 * close the dialog.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.milan.MilanApp;
import dvns.milan.data.AuthBundle;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.LetterOfCollab.LOCStatus;
import dvns.milan.data.PAExtra;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TherapistPayorSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class LOCDialog extends JDialog {
	private Chart _chart;
	private DateTime _lastUpdate;
	private Facility _facility;
	/**
	 * _amount holds the PA group total from the bundle and is shown and validated as _amount /
	 * 100; _cdcKey stays 0 unless setPanel finds a key on the letter or in the chart.
	 */
	private int _amount, _cdcKey;
	private LetterOfCollab _loc;
	private MilanIO _io;
	private Patient _patient;
	private PriorAuth _priorAuth;
	private Session _session;
	private String _facname, _paNumber, _recipientID, _source;
	private AuthBundle _bundle;
	/**
	 * Both checkbox arrays run parallel to SERVICES, so box i shows and stores the flag read by
	 * getServiceHome(i) or getServiceAway(i).
	 */
	private JCheckBox _servicesHome[], _servicesAway[], _allowAboveLevelCap;
	private JTextField _npiAway, _amountHome, _amountAway, _name, _phone, _emailHome, _emailAway;
	private JTextArea _comments;
	private LinkBox<Therapist> _npiHome;
	private static final String SERVICES[] = {
		"Individual Psychotherapy", "Group Psychotherapy", "Family Psychotherapy",
			"Individual Rehab", "Group Rehab", "Case Management"
	};
/**
 * A plain JComponent is resolved to its top-level ancestor and tried again; a null parent takes
 * the Frame constructor, and any other type throws RuntimeException.
 */
public static void showDialog(Component comp, MilanIO io, Session session, Patient patient,
	LetterOfCollab loc, PriorAuth pa) {
	LOCDialog dlg = null;
	if (comp instanceof Dialog)
		dlg = new LOCDialog((Dialog)comp, io, session, patient, loc, pa);
	else if (comp == null || comp instanceof Frame)
		dlg = new LOCDialog((Frame)comp, io, session, patient, loc, pa);
	else if (comp instanceof JComponent) {
		showDialog(((JComponent)comp).getTopLevelAncestor(), io, session, patient, loc, pa);
		return;
	}
	else throw new RuntimeException("Invalid parent component");
	// No letter and no PA means setPanel already showed an error and disposed the dialog, so it is
	// not shown.
	if (loc == null && dlg._priorAuth == null) return;
	MilanApp.forceFit(dlg, false);
	dlg.setVisible(true);
}
private LOCDialog(Frame f, MilanIO io, Session session, Patient patient,
	LetterOfCollab loc, PriorAuth pa) {
	super(f, "Letter of Collaboration", true);
	init(io, session, patient, loc, pa);
}
private LOCDialog(Dialog d, MilanIO io, Session session, Patient patient,
	LetterOfCollab loc, PriorAuth pa) {
	super(d, "Letter of Collaboration", true);
	init(io, session, patient, loc, pa);
}
/**
 * Widgets must exist and the chart must be loaded before setPanel runs, because setPanel searches
 * the chart's PAs and writes into the widgets.
 */
private void init(MilanIO io, Session session, Patient patient,
	LetterOfCollab loc, PriorAuth pa) {
	_cdcKey = 0;
	_loc = loc;
	_priorAuth = pa;
	_name = new JTextField(20);
	_phone = new JTextField(20);
	_emailHome = new JTextField(20);
	_emailAway = new JTextField(20);
	// Only the patient's therapists that pass hasCredential with this pattern are offered in the
	// home therapist box.
	Pattern crednp = Pattern.compile("(LADC|LADC/MH|LBP|LCPC|LCSW|LMFT|LP|LPC|LPC-S|LSCSW|PDOC|PSYD)");
	List<Therapist> theraps = new ArrayList<Therapist>();
	for (Therapist th : session.getPatientTherapists(patient.getId()))
		if (th.hasCredential(crednp,session))
			theraps.add(th);
	_npiHome = new LinkBox<Therapist>(theraps,true);
	_npiAway = new JTextField(20);
	_amountHome = new JTextField(20);
	_amountAway = new JTextField(20);
	_comments = new JTextArea(6,30);
	_comments.setBorder(new TitledBorder("System Comments"));
	_servicesHome = new JCheckBox[SERVICES.length];
	_servicesAway = new JCheckBox[SERVICES.length];
	_allowAboveLevelCap = new JCheckBox("Sum of proposed dollar amounts exceeds level cap");
	for (int i=0; i<SERVICES.length; i++) {
		_servicesHome[i] = new JCheckBox(SERVICES[i]);
		_servicesAway[i] = new JCheckBox(SERVICES[i]);
	}
	_session = session;
	_patient = patient;
	_io = io;
	_chart = null;
	// If the chart cannot be loaded, _chart stays null and no PA is found in it.
	try { _chart = _session.getChart(_io, _patient.getId()); }
	catch(Exception ex) { ex.printStackTrace(); }
	setPanel(loc);
	// Stopping here leaves a disposed, empty dialog; showDialog checks the same condition and does
	// not show it.
	if (_loc == null && _priorAuth == null) return;
	// Fields are editable only without the NERF permission and for a new letter, a letter in
	// EDITING, or an internal DRAFT; for example an INCOMING letter gives enabled false, and if it
	// is acceptable only name, phone and home email become editable and Accept is offered.
	boolean enabled = !_session.hasPerm(Session.Perm.NERF) && (_loc == null
		|| _loc.getStatus() == LOCStatus.EDITING
		|| (_loc.getStatus() == LOCStatus.DRAFT && _loc.isInternal()));
	boolean accept = _loc != null && _loc.getStatus() == LOCStatus.INCOMING
		&& _loc.isAcceptable();
	_name.setEditable(accept || enabled);
	_phone.setEditable(accept || enabled);
	_emailHome.setEditable(accept || enabled);
	_emailAway.setEditable(enabled);
	_npiHome.setEnabled(enabled);
	_npiAway.setEditable(enabled);
	_amountHome.setEditable(enabled);
	_amountAway.setEditable(enabled);
	for (int i=0; i<SERVICES.length; i++) {
		_servicesHome[i].setEnabled(enabled);
		_servicesAway[i].setEnabled(enabled);
	}
	// System comments are read-only; readScreen copies their text, except for a letter with id 0,
	// which gets a new generated comment.
	_comments.setEditable(false);
	JButton btnEdit = new JButton(new AbstractAction("Editing") {
		public void actionPerformed(ActionEvent ev) { save(true); } });
	JButton btnDraft = new JButton(new AbstractAction("Draft") {
		public void actionPerformed(ActionEvent ev) { save(false); } });
	JButton btnAccept = new JButton(new AbstractAction("Accept") {
		public void actionPerformed(ActionEvent ev) { LOCDialog.this.accept(); } });
	// "Close" replaces "Cancel" when nothing can be saved, since only the Close button is offered
	// then apart from Accept.
	String cancelText = enabled ? "Cancel" : "Close";
	JButton btnClose = new JButton(new AbstractAction(cancelText) {
		public void actionPerformed(ActionEvent ev) { LOCDialog.this.dispose(); } });
	JPanel button = new JPanel();
	if (enabled) {
		button.add(btnEdit);
		button.add(btnDraft);
	}
	if (accept) button.add(btnAccept);
	button.add(btnClose);
	JPanel panel = new JPanel(new GridBagLayout());
	JPanel panel1 = new JPanel(new GridBagLayout()),
		panel2 = new JPanel(new GridBagLayout()),
		panel3 = new JPanel(new GridBagLayout());
	JLabel lblInfo = new JLabel("Please enter your contact information:"),
		lblEmailAway = new JLabel("Other agency email (optional):");
	panel1.setBorder(new TitledBorder("Contact Information"));
	panel1.add(lblInfo, new GBC(0,0,3,1,0,0,GBC.WEST,GBC.BOTH));
	panel1.add(new JLabel("Name"), new GBC(0,1,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel1.add(_name, new GBC(0,2,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel1.add(new JLabel("Phone"), new GBC(0,3,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel1.add(_phone, new GBC(0,4,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel1.add(new JLabel("Email"), new GBC(0,5,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel1.add(_emailHome, new GBC(0,6,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel1.add(lblEmailAway, new GBC(0,7,3,1,0,0,GBC.WEST,GBC.BOTH));
	panel1.add(_emailAway, new GBC(0,8,1,1,0,0,GBC.WEST,GBC.BOTH));
	// These labels use values set in setPanel; a bundle total of 123456 shows as 1234 because of
	// integer division.
	String bundleText = _bundle == null ? "none" : _bundle.getTitle(),
		amountText = Integer.toString(_amount / 100),
		lastText = DateUtils.formatJodaDateTimeNoTime(_lastUpdate);
	panel2.setBorder(new TitledBorder("Verify patient information"));
	panel2.add(new JLabel("Recipient ID:"), new GBC(0,0,1,1,1,0,GBC.WEST,GBC.BOTH));
	panel2.add(new JLabel(_recipientID), new GBC(2,0,1,1,0,0,GBC.EAST,GBC.BOTH));
	panel2.add(new JLabel("Location:"), new GBC(0,1,1,1,1,0,GBC.WEST,GBC.BOTH));
	panel2.add(new JLabel(_facname), new GBC(2,1,1,1,0,0,GBC.EAST,GBC.BOTH));
	panel2.add(new JLabel("PA Group:"), new GBC(0,2,1,1,1,0,GBC.WEST,GBC.BOTH));
	panel2.add(new JLabel(bundleText), new GBC(2,2,1,1,0,0,GBC.EAST,GBC.BOTH));
	panel2.add(new JLabel("PA Amount (dollars):"), new GBC(0,3,1,1,1,0,GBC.WEST,GBC.BOTH));
	panel2.add(new JLabel(amountText), new GBC(2,3,1,1,0,0,GBC.EAST,GBC.BOTH));
	panel2.add(new JLabel("Last Update:"), new GBC(0,4,1,1,1,0,GBC.WEST,GBC.BOTH));
	panel2.add(new JLabel(lastText), new GBC(2,4,1,1,0,0,GBC.EAST,GBC.BOTH));
	panel2.add(new JLabel("PA Number:"), new GBC(0,5,1,1,1,0,GBC.EAST,GBC.BOTH));
	panel2.add(new JLabel(_paNumber), new GBC(2,5,1,1,0,0,GBC.EAST,GBC.BOTH));
	panel2.add(new JLabel("Source:"), new GBC(0,6,1,1,0,0,GBC.EAST,GBC.BOTH));
	panel2.add(new JLabel(_source), new GBC(2,6,1,1,0,0,GBC.EAST,GBC.BOTH));
	panel2.add(_allowAboveLevelCap, new GBC(0,7,3,1,0,0,GBC.EAST,
		GBC.BOTH,new Insets(4,4,4,4),0,10));
	JPanel panel3a = new JPanel(new GridBagLayout()),
		panel3b = new JPanel(new GridBagLayout());
	panel3a.setBorder(new TitledBorder("Our Agency"));
	panel3b.setBorder(new TitledBorder("Other Agency"));
	panel3.setBorder(new TitledBorder("Collaboration Proposal: check services to be provided"));
	panel3a.add(new JLabel("Dollars"), new GBC(0,0,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel3a.add(_amountHome, new GBC(1,0,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel3a.add(new JLabel("Therapist"), new GBC(0,1,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel3a.add(_npiHome, new GBC(1,1,1,1,0,0,GBC.WEST,GBC.BOTH));
	for (int i=0; i<SERVICES.length; i++)
		panel3a.add(_servicesHome[i], new GBC(0,3+i,3,1,0,0,GBC.WEST,GBC.BOTH));
	panel3b.add(new JLabel("Dollars"), new GBC(0,0,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel3b.add(_amountAway, new GBC(1,0,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel3b.add(new JLabel("NPI (optional)"), new GBC(0,1,1,1,0,0,GBC.WEST,GBC.BOTH));
	panel3b.add(_npiAway, new GBC(1,1,1,1,0,0,GBC.WEST,GBC.BOTH));
	for (int i=0; i<SERVICES.length; i++)
		panel3b.add(_servicesAway[i], new GBC(0,3+i,3,1,0,0,GBC.WEST,GBC.BOTH));
	panel3.add(panel3a, new GBC(0,0,2,4,0,0,GBC.WEST,GBC.BOTH));
	panel3.add(panel3b, new GBC(6,0,2,4,0,0,GBC.WEST,GBC.BOTH));
	panel3.add(_comments, new GBC(0,5,8,4,0,0,GBC.WEST,GBC.BOTH));
	panel.add(panel1, new GBC(0,0,3,3,0,0,GBC.WEST,GBC.BOTH));
	panel.add(panel2, new GBC(0,3,3,3,0,0,GBC.WEST,GBC.BOTH));
	panel.add(panel3, new GBC(3,0,6,6,0,0,GBC.WEST,GBC.BOTH));
	setLayout(new GridBagLayout());
	add(new JScrollPane(panel), new GBC(0,0,1,1,1,1,GBC.WEST,GBC.BOTH));
	// The button row sits below the scroll pane and does not stretch.
	add(button, new GBC(0,4,12,1,1,0,GBC.CENTER,GBC.NONE));
}
/**
 * True means Editing status: the Editing button calls save(true) and
 * readScreen maps true to EDITING. Only the Draft path (false) checks for an existing draft
 * treatment-plan transaction and runs loc.validate.
 */
private void save(boolean editing) {
	// A PAExtra whose status is "draft" in any letter case blocks a Draft save, so the user is
	// sent back to save as Editing.
	if (!editing) {
		for (PAExtra ch : _chart.getPAExtras()) {
			if (ch.getStatus().equalsIgnoreCase("draft")) {
				String cnt = ch.getType().toString();
				MsgDlg.showError(this,"There is already a Draft treatment plan transaction (type "+
					cnt+")\non this chart.  This LOC can only be saved in Editing status.","Error");
				return;
			}
		}
	}
	LetterOfCollab loc = null;
	try {
		loc = readScreen(editing);
		if (loc == null) return;
	} catch (Exception ex) { ex.printStackTrace(); return; }
	// A letter equal to the one being edited is not saved and the dialog stays open; otherwise
	// only the Draft path validates, and a non-null validate result is shown as the error.
	if (!loc.equals(_loc)) {
		String text = null;
		boolean slip = _allowAboveLevelCap.isSelected();
		if (!editing) text = (String)loc.validate(_amount / 100, slip);
		if (text == null) {
			// The dialog closes only after a successful save; on an exception the stack trace is
			// printed and the dialog stays open.
			try { loc.save(editing,false,_io); dispose(); }
			catch(Exception ex) { ex.printStackTrace(); }
		} else MsgDlg.showError(this, text, "Validation failed");
	}
}
/**
 * Accepting reads the screen with Editing set to false and saves with the second flag true,
 * without the draft check or validation that save does.
 */
private void accept() {
	LetterOfCollab loc = null;
	try {
		loc = readScreen(false);
		if (loc == null) return;
	} catch (Exception ex) { ex.printStackTrace(); return; }
	try { loc.save(false,true,_io); dispose(); }
	catch(Exception ex) { ex.printStackTrace(); }
}
/**
 * Sets _priorAuth, the display fields (_facname, _paNumber, _recipientID, _source, _bundle,
 * _amount, _lastUpdate, _cdcKey) and the widget values that init and readScreen use later.
 */
private void setPanel(LetterOfCollab loc) {
	// pick an unexpired initial, modification or extension PA with an effective date
	if (_chart != null) for (PriorAuth dbpa : _chart.getPAs()) {
		// A PA with no expiry date never counts as expired; one counts as expired from the day
		// after its expiry date.
		boolean expired = dbpa.getExpires() != null && new LocalDate().isAfter(dbpa.getExpires());
		if (!expired &&	(dbpa.getPAType() == PriorAuth.PAType.INITIAL ||
			dbpa.getPAType() == PriorAuth.PAType.MODIFICATION ||
			dbpa.getPAType() == PriorAuth.PAType.EXTENSION) &&
			dbpa.getEffective() != null && (
			new LocalDate().isAfter(dbpa.getEffective().toLocalDate()) ||
			new LocalDate().isBefore(dbpa.getEffective().toLocalDate().plusDays(16)))) {
			// The loop does not stop at a match, so the last qualifying PA in chart order is kept.
			_priorAuth = dbpa;
		}
	}
	// dispose() does not stop execution: for a new letter the branch below returns, and init
	// stops before building the panels.
	if (_priorAuth == null) {
		MsgDlg.showError(this, "Milan could not find a valid, current PA against which"+
			" to write an LOC.\nYou must have a PA before attempting collaboration.");
		dispose();
	}
	// An existing letter replaces any PA found above with its own PA.
	if (loc != null) {
		for (int i=0; i<SERVICES.length; i++) {
			_servicesHome[i].setSelected(loc.getServiceHome(i));
			_servicesAway[i].setSelected(loc.getServiceAway(i));
		}
		_allowAboveLevelCap.setSelected(false);
		_priorAuth = loc.getPriorAuth();
		_comments.setText(loc.getComments());
		LocalDate date = loc.getDate().toLocalDate();
		String npi = loc.getNPIHome();
		// The home therapist is found by matching the letter's stored NPI against each therapist's
		// payor-set account1 for the PA's main payor as of the letter's date; with no match the
		// box selection is left as it is.
		List<Therapist> theraps = _session.getPatientTherapists(_patient.getId(),date);
		Therapist chart_th = null;
		for (Therapist th : theraps) {
			Payor cpay = _priorAuth.getMainPayor();
			TherapistPayorSet tps = _session.
				getTherapistPayorSet(th,cpay,date,0);
			if (tps != null && tps.getAccount1().equals(npi)) {
				chart_th = th;
				break;
			}
		}
		if (chart_th != null) _npiHome.setSelectedItem(chart_th);
		_npiAway.setText(loc.getNPIAway());
		_amountHome.setText(Integer.toString(loc.getAmountHome()));
		_amountAway.setText(Integer.toString(loc.getAmountAway()));
		_name.setText(loc.getName());
		_phone.setText(loc.getPhone());
		_emailHome.setText(loc.getEmailHome());
		_emailAway.setText(loc.getEmailAway());
		_lastUpdate = loc.getDate();
		// _source only labels where the letter came from; the editability rules in init read
		// isInternal directly.
		_source = loc.isInternal() ? "This Agency" : "Outside Agency";
		_cdcKey = loc.getCDCKey();
		_facname = loc.getLocation();
		_paNumber = loc.getPANumber();
		_bundle = loc.getBundle();
		_amount = _bundle.getTotal();
		_recipientID = loc.getRecipientID();
	} else {
		// For a new letter the location comes from the facility payor set's account4 as of today
		// and the recipient ID from the PA's PPS account1.
		PAExtra cdc = null;
		if (_priorAuth != null) {
			_facname = _session.getFacilityPayorSet(_priorAuth.getFacility(),
				_priorAuth.getMainPayor(),(new DateTime()).toLocalDate()).getAccount4();
			if (_chart != null) cdc = _chart.getPAExtraCDCFromPA(_priorAuth.getId());
			_recipientID = _priorAuth.getPPS().getAccount1();
			List<Authorization> als = _priorAuth.getAuths();
			// Every authorization overwrites _paNumber, and each one with a bundle overwrites
			// _bundle and _amount; for authorizations A (no bundle) then B (bundle X), the dialog
			// shows B's number and X's total.
			for (Authorization a : als) {
				_paNumber = a.getPANumber();
				if (a.getAuthBundle() != null) {
					_bundle = a.getAuthBundle();
					if (_bundle != null)
						_amount = _bundle.getTotal();
				}
			}
		} else {
			MsgDlg.showError(this, "Milan could not find a valid, current PA against which"+
				" to write an LOC.\nYou must have a PA before attempting collaboration.");
			dispose();
			return;
		}
		// With no CDC extra for this PA, _cdcKey keeps the 0 set in init.
		if (cdc != null) _cdcKey = cdc.getKey();
		for (int i=0; i<SERVICES.length; i++) {
			_servicesHome[i].setSelected(false);
			_servicesAway[i].setSelected(false);
		}
		_allowAboveLevelCap.setSelected(false);
		_npiHome.setSelectedIndex(-1);
		_npiAway.setText("");
		_amountHome.setText("");
		_amountAway.setText("");
		_name.setText("");
		_phone.setText("");
		_emailHome.setText("");
		_emailAway.setText("");
		// A new letter shows the current time in the PA facility's time zone as its last update.
		_lastUpdate = new DateTime(_priorAuth.getFacility().getTimeZone().getZone());
	}
}
/**
 * Returns one more than the highest sequence among the chart's letters, or 1 when there are none;
 * sequences 1 and 3 give 4. readScreen asks for it on every save, edits included.
 */
private int getNewSequence() {
	int maxSeq = 0;
	if (_chart.getLOCs() != null) {
		List<LetterOfCollab> locs = _chart.getLOCs();
		for (int i=0; i<locs.size(); i++) {
			LetterOfCollab loc = locs.get(i);
			if (loc.getSequence() > maxSeq)
				maxSeq = loc.getSequence();
		}
	}
	return maxSeq + 1;
}
/**
 * Builds a new letter from the widgets, returning null after showing a message when no therapist
 * is chosen or an amount is not all digits.
 */
private LetterOfCollab readScreen(boolean edit) throws Exception {
	VBitSet bitsetHome = new VBitSet(_servicesHome),
		bitsetAway = new VBitSet(_servicesAway);
	LOCStatus status = edit ? LOCStatus.EDITING : LOCStatus.DRAFT;
	Therapist th = (Therapist)_npiHome.getSelectedItem();
	if (th == null) {
		MsgDlg.showError(this, "Please select a therapist.");
		return null;
	}
	TherapistPayorSet tps = null;
	if (th != null && _priorAuth != null)
		tps = _session.getTherapistPayorSet(th,_priorAuth.getMainPayor(),new LocalDate(),0);
	// The home NPI is the chosen therapist's payor-set account1 for the PA's main payor today, or
	// empty when no payor set is found.
	String npiHome = tps != null ? tps.getAccount1() : "",
		npiAway = _npiAway.getText();
	// The existing id is kept only on the Editing path; Draft and Accept build a letter with id 0.
	int id = _loc != null && edit ? _loc.getId() : 0,
		seq = getNewSequence(), amountHome = 0, amountAway = 0;
	try {
		String text = _amountHome.getText();
		// An empty amount field counts as 0 dollars.
		if (text.length() > 0) {
			if (!isNumeric(text)) {
				MsgDlg.showError(this, "Invalid amount (must be numeric; use whole dollars, with no decimal point).", "Error!");
				return null;
			}
			// Digits that overflow int, such as "99999999999", pass isNumeric but make parseInt
			// throw, which surfaces as the rethrown Exception; save and accept only print its
			// stack trace.
			amountHome = Integer.parseInt(text);
		}
	} catch(Exception ex) { throw new Exception("Invalid amount (must be numeric; use whole dollars, with no decimal point)."); }
	try {
		String text = _amountAway.getText();
		if (text.length() > 0) {
			if (!isNumeric(text)) {
				MsgDlg.showError(this, "Invalid amount (must be numeric; use whole dollars, with no decimal point).", "Error!");
				return null;
			}
			amountAway = Integer.parseInt(text);
		}
	} catch(Exception ex) { throw new Exception("Invalid amount (must be numeric; use whole dollars, with no decimal point)."); }
	String emailHome = _emailHome.getText(),
		emailAway = _emailAway.getText(),
		name = _name.getText(),
		phone = _phone.getText(),
		comments = null;
	CustomTimeZone tz = _priorAuth.getFacility().getTimeZone();
	LocalDate ld = new LocalDate();
	// The letter's date is midnight today in the facility's time zone, while the date in the
	// comment text is today's LocalDate.
	DateTime now = ld.toDateTimeAtStartOfDay(tz.getZone());
	String today = DateUtils.JODA_LOCALDATE.print(ld);
	comments = _comments.getText();
	// With id 0 the dialog's comment text is replaced by a creation note naming today and the
	// session.
	if (id == 0) comments = "Collaboration request created on "+
		today+" by "+_session.toString();
	return new LetterOfCollab(true, id, seq, amountHome, amountAway, status, now, tz,
		_cdcKey, _patient, _priorAuth, _bundle, comments, _facname, _paNumber, _recipientID,
		npiHome, npiAway, emailHome, emailAway, name, phone, bitsetHome, bitsetAway);
}
/**
 * True only for one or more ASCII digits, so "12.50", "-5" and "" are all rejected.
 */
private boolean isNumeric(String text) {
	return Pattern.matches("\\d+",text);
}
}
