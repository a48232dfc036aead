/*
 * Runs the progress note editor for one service. The constructor takes the service's current
 * sequence, fills the widgets from it, and decides once whether anything can be edited. Choosing a
 * therapist refills the service (code group) list, and choosing a service rebuilds the extra-field
 * editors through buildFields. OK runs accept, which checks the entries, builds a new DRAFT
 * sequence and a new Service in _result, then disposes the dialog. show returns whatever accept
 * stored, which stays null when the dialog is cancelled, closed or only viewed.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Chart;
import dvns.milan.data.ClientSetting;
import dvns.milan.data.CodeField;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Lookup;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.Facility;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.IdUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The progress note editor. A new note, or one not saved since its last edit, is changed in
 * place; a saved note gets a new revision, a draft to be signed again. Notes that are approved,
 * billed, final, deleted or void are only shown.
 */
public class ServiceDialog
{
	/** No treatment approach chosen. */
	public static final int TX_APP_NONE = 0;

	private Session _session;
	private Chart _chart;
	private Service _service;
	/**
	 * The sequence being shown, taken from service.getCurrent(); most unedited values of the new
	 * sequence are copied from it.
	 */
	private ServiceSequence _seq;
	/**
	 * Stays null unless accept finishes without throwing.
	 */
	private Service _result;
	private JDialog _dlg;
	private DateTimeEditor _start, _nextAppt;
	private JComboBox _therapist, _facility, _codeGroup, _location, _progress, _txApproach;
	private JTextField _minutes, _billMinutes;
	private JTextArea _note;
	private JPanel _fieldsPanel;
	/**
	 * _layout and _editors run in parallel: entry i of _editors holds the widgets for field i of
	 * _layout, and accept reads both by the same index.
	 */
	private List<CodeField> _layout = new ArrayList<CodeField>();
	private List<JComponent[]> _editors = new ArrayList<JComponent[]>();
	/**
	 * True while the therapist listener refills _codeGroup, so the item changes it makes do not
	 * rebuild the field editors.
	 */
	private boolean _refilling;

	/**
	 * The diagnosis in effect on the date: the latest one effective by then, else the earliest.
	 */
	public static Diagnosis findDiagnosis(List<Diagnosis> diagnoses, LocalDate date)
	{
		// Example: effective dates Jan 1, Mar 1 and Jun 1 with date Apr 15 give Mar 1; with a date
		// before Jan 1 nothing qualifies, and the earliest, Jan 1, is returned.
		Diagnosis found = null, first = null;
		// A null list gives null, and so does an empty one, since found and first both stay null.
		if (diagnoses == null)
			return null;
		for (Diagnosis dx : diagnoses)
		{
			LocalDate eff = dx.getEffective();
			// A dated entry replaces first only when both dates are set, so an undated entry that
			// comes first stays first.
			if (first == null || (eff != null && first.getEffective() != null && eff.isBefore(first.getEffective())))
				first = dx;
			// Only dates on or before the date count; on equal dates the later entry in the list
			// wins, because !isBefore accepts ties.
			if (eff != null && !eff.isAfter(date) && (found == null || !eff.isBefore(found.getEffective())))
				found = dx;
		}
		return found == null ? first : found;
	}

	/**
	 * @return the service with the note as entered, or null when cancelled or only viewed
	 */
	public static Service show(Component parent, Session session, Chart chart, Service service, MilanIO io)
	{
		// A null chart falls back to the service's own chart.
		ServiceDialog sd = new ServiceDialog(parent, session, chart == null ? service.getChart() : chart, service);
		sd._dlg.setVisible(true);
		return sd._result;
	}

