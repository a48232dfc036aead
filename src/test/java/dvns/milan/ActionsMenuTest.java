package dvns.milan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.InactivityTimer;

import java.awt.Window;
import java.security.Permission;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Actions menu's own items and the inactivity timer. The program ends itself with
 * System.exit, which a security manager here turns into a recorded status.
 */
public class ActionsMenuTest {
    private MilanApp _app;
    private final int[] _exit = {-1};
    private SecurityManager _old;

    @Before
    public void start() throws Exception {
        StandIn.start();
        _app = StandIn.app();
        _old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) {
                _exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void stop() {
        System.setSecurityManager(_old);
        InactivityTimer.getInstance().stop();
        for (Window w : Window.getWindows()) w.dispose();
        StandIn.stop();
    }

    private void awaitExit() throws Exception {
        for (int i = 0; i < 100 && _exit[0] < 0; i++) Thread.sleep(100);
    }

    @Test(timeout = 60000)
    public void exitEndsTheProgram() throws Exception {
        StandIn.clickMenu(_app, "Actions", "Exit");
        awaitExit();
        assertEquals(0, _exit[0]);
    }

    @Test(timeout = 60000)
    public void inactivityWarnsThenLogsOut() throws Exception {
        // The program's own warning and logout, two and three seconds after the last activity
        InactivityTimer.getInstance().start(60, 1, 3, _app.new TimerTick(), _app.new TimerWarn(), _app.new TimerExit());
        Window warning = StandIn.window("Warning");
        assertTrue(StandIn.labels(warning).startsWith("Click OK or you will be logged out"));
        awaitExit();
        assertEquals(3, _exit[0]);
    }

    @Test(timeout = 60000)
    public void editLoginStoresTheUser() throws Exception {
        StandIn.clickMenu(_app, "Actions", "Edit Login");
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
        for (int i = 0; i < 100 && !_app.getTitle().contains("Clerk, Carl"); i++) Thread.sleep(100);
        assertTrue(_app.getTitle(), _app.getTitle().contains(" : Sample Clinic : Clerk, Carl"));
    }
}
