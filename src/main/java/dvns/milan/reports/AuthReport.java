/*
 * Lays out the shared filter screen of the prior authorization reports and runs their queries. The
 * constructor builds sorted pick lists from the session and wires the buttons to search, defaults,
 * clear, print and the cancel callback. While building, it calls the subclass hooks addButtons and
 * addFooter. search gets a Query from the subclass's readScreen and runs it through MilanIO. It
 * puts the first result in the table and hands the second to setResults2. print exports or prints
 * the rows now in the table, using the last query.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Authorization;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.joda.time.DateTime;

/**
 * Base panel of the prior authorization reports: the authorization filters on rows 0 to 4 (row 3,
 * columns 0 and 1 are left to the subclass), the buttons, and the results with a footer the
 * subclass fills from the second result.
 */
public abstract class AuthReport extends JPanel implements Report {
    protected Session _session;
    /**
     * The last query taken from the screen, or the bogus query after clear. print saves or prints
     * with it.
     */
    protected Query _query;
    protected MilanIO _milanIO;
    protected ReportsPanel _reditor;
    /**
     * Closes whatever holds this report. It is null, and Cancel stays hidden, until setCallBack is
     * called.
     */
    protected CallBack _dispose;

    /**
     * Its columns come from the query type's first-result structure, and search replaces its rows
     * with setValues.
     */
    protected TableListModel _tableModel;
    protected JTable _table;

    protected LinkBox _patient;
    protected LinkBox _therapist;
    protected LinkBox _facility;
    protected LinkBox _writer;
    protected JComboBox _service;
    protected JComboBox _payor;
    protected JComboBox _status;
    protected JComboBox _paMoot;
    protected JComboBox _paStatus;
    protected JTextField _paNum;
    /**
     * Bounds on the effective and expiry dates, held as text that the subclass reads in
     * readScreen.
     */
    protected DateField _effStart;
    protected DateField _effStop;
    protected DateField _expStart;
    protected DateField _expStop;

    protected JButton _search;
    protected JButton _defaults;
    protected JButton _clear;
    protected JButton _print;
    protected JButton _cancel;
    /**
     * Shows "Results: n", where n is the number of first-result rows now in the table.
     */
    protected JLabel _totalRows;

    /**
     * Called from the constructor with the button panel, after grid x 0 to 4 of row 0 are taken.
     */
    protected abstract void addButtons(JPanel buttons);

    /**
     * Called from the constructor after the table has been placed at grid (0,0) of the results
     * panel, spanning 4 columns.
     */
    protected abstract void addFooter(JPanel results);

    /**
     * Receives the second result of the query, or an empty list when the search failed.
     */
    protected abstract void setResults2(List<List<Object>> rows);

    /**
     * Throwing shows the exception's message as an error; returning null stops the search without
     * touching the results.
     */
    protected abstract Query readScreen() throws Exception;

    protected abstract void defaults();

    public abstract boolean runQuery(Query q);

