/*
 * Saves two notes through Service.send once for the class, then drives each report panel the way a
 * user would. Each test picks combo values by their label, presses Search on the event thread and
 * reads the resulting JTable by column name. Every test shares one MilanIO and Session, so each
 * report sees the seeded note alongside the two saved here, which gives three rows wherever all
 * statuses are included. The payroll test posts two payrolls and sends a new revision, running
 * blocking dialogs on their own threads while the test finds and presses their buttons by window
 * title.
 */
package dvns.milan.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.gui.components.DateTimeEditor;
import dvns.milan.StandIn;
import dvns.milan.data.Chart;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.ReportStruct.ReportType;
import dvns.milan.editors.Payroll2;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.parser.Matrix;
import com.lowagie.text.pdf.parser.PdfContentStreamProcessor;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The note and payroll reports, as the Reports menu builds them, over two notes saved through
 * Service.send: Alice's with Dana on the 3rd, signed, and Bob's with Evan on the 4th, rejected,
 * an hour each, sent without units as the note dialog sends a new note, and the seeded note of
 * Dale's with Dana on the 6th, signed.
 */
public class NoteReportsTest {
    /**
     * Shared by every test and set once in saveNotes.
     */
    static MilanIO io;
    static Session session;

    /**
     * Order matters here: the session must exist before save runs, because save reads charts, code
     * groups and facilities from it.
     */
    @BeforeClass
    public static void saveNotes() throws Exception {
        StandIn.start();
        io = StandIn.io();
        session = StandIn.session(io);
        save(session.getPatients().get(0), session.getTherapists().get(0), 3, ServiceSequence.Status.SIGNED);
        save(session.getPatients().get(1), session.getTherapists().get(1), 4, ServiceSequence.Status.REJECTED);
    }

    /**
     * Ends what StandIn.start began, once after all tests.
     */
    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    /**
     * The setup fails unless send returns an empty collection, which the assertion takes as
     * success; the chart is fetched with false as its last argument.
     */
    static void save(Patient p, Therapist t, int day, ServiceSequence.Status status) throws Exception {
        assertTrue(new Service(session.getChart(io, p, false), note(t, day, status)).send(io, session).isEmpty());
    }

    /** A revision of an hour on the day of May 2024, with no units. */
    private static ServiceSequence note(Therapist t, int day, ServiceSequence.Status status) {
        // 3600 is an hour in seconds, which the detail report later shows as 60 minutes.
        Lookup group = session.getCodeGroups().get(0);
        return new ServiceSequence(null, 3600, 3600, null, 1, "", "Seen.", new DateTime(2024, 5, day, 10, 0),
                null, status, t, session.getFacilities().get(0), group,
                ServiceSequence.Progress.NOCHANGE, null, null, null, true, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null);
    }

