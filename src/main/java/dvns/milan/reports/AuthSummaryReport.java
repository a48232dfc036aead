/*
 * Builds a Swing authorization report screen that adds a grouping choice to the inherited filter
 * form. readScreen checks the date fields and packs every filter into an "AuthSummary" query.
 * setResults2 shows the first reply row as footer totals and turns on the Detailed button.
 * detailed() then reruns the stored query's filters as an "AuthDetail" report. clear() blanks the
 * totals and turns Detailed off again, so Detailed works only while totals from a non-empty reply
 * are on screen.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Code;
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
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class AuthSummaryReport extends AuthReport {
    /**
     * Footer labels that setResults2 fills from columns 0 to 6 of the first reply row.
     */
    private JLabel _totalAuths, _totalProposed, _totalGranted, _totalUsed, _totalUnused, _totalWeekly, _totalUtil;
    /**
     * Lists every AuthSummary grouping; the id of the selected one is passed to the query as its
     * grouping parameter.
     */
    private JComboBox _summary = new JComboBox(AuthSummary.getItems());
    /**
     * Enabled only by setResults2 after a non-empty reply, and disabled again by clear.
     */
    private JButton _detailed;

    public AuthSummaryReport(ReportsPanel rptPanel, Session session, MilanIO io) {
        // The trailing 0 and the query type from getQueryType go to the superclass unchanged;
        // defaults() then presets the filters for a new screen.
        super(rptPanel, session, io, getQueryType(session), 0);
        
        add(new JLabel("Summary"), new GBC(0,3,1,1,0,0,GBC.WEST,GBC.BOTH));
        add(_summary, new GBC(1,3,1,1,0,0,GBC.WEST,GBC.BOTH));

        defaults();
    
    }
    /**
     * The session argument is not read; any exception while building the type gives null instead
     * of failing the constructor.
     */
    private static Query.QueryType getQueryType(Session s) {
        try {
            return new Query.QueryType( new ReportStruct(), "AuthSummary" );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Places the Detailed button at grid column 5 of the button row, with Alt+T as its keyboard
     * mnemonic.
     */
    protected void addButtons(JPanel buttons) {
        _detailed = new JButton(new AbstractAction("Detailed") {
            public void actionPerformed(ActionEvent e) {
                detailed();
            }
        });
        _detailed.setMnemonic(KeyEvent.VK_T);
        buttons.add(_detailed, new GBC(5,0,1,1,0,0,GBC.WEST,GBC.NONE));        
    }
    
    /**
     * The superclass row count comes first in the footer, then the seven total labels, which start
     * out blank.
     */
    protected void addFooter(JPanel south) {
        _totalAuths = new JLabel("");
        _totalProposed = new JLabel("");
        _totalGranted = new JLabel("");
        _totalWeekly = new JLabel("");
        _totalUsed = new JLabel("");
        _totalUnused = new JLabel("");
        _totalUtil = new JLabel("");
        JPanel p = new JPanel();
        p.add(_totalRows);
        p.add(_totalAuths);
        p.add(_totalProposed);
        p.add(_totalGranted);
        p.add(_totalWeekly);
        p.add(_totalUsed);
        p.add(_totalUnused);
        p.add(_totalUtil);
           
        south.add(p, new GBC(0,1,4,1,0,0,GBC.EAST,GBC.NONE));        
    }

    /**
     * All labels are blanked and Detailed is disabled first, so an empty reply leaves no stale
     * totals. Only row 0 is read, and it must hold at least seven columns; for example, a row
     * starting with 12 and 40 shows "Auths: 12" and "Proposed: 40".
     */
    protected void setResults2(List<List<Object>> rplyLists) {
        _detailed.setEnabled(false);
        _totalAuths.setText("");
        _totalProposed.setText("");
        _totalGranted.setText("");
        _totalWeekly.setText("");
        _totalUsed.setText("");
        _totalUnused.setText("");
        _totalUtil.setText("");
        if (rplyLists.size() > 0) {
            _totalAuths.setText("Auths: "+rplyLists.get(0).get(0));
            _totalProposed.setText("Proposed: "+rplyLists.get(0).get(1));
            _totalGranted.setText("Granted: "+rplyLists.get(0).get(2));
            _totalWeekly.setText("Weekly: "+rplyLists.get(0).get(3));
            _totalUsed.setText("Used: "+rplyLists.get(0).get(4));
            _totalUnused.setText("Unused: "+rplyLists.get(0).get(5));
            _totalUtil.setText("Util: "+rplyLists.get(0).get(6));
            _detailed.setEnabled(true);
        }
    }
    
    public JComponent getComponent() {
        return this;
    }

    /**
     * Resets the form and returns false; the query passed in is not read here.
     */
    public boolean runQuery(Query q) {
        clear();
        
        return false;
    }
    
    @SuppressWarnings("deprecation")
    protected Query readScreen() throws Exception {
        int payor = ((Id)_payor.getSelectedItem()).getId();
        int grp = ((AuthSummary)_summary.getSelectedItem()).getId();
        int status = ((Lookup.Lkp)_status.getSelectedItem()).getId();
        int service = ((Code)_service.getSelectedItem()).getId();
        int patient = _patient.getSelectedItemId();
        int writer = _writer.getSelectedItemId();
        int facility = _facility.getSelectedItemId();
        int therapist = _therapist.getSelectedItemId();

        int prAuthMoot = ((PriorAuth.PAMoot)_paMoot.getSelectedItem()).getId();
        int prAuthStatus = ((Lookup.Lkp)_paStatus.getSelectedItem()).getId();
        // Drops every non-digit, so "PA-12 34" is sent as "1234" and an entry with no digits is
        // sent as an empty string.
        String authNum = _paNum.getText().replaceAll("\\D+", ""); 

        String spStart = _effStart.getText();
        String spStop = _effStop.getText();
        String epStart = _expStart.getText();
        String epStop = _expStop.getText();

        String errm = "Invalid Effective Start Field (Format: mm/dd/yyyy)";
        // An empty field is allowed and leaves this bound null. Non-empty text must parse and fall
        // between DEFAULT_MIN and DEFAULT_MAX, or the check fails.
        LocalDate startPlan  = DateUtils.parseLocalDate(spStart);
        if (spStart.length() > 0 &&
                (startPlan == null || 
                startPlan.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || 
                startPlan.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
            MsgDlg.showError(this, errm);
            return null;
        }
            
        // The same rule as the effective start field, applied to the effective stop date.
        errm = "Invalid Effective Stop Field (Format: mm/dd/yyyy)";
        LocalDate stopPlan = DateUtils.parseLocalDate(spStop);
        if (spStop.length() > 0 &&
                (stopPlan == null || 
                stopPlan.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || 
                stopPlan.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
            MsgDlg.showError(this, errm);
            return null;
        }
            
        // Validated like the effective fields, but in the query this bound moves to the start of
        // the following day.
        errm = "Invalid Expires Start Field (Format: mm/dd/yyyy)";
        LocalDate startProc = DateUtils.parseLocalDate(epStart);
        if (epStart.length() > 0 &&
                (startProc == null || 
                startProc.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || 
                startProc.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
            MsgDlg.showError(this, errm);
            return null;
        }
            
        // Validated the same way; a valid day D is sent as the start of day D+1, unlike the
        // effective dates, which stay at the start of their own day.
        errm = "Invalid Expires Stop Field (Format: mm/dd/yyyy)";
        LocalDate stopProc  = DateUtils.parseLocalDate(epStop);
        if (epStop.length() > 0 &&
                (stopProc == null || 
                stopProc.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || 
                stopProc.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
            MsgDlg.showError(this, errm);
            return null;
        }
        // expiry bounds are shifted one day forward
        return new Query( new Query.QueryType( new ReportStruct(), "AuthSummary" ), patient,therapist,service,facility,payor,status,grp,writer,
                startPlan == null ? null : startPlan.toDateTimeAtStartOfDay(), 
                stopPlan == null ? null : stopPlan.toDateTimeAtStartOfDay(),
                startProc == null ? null : startProc.plusDays(1).toDateTimeAtStartOfDay(), 
                stopProc == null ? null : stopProc.plusDays(1).toDateTimeAtStartOfDay(), 
                prAuthMoot+"",prAuthStatus+"",authNum,"","",_session.getTimeZones());
    }
    
    /**
     * Index 14 selects the "Payor,Thertherapist" grouping from AuthSummary's list, so reordering
     * that list changes the default.
     */
    protected void clear() {
        super.clear();
        _summary.setSelectedIndex( 14 );
        _totalAuths.setText("");
        _totalProposed.setText("");
        _totalGranted.setText("");
        _totalWeekly.setText("");
        _totalUsed.setText("");
        _totalUnused.setText("");
        _totalUtil.setText("");
        _detailed.setEnabled(false);
    }
    
    /**
     * Sets the effective stop and the expires start to today's midnight, and picks fixed indexes
     * in the status and prior-auth combos.
     */
    protected void defaults() {
        clear();
        _paMoot.setSelectedIndex(1);
        _status.setSelectedIndex(2);
        _paStatus.setSelectedIndex(7);
        _effStop.setDate(new DateTime( new DateMidnight() ) );
        _expStart.setDate(new DateTime( new DateMidnight() ) );
    }

    /**
     * One grouping option for the summary. Its id is its position in desc, and that number is sent
     * in the query, so the list order must not change.
     */
    public static class AuthSummary {
        private static final String desc[] = {
            "Facility",
            "Facility,Patient",
            "Facility,Payor",
            "Facility,Therapist",
            "Facility,Service",
            "Facility,Status",
            "Facility,Writer",
            "Patient",
            "Patient,Payor",
            "Patient,Therapist",
            "Patient,Service",
            "Patient,Status",
            "Patient,Writer",
            "Payor",
            "Payor,Therapist",
            "Payor,Service",
            "Payor,Status",
            "Payor,Writer",
            "Therapist",
            "Therapist,Service",
            "Therapist,Status",
            "Therapist,Writer",
            "Service",
            "Service,Status",
            "Service,Writer",
            "Status",
            "Status,Writer",
            "Writer"};
        
        /**
         * Always a valid index into desc (0 to 27), because both constructors throw before storing
         * anything out of range.
         */
        private int _type;

        public AuthSummary(int type) throws Exception {
            if (type < 0 || type >= desc.length) throw new Exception("Unknown AuthSummary");
            _type = type;
        }
        /**
         * Needs an exact, case-sensitive match against desc; text that matches no entry throws, so
         * no instance is left with -1.
         */
        public AuthSummary(String desc) throws Exception {
            _type = -1;
            for (int i=0; i<AuthSummary.desc.length; i++) {
                if (desc.equals(AuthSummary.desc[i])) _type = i;                    
            }
            if (_type < 0) throw new Exception("Unknown AuthSummary");
        }
        public int getId() {
            return _type;
        }
        public String toString() {
            return desc[_type];
        }
        /**
         * Builds one option per desc entry in list order; the indexes are always in range, so the
         * swallowed exception cannot occur.
         */
        public static AuthSummary[] getItems() {
            AuthSummary[] s = new AuthSummary[AuthSummary.desc.length];
            try {
                for (int i=0; i<AuthSummary.desc.length; i++) {
                    s[i] = new AuthSummary(i);
                }
            } catch (Exception e) {}
            return s;
        }
    }
    
    /**
     * Copies every parameter of the last run query _query, except the grouping slot, which is
     * replaced by 3, and keeps the session time zones.
     */
    private void detailed() {
        Query.QueryType qt;
        try {
            qt = new Query.QueryType( new ReportStruct(), "AuthDetail" );
            Query q = new Query( qt, _query.getIntParam1(),_query.getIntParam2(),_query.getIntParam3(),_query.getIntParam4(),
                    _query.getIntParam5(),_query.getIntParam6(),3,_query.getIntParam8(),
                    _query.getDateParam1(), _query.getDateParam2(), _query.getDateParam3(), _query.getDateParam4(),
                    _query.getStrParam1(), _query.getStrParam2(), _query.getStrParam3(), _query.getStrParam4(),
                    _query.getStrParam5(),_session.getTimeZones());
            // Hands the rebuilt query to the report editor as an AUTHDETAILED report; any failure
            // here is only printed to standard error.
            _reditor.runReport((ReportStruct.ReportType.AUTHDETAILED), q);
            
        } catch (Exception e) {            
            e.printStackTrace();
        }
    }
}