    /**
     * The filter rows are fixed at grid rows 0 to 4. The buttons and results go below them,
     * counted from the yPosition passed in.
     */
    public AuthReport(ReportsPanel reditor, Session session, MilanIO milanIO, Query.QueryType qt, int yPosition) {
        _reditor = reditor;
        _session = session;
        _milanIO = milanIO;
        _totalRows = new JLabel("Results: 0");

        // Each pick list starts with its bogus entry and is then filled with the session's items.
        List<Object> patients = new ArrayList<Object>();
        patients.add(Patient.getBogus());
        patients.addAll(session.getPatients());
        List<Object> therapists = new ArrayList<Object>();
        therapists.add(Therapist.getBogus());
        therapists.addAll(session.getUserTherapists());
        List<Object> facilities = new ArrayList<Object>();
        facilities.add(Facility.getBogus());
        facilities.addAll(session.getUserFacilities());
        List<Object> writers = new ArrayList<Object>();
        writers.add(User.getBogus());
        writers.addAll(session.getUsers());
        List<Object> codes = new ArrayList<Object>();
        codes.add(Code.getBogus());
        codes.addAll(session.getCodes());
        List<Object> payors = new ArrayList<Object>();
        payors.add(Payor.getBogus());
        payors.addAll(session.getPayors());
        // The bogus entries are sorted together with the rest by case-insensitive toString, so
        // where each one ends up depends on its text. clear selects index 0 of each box.
        OrderByToStringIgnoreCase order = new OrderByToStringIgnoreCase();
        Collections.sort(patients, order);
        Collections.sort(therapists, order);
        Collections.sort(facilities, order);
        Collections.sort(writers, order);
        Collections.sort(codes, order);
        Collections.sort(payors, order);

        // Authorization status ids are 1-based and PA status ids go to the server 1-based too, so
        // 0 stays free for the " *ANY*" entry at index 0.
        List<Lookup.Lkp> statuses = new ArrayList<Lookup.Lkp>();
        // The status lists are not sorted, so " *ANY*" stays at index 0.
        statuses.add(new Item(0, " *ANY*"));
        for (Authorization.AuthStatus s : Authorization.AuthStatus.values())
            statuses.add(s);
        List<Lookup.Lkp> paStatuses = new ArrayList<Lookup.Lkp>();
        paStatuses.add(new Item(0, " *ANY*"));
        for (PriorAuth.PAStatus s : PriorAuth.PAStatus.values())
            paStatuses.add(new Item(s.getId() + 1, s.toString()));

        _patient = new LinkBox(patients, true);
        _therapist = new LinkBox(therapists, true);
        _facility = new LinkBox(facilities, true);
        _writer = new LinkBox(writers, true);
        // The combos are filled from arrays made at this point, so later changes to the session
        // lists do not show up in them.
        _service = new JComboBox(codes.toArray());
        _payor = new JComboBox(payors.toArray());
        _status = new JComboBox(statuses.toArray());
        _paStatus = new JComboBox(paStatuses.toArray());
        // Moot offers the enum values alone, with no extra any entry.
        _paMoot = new JComboBox(PriorAuth.PAMoot.values());
        _paNum = new JTextField(10);
        _effStart = new DateField();
        _effStop = new DateField();
        _expStart = new DateField();
        _expStop = new DateField();

        _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
        // The model is given its table and a mouse listener on the table's header.
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);

