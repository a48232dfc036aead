/*
 * Fetches service location payor sets in one call with no arguments. For each record it reads the
 * id, client, set, NPI and the effective and expiry dates until an id of 0. The list stays in
 * server order.
 */
package dvns.milan.io;

import dvns.milan.data.ServiceLocationPayorSet;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class ServiceLocationPayorSetTransaction extends Transaction
{
	public static List<ServiceLocationPayorSet> get(Session session, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_GetServiceLocationPayorSet", 1);
		// The request carries no body, so the returned output stream is not kept.
		comm.getOutput("Milan_GetServiceLocationPayorSet", 1);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		// 10 is only an initial capacity; the list grows past it.
		List<ServiceLocationPayorSet> list = new ArrayList<ServiceLocationPayorSet>(10);
		int id;
		while ((id = in.readInt()) != 0)
		{
			int client = in.readInt();
			int set = in.readInt();
			String npi = in.readUTF();
			LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
			list.add(new ServiceLocationPayorSet(id, client, set, npi, effective, expires, false));
		}
		return list;
	}
}
