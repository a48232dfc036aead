/*
 * Prior authorization requests are listed with their filters and three user-chosen extra columns.
 * The filters and the shared table, boxes and date fields come from AuthReport. runQuery writes a
 * saved query's parameters onto the screen and searches, and readScreen turns the screen back into
 * a query using the same parameter slots, so the two must stay in step. The expiry dates are
 * shifted a day going out and a day back coming in. Open Chart and a double click open a chart by
 * the request id in column 0.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Lookup;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Prior authorization listing, one row a request, with three extra columns of the user's choice.
 * Column 0 holds the request's id; Open Chart and a double click open its patient's chart.
 */
public class PriorAuthReport extends AuthReport {
    /** The request fields an extra column may show, sent by these names. */
    private static final String[] EXTRAS = {"Admitted", "Comments", "Completed", "Contact", "Length",
        "Level", "ProgramType", "Revision", "SubmitComments", "Writer"};

    /**
     * Each extra box offers the EXTRAS names, and its selected name is sent as string param 2, 3
     * or 4.
     */
    private JComboBox _extra1 = new JComboBox(EXTRAS);
    private JComboBox _extra2 = new JComboBox(EXTRAS);
    private JComboBox _extra3 = new JComboBox(EXTRAS);
    /**
     * Created in addButtons but placed on the panel only when the session has chart view
     * permission; it is enabled only while the table holds rows.
     */
    private JButton _open;

    public PriorAuthReport(ReportsPanel reditor, Session session, MilanIO io) {
        // The query type is built from the "PriorAuth" report struct; getQueryType gives null when
        // building it throws.
        super(reditor, session, io, getQueryType(session), 0);
        JPanel extras = new JPanel();
        extras.add(_extra1);
        extras.add(_extra2);
        extras.add(_extra3);
        // The extra boxes take grid row 3: the label in column 0 and the three boxes side by side
        // in column 1.
        add(new JLabel("Extra Results"), new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(extras, new GBC(1, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        _table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // A double click, or a middle-button click, does the same as the Open Chart
                // button.
                if (me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2) open();
            }
        });
        // defaults runs after every box is added, so the extras and moot start on their default
        // choices.
        defaults();
    }

    private static Query.QueryType getQueryType(Session session) {
        try {
            return new Query.QueryType(new ReportStruct(), "PriorAuth");
        } catch (Exception e) {
            return null;
        }
    }

