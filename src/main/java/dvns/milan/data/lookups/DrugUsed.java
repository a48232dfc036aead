package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class DrugUsed extends CodedLookup {
    public DrugUsed(int id, DataInput input) throws Exception {
        super(id, input);
    }

    /**
     * For entries made in code, like the "None" that load adds.
     */
    public DrugUsed(int id, String APSCode, String name) {
        super(id, APSCode, name);
    }

    /**
     * Id 0 is then added as "None", the "no drug" choice that the CDC's drug rows start at.
     */
    public static List<DrugUsed> load(HTTPComm comm) throws Exception {
        List<DrugUsed> items = read(comm, "Milan_GetDrugUsed", new Reader<DrugUsed>() {
            public DrugUsed read(int id, DataInput input) throws Exception { return new DrugUsed(id, input); }
        });
        // Inserted after the sort, so it always sits first. The server list cannot hold id 0,
        // since 0 ends it.
        items.add(0, new DrugUsed(0, "", "None"));
        return Collections.unmodifiableList(items);
    }
}
