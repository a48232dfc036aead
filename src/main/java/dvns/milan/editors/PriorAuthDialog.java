/*
 * Edits a prior authorization request in a modal dialog, with header fields in combo boxes and
 * date editors. The requested services sit in a table backed by a private copy of the PA's
 * authorizations, and Add and Remove change only that copy. The PA itself changes only when save()
 * succeeds: it writes the screen into a new PriorAuth, validates it, and then copies it and the
 * list back into the PA and sets _ok. showDlg reads _ok once the dialog is disposed, so Cancel,
 * Close and a refused save all report false.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.AuthBundle;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.PALevel;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Service;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import org.joda.time.LocalDate;

/**
 * Edits the request part of a prior authorization: payor, program, facility, writer, contact,
 * length, level, dates, comments and the services requested. OK writes the screen into the PA
 * only when it validates.
 */
public class PriorAuthDialog extends JDialog
{
	private PriorAuth _pa;
	private Session _session;
	private Chart _chart;
	/**
	 * Set only by a save that validates; showDlg returns it to the caller.
	 */
	private boolean _ok;

	private JComboBox _payor, _programType, _facility, _writer, _contact, _duration, _level;
	private DateTimeEditor _effective, _expires;
	private JTextArea _comments;
	/**
	 * Working list edited by Add and Remove Service, handed to the PA only on a successful save.
	 */
	private List<Authorization> _auths;
	private AbstractTableModel _authModel;

	public static boolean showDlg(Component parent, MilanIO io, Session session, Chart chart, ChartPanel pp, PriorAuth pa)
	{
		return showDlg(parent, io, session, chart, pp, pa, null);
	}

	/**
	 * @param services the chart's notes when the request is opened from the list, where only a
	 *        request still in review, proposed or completed is edited; null when it is to be edited
	 * @return true when the PA was changed and accepted
	 */
	public static boolean showDlg(Component parent, MilanIO io, Session session, Chart chart, ChartPanel pp, PriorAuth pa,
			List<Service> services)
	{
		PriorAuthDialog dlg = new PriorAuthDialog(parent, session, chart, pa, services);
		dlg.pack();
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
		return dlg._ok;
	}

	private PriorAuthDialog(Component parent, Session session, Chart chart, PriorAuth pa, List<Service> services)
	{
		// A Window parent owns the dialog directly; any other component is replaced by the window
		// that contains it.
		super(parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent),
				"Treatment Plan Request", ModalityType.APPLICATION_MODAL);
		_pa = pa;
		_session = session;
		_chart = chart;
		// Editing needs the chart PA edit permission without NERF. When opened with a services
		// list, the request must also be in review, proposed or completed; a null list skips that
		// status check.
		boolean rw = session.hasPerm(Session.Perm.CHARTPAEDIT) && !session.hasPerm(Session.Perm.NERF)
				&& (services == null || pa.getStatus() == PriorAuth.PAStatus.REVIEW || pa.getStatus() == PriorAuth.PAStatus.PROPOSED
				|| pa.getStatus() == PriorAuth.PAStatus.COMPLETED);

		_payor = combo(session.getPayors().toArray(), pa.getMainPayor());
		_programType = combo(session.getProgramTypes().toArray(), pa.getProgramType());
		_facility = combo(session.getUserFacilities().toArray(), pa.getFacility());
		// Writer and contact default to the logged-in user when the PA names none.
		_writer = combo(session.getUsers().toArray(), pa.getWriter() == null ? session.getUser() : pa.getWriter());
		_contact = combo(session.getUsers().toArray(), pa.getContact() == null ? session.getUser() : pa.getContact());
		_duration = combo(PriorAuth.PALength.values(), pa.getDuration());
		_level = combo(session.getPALevels().toArray(), pa.getPALevel());
		// A PA with no effective date starts today; the expiry is shown as stored.
		_effective = new DateTimeEditor(pa.getEffective() == null ? new LocalDate() : pa.getEffective().toLocalDate(), false, "Effective");
		_expires = new DateTimeEditor(pa.getExpires(), false, "Expires");
		_comments = UIUtils.createTextArea(pa.getComments(), 5, 50);

