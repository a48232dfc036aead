/*
 * Reads the screen type choices with CodedLookup.read; each record after its nonzero id yields APS
 * code then name, and the sorted list is wrapped read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class ScreenType extends CodedLookup {
    public ScreenType(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<ScreenType> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetScreenType", new Reader<ScreenType>() {
            public ScreenType read(int id, DataInput input) throws Exception { return new ScreenType(id, input); }
        }));
    }
}
