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

/**
 * Admission and discharge transaction types; unlike the other lookups the APS code is a number.
 */
public class TransactionType implements Id, Serializable {
    private int _id;
    private String _name;
    private int _APSCode;

    public TransactionType(int id, DataInput input) throws Exception {
        _id = id;
        // The code is read as an int before the name, so this record differs from CodedLookup's
        // and cannot share its reader.
        _APSCode = input.readInt();
        _name = input.readUTF();
    }

    /**
     * Only getBogus uses this, to make the id 0 entry.
     */
    private TransactionType(int id, int APSCode, String name) {
        _id = id;
        _APSCode = APSCode;
        _name = name;
    }

    public int getId() {return _id;}
    public String getName() {return _name;}
    public int getAPSCode() {return _APSCode;}

    public String toString() {return _name;}

    /**
     * Id 0 stands for "not set"; PatientProgram rejects it as a discharge.
     */
    public static TransactionType getBogus() {
        // Each call makes a new object. Since equality is by id alone, it equals the entry that
        // load adds.
        return new TransactionType(0, 0, " *ANY*");
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof TransactionType)) return false;
        return _id == ((TransactionType) obj)._id;
    }

    public int hashCode() {
        return _id;
    }

    public static List<TransactionType> load(HTTPComm comm) throws Exception {
        int API = 1;
        comm.getOutput("Milan_GetTransactionType", API);
        DataInput i = comm.getInput();
        Transaction.processReturnHeader(i, API);
        List<TransactionType> items = new ArrayList<TransactionType>();
        int id;
        while ((id=i.readInt()) != 0) {
            items.add(new TransactionType(id, i));
        }
        // Id 0 is the "not set" discharge of an open program, which PatientProgram reads back.
        items.add(getBogus());
        // Sorting after the add puts id 0 ahead of every positive id.
        Collections.sort(items, new IdUtils.OrderById());
        return Collections.unmodifiableList(items);
    }
}
