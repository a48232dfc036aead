/*
 * Exercises login and the server's counting of failed attempts through MilanIO. MilanServer is
 * restarted from the seed file for each test, so counts and lockouts never carry over between
 * tests. io() builds a new MilanIO on each call. The tests check the loaded session, the attempt
 * counts reported by exceptions and by MilanIO, the lockout, and that a saved patient comes back
 * on a later login.
 */
package dvns.milan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dvns.data.Gender;
import dvns.data.VBitSet;
import dvns.milan.data.APSName;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.BadUserNamePasswordException;
import dvns.util.DateUtils;
import dvns.util.LockoutException;

import milanserver.MilanServer;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Logs in through the program's own MilanIO against the server stand-in, started afresh on a
 * free port for each test.
 */
public class LoginTest {
    private int _port;

    @Before
    public void start() throws Exception {
        // Given port 0, start answers the port it actually listens on, and every MilanIO here
        // connects to it.
        _port = MilanServer.start(0, "stubs/milan-server/seed.txt");
    }

    @After
    public void stop() {
        MilanServer.stop();
    }

    private MilanIO io() throws Exception {
        return new MilanIO("127.0.0.1", _port, new ClientKey(), null, true);
    }

    @Test
    public void loginLoadsTheSeededSession() throws Exception {
        MilanIO io = io();
        Session session = io.getSession("admin", "milan", null);
        assertEquals("admin", session.getUser().getLogin());
        assertEquals(1, session.getUser().getClient().getId());
        assertTrue(session.hasPerm(Session.Perm.ADMIN));
        assertTrue(session.hasPerm(Session.Perm.LOCKUSAGE));
        assertEquals(5, session.getPatients().size());
        assertFalse(session.getFacilities().isEmpty());
        assertFalse(session.getTherapists().isEmpty());
        // A login with no failed attempts before it reports 0.
        assertEquals(0, io.getAttempts());
        io.logOut();

        Session clerk = io().getSession("clerk", "clerk", null);
        assertFalse(clerk.hasPerm(Session.Perm.ADMIN));
    }

    @Test
    public void wrongPasswordCountsAttempts() throws Exception {
        // Every attempt uses a new MilanIO, yet the count still rises to 2. The count is therefore
        // held by the server for the login name, not by the client.
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                io().getSession("admin", "wrong", null);
                fail("a wrong password logged in");
            } catch (BadUserNamePasswordException e) {
                assertEquals(attempt, e.getAttempts());
            }
        }
        MilanIO io = io();
        assertNotNull(io.getSession("admin", "milan", null));
        // The successful login still reports the two failures that came before it.
        assertEquals(2, io.getAttempts());
    }

    @Test
    public void repeatedFailuresLockTheAccount() throws Exception {
        MilanIO io = io();
        io.setUserPass("clerk", "wrong");
        // This makes MAX_ATTEMPTS - 1 failures, each counted; with a limit of 5 that is four
        // failures, and the next attempt locks the account.
        for (int attempt = 1; attempt < MilanServer.MAX_ATTEMPTS; attempt++) {
            try {
                io.canComm();
                fail("a wrong password logged in");
            } catch (BadUserNamePasswordException e) {
                assertEquals(attempt, e.getAttempts());
            }
        }
        // The failure that reaches the limit throws LockoutException, and after that even the
        // right password is refused.
        for (String password : new String[] {"wrong", "clerk"}) {
            io.setUserPass("clerk", password);
            try {
                io.canComm();
                fail("a locked account logged in");
            } catch (LockoutException e) {
                // locked, even with the right password
            }
        }
    }

    @Test
    public void savedPatientComesBackOnTheNextLogin() throws Exception {
        MilanIO io = io();
        Session session = io.getSession("admin", "milan", null);
        LocalDate dob = new LocalDate(1990, 3, 4);
        Patient patient = new Patient(0, new APSName("Carol", "", "Cole", "", APSName.Suffix.values()[0]),
                "R0003", "333445555", "", "", "", Gender.values()[1], dob, DateUtils.LOCALTIMEBEGINS,
                DateUtils.LOCALTIMEENDS, DateUtils.LOCALTIMEBEGINS, session.getUser().getClient(),
                Patient.Warning.NONE, Patient.FullChart.REQUIRED, null, 0, new VBitSet(0, Patient.Flags.LABELS.length), true);
        patient.send(io.getComm());
        // The patient was built with id 0, so a larger id shows that send filled in the id the
        // server gave.
        assertTrue(patient.getId() > 2);
        io.logOut();

        // A new MilanIO logs in again, so the patient must come from the server rather than from
        // the earlier session.
        Session next = io().getSession("admin", "milan", null);
        Patient back = null;
        for (Patient p : next.getPatients()) {
            if (p.getId() == patient.getId()) back = p;
        }
        assertNotNull(back);
        assertEquals("Cole", back.getLastName());
        assertEquals("Carol", back.getFirstName());
        assertEquals(dob, back.getDoB());
        assertEquals(Gender.values()[1], back.getGender());
        assertEquals("333445555", back.getSSN());
    }
}
