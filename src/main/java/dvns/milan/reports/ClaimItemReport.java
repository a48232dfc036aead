/*
 * Provides the abstract base of the claim and claim item reports. The constructor builds the
 * sorted filter boxes, the buttons, and a results table whose columns come from the query type's
 * R1 layout. It calls the subclass hooks addButtons and addFooter while the subclass's own
 * constructor has not yet run. search calls readScreen, runs the query through MilanIO, shows
 * result 1 in the table and passes result 2 to setResults2, then enables Results and Print/Export.
 * createQuery and restore write and read the same parameter slots, so a query saved from one can
 * be put back on the screen by the other.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Claim;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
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

/**
 * Base panel of the claim and claim item reports: patient, therapist, facility, service, claim
 * status, date type and a date range on rows 0 to 2, the buttons, and the results.
 *
 * The queries of these reports share one layout, so Results can hand any of them to the claim item
 * result report: int params patient, therapist, service code, facility, payor, claim status, order
 * (0 when the report has none) and date type; date params 3 and 4 the range of that date; string
 * params 1 the claim item types to include (a bit set, 0 for all) and 4 the facility region id.
 */
public abstract class ClaimItemReport extends JPanel implements Report {
    protected Session _session;
    /**
     * This is the last query built by search, or the getBogus query after clear. Results and
     * Print/Export both use it.
     */
    protected Query _query;
    protected MilanIO _milanIO;
    protected ServiceIO _serviceIO;
    protected ReportsPanel _reditor;
    /**
     * This is set by setCallBack, which is also when the Cancel button that runs it becomes
     * visible.
     */
    protected CallBack _dispose;
    protected Query.QueryType _queryType;

    protected TableListModel _tableModel;
    protected JTable _table;

    protected LinkBox _patient;
    protected LinkBox _therapist;
    protected LinkBox _facility;
    protected JComboBox _activity;
    protected JComboBox _status;
    protected JComboBox _dateType;
    protected DateTimeEditor _pStart;
    protected DateTimeEditor _pStop;

    protected JButton _search;
    protected JButton _defaults;
    protected JButton _clear;
    protected JButton _results;
    protected JButton _print;
    protected JButton _cancel;
    protected JLabel _totalRows;
    protected JLabel[] _totals;

    /**
     * The constructor calls this before the subclass's constructor body runs.
     */
    protected abstract void addButtons(JPanel buttons);

    protected abstract void addFooter(JPanel results);

    /**
     * This receives the second result of the query, or an empty list when the search failed.
     */
    protected abstract void setResults2(List<List<Object>> rows);

    /**
     * When this throws, search shows the exception's message and stops without changing the table.
     */
    protected abstract Query readScreen() throws Exception;

    protected abstract void defaults();

    public abstract boolean runQuery(Query q);

