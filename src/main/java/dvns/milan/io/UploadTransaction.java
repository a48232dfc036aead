package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;

public class UploadTransaction extends Transaction
{
	/**
	 * Sends a file for support to look at: its name, its length, then its bytes.
	 */
	public static void uploadFile(byte[] data, String fileName, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_UploadFile", 1);
		DataOutput out = comm.getOutput("Milan_UploadFile", 1);
		// writeUTF throws if the name encodes to more than 65535 bytes.
		out.writeUTF(fileName);
		// The length prefix tells the server how many bytes follow.
		out.writeInt(data.length);
		out.write(data);
		Transaction.processReturnHeader(comm.getInput(), 1);
	}
}
