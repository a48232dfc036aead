/*
 * Reads the disability choices with CodedLookup.read; each record after its nonzero id gives APS
 * code then name, and the sorted list is wrapped read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class Disability extends CodedLookup {
    public Disability(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<Disability> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetDisability", new Reader<Disability>() {
            public Disability read(int id, DataInput input) throws Exception { return new Disability(id, input); }
        }));
    }
}
