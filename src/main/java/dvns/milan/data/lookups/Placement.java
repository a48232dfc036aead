/*
 * Reads the placement choices with CodedLookup.read; each record after its nonzero id yields APS
 * code then name, and the id-sorted list is wrapped read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class Placement extends CodedLookup {
    public Placement(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<Placement> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetPlacement", new Reader<Placement>() {
            public Placement read(int id, DataInput input) throws Exception { return new Placement(id, input); }
        }));
    }
}
