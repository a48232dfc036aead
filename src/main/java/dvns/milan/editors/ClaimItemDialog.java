/*
 * Builds and shows one dialog for a claim item, in four stacked rows: a grid of the item's table
 * fields plus its status, a table of the results, a table of the billed notes, and a Close button.
 * A double click on a note row reads the note's id from that row, loads the note through the
 * ServiceIO for the claim item's patient, and opens its editor over this dialog. Load and edit
 * failures are caught in the listener and shown as messages.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Service;
import dvns.milan.data.Session;
import dvns.milan.reports.ServiceIO;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Shows a claim item: its fields, the results the payor sent and the notes it bills; a double
 * click on a note opens it.
 */
public class ClaimItemDialog
{
	public static void show(final Component parent, Session session, final ServiceIO serviceIO, final ClaimItem ci)
	{
		final JDialog dlg = UIUtils.createDialog(parent, "Claim Item " + ci.getId(), true);
		Container ctr = dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());

		JPanel info = new JPanel(new GridBagLayout());
		info.setBorder(new TitledBorder("Claim Item"));
		for (int i = 0; i < ClaimItem.getTableColumnCount(); i++)
		{
			Object value = ci.getTableField(i);
			// Fields are laid out two to a row, each a label cell then a value cell; for example,
			// field 3 goes to row 3 / 2 = 1, with its label in column (3 % 2) * 2 = 2 and its
			// value in column 3. A null value shows as an empty label.
			info.add(new JLabel(ClaimItem.getTableColumnName(i)), new GBC((i % 2) * 2, i / 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			info.add(new JLabel(value == null ? "" : value.toString()), new GBC((i % 2) * 2 + 1, i / 2, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
		}
		// Grid row 99 keeps the status below the field rows while there are fewer than 198 fields,
		// since field i sits on row i / 2.
		info.add(new JLabel("Status"), new GBC(0, 99, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		info.add(new JLabel(String.valueOf(ci.getClaimStatus())), new GBC(1, 99, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
		ctr.add(info, new GBC(0, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));

		// A null result list is replaced by an empty one, so the table still builds and shows no
		// rows.
		List<ClaimItem.Result> results = ci.getResults() == null ? new ArrayList<ClaimItem.Result>() : ci.getResults();
		JTable resTable = new TableObjectModel<ClaimItem.Result>(ClaimItem.Result.class, results).createTable();
		JScrollPane resPane = new JScrollPane(resTable);
		resPane.setBorder(new TitledBorder("Results"));
		ctr.add(resPane, new GBC(0, 1, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));

		// Each header is the first string of a struct entry. Each service is a list of values
		// indexed by column, and the model reads them straight from that list.
		final List<String[]> struct = ClaimItem.getServiceStruct();
		final List<List<Object>> services = ci.getServices() == null ? new ArrayList<List<Object>>() : ci.getServices();
		final JTable servTable = new JTable(new AbstractTableModel() {
			public int getRowCount() { return services.size(); }
			public int getColumnCount() { return struct.size(); }
			public String getColumnName(int col) { return struct.get(col)[0]; }
			public Object getValueAt(int row, int col) { return services.get(row).get(col); }
		});
		servTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// The first click of a double click selects the row, so the selected row is the
				// clicked one. With no row selected, -1 ends the handler.
				int row = servTable.getSelectedRow();
				if (e.getClickCount() != 2 || row < 0) return;
				try
				{
					// Column 1 holds the note's id.
					int id = ((Number) services.get(row).get(1)).intValue();
					// A null return means the note is not there, which is shown as an error and
					// opens nothing.
					Service service = serviceIO.loadService(ci.getPatient(), id);
					if (service == null) MsgDlg.showError(dlg, "Note " + id + " was not found.");
					else serviceIO.edit(dlg, service);
				}
				catch (Exception ex)
				{
					MsgDlg.showException(dlg, ex);
				}
			}
		});
		JScrollPane servPane = new JScrollPane(servTable);
		servPane.setBorder(new TitledBorder("Notes"));
		ctr.add(servPane, new GBC(0, 2, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));

		ctr.add(new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) { dlg.dispose(); }
		}), new GBC(0, 3, 1, 1, 0, 0, GBC.CENTER, GBC.NONE));
		// The size is fixed rather than packed, so the two tables share the space the layout gives
		// them.
		dlg.setSize(700, 550);
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
	}
}
