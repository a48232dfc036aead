package dvns.milan.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.milan.MilanApp;
import dvns.milan.StandIn;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.Patient;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A double click on a report's row opens that row's record (its chart, its dialog or the report
 * that details it) in the Reports view of the program logged in as the seeded user: over the
 * seeded claims, historical data and notices, and, saved as the other report tests save them, a
 * signed note of Alice's and a rejected one of Bob's beside the seeded one of Dale's, a prior
 * authorisation and a letter of collaboration of Alice's and a CDC of Bob's.
 */
public class DoubleClickTest {
    static MilanApp app;

    @BeforeClass
    public static void saveRecords() throws Exception {
        StandIn.start();
        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        // The other tests' helpers read their own static io and session, and those classes'
        // @BeforeClass methods do not run here.
        NoteReportsTest.io = AuthReportsTest.io = PatientReportsTest.io = io;
        NoteReportsTest.session = AuthReportsTest.session = PatientReportsTest.session = session;
        // The seed lists Alice before Bob and Dana before Evan.
        Patient alice = session.getPatients().get(0), bob = session.getPatients().get(1);
        Therapist dana = session.getTherapists().get(0), evan = session.getTherapists().get(1);
        NoteReportsTest.save(alice, dana, 3, ServiceSequence.Status.SIGNED);
        NoteReportsTest.save(bob, evan, 4, ServiceSequence.Status.REJECTED);
        // The letter belongs to the prior authorisation that the save returns.
        PatientReportsTest.loc(AuthReportsTest.save(alice, dana, 12, 10), true, LetterOfCollab.LOCStatus.DRAFT, 5, 1, "");
        PatientReportsTest.cdc(bob, evan, 101, 6);
        app = StandIn.app();
    }

    @AfterClass
    public static void stop() {
        // The window goes before the server it talks to.
        app.dispose();
        StandIn.stop();
    }

    /** Shows the report from the Reports menu, searches and answers the report. */
    static Container report(String name) throws Exception {
        StandIn.clickMenu(app, "Reports", name);
        ReportsPanel rp = null;
        // The menu's work can end after clickMenu returns. The view counts as shown once its
        // label, at component 0, names the report and the report sits at component 1. The wait
        // lasts up to 5 s.
        for (int i = 0; i < 50 && !(rp != null && rp.getComponentCount() > 1 && name.equals(((JLabel) rp.getComponent(0)).getText())); i++) {
            Thread.sleep(100);
            if (app.getContentPane() instanceof ReportsPanel) rp = (ReportsPanel) app.getContentPane();
        }
        final Container r = (Container) rp.getComponent(1);
        SwingUtilities.invokeAndWait(new Runnable() {
            // Search runs on the event thread, and this waits for it to end.
            public void run() { StandIn.button(r, "Search").doClick(); }
        });
        return r;
    }

    /** Double-clicks the row of the report's table later on the event thread. */
    static void doubleClick(Container report, final int row) {
        final JTable t = StandIn.find(report, JTable.class);
        // invokeLater, because the click can open a modal dialog that would hold an invokeAndWait
        // until the dialog closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                t.setRowSelectionInterval(row, row);
                // One pixel inside the cell of column 0, so the click lands on the selected row.
                java.awt.Rectangle cell = t.getCellRect(row, 0, true);
                // A click count of 2 is what makes it a double click. Only MOUSE_CLICKED is sent,
                // with no press or release.
                t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** The texts the window shows once it opens, and closes it. */
    static String close(String title) throws Exception {
        final Window w = StandIn.window(title);
        // Gives the window time to fill its labels after it first shows.
        Thread.sleep(300);
        String text = StandIn.labels((Container) w);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { w.dispose(); }
        });
        return text;
    }

    /** The row whose column starts with the text. */
    static int row(Container report, String column, String text) {
        JTable t = StandIn.find(report, JTable.class);
        // Names show as "Last, First", so the surname prefix is enough, and the first match wins.
        for (int i = 0; i < t.getRowCount(); i++) if (NoteReportsTest.cell(t, i, column).startsWith(text)) return i;
        throw new AssertionError("no row " + text + " in " + column);
    }

    /** Waits for the main window's title to hold the text. */
    static void titled(String text) throws Exception {
        // Waits up to 5 s.
        for (int i = 0; i < 50 && !app.getTitle().contains(text); i++) Thread.sleep(100);
        assertTrue(app.getTitle(), app.getTitle().contains(text));
    }

    /** Waits for the Reports view to show the report with the rows. */
    static void drilledTo(String name, int rows) throws Exception {
        for (int i = 0; i < 50; i++) {
            ReportsPanel rp = (ReportsPanel) app.getContentPane();
            // The row count also waits for the drilled report to finish its search.
            if (name.equals(((JLabel) rp.getComponent(0)).getText()) && StandIn.find(rp, JTable.class).getRowCount() == rows) return;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + name + " with " + rows + " rows");
    }

    @Test(timeout = 120000)
    public void aDoubleClickOpensTheRecordOfTheRow() throws Exception {
        Container r = report("NoteBarCode");
        doubleClick(r, row(r, "Patient", "Baker"));
        titled("Chart : Baker, B.");
        r = report("PriorAuth");
        doubleClick(r, row(r, "Patient", "Arnold"));
        titled("Chart : Arnold, A.");

        r = report("NoteSummary");
        // ANY also lets in Bob's rejected note.
        NoteReportsTest.select(r, "Status", ServiceSequence.Status.ANY);
        NoteReportsTest.search(r);
        doubleClick(r, 0);
        drilledTo("NoteDetail", 3);
        r = report("HistoricalSummary");
        doubleClick(r, row(r, "Region", "Northeast"));
        drilledTo("HistoricalDetailed", 2);

        r = report("NoteDetail");
        doubleClick(r, row(r, "Patient", "Arnold"));
        assertTrue(close("Progress Note").contains("Patient: Arnold, Alice"));
        r = report("NoteReject");
        // Bob's is the only rejected note, so it is row 0.
        doubleClick(r, 0);
        assertTrue(close("Progress Note").contains("Patient: Baker, Bob"));
        r = report("ClaimDetail");
        doubleClick(r, row(r, "Patient", "Baker"));
        assertTrue(((JTextField) StandIn.field(StandIn.window("Claim"), "Patient")).getText().startsWith("Baker"));
        close("Claim");
        r = report("ClaimItemDetail");
        doubleClick(r, row(r, "Patient", "Arnold"));
        assertTrue(close("Claim Item").contains("Arnold, Alice"));
        r = report("ClaimItemResult");
        // Only Bob's final item has a result, so it is row 0.
        doubleClick(r, 0);
        assertTrue(close("Details").contains("Paid less coinsurance"));
        r = report("DMHNotices");
        doubleClick(r, row(r, "Patient", "Baker"));
        assertTrue(close("LOT/LOC Notification").contains("LOC accepted"));
        r = report("Patient");
        doubleClick(r, row(r, "Name", "Baker"));
        close("Baker, Bob");
        r = report("CDC");
        doubleClick(r, row(r, "Last Name", "Baker"));
        assertEquals("Baker, Bob", ((JTextField) StandIn.field(StandIn.window("CDC #"), "Patient")).getText());
        close("CDC #");
        r = report("LetterOfCollab");
        doubleClick(r, row(r, "Patient", "Arnold"));
        assertTrue(close("Letter of Collaboration").contains("PA5"));
    }
}
