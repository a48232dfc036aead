/*
 * Fetches the presenting problem choices through CodedLookup.read, building each entry from its id
 * plus APS code and name, and hands back the id-ordered list as read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class PresentingProblem extends CodedLookup {
    public PresentingProblem(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<PresentingProblem> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetPresentingProblem", new Reader<PresentingProblem>() {
            public PresentingProblem read(int id, DataInput input) throws Exception { return new PresentingProblem(id, input); }
        }));
    }
}
