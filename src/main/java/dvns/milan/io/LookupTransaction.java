/*
 * Sends the number of types and each type's toString text, then reads the answer back type by
 * type. Each list is sorted by id on its own before it is added, so result index i always matches
 * types.get(i).
 */
package dvns.milan.io;

import dvns.milan.data.Lookup;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LookupTransaction extends Transaction
{
    /**
     * Fetches several lookup tables in one request. The answer holds one list per requested type,
     * in request order, each ended by a zero id.
     */
    public static List<List<Lookup>> get(List<Lookup.LookupType> types, HTTPComm comm) throws Exception
    {
        log("Milan_GetLookups", 1);
        DataOutput out = comm.getOutput("Milan_GetLookups", 1);
        out.writeInt(types.size());
        for (Lookup.LookupType type : types)
            out.writeUTF(type.toString());

        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<List<Lookup>> result = new ArrayList<List<Lookup>>(types.size());
        for (Lookup.LookupType type : types)
        {
            List<Lookup> list = new ArrayList<Lookup>();
            int id;
            while ((id = in.readInt()) != 0)
                list.add(new Lookup(type, id, in.readUTF(), false));
            // Sorting each list on its own keeps the rows of one type from mixing with the next.
            Collections.sort(list, new IdUtils.OrderById());
            result.add(list);
        }
        return result;
    }
}
