package dvns.milan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Session;
import dvns.milan.data.storage.StandardFileManager;
import dvns.milan.editors.ChartPanel;
import dvns.milan.editors.Charts;
import dvns.milan.io.MilanIO;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.security.Permission;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Actions > Go Offline stores the session in the offline file, under the user's password, and
 * leaves the program working offline; what is saved offline reaches the server, once, when the
 * program next starts with the server up. The program ends itself with System.exit, which a
 * security manager here turns into a recorded status.
 */
public class GoOfflineTest {
    /**
     * Holds -1 until the program calls System.exit; the security manager below then stores the
     * exit status here.
     */
    private final int[] _exit = {-1};
    private SecurityManager _old;

    @Before
    public void start() throws Exception {
        StandIn.start();
        _old = System.getSecurityManager();
        // Every other permission is allowed, so only exits are caught. Throwing from checkExit
        // stops the JVM from ending, and the test carries on with the status recorded.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) {
                _exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void stop() throws Exception {
        // Puts back the manager that was there before, so later tests can end the JVM as usual.
        System.setSecurityManager(_old);
        StandIn.closeAll();
        StandIn.stop();
    }

    /** Whether the "Saving charts..." dialog of a save to the offline file closes within ten seconds. */
    private static boolean saved() throws Exception {
        // Polls 100 times at 100 ms, about ten seconds. It answers true as soon as no showing
        // dialog titled "Exiting" is left.
        for (int i = 0; i < 100; i++) {
            boolean showing = false;
            for (Window w : Window.getWindows()) showing |= w.isShowing() && w instanceof Dialog && "Exiting".equals(((Dialog) w).getTitle());
            if (!showing) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Waits for the program's offline menus; answers the user's offline file, which must be marked offline. */
    private static StandardFileManager<Session> offline(MilanApp app, String login, String password) throws Exception {
        // Waits up to ten seconds for the offline label. The assertion after it fails the test if
        // the label never appears.
        for (int i = 0; i < 100 && !StandIn.labels(app.getContentPane()).contains("You are offline"); i++) Thread.sleep(100);
        assertTrue(StandIn.labels(app.getContentPane()).contains("You are offline"));
        // Opens the offline folder that StandIn.app() gave the program, under the same login and
        // password, to read what the program wrote there.
        StandardFileManager<Session> files = new StandardFileManager<Session>(login, password, "127.0.0.1", StandIn.port, "Milan", StandIn.offlineDir.getPath());
        assertTrue(files.isOffline());
        return files;
    }

    @Test(timeout = 180000)
    public void workSavedOfflineReachesTheServerOnGoingOnline() throws Exception {
        MilanApp app = StandIn.app();
        StandIn.clickMenu(app, "Actions", "Go Offline");
        StandardFileManager<Session> files = offline(app, "admin", "milan");
        // The session stored in the offline file is itself marked as not online.
        assertFalse(files.loadFile().isOnline());

        // Offline: Bob's partial treatment plan, then a progress note, each saved; then Exit
        ChartPanel chart = Charts.open(app, 1);
        Container notes = Charts.tab(chart, "Notes");
        StandIn.press(StandIn.button(notes, "New"));
        Charts.enterPartialPlan("12 Elm St", "74103");
        Charts.click(StandIn.button(app.getContentPane(), "SAVE"));
        assertTrue(saved());

        StandIn.press(StandIn.button(notes, "New"));
        Window note = StandIn.window("Progress Note");
        Charts.pick(note, "Therapist", "Davis, Dana M");
        Charts.pick(note, "Facility", "Tulsa Main Office");
        Charts.pick(note, "Service", "Therapy");
        Charts.pick(note, "Setting", "Office");
        Charts.type(note, "Minutes", "45");
        Charts.type(note, "Field 1", "Sleep diary reviewed");
        Container form = ((JDialog) note).getContentPane();
        // The note's text area sits in the scroll pane second from the end of the form. A change
        // to the form's layout order moves it.
        JScrollPane text = (JScrollPane) form.getComponent(form.getComponentCount() - 2);
        ((JTextArea) text.getViewport().getView()).setText("Written offline.");
        Charts.click(StandIn.button(note, "OK"));
        Charts.click(StandIn.button(app.getContentPane(), "SAVE"));
        assertTrue(saved());
        StandIn.clickMenu(app, "Actions", "Exit");
        // Waits up to ten seconds for the security manager to record an exit.
        for (int i = 0; i < 100 && _exit[0] < 0; i++) Thread.sleep(100);
        // 0 is the status of a normal Exit; -1 here would mean the program never called
        // System.exit.
        assertEquals(0, _exit[0]);

        // Started again with the server up, the program's IO over the same offline file goes
        // online, uploads and ends
        _exit[0] = -1;
        // Uses the same offline file manager as above, so the next login finds the work saved
        // offline.
        final MilanIO io = new MilanIO("127.0.0.1", StandIn.port, new ClientKey(), files, false);
        // getSession runs on a thread of its own because it shows the modal dialogs answered
        // below. Any exception, including the SecurityException thrown in place of the exit, is
        // ignored; the recorded status is what gets checked.
        Thread online = new Thread() {
            public void run() {
                try {
                    io.getSession("admin", "milan", null);
                } catch (Exception e) {
                }
            }
        };
        online.start();
        Charts.answer("Go online?", "Yes");
        Charts.answer("Progress notes Uploaded", "OK");
        online.join();
        assertEquals(0, _exit[0]);
        // After the upload the offline file is no longer marked offline, so the same work is not
        // sent a second time.
        assertFalse(files.isOffline());

        // A separate online login reads what the server now holds.
        MilanIO check = StandIn.io();
        Session session = StandIn.session(check);
        Chart bob = new Chart(session, check.getComm(), session.getPatient(2), true);
        assertEquals(1, bob.getServices().size());
        assertEquals("Written offline.", bob.getServices().get(0).getCurrent().getNote());
        assertEquals("F32.9", bob.getDiagnoses().get(0).getCode1PA().getCode());
    }

    @Test(timeout = 90000)
    public void userWithNoCurrentPatientsGoesOffline() throws Exception {
        // No patient is assigned a therapist, so the user has no current patients
        MilanIO io = StandIn.io();
        // An empty therapist list for every patient leaves the user with no current patients.
        for (Patient p : StandIn.session(io).getPatients()) PatientTherapist.send(p.getId(), new ArrayList<PatientTherapist>(), io.getComm());
        MilanApp app = StandIn.app();
        StandIn.clickMenu(app, "Actions", "Go Offline");
        // With no current patients a "Chart Load Error" is shown, yet going offline still
        // completes.
        Charts.answer("Chart Load Error", "OK");
        offline(app, "admin", "milan");
    }

    @Test(timeout = 120000)
    public void userMadeWithNewUserGoesOffline() throws Exception {
        // Admin makes Gil with New User; Gil logs in, picks a password of his own in place of
        // the temporary one, is told of the notice new to him, and goes offline under it
        MilanApp app = StandIn.app();
        Window d = AdminMenuTest.newUser(app, "Gil", "Gray", "ggray", "ggray@example.com");
        AdminMenuTest.temporaryPassword(d, "secret123");
        AdminMenuTest.ok(d);
        StandIn.clickMenu(app, "Actions", "Login Again");
        Window login = StandIn.window("Login");
        StandIn.find(login, JTextField.class).setText("ggray");
        StandIn.find(login, JPasswordField.class).setText("secret123");
        StandIn.press(StandIn.button(login, "Login"));
        Window choose = StandIn.window("Select New Password");
        // The first radio button's text is the password offered; it becomes Gil's password and
        // opens his offline file below.
        JRadioButton chosen = StandIn.find(choose, JRadioButton.class);
        chosen.setSelected(true);
        Charts.click(StandIn.button(choose, "OK"));
        Charts.answer("Warning", "OK");
        StandIn.clickMenu(app, "Actions", "Go Offline");
        Charts.answer("Chart Load Error", "OK");
        assertTrue(offline(app, "ggray", chosen.getText()).loadFile() != null);
    }
}
