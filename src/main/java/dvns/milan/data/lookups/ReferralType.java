/*
 * Loads referral type choices via CodedLookup.read, each built from its id and the APS code and
 * name that follow, sorted by id and returned read-only. The second constructor builds an entry
 * from given values.
 */
package dvns.milan.data.lookups;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.util.Collections;
import java.util.List;

public class ReferralType extends CodedLookup {
    public ReferralType(int id, DataInput input) throws Exception {
        super(id, input);
    }

    public ReferralType(int id, String APSCode, String name) {
        super(id, APSCode, name);
    }

    public static List<ReferralType> load(HTTPComm comm) throws Exception {
        return Collections.unmodifiableList(read(comm, "Milan_GetReferralType", new Reader<ReferralType>() {
            public ReferralType read(int id, DataInput input) throws Exception { return new ReferralType(id, input); }
        }));
    }
}
