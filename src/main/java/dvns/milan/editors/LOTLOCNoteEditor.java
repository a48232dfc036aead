/*
 * Panel listing a chart's LOT/LOC notifications with their read state. View, or a double click,
 * opens the selected note in LOTLOCNoteDialog. After that dialog returns, a note that was unread
 * is marked read on the server, except for sessions holding the NERF permission.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.LOTLOCNote;
import dvns.milan.data.Session;
import dvns.milan.io.LOTLOCTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * The chart's LOT/LOC notifications; viewing an unread one marks it read on the server.
 */
public class LOTLOCNoteEditor extends JPanel
{
	private static final String[] COLUMNS = {"Date", "Subject", "Read"};

	private Session _session;
	private MilanIO _io;
	/**
	 * The chart's own list, which may be null; the table then shows no rows.
	 */
	private List<LOTLOCNote> _notes;
	private JTable _table;

	public LOTLOCNoteEditor(Session session, MilanIO io, Chart chart)
	{
		super(new GridBagLayout());
		_session = session;
		_io = io;
		_notes = chart.getLOTLOCNotes();
		_table = new JTable(new AbstractTableModel() {
			public int getRowCount() { return _notes == null ? 0 : _notes.size(); }
			public int getColumnCount() { return COLUMNS.length; }
			public String getColumnName(int col) { return COLUMNS[col]; }
			public Object getValueAt(int row, int col)
			{
				LOTLOCNote note = _notes.get(row);
				switch (col)
				{
				case 0: return note.getDate() == null ? "" : DateUtils.JODA_LOCALDATE.print(note.getDate().toLocalDate());
				case 1: return note.getSubject();
				// Default covers the last column, Read.
				default: return note.isRead() ? "Yes" : "No";
				}
			}
		});
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double click anywhere in the table goes through view, which checks the
				// selection itself.
				if (e.getClickCount() == 2) view();
			}
		});
		setBorder(new TitledBorder("LOT/LOC Notifications"));
		add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
		add(new JButton(new AbstractAction("View") {
			public void actionPerformed(ActionEvent e) { view(); }
		}), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
	}

	private void view()
	{
		int row = _table.getSelectedRow();
		if (row < 0)
		{
			MsgDlg.showError(this, "Single selection required.");
			return;
		}
		LOTLOCNote note = _notes.get(row);
		LOTLOCNoteDialog.showDialog(this, note);
		// Runs after showDialog returns. Only unread notes are marked, and never for sessions
		// holding the NERF permission.
		if (!note.isRead() && !_session.hasPerm(Session.Perm.NERF))
		{
			try
			{
				LOTLOCTransaction.setLOTLOCNoteRead(_io.getComm(), note.getId());
			}
			catch (Exception e)
			{
				// A failure here is shown; the note has already been displayed either way.
				MsgDlg.showException(this, e);
			}
		}
	}
}
