package dvns.milan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dvns.milan.data.Session;
import dvns.milan.data.storage.StandardFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Actions > Go Offline stores the session in the offline file, under the user's password, and
 * leaves the program working offline.
 */
public class GoOfflineTest {
    @Before
    public void start() throws Exception {
        StandIn.start();
    }

    @After
    public void stop() throws Exception {
        StandIn.closeAll();
        StandIn.stop();
    }

    @Test(timeout = 120000)
    public void goingOfflineStoresTheSession() throws Exception {
        MilanApp app = StandIn.app();
        StandIn.clickMenu(app, "Actions", "Go Offline");
        StandardFileManager<Session> files = new StandardFileManager<Session>("admin", "milan", "127.0.0.1", StandIn.port, "Milan", StandIn.offlineDir.getPath());
        for (int i = 0; i < 100 && !files.isOffline(); i++) Thread.sleep(100);
        assertTrue(files.isOffline());
        Session saved = null;
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(100);
            saved = files.loadFile();
        }
        assertNotNull(saved);
        assertTrue(!saved.isOnline());
    }
}
