/*
 * Loads marital status choices via CodedLookup.read: each record until a zero id becomes an entry
 * from its APS code and name, and the id-sorted result is returned read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class MaritalStatus extends CodedLookup {
    public MaritalStatus(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<MaritalStatus> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetMaritalStatus", new Reader<MaritalStatus>() {
            public MaritalStatus read(int id, DataInput input) throws Exception { return new MaritalStatus(id, input); }
        }));
    }
}
