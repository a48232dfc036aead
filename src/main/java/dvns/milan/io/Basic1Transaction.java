package dvns.milan.io;

import dvns.milan.data.Basic1;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Basic1Transaction extends Transaction
{
    /**
     * The patient's Basic1 records, ordered by id; each record's fields follow its id in the
     * order the Basic1 stream constructor reads them.
     */
    public static List<Basic1> get(Session session, Patient patient, HTTPComm comm) throws Exception
    {
        log("CMH_GetBasic1", 1);
        DataOutput out = comm.getOutput("CMH_GetBasic1", 1);
        out.writeInt(patient.getId());
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<Basic1> list = new ArrayList<Basic1>();
        int id;
        // A zero id ends the list, so a record with id 0 cannot be returned. The Basic1
        // constructor must consume the whole record before the next id is read.
        while ((id = in.readInt()) != 0)
            list.add(new Basic1(session, id, in));
        // Sorted here, so the server's order does not matter.
        Collections.sort(list, new IdUtils.OrderById());
        return list;
    }
}
