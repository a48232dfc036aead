/*
 * Gets the screen result choices through CodedLookup.read, each entry made from its id, APS code
 * and name, and returns them sorted by id as a read-only list.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class ScreenResult extends CodedLookup {
    public ScreenResult(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<ScreenResult> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetScreenResult", new Reader<ScreenResult>() {
            public ScreenResult read(int id, DataInput input) throws Exception { return new ScreenResult(id, input); }
        }));
    }
}
