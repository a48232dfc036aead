/*
 * Fetches the drug method list through CodedLookup.read, building each entry from its id plus APS
 * code and name, and hands back the id-ordered list as read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class DrugMethod extends CodedLookup {
    public DrugMethod(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<DrugMethod> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetDrugMethod", new Reader<DrugMethod>() {
            public DrugMethod read(int id, DataInput input) throws Exception { return new DrugMethod(id, input); }
        }));
    }
}
