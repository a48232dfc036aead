/*
 * Checks the patient, aging, TPS, eligibility, CDC and letter of collaboration report panels
 * against records saved once for the whole class. saveRecords hands its io and session to
 * AuthReportsTest and NoteReportsTest, so their save helpers store prior authorisations and notes
 * on the same connection. Each test builds a report over a ReportsPanel with a null argument, sets
 * its filters and reads the table that search returns. The CDC error test opens its own connection
 * and session, and logs that connection out.
 */
package dvns.milan.reports;

import static dvns.milan.reports.NoteReportsTest.cell;
import static dvns.milan.reports.NoteReportsTest.search;
import static dvns.milan.reports.NoteReportsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dvns.data.CustomTimeZone;
import dvns.data.VBitSet;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.StandIn;
import dvns.milan.data.APSCDC;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The patient, eligibility, TPS, CDC and letter of collaboration reports over what the program
 * sends: Bob discharged at the end of June with a Self Pay set that lapsed then, a CDC for each
 * patient (Alice's with Dana in May, Bob's with Evan in June) and a letter of collaboration for
 * each on a prior authorisation saved as AuthReportsTest saves them (Alice's internal draft in May,
 * Bob's external final in June).
 */
public class PatientReportsTest {
    /**
     * Shared by every test and assigned to the statics of AuthReportsTest and NoteReportsTest
     * before their helpers run.
     */
    static MilanIO io;
    static Session session;
    static Patient alice, bob;
    /**
     * A date after Bob's discharge on 2024-06-30; used as a report date, it leaves him out of the
     * active lists.
     */
    static final DateTime AUGUST = new DateTime(2024, 8, 1, 0, 0);

    @BeforeClass
    public static void saveRecords() throws Exception {
        StandIn.start();
        io = StandIn.io();
        session = StandIn.session(io);
        alice = session.getPatients().get(0);
        bob = session.getPatients().get(1);
        // Bob's admitted date is kept; only the discharge date is set.
        bob.setDates(bob.getAdmitted(), new LocalDate(2024, 6, 30));
        bob.save(session, io.getComm());
        // The set runs from 2023-02-10 to the discharge date, so by AUGUST it has lapsed; payor
        // 300 is the one the eligibility report shows as Self Pay.
        new PatientPayorSet(bob.getId(), 2, 0, 0, 0, new LocalDate(2023, 2, 10), new LocalDate(2024, 6, 30),
                session.getPayor(300), null, "SP2", "", "", "", "", "Bob", "Baker", "", "", true).send(0, io.getComm());
        cdc(alice, session.getTherapists().get(0), 200, 5);
        cdc(bob, session.getTherapists().get(1), 101, 6);
        // AuthReportsTest.save works on its own static io and session, so they are set before it
        // is called; NoteReportsTest gets the same below.
        AuthReportsTest.io = io;
        AuthReportsTest.session = session;
        // Alice's letter is internal, DRAFT, dated in May, with an NPI; Bob's is external, FINAL,
        // dated in June, without one.
        loc(AuthReportsTest.save(alice, session.getTherapists().get(0), 12, 10), true, LetterOfCollab.LOCStatus.DRAFT, 5, 1, "T100");
        loc(AuthReportsTest.save(bob, session.getTherapists().get(1), 8, 5), false, LetterOfCollab.LOCStatus.FINAL, 6, 2, "");
        NoteReportsTest.io = io;
        NoteReportsTest.session = session;
        // Two notes for Bob with the second therapist, one SIGNED and one DRAFT; the aging report
        // shows his status as Signed.
        NoteReportsTest.save(bob, session.getTherapists().get(1), 20, ServiceSequence.Status.SIGNED);
        NoteReportsTest.save(bob, session.getTherapists().get(1), 3, ServiceSequence.Status.DRAFT);
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    static void cdc(Patient p, Therapist t, int payor, int month) throws Exception {
        CustomTimeZone tz = session.getUserCustomTZ();
        // The CDC is dated the 1st of the month at 9:00 in the session user's time zone, at the
        // session's first facility, with status Draft and the text CDC followed by the month.
        new APSCDC(0, session, null, session.getPayor(payor), p, p.getNName(), p.getDoB(), p.getSSN(), p.getGender(),
                session.getFacilities().get(0), t, 1, new DateTime(2024, month, 1, 9, 0), tz, null, null, null, null, null, null, "CDC " + month, "Draft", 0, 0, null).send(io.getComm());
    }

    static void loc(PriorAuth pa, boolean internal, LetterOfCollab.LOCStatus status, int month, int homeServices, String npi) throws Exception {
        // Dated the 2nd of the month at 9:00 with the first auth bundle and city Tulsa; the first
        // VBitSet is built from the homeServices number over six bits.
        new LetterOfCollab(internal, 0, 1, 4, 0, status, new DateTime(2024, month, 2, 9, 0), session.getUserCustomTZ(), 0, pa.getPatient(),
                pa, session.getAuthBundles().get(0), "", "Tulsa", "PA" + month, "", npi, "", "", "", "", "",
                new VBitSet(homeServices, 6), new VBitSet(0, 6)).save(true, true, io);
    }

    static void active(PatientReport r, Lookup.YesNoBoth active) {
        ((JComboBox) StandIn.field(r, "Active Client?")).setSelectedItem(active);
    }

    /** The values of the column, one a line. */
    static String column(JTable t, String column) {
        // Cells are read by column name through NoteReportsTest.cell, each followed by a newline,
        // so a single row for Bob reads Baker, Bob and a newline.
        String text = "";
        for (int i = 0; i < t.getRowCount(); i++) text += cell(t, i, column) + "\n";
        return text;
    }

    /**
     * On AUGUST the default filter leaves out only the discharged Bob; NO shows just him and BOTH
     * all patients, and the name field matches part of a name: Bak finds one patient, Nobody none,
     * with the total reading Results: 0.
     */
    @Test(timeout = 30000)
    public void patientListKeepsTheActiveOnTheDateAndFindsByName() throws Exception {
        int patients = session.getPatients().size();
        PatientDetailedReport r = new PatientDetailedReport(new ReportsPanel(null), session, io);
        r._date.setDateTime(AUGUST);
        JTable t = search(r);
        assertEquals(patients - 1, t.getRowCount());
        assertFalse(column(t, "Name").contains("Baker, Bob"));
        active(r, Lookup.YesNoBoth.NO);
        t = search(r);
        assertEquals("Baker, Bob\n", column(t, "Name"));
        assertEquals("1975-09-30", cell(t, 0, "Extra3"));
        active(r, Lookup.YesNoBoth.BOTH);
        assertEquals(patients, search(r).getRowCount());
        r._name.setText("Bak");
        assertEquals(1, search(r).getRowCount());
        r._name.setText("Nobody");
        assertEquals(0, search(r).getRowCount());
        assertEquals("Results: 0", r._totalRows.getText());
    }

    /**
     * With BOTH every patient is listed; Evan's filter narrows aging to Bob, with his discharge
     * date and Signed status, while Dana's first row has no status; TPS lists everyone until its
     * date is set to AUGUST.
     */
    @Test(timeout = 30000)
    public void agingAndTpsListThePatientsOfTheTherapistAndDate() throws Exception {
        int patients = session.getPatients().size();
        PatientAgingReport aging = new PatientAgingReport(new ReportsPanel(null), session, io);
        active(aging, Lookup.YesNoBoth.BOTH);
        assertEquals(patients, search(aging).getRowCount());
        select(aging, "Therapist", session.getTherapists().get(1));
        JTable t = search(aging);
        assertEquals(1, t.getRowCount());
        assertEquals("Evans, Evan", cell(t, 0, "Therapist"));
        assertEquals("2024-06-30", cell(t, 0, "Discharged"));
        assertEquals("Signed", cell(t, 0, "Status"));
        select(aging, "Therapist", session.getTherapists().get(0));
        assertEquals("", cell(search(aging), 0, "Status"));

        TPSReport tps = new TPSReport(new ReportsPanel(null), session, io);
        assertEquals(patients, search(tps).getRowCount());
        tps._date.setDateTime(AUGUST);
        t = search(tps);
        assertEquals(patients - 1, t.getRowCount());
        assertFalse(column(t, "Patient").contains("Baker, Bob"));
    }

    @Test(timeout = 30000)
    public void eligibilityTellsCoveredFromLapsedPayors() throws Exception {
        // One more than the session holds, counting the Self Pay set sent in saveRecords.
        int sets = session.getPatientPayorSets().size() + 1;
        EligibilityReport r = new EligibilityReport(new ReportsPanel(null), session, io);
        r._date.setDateTime(AUGUST);
        JComboBox type = (JComboBox) StandIn.field(r, "SearchType");
        // With no search type chosen the report finds nothing; index 0 lists every set and index 1
        // one fewer.
        assertEquals(0, search(r).getRowCount());
        type.setSelectedIndex(0);
        assertEquals(sets, search(r).getRowCount());
        type.setSelectedIndex(1);
        assertEquals(sets - 1, search(r).getRowCount());
        // Index 6 lists only Bob's lapsed Self Pay set, index 5 shows Medicare first, and index 3
        // leaves Bob out.
        type.setSelectedIndex(6);
        JTable t = search(r);
        assertEquals("Baker, Bob\n", column(t, "Patient"));
        assertEquals("Self Pay", cell(t, 0, "Payor"));
        type.setSelectedIndex(5);
        assertEquals("Medicare", cell(search(r), 0, "Payor"));
        type.setSelectedIndex(3);
        assertFalse(column(search(r), "Patient").contains("Baker, Bob"));
        type.setSelectedIndex(0);
        ((javax.swing.JTextField) StandIn.field(r, "PayorID")).setText("1EG4");
        // The payor ID field, set above, narrows index 0 back to Bob alone.
        assertEquals("Baker, Bob\n", column(search(r), "Patient"));
    }

    @Test(timeout = 30000)
    public void cdcListsTheTransactionsByTherapistPayorAndDate() throws Exception {
        CDCReport r = new CDCReport(new ReportsPanel(null), session, io);
        // with Dora's seeded one, Medicaid's with Dana in January
        assertEquals(3, search(r).getRowCount());
        select(r, "Therapist", session.getTherapists().get(1));
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Baker", cell(t, 0, "Last Name"));
        // getBogus clears the therapist filter so that only payor 200 narrows the list, Dunn
        // before Arnold; on 2024-05-15 nothing is listed.
        select(r, "Therapist", Therapist.getBogus());
        select(r, "Payor", session.getPayor(200));
        assertEquals("Dunn\nArnold\n", column(search(r), "Last Name"));
        r._date.setDateTime(new DateTime(2024, 5, 15, 0, 0));
        assertEquals(0, search(r).getRowCount());
    }

    @Test(timeout = 30000)
    public void cdcDateTheServerDoesNotTakeIsAnError() throws Exception {
        // A connection and session of its own, so logging out below leaves the shared session
        // usable by the other tests.
        MilanIO own = StandIn.io();
        final CDCReport r = new CDCReport(new ReportsPanel(null), StandIn.session(own), own);
        JTable t = search(r);
        for (int i = 0; i < t.getRowCount(); i++) if (cell(t, i, "Last Name").equals("Arnold")) t.setRowSelectionInterval(i, i);
        // view opens a dialog, so it is run later on the event thread while this thread waits for
        // the CDC # window.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { r.view(); }
        });
        final Window d = StandIn.window("CDC #");
        // invokeAndWait makes sure the new date is set before the session is logged out.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { StandIn.find(d, DateTimeEditor.class).setDateTime(new DateTime().minusDays(10)); }
        });
        // the session ends while the dialog is open
        own.logOut();
        StandIn.press(StandIn.button(d, "Close"));
        assertEquals("Error saving chart data.\n", StandIn.labels(StandIn.window("Error")));
        StandIn.closeAll();
    }

    /**
     * With ANY status both letters are listed; the first therapist shows only Dana's; External
     * shows Bob's final letter; a start date of 2024-05-15 keeps Bob's June letter, and Alice's
     * May draft falls before it, so DRAFT finds none.
     */
    @Test(timeout = 30000)
    public void lettersOfCollaborationBySourceStatusAndDate() throws Exception {
        LOCReport r = new LOCReport(new ReportsPanel(null), session, io);
        select(r, "Status", LetterOfCollab.LOCStatus.ANY);
        assertEquals(2, search(r).getRowCount());
        select(r, "Therapist", session.getTherapists().get(0));
        JTable t = search(r);
        assertEquals("Davis, Dana\n", column(t, "Therapist"));
        select(r, "Therapist", Therapist.getBogus());
        ((JComboBox) StandIn.field(r, "Source")).setSelectedItem("External");
        t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Baker, Bob", cell(t, 0, "Patient"));
        assertEquals("Final", cell(t, 0, "Status"));
        ((JComboBox) StandIn.field(r, "Source")).setSelectedItem("*ANY*");
        r._startDate.setDateTime(new DateTime(2024, 5, 15, 0, 0));
        assertEquals("Baker, Bob", cell(search(r), 0, "Patient"));
        select(r, "Status", LetterOfCollab.LOCStatus.DRAFT);
        assertEquals(0, search(r).getRowCount());
    }
}
