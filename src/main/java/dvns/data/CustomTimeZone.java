package dvns.data;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * A time zone the server knows by id: its canonical (tz database) name and the name shown to the
 * user. Two zones are equal when their ids are.
 */
public class CustomTimeZone implements Id, Serializable {
    private int _id;
    private String _canonicalName;
    private String _displayName;

    public CustomTimeZone(int id, String canonicalName, String displayName) {
        _id = id;
        _canonicalName = canonicalName;
        _displayName = displayName;
    }

    public int getId() {
        return _id;
    }

    public String getCanonicalName() {
        return _canonicalName;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public DateTimeZone getZone() {
        // The zone is built from the canonical name on every call. Joda's forID throws
        // IllegalArgumentException for a name its tz data does not know.
        return DateTimeZone.forID(_canonicalName);
    }

    public String toString() {
        return _displayName;
    }

    public boolean equals(Object obj) {
        // Only the id counts, so two zones with one id but different names are equal; hashCode
        // follows the same rule.
        return (obj instanceof CustomTimeZone) && ((CustomTimeZone) obj)._id == _id;
    }

    public int hashCode() {
        return _id;
    }

    /**
     * Milan_GetTimeZones, version 1: the answer is a list of id, canonical name, display name,
     * ended by a zero id.
     */
    public static List<CustomTimeZone> load(HTTPComm comm) throws Exception {
        final int version = 1;
        Transaction.log("Milan_GetTimeZones", version);
        comm.getOutput("Milan_GetTimeZones", version);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, version);
        List<CustomTimeZone> zones = new ArrayList<CustomTimeZone>();
        int id;
        // A zero id ends the list, so no zone can have id 0. A 0 in a Query date cell likewise
        // means this computer's zone.
        while ((id = in.readInt()) != 0) {
            // On the wire the canonical name comes before the display name, and the reads must
            // keep that order.
            String canonicalName = in.readUTF();
            zones.add(new CustomTimeZone(id, canonicalName, in.readUTF()));
        }
        // Callers get a list they cannot change.
        return Collections.unmodifiableList(zones);
    }
}
