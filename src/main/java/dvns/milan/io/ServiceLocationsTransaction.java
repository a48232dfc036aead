/*
 * Loads service locations for the current user's client, reading records until an id of 0. Each is
 * built with its facility type, state and time zone resolved through the Session, and the list is
 * then sorted by id.
 */
package dvns.milan.io;

import dvns.data.CustomTimeZone;
import dvns.milan.data.Lookup;
import dvns.milan.data.ServiceLocation;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class ServiceLocationsTransaction extends Transaction
{
	public static List<ServiceLocation> get(Session session, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_GetServiceLocations", 1);
		comm.getOutput("Milan_GetServiceLocations", 1);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		List<ServiceLocation> list = new ArrayList<ServiceLocation>();
		// The first id is read before the loop and each next one at its end, so the loop body only
		// ever sees a nonzero id.
		int id = in.readInt();

		List<State> states = session.getStates();
		
		while (id != 0) {
			int clientId = in.readInt();
			Lookup facilityType = session.getFacilityType(in.readInt());
			String addr1 = in.readUTF();
			String city = in.readUTF();
			String state = in.readUTF();
			String zipCode = in.readUTF();
			String phone = in.readUTF();
			String fax = in.readUTF();
			String name = in.readUTF();

			LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
			int timeZoneId = in.readInt();
			CustomTimeZone ctz = session.getTimeZoneById(timeZoneId);
			
			// The state code is matched exactly against the session's states; if several match the
			// last one wins, and no match leaves st null.
			State st = null;
			for (State s : states) {
				if (s.getCode().equals(state)) {
					st = s;
				}
			}
			
			// Every record must belong to the logged-in user's client; one mismatch aborts the
			// whole load and discards the records already read.
			if(clientId != session.getUser().getClient().getId())
			{
				throw new Exception("Error creating service location: client ID mismatch");
			}
			// The client object comes from the session user, whose id the check above has just
			// shown equals clientId.
			ServiceLocation facility =new ServiceLocation(id, session.getUser().getClient(), facilityType, name, addr1, city,
				st, zipCode, phone, fax, effective, expires, ctz, false);
			
			list.add(facility);
			id = in.readInt();
		}
		
		Collections.sort(list, new IdUtils.OrderById());
		return list;
	}
}