    protected void addButtons(JPanel buttons) {
        _open = new JButton(new AbstractAction("Open Chart") {
            public void actionPerformed(ActionEvent ae) {
                open();
            }
        });
        _open.setMnemonic(KeyEvent.VK_O);
        if (_session.hasPerm(Session.Perm.CHARTVIEW)) buttons.add(_open, new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
    }

    protected void addFooter(JPanel results) {
        results.add(_totalRows, new GBC(0, 1, 4, 1, 0, 0, GBC.EAST, GBC.NONE));
    }

    protected void setResults2(List<List<Object>> rows) {
        // Open Chart follows the table: enabled only when it holds rows.
        _open.setEnabled(_tableModel.getRowCount() > 0);
    }

    public boolean runQuery(Query q) {
        // Clearing first means a filter whose id is not found keeps its cleared choice, not the
        // previous query's.
        clear();
        select(_patient, q.getIntParam1());
        select(_therapist, q.getIntParam2());
        select(_service, q.getIntParam3());
        select(_facility, q.getIntParam4());
        select(_payor, q.getIntParam5());
        select(_status, q.getIntParam6());
        select(_paStatus, q.getIntParam7());
        select(_writer, q.getIntParam8());
        // The moot box is matched by comparing string param 1 with each entry's id as text, e.g.
        // id 2 against "2"; the last match wins.
        for (int i = 0; i < _paMoot.getItemCount(); i++) {
            if (q.getStrParam1().equals(((PriorAuth.PAMoot) _paMoot.getItemAt(i)).getId() + "")) _paMoot.setSelectedIndex(i);
        }
        _extra1.setSelectedItem(q.getStrParam2());
        _extra2.setSelectedItem(q.getStrParam3());
        _extra3.setSelectedItem(q.getStrParam4());
        _paNum.setText(q.getStrParam5());
        _effStart.setDateTime(q.getDateParam1());
        _effStop.setDateTime(q.getDateParam2());
        // readScreen sends each expiry date a day later, so a day is taken back here: a date D is
        // sent as the start of D plus one and shown again as D.
        _expStart.setDateTime(q.getDateParam3() == null ? null : q.getDateParam3().minusDays(1));
        _expStop.setDateTime(q.getDateParam4() == null ? null : q.getDateParam4().minusDays(1));
        // The query is kept so open can rerun it in the reports panel.
        _query = q;
        return search();
    }

    private static void select(JComboBox box, int id) {
        for (int i = 0; i < box.getItemCount(); i++) {
            Object item = box.getItemAt(i);
            // Entries must be Id or Lookup.Lkp, or the cast fails. Every matching entry is
            // selected in turn, so the last match wins; with no match the selection stays.
            int itemId = item instanceof Id ? ((Id) item).getId() : ((Lookup.Lkp) item).getId();
            if (itemId == id) box.setSelectedIndex(i);
        }
    }

    /**
     * Int params: patient, therapist, service, facility, payor, authorization status, request
     * status and writer, 0 for any. Date params: the effective range, then the expiry range a day
     * later, as the other authorization reports send them. String params: moot, the three extra
     * fields and the digits of the PA number.
     */
    protected Query readScreen() throws Exception {
        // The ids come out the same way select matches them back; the PA number keeps only digits,
        // so "PA-12 34" is sent as "1234".
        return new Query(new Query.QueryType(new ReportStruct(), "PriorAuth"),
                _patient.getSelectedItemId(),
                _therapist.getSelectedItemId(),
                ((Id) _service.getSelectedItem()).getId(),
                _facility.getSelectedItemId(),
                ((Id) _payor.getSelectedItem()).getId(),
                ((Lookup.Lkp) _status.getSelectedItem()).getId(),
                ((Lookup.Lkp) _paStatus.getSelectedItem()).getId(),
                _writer.getSelectedItemId(),
                readDate(_effStart, "Effective Start", 0),
                readDate(_effStop, "Effective Stop", 0),
                readDate(_expStart, "Expires Start", 1),
                readDate(_expStop, "Expires Stop", 1),
                ((PriorAuth.PAMoot) _paMoot.getSelectedItem()).getId() + "",
                (String) _extra1.getSelectedItem(),
                (String) _extra2.getSelectedItem(),
                (String) _extra3.getSelectedItem(),
                _paNum.getText().replaceAll("\\D+", ""),
                _session.getTimeZones());
    }

    /**
     * The start of the field's day, days later; null when blank.
     * @throws Exception naming the field when its text is not a date in range
     */
    private DateTime readDate(DateField field, String name, int days) throws Exception {
        String text = field.getText();
        if (text.length() == 0) return null;
        LocalDate date = DateUtils.parseLocalDate(text);
        // A date that fails to parse, or falls before DEFAULT_MIN or after DEFAULT_MAX by day,
        // raises an exception whose message names the field and the expected format.
        if (date == null || date.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || date.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))
            throw new Exception("Invalid " + name + " Field (Format: mm/dd/yyyy)");
        // days is 0 for the effective dates and 1 for the expiry dates; either way the result is
        // the start of that day.
        return date.plusDays(days).toDateTimeAtStartOfDay();
    }

    protected void clear() {
        super.clear();
        // The default extra columns are Writer, Length and Completed.
        _extra1.setSelectedItem("Writer");
        _extra2.setSelectedItem("Length");
        _extra3.setSelectedItem("Completed");
        _open.setEnabled(false);
    }

    protected void defaults() {
        clear();
        // After clearing, the moot box takes its second entry.
        _paMoot.setSelectedIndex(1);
    }

    /**
     * Opens the chart of the one selected request's patient. Shown outside the reports panel, the
     * query is run there first and this window closed.
     */
    private void open() {
        int[] rows = _table.getSelectedRows();
        // Exactly one row must be selected; none or several show an error and open nothing.
        if (rows.length != 1) {
            MsgDlg.showError(this, "Single selection required.");
            return;
        }
        try {
            // The request id is read from column 0 as an Integer before any window is closed.
            int paId = ((Integer) _tableModel.getValueAt(rows[0], 0)).intValue();
            // When this report is in its own window, the reports panel reruns the same query and
            // this window is closed, so the chart opens from the panel.
            if (!getParent().equals(_reditor)) {
                _reditor.runReport(ReportStruct.ReportType.PRIORAUTH, _query);
                _dispose.perform();
            }
            // The chart is looked up through the session from the request id and its patient is
            // opened in the reports panel; any failure is shown as an exception dialog.
            _reditor.openChart(_session.getChartForPriorAuth(_milanIO, paId).getPatient());
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }
}
