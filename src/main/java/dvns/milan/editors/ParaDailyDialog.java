/*
 * Collects up to eight service rows for one staff member, date, facility and setting, and turns
 * the filled rows into draft Service notes for the chart. The constructor lays out the header
 * combos and the row grid, and one shared listener ties each row's service box to the chosen staff
 * member. Save runs build(), which checks every filled row in order. It either returns all the
 * services or throws on the first bad entry, so nothing is kept from a partly wrong log. The
 * caller reads getServices() after the modal dialog closes.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Chart;
import dvns.milan.data.CodeField;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The paraprofessional daily log: the services one paraprofessional gave the patient on a day,
 * a row each, entered at once as draft notes.
 */
public class ParaDailyDialog extends JDialog
{
	/**
	 * The number of entry rows; the arrays below and the grid row of the buttons depend on it.
	 */
	private static final int ROWS = 8;
	/**
	 * A 12-hour clock with an AM/PM marker; build() upper-cases the text first, so am and pm are
	 * accepted too.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormat.forPattern("hh:mm a");

	private Session _session;
	private Chart _chart;
	private List<Service> _services;
	private JComboBox _para, _facility, _location;
	private DateTimeEditor _date;
	private JTextField[] _times = new JTextField[ROWS], _minutes = new JTextField[ROWS], _notes = new JTextField[ROWS];
	private JComboBox[] _groups = new JComboBox[ROWS];

	/**
	 * @return the dialog once closed; its services are null when it was cancelled
	 */
	public static ParaDailyDialog showDialog(Component parent, Session session, Chart chart, Set<Therapist> paras)
	{
		ParaDailyDialog dlg = new ParaDailyDialog(parent, session, chart, paras);
		dlg.setVisible(true);
		return dlg;
	}

