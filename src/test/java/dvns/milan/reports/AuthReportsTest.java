/*
 * Writes report fixtures once for the class: two prior authorisations, each sent through
 * PriorAuth.send with one approved Authorization, then a letter of termination and a PA
 * termination that both reference the first one. Each test builds a new report, so no filters
 * carry over, and reads it through the search, select and cell helpers of NoteReportsTest. The
 * static io and session fields are shared with other test classes; DoubleClickTest assigns them
 * itself before it calls save. Row counts assume the store holds only these records plus the
 * seeded approved request.
 */
package dvns.milan.reports;

import static dvns.milan.reports.NoteReportsTest.cell;
import static dvns.milan.reports.NoteReportsTest.search;
import static dvns.milan.reports.NoteReportsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.data.CustomTimeZone;
import dvns.data.VBitSet;
import dvns.milan.StandIn;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PATermination;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.LOCDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The prior authorisation and letter reports over what PriorAuth.send, LetterOfTerm.save and
 * PATermination.save store: a request for each patient, Alice's granting 10 units of 12 asked
 * to Dana, Bob's 5 of 8 to Evan, in effect today, with a letter of termination and a PA termination for Alice;
 * beside them the seed's approved request of Dora, 48 units to Dana.
 */
public class AuthReportsTest {
    static MilanIO io;
    static Session session;
    /**
     * Id of the first patient's request as read back from a reloaded chart. The listing test
     * matches it against each PAExtra's PA id.
     */
    static int alicePA;

