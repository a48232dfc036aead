/*
 * Checks the claim and billing report panels against seeded claims only, so the class writes no
 * fixtures and opens one StandIn and session for all its tests. Each test builds a report over a
 * new ReportsPanel, runs it with search, narrows it with select and compares row counts, cell text
 * and total labels. The export test drives Print/Export through its options window and a save
 * chooser, using saveAs to wait for the file. It then checks the CSV, the unchanged file after the
 * overwrite question is dismissed, and the PDF header.
 */
package dvns.milan.reports;

import static dvns.milan.reports.NoteReportsTest.cell;
import static dvns.milan.reports.NoteReportsTest.search;
import static dvns.milan.reports.NoteReportsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.milan.StandIn;
import dvns.milan.data.Claim;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The claim and billing reports over the claims of the seed (the billing run that makes them is
 * the server's): Alice's billed item of 120.00 due with Dana, Bob's final item paid 80.00 of
 * 100.00 with Evan, which has the payor's result.
 */
public class ClaimReportsTest {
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

    @Test(timeout = 30000)
    public void claimItemDetailTotalsPaidAndDueAndItsPatientFilterDropsOne() throws Exception {
        ClaimItemDetailedReport r = new ClaimItemDetailedReport(new ReportsPanel(null), session, io);
        assertEquals(2, search(r).getRowCount());
        String totals = StandIn.labels(r);
        // The totals hold 80.0 paid, 120.0 due and 20.0, which is 100.00 less the 80.00 paid.
        assertTrue(totals, totals.contains("80.0") && totals.contains("120.0") && totals.contains("20.0"));
        select(r, "Patient", session.getPatients().get(1));
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Final", cell(t, 0, "Status"));
        // Neither seeded item has the DEFUNCT status, so the table empties and the count label
        // reads 0.
        select(r, "Status", Claim.ClaimStatus.DEFUNCT);
        assertEquals(0, search(r).getRowCount());
        assertEquals("Results: 0", r._totalRows.getText());
    }

    @Test(timeout = 30000)
    public void summariesGroupTheItemsAndClaims() throws Exception {
        ClaimItemSummaryReport items = new ClaimItemSummaryReport(new ReportsPanel(null), session, io);
        // Each summary starts with two rows, and its filter (therapist, BILLED status or patient)
        // leaves one.
        assertEquals(2, search(items).getRowCount());
        select(items, "Therapist", session.getTherapists().get(0));
        assertEquals(1, search(items).getRowCount());

        ClaimSummaryReport claims = new ClaimSummaryReport(new ReportsPanel(null), session, io);
        assertEquals(2, search(claims).getRowCount());
        select(claims, "Status", Claim.ClaimStatus.BILLED);
        assertEquals(1, search(claims).getRowCount());

        ClaimDetailedReport detail = new ClaimDetailedReport(new ReportsPanel(null), session, io);
        assertEquals(2, search(detail).getRowCount());
        select(detail, "Patient", session.getPatients().get(0));
        assertEquals("Arnold, Alice", cell(search(detail), 0, "Patient"));
    }

    @Test(timeout = 30000)
    public void agingPutsWhatIsDueInItsAge() throws Exception {
        ClaimItemAgingReport r = new ClaimItemAgingReport(new ReportsPanel(null), session, io);
        JTable t = search(r);
        assertEquals(2, t.getRowCount());
        select(r, "Patient", session.getPatients().get(0));
        t = search(r);
        assertEquals(1, t.getRowCount());
        // Only the first patient's item is still due, so its aging row totals the full 120.0.
        assertEquals("120.0", cell(t, 0, "Total"));
    }

    @Test(timeout = 30000)
    public void resultsOfTheFinalItem() throws Exception {
        ClaimItemResultReport r = new ClaimItemResultReport(new ReportsPanel(null), session, io);
        JTable t = search(r);
        // Only the final item has a payor result, so the table has one row. The OP button hides
        // it, PAY brings it back and a BILLED filter empties it again.
        assertEquals(1, t.getRowCount());
        assertEquals("Baker, Bob", cell(t, 0, "Patient"));
        assertEquals("80.0", cell(t, 0, "Amount"));
        StandIn.button(r, "OP").setSelected(true);
        assertEquals(0, search(r).getRowCount());
        StandIn.button(r, "PAY").setSelected(true);
        assertEquals(1, search(r).getRowCount());
        select(r, "Status", Claim.ClaimStatus.BILLED);
        assertEquals(0, search(r).getRowCount());
    }

    @Test(timeout = 30000)
    public void billingListsTheBatchesByPayor() throws Exception {
        BillingReport r = new BillingReport(new ReportsPanel(null), session, io);
        assertEquals(2, search(r).getRowCount());
        // Payor 200 narrows the two batches to one.
        select(r, "Payor", session.getPayor(200));
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Oklahoma Medicaid", cell(t, 0, "Payor"));
    }

    /** Picks the file in the save dialog whose title holds the text. */
    static void saveAs(String title, final File file) throws Exception {
        final JFileChooser chooser = StandIn.find(StandIn.window(title), JFileChooser.class);
        // invokeLater, not invokeAndWait, keeps the test thread free in case approval opens a
        // modal question such as Confirm Overwrite.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        // Polls for up to about 10 s for the file and then pauses 300 ms. If the file already
        // exists, the poll ends at once, so callers must wait for any follow-up window themselves.
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(100);
        Thread.sleep(300);
    }

    @Test(timeout = 60000)
    public void printExportWritesTheRowsAsCsvAndAsAPrintedReport() throws Exception {
        ClaimItemDetailedReport r = new ClaimItemDetailedReport(new ReportsPanel(null), session, io);
        search(r);
        File dir = Files.createTempDirectory("milan-reports").toFile();
        File csv = new File(dir, "items.csv");
        StandIn.press(StandIn.button(r, "Print/Export"));
        StandIn.press(StandIn.button(StandIn.window("Print/Export Options"), "Export"));
        saveAs("Export to File", csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus the two item rows gives 3 lines.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("Patient"));
        assertTrue(lines.get(1) + lines.get(2), (lines.get(1) + lines.get(2)).contains("Baker, Bob"));
        // Closing the overwrite question keeps the file as it was
        Files.write(csv.toPath(), "kept\n".getBytes());
        StandIn.press(StandIn.button(r, "Print/Export"));
        StandIn.press(StandIn.button(StandIn.window("Print/Export Options"), "Export"));
        saveAs("Export to File", csv);
        Window confirm = StandIn.window("Confirm Overwrite");
        // Posting WINDOW_CLOSING through the system event queue closes the question's window
        // without pressing any of its buttons.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(confirm, WindowEvent.WINDOW_CLOSING));
        for (int i = 0; i < 50 && confirm.isShowing(); i++) Thread.sleep(100);
        // Flushes the event queue so any handling after the close has run before the file is read.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        assertEquals("[kept]", Files.readAllLines(csv.toPath()).toString());

        File pdf = new File(dir, "items.pdf");
        StandIn.press(StandIn.button(r, "Print/Export"));
        StandIn.press(StandIn.button(StandIn.window("Print/Export Options"), "Report"));
        saveAs("Save PDF", pdf);
        // The first four bytes of a PDF file are "%PDF".
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));
    }
}