	private ServiceDialog(Component parent, Session session, Chart chart, Service service)
	{
		_session = session;
		_chart = chart;
		_service = service;
		_seq = service.getCurrent();
		ServiceSequence.Status status = _seq.getStatus();
		// Editing needs the NOTEEDIT permission, no VOID flag, and a DRAFT, SIGNED or REJECTED
		// status; every other case is view-only.
		boolean rw = session.hasPerm(Session.Perm.NOTEEDIT) && !_seq.getFlag(ServiceSequence.Flags.VOID.getId())
				&& (status == ServiceSequence.Status.DRAFT || status == ServiceSequence.Status.SIGNED
					|| status == ServiceSequence.Status.REJECTED);
		// This date drives the therapist, facility, setting, code group and diagnosis lookups; it
		// is the note's start date, or today when none is set.
		LocalDate date = _seq.getStartDate() == null ? new LocalDate() : _seq.getStartDate().toLocalDate();
		int patientId = chart.getPatient().getId();

		// Only a saved service, one with a positive id, shows its number in the title.
		_dlg = UIUtils.createDialog(parent, "Progress Note" + (service.getId() > 0 ? " #" + service.getId() : ""), true);
		_start = new DateTimeEditor(_seq.getStartDate() == null ? new DateTime() : _seq.getStartDate(), null, null, false, true, false, false, "Start",
				_seq.getStartDateTZ() == null ? session.getUserCustomTZ() : _seq.getStartDateTZ(), null);
		_nextAppt = new DateTimeEditor(_seq.getNextAppt(), null, null, false, true, false, false, "Next Appointment",
				session.getUserCustomTZ(), null);
		_therapist = combo(session.getUserTherapists(date), _seq.getTherapist());
		_facility = combo(session.getPatientFacilities(patientId, date), _seq.getFacility());
		_codeGroup = new JComboBox();
		_location = combo(settings(date), _seq.getLocation());
		_progress = new JComboBox(ServiceSequence.Progress.values());
		_progress.setSelectedItem(_seq.getProgress() == null ? ServiceSequence.Progress.NOCHANGE : _seq.getProgress());
		List<Object> approaches = new ArrayList<Object>();
		approaches.add("None");
		approaches.addAll(session.getTxMethods());
		_txApproach = new JComboBox(approaches.toArray());
		Lookup approach = IdUtils.find(session.getTxMethods(), _seq.getTxApproach());
		_txApproach.setSelectedItem(_seq.getTxApproach() == TX_APP_NONE || approach == null ? "None" : approach);
		_minutes = UIUtils.createTextField(5);
		_billMinutes = UIUtils.createTextField(5);
		// Durations are stored in seconds and shown in whole minutes: 5400 shows as 90, and 5430
		// also as 90 by integer division. Zero leaves the field blank.
		if (_seq.getDuration() > 0) _minutes.setText(String.valueOf(_seq.getDuration() / 60));
		if (_seq.getBillDuration() > 0) _billMinutes.setText(String.valueOf(_seq.getBillDuration() / 60));
		_note = UIUtils.createTextArea(_seq.getNote(), 12, 60);
		_fieldsPanel = new JPanel(new GridBagLayout());

		// Final copy of date so the anonymous listeners below can use it.
		final LocalDate groupDate = date;
		ActionListener groups = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// On the first fill the combo is empty, so the sequence's own code group is kept.
				Object keep = _codeGroup.getSelectedItem() == null ? _seq.getCodeGroup() : _codeGroup.getSelectedItem();
				Therapist t = (Therapist) _therapist.getSelectedItem();
				_refilling = true;
				_codeGroup.removeAllItems();
				List<Lookup> list = t == null ? new ArrayList<Lookup>() : _session.getTherapistCodeGroups(t.getId(), groupDate);
				for (Lookup group : list)
					_codeGroup.addItem(group);
				// A kept group the therapist no longer offers is appended, so the current choice
				// is not lost.
				if (keep != null && !list.contains(keep))
					_codeGroup.addItem(keep);
				_codeGroup.setSelectedItem(keep);
				_refilling = false;
			}
		};
		_therapist.addActionListener(groups);
		// First fill, run before the code group listener below is attached.
		groups.actionPerformed(null);
		// Saved field values are offered only when the sequence has a code group.
		buildFields(groupDate, _seq.getCodeGroup() == null ? null : _seq.getFields());
		_codeGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (_refilling)
					return;
				// A new service choice rebuilds the fields with no old values, so values entered
				// for the previous service are dropped.
				buildFields(groupDate, null);
				_dlg.pack();
			}
		});

		Container ctr = _dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());
		Diagnosis dx = findDiagnosis(chart.getDiagnoses(), date);
		ctr.add(new JLabel("Patient: " + chart.getPatient() + "    Status: " + status
				+ (dx == null ? "" : "    Diagnosis: " + dx.getDiagText())), new GBC(0, 0, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
		// Label and widget pairs, two pairs to a row, laid out in grid columns 0 to 3 from row 1,
		// under the header label.
		Object[][] rows = {
			{"Start", _start, "Next Appointment", _nextAppt},
			{"Therapist", _therapist, "Facility", _facility},
			{"Service", _codeGroup, "Setting", _location},
			{"Minutes", _minutes, "Billed Minutes", _billMinutes},
			{"Progress", _progress, "Treatment Approach", _txApproach}};
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < 4; c += 2)
			{
				ctr.add(new JLabel((String) rows[r][c]), new GBC(c, r + 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
				ctr.add((Component) rows[r][c + 1], new GBC(c + 1, r + 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
				((Component) rows[r][c + 1]).setEnabled(rw);
			}
		ctr.add(_fieldsPanel, new GBC(0, rows.length + 1, 4, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		JScrollPane scroller = new JScrollPane(_note);
		scroller.setBorder(new TitledBorder("Note"));
		_note.setEditable(rw);
		ctr.add(scroller, new GBC(0, rows.length + 2, 4, 1, 1, 1, GBC.WEST, GBC.BOTH));

		JPanel p = new JPanel();
		// Only an editable note gets OK; a failed check shows its message, and the dialog stays
		// open with its entries.
		if (rw)
			p.add(new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						accept();
					}
					catch (Exception ex)
					{
						MsgDlg.showError(_dlg, ex.getMessage());
					}
				}
			}));
		// Cancel or Close disposes without touching _result, so show returns null.
		p.add(new JButton(new AbstractAction(rw ? "Cancel" : "Close") {
			public void actionPerformed(ActionEvent e)
			{
				_dlg.dispose();
			}
		}));
		ctr.add(p, new GBC(0, rows.length + 3, 4, 1, 0, 0, GBC.CENTER, GBC.NONE));
		// The field editors are not in rows, so read-only mode has to disable them separately.
		if (!rw)
			for (JComponent[] editors : _editors)
				for (JComponent editor : editors)
					editor.setEnabled(false);
		_dlg.pack();
		UIUtils.setLocationRelativeTo(parent, _dlg);
	}

	/**
	 * The settings (facility types) the client allows on the date.
	 */
	private List<Lookup> settings(LocalDate date)
	{
		// A setting counts when it is not deleted and the date falls between its effective and
		// expiry dates, both inclusive; each one is mapped to its facility type by the setting's
		// id.
		List<Lookup> result = new ArrayList<Lookup>();
		for (ClientSetting setting : _session.getClientSettings())
			if (!setting.getDeleted() && !date.isBefore(setting.getEffective()) && !date.isAfter(setting.getExpires()))
				result.add(_session.getFacilityType(setting.getId()));
		return result;
	}

	/**
	 * A combo box of the choices, with the current value added when it is not among them.
	 */
	private static JComboBox combo(List<?> choices, Object current)
	{
		JComboBox box = new JComboBox(choices.toArray());
		// Appending a current value that is missing keeps an old choice visible and selected even
		// when it is no longer offered on the date.
		if (current != null && !choices.contains(current))
			box.addItem(current);
		box.setSelectedItem(current);
		return box;
	}

	/**
	 * One editor for each extra field of the chosen service; values are taken from old where its
	 * field has the same type.
	 */
	private void buildFields(LocalDate date, ServiceField[] old)
	{
		// Clearing both the panel and _editors keeps _editors in step with the new _layout.
		_fieldsPanel.removeAll();
		_editors.clear();
		Lookup group = (Lookup) _codeGroup.getSelectedItem();
		_layout = group == null ? new ArrayList<CodeField>() : _session.getCodeFields(group, date);
		for (int i = 0; i < _layout.size(); i++)
		{
			CodeField cf = _layout.get(i);
			// An old value is reused only at the same position with the same type; if old[1] was
			// CHAR and field 1 is now CHECK, field 1 starts blank.
			ServiceField of = old != null && i < old.length && old[i] != null && old[i].getType() == cf.getType() ? old[i] : null;
			String value = of == null ? "" : of.getValue();
			// Params list the choices separated by ";", so "A;B;C" gives three choices, and empty
			// or null params give none.
			String[] choices = cf.getParams() == null || cf.getParams().length() == 0 ? new String[0] : cf.getParams().split(";");
			JComponent[] editors;
			JComponent shown;
			switch (cf.getType())
			{
			case TEXT:
				editors = new JComponent[] {UIUtils.createTextArea(value, 3, 60)};
				shown = new JScrollPane(editors[0]);
				break;
			case CHAR:
				editors = new JComponent[] {new JTextField(value, 40)};
				shown = editors[0];
				break;
			case CHECK:
				// A CHECK value is a bit mask over the choices: "5" checks choices 0 and 2 (bits 1
				// and 4).
				int bits = value.length() == 0 ? 0 : Integer.parseInt(value);
				editors = new JComponent[choices.length];
				shown = new JPanel();
				for (int j = 0; j < choices.length; j++)
				{
					editors[j] = new JCheckBox(choices[j], (bits & (1 << j)) != 0);
					shown.add(editors[j]);
				}
				break;
			// Other types get a combo with a leading blank item; a stored value of "2" selects
			// index 3, the third choice, and a blank value selects the blank item.
			default:
				List<String> items = new ArrayList<String>();
				items.add("");
				for (String choice : choices)
					items.add(choice);
				JComboBox box = new JComboBox(items.toArray());
				box.setSelectedIndex(value.length() == 0 ? 0 : Integer.parseInt(value) + 1);
				editors = new JComponent[] {box};
				shown = box;
			}
			_editors.add(editors);
			_fieldsPanel.add(new JLabel("Field " + (i + 1)), new GBC(0, i, 1, 1, 0, 0, GBC.NORTHWEST, GBC.NONE));
			_fieldsPanel.add(shown, new GBC(1, i, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		}
		// Only revalidates; the code group listener packs the dialog afterward.
		_fieldsPanel.revalidate();
	}

	/**
	 * Parses the trimmed text; blank or non-numeric text throws a message naming the field, while
	 * negative numbers pass through for the caller to check.
	 */
	private static int minutes(JTextField field, String name) throws Exception
	{
		try
		{
			return Integer.parseInt(field.getText().trim());
		}
		catch (NumberFormatException e)
		{
			throw new Exception(name + " must be a whole number of minutes.");
		}
	}

	/**
	 * Checks the entries and, when they are complete, builds the note and closes the dialog; an
	 * exception carries the message for the first missing or wrong entry.
	 */
	private void accept() throws Exception
	{
		DateTime start = _start.getDateTime();
		DateTime nextAppt = _nextAppt.getDateTime();
		Therapist therapist = (Therapist) _therapist.getSelectedItem();
		Facility facility = (Facility) _facility.getSelectedItem();
		Lookup group = (Lookup) _codeGroup.getSelectedItem();
		Lookup location = (Lookup) _location.getSelectedItem();
		// Checks run in order, and the first one that fails throws; the OK handler shows its
		// message.
		if (start == null) throw new Exception("Start is required.");
		if (therapist == null) throw new Exception("Therapist is required.");
		if (facility == null) throw new Exception("Facility is required.");
		if (group == null) throw new Exception("Service is required.");
		if (location == null) throw new Exception("Setting is required.");
		int duration = minutes(_minutes, "Minutes");
		if (duration <= 0) throw new Exception("Minutes must be more than 0.");
		// Blank billed minutes default to Minutes: with Minutes 60, blank gives 60, 45 is
		// accepted, and 75 is refused.
		int billDuration = _billMinutes.getText().trim().length() == 0 ? duration : minutes(_billMinutes, "Billed Minutes");
		if (billDuration < 0 || billDuration > duration) throw new Exception("Billed Minutes must be between 0 and Minutes.");
		if (_note.getText().trim().length() == 0) throw new Exception("Note is required.");
		ServiceField[] fields = new ServiceField[_layout.size()];
		for (int i = 0; i < fields.length; i++)
		{
			CodeField cf = _layout.get(i);
			JComponent[] editors = _editors.get(i);
			fields[i] = ServiceField.create(cf.getType(), cf.getParams());
			if (cf.getType() == CodeField.Type.CHECK)
			{
				// Checked boxes 0 and 2 give bits 1 | 4 = 5, the same mask buildFields reads back.
				int bits = 0;
				for (int j = 0; j < editors.length; j++)
					if (((JCheckBox) editors[j]).isSelected()) bits |= 1 << j;
				fields[i].setValue(String.valueOf(bits));
			}
			else if (cf.getType() == CodeField.Type.RADIO)
			{
				// Subtracting 1 undoes the leading blank item, so the blank item gives -1 and is
				// refused as missing.
				int selected = ((JComboBox) editors[0]).getSelectedIndex() - 1;
				if (selected < 0) throw new Exception("Field " + (i + 1) + " is required.");
				fields[i].setValue(String.valueOf(selected));
			}
			else
			{
				// Every other type is read as text, trimmed, and must not be blank.
				String text = ((JTextComponent) editors[0]).getText().trim();
				if (text.length() == 0) throw new Exception("Field " + (i + 1) + " is required.");
				fields[i].setValue(text);
			}
		}
		// Throws, with the stage that failed, when no payor pays this service for the patient
		_session.getPayorItems(facility, _chart.getPatient(), group, start.toLocalDate(), true);

		// The diagnosis code follows the entered start date, not the date used when the dialog
		// opened.
		Diagnosis dx = findDiagnosis(_chart.getDiagnoses(), start.toLocalDate());
		Object approach = _txApproach.getSelectedItem();
		// A new service, or a current sequence that changed after its last save, is replaced in
		// place; otherwise the new sequence is appended as a revision with SIGNED and RCVD
		// cleared, so it must be signed again.
		boolean inPlace = _service.getId() <= 0 || _seq.isDirty();
		VBitSet flags = new VBitSet(_seq.getFlags());
		if (!inPlace)
		{
			flags.set(ServiceSequence.Flags.SIGNED.getId(), false);
			flags.set(ServiceSequence.Flags.RCVD.getId(), false);
		}
		// Minutes go back to seconds (90 becomes 5400); the status is always DRAFT, and the string
		// "None" maps to TX_APP_NONE.
		ServiceSequence seq = new ServiceSequence(null, duration * 60, billDuration * 60, dx == null ? null : dx.getDiagCode(),
				_seq.getClients(), _seq.getAssessment(), _note.getText().trim(), start, nextAppt,
				ServiceSequence.Status.DRAFT, therapist, facility, group, (ServiceSequence.Progress) _progress.getSelectedItem(),
				_seq.getTxPlan(), fields, flags, true, _seq.isAttended(), _seq.getMileage(), _seq.getTravelTime(),
				_seq.getUnits(), 0, 0, 0, 0, approach instanceof Lookup ? ((Lookup) approach).getId() : TX_APP_NONE,
				_seq.getProblem(), _seq.getGoal(), _seq.getObjective(), null, null, location);
		// Works on a copy of the list; in place, the last entry is removed and taken as the one
		// being replaced.
		List<ServiceSequence> sequences = new ArrayList<ServiceSequence>(_service.getSequences());
		if (inPlace)
			sequences.remove(sequences.size() - 1);
		sequences.add(seq);
		_result = new Service(_chart, _service.getId(), sequences);
		_dlg.dispose();
	}
}
