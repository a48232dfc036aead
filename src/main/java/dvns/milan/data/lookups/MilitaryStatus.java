/*
 * Loads military status choices via CodedLookup.read: each record until a zero id becomes an entry
 * from its APS code and name, and the id-sorted result is returned read-only.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class MilitaryStatus extends CodedLookup {
    public MilitaryStatus(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public static List<MilitaryStatus> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetMilitaryStatus", new Reader<MilitaryStatus>() {
            public MilitaryStatus read(int id, DataInput input) throws Exception { return new MilitaryStatus(id, input); }
        }));
    }
}
