package dvns.milan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dvns.milan.data.Notice;
import dvns.milan.editors.Charts;
import dvns.milan.editors.NoticePanel;
import dvns.milan.io.MilanIO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The program's start: the login dialog, the main window with its cockpit, and the notices, each
 * against a fresh server stand-in.
 */
public class MilanAppTest {
    /**
     * Each test gets its own server loaded from the seed, so a notice marked or purged in one test
     * is not seen by the next.
     */
    @Before
    public void start() throws Exception {
        StandIn.start();
    }

    @After
    public void stop() throws Exception {
        // Windows are disposed before the server stops, including dialogs a failed test left
        // showing. Otherwise a later StandIn.window lookup, which matches any showing window whose
        // title contains the text, could pick up a stale one.
        StandIn.closeAll();
        StandIn.stop();
    }

    /** The cells after the first of the table row below the container whose first cell is the item. */
    private static String row(Container container, String item) {
        // Searches depth first and returns the first matching table row. For a row whose item is
        // followed by the cells 1, "" and "", the result is "1|||". A null cell is appended as
        // "null".
        for (Component c : container.getComponents()) {
            if (c instanceof JTable) {
                JTable t = (JTable) c;
                for (int r = 0; r < t.getRowCount(); r++) {
                    if (!item.equals(t.getValueAt(r, 0))) continue;
                    String row = "";
                    for (int col = 1; col < t.getColumnCount(); col++) row += t.getValueAt(r, col) + "|";
                    return row;
                }
            } else if (c instanceof Container && row((Container) c, item) != null) {
                return row((Container) c, item);
            }
        }
        return null;
    }

    /** The notices a fresh login of the user lists, each with that user's status: "subject=status|". */
    private static String notices(String login, String password) throws Exception {
        String listed = "";
        // Each call opens a new session for the user, so the statuses are the ones the server
        // stores for that user, not the ones the open window shows.
        for (Notice n : StandIn.io().getSession(login, password, null).getNotices()) listed += n.getSubject() + "=" + n.getStatus() + "|";
        return listed;
    }

    /** The program's Notices tab with its one notice, the seeded Welcome, selected. */
    private static NoticePanel welcome(MilanApp app) {
        // Row 0 is selected on the assumption that the seed holds only the Welcome notice.
        NoticePanel notices = StandIn.find(app.getContentPane(), NoticePanel.class);
        StandIn.find(notices, JTable.class).setRowSelectionInterval(0, 0);
        return notices;
    }

    @Test(timeout = 60000)
    public void loginOpensTheCockpitOfTheSeed() throws Exception {
        MilanApp app = StandIn.app();
        // The title must contain the clinic and the logged-in user, and end with the view being
        // shown.
        assertTrue(app.getTitle(), app.getTitle().contains(" : Sample Clinic : Admin, Ada") && app.getTitle().endsWith(": Cockpit"));
        // The seed holds one billed claim and no notes or prior authorisations.
        assertEquals("1|||", row(app.getContentPane(), "Claims Billed"));
        assertEquals("0|||", row(app.getContentPane(), "Notes Draft"));
        // The three cells after PA Warnings each carry a label and a count, so this row reads
        // differently from the zero-count rows above it.
        assertEquals("NoTxPlan: 0|NoPartial: 0|Ineligible: 0|", row(app.getContentPane(), "PA Warnings"));
    }

