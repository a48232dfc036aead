/*
 * Loads the full setup of one client from the server in three requests: the client's own reply,
 * then its payscales, then its users. getClient parses enums, billing numbers, strings, bit sets,
 * two trailing ints, a facility list and a facility-login list from the first reply. Only after
 * that reply is consumed does it call getByClient and getProtoUsers on the same comm, and their
 * results become part of the Client. Each list in the replies ends with a zero id and is sorted by
 * id once read; the two helper methods return unmodifiable lists.
 */
package dvns.milan.io;

import dvns.data.VBitSet;
import dvns.milan.data.Client;
import dvns.milan.data.FacilityLogin;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payscale2;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

@SuppressWarnings("unchecked")
public class ClientsTransaction
    extends Transaction
{
    /**
     * Builds one Client. The stream order is fixed by the server, while the constructor takes the
     * values in a different order; for example cockpitload is the third value read but the
     * twenty-second argument.
     */
    public static Client getClient(int clientId, Session session, HTTPComm comm)
            throws Exception
    {
        log("Milan_GetClient", 1);


		//send request	
		DataOutput output = comm.getOutput("Milan_GetClient", 1);
        output.writeInt(clientId);

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);

        ProgramType.AppType type;
        int user;
        Client.CockpitLoad cockpitload;
        Client.PAStatusNew pastat;
        Client.PAStatusAuto pastatauto;
        Client.FeeSchedule feesched;
        List logins = new ArrayList();
        List facilities = new ArrayList();
        List users;
        Client.BillType billtype;

        List payscales;

        int paCourtesy;
        int billMin;
        int billTerms;
        int billCap;
        int billAdjust;
        VBitSet flags;

        // the app type is sent 0-based, the other enums 1-based
        type = ProgramType.AppType.values()[input.readInt()];
        user = input.readInt();
        cockpitload = Client.CockpitLoad.values()[input.readInt() - 1];
        pastat = Client.PAStatusNew.values()[input.readInt() - 1];
        pastatauto = Client.PAStatusAuto.values()[input.readInt() - 1];
        billtype = Client.BillType.values()[input.readInt() - 1];
        billTerms = input.readInt();
        billCap = input.readInt();
        billAdjust = input.readInt();
        feesched = Client.FeeSchedule.values()[input.readInt() - 1];
        paCourtesy = input.readInt();
        billMin = input.readInt();

        String text1 = input.readUTF();
        String text2 = input.readUTF();
        String text3 = input.readUTF();
        String text4 = input.readUTF();
        String text5 = input.readUTF();
        String text6 = input.readUTF();
        String text7 = input.readUTF();
        String text8 = input.readUTF();
        String text9 = input.readUTF();
        String text10 = input.readUTF();
        String text11 = input.readUTF();
        String text12 = input.readUTF();
        String text13 = input.readUTF();
        String text14 = input.readUTF();
        String text15 = input.readUTF();
        String text16 = input.readUTF();
        String text17 = input.readUTF();

        // The five bit sets are read back to back with size arguments 4, 12, 3, 8 and 7, and they
        // must stay in this order.
        flags = new VBitSet(input, 4);

        VBitSet valueAdded = new VBitSet(input, 12);

        VBitSet paConfig = new VBitSet(input, 3);
        VBitSet noteConfig = new VBitSet(input, 8);
        VBitSet noteFields = new VBitSet(input, 7);
        
        int warnTime = input.readInt();
        int kickTime = input.readInt();

        int lookupid;
        // Facilities arrive as id and name pairs until a zero id. The name is read before the
        // Lookup is built, so a constructor failure drops that entry without leaving the stream
        // out of step.
        while ((lookupid = input.readInt()) != 0)
        {
            String name = input.readUTF();

            try
            {
            facilities.add(new Lookup(new Lookup.LookupType("FacilityName"), lookupid, name, false));
            }
            catch(Exception x)         
            {
                //do nothing
            }
        }
        
        // The facility list is completed and sorted before any logins are read, because each login
        // resolves its facility from this list.
        Collections.sort(facilities, new IdUtils.OrderById());
        
        // The same lookupid variable is reused here: each nonzero value is now a login id, and a
        // zero ends the login list.
        while ((lookupid = input.readInt()) != 0)
        {
            // The facility is found by an id read from the stream among the facilities parsed
            // above. Each login then reads one int, five strings and a bit set with size argument
            // 1.
            Lookup facility = (Lookup)IdUtils.find(facilities, input.readInt());
            int proto50chaccessid = input.readInt();
            String username = input.readUTF();
            String password = input.readUTF();
            String providerid = input.readUTF();
            String npinumber = input.readUTF();
            String taxonomycode = input.readUTF();
            VBitSet featurecodes = new VBitSet(input, 1);

            FacilityLogin facilitylogin = new FacilityLogin(
                    lookupid
                    , facility
                    , proto50chaccessid
                    , featurecodes
                    , username
                    , password
                    , providerid
                    , npinumber
                    , taxonomycode
                    , false
            );

            // Facility logins go into the client's list of logins.
            logins.add(facilitylogin);
        }

        Collections.sort(logins, new IdUtils.OrderById());

        // These two requests run only after the whole client reply, including both lists, has been
        // read from the stream.
        payscales = getByClient(clientId, comm);

        users = getProtoUsers(clientId, comm);

            // The Client receives the sorted logins and facilities lists built here, and the
            // read-only payscale and user lists returned by the helper calls.
            Client item = new Client(clientId
                    , type
                    , user
                    , pastat
                    , pastatauto
                    , billtype
                    , billTerms
                    , billCap
                    , billAdjust
                    , feesched 
                    , paCourtesy
                    , billMin
                    , text1
                    , text2
                    , text3
                    , text4
                    , text5
                    , text6
                    , text7
                    , text8
                    , text9
                    , cockpitload
                    , flags
                    , valueAdded
                    , paConfig
                    , noteConfig
                    , noteFields
                    , text10
                    , text11
                    , text12
                    , text13
                    , text14
                    , text15
                    , text16
                    , text17
                    , logins
                    , payscales
                    , facilities
                    , users
                    , warnTime
                    , kickTime
                    , false
                    );


        return item;
    }


	/**
	 * Fetches a client's payscales. Each record carries a number, a name, four 1-based enum codes,
	 * a bit set with size argument 8, effective and inactive dates as strings, a rate count and
	 * that many rates.
	 */
	public static List<Payscale2> getByClient(int clientId, HTTPComm comm)
        throws Exception
	{
        log("Milan_GetPayscalesByClient", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_GetPayscalesByClient", 1);
        output.writeInt(clientId);

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;
        int number;
        String name;
        Payscale2.Basis basis;
        VBitSet schedule;
        Payscale2.Attribution attrib;
        Payscale2.Cutoff interval;
        Payscale2.Sorting sort;
        LocalDate eff;
        LocalDate inact;
        int ratecount;

        while ((id = input.readInt()) != 0)
        {
            //get objects
            number = input.readInt();
            name = input.readUTF();
            basis = Payscale2.Basis.values()[input.readInt() - 1];
            schedule = new VBitSet(input, 8);
            attrib = Payscale2.Attribution.values()[input.readInt() - 1];
            interval = Payscale2.Cutoff.values()[input.readInt() - 1];
            sort = Payscale2.Sorting.values()[input.readInt() - 1];
            eff = DateUtils.UTF2LocalDate(input.readUTF());
            inact = DateUtils.UTF2LocalDate(input.readUTF());
            ratecount = input.readInt();
            List rates = new ArrayList();

            // The loop reads exactly ratecount rates of five ints each; for example, a count of 2
            // consumes ten ints, and a count of 0 or less leaves the list empty.
            while (rates.size() < ratecount)
            {
                // The five ints are consumed in argument order, because Java evaluates arguments
                // left to right.
                Payscale2.PayscaleRate rate = new Payscale2.PayscaleRate(
                      input.readInt()
                    , input.readInt()
                    , input.readInt()
                    , input.readInt()
                    , input.readInt()
                    );

                rates.add(rate);
            }

            Payscale2 item = new Payscale2(id
                                    , number
                                    , name
                                    , basis
                                    , schedule
                                    , attrib
                                    , interval
                                    , sort
                                    , eff
                                    , inact
                                    , rates
                                    , false
                                    );

			result.add(item);
		}

		Collections.sort(result, new IdUtils.OrderById());

		// The sorted list is wrapped read-only, so calling add or remove on it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(result);

	}
    
    /**
     * Fetches the users linked to a client. Each record is a nonzero id followed by six strings,
     * and a zero id ends the list.
     */
    public static List<User> getProtoUsers(int clientId
                                        , HTTPComm comm
                                        )
        throws Exception
    {
        log("Milan_GetProtoUsers", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_GetProtoUsers", 1);

        output.writeInt(clientId);
        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;
        String email;
        String login;
        String fName;
        String mName;
        String lName;
        String phone;

        while ((id = input.readInt()) != 0)
        {
            // The strings arrive as first, middle and last name, phone, email, login;
            // the read order must match the stream, not the constructor.
            fName = input.readUTF();
            mName = input.readUTF();
            lName = input.readUTF();
            phone = input.readUTF();
            email = input.readUTF();
            login = input.readUTF();

            // The constructor takes the names, phone, email and login in the same order they were
            // read.
            User item = new User(id
                , fName
                , mName
                , lName
                , phone
                , email
                , login
                );

			result.add(item);
		}

		Collections.sort(result, new IdUtils.OrderById());

		// As with the payscales, the returned list is sorted by id and read-only.
		return Collections.unmodifiableList(result);

    }

}
