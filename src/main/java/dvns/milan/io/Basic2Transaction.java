package dvns.milan.io;

import dvns.milan.data.Basic2;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Basic2Transaction extends Transaction
{
    /**
     * The patient's CDC records, ordered by id; each record's fields follow its id in the order
     * Basic2.send writes them after the patient id.
     */
    public static List<Basic2> get(int patientId, HTTPComm comm, Session session) throws Exception
    {
        log("CMH_GetBasic2", 1);
        DataOutput out = comm.getOutput("CMH_GetBasic2", 1);
        out.writeInt(patientId);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<Basic2> list = new ArrayList<Basic2>();
        int id;
        // A zero id ends the list. Basic2 must read exactly its own fields, or the next id is read
        // from the middle of a record.
        while ((id = in.readInt()) != 0)
            list.add(new Basic2(session, id, in));
        // Sorted here, so the server's order does not matter.
        Collections.sort(list, new IdUtils.OrderById());
        return list;
    }
}
