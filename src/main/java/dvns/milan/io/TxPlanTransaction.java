/*
 * Loads one patient's treatment plans from a single "Milan_GetTxPlans" reply that holds two
 * sections. The first section is the plans' problems, which ProblemTransaction.get reads from the
 * same stream into a map keyed by plan id and problem number. The second is the plan records
 * themselves. Each plan gets its problems from that map and, for a few payors only, a list of
 * TxDetail rows that follows inline in the stream.
 */
package dvns.milan.io;

import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.TxDetail;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class TxPlanTransaction extends Transaction {

    public static List<TxPlan> get(int patient, List<TxService> services, List<Lookup> positions,
            List<Lookup> intervals, HTTPComm comm, Session ses) throws Exception {
        Transaction.log("Milan_GetTxPlans", 1);
        DataOutput output = comm.getOutput("Milan_GetTxPlans", 1);
        output.writeInt(patient);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);
        // The problem section comes first in the reply, so this call must run before the plan loop
        // reads anything.
        Map<ProblemTransaction.Key, Problem> problems = ProblemTransaction.get(patient, services, positions, intervals, in);
        List<TxPlan> ret = new ArrayList<TxPlan>();
        Problem problem;
        int id;
        while ((id = in.readInt()) != 0) {
            Payor payor = ses.getPayor(in.readInt());
            LocalDate d = DateUtils.UTF2LocalDate(in.readUTF());
            String intComments = in.readUTF();
            String interpSummary = in.readUTF();
            List<Problem> probs = new ArrayList<Problem>();
            int prob = 1;
            // Problems are looked up as 1, 2, 3 and so on until a number is missing. A plan whose
            // keys are 1, 2 and 4 therefore gets only problems 1 and 2.
            while ((problem = problems.get(new ProblemTransaction.Key(id, prob))) != null) {
                probs.add(problem);
                prob++;
            }
            List<TxDetail> txDetails = new ArrayList<TxDetail>();
            // The detail block is read only for these four payor ids, so this list and the server
            // must agree, or every later field is read out of step.
            if (payor.getId() == 164 || payor.getId() == 176 || payor.getId() == 182 || payor.getId() == 101) {
                // Each detail row is preceded by a 1, and any other value ends the block. The
                // three strings go to the constructor in read order, because Java evaluates
                // arguments left to right.
                while (in.readInt() == 1) {
                    txDetails.add(new TxDetail(in.readUTF(), in.readUTF(), in.readUTF()));
                }
            }
            ret.add(new TxPlan(id, payor, d, intComments, interpSummary, probs, txDetails, false));
        }
        Collections.sort(ret, new IdUtils.OrderById());
        return ret;
    }
}