    /**
     * yPosition is the number of rows a subclass reserves below the three filter rows. The buttons
     * go on row yPosition + 3 and the results on the row after.
     */
    public ClaimItemReport(ReportsPanel reditor, Session session, MilanIO milanIO, Query.QueryType qt, int yPosition) {
        _reditor = reditor;
        _session = session;
        _milanIO = milanIO;
        _serviceIO = new ServiceIO(session, milanIO);
        _queryType = qt;
        _totalRows = new JLabel("Results: 0");

        List<Object> patients = new ArrayList<Object>();
        patients.add(Patient.getBogus());
        patients.addAll(session.getPatients());
        List<Object> therapists = new ArrayList<Object>();
        therapists.add(Therapist.getBogus());
        therapists.addAll(session.getUserTherapists());
        List<Object> facilities = new ArrayList<Object>();
        facilities.add(Facility.getBogus());
        facilities.addAll(session.getUserFacilities());
        List<Object> codes = new ArrayList<Object>();
        codes.add(Code.getBogus());
        codes.addAll(session.getCodes());
        // The getBogus entries are sorted along with the rest, so where they land depends on their
        // text.
        OrderByToStringIgnoreCase order = new OrderByToStringIgnoreCase();
        Collections.sort(patients, order);
        Collections.sort(therapists, order);
        Collections.sort(facilities, order);
        Collections.sort(codes, order);

        // The String entry stands for any status and is sent as status 0.
        List<Object> statuses = new ArrayList<Object>();
        statuses.add(" *ANY*");
        for (Claim.ClaimStatus s : Claim.ClaimStatus.values())
            statuses.add(s);

        _patient = new LinkBox(patients, true);
        _therapist = new LinkBox(therapists, true);
        _facility = new LinkBox(facilities, true);
        _activity = new JComboBox(codes.toArray());
        _status = new JComboBox(statuses.toArray());
        _dateType = new JComboBox(Report.DateType.values());
        _pStart = new DateTimeEditor(false, "Start");
        _pStop = new DateTimeEditor(false, "Stop");

        // The table's columns come from the query type's R1 layout.
        _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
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
        _results = new JButton(new AbstractAction("Results") {
            public void actionPerformed(ActionEvent ae) {
                results();
            }
        });
        _print = new JButton(new AbstractAction("Print/Export") {
            public void actionPerformed(ActionEvent ae) {
                print();
            }
        });
        _cancel = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent ae) {
                _dispose.perform();
            }
        });
        _search.setMnemonic(KeyEvent.VK_S);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _clear.setMnemonic(KeyEvent.VK_C);
        _results.setMnemonic(KeyEvent.VK_R);
        _print.setMnemonic(KeyEvent.VK_P);
        _cancel.setMnemonic(KeyEvent.VK_N);
        // Cancel stays hidden until setCallBack provides _dispose.
        _cancel.setVisible(false);

        setLayout(new GridBagLayout());
        addField("Patient", _patient, 0, 0);
        addField("Therapist", _therapist, 2, 0);
        addField("Facility", _facility, 4, 0);
        addField("Service", _activity, 0, 1);
        addField("Status", _status, 2, 1);
        addField("DateType", _dateType, 4, 1);
        addField("Start", _pStart, 0, 2);
        addField("Stop", _pStop, 2, 2);
        // The filters fill rows 0 to 2. For example, yPosition 1 becomes 4, which puts the buttons
        // on row 4 and the results on row 5.
        yPosition += 3;

        JPanel buttons = new JPanel(new GridBagLayout());
        buttons.add(_search, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        buttons.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        buttons.add(_clear, new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        // Results takes the spare width and is anchored east, so it and the buttons after it sit
        // at the right end.
        buttons.add(_results, new GBC(3, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));
        buttons.add(_print, new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        buttons.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        addButtons(buttons);
        add(buttons, new GBC(0, yPosition++, 6, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));

        JPanel results = new JPanel(new GridBagLayout());
        results.setBorder(BorderFactory.createTitledBorder("Results"));
        results.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
        // The footer goes below the scroll pane, which fills row 0 of the results panel.
        addFooter(results);
        add(results, new GBC(0, yPosition++, 6, 1, 1, 1, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));
    }

    protected void addField(String label, JComponent field, int x, int y) {
        add(new JLabel(label), new GBC(x, y, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        // The field's horizontal weight of 1 lets it take the free width, while the label keeps
        // its natural size.
        add(field, new GBC(x + 1, y, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
    }

    /** A payor filter, " *ANY*" first. */
    protected JComboBox createPayorBox() {
        List<Object> list = new ArrayList<Object>();
        list.add(Payor.getBogus());
        list.addAll(_session.getPayors());
        Collections.sort(list, new OrderByToStringIgnoreCase());
        return new JComboBox(list.toArray());
    }

    /** A facility region filter, " *ANY*" (id 0) first. */
    protected JComboBox createRegionBox() {
        List<Object> list = new ArrayList<Object>();
        // The region with id 0 becomes the facility region "0" in the query.
        list.add(new Region(0, " *ANY*", null, null));
        list.addAll(_session.getRegions());
        Collections.sort(list, new OrderByToStringIgnoreCase());
        return new JComboBox(list.toArray());
    }

    /**
     * Builds the query of this report's type in the shared layout from the base filters and the
     * subclass's payor, order, included types and facility region.
     */
    protected Query createQuery(int payorId, int order, String include, String facRegion) throws Exception {
        // A status of 0 is sent when the " *ANY*" string entry is selected.
        int status = 0;
        if (_status.getSelectedItem() instanceof Claim.ClaimStatus)
            status = ((Claim.ClaimStatus) _status.getSelectedItem()).getId();
        // The int params are patient, therapist, service code, facility, payor, status, order and
        // date type. Date params 1 and 2 are null, and 3 and 4 hold Start and Stop. The string
        // params are the included types, two empties, the facility region and an empty.
        return new Query(_queryType, _patient.getSelectedItemId(), _therapist.getSelectedItemId(),
                ((Code) _activity.getSelectedItem()).getId(), _facility.getSelectedItemId(), payorId, status,
                order, ((Report.DateType) _dateType.getSelectedItem()).getId(), null, null,
                _pStart.getDateTime(), _pStop.getDateTime(), include, "", "", facRegion, "",
                _session.getTimeZones());
    }

    /**
     * Puts the base filters, the payor and the facility region of a query of the shared layout back
     * on the screen; an id that matches nothing leaves the cleared choice.
     */
    protected void restore(Query q, JComboBox payor, JComboBox facRegion) {
        // Each box ends on its last matching entry. When no entry matches, it keeps what clear
        // set, so this relies on clear running first.
        selectId(_patient, q.getIntParam1());
        selectId(_therapist, q.getIntParam2());
        selectId(_activity, q.getIntParam3());
        selectId(_facility, q.getIntParam4());
        selectId(payor, q.getIntParam5());
        for (int i = 0; i < _status.getItemCount(); i++) {
            Object item = _status.getItemAt(i);
            // A status id that matches no ClaimStatus leaves the " *ANY*" entry selected.
            if (item instanceof Claim.ClaimStatus && ((Claim.ClaimStatus) item).getId() == q.getIntParam6())
                _status.setSelectedIndex(i);
        }
        for (int i = 0; i < _dateType.getItemCount(); i++) {
            if (((Report.DateType) _dateType.getItemAt(i)).getId() == q.getIntParam8())
                _dateType.setSelectedIndex(i);
        }
        for (int i = 0; i < facRegion.getItemCount(); i++) {
            // String param 4 must not be null. It is compared as text with each region's id, so
            // "0" selects the id 0 entry.
            if (q.getStrParam4().equals(((Region) facRegion.getItemAt(i)).getId() + ""))
                facRegion.setSelectedIndex(i);
        }
        if (q.getDateParam3() != null) _pStart.setDateTime(q.getDateParam3());
        if (q.getDateParam4() != null) _pStop.setDateTime(q.getDateParam4());
    }

    protected static void selectId(JComboBox box, int id) {
        for (int i = 0; i < box.getItemCount(); i++) {
            // Every item is cast to Id, so this only suits boxes holding Id items, not _status
            // with its String entry.
            if (((Id) box.getItemAt(i)).getId() == id)
                box.setSelectedIndex(i);
        }
    }

    /** Footer labels named by the type's R2 layout, after the row count. */
    protected void addTotals(JPanel results) {
        List<String[]> struct = _queryType.getR2Struct();
        // There is one footer label per entry of the R2 layout.
        _totals = new JLabel[struct.size()];
        JPanel p = new JPanel();
        p.add(_totalRows);
        for (int i = 0; i < _totals.length; i++)
            p.add(_totals[i] = new JLabel(""));
        results.add(p, new GBC(0, 1, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
    }

    /** Fills the footer labels from the first row of the second result, blank without one. */
    protected void setTotals(List<List<Object>> rows) {
        List<String[]> struct = _queryType.getR2Struct();
        for (int i = 0; i < _totals.length; i++)
            _totals[i].setText(rows.size() > 0 ? struct.get(i)[0] + ": " + rows.get(0).get(i) : "");
    }

    public JComponent getComponent() {
        return this;
    }

    public void setCallBack(CallBack dispose) {
        _dispose = dispose;
        _cancel.setVisible(true);
    }

    protected void clear() {
        _query = Query.getBogus();
        _patient.setSelectedIndex(0);
        _therapist.setSelectedIndex(0);
        _facility.setSelectedIndex(0);
        // With exactly two facility entries, the one at index 1 is selected rather than the one at
        // index 0.
        if (_facility.getItemCount() == 2) _facility.setSelectedIndex(1);
        _activity.setSelectedIndex(0);
        _status.setSelectedIndex(0);
        _dateType.setSelectedIndex(0);
        _pStart.setDateTime(null);
        _pStop.setDateTime(null);
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList<List<Object>>());
        _print.setEnabled(false);
        _results.setEnabled(false);
    }

    /**
     * Runs the query read from the screen and shows its rows. Returns true when rows were found.
     */
    public boolean search() {
        // Both lists start empty, so a failed query leaves an empty table and blank totals.
        List<List<Object>> results = new ArrayList<List<Object>>();
        List<List<Object>> results2 = new ArrayList<List<Object>>();
        try {
            try {
                _query = readScreen();
            } catch (Exception e) {
                MsgDlg.showError(this, e.getMessage());
                return false;
            }
            // The wait cursor is restored in finally, even when runQuery throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                _milanIO.runQuery(_query, false);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
            results = _query.getResult1();
            results2 = _query.getResult2();
        } catch (Exception e) {
            // At this point _query already holds the new query. The empty lists below then clear
            // the results.
            MsgDlg.showException(this, e);
        }
        _totalRows.setText("Results: " + results.size());
        _tableModel.setValues(results);
        setResults2(results2);
        _print.setEnabled(results.size() > 0);
        _results.setEnabled(results.size() > 0);
        return results.size() > 0;
    }

    /**
     * Shows the payor results of the claim items this search found, in the claim item result
     * report.
     */
    private void results() {
        try {
            // The claim item result report receives the query of the last search. Results is
            // disabled whenever the table is empty.
            _reditor.runReport(ReportStruct.ReportType.CLAIMITEMRESULT, _query);
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    protected void print() {
        String[] options = {"Export", "Report", "Cancel"};
        // 0 is Export and 1 is Report. Cancel or closing the dialog gives another value, which
        // does nothing. Report is the default choice.
        int choice = JOptionPane.showOptionDialog(this,
                "Export saves the report to a CSV file, Report prints the report.",
                "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);
        if (choice == 0) {
            // The export uses the rows the table currently holds.
            _query.saveMe(_tableModel.getValues());
        } else if (choice == 1) {
            try {
                _query.print(_tableModel.getValues());
            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }
        }
    }

    /** The id in the column of the one selected row; 0, with a message, unless one row is selected. */
    protected int selectedId(int column) {
        int[] rows = _table.getSelectedRows();
        if (rows.length != 1) {
            MsgDlg.showError(this, "Single selection required.");
            return 0;
        }
        // The column must hold an Integer.
        return ((Integer) _tableModel.getValueAt(rows[0], column)).intValue();
    }
}
