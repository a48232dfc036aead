/*
 * Reads the incarceration status choices with CodedLookup.read; each record after its nonzero id
 * yields APS code then name, and the list, sorted by id, is wrapped read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class IncarcerationStatus extends CodedLookup {
    public IncarcerationStatus(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<IncarcerationStatus> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetIncarcerationStatus", new Reader<IncarcerationStatus>() {
            public IncarcerationStatus read(int id, DataInput input) throws Exception { return new IncarcerationStatus(id, input); }
        }));
    }
}
