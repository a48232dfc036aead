/*
 * Loads every therapist's payor set rows in one request that writes nothing after its header. Rows
 * are read until a zero therapist id, and each row becomes one TherapistPayorSet.
 */
package dvns.milan.io;

import dvns.milan.data.Session;
import dvns.milan.data.TherapistPayorSet;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class TherapistPayorSetTransaction extends Transaction
{
	/**
	 * Every therapist's payor sets; needs the session's payors loaded.
	 */
	public static List<TherapistPayorSet> get(Session session, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_GetTherapistPayorSet", 1);
		comm.getOutput("Milan_GetTherapistPayorSet", 1);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		List<TherapistPayorSet> list = new ArrayList<TherapistPayorSet>();
		int id;
		// A zero id ends the list. The fields after each id must be read in exactly this order,
		// because that is the order in which the server writes a row.
		while ((id = in.readInt()) != 0)
		{
			int payor = in.readInt();
			int set = in.readInt();
			String account1 = in.readUTF();
			String account3 = in.readUTF();
			// Effective and expiry dates arrive as text and are turned into dates by
			// DateUtils.UTF2LocalDate.
			LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
			list.add(new TherapistPayorSet(id, session.getPayor(payor), set, account1, account3, effective, expires));
		}
		return list;
	}
}
