/*
 * Requests a client's ASI records from the server by client id and turns the reply into a list
 * sorted by id. After the reply header, each record starts with a nonzero id, and the ASI
 * constructor reads the rest of that record from the same stream.
 */
package dvns.milan.io;

import dvns.milan.data.ASI;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class ASITransaction
    extends Transaction
{
    /**
     * Fetches the ASI records of a client, ordered by id.
     */
    public static List<ASI> get(int clientId
                                , HTTPComm comm
                                , Session session
                                )
        throws Exception
    {
        //send request
        DataOutput output = comm.getOutput("CMH_GetASI", 1);

        output.writeInt(clientId);

        //process report
        DataInput input = comm.getInput();
        processReturnHeader(input, 1);

        List result = new ArrayList();

        int id;

        // a zero id ends the list
        while ((id = input.readInt()) != 0)
        {
            ASI item = new ASI(session, id, input);

            result.add(item);
        }

        Collections.sort(result, new IdUtils.OrderById());

        return result;
    }

}
