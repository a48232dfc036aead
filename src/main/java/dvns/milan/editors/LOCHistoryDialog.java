/*
 * Shows the chart's letters of collaboration in a read-only table inside a modal dialog. The table
 * model reads the chart's list directly. Double-clicking a row opens that letter in LOCDialog,
 * owned by this dialog.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The patient's letters of collaboration; a double click opens one.
 */
public class LOCHistoryDialog
{
	/**
	 * Order must match the cases in getValueAt below.
	 */
	private static final String[] COLUMNS = {"Id", "Date", "Status", "Name", "Location", "PA Number"};

	public static void show(Component parent, final MilanIO io, final Session session, final Chart chart)
	{
		// The model reads this list on every call, so rows follow the chart's list as it stands.
		final List<LetterOfCollab> locs = chart.getLOCs();
		final JDialog dlg = UIUtils.createDialog(parent, "LOC History", true);
		final JTable table = new JTable(new AbstractTableModel() {
			public int getRowCount() { return locs.size(); }
			public int getColumnCount() { return COLUMNS.length; }
			public String getColumnName(int col) { return COLUMNS[col]; }
			public Object getValueAt(int row, int col)
			{
				LetterOfCollab loc = locs.get(row);
				switch (col)
				{
				case 0: return loc.getId();
				// A letter with no date shows a blank cell.
				case 1: return loc.getDate() == null ? "" : DateUtils.JODA_LOCALDATE.print(loc.getDate().toLocalDate());
				case 2: return loc.getStatus();
				case 3: return loc.getName();
				case 4: return loc.getLocation();
				// Default covers the last column, PA Number.
				default: return loc.getPANumber();
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int row = table.getSelectedRow();
				// The click that completes a double click comes after the press that selected the
				// row, so row names the clicked letter; a double click on empty space with nothing
				// selected is ignored.
				if (e.getClickCount() == 2 && row >= 0)
					LOCDialog.showDialog(dlg, io, session, chart.getPatient(), locs.get(row), null);
			}
		});
		Container ctr = dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());
		ctr.add(new JScrollPane(table), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
		ctr.add(new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) { dlg.dispose(); }
		}), new GBC(0, 1, 1, 1, 0, 0, GBC.CENTER, GBC.NONE));
		dlg.setSize(650, 350);
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
	}
}
