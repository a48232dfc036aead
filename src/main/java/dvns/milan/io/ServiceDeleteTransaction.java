package dvns.milan.io;

import dvns.milan.data.Service;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.util.List;

public class ServiceDeleteTransaction extends Transaction
{
	/**
	 * Deletes the saved services with the reason: the reason, then each service id, ended by 0.
	 * Unsaved services (id 0) are skipped. Returns true when the server took the request.
	 */
	public static boolean perform(List<Service> services, String reason, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_DeleteServices", 1);
		DataOutput out = comm.getOutput("Milan_DeleteServices", 1);
		out.writeUTF(reason);
		// When every service is unsaved, only the reason and the 0 are sent.
		for (Service service : services)
			if (service.getId() != 0)
				out.writeInt(service.getId());
		out.writeInt(0);
		// Only status code 0 counts as taken.
		return Transaction.processReturnHeader(comm.getInput(), 1).statusCode == 0;
	}
}
