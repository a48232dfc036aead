/*
 * Loads every code-payor row in one request with no parameters. Each row of ids and date strings
 * becomes a CodePayor, and the list comes back sorted by id.
 */
package dvns.milan.io;

import dvns.milan.data.CodePayor;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodePayorsTransaction extends Transaction
{
    /**
     * Payors and rate sets are resolved against the session, so both must be loaded first; a rate
     * set id of 0 gives none.
     */
    public static List<CodePayor> get(Session session, HTTPComm comm) throws Exception
    {
        log("Milan_GetCodePayors", 1);
        comm.getOutput("Milan_GetCodePayors", 1);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<CodePayor> list = new ArrayList<CodePayor>();
        int id;
        // A zero id ends the answer. After the id, each row is read in a fixed order: code, payor,
        // service, rate set, then two date strings.
        while ((id = in.readInt()) != 0)
        {
            int code = in.readInt();
            int payor = in.readInt();
            int txService = in.readInt();
            int rateSet = in.readInt();
            String effective = in.readUTF();
            String expires = in.readUTF();
            // code and txService stay raw ints, while payor and rate set are looked up in the
            // session and passed on as objects.
            list.add(new CodePayor(id, code, session.getPayor(payor), txService, session.getRateSet(rateSet),
                    DateUtils.UTF2LocalDate(effective), DateUtils.UTF2LocalDate(expires)));
        }
        // Rows may arrive in any order; sorting gives callers a stable order by id.
        Collections.sort(list, new IdUtils.OrderById());
        return list;
    }
}
