/*
 * Runs the remittance, historical summary and detail, and notice reports against one session that
 * is logged in once for the whole class, checking row counts before and after each filter. login
 * starts StandIn and opens io and the session that every test shares, and stop ends StandIn after
 * the last test. Each test builds its report on a new ReportsPanel and narrows it with select,
 * field setters and date, calling search again after every change. Filters stay set between
 * searches, so each expected count depends on the steps before it.
 */
package dvns.milan.reports;

import static dvns.milan.reports.NoteReportsTest.cell;
import static dvns.milan.reports.NoteReportsTest.search;
import static dvns.milan.reports.NoteReportsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.gui.components.DateTimeEditor;
import dvns.milan.StandIn;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reports over what only the server makes, as the seed holds it: a remittance run for each
 * payor (Medicaid's in April, Medicare's in May), a historical data run for each region
 * (Northeast's in March with two patient rows, Central's in April with one) and a letter notice
 * for each patient (Alice's in June, Bob's in July).
 */
public class SeededReportsTest {
    static MilanIO io;
    static Session session;

    @BeforeClass
    public static void login() throws Exception {
        StandIn.start();
        io = StandIn.io();
        session = StandIn.session(io);
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    /**
     * Sets a date filter to midnight of the given day. The cast holds only for fields backed by a
     * DateTimeEditor, and month is 1-based, as in Joda's DateTime.
     */
    static void date(Container report, String label, int year, int month, int day) {
        ((DateTimeEditor) StandIn.field(report, label)).setDateTime(new DateTime(year, month, day, 0, 0));
    }

    @Test(timeout = 30000)
    public void remittanceRunsByPayorInvoiceAndDate() throws Exception {
        RAReport r = new RAReport(new ReportsPanel(null), session, io);
        // With no filter set, the runs of both payors are found.
        assertEquals(2, search(r).getRowCount());
        // The totals of both runs must appear among the report's labels; the labels are the assert
        // message, so a failure shows what was there.
        assertTrue(StandIn.labels(r), StandIn.labels(r).contains("320.0") && StandIn.labels(r).contains("200.0"));
        // Payor 101 keeps only the run with invoice INV1002.
        select(r, "Payor", session.getPayor(101));
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("INV1002", cell(t, 0, "Invoice"));
        ((JComboBox) StandIn.field(r, "Payor")).setSelectedIndex(0);
        ((JTextField) StandIn.field(r, "Invoice")).setText("INV1001");
        // After the payor combo goes back to its first entry and the invoice filter is set to
        // INV1001, the other run, Medicaid's, is found.
        assertEquals("Oklahoma Medicaid", cell(search(r), 0, "Payor"));
        // A start of May 1 excludes the April run, so the invoice filter and the date together
        // match nothing and the label reads "Results: 0".
        date(r, "Start", 2024, 5, 1);
        assertEquals(0, search(r).getRowCount());
        assertTrue(StandIn.labels(r).contains("Results: 0"));
    }

    @Test(timeout = 30000)
    public void historicalRunsByRegionAndDateAndTheirPatientRows() throws Exception {
        HistoricalDataSummaryReport summary = new HistoricalDataSummaryReport(new ReportsPanel(null), session, io);
        assertEquals(2, search(summary).getRowCount());
        // The second region keeps only its April run.
        select(summary, "Region", session.getRegions().get(1));
        JTable t = search(summary);
        assertEquals(1, t.getRowCount());
        assertEquals("2024-04-30", cell(t, 0, "Report Date"));
        // The first region's only run is in March, so a start of April 1 leaves none.
        select(summary, "Region", session.getRegions().get(0));
        date(summary, "Start", 2024, 4, 1);
        assertEquals(0, search(summary).getRowCount());

        HistoricalDataDetailedReport detail = new HistoricalDataDetailedReport(new ReportsPanel(null), session, io);
        // The detailed report counts patient rows, two from one run and one from the other.
        assertEquals(3, search(detail).getRowCount());
        select(detail, "Region", session.getRegions().get(1));
        t = search(detail);
        assertEquals(1, t.getRowCount());
        assertEquals("48", cell(t, 0, "Age"));
    }

    @Test(timeout = 30000)
    public void noticesByPatientAndDate() throws Exception {
        DMHNoteReport r = new DMHNoteReport(new ReportsPanel(null), session, io);
        assertEquals(2, search(r).getRowCount());
        select(r, "Patient", session.getPatients().get(0));
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertTrue(cell(t, 0, "NoteText").contains("LOT received"));
        // The patient filter stays set, so a start of July 1 drops that patient's June notice even
        // though a July notice exists for the other patient.
        date(r, "Start", 2024, 7, 1);
        assertEquals(0, search(r).getRowCount());
    }
}
