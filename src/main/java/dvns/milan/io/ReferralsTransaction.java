/*
 * Three fetches keyed by a patient id, each sending the id under its own call name and reading
 * records until an id of 0. The loop reads only the id. The constructor of each record type reads
 * that record's remaining fields from the same stream, so it must consume exactly one record for
 * the next id read to line up. The lists keep the server's order.
 */
package dvns.milan.io;

import dvns.milan.data.Referral;
import dvns.milan.data.ReferralExternal;
import dvns.milan.data.ReferralReleaseLogEntry;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

public class ReferralsTransaction extends Transaction
{
	public static List<Referral> getReferrals(int pid, HTTPComm comm) throws Exception
	{
		List<Referral> list = new ArrayList<Referral>();
		Transaction.log("Milan_GetReferrals", 1);
		DataOutput out = comm.getOutput("Milan_GetReferrals", 1);
		out.writeInt(pid);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);

		int id;
		while ((id = in.readInt()) != 0) list.add(new Referral(id, in));
		return list;
	}

	public static List<ReferralExternal> getExtReferrals(int pid, HTTPComm comm) throws Exception
	{
		List<ReferralExternal> list = new ArrayList<ReferralExternal>();
		DataOutput out = comm.getOutput("Milan_GetExternalReferrals", 1);
		out.writeInt(pid);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);

		int id;
		while ((id = in.readInt()) != 0) list.add(new ReferralExternal(id, in));
		return list;
	}

	public static List<ReferralReleaseLogEntry> getEntries(int pid, HTTPComm comm) throws Exception
	{
		List<ReferralReleaseLogEntry> list = new ArrayList<ReferralReleaseLogEntry>();
		DataOutput out = comm.getOutput("Milan_GetReferralReleaseLog", 1);
		out.writeInt(pid);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);

		int id;
		while ((id = in.readInt()) != 0) list.add(new ReferralReleaseLogEntry(id, in));
		return list;
	}
}
