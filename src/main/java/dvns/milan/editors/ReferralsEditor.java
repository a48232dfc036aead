/*
 * Keeps a chart's external referrals and release log as working copies until apply, and shows its
 * referrals in a table built by TableObjectModel with no edit buttons of its own. Each external
 * referral becomes a Row holding its on-screen values. New, Edit and Delete change only Rows, and
 * refresh() rebuilds _shown, the non-deleted rows the table displays. apply() writes changed
 * values onto the chart's ReferralExternal objects or adds new ones to its list. A release is
 * added to both _log, which is shown at once, and _newLog, which holds the pending entries; apply
 * appends _newLog to the chart's log, and revert reloads both lists from the chart.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.Chart;
import dvns.milan.data.Referral;
import dvns.milan.data.ReferralExternal;
import dvns.milan.data.ReferralReleaseLogEntry;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * The Referrals tab: the chart's referrals, read only, its external referrals, which are
 * added, edited and deleted here, and its release log, to which releases are added; both reach
 * the chart on apply.
 */
public class ReferralsEditor extends JPanel implements Editor
{
	/** An external referral with the values on screen, not yet applied. */
	private static class Row
	{
		/**
		 * Null for a row made by New until apply creates its ReferralExternal; the remaining
		 * fields are the edited values that changed() compares against it.
		 */
		ReferralExternal ref;
		LocalDate date;
		Referral.SourceType source;
		String name, info;
		boolean deleted;

		Row(ReferralExternal r)
		{
			ref = r;
			date = r.getReferralDate();
			source = r.getSource();
			name = r.getName();
			info = r.getInfo();
			deleted = r.getDeleted();
		}

		/**
		 * A row with no ref always counts as changed; otherwise each field is compared with the
		 * referral's own value, source by identity because it is an enum constant.
		 */
		boolean changed()
		{
			return ref == null || deleted != ref.getDeleted() || !same(date, ref.getReferralDate())
					|| source != ref.getSource() || !same(name, ref.getName()) || !same(info, ref.getInfo());
		}
	}

	private static final String[] COLUMNS = {"Date", "Source", "Name", "Info"};
	private static final String[] LOG_COLUMNS = {"Released", "Released To", "Purpose"};

	private Chart _chart;
	private boolean _rw;
	/**
	 * _rows holds every row, deleted ones included; _shown is the filtered view, and its indices
	 * are the table's row indices.
	 */
	private List<Row> _rows = new ArrayList<Row>();
	private List<Row> _shown = new ArrayList<Row>();
	private AbstractTableModel _extModel;
	private JTable _extTable;
	/**
	 * _log is what the table shows, the chart's entries plus new ones; _newLog holds only the
	 * entries not yet applied.
	 */
	private List<ReferralReleaseLogEntry> _log = new ArrayList<ReferralReleaseLogEntry>();
	private List<ReferralReleaseLogEntry> _newLog = new ArrayList<ReferralReleaseLogEntry>();
	private AbstractTableModel _logModel;