        _search = new JButton(new AbstractAction("Search") {
            public void actionPerformed(ActionEvent ae) {
                search();
            }
        });
        _defaults = new JButton(new AbstractAction("Defaults") {
            public void actionPerformed(ActionEvent ae) {
                defaults();
            }
        });
        _clear = new JButton(new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent ae) {
                clear();
            }
        });
        _print = new JButton(new AbstractAction("Print/Export") {
            public void actionPerformed(ActionEvent ae) {
                print();
            }
        });
        _cancel = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent ae) {
                // Only reachable once setCallBack has made Cancel visible, which is also when
                // _dispose gets set.
                _dispose.perform();
            }
        });
        _search.setMnemonic(KeyEvent.VK_S);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _clear.setMnemonic(KeyEvent.VK_C);
        _print.setMnemonic(KeyEvent.VK_P);
        // C already belongs to Clear, so Cancel uses N.
        _cancel.setMnemonic(KeyEvent.VK_N);
        _cancel.setVisible(false);

        setLayout(new GridBagLayout());
        // addField puts the label at x and the field at x + 1, so the pairs at x 0, 2 and 4 fill
        // six grid columns.
        addField("Patient", _patient, 0, 0);
        addField("Therapist", _therapist, 2, 0);
        addField("Facility", _facility, 4, 0);
        addField("Payor", _payor, 0, 1);
        addField("Service", _service, 2, 1);
        addField("Status", _status, 4, 1);
        addField("Writer", _writer, 0, 2);
        addField("PA Status", _paStatus, 2, 2);
        addField("Moot", _paMoot, 4, 2);
        // Row 3, columns 0 and 1, are left empty here for the subclass.
        addField("Effective Start", _effStart, 2, 3);
        addField("Effective Stop", _effStop, 4, 3);
        addField("PA Number", _paNum, 0, 4);
        addField("Expires Start", _expStart, 2, 4);
        addField("Expires Stop", _expStop, 4, 4);
        // Steps past the five filter rows. With yPosition 0, the buttons land on row 5 and the
        // results on row 6.
        yPosition += 5;

        JPanel buttons = new JPanel(new GridBagLayout());
        buttons.add(_search, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        buttons.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        buttons.add(_clear, new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        // Print/Export alone has weightx 1 and EAST anchoring, so it takes the spare width and
        // sits to the right of the buttons before it.
        buttons.add(_print, new GBC(3, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));
        buttons.add(_cancel, new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        // Subclass buttons go into the same panel and must use grid x 5 or higher to avoid the
        // five placed here.
        addButtons(buttons);
        // Spans the six columns used by the three label and field pairs, and takes all spare width
        // but no spare height.
        add(buttons, new GBC(0, yPosition++, 6, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));

        JPanel results = new JPanel(new GridBagLayout());
        results.setBorder(BorderFactory.createTitledBorder("Results"));
        results.add(new JScrollPane(_table), new GBC(0, 0, 4, 1, 1, 1, GBC.WEST, GBC.BOTH));
        addFooter(results);
        // The results panel is the only part with weighty 1, so it takes any extra height of this
        // panel.
        add(results, new GBC(0, yPosition++, 6, 1, 1, 1, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));
    }

    /**
     * Places a label and its field side by side on row y, the label at column x and the field at x
     * + 1.
     */
    private void addField(String label, JComponent field, int x, int y) {
        add(new JLabel(label), new GBC(x, y, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(field, new GBC(x + 1, y, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    }

    public JComponent getComponent() {
        return this;
    }

    /**
     * Makes Cancel usable by giving it something to call.
     */
    public void setCallBack(CallBack dispose) {
        _dispose = dispose;
        _cancel.setVisible(true);
    }

    protected void clear() {
        // A placeholder query, so _query is not left pointing at the results that are about to be
        // cleared.
        _query = Query.getBogus();
        _patient.setSelectedIndex(0);
        _therapist.setSelectedIndex(0);
        _facility.setSelectedIndex(0);
        _writer.setSelectedIndex(0);
        _service.setSelectedIndex(0);
        _payor.setSelectedIndex(0);
        _status.setSelectedIndex(0);
        _paStatus.setSelectedIndex(0);
        _paMoot.setSelectedIndex(0);
        // When the list holds just the added bogus entry and one facility, the second entry is
        // selected instead of the first.
        if (_facility.getItemCount() == 2) _facility.setSelectedIndex(1);
        _paNum.setText("");
        _effStart.setDateTime(null);
        _effStop.setDateTime(null);
        _expStart.setDateTime(null);
        _expStop.setDateTime(null);
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList<List<Object>>());
        // Print stays off until a search finds rows, so it never runs on the bogus query set
        // above.
        _print.setEnabled(false);
    }

    /**
     * Runs the query read from the screen; a screen that reads as null has already shown its
     * error. Returns true when rows were found.
     */
    public boolean search() {
        // Both start empty, so any failure below ends with an empty table, "Results: 0" and Print
        // disabled.
        List<List<Object>> results = new ArrayList<List<Object>>();
        List<List<Object>> results2 = new ArrayList<List<Object>>();
        try {
            Query q;
            try {
                q = readScreen();
            } catch (Exception e) {
                MsgDlg.showError(this, e.getMessage());
                return false;
            }
            if (q == null) return false;
            // Set before the run, so _query holds this query even if running it fails.
            _query = q;
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                // The rows are then read back from _query itself.
                _milanIO.runQuery(_query, false);
            } finally {
                // The wait cursor is removed even when the run throws.
                setCursor(Cursor.getDefaultCursor());
            }
            results = _query.getResult1();
            results2 = _query.getResult2();
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
        // Called even after a failure, with an empty list, so the footer never keeps the totals of
        // an earlier search.
        setResults2(results2);
        _totalRows.setText("Results: " + results.size());
        _tableModel.setValues(results);
        _print.setEnabled(results.size() > 0);
        return results.size() > 0;
    }

    protected void print() {
        String[] options = {"Export", "Report", "Cancel"};
        // The options map to indexes 0 for Export, 1 for Report and 2 for Cancel, with Report as
        // the default. Closing the dialog returns -1, which does nothing.
        int choice = JOptionPane.showOptionDialog(this,
                "Export saves the report to a CSV file, Report prints the report.",
                "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);
        if (choice == 0) {
            // Exports the rows as the table model holds them now, not a fresh run of the query.
            _query.saveMe(_tableModel.getValues());
        } else if (choice == 1) {
            try {
                // Print failures are shown to the user rather than passed on.
                _query.print(_tableModel.getValues());
            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }
        }
    }

    /**
     * A choice of a status combo that is not one of the data's own statuses.
     */
    private static class Item implements Lookup.Lkp {
        /**
         * The id the status combos report through getId. " *ANY*" uses 0.
         */
        private int _id;
        private String _desc;

        Item(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        /**
         * The text shown in the combo box.
         */
        public String toString() {
            return _desc;
        }
    }

    /**
     * A date typed as mm/dd/yyyy; the reports read and check its text themselves.
     */
    protected static class DateField extends JTextField {
        DateField() {
            super(10);
        }

        /**
         * A null date clears the field; any other date is written without its time.
         */
        public void setDateTime(DateTime dt) {
            setText(dt == null ? "" : DateUtils.formatJodaDateTimeNoTime(dt));
        }

        /**
         * The same as setDateTime.
         */
        public void setDate(DateTime dt) {
            setDateTime(dt);
        }
    }
}
