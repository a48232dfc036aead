package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.util.List;

public class EligibilityTransaction extends Transaction
{
	/**
	 * Asks the server to check the payor eligibility of the patients: each patient id, ended by
	 * 0. The results are stored with the patients, where the reports show them.
	 */
	public static void get(List<Integer> patientIds, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_CheckEligibility", 1);
		DataOutput out = comm.getOutput("Milan_CheckEligibility", 1);
		// An empty list sends only the closing 0.
		for (Integer id : patientIds)
			out.writeInt(id.intValue());
		// The 0 ends the id list, so a patient id of 0 cannot be sent.
		out.writeInt(0);
		Transaction.processReturnHeader(comm.getInput(), 1);
	}
}
