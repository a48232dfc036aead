package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.milan.MilanApp;
import dvns.milan.data.Client;
import dvns.milan.data.CockpitEntry;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.joda.time.DateTime;

/**
 * The cockpit view: the counts of notes, prior authorizations and other items that need work,
 * from Milan_GetCockpit, beside a tab with the user's notices. A double click on a patient
 * warning count lists those patients and opens the chosen chart.
 */
public class CockpitPanel extends JTabbedPane {
    /**
     * FAMILY_TITLES and FAMILIES are parallel arrays. Index f's title heads family f's box, and
     * their order is the order the boxes appear, so keep both the same length and order.
     */
    private static final String[] FAMILY_TITLES = {"Notes", "Prior Authorizations", "Other"};
    private static final CockpitEntry.Family[] FAMILIES = {CockpitEntry.Family.NOTE, CockpitEntry.Family.PA,
                                                           CockpitEntry.Family.MISC};

    private MilanIO _io;
    private Session _session;
    private MilanApp _app;
    private JPanel _values;
    private JLabel _status;

    /**
     * @param app Opens charts; null when the user may not open them
     */
    public CockpitPanel(MilanIO io, Session session, ReportsPanel reports, MilanApp app) {
        _io = io;
        _session = session;
        _app = app;

        _status = new JLabel(" ");
        _values = new JPanel(new GridBagLayout());
        JButton refresh = new JButton(new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent e) {
                load();
            }
        });

        JPanel cockpit = new JPanel(new GridBagLayout());
        cockpit.add(refresh, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cockpit.add(_status, new GBC(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        cockpit.add(new JScrollPane(_values), new GBC(0, 1, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        // These tab titles are the names setFocus looks up.
        add("Cockpit", cockpit);
        add("Notices", new NoticePanel(io, session));

        // The client decides whether the values load at once, only on Refresh, or not at all.
        Client.CockpitLoad how = session.getUser().getClient().getCockpit();
        if (how == Client.CockpitLoad.NONE) {
            refresh.setEnabled(false);
            _status.setText("Loading of the cockpit values is disabled.");
        } else if (how == Client.CockpitLoad.REFRESH) {
            _status.setText("Click Refresh to load the cockpit values.");
        } else {
            // Any other setting, a null one included, loads at once.
            load();
        }
    }

    /** Shows the named tab, "Cockpit" or "Notices". */
    public void setFocus(String name) throws Exception {
        int index = indexOfTab(name);
        // indexOfTab gives -1 for a name no tab has.
        if (index < 0) throw new Exception("Unknown cockpit tab: " + name);
        setSelectedIndex(index);
    }

    /** Asks the server for the values and shows one table for each family of entries. */
    private void load() {
        Map<CockpitEntry.Family, List<CockpitEntry>> entries;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // A user who sees all of the client's records gets the whole client's counts.
            entries = CockpitEntry.get(_io.getComm(), _session.getUser().getAccess() == User.Access.ALL);
        } catch (Exception e) {
            // This early return must also reset the cursor.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // The earlier tables stay on screen, since they are removed only after a load
            // succeeds.
            _status.setText("The cockpit values could not be loaded.");
            MsgDlg.showException(this, e);
            return;
        }
        _values.removeAll();
        int y = 0;
        for (int f = 0; f < FAMILIES.length; f++) {
            List<CockpitEntry> list = entries.get(FAMILIES[f]);
            // A family the server did not return gets no box at all.
            if (list == null) continue;
            JTable table = makeTable(list);
            JPanel box = new JPanel(new GridBagLayout());
            box.setBorder(BorderFactory.createTitledBorder(FAMILY_TITLES[f]));
            // The header is added by hand because a JTable shows its header by itself only inside
            // a JScrollPane.
            box.add(table.getTableHeader(), new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            box.add(table, new GBC(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            _values.add(box, new GBC(0, y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
        }
        // y counts the boxes added, so 0 means no family came back.
        if (y == 0) _values.add(new JLabel("Nothing needs attention."), new GBC(0, y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
        // Pushes the tables to the top.
        _values.add(new JPanel(), new GBC(0, y, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
        _status.setText("Values as of " + new DateTime().toString("MM/dd/yyyy HH:mm"));
        // The panel is already showing, so after removeAll and add it must be laid out and painted
        // again.
        _values.revalidate();
        _values.repaint();
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /** One row for each entry: its description, then each of its three bins as "range: count". */
    private JTable makeTable(final List<CockpitEntry> list) {
        // The three bin columns have no headings, because each entry's bin labels go in its cells.
        DefaultTableModel model = new DefaultTableModel(new Object[] {"Item", "", "", ""}, 0) {
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        for (CockpitEntry entry : list) {
            Object[] row = new Object[4];
            row[0] = entry.getDesc();
            for (int ii = 0; ii < 3; ii++) {
                String desc = entry.getBinDesc(entry.getType(), ii);
                String count = entry.getCount(ii).toString();
                // The label and count are joined only when both are non-empty. "0-30" and "4" give
                // "0-30: 4", while an empty label shows just "4".
                row[ii + 1] = desc.length() > 0 && count.length() > 0 ? desc + ": " + count : count;
            }
            model.addRow(row);
        }
        final JTable table = new JTable(model);
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The row and column come from the click point, not the selection. Column 0 is the
                // description, so column c is bin c - 1.
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0 && col > 0) openWarned(list.get(row), col - 1);
            }
        });
        return table;
    }

    /**
     * Lists the patients that carry the warning of a warning entry's bin and opens the chosen
     * chart. The bins map to warnings as CockpitEntry.getBinDesc labels them.
     */
    private void openWarned(CockpitEntry entry, int ii) {
        Patient.Warning warning;
        // Bins map to Patient.Warning by ordinal. WARNPA bins 0 to 2 are values 5 to 7, and
        // WARNNOTE bins 0 to 2 are values 1 to 3; reordering that enum changes which patients are
        // listed.
        if (entry.getType() == CockpitEntry.Type.WARNPA) warning = Patient.Warning.values()[ii + 5];
        else if (entry.getType() == CockpitEntry.Type.WARNNOTE) warning = Patient.Warning.values()[ii + 1];
        else return;
        if (_app == null) return;
        List<Patient> patients = new ArrayList<Patient>();
        // Only the patients loaded in the session are searched.
        for (Patient patient : _session.getPatients()) {
            if (patient.getWarning() == warning) patients.add(patient);
        }
        if (patients.isEmpty()) {
            MsgDlg.showInfo(this, "No patients have the warning " + warning + ".");
            return;
        }
        // The first patient is preselected. Cancel gives null and opens nothing.
        Object chosen = JOptionPane.showInputDialog(this, "Open the chart of", warning.toString(),
                JOptionPane.QUESTION_MESSAGE, null, patients.toArray(), patients.get(0));
        if (chosen != null) _app.openChart((Patient)chosen);
    }
}