		Container ctr = getContentPane();
		ctr.setLayout(new GridBagLayout());
		int row = 0;
		row = addRow(ctr, row, "Payor", _payor);
		row = addRow(ctr, row, "Program Type", _programType);
		row = addRow(ctr, row, "Facility", _facility);
		row = addRow(ctr, row, "Writer", _writer);
		row = addRow(ctr, row, "Contact", _contact);
		row = addRow(ctr, row, "Length", _duration);
		row = addRow(ctr, row, "Level", _level);
		row = addRow(ctr, row, "Effective", _effective);
		row = addRow(ctr, row, "Expires", _expires);
		ctr.add(new JLabel("Comments"), new GBC(0, row++, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JScrollPane(_comments), new GBC(0, row++, 2, 1, 1, 1, GBC.WEST, GBC.BOTH));

		// The services requested: each a code, its units and the therapist who gives it.
		_auths = new ArrayList<Authorization>(pa.getAuths());
		_authModel = new AbstractTableModel() {
			public int getRowCount() { return _auths.size(); }
			public int getColumnCount() { return 4; }
			public String getColumnName(int col) { return new String[] {"Code", "Units", "Granted", "Therapist"}[col]; }
			public Object getValueAt(int r, int col)
			{
				Authorization a = _auths.get(r);
				// Column 1 shows the proposed units and column 2 the granted ones. No cell is
				// editable, since the model keeps AbstractTableModel's default.
				return col == 0 ? a.getCode() : col == 1 ? (Object) a.getProposed() : col == 2 ? (Object) a.getGranted() : a.getCurrTherapist();
			}
		};
		final JTable authTable = new JTable(_authModel);
		JScrollPane authPane = new JScrollPane(authTable);
		authPane.setBorder(new TitledBorder("Authorizations"));
		authPane.setPreferredSize(new Dimension(400, 100));
		ctr.add(authPane, new GBC(0, row++, 2, 1, 1, 1, GBC.WEST, GBC.BOTH));
		JPanel authButtons = new JPanel();
		JButton add = new JButton(new AbstractAction("Add Service") {
			public void actionPerformed(ActionEvent e) { addAuth(); }
		});
		JButton remove = new JButton(new AbstractAction("Remove Service") {
			public void actionPerformed(ActionEvent e)
			{
				// With nothing selected the button does nothing; the table has no sorter, so the
				// selected row is also the list index.
				if (authTable.getSelectedRow() < 0) return;
				_auths.remove(authTable.getSelectedRow());
				_authModel.fireTableDataChanged();
			}
		});
		// Without rw, the services can be viewed but not changed.
		add.setEnabled(rw);
		remove.setEnabled(rw);
		authButtons.add(add);
		authButtons.add(remove);
		ctr.add(authButtons, new GBC(0, row++, 2, 1, 0, 0, GBC.WEST, GBC.NONE));

		for (JComponent c : new JComponent[] {_payor, _programType, _facility, _writer, _contact, _duration, _level, _effective, _expires})
			c.setEnabled(rw);
		_comments.setEditable(rw);

		JPanel p = new JPanel();
		if (rw)
		{
			JButton ok = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) { save(); }
			});
			ok.setMnemonic(KeyEvent.VK_O);
			p.add(ok);
		}
		JButton cancel = new JButton(new AbstractAction(rw ? "Cancel" : "Close") {
			public void actionPerformed(ActionEvent e) { dispose(); }
		});
		cancel.setMnemonic(KeyEvent.VK_C);
		p.add(cancel);
		ctr.add(p, new GBC(0, row, 2, 1, 0, 0, GBC.CENTER, GBC.NONE));
	}

	/**
	 * Asks for a service to request: its code, units and therapist, for the payor chosen above.
	 */
	private void addAuth()
	{
		JComboBox code = new JComboBox(_session.getCodes().toArray());
		JSpinner units = new JSpinner(new SpinnerNumberModel(1, 1, 9999, 1));
		// Only the patient's own therapists are offered.
		JComboBox therapist = new JComboBox(_session.getPatientTherapists(_chart.getPatient().getId()).toArray());
		JPanel p = new JPanel(new GridBagLayout());
		// Each addRow returns the next row, so the nested calls place code, units and therapist on
		// rows 0, 1 and 2.
		addRow(p, addRow(p, addRow(p, 0, "Code", code), "Units", units), "Therapist", therapist);
		if (JOptionPane.showConfirmDialog(this, p, "Requested Service", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		Therapist t = (Therapist) therapist.getSelectedItem();
		Payor payor = (Payor) _payor.getSelectedItem();
		// The payor's auth bundle on the request's effective date, as the server gives it
		List<AuthBundle> bundles = _session.getAuthBundles(payor, _effective.getDate());
		// A new line has id 0, status REQUESTED, 0 granted, the chosen therapist in both therapist
		// places, and the first bundle or none. It takes the form's dates as they are when it is
		// added, so later date changes do not reach it.
		_auths.add(new Authorization(0, payor, (Code) code.getSelectedItem(),
				Authorization.AuthStatus.REQUESTED, ((Number) units.getValue()).intValue(), 0, t, t,
				bundles.isEmpty() ? null : bundles.get(0), false, _effective.getDate(), _expires.getDate(), ""));
		_authModel.fireTableDataChanged();
	}

	private static JComboBox combo(Object[] items, Object selected)
	{
		// Built from an array, the box starts on its first item. A non-editable box then selects
		// the value only when an equal item is in the list; a non-matching value leaves the first
		// item, and null clears the selection.
		JComboBox box = new JComboBox(items);
		box.setSelectedItem(selected);
		return box;
	}

	private static int addRow(Container ctr, int row, String label, JComponent c)
	{
		// Returns the next free row so calls can be chained.
		ctr.add(new JLabel(label), new GBC(0, row, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(c, new GBC(1, row, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		return row + 1;
	}

	/**
	 * Checks the screen on a copy, so a refused request leaves the PA as it was.
	 */
	private void save()
	{
		// The setters below may refuse a value with IllegalArgumentException; its message is shown
		// and the save stops there.
		PriorAuth copy = new PriorAuth(_pa, _pa.getAuths());
		try
		{
			LocalDate effective = _effective.getDate();
			copy.setMainPayor((Payor) _payor.getSelectedItem());
			copy.setProgramType((ProgramType) _programType.getSelectedItem());
			copy.setFacility((Facility) _facility.getSelectedItem());
			copy.setWriter((User) _writer.getSelectedItem());
			copy.setContact((User) _contact.getSelectedItem());
			copy.setDuration((PriorAuth.PALength) _duration.getSelectedItem());
			copy.setLevel((PALevel) _level.getSelectedItem());
			// The date becomes midnight in the PA's own effective time zone when it has one, else
			// in the default zone, e.g. 1 May becomes 1 May 00:00 there; an empty date stays null.
			copy.setEffective(effective == null ? null
					: _pa.getEffectiveTZ() == null ? effective.toDateTimeAtStartOfDay()
					: effective.toDateTimeAtStartOfDay(_pa.getEffectiveTZ().getZone()));
			copy.setExpires(_expires.getDate());
			copy.setComments(_comments.getText());
		}
		catch (IllegalArgumentException e)
		{
			MsgDlg.showError(this, e.getMessage());
			return;
		}
		// The edited list replaces the copy's authorizations before validate(), so the check sees
		// the services as the table shows them.
		copy.set(copy, _auths);
		Object err = copy.validate(_session, _chart.getPatient());
		if (err != null)
		{
			MsgDlg.showError(this, err);
			return;
		}
		// Only now is the PA changed, with the validated copy and the same list.
		_pa.set(copy, _auths);
		_ok = true;
		dispose();
	}
}
