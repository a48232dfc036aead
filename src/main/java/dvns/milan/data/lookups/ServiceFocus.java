/*
 * Loads the service focus list and keeps, for each entry, whether an ASI and a CAR are required.
 * load sends the request, processes the reply header, then reads records until a zero id, each
 * parsed by the constructor from the same stream, and returns them sorted by id and read-only.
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

public class ServiceFocus implements Id, Serializable {
    private int _id;
    private String _name;
    private String _APSCode;
    private String _codeName;
    private boolean _requiresASI;
    private boolean _requiresCAR;

    /**
     * Reads the APS code, name and short code name, then one byte each for whether the focus
     * needs an ASI and a CAR (1 is yes).
     */
    public ServiceFocus(int id, DataInput input) throws Exception {
        _id = id;
        _APSCode = input.readUTF();
        _name = input.readUTF();
        _codeName = input.readUTF();
        // Any byte other than 1, such as 0 or 2, reads as false.
        _requiresASI = input.readByte() == 1;
        _requiresCAR = input.readByte() == 1;
    }

    public int getId() {return _id;}
    public String getName() {return _name;}
    public String getAPSCode() {return _APSCode;}
    public String getCodeName() {return _codeName;}
    public boolean requiresASI() {return _requiresASI;}
    public boolean requiresCAR() {return _requiresCAR;}

    public String toString() {return _name;}

    /**
     * Equal by id alone; instanceof lets a subclass match too, and hashCode returns the id to stay
     * consistent.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ServiceFocus)) return false;
        return _id == ((ServiceFocus) obj)._id;
    }

    public int hashCode() {
        return _id;
    }

    public static List<ServiceFocus> load(HTTPComm comm) throws Exception {
        int API = 1;
        comm.getOutput("Milan_GetServiceFocus", API);
        DataInput i = comm.getInput();
        Transaction.processReturnHeader(i, API);
        List<ServiceFocus> items = new ArrayList<ServiceFocus>();
        int id;
        // A zero id ends the list, so no entry can have id 0.
        while ((id=i.readInt()) != 0) {
            items.add(new ServiceFocus(id, i));
        }
        Collections.sort(items, new IdUtils.OrderById());
        return Collections.unmodifiableList(items);
    }
}
