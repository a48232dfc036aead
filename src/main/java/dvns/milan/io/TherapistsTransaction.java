/*
 * Downloads the therapists of the logged-in user's client. It sends an empty Milan_GetTherapists
 * request and reads rows until a zero id. Each row is checked against the session user's client
 * and built into a Therapist, with region and pay scale looked up in the session. The list is
 * sorted by id before it is returned.
 */
package dvns.milan.io;

import dvns.data.Gender;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TherapistsTransaction extends Transaction
{
    /**
     * Reads each therapist in the order Therapist.send writes it. Region and pay scale are
     * resolved against the session, so those lists must be loaded first.
     */
    public static List<Therapist> get(Session session, HTTPComm comm) throws Exception
    {
        log("Milan_GetTherapists", 1);
        comm.getOutput("Milan_GetTherapists", 1);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<Therapist> list = new ArrayList<Therapist>();
        int id;
        while ((id = in.readInt()) != 0)
        {
            int clientId = in.readInt();
            int region = in.readInt();
            int payscale = in.readInt();
            // Gender codes start at one: code 1 is values()[0].
            Gender gender = Gender.values()[in.readInt() - 1];
            String first = in.readUTF();
            String middle = in.readUTF();
            String last = in.readUTF();
            String ssn = in.readUTF();
            // Dates are held as text until the row passes the client check, and only then go
            // through DateUtils.UTF2LocalDate.
            String dob = in.readUTF();
            String effective = in.readUTF();
            String expires = in.readUTF();
            // A single row for another client aborts the whole load with an exception, so the
            // caller never gets a partial list.
            if (clientId != session.getUser().getClient().getId())
                throw new Exception("Error creating therapist: client ID mismatch");
            list.add(new Therapist(id, session.getUser().getClient(), session.getRegion(region),
                    session.getPayscale2(payscale), first, middle, last, ssn, DateUtils.UTF2LocalDate(dob), gender,
                    DateUtils.UTF2LocalDate(effective), DateUtils.UTF2LocalDate(expires), false));
        }
        // Callers get id order whatever order the server sent the rows in.
        Collections.sort(list, new IdUtils.OrderById());
        return list;
    }
}
