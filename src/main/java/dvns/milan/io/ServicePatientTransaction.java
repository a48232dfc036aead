/*
 * Asks the server which patient a service belongs to: it sends the service id in one
 * Milan_GetServicePatient request and reads back a single int after the return header.
 */
package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;

public class ServicePatientTransaction extends Transaction
{
	/**
	 * The id of the patient a service belongs to.
	 */
	public static int get(int serviceId, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_GetServicePatient", 1);
		DataOutput out = comm.getOutput("Milan_GetServicePatient", 1);
		out.writeInt(serviceId);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		return in.readInt();
	}
}
