/*
 * Sends a client id to the server and decodes the returned addendum records into Addendum objects
 * sorted by id. The reply is a header followed by records, each led by a nonzero id, and a zero id
 * ends the list. Fields are read in stream order and then handed to the constructor in its own
 * order, with the payor resolved through the session.
 */
package dvns.milan.io;

import dvns.milan.data.Addendum;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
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
public class AddendumTransaction 
    extends Transaction
{
	/**
	 * Fetches the addendums of a client, ordered by id.
	 */
	public static List<Addendum> get( int clientId
                                    , HTTPComm comm
                                    , Session session
                                    )
		throws Exception
	{
		//send request	
		DataOutput output = comm.getOutput("CMH_GetAddendums", 1);

		output.writeInt(clientId);

        //process report	
        DataInput input = comm.getInput();
        
        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;

        // The loop stops at the first zero id, so a reply with no records yields an empty list.
        while ((id = input.readInt()) != 0)
        {
            Payor payor = session.getPayor(input.readInt());

            LocalDate date1 = DateUtils.UTF2LocalDate(input.readUTF());
            LocalDate date2 = DateUtils.UTF2LocalDate(input.readUTF());
            LocalDate date3 = DateUtils.UTF2LocalDate(input.readUTF());

            // enum values are sent 1-based
            Lookup.YesNo yesNo = Lookup.YesNo.values()[input.readInt() - 1];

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

            // The strings are not passed in read order: the eleventh string read goes before the
            // ninth and tenth, so a change to the stream layout must keep both orders in step.
            Addendum item = new Addendum(
                                    id
                                  , date1
                                  , date2
                                  , date3
                                  , text1
                                  , text2
                                  , text3
                                  , text4
                                  , text5
                                  , text6
                                  , text7
                                  , text8
                                  , text11
                                  , text9
                                  , text10
                                  , text12
                                  , yesNo
                                  , payor
                                  , false
                                  );


			result.add(item);
		}
		
		// Sorting happens after the whole reply is read, so callers do not depend on the order the
		// records arrive in.
		Collections.sort(result, new IdUtils.OrderById());
		
		return result;
	}
	
}