	public ReferralsEditor(ChartPanel chartPanel, Session session, Chart chart, boolean online)
	{
		super(new GridBagLayout());
		_chart = chart;
		// Editing needs the chart to be online, the CHARTEDIT permission and no NERF; every button
		// and the double-click edit check this flag.
		_rw = online && session.hasPerm(Session.Perm.CHARTEDIT) && !session.hasPerm(Session.Perm.NERF);

		JPanel refs = new JPanel(new GridBagLayout());
		refs.setBorder(new TitledBorder("Referrals"));
		// A chart without a referrals list gets an empty one, so the table shows zero rows instead
		// of failing.
		TableObjectModel<Referral> refModel = new TableObjectModel<Referral>(Referral.class,
				chart.getReferrals() == null ? new ArrayList<Referral>() : chart.getReferrals());
		JTable refTable = refModel.createTable();
		refs.add(new JScrollPane(refTable), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
		add(refs, new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));

		_extModel = new AbstractTableModel() {
			public int getRowCount() { return _shown.size(); }
			public int getColumnCount() { return COLUMNS.length; }
			public String getColumnName(int col) { return COLUMNS[col]; }
			public Object getValueAt(int row, int col)
			{
				Row r = _shown.get(row);
				switch (col)
				{
				case 0: return RenderLocalDate.render(r.date);
				case 1: return r.source;
				case 2: return r.name;
				default: return r.info;
				}
			}
		};
		_extTable = new JTable(_extModel);
		// Single selection because selected() maps exactly one table row to a Row in _shown.
		_extTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_extTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// The buttons are disabled when read only, but the mouse listener is not, so the
				// flag is checked here as well.
				if (e.getClickCount() == 2 && _rw) edit();
			}
		});
		JPanel ext = new JPanel(new GridBagLayout());
		ext.setBorder(new TitledBorder("External Referrals"));
		ext.add(new JScrollPane(_extTable), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
		JPanel buttons = new JPanel();
		buttons.add(button("New"));
		buttons.add(button("Edit"));
		buttons.add(button("Delete"));
		ext.add(buttons, new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		add(ext, new GBC(0, 1, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));

		_logModel = new AbstractTableModel() {
			public int getRowCount() { return _log.size(); }
			public int getColumnCount() { return LOG_COLUMNS.length; }
			public String getColumnName(int col) { return LOG_COLUMNS[col]; }
			public Object getValueAt(int row, int col)
			{
				ReferralReleaseLogEntry e = _log.get(row);
				switch (col)
				{
				case 0: return RenderLocalDate.render(e.getReleased());
				case 1: return e.getReleasedTo();
				default: return e.getPurpose();
				}
			}
		};
		JPanel log = new JPanel(new GridBagLayout());
		log.setBorder(new TitledBorder("Release Log"));
		log.add(new JScrollPane(new JTable(_logModel)), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
		log.add(button("New Release"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		add(log, new GBC(0, 2, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
		// Runs last because refresh() and revert() fire events on _extModel and _logModel; calling
		// it before both models exist would throw a NullPointerException.
		revert();
	}

	/**
	 * The action is chosen by label, and any label other than New, New Release and Edit falls
	 * through to remove(), which is how Delete is handled.
	 */
	private JButton button(final String name)
	{
		JButton b = new JButton(new AbstractAction(name) {
			public void actionPerformed(ActionEvent e)
			{
				if (name.equals("New")) add();
				else if (name.equals("New Release")) addRelease();
				else if (name.equals("Edit")) edit();
				else remove();
			}
		});
		b.setEnabled(_rw);
		return b;
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	private static boolean same(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	private void refresh()
	{
		_shown.clear();
		for (Row r : _rows)
			if (!r.deleted) _shown.add(r);
		_extModel.fireTableDataChanged();
	}

	/**
	 * The throwaway ReferralExternal only supplies starting values (today's date, no source, empty
	 * name and info). Clearing ref afterwards makes changed() and apply() treat the row as new. On
	 * Cancel the row is never added.
	 */
	private void add()
	{
		Row r = new Row(new ReferralExternal(new LocalDate(), null, "", "", true));
		r.ref = null;
		if (showDialog(r))
		{
			_rows.add(r);
			refresh();
		}
	}

	/**
	 * Asks for a release's date, recipient and purpose; the entry joins the log on apply.
	 */
	private void addRelease()
	{
		DateTimeEditor date = new DateTimeEditor(new LocalDate(), false, "Released");
		JTextField to = new JTextField(30);
		JTextField purpose = new JTextField(40);
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel("Released"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(date, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(new JLabel("Released To"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(to, new GBC(1, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(new JLabel("Purpose"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(purpose, new GBC(1, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		// The same panel is shown again until the values pass or the user cancels, so typed values
		// survive an error. The checks run in order (date, Released To, Purpose), and only the
		// first missing one is reported.
		while (JOptionPane.showConfirmDialog(this, p, "Referral Release", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			try
			{
				LocalDate released = date.getDate();
				String err = released == null ? "Release Date is required"
						: to.getText().trim().length() == 0 ? "Released To is required"
						: purpose.getText().trim().length() == 0 ? "Purpose is required" : null;
				if (err == null)
				{
					ReferralReleaseLogEntry e = new ReferralReleaseLogEntry(released, to.getText().trim(), purpose.getText().trim());
					// The entry is added to both lists: it appears in the table at once but
					// reaches the chart only when apply runs.
					_newLog.add(e);
					_log.add(e);
					_logModel.fireTableDataChanged();
					return;
				}
				MsgDlg.showError(this, err);
			}
			catch (IllegalArgumentException e)
			{
				MsgDlg.showError(this, e.getMessage());
			}
		}
	}

	/**
	 * Shows an error and returns null when no row is selected; callers just stop on null.
	 */
	private Row selected()
	{
		int row = _extTable.getSelectedRow();
		if (row < 0) MsgDlg.showError(this, "Single selection required.");
		return row < 0 ? null : _shown.get(row);
	}

	private void edit()
	{
		Row r = selected();
		if (r != null && showDialog(r)) refresh();
	}

	/**
	 * A row not yet applied is dropped outright. A stored one is only marked deleted so apply can
	 * set the flag on its ReferralExternal. Deleted rows leave _shown, so they cannot be selected
	 * again here.
	 */
	private void remove()
	{
		Row r = selected();
		if (r == null) return;
		if (r.ref == null) _rows.remove(r);
		else r.deleted = true;
		refresh();
	}

	/**
	 * Edits the row's values in a form; true when accepted.
	 */
	private boolean showDialog(Row r)
	{
		// The entered values are checked on a fresh ReferralExternal, and the Row is updated only
		// when they pass. Cancel, or closing the dialog, therefore leaves the row as it was.
		DateTimeEditor date = new DateTimeEditor(r.date, false, "Date");
		JComboBox source = new JComboBox(Referral.SourceType.values());
		source.setSelectedItem(r.source);
		JTextField name = new JTextField(r.name, 30);
		JTextField info = new JTextField(r.info, 40);
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel("Date"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(date, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(new JLabel("Source"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(source, new GBC(1, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(new JLabel("Name"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(name, new GBC(1, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(new JLabel("Info"), new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(info, new GBC(1, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		while (JOptionPane.showConfirmDialog(this, p, "External Referral", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			try
			{
				ReferralExternal check = new ReferralExternal(date.getDate(), (Referral.SourceType) source.getSelectedItem(),
						name.getText(), info.getText(), true);
				// The date is tested first; validate() on the scratch referral runs only when a
				// date is present.
				Object err = check.getReferralDate() == null ? "External Referral Date is required" : check.validate();
				if (err == null)
				{
					r.date = check.getReferralDate();
					r.source = check.getSource();
					r.name = check.getName();
					r.info = check.getInfo();
					return true;
				}
				MsgDlg.showError(this, err);
			}
			catch (IllegalArgumentException e)
			{
				MsgDlg.showError(this, e.getMessage());
			}
		}
		return false;
	}

	public JComponent getComponent()
	{
		return this;
	}

	public List<JTextComponent> getFields()
	{
		return null;
	}

	public boolean isEditable()
	{
		return _rw;
	}

	/**
	 * Pending releases count as changes even when no referral row differs.
	 */
	public boolean hasChanges() throws Exception
	{
		if (!_newLog.isEmpty()) return true;
		for (Row r : _rows)
			if (r.changed()) return true;
		return false;
	}

	/**
	 * Puts the rows' values on the chart's external referrals; new rows join the chart's list.
	 */
	public void apply() throws Exception
	{
		// The release log is appended and _newLog cleared first, so a second apply does not add
		// the same entries again.
		_chart.getReferralReleaseLog().addAll(_newLog);
		_newLog.clear();
		for (Row r : _rows)
		{
			if (!r.changed()) continue;
			// A new row gets its ReferralExternal here and joins the chart's list. ref is then
			// set, so changed() compares against it from now on.
			if (r.ref == null)
			{
				r.ref = new ReferralExternal(r.date, r.source, r.name, r.info, true);
				_chart.getExtReferrals().add(r.ref);
				continue;
			}
			// Each setter is called only for a field that actually differs from the referral's
			// value.
			if (!same(r.date, r.ref.getReferralDate())) r.ref.setReferralDate(r.date);
			if (r.source != r.ref.getSource()) r.ref.setSource(r.source);
			if (!same(r.name, r.ref.getName())) r.ref.setName(r.name);
			if (!same(r.info, r.ref.getInfo())) r.ref.setInfo(r.info);
			// The deleted flag is the only change that also calls setDirty explicitly.
			if (r.deleted != r.ref.getDeleted())
			{
				r.ref.setDeleted(r.deleted);
				r.ref.setDirty();
			}
		}
	}

	/**
	 * Throws away every unapplied edit and pending release by rebuilding _rows, _log and _newLog
	 * from the chart.
	 */
	public void revert()
	{
		_rows.clear();
		if (_chart.getExtReferrals() != null)
			for (ReferralExternal ref : _chart.getExtReferrals())
				_rows.add(new Row(ref));
		refresh();
		_newLog.clear();
		_log.clear();
		if (_chart.getReferralReleaseLog() != null)
			_log.addAll(_chart.getReferralReleaseLog());
		_logModel.fireTableDataChanged();
	}

	public Object checkValues(boolean strict)
	{
		return null;
	}

	public boolean clobberCheck(boolean force)
	{
		return true;
	}

	public void changeClient()
	{
	}

	public void runReport(ReportStruct.ReportType type, Query q)
	{
	}
}
