package dvns.milan.io;

import dvns.gui.MsgDlg;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataOutput;
import java.util.List;

public class UnpostPayrollTransaction2 extends Transaction
{
	/**
	 * Sends the charge ids, ended by 0; the server answers how many charges it unposted in
	 * detailCode, which is shown over the parent.
	 */
	public static void get(List<Integer> chargeIds, Component parent, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_UnpostPayroll2", 1);
		DataOutput out = comm.getOutput("Milan_UnpostPayroll2", 1);
		for (Integer id : chargeIds)
			out.writeInt(id.intValue());
		// A 0 ends the id list, so no charge id may be 0. An empty list sends only the 0.
		out.writeInt(0);
		Transaction.ReturnHeader header = Transaction.processReturnHeader(comm.getInput(), 1);
		// The count comes from the header's detailCode. No body is read.
		MsgDlg.showInfo(parent, header.detailCode + " charges unposted.");
	}
}
