/*
 * Fetches one patient's testing records from the server and turns each returned record into a
 * Testing object. It writes the patient id to the "CMH_GetTestings" request, then reads
 * fixed-order records from the reply. Payor and therapist ids are resolved through the Session,
 * and the list is ordered before it is returned.
 */
package dvns.milan.io;

import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.Testing;
import dvns.milan.data.Therapist;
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

public class TestingTransaction extends Transaction {

    public static List<Testing> get(int patient, HTTPComm comm, Session ses) throws Exception {
        DataOutput output = comm.getOutput("CMH_GetTestings", 1);
        output.writeInt(patient);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);
        List<Testing> ret = new ArrayList<Testing>();
        int id;
        // A zero id ends the list. Each record's fields must be read in exactly this order,
        // because the stream carries no field tags and one missed read shifts every later field.
        while ((id = in.readInt()) != 0) {
            Payor payor = ses.getPayor(in.readInt());
            LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
            int hours = in.readInt();
            Therapist therapist = ses.getTherapist(in.readInt());
            String reason = in.readUTF();
            String affected = in.readUTF();
            String description = in.readUTF();
            String history = in.readUTF();
            // The constructor takes hours before the effective date and history before reason,
            // which is not the order they are read in.
            ret.add(new Testing(id, payor, hours, effective, therapist, history, reason, affected, description, false));
        }
        // The result follows IdUtils.OrderById rather than the order the server sent the records
        // in.
        Collections.sort(ret, new IdUtils.OrderById());
        return ret;
    }

}