    @BeforeClass
    public static void saveRequests() throws Exception {
        // StandIn must be started before io and session are taken from it.
        StandIn.start();
        io = StandIn.io();
        session = StandIn.session(io);
        // Each patient gets exactly one request here, so the get(0) inside save returns the
        // request that was just sent.
        save(session.getPatients().get(1), session.getTherapists().get(1), 8, 5);
        PriorAuth alice = save(session.getPatients().get(0), session.getTherapists().get(0), 12, 10);
        alicePA = alice.getId();
        CustomTimeZone tz = session.getUserCustomTZ();
        Patient p = session.getPatients().get(0);
        // The letter and the termination both take the first patient's reloaded PriorAuth, so the
        // chart lists them under alicePA.
        new LetterOfTerm(alice, session.getFacilities().get(0), session.getTherapists().get(0), alice.getMainPayor(), 0, tz,
                new DateTime(2024, 6, 1, 9, 0), new VBitSet(1, 8), "").save(io);
        new PATermination(0, 0, tz, new DateTime(2024, 6, 2, 9, 0), p, PATermination.PATermStatus.DRAFT,
                PATermination.PATermType.CONTEST, alice, "Moved away.", "").save(io);
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    /**
     * Builds a FINAL PriorAuth that took effect 30 days ago and expires 90 days after that, so it
     * is in effect today. It adds one APPROVED Authorization with the proposed and granted unit
     * counts and the number "PA" plus granted; for example, granted 5 gives PA5. It then sends the
     * request, drops the cached chart and returns the PriorAuth from a fresh chart read, which
     * carries its stored id.
     */
    static PriorAuth save(Patient p, Therapist t, int proposed, int granted) throws Exception {
        Chart chart = session.getChart(io, p, false);
        CustomTimeZone tz = session.getUserCustomTZ();
        LocalDate effective = new LocalDate().minusDays(30);
        LocalDate expires = effective.plusDays(90);
        PriorAuth pa = new PriorAuth(0, 1, 0, 0, 0, tz, tz, null, null, effective.toDateTimeAtStartOfDay(), null, null, new DateTime(),
                expires, "", "", "", "", null, session.getPayors().get(0), null, PriorAuth.PAType.INITIAL, null,
                session.getFacilities().get(0), session.getUser(), null, null, null, null, PriorAuth.PAStatus.FINAL, false,
                true, null, null, null, null, "", null, null, null, null, null, null, null, null, null, null, p, false, 0);
        List<Authorization> auths = new ArrayList<Authorization>();
        auths.add(new Authorization(0, pa.getMainPayor(), session.getCodes().get(0), Authorization.AuthStatus.APPROVED, proposed,
                granted, t, t, null, false, effective, expires, "PA" + granted));
        pa = new PriorAuth(pa, auths);
        pa.send(session, p.getId(), io.getComm());
        // Clearing the chart makes the next getChart return a newly read chart rather than one
        // read before the send.
        session.clearChart(p.getId());
        return session.getChart(io, p, false).getPAs().get(0);
    }

    @Test(timeout = 30000)
    public void savedLetterAndTerminationAreListedOnTheChart() throws Exception {
        String listed = "";
        // One line per extra holds its type, status and PA id. The whole text is the assertion
        // message, so a failure shows everything listed. The trailing newline stops one id from
        // matching as the prefix of a longer id.
        for (PAExtra extra : new Chart(session, io.getComm(), session.getPatients().get(0), true).getPAExtras())
            listed += extra.getType() + " " + extra.getStatus() + " " + extra.getPriorAuth().getId() + "\n";
        assertTrue(listed, listed.contains("LOT Draft " + alicePA + "\n") && listed.contains("PATerm Draft " + alicePA + "\n"));
    }

    @Test(timeout = 30000)
    public void priorAuthListsTheRequestsByPatient() throws Exception {
        PriorAuthReport r = new PriorAuthReport(new ReportsPanel(null), session, io);
        // Three rows: the two requests sent here plus the seeded one. The patient filter then
        // keeps only the second patient's request.
        assertEquals(3, search(r).getRowCount());
        select(r, "Patient", session.getPatients().get(1));
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Baker, Bob", cell(t, 0, "Patient"));
    }

    @Test(timeout = 30000)
    public void authSummaryTotalsTheUnitsAndItsTherapistFilterDropsOne() throws Exception {
        AuthSummaryReport r = new AuthSummaryReport(new ReportsPanel(null), session, io);
        assertEquals(3, search(r).getRowCount());
        // The label total 63 is 10 + 5 + 48, the units granted by the two requests sent here and
        // the seeded one.
        assertTrue(StandIn.labels(r), StandIn.labels(r).contains("63"));
        ((JComboBox) StandIn.field(r, "Summary")).setSelectedIndex(27);
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("63.0", cell(t, 0, "Granted"));
        assertEquals("", cell(t, 0, "Patient"));
        assertEquals(0.29f, (Float) t.getValueAt(0, t.getColumnModel().getColumnIndex("Hrs/Week")), 0.01f);
        // The therapist filter keeps only the second therapist's 5.0 units, and a DENIED status
        // then leaves no rows and a "Results: 0" label.
        select(r, "Therapist", session.getTherapists().get(1));
        t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("5.0", cell(t, 0, "Granted"));
        select(r, "Status", Authorization.AuthStatus.DENIED);
        assertEquals(0, search(r).getRowCount());
        assertEquals("Results: 0", r._totalRows.getText());
    }

    @Test(timeout = 30000)
    public void authDetailListsEachAuthorization() throws Exception {
        AuthDetailedReport r = new AuthDetailedReport(new ReportsPanel(null), session, io);
        assertEquals("Arnold, Alice", cell(search(r), 0, "Patient"));
        ((JComboBox) StandIn.field(r, "Order")).setSelectedIndex(2);
        assertEquals("Dunn, Dora", cell(search(r), 0, "Patient"));
        assertEquals(3, search(r).getRowCount());
        // PA5 is the number save gave the second patient's authorization, which was granted 5
        // units.
        r._paNum.setText("PA5");
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Baker, Bob", cell(t, 0, "Patient"));
    }

    @Test(timeout = 30000)
    public void lettersOfTerminationAndPATerminationsOfAlice() throws Exception {
        LOTReport lot = new LOTReport(new ReportsPanel(null), session, io);
        JTable t = search(lot);
        // Only the first patient has a letter and a termination, so filtering either report by the
        // second patient empties it.
        assertEquals(1, t.getRowCount());
        assertEquals("Arnold, Alice", cell(t, 0, "Patient"));
        select(lot, "Patient", session.getPatients().get(1));
        assertEquals(0, search(lot).getRowCount());

        PATermReport term = new PATermReport(new ReportsPanel(null), session, io);
        t = search(term);
        assertEquals(1, t.getRowCount());
        assertEquals("Contest Termination", cell(t, 0, "Type"));
        select(term, "Status", PATermination.PATermStatus.FINAL);
        assertEquals(0, search(term).getRowCount());
        select(term, "Status", PATermination.PATermStatus.DRAFT);
        assertEquals(1, search(term).getRowCount());
        // The end date is one day before the termination's own date, so the only termination drops
        // out.
        term._endDate.setDateTime(new DateTime(2024, 6, 1, 9, 0));
        assertEquals(0, search(term).getRowCount());
        select(term, "Patient", session.getPatients().get(1));
        assertEquals(0, search(term).getRowCount());
    }

    /** Drafted for the seed's approved request of Dora, the letter is checked against its bundle, saved and read back. */
    @Test(timeout = 60000)
    public void letterOfCollaborationIsDraftedAgainstTheBundle() throws Exception {
        final Patient dora = session.getPatient(5);
        final PriorAuth pa = session.getChart(io, dora, false).getPAs().get(0);
        // showDialog runs on its own thread, so the test thread stays free to find and fill the
        // window the dialog opens.
        new Thread() {
            public void run() { LOCDialog.showDialog(null, io, session, dora, null, pa); }
        }.start();
        final Window w = StandIn.window("Letter of Collaboration");
        assertTrue(StandIn.labels(w), StandIn.labels(w).contains("Medicaid Outpatient Bundle"));
        // This is the first Dollars field. The second is found inside the container that holds the
        // "NPI (optional)" field.
        final JTextField home = (JTextField) StandIn.field(w, "Dollars");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JTextField) StandIn.field(w, "Name")).setText("Pat Partner");
                ((JTextField) StandIn.field(w, "Phone")).setText("918-555-0100");
                ((JTextField) StandIn.field(w, "Email")).setText("pat@clinic.example");
                ((JComboBox) StandIn.field(w, "Therapist")).setSelectedIndex(0);
                home.setText("1000");
                ((JTextField) StandIn.field(StandIn.field(w, "NPI (optional)").getParent(), "Dollars")).setText("600");
            }
        });
        // 1000 and 600 exceed the bundle's 1500 dollars
        StandIn.press(StandIn.button(w, "Draft"));
        Window error = StandIn.window("Validation failed");
        assertTrue(StandIn.labels(error).contains("exceeds bundle amount"));
        StandIn.press(StandIn.button(error, "OK"));
        // 900 + 600 = 1500 reaches the bundle amount without exceeding it, so this second Draft is
        // accepted.
        StandIn.setText(home, "900");
        StandIn.press(StandIn.button(w, "Draft"));
        // Polls for up to 100 × 100 ms, about 10 s, for the dialog to close. The assertions below
        // fail if nothing was saved.
        for (int i = 0; i < 100 && w.isShowing(); i++) Thread.sleep(100);
        // Clearing the chart of patient id 5 makes the letter come from a fresh chart read.
        session.clearChart(5);
        LetterOfCollab loc = session.getChart(io, dora, false).getLOCs().get(0);
        assertEquals(LetterOfCollab.LOCStatus.DRAFT, loc.getStatus());
        assertEquals(900, loc.getAmountHome());
        assertEquals("Medicaid Outpatient Bundle", loc.getBundle().getTitle());
    }
}