    /** Presses Search on the event thread and gives the rows shown. */
    static JTable search(final Container report) throws Exception {
        // invokeAndWait makes the click's listener run on the event thread and finish before the
        // table is looked up.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { StandIn.button(report, "Search").doClick(); }
        });
        return StandIn.find(report, JTable.class);
    }

    /**
     * The item must be one the combo holds; a plain JComboBox ignores setSelectedItem for anything
     * else.
     */
    static void select(Container report, String label, Object item) {
        ((JComboBox) StandIn.field(report, label)).setSelectedItem(item);
    }

    /**
     * The column is found by its header, so the view's column order does not matter;
     * getColumnIndex throws IllegalArgumentException for an unknown name, and String.valueOf turns
     * a null cell into the text null.
     */
    static String cell(JTable t, int row, String column) {
        return String.valueOf(t.getValueAt(row, t.getColumnModel().getColumnIndex(column)));
    }

    @Test(timeout = 30000)
    public void detailListsTheNotesAndItsTherapistFilterDropsOne() throws Exception {
        // With Status ANY, all three notes show; the second therapist's filter then leaves only
        // the rejected note, and a start later than every note's date empties the table.
        ServiceDetailedReport r = new ServiceDetailedReport(new ReportsPanel(null), session, io, true);
        select(r, "Status", ServiceSequence.Status.ANY);
        JTable t = search(r);
        assertEquals(3, t.getRowCount());
        assertEquals("Results: 3", r._totalRows.getText());
        // The Status choice made above still holds, so the one row left is the second therapist's
        // rejected note.
        select(r, "Therapist", session.getTherapists().get(1));
        t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Baker, Bob", cell(t, 0, "Patient"));
        assertEquals("Rejected", cell(t, 0, "Status"));
        // The labels' text is the failure message, so a miss shows what the labels held.
        assertTrue(StandIn.labels(r), StandIn.labels(r).contains("60"));
        r._pStart.setDateTime(new DateTime(2024, 6, 1, 0, 0));
        assertEquals(0, search(r).getRowCount());
    }

    @Test(timeout = 30000)
    public void detailSortsByTheOrderAndFindsNotesByEntryDate() throws Exception {
        // The rows start in the report's default order, with the first patient's note first.
        ServiceDetailedReport r = new ServiceDetailedReport(new ReportsPanel(null), session, io, true);
        select(r, "Status", ServiceSequence.Status.ANY);
        JTable t = search(r);
        assertEquals("Arnold, Alice", cell(t, 0, "Patient"));
        ((JComboBox) StandIn.field(r, "Order")).setSelectedIndex(7);
        t = search(r);
        assertEquals("Rejected", cell(t, 0, "Status"));
        assertEquals("Signed", cell(t, 1, "Status"));
        // Today's midnight as the start excludes every note by service date. The two notes saved
        // in setup were entered today, so switching DateType to ENTERED brings them back, and the
        // seeded note stays out, giving two rows.
        r._pStart.setDateTime(new DateTime().withTimeAtStartOfDay());
        assertEquals(0, search(r).getRowCount());
        select(r, "DateType", Report.DateType.ENTERED);
        assertEquals(2, search(r).getRowCount());
    }

    @Test(timeout = 30000)
    public void summaryTotalsTheNotes() throws Exception {
        // One row per note with all statuses; filtering to the first patient leaves that patient's
        // single row.
        ServiceSummaryReport r = new ServiceSummaryReport(new ReportsPanel(null), session, io);
        select(r, "Status", ServiceSequence.Status.ANY);
        JTable t = search(r);
        assertEquals(3, t.getRowCount());
        assertTrue(StandIn.labels(r), StandIn.labels(r).contains("3.0"));
        select(r, "Patient", session.getPatients().get(0));
        assertEquals("Arnold, Alice", cell(search(r), 0, "Patient"));
        // Each search call reruns the query, so the count is read from a fresh table.
        assertEquals(1, search(r).getRowCount());
    }

    @Test(timeout = 30000)
    public void doubleBillFindsNoSecondNoteOnADay() throws Exception {
        // No patient has two notes on one day (days 3, 4 and 6), so the report is empty even
        // without filters.
        ServiceDoubleBillReport r = new ServiceDoubleBillReport(new ReportsPanel(null), session, io);
        assertEquals(0, search(r).getRowCount());
        assertEquals("Results: 0", r._totalRows.getText());
    }

    @Test(timeout = 30000)
    public void barcodesOfTheNotesByPatient() throws Exception {
        // No status is chosen here, and all three notes are listed; the patient filter then keeps
        // the second patient's one.
        BarcodeReport r = new BarcodeReport(new ReportsPanel(null), session, io);
        assertEquals(3, search(r).getRowCount());
        select(r, "Patient", session.getPatients().get(1));
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Baker, Bob", cell(t, 0, "Patient"));
    }

    @Test(timeout = 30000)
    public void rejectionListsTheRejectedNote() throws Exception {
        // Only the day-4 note is rejected, so one row shows; the first patient's note is signed,
        // so that filter gives none.
        ServiceRejectionReport r = new ServiceRejectionReport(new ReportsPanel(null), session, io);
        JTable t = search(r);
        assertEquals(1, t.getRowCount());
        assertEquals("Baker, Bob", cell(t, 0, "Patient"));
        select(r, "Patient", session.getPatients().get(0));
        assertEquals(0, search(r).getRowCount());
    }

    /** The detail's sixteen columns are wider than the page; each prints with its values. */
    @Test(timeout = 60000)
    public void printedDetailHoldsEveryColumn() throws Exception {
        // Builds the detail over every status, prints it to a PDF through the Print/Export path,
        // then checks the text and how far right any text reaches on page 1.
        ServiceDetailedReport r = new ServiceDetailedReport(new ReportsPanel(null), session, io, true);
        select(r, "Status", ServiceSequence.Status.ANY);
        search(r);
        // createTempFile reserves a unique name, and deleting it leaves the path unused for the
        // save to write to.
        File pdf = File.createTempFile("detail", ".pdf");
        pdf.delete();
        // Print/Export opens an options window, and its Report button leads to the Save PDF dialog
        // that ClaimReportsTest.saveAs fills in.
        StandIn.press(StandIn.button(r, "Print/Export"));
        StandIn.press(StandIn.button(StandIn.window("Print/Export Options"), "Report"));
        ClaimReportsTest.saveAs("Save PDF", pdf);
        PdfReader reader = new PdfReader(pdf.getPath());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // where each piece of text ends, across the page
        final float[] right = new float[1];
        // Each text run drawn on page 1 is visited. I31 of the end matrix is the horizontal
        // translation, so right[0] ends as the farthest x any text reaches.
        new PdfContentStreamProcessor() {
            public void displayText(String t, Matrix end) { right[0] = Math.max(right[0], end.get(Matrix.I31)); }
        }.processContent(reader.getPageContent(1), reader.getPageN(1).getAsDict(PdfName.RESOURCES));
        float width = reader.getPageSizeWithRotation(1).getWidth();
        reader.close();
        // These checks rely on the extractor writing neighbouring pieces of a line in page order,
        // separated by single spaces.
        assertTrue(text, text.contains("Minutes Units Paid Unpaid"));
        assertTrue(text, text.contains("60.00 4.00"));
        // The farthest text end must lie within the page width, so no column runs off the edge.
        assertTrue(right[0] + " > " + width, right[0] <= width);
    }

    /** Shows the new payroll through the date in a dialog of the title. */
    static Window newPayroll(final String title, LocalDate through) throws Exception {
        // printNew runs on its own thread, so the test thread stays free to find and drive the
        // dialog it opens.
        new Thread() {
            public void run() { new Payroll2(io, session).printNew(null, title); }
        }.start();
        Window d = StandIn.window(title);
        StandIn.find(d, DateTimeEditor.class).setDate(through);
        StandIn.press(StandIn.button(d, "Show"));
        // Polls up to about five seconds (50 × 100 ms) for Post to enable, which marks the rows as
        // loaded; the loop ends either way, and the caller's asserts catch a miss.
        for (int i = 0; i < 50 && !StandIn.button(d, "Post").isEnabled(); i++) Thread.sleep(100);
        return d;
    }

    /**
     * Post asks for confirmation, reports that the payroll was posted, then offers a PDF save,
     * which is cancelled; each window is awaited by its title in that order.
     */
    static void post(Window d) throws Exception {
        StandIn.press(StandIn.button(d, "Post"));
        StandIn.press(StandIn.button(StandIn.window("Confirm Post Payroll"), "Yes"));
        StandIn.press(StandIn.button(StandIn.window("Payroll Posted"), "OK"));
        StandIn.press(StandIn.button(StandIn.window("Save PDF"), "Cancel"));
    }

    /**
     * Dana's notes go to two payrolls, the second of which lists only its own, with its pay; the
     * first is posted through the date it was shown for, though the date is changed after Show. A
     * new revision of Alice's note leaves it in the first, with its pay for its four units.
     */
    @Test(timeout = 60000)
    public void aPayrollPaidFromItsPayScaleIsPostedOnceAndOpensItsOwnNotes() throws Exception {
        // Through day 5, two rows are due, the first at 25.0 over one working day, and the summary
        // label totals both.
        Window d = newPayroll("New Payroll", new LocalDate(2024, 5, 5));
        JTable due = StandIn.find(d, JTable.class);
        assertEquals(2, due.getRowCount());
        assertEquals("25.0", cell(due, 0, "Amount"));
        assertEquals("1", cell(due, 0, "WDays"));
        assertTrue(StandIn.labels(d), StandIn.labels(d).contains("Days: 2  Items: 2  Amount: 50.00"));
        // The date is moved to today after Show, and the post must still cover only what Show
        // loaded. The next payroll checks this by still finding one item due.
        StandIn.find(d, DateTimeEditor.class).setDate(new LocalDate());
        post(d);
        // Through today, one row with a single item remains, the note that the first post left
        // out.
        d = newPayroll("Next Payroll", new LocalDate());
        due = StandIn.find(d, JTable.class);
        assertEquals(1, due.getRowCount());
        assertEquals("1", cell(due, 0, "Items"));
        post(d);

        // Both reports are registered with the panel, so that Detailed on the payroll report can
        // hand the selected payroll to the detailed report.
        ReportsPanel rp = new ReportsPanel(null);
        HashMap<ReportType, Report> reports = new HashMap<ReportType, Report>();
        PayrollReport2 payroll = new PayrollReport2(rp, session, io);
        PayrollDetailedReport detail = new PayrollDetailedReport(rp, session, io);
        reports.put(ReportType.PAYROLL2, payroll);
        reports.put(ReportType.PAYROLLDETAILED, detail);
        rp.setPanel(reports);
        rp.runReport(ReportType.PAYROLL2, null);
        JTable t = search(payroll);
        // Three payroll rows in all; filtering to the first therapist leaves two, one per posted
        // payroll, since both payrolls hold that therapist's notes.
        assertEquals(3, t.getRowCount());
        select(payroll, "Therapist", session.getTherapists().get(0));
        t = search(payroll);
        assertEquals(2, t.getRowCount());
        // Row 1 is the later payroll. Searching the detail directly, before Detailed passes it the
        // selection, gives no rows.
        t.setRowSelectionInterval(1, 1);
        JTable notes = search(detail);
        assertEquals(0, notes.getRowCount());
        StandIn.press(StandIn.button(payroll, "Detailed"));
        // Polls up to about five seconds for the detail table to fill after Detailed.
        for (int i = 0; i < 50 && notes.getRowCount() == 0; i++) Thread.sleep(100);
        assertEquals(1, notes.getRowCount());
        assertEquals("Dunn, Dale", cell(notes, 0, "Patient"));
        assertEquals("60.0", cell(notes, 0, "PayDur"));
        assertEquals("4.0", cell(notes, 0, "PayUnits"));

        // The chart is loaded anew; the new revision is appended to a copy of the service's
        // existing sequences and sent under the same service id.
        Chart alice = new Chart(session, io.getComm(), session.getPatients().get(0), true);
        List<ServiceSequence> revisions = new ArrayList<ServiceSequence>(alice.getServices().get(0).getSequences());
        revisions.add(note(session.getTherapists().get(0), 3, ServiceSequence.Status.SIGNED));
        assertTrue(new Service(alice, alice.getServices().get(0).getId(), revisions).send(io, session).isEmpty());
        // The report is rerun, and t is still the table read earlier; row 0, the first payroll, is
        // selected.
        rp.runReport(ReportType.PAYROLL2, null);
        t.setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(payroll, "Detailed"));
        // The table keeps the previous payroll's patient until Detailed reloads it, so the loop
        // waits for that patient to change.
        for (int i = 0; i < 50 && cell(notes, 0, "Patient").startsWith("Dunn"); i++) Thread.sleep(100);
        assertEquals("Arnold, Alice", cell(notes, 0, "Patient"));
        // The revised note stays in the first payroll with 4.0 pay units, although the revision,
        // like the original, was sent without units.
        assertEquals("4.0", cell(notes, 0, "PayUnits"));
    }
}
