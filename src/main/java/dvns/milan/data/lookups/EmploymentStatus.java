/*
 * Loads employment status choices via CodedLookup.read: every record until a zero id becomes an
 * entry from its APS code and name, and the id-sorted result is returned read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class EmploymentStatus extends CodedLookup {
    public EmploymentStatus(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<EmploymentStatus> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetEmploymentStatus", new Reader<EmploymentStatus>() {
            public EmploymentStatus read(int id, DataInput input) throws Exception { return new EmploymentStatus(id, input); }
        }));
    }
}
