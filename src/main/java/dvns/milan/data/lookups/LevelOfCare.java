/*
 * Gets the level of care choices through CodedLookup.read, each entry made from its id, APS code
 * and name, and returns them sorted by id as a read-only list.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class LevelOfCare extends CodedLookup {
    public LevelOfCare(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<LevelOfCare> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetLevelOfCare", new Reader<LevelOfCare>() {
            public LevelOfCare read(int id, DataInput input) throws Exception { return new LevelOfCare(id, input); }
        }));
    }
}
