/*
 * Read-only lookup entries with an id, a code and a name. load fetches them from
 * Milan_GetPregnant, reads records until an id of 0, sorts them by id and returns an unmodifiable
 * list.
 */
package dvns.milan.data.lookups;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Pregnant implements Id, Serializable {
    private int _id;
    private String _name;
    private String _APSCode;

    /**
     * Reads the code before the name, matching the order the server writes after each id.
     */
    public Pregnant(int id, DataInput input) throws Exception {
        _id = id;
        _APSCode = input.readUTF();
        _name = input.readUTF();
    }
    
    public Pregnant(int id, String APSCode, String name) {
        _id = id;
        _APSCode = APSCode;
        _name = name;
    }

    public int getId() {return _id;}
    public String getName() {return _name;}
    public String getAPSCode() {return _APSCode;}
    
    public String toString() {return _name;}
    
    /**
     * Identity is by id alone; name and code are ignored. hashCode is based on the id to match.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (!(obj instanceof Pregnant)) return false;
        Pregnant t = (Pregnant) obj;
        if (_id != t._id) return false;
        return true;
    }

    public int hashCode() {
        return _id;
    }
    
    public static List<Pregnant> load(HTTPComm comm) throws Exception {
        int API = 1;
        comm.getOutput("Milan_GetPregnant", API);
        DataInput i = comm.getInput();
        Transaction.processReturnHeader(i, API);
        List<Pregnant> items = new ArrayList<Pregnant>();
        int id;
        // A zero id ends the stream, so no entry can have id 0.
        while ((id=i.readInt()) != 0) {
            items.add(new Pregnant(id, i));
        }
        // Sorted by id whatever order the server sent.
        Collections.sort(items, new IdUtils.OrderById());
        return Collections.unmodifiableList(items);
    }
}
