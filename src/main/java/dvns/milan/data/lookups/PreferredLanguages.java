/*
 * Loads preferred language choices via CodedLookup.read, each built from its id and the APS code
 * and name read from the stream, and returns them sorted by id, read-only. A second constructor
 * makes an entry from given values without a stream.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class PreferredLanguages extends CodedLookup {
    public PreferredLanguages(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public PreferredLanguages(int id, String APSCode, String name) {
        super(id, APSCode, name);
    }

    public static List<PreferredLanguages> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetPreferredLanguages", new Reader<PreferredLanguages>() {
            public PreferredLanguages read(int id, DataInput input) throws Exception { return new PreferredLanguages(id, input); }
        }));
    }
}
