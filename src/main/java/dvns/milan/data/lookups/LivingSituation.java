/*
 * Gets the living situation choices through CodedLookup.read, each entry made from its id, APS
 * code and name, and returns them sorted by id as a read-only list.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class LivingSituation extends CodedLookup {
    public LivingSituation(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<LivingSituation> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetLivingSituation", new Reader<LivingSituation>() {
            public LivingSituation read(int id, DataInput input) throws Exception { return new LivingSituation(id, input); }
        }));
    }
}
