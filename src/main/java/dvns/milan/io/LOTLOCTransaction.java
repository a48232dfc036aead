/*
 * Talks to the server about letters of collaboration, letters of termination, PA terminations and
 * their notes for one patient. The three letter fetches and the note fetch send the patient id and
 * read the reply header. They then hand each nonzero record id, with the stream, to that record's
 * constructor, which reads the rest of the record. A zero id ends each list, which is sorted by id
 * afterwards. The finalize, submit and mark-read calls send ids and strings and read only the
 * reply header.
 */
package dvns.milan.io;

import dvns.milan.data.Chart;
import dvns.milan.data.LOTLOCNote;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.PATermination;
import dvns.milan.data.Patient;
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
public class LOTLOCTransaction
    extends Transaction
{
    /**
     * Each LetterOfCollab gets the chart, its id, the session and the stream, and must consume
     * exactly its own fields so the next readInt lands on a record id.
     */
    public static List<LetterOfCollab> getLOCs(Chart chart, Session session, HTTPComm comm, Patient patient)
        throws Exception
    {
        log("Milan_GetLOCs", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_GetLOCs", 1);
        output.writeInt(patient.getId());

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;

        while ((id = input.readInt()) != 0)
        {
            LetterOfCollab item = new LetterOfCollab(chart, id, session, input);

			result.add(item);
		}

		Collections.sort(result, new IdUtils.OrderById());

		return result;

    }


    /**
     * Uses the same protocol as getLOCs, with LetterOfTerm doing the per-record reads.
     */
    public static List<LetterOfTerm> getLOTs(Chart chart, Session session, HTTPComm comm, Patient patient)
        throws Exception
    {
        log("Milan_GetLOTs", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_GetLOTs", 1);
        output.writeInt(patient.getId());

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;

        while ((id = input.readInt()) != 0)
        {
            LetterOfTerm item = new LetterOfTerm(chart, id, session, input);

			result.add(item);
		}

		Collections.sort(result, new IdUtils.OrderById());

		return result;
    }


    /**
     * Uses the same protocol again, this time parsing PATermination records.
     */
    public static List<PATermination> getPATs(Chart chart, Session session, HTTPComm comm, Patient patient)
        throws Exception
    {
        log("Milan_GetPATerminations", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_GetPATerminations", 1);
        output.writeInt(patient.getId());

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;

        while ((id = input.readInt()) != 0)
        {
            PATermination item = new PATermination(chart, id, session, input);

			result.add(item);
		}

		Collections.sort(result, new IdUtils.OrderById());

		return result;

    }

    /**
     * Returns true once the reply header has been read; it never returns false, so any failure can
     * only surface as an exception.
     */
    public static boolean manualFinalize(HTTPComm comm, String kind, int id, String note) throws Exception
    {
        log("Milan_FinalizeLOTLOC", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_FinalizeLOTLOC", 1);
        output.writeInt(id);
        // The id goes first, then the two strings; the server reads the fields in this
        // order.
        output.writeUTF(kind);
        output.writeUTF(note);

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
        
        return true;
    }

    /**
     * Writes the same three fields as manualFinalize, in the same order, to a different server
     * call.
     */
    public static boolean submitLOTLOC(HTTPComm comm, String kind, int id, String note) throws Exception
    {
        log("Milan_SubmitLOTLOC", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_SubmitLOTLOC", 1);
        output.writeInt(id);
        output.writeUTF(kind);
        output.writeUTF(note);

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
        
        return true;
    }


    public static List<LOTLOCNote> getLOTLOCNotes(Chart chart, Session session, HTTPComm comm, Patient patient)
        throws Exception
    {
        log("Milan_GetLOTLOCNotes", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_GetLOTLOCNotes", 1);
        // Like the letter fetches, this request is keyed by the patient id.
        output.writeInt(patient.getId());

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
        
        List result = new ArrayList();

        int id;

        while ((id = input.readInt()) != 0)
        {
            // Notes are built from their id and the stream only, without the chart or session that
            // the letter records receive.
            LOTLOCNote item = new LOTLOCNote(id, input);

			result.add(item);
		}

		Collections.sort(result, new IdUtils.OrderById());

		return result;
    }

    /**
     * Sends only the note id; nothing is read after the reply header and nothing is returned.
     */
    public static void setLOTLOCNoteRead(HTTPComm comm, int lotlocNoteId) throws Exception
    {
        log("Milan_SetLOTLOCNoteRead", 1);

		//send request	
		DataOutput output = comm.getOutput("Milan_SetLOTLOCNoteRead", 1);
        output.writeInt(lotlocNoteId);

        //process report	
        DataInput input = comm.getInput();

        processReturnHeader(input, 1);
    }

}
