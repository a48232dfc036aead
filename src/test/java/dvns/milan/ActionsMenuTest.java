package dvns.milan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.InactivityTimer;

import java.awt.Window;
import java.security.Permission;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Actions menu's own items and the inactivity timer. The program ends itself with
 * System.exit, which a security manager here turns into a recorded status.
 */
public class ActionsMenuTest {
    private MilanApp _app;
    /**
     * This stays -1 until checkExit writes the exit status; the tests expect 0 or 3.
     */
    private final int[] _exit = {-1};
    private SecurityManager _old;

    @Before
    public void start() throws Exception {
        StandIn.start();
        _app = StandIn.app();
        _old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission means only checkExit changes what the program may do.
            public void checkPermission(Permission p) { }
            public void checkExit(int status) {
                _exit[0] = status;
                // The exception makes System.exit return to its caller instead of halting the JVM.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void stop() throws Exception {
        System.setSecurityManager(_old);
        // The timer is a singleton, so one left running could fire its logout during a later test.
        InactivityTimer.getInstance().stop();
        StandIn.closeAll();
        StandIn.stop();
    }

    private void awaitExit() throws Exception {
        // This polls for up to ten seconds (100 × 100 ms). On a timeout it returns quietly, and
        // the assertion that follows fails on -1.
        for (int i = 0; i < 100 && _exit[0] < 0; i++) Thread.sleep(100);
    }

    @Test(timeout = 60000)
    public void exitEndsTheProgram() throws Exception {
        StandIn.clickMenu(_app, "Actions", "Exit");
        awaitExit();
        // Exit from the menu ends the program with status 0.
        assertEquals(0, _exit[0]);
    }

    @Test(timeout = 60000)
    public void inactivityWarnsThenLogsOut() throws Exception {
        // The program's own warning and logout, two and three seconds after the last activity
        InactivityTimer.getInstance().start(60, 1, 3, _app.new TimerTick(), _app.new TimerWarn(), _app.new TimerExit());
        // The warning has to appear before the logout, which then ends the program with status 3.
        Window warning = StandIn.window("Warning");
        assertTrue(StandIn.labels(warning).startsWith("Click OK or you will be logged out"));
        awaitExit();
        assertEquals(3, _exit[0]);
    }

    @Test(timeout = 60000)
    public void editLoginStoresTheUser() throws Exception {
        StandIn.clickMenu(_app, "Actions", "Edit Login");
        // The new phone number is read back from a fresh session, which proves that it reached the
        // server and not just the form.
        Window d = StandIn.window("Edit User: Admin, Ada");
        ((JTextComponent) StandIn.field(d, "Phone")).setText("918-555-0199");
        AdminMenuTest.ok(d);
        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        assertEquals("918-555-0199", session.getUser().getPhone());
    }

    @Test(timeout = 60000)
    public void loginAgainOpensTheSessionOfTheNewUser() throws Exception {
        StandIn.clickMenu(_app, "Actions", "Login Again");
        Window login = StandIn.window("Login");
        StandIn.find(login, JTextField.class).setText("clerk");
        StandIn.find(login, JPasswordField.class).setText("clerk");
        StandIn.press(StandIn.button(login, "Login"));
        // The title changes only once the new user's session has loaded, so this waits up to ten
        // seconds for it.
        for (int i = 0; i < 100 && !_app.getTitle().contains("Clerk, Carl"); i++) Thread.sleep(100);
        assertTrue(_app.getTitle(), _app.getTitle().contains(" : Sample Clinic : Clerk, Carl"));
    }

    @Test(timeout = 60000)
    public void loginAgainWithAWrongPasswordLeavesNoneOfTheOldUsersMenus() throws Exception {
        StandIn.clickMenu(_app, "Actions", "Login Again");
        Window login = StandIn.window("Login");
        StandIn.find(login, JTextField.class).setText("clerk");
        StandIn.find(login, JPasswordField.class).setText("wrong");
        StandIn.press(StandIn.button(login, "Login"));
        StandIn.press(StandIn.button(StandIn.window("Error"), "OK"));
        String menus = "";
        // This joins the menu texts with "|". Only Actions and Help may remain, meaning the failed
        // login removed the menus of the user before it.
        for (int i = 0; i < _app.getJMenuBar().getMenuCount(); i++) menus += _app.getJMenuBar().getMenu(i).getText() + "|";
        assertEquals("Actions|Help|", menus);
        assertTrue(_app.getTitle(), !_app.getTitle().contains("Admin, Ada"));
    }

    /** Presses the button of the window on the event thread and waits for the window it opens. */
    private static Window answer(Window w, String button, String next) throws Exception {
        StandIn.press(StandIn.button(w, button));
        return StandIn.window(next);
    }

    /**
     * This reads row 0 of the named column. getColumnIndex throws if no column has that header,
     * and a null value reads as "null".
     */
    private static String cell(JTable t, String column) {
        return String.valueOf(t.getValueAt(0, t.getColumnModel().getColumnIndex(column)));
    }

    @Test(timeout = 60000)
    public void patientInvoicesPostsTheCashNotesAndTakesPayment() throws Exception {
        // A signed note of 50 minutes for the cash-pay patient, its units left to the server as the note
        // dialog leaves them: three of its service's 15-minute units, as the note counts them, at half
        // the retail rate of 25.00
        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        Patient cora = null;
        // The patient with id 3 is the cash-pay one; if it is missing, cora stays null and the
        // chart load fails.
        for (Patient p : session.getPatients()) if (p.getId() == 3) cora = p;
        ServiceSequence seq = new ServiceSequence(null, 3000, 3000, null, 1, "", "Seen.", new DateTime().minusDays(1), null,
                ServiceSequence.Status.SIGNED, session.getTherapists().get(0), session.getFacilities().get(0),
                session.getCodeGroups().get(0), ServiceSequence.Progress.NOCHANGE, null, null, null, true, true,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null);
        assertTrue(new Service(session.getChart(io, cora, false), seq).send(io, session).isEmpty());

        StandIn.clickMenu(_app, "Actions", "Patient Invoices");
        final Window d = StandIn.window("Patient Invoices");
        // This confirms the post and then waits for the dialog that reports the result.
        Window posted = answer(answer(d, "Post Invoices", "Confirm Post Invoices"), "Yes", "Invoices Posted");
        assertEquals("1 invoice(s) posted.", StandIn.labels(posted).trim());
        StandIn.press(StandIn.button(posted, "OK"));
        JTable t = StandIn.find(d, JTable.class);
        // The table fills after the post, so this waits up to five seconds for a row.
        for (int i = 0; i < 50 && t.getRowCount() == 0; i++) Thread.sleep(100);
        assertEquals("Carter, Cora", cell(t, "Patient"));
        // Three units at half of 25.00 give 3 × 12.50 = 37.5.
        assertEquals("37.5", cell(t, "Due"));

        // The selected row is the invoice that Post Payment pays.
        t.setRowSelectionInterval(0, 0);
        Window pay = answer(d, "Post Payment", "Post Payment");
        StandIn.find(pay, JTextField.class).setText("37.50");
        StandIn.press(StandIn.button(pay, "OK"));
        // Paid in full, it leaves the unpaid list and shows its payment in the whole list
        for (int i = 0; i < 50 && t.getRowCount() > 0; i++) Thread.sleep(100);
        assertEquals(0, t.getRowCount());
        // invokeAndWait runs the filter change and the Search on the event thread, and returns
        // only after both have run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JComboBox) StandIn.field(d, "Unpaid Only")).setSelectedItem(Lookup.YesNo.NO);
                StandIn.button(d, "Search").doClick();
            }
        });
        assertEquals("37.5", cell(t, "Paid"));
    }
}
