/*
 * Saves a one-item list through StandardFileManager into a temporary folder. A second manager with
 * the same login, password, server, port, name and folder then loads an equal list. A manager that
 * differs only in the password loads null instead of throwing.
 */
package dvns.milan.data.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The offline store: what is saved under a user's password loads again with it, and not with a
 * wrong one.
 */
public class OfflineStoreTest {
    @Test(timeout = 60000)
    public void savedDataLoadsOnlyWithItsPassword() throws Exception {
        String dir = Files.createTempDirectory("milan-offline").toString();
        StandardFileManager<ArrayList<String>> saver = new StandardFileManager<ArrayList<String>>("admin", "milan", "localhost", 8765, "Milan", dir);
        // The escrow key is set only on the saving manager, and the loading managers still read
        // the data without it.
        saver.setEscrowKey("escrowed-key");
        ArrayList<String> data = new ArrayList<String>();
        data.add("chart of Alice");
        saver.saveFile(data, null);

        assertEquals(data, new StandardFileManager<ArrayList<String>>("admin", "milan", "localhost", 8765, "Milan", dir).loadFile());
        assertNull(new StandardFileManager<ArrayList<String>>("admin", "wrong", "localhost", 8765, "Milan", dir).loadFile());
    }
}
