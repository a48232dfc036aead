package dvns.milan.io;

import dvns.milan.data.ACL;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

public class ACLTransaction extends Transaction
{
    /**
     * Fetches the link rows of several ACL types in one request. The answer holds one list per
     * requested type, in request order; each row starts with a flag of 1 and a 0 ends the list,
     * since item A may legitimately be any value.
     */
    public static List<List<ACL>> get(List<ACL.ACLType> types, HTTPComm comm) throws Exception
    {
        log("Milan_GetACLs", 1);
        DataOutput out = comm.getOutput("Milan_GetACLs", 1);
        // The request is the type count, then each type id in the order the answer lists come
        // back.
        out.writeInt(types.size());
        for (ACL.ACLType type : types)
            out.writeInt(type.getType());

        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        // result.get(i) holds the rows of types.get(i). Rows stay in server order and are not
        // sorted.
        List<List<ACL>> result = new ArrayList<List<ACL>>(types.size());
        for (ACL.ACLType type : types)
        {
            List<ACL> list = new ArrayList<ACL>();
            // Any flag other than 1 ends the type's list, not only 0. A wrong field count here
            // shifts every later list.
            while (in.readInt() == 1)
            {
                int itemA = in.readInt();
                int itemB = in.readInt();
                int itemC = in.readInt();
                String effective = in.readUTF();
                String expires = in.readUTF();
                String label = in.readUTF();
                list.add(new ACL(type, itemA, itemB, itemC, DateUtils.UTF2LocalDate(effective),
                        DateUtils.UTF2LocalDate(expires), label, false));
            }
            result.add(list);
        }
        return result;
    }
}
