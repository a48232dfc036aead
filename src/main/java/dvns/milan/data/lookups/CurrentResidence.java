/*
 * Loads the current residence choices through CodedLookup.read, whose reader builds each entry
 * from its id and the APS code and name that follow, then returns the id-sorted list read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class CurrentResidence extends CodedLookup {
    public CurrentResidence(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<CurrentResidence> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetCurrentResidence", new Reader<CurrentResidence>() {
            public CurrentResidence read(int id, DataInput input) throws Exception { return new CurrentResidence(id, input); }
        }));
    }
}
