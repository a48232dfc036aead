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
 * A lookup list entry with an id, an APS code and a name, loaded from the server in the manner of
 * Pregnant. Each list is a subclass of its own, so entries of different lists never compare equal.
 */
public abstract class CodedLookup implements Id, Serializable {
    private int _id;
    private String _name;
    private String _APSCode;

    /**
     * Reads the APS code before the name; this order must match the response layout.
     */
    protected CodedLookup(int id, DataInput input) throws Exception {
        _id = id;
        _APSCode = input.readUTF();
        _name = input.readUTF();
    }

    /**
     * For entries made in code rather than read from the server, such as DrugUsed's "None".
     */
    protected CodedLookup(int id, String APSCode, String name) {
        _id = id;
        _APSCode = APSCode;
        _name = name;
    }

    public int getId() {return _id;}
    public String getName() {return _name;}
    public String getAPSCode() {return _APSCode;}

    public String toString() {return _name;}

    /**
     * Identity is by list and id alone; name and code are ignored. hashCode is the id to match.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != getClass()) return false;
        return _id == ((CodedLookup) obj)._id;
    }

    /**
     * Entries of different lists may share an id and so a hash, yet never compare equal.
     */
    public int hashCode() {
        return _id;
    }

    /** Makes one entry of a list from its id and the rest of its record. */
    protected interface Reader<T> {
        T read(int id, DataInput input) throws Exception;
    }

    /**
     * Sends the transaction and reads its entries until a zero id, so 0 can never be a real
     * entry; the result is sorted by id (the caller may add to it before making it read-only).
     */
    protected static <T extends CodedLookup> List<T> read(HTTPComm comm, String transaction, Reader<T> reader) throws Exception {
        // Every list read through here uses version 1 of its transaction.
        int API = 1;
        comm.getOutput(transaction, API);
        DataInput i = comm.getInput();
        Transaction.processReturnHeader(i, API);
        List<T> items = new ArrayList<T>();
        int id;
        while ((id=i.readInt()) != 0) {
            // The reader must consume exactly one record after the id, or the next readInt reads
            // misaligned data.
            items.add(reader.read(id, i));
        }
        Collections.sort(items, new IdUtils.OrderById());
        // The list is left modifiable; each load makes it read-only itself.
        return items;
    }
}