    @Test(timeout = 60000)
    public void wrongPasswordShowsTheErrorAndTheLoginAgain() throws Exception {
        // A lock folder of its own, as StandIn.app() gives each program it starts
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("milan-lock").toString());
        // MilanApp is constructed on a thread of its own, leaving the test thread free to find and
        // answer the dialogs the failed login shows. The thread is a daemon so that, if it blocks,
        // it does not keep the JVM alive.
        Thread main = new Thread() {
            public void run() {
                new MilanApp("127.0.0.1", StandIn.port, "admin", "wrong", MilanMode.find(null), false, null);
            }
        };
        main.setDaemon(true);
        main.start();
        Window error = StandIn.window("Error");
        // StandIn.labels joins every label of the dialog, one per line, so only the start of the
        // message is checked.
        assertTrue(StandIn.labels(error), StandIn.labels(error).startsWith("Login credential error:"));
        StandIn.press(StandIn.button(error, "OK"));
        Window login = StandIn.window("Login");
        StandIn.find(login, JTextField.class).setText("admin");
        StandIn.find(login, JPasswordField.class).setText("milan");
        StandIn.press(StandIn.button(login, "Login"));
        // A notice of the one failed attempt follows the login.
        StandIn.press(StandIn.button(StandIn.window("Warning"), "OK"));
        // The main window is matched on part of its title, since the title also contains other
        // text.
        assertNotNull(StandIn.window(": Sample Clinic : Admin, Ada"));
    }

    @Test(timeout = 60000)
    public void aPostedNoticeCanBeRead() throws Exception {
        MilanApp app = StandIn.app();
        NoticePanel notices = StandIn.find(app.getContentPane(), NoticePanel.class);
        // press queues the click rather than waiting for it, because New opens a modal dialog that
        // would otherwise block this thread.
        StandIn.press(StandIn.button(notices, "New"));
        JDialog d = (JDialog) StandIn.window("New Notice");
        ((JTextComponent) StandIn.field(d.getContentPane(), "Subject")).setText("Closed Friday");
        StandIn.find(d, JTextArea.class).setText("The office is closed on Friday.");
        StandIn.press(StandIn.button(d, "OK"));

        JTable table = StandIn.find(notices, JTable.class);
        // Waits up to five seconds (50 × 100 ms) until the table has a second row beside the
        // seeded Welcome.
        for (int i = 0; i < 50 && table.getRowCount() < 2; i++) Thread.sleep(100);
        for (int r = 0; r < table.getRowCount(); r++) {
            // Each row paints its status as the Notices tab shows it
            table.prepareRenderer(table.getCellRenderer(r, 0), r, 0);
            for (int c = 0; c < table.getColumnCount(); c++) {
                // The row is selected if any of its cells holds the subject, so the test does not
                // depend on which column the subject is in.
                if ("Closed Friday".equals(String.valueOf(table.getValueAt(r, c)))) table.setRowSelectionInterval(r, r);
            }
        }
        StandIn.press(StandIn.button(notices, "View"));
        JDialog view = (JDialog) StandIn.window("Closed Friday");
        assertEquals("The office is closed on Friday.", StandIn.find(view, JTextArea.class).getText());
        StandIn.press(StandIn.button(view, "Close"));
        // Waits up to five seconds for the view to close, so the stored status is read only after
        // the dialog is gone.
        for (int i = 0; i < 50 && view.isShowing(); i++) Thread.sleep(100);

        Notice stored = null;
        MilanIO io = StandIn.io();
        // The last notice with the subject wins. If none has it, stored stays null and the
        // assertion below fails with a NullPointerException.
        for (Notice n : Notice.load(StandIn.session(io), io.getComm())) if ("Closed Friday".equals(n.getSubject())) stored = n;
        assertEquals(Notice.Status.READ, stored.getStatus());
    }

    @Test(timeout = 60000)
    public void eachUserMarksANoticeForThemselves() throws Exception {
        // Charts.click waits until the event thread has handled the press, so the mark is done
        // before the statuses are read.
        Charts.click(StandIn.button(welcome(StandIn.app()), "Mark Deleted"));
        assertEquals("Welcome=Deleted|", notices("admin", "milan"));
        // Marking Deleted affects only the admin, so the clerk's status of the same notice stays
        // Read.
        assertEquals("Welcome=Read|", notices("clerk", "clerk"));
    }

    @Test(timeout = 60000)
    public void anEditedNoticeIsNewAgainForEveryUser() throws Exception {
        // Edit is pressed without waiting, because the confirmation and the editing dialog it
        // opens are modal. They are then answered in order: first the confirmation, then OK in the
        // Welcome dialog.
        StandIn.press(StandIn.button(welcome(StandIn.app()), "Edit"));
        Charts.answer("Really Update Notices?", "Yes");
        Charts.answer("Welcome", "OK");
        assertEquals("Welcome=Unread|", notices("clerk", "clerk"));
    }

    @Test(timeout = 60000)
    public void aPurgedNoticeIsListedToNobody() throws Exception {
        StandIn.press(StandIn.button(welcome(StandIn.app()), "Purge"));
        Charts.answer("Really Purge Notices?", "Yes");
        // After a purge neither user lists any notice, so both strings are empty.
        assertEquals("", notices("admin", "milan"));
        assertEquals("", notices("clerk", "clerk"));
    }
}
