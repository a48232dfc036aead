/*
 * Fetches all scanning categories in one request with no parameters. Each row is an id followed by
 * its name, a zero id ends the answer, and the list comes back sorted by id.
 */
package dvns.milan.io;

import dvns.milan.data.ScanningCategory;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanningCategoriesTransaction extends Transaction
{
	public static List<ScanningCategory> get(HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_GetScanningCategories", 1);
		comm.getOutput("Milan_GetScanningCategories", 1);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		List<ScanningCategory> list = new ArrayList<ScanningCategory>();
		int id;
		while ((id = in.readInt()) != 0)
			list.add(new ScanningCategory(id, in.readUTF()));
		// Sorting by id gives callers a fixed order whatever order the server sends.
		Collections.sort(list, new IdUtils.OrderById());
		return list;
	}
}
