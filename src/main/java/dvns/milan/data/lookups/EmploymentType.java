/*
 * Loads employment type choices via CodedLookup.read: every record until a zero id becomes an
 * entry from its APS code and name, and the id-sorted result is returned read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class EmploymentType extends CodedLookup {
    public EmploymentType(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<EmploymentType> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetEmploymentType", new Reader<EmploymentType>() {
            public EmploymentType read(int id, DataInput input) throws Exception { return new EmploymentType(id, input); }
        }));
    }
}
