/*
 * Requests a client's CAR records and rebuilds each one from a fixed run of fields followed by two
 * variable-length sublists. Per record the stream carries a nonzero id, twelve ints, two 1-based
 * enum codes, a payor id, fourteen strings, a date string and seven bit sets. Drug entries and
 * then medication entries follow, each preceded by a marker, and a zero id ends the reply. Payor
 * and drug codes are looked up through the session, and the finished list is sorted by id.
 */
package dvns.milan.io;

import dvns.data.VBitSet;
import dvns.milan.data.CAR;
import dvns.milan.data.Drug;
import dvns.milan.data.Medication;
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
public class CARTransaction 
    extends Transaction
{
	/**
	 * Fetches the CAR records of a client, ordered by id.
	 */
	public static List<CAR> get(int clientId, HTTPComm comm, Session session)
		throws Exception
	{
		//send request	
		DataOutput output = comm.getOutput("CMH_GetCAR", 1);

		output.writeInt(clientId);

        //process report	
        DataInput input = comm.getInput();
        
        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;
        LocalDate date;
        Payor payor;

        CAR.Role role;

        CAR.Resides resides;

        Drug drug;
        Medication med;

        List drugs;

        List meds;

        // Every field of a record is read before the next id, since the stream has no delimiters
        // between fields; one missing or extra read shifts all later records.
        while ((id = input.readInt()) != 0)
        {
            int int1 = input.readInt();
            int int2 = input.readInt();
            int int3 = input.readInt();
            int int4 = input.readInt();
            int int5 = input.readInt();
            int int6 = input.readInt();
            int int7 = input.readInt();
            int int8 = input.readInt();
            int int9 = input.readInt();
            int int10 = input.readInt();
            int int11 = input.readInt();
            int int12 = input.readInt();

            // enum values are sent 1-based
            role = CAR.Role.values()[input.readInt() - 1];
            resides = CAR.Resides.values()[input.readInt() - 1];
            payor = session.getPayor(input.readInt());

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

            // The single date comes after all fourteen strings and is converted from its string
            // form by DateUtils.
            date = DateUtils.UTF2LocalDate(input.readUTF());

            // Each bit set is built from the shared stream with its own size argument, so these
            // seven calls must keep this order and these sizes.
            VBitSet bits1 = new VBitSet(input, 8);
            VBitSet bits2 = new VBitSet(input, 7);
            VBitSet bits3 = new VBitSet(input, 5);
            VBitSet bits4 = new VBitSet(input, 7);
            VBitSet bits5 = new VBitSet(input, 6);
            VBitSet bits6 = new VBitSet(input, 8);
            VBitSet bits7 = new VBitSet(input, 9);

            //go drugs
            drugs = new ArrayList();
            // Each drug is preceded by the marker 1, and any other marker value ends the list; a
            // record with no drugs carries just one non-1 int here.
            while (input.readInt() == 1)
            {
                // Java evaluates constructor arguments left to right, so the three session
                // lookups, the five strings and the two time-use strings are consumed in exactly
                // the order written.
                drug = new Drug(session.getDrugUsed(input.readInt())
                              , session.getDrugMethod(input.readInt())
                              , session.getDrugFreq(input.readInt())
                              , input.readUTF()
                              , input.readUTF()
                              , input.readUTF()
                              , input.readUTF()
                              , input.readUTF()
                              , Drug.TimeUseType.findEnum(input.readUTF())
                              , Drug.TimeUseType.findEnum(input.readUTF())
                              );

                drugs.add(drug);
            }

            //go meds
            meds = new ArrayList();
            // Medications use the same marker scheme, and each one carries four strings.
            while (input.readInt() == 1)
            {
                med = new Medication(
                          input.readUTF()
                        , input.readUTF()
                        , input.readUTF()
                        , input.readUTF()
                );

                meds.add(med);
            }

            // The arguments are arranged for the CAR constructor, not for the stream: for example
            // text14 comes fourth and bits7 ninth, so any edit must track both orders.
            CAR item = new CAR(id
                             , int1
                             , bits1
                             , text14
                             , int2
                             , int3
                             , int4
                             , int5
                             , bits7
                             , text1
                             , int6
                             , text2
                             , int7
                             , text3
                             , text4
                             , int8
                             , resides
                             , text5
                             , bits2
                             , text6
                             , int9
                             , bits3
                             , text7
                             , int10
                             , role
                             , text8
                             , text9
                             , text10
                             , int11
                             , bits4
                             , text11
                             , int12
                             , bits5
                             , text12
                             , bits6
                             , text13
                             , date
                             , payor
                             , drugs 
                             , meds 
                             );


			result.add(item);
		}
		
		// The records are sorted only after both sublists of every record have been consumed.
		Collections.sort(result, new IdUtils.OrderById());
		
		return result;
	}
	
}