	private ParaDailyDialog(Component parent, Session session, Chart chart, Set<Therapist> paras)
	{
		// Application-modal, so showDialog's setVisible returns only after a successful Save,
		// Cancel or the close box.
		super(parent == null ? null : SwingUtilities.getWindowAncestor(parent), "Paraprofessional Daily Log",
				Dialog.ModalityType.APPLICATION_MODAL);
		_session = session;
		_chart = chart;
		final LocalDate today = new LocalDate();
		_para = new JComboBox(paras.toArray());
		// The facilities offered are the patient's on today's date, not on the date later chosen
		// in the form.
		_facility = new JComboBox(session.getPatientFacilities(chart.getPatient().getId(), today).toArray());
		_location = new JComboBox(session.getFacilityTypes().toArray());
		_date = new DateTimeEditor(today, false, "Date");

		Container ctr = getContentPane();
		ctr.setLayout(new GridBagLayout());
		ctr.add(new JLabel("Patient: " + chart.getPatient()), new GBC(0, 0, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
		Component[] top = {new JLabel("Staff"), _para, new JLabel("Date"), _date,
			new JLabel("Facility"), _facility, new JLabel("Setting"), _location};
		for (int i = 0; i < top.length; i++)
			ctr.add(top[i], new GBC(i % 4, 1 + i / 4, 1, 1, i % 2, 0, GBC.WEST, i % 2 == 0 ? GBC.NONE : GBC.HORIZONTAL));
		String[] heads = {"Time (hh:mm AM)", "Minutes", "Service", "Note"};
		for (int c = 0; c < heads.length; c++)
			ctr.add(new JLabel(heads[c]), new GBC(c, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		for (int r = 0; r < ROWS; r++)
		{
			_times[r] = UIUtils.createTextField(8);
			_minutes[r] = UIUtils.createTextField(5);
			_groups[r] = new JComboBox();
			_notes[r] = UIUtils.createTextField(40);
			Component[] row = {_times[r], _minutes[r], _groups[r], _notes[r]};
			for (int c = 0; c < row.length; c++)
				ctr.add(row[c], new GBC(c, 4 + r, 1, 1, c == 3 ? 1 : 0, 0, GBC.WEST, GBC.HORIZONTAL));
		}
		// Refills every row's service box with a blank first entry and the chosen staff member's
		// code groups as of today, so changing staff clears services already picked.
		ActionListener groups = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				Therapist para = (Therapist) _para.getSelectedItem();
				List<Lookup> list = para == null ? new ArrayList<Lookup>() : _session.getTherapistCodeGroups(para.getId(), today);
				for (JComboBox box : _groups)
				{
					box.removeAllItems();
					box.addItem("");
					for (Lookup group : list)
						box.addItem(group);
				}
			}
		};
		_para.addActionListener(groups);
		// Called once by hand to fill the boxes for the staff member selected first.
		groups.actionPerformed(null);

		JPanel p = new JPanel();
		p.add(new JButton(new AbstractAction("Save and Print") {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// On any error the message is shown and the dialog stays open with its
					// entries; _services is set only when the whole log builds.
					_services = build();
					dispose();
				}
				catch (Exception ex)
				{
					MsgDlg.showError(ParaDailyDialog.this, ex.getMessage());
				}
			}
		}));
		p.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		}));
		ctr.add(p, new GBC(0, 4 + ROWS, 4, 1, 0, 0, GBC.CENTER, GBC.NONE));
		pack();
		UIUtils.setLocationRelativeTo(parent, this);
	}

	public List<Service> getServices()
	{
		return _services;
	}

	/**
	 * A draft note for each filled row; a service with extra fields starts rejected, so that they
	 * are filled in on the note. An exception names the first missing or wrong entry.
	 */
	private List<Service> build() throws Exception
	{
		Therapist para = (Therapist) _para.getSelectedItem();
		Facility facility = (Facility) _facility.getSelectedItem();
		Lookup location = (Lookup) _location.getSelectedItem();
		LocalDate date = _date.getDate();
		if (para == null) throw new Exception("Staff is required.");
		if (date == null) throw new Exception("Date is required.");
		if (facility == null) throw new Exception("Facility is required.");
		if (location == null) throw new Exception("Setting is required.");
		Diagnosis dx = ServiceDialog.findDiagnosis(_chart.getDiagnoses(), date);
		List<Service> services = new ArrayList<Service>();
		for (int r = 0; r < ROWS; r++)
		{
			String time = _times[r].getText().trim();
			// A row counts as filled when its time, minutes or note has text; a service chosen on
			// its own leaves the row skipped.
			if (time.length() == 0 && _minutes[r].getText().trim().length() == 0 && _notes[r].getText().trim().length() == 0)
				continue;
			String row = "Row " + (r + 1) + ": ";
			LocalTime start;
			int minutes;
			try
			{
				start = TIME.parseLocalTime(time.toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				throw new Exception(row + "enter the time as HH:MM AM or PM.");
			}
			try
			{
				// Non-numeric minutes become 0, so they fall into the same "more than 0" error as
				// a zero or negative entry.
				minutes = Integer.parseInt(_minutes[r].getText().trim());
			}
			catch (NumberFormatException e)
			{
				minutes = 0;
			}
			if (minutes <= 0) throw new Exception(row + "Minutes must be more than 0.");
			// The blank first entry is a String, not a Lookup, so a row with no service chosen is
			// refused here.
			if (!(_groups[r].getSelectedItem() instanceof Lookup)) throw new Exception(row + "Service is required.");
			if (_notes[r].getText().trim().length() == 0) throw new Exception(row + "Note is required.");
			Lookup group = (Lookup) _groups[r].getSelectedItem();
			try
			{
				// Called only as a check: its result is dropped, and any failure becomes this
				// row's error.
				_session.getPayorItems(facility, _chart.getPatient(), group, date, true);
			}
			catch (Exception e)
			{
				throw new Exception(row + e.getMessage());
			}
			List<CodeField> layout = _session.getCodeFields(group, date);
			ServiceField[] fields = new ServiceField[layout.size()];
			for (int i = 0; i < fields.length; i++)
				fields[i] = ServiceField.create(layout.get(i).getType(), layout.get(i).getParams());
			// minutes * 60 is passed twice, e.g. 45 minutes gives 2700. The start is the chosen
			// date at the row's time in the user's own time zone. The diagnosis code comes from
			// ServiceDialog.findDiagnosis for that date, or is null when none is found.
			ServiceSequence seq = new ServiceSequence(null, minutes * 60, minutes * 60, dx == null ? null : dx.getDiagCode(), 1,
					"", _notes[r].getText().trim(), date.toDateTime(start, _session.getUserCustomTZ().getZone()), null,
					fields.length > 0 ? ServiceSequence.Status.REJECTED : ServiceSequence.Status.DRAFT, para, facility, group,
					ServiceSequence.Progress.NOCHANGE, null, fields, null, true, true, 0, 0, 0, 0, 0, 0, 0,
					ServiceDialog.TX_APP_NONE, 0, 0, 0, null, null, location);
			services.add(new Service(_chart, seq));
		}
		// A log whose rows are all blank is refused rather than saved empty.
		if (services.isEmpty()) throw new Exception("Enter at least one service.");
		return services;
	}
}
