/*
 * Reads the legal status choices with CodedLookup.read; each record after its nonzero id yields
 * APS code then name, and the sorted list is wrapped read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class LegalStatus extends CodedLookup {
    public LegalStatus(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<LegalStatus> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetLegalStatus", new Reader<LegalStatus>() {
            public LegalStatus read(int id, DataInput input) throws Exception { return new LegalStatus(id, input); }
        }));
    }
}
