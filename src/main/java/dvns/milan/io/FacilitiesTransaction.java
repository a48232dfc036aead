/*
 * Downloads all facilities in one request. Each one is built from a fixed sequence of six ints and
 * ten strings, its numeric references are resolved through the session, and the list is returned
 * sorted by id.
 */
package dvns.milan.io;

import dvns.milan.data.Facility;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FacilitiesTransaction extends Transaction
{
    /**
     * Reads each facility in the order Facility.send writes it. Type, region, contact user and
     * time zone are resolved against the session, so those lists must be loaded first.
     */
    public static List<Facility> get(Session session, HTTPComm comm) throws Exception
    {
        log("Milan_GetFacilities", 1);
        comm.getOutput("Milan_GetFacilities", 1);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<Facility> list = new ArrayList<Facility>();
        int id;
        // Zero ends the list, so a facility row cannot carry id 0.
        while ((id = in.readInt()) != 0)
        {
            // The client id is read only for the check below; the facility itself gets the
            // session's client object.
            int clientId = in.readInt();
            int type = in.readInt();
            int region = in.readInt();
            int user = in.readInt();
            int timeZone = in.readInt();
            String addr1 = in.readUTF();
            String addr2 = in.readUTF();
            String city = in.readUTF();
            String state = in.readUTF();
            String zip = in.readUTF();
            String phone = in.readUTF();
            String fax = in.readUTF();
            String name = in.readUTF();
            String effective = in.readUTF();
            String expires = in.readUTF();
            // Every facility must belong to the logged-in user's client.
            if (clientId != session.getUser().getClient().getId())
                throw new Exception("Error creating facility: client ID mismatch");
            // The contact is looked up by id through getUser(user), unlike the no-argument
            // getUser, which gives the logged-in user. A zero or unknown id gives whatever the
            // session lookups return for it.
            list.add(new Facility(id, session.getUser().getClient(), session.getFacilityType(type),
                    session.getRegion(region), session.getUser(user), name, addr1, addr2, city, state, zip, phone, fax,
                    DateUtils.UTF2LocalDate(effective), DateUtils.UTF2LocalDate(expires),
                    session.getTimeZoneById(timeZone), false));
        }
        Collections.sort(list, new IdUtils.OrderById());
        return list;
    }
}
