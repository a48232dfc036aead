/*
 * Fetches all duration sets with a request that carries no parameters. Each row is an id followed
 * by its name, a zero id ends the answer, and the list is returned sorted by id.
 */
package dvns.milan.io;

import dvns.milan.data.DurationSet;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DurationSetsTransaction extends Transaction
{
    public static List<DurationSet> get(HTTPComm comm) throws Exception
    {
        log("Milan_GetDurationSets", 1);
        comm.getOutput("Milan_GetDurationSets", 1);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<DurationSet> list = new ArrayList<DurationSet>();
        int id;
        // The name is read right after the id, inside the constructor call, so it must directly
        // follow the id on the wire.
        while ((id = in.readInt()) != 0)
            list.add(new DurationSet(id, in.readUTF()));
        Collections.sort(list, new IdUtils.OrderById());
        return list;
    }
}
