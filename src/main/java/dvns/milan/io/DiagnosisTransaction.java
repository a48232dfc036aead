/*
 * Requests a client's diagnosis records and rebuilds each one into a Diagnosis, with the list
 * sorted by id. Per record the stream carries the id, a payor id, seven diagnosis-code ids
 * resolved through the session, four ints, ten strings and a date string, then a zero-terminated
 * list of axis IV entries. Those entries are spread into a fixed array with one slot per
 * Diagnosis.AxisIV constant. Slots the stream sent nothing for default to an impairment of NONE.
 */
package dvns.milan.io;

import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Payor;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

@SuppressWarnings("unchecked")
public class DiagnosisTransaction 
    extends Transaction
{
	/**
	 * Fetches the diagnoses of a client, ordered by id.
	 */
	public static List<Diagnosis> get( int clientId
                                     , HTTPComm comm
                                     , Session session
                                     )
		throws Exception
	{
        //send request	
        DataOutput output = comm.getOutput("Milan_GetDiagnosis", 1);

		output.writeInt(clientId);
        
        //process report	
        DataInput input = comm.getInput();
        
        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;
        LocalDate date;
        Payor payor;

        int gaf;
        int gafHigh;
        int primaryAxis;
        int version;

        DiagCode diagCode1;
        DiagCode diagCode2;
        DiagCode diagCode3;
        DiagCode diagCode4;
        DiagCode diagCode5;
        DiagCode diagCode6;
        DiagCode diagCode7;

        Diagnosis.AxisIVItem axisIVItem;
        Problem.Impairment impairment;

        Diagnosis.AxisIVItem axisivitems[];
        List tmpAxisIVList;
        int axisID;

        // The outer loop ends at a zero record id. The inner axis IV loop ends at its own zero, so
        // each record consumes its list fully before the next id is read.
        while ((id = input.readInt()) != 0)
        {
            payor = session.getPayor(input.readInt());

            diagCode1  = session.getDiagCode(input.readInt());
            diagCode2  = session.getDiagCode(input.readInt());
            diagCode3  = session.getDiagCode(input.readInt());
            diagCode4  = session.getDiagCode(input.readInt());
            diagCode5  = session.getDiagCode(input.readInt());
            diagCode6  = session.getDiagCode(input.readInt());
            diagCode7  = session.getDiagCode(input.readInt());
            gaf  = input.readInt();
            gafHigh  = input.readInt();
            primaryAxis  = input.readInt();
            version  = input.readInt();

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

            date  = DateUtils.UTF2LocalDate(input.readUTF());
            
            // anything above 1 is treated as axis 2
            int priAxis = 1;

            // Example: a primary axis of 3 becomes 2, while 1, 0 or a negative value becomes 1.
            if (primaryAxis > 1) priAxis = 2;
            
  
            // A fresh array and a fresh list are made for each record, so axis IV entries never
            // carry over between diagnoses.
            axisivitems = new Diagnosis.AxisIVItem[Diagnosis.AxisIV.values().length];
            tmpAxisIVList = new ArrayList(Diagnosis.AxisIV.values().length);

            // Each entry is a 1-based axis code followed by a 1-based impairment code. An axis
            // code of 2 picks Diagnosis.AxisIV.values()[1], and a code of 0 or one past the last
            // constant throws.
            while ((axisID = input.readInt()) != 0)
            {
                impairment = Problem.Impairment.values()[input.readInt() - 1];

                //put in arraylist
                axisIVItem = new Diagnosis.AxisIVItem(Diagnosis.AxisIV.values()[axisID - 1]
                                                               , impairment);
                tmpAxisIVList.add(axisIVItem);
            }
            
            //fill out values
            for (int i=0; i<axisivitems.length; i++)
            {
                Diagnosis.AxisIV na = Diagnosis.AxisIV.values()[i];
                axisivitems[i] = new Diagnosis.AxisIVItem(na, Problem.Impairment.NONE);

                for (Iterator iter = tmpAxisIVList.iterator(); iter.hasNext(); )
                {
                    axisIVItem = (Diagnosis.AxisIVItem)iter.next();

                    // This compares the type's getId() with the array index i, so a replacement
                    // lands only when those two numbers agree.
                    if (axisIVItem.getType().getId() == i)
                    {
                        axisivitems[i] = axisIVItem;
                    }
                }
            }
            
            
            // The adjusted priAxis, not the raw primaryAxis, is passed to the constructor.
            Diagnosis item = new Diagnosis(id
              , payor  
              , diagCode1
              , diagCode2
              , diagCode3
              , diagCode4
              , diagCode5
              , diagCode6
              , diagCode7
              , gaf  
              , gafHigh           
              , priAxis           
              , version      
              , date                
              , text1
              , text2
              , text3
              , text4
              , text5
              , text6
              , text7
              , text8
              , text9
              , text10
              , axisivitems                 
                                             );
			result.add(item);
		}
		
		Collections.sort(result, new IdUtils.OrderById());
		
		return result;
	}
	
}
