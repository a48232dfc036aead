/*
 * Fetches the drug frequency list through CodedLookup.read, building each entry from its id plus
 * APS code and name, and hands back the id-ordered list as read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class DrugFreq extends CodedLookup {
    public DrugFreq(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<DrugFreq> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetDrugFreq", new Reader<DrugFreq>() {
            public DrugFreq read(int id, DataInput input) throws Exception { return new DrugFreq(id, input); }
        }));
    }
}
