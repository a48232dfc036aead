/*
 * Swing panel for the detailed prior-authorization report, built on AuthReport with an added Order
 * combo and a footer of four totals. The constructor and defaults() set up the initial filters.
 * runQuery restores every filter widget from a saved Query and then calls search(). readScreen
 * validates the four date fields and packs all filters into a Query whose numbered parameter slots
 * must match the slots runQuery reads back. setResults2 fills the totals from the first result
 * row.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class AuthDetailedReport extends AuthReport {

    /**
     * The order-by choice; the id of the selected AuthDetailed goes into int param 7.
     */
    private JComboBox _order;
    /**
     * The four total labels are created in addFooter, so addFooter must run before clear, defaults
     * or setResults2 touch them.
     */
    private JLabel _totalProposed;
    private JLabel _totalGranted;
    private JLabel _totalUsed;
    private JLabel _totalUnused;
    private ListSelectionListener _lsl;

    /**
     * defaults() has to run after _order is created, because clear() selects an index on it.
     */
    public AuthDetailedReport(ReportsPanel parent, Session ses, MilanIO io) {
        super(parent, ses, io, getQueryType(ses), 0);
        _order = new JComboBox(AuthDetailed.getItems());
        add(new JLabel("Order"), new GBC(0, 3, 1, 1, 0.0, 0.0, 17, 1));
        add(_order, new GBC(1, 3, 1, 1, 0.0, 0.0, 17, 1));
        defaults();
    }

    /**
     * The session argument is not used here. If building the type throws, null is passed on to the
     * superclass constructor.
     */
    private static Query.QueryType getQueryType(Session ses) {
        try {
            return new Query.QueryType(new ReportStruct(), "AuthDetail");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Left empty so this report adds no extra buttons.
     */
    @Override
    protected void addButtons(JPanel se) {
    }

    @Override
    protected void addFooter(JPanel se) {
        // The base class's row-count label and the four totals share one panel, added to the south
        // panel's second grid row.
        JPanel pn;
        _totalProposed = new JLabel("");
        _totalGranted = new JLabel("");
        _totalUsed = new JLabel("");
        _totalUnused = new JLabel("");
        pn = new JPanel();
        pn.add(_totalRows);
        pn.add(_totalProposed);
        pn.add(_totalGranted);
        pn.add(_totalUsed);
        pn.add(_totalUnused);
        se.add(pn, new GBC(0, 1, 4, 1, 0.0, 0.0, 13, 0));
    }

    /**
     * Only the first row is read, with columns 0 to 3 as proposed, granted, used and unused. For
     * example, a first row of [12, 10, 7, 3] shows "Proposed: 12" through "Unused: 3". An empty
     * result leaves all four labels blank.
     */
    @Override
    protected void setResults2(List<List<Object>> results) {
        _totalProposed.setText("");
        _totalGranted.setText("");
        _totalUsed.setText("");
        _totalUnused.setText("");
        if (results.size() > 0) {
            _totalProposed.setText("Proposed: "+results.get(0).get(0));
            _totalGranted.setText("Granted: "+results.get(0).get(1));
            _totalUsed.setText("Used: "+results.get(0).get(2));
            _totalUnused.setText("Unused: "+results.get(0).get(3));
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Each loop selects the combo item whose id equals the matching query slot. If nothing
     * matches, the selection clear() just made is kept, and if several items match the last one
     * wins. After the widgets are set, the query is remembered, printing is disabled and the
     * outcome of search() is returned.
     */
    public boolean runQuery(Query query) {
        int i;
        clear();
        for (i = 0; i < _patient.getItemCount(); i++) {
            if (query.getIntParam1() == ((Patient) _patient.getItemAt(i)).getId()) {
                _patient.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _therapist.getItemCount(); i++) {
            if (query.getIntParam2() == ((Therapist) _therapist.getItemAt(i)).getId()) {
                _therapist.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _service.getItemCount(); i++) {
            if (query.getIntParam3() == ((Code) _service.getItemAt(i)).getId()) {
                _service.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _facility.getItemCount(); i++) {
            if (query.getIntParam4() == ((Facility) _facility.getItemAt(i)).getId()) {
                _facility.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _payor.getItemCount(); i++) {
            if (query.getIntParam5() == ((Id) _payor.getItemAt(i)).getId()) {
                _payor.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _status.getItemCount(); i++) {
            if (query.getIntParam6() == ((Lookup.Lkp) _status.getItemAt(i)).getId()) {
                _status.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _order.getItemCount(); i++) {
            if (query.getIntParam7() == ((AuthDetailed) _order.getItemAt(i)).getId()) {
                _order.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _writer.getItemCount(); i++) {
            if (query.getIntParam8() == ((User) _writer.getItemAt(i)).getId()) {
                _writer.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _paMoot.getItemCount(); i++) {
            // Moot and PA status are stored as string params, so each item id is turned into its
            // decimal text before comparing; an id of 2 matches "2".
            if (query.getStrParam1().equals(((PriorAuth.PAMoot) _paMoot.getItemAt(i)).getId() + "")) {
                _paMoot.setSelectedIndex(i);
            }
        }
        for (i = 0; i < _paStatus.getItemCount(); i++) {
            if (query.getStrParam2().equals(((Lookup.Lkp) _paStatus.getItemAt(i)).getId() + "")) {
                _paStatus.setSelectedIndex(i);
            }
        }
        if (query.getStrParam3() != null) {
            _paNum.setText(query.getStrParam3());
        }
        // A null date slot leaves that field as clear() set it.
        if (query.getDateParam1() != null) {
            _effStart.setDateTime(query.getDateParam1());
        }
        if (query.getDateParam2() != null) {
            _effStop.setDateTime(query.getDateParam2());
        }
        if (query.getDateParam3() != null) {
            _expStart.setDateTime(query.getDateParam3());
        }
        if (query.getDateParam4() != null) {
            _expStop.setDateTime(query.getDateParam4());
        }
        _query = query;
        _print.setEnabled(false);
        return search();
    }

    /**
     * Returns null after showing an error when any non-empty date field fails to parse or falls
     * outside DEFAULT_MIN to DEFAULT_MAX. An empty field skips the check. The slot order below
     * must stay in step with runQuery.
     */
    protected Query readScreen() throws Exception {
        Query qry;
        int payorId = ((Id) _payor.getSelectedItem()).getId();
        int orderId = ((AuthDetailed) _order.getSelectedItem()).getId();
        int priorId = ((Lookup.Lkp) _status.getSelectedItem()).getId();
        int serviceId = ((Code) _service.getSelectedItem()).getId();
        int patientId = _patient.getSelectedItemId();
        int writerId = _writer.getSelectedItemId();
        int facilityId = _facility.getSelectedItemId();
        int therapistId = _therapist.getSelectedItemId();
        int mootId = ((PriorAuth.PAMoot) _paMoot.getSelectedItem()).getId();
        int paStatId = ((Lookup.Lkp) _paStatus.getSelectedItem()).getId();
        // Every non-digit is stripped, so "PA-12 34" becomes "1234".
        String pan = _paNum.getText().replaceAll("\\D+", "");
        String estring = _effStart.getText();
        String espstring = _effStop.getText();
        String xstring = _expStart.getText();
        String xpstring = _expStop.getText();
        String es = "Invalid Effective Start Field (Format: mm/dd/yyyy)";
        LocalDate e = DateUtils.parseLocalDate(estring);
        if (estring.length() > 0 && (e == null || e.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || e.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
            MsgDlg.showError(this, es);
            return null;
        }

        String esps = "Invalid Effective Stop Field (Format: mm/dd/yyyy)";
        LocalDate esp = DateUtils.parseLocalDate(espstring);
        if (espstring.length() > 0 && (esp == null || esp.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || esp.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
            MsgDlg.showError(this, esps);
            return null;
        }

        String xs = "Invalid Expires Start Field (Format: mm/dd/yyyy)";
        LocalDate x = DateUtils.parseLocalDate(xstring);
        if (xstring.length() > 0 && (x == null || x.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || x.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
            MsgDlg.showError(this, xs);
            return null;
        }

        String xps = "Invalid Expires Stop Field (Format: mm/dd/yyyy)";
        LocalDate xp = DateUtils.parseLocalDate(xpstring);
        if (xpstring.length() > 0 && (xp == null || xp.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || xp.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
            MsgDlg.showError(this, xps);
            return null;
        }

        // Effective bounds are sent as the start of the given day. Expires bounds are moved to the
        // start of the following day, so a day D is sent as midnight starting D+1.
        qry = new Query(new Query.QueryType(new ReportStruct(), "AuthDetail"),//queryType
                patientId, // int param 1 patient
                therapistId, //int param 2 therapist
                serviceId, // int param 3 service
                facilityId, // int param 4 facility
                payorId, // int param 5 payor
                priorId, // int param 6 prior
                orderId, // int param 7 order by
                writerId, // int param 8 writer
                (e == null ? null : e.toDateTimeAtStartOfDay()), // date param 1 // effective from
                (esp == null ? null : esp.toDateTimeAtStartOfDay()), // date param 2 effective to
                (x == null ? null : x.plusDays(1).toDateTimeAtStartOfDay()), // date param 3 // expires from
                (xp == null ? null : xp.plusDays(1).toDateTimeAtStartOfDay()), // date param 4
                mootId + "", // string param 1 // moot
                paStatId + "", // string param 2 // status
                pan, // string param 3 pan
                "", // string param4
                "", // string param5
                _session.getTimeZones()); // time zone param

        return qry;
    }

    /**
     * After the base reset, the totals are blanked and the order goes back to index 3. Because
     * combo index equals AuthDetailed id, that is "Patient".
     */
    protected void clear() {
        super.clear();
        _totalProposed.setText("");
        _totalGranted.setText("");
        _totalUsed.setText("");
        _totalUnused.setText("");
        _order.setSelectedIndex(3);
    }

    /**
     * The fixed indices depend on the order of the items loaded into these combos. Effective stop
     * and expires start are both set to the current moment.
     */
    @Override
    protected void defaults() {
        clear();
        _totalProposed.setText("");
        _totalGranted.setText("");
        _totalUsed.setText("");
        _totalUnused.setText("");
        _paMoot.setSelectedIndex(1);
        _status.setSelectedIndex(2);
        _paStatus.setSelectedIndex(7);
        _order.setSelectedIndex(3);
        _effStop.setDateTime(new DateTime());
        _expStart.setDateTime(new DateTime());
    }

    /**
     * An order-by choice whose id is its index in desc. That id is sent as int param 7, and
     * toString gives the label shown in the combo.
     */
    public static class AuthDetailed {

        private static final String[] desc = {"Effective", "Expires", "Id", "Patient", "Payor", "Therapist", "Service",
            "Status"};
        private int _type;

        /**
         * Valid ids run from 0 to 7, one per desc entry; anything else throws.
         */
        public AuthDetailed(int type) throws Exception {
            if (type < 0 || type >= desc.length) {
                throw new Exception("Unknown AuthDetailed");
            }
            _type = type;
        }

        /**
         * Matches the name exactly and case-sensitively, so "Payor" gives 4. A name not in desc
         * throws.
         */
        public AuthDetailed(String type) throws Exception {
            _type = -1;
            for (int i = 0; i < desc.length; i++) {
                if (type.equals(desc[i])) {
                    _type = i;
                }
            }
            if (_type < 0) {
                throw new Exception("Unknown AuthDetailed");
            }
        }

        public int getId() {
            return _type;
        }

        public String toString() {
            return desc[_type];
        }

        /**
         * Builds one item per desc entry in desc order, so an item's position in the array, and in
         * the combo built from it, equals its id.
         */
        public static AuthDetailed[] getItems() {
            AuthDetailed[] items = new AuthDetailed[desc.length];
            try {
                for (int i = 0; i < desc.length; i++) {
                    items[i] = new AuthDetailed(i);
                }
            } catch (Exception e) {
            }
            return items;
        }
    }
}
