/*
 * Sends a prior authorization id and returns the single int that follows the return header, the
 * owning patient's id.
 */
package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;

public class PAPatientTransaction extends Transaction
{
	/**
	 * The id of the patient a prior authorization belongs to.
	 */
	public static int get(int priorAuthId, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_GetPAPatient", 1);
		DataOutput out = comm.getOutput("Milan_GetPAPatient", 1);
		out.writeInt(priorAuthId);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		return in.readInt();
	}
}
