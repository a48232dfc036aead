/*
 * Loads a patient's TFC records and sorts them by id. Each record holds a payor id, a date, an
 * optional status and outcome, and forty text fields, read until an id of 0.
 */
package dvns.milan.io;

import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.TFC;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class TFCTransaction extends Transaction
{
	public static List<TFC> get(int patientId, HTTPComm comm, Session session) throws Exception
	{
		DataOutput out = comm.getOutput("CMH_GetTFCs", 1);
		out.writeInt(patientId);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);

		List<TFC> list = new ArrayList<TFC>();
		
		int ts, to;
		LocalDate tfcDate;
		String field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13, field14, field15, field16, field17, field18, field19, field20;
		String field21, field22, field23, field24, field25, field26, field27, field28, field29, field30, field31, field32, field33, field34, field35, field36, field37, field38, field39, field40;
		Payor payor;

		int id, paid;
		while ((id = in.readInt()) != 0)
		{
			paid = in.readInt();
			payor = session.getPayor(paid);
			tfcDate = DateUtils.UTF2LocalDate(in.readUTF());
			// Status arrives 1-based, with 0 meaning none: 0 leaves status null, while 3 gives ts
			// 2 and selects values()[2]. ts is only used when idx is nonzero.
			int idx = in.readInt();
			ts = idx==0?0:idx-1;
			TFC.Status status = null;
			if (idx != 0) status = TFC.Status.values()[ts];
			// Outcome reuses idx and follows the same rule, where 0 gives null and other values
			// are 1-based.
			idx = in.readInt();
			to = idx==0?0:idx-1;
			TFC.Outcome outcome = null;
			if (idx != 0) outcome = TFC.Outcome.values()[to];
			// The forty strings are read and passed strictly by position, so the constructor's nth
			// text parameter receives the nth string read.
			field1 = in.readUTF();
			field2 = in.readUTF();
			field3 = in.readUTF();
			field4 = in.readUTF();
			field5 = in.readUTF();
			field6 = in.readUTF();
			field7 = in.readUTF();
			field8 = in.readUTF();
			field9 = in.readUTF();
			field10 = in.readUTF();
			field11 = in.readUTF();
			field12 = in.readUTF();
			field13 = in.readUTF();
			field14 = in.readUTF();
			field15 = in.readUTF();
			field16 = in.readUTF();
			field17 = in.readUTF();
			field18 = in.readUTF();
			field19 = in.readUTF();
			field20 = in.readUTF();
			field21 = in.readUTF();
			field22 = in.readUTF();
			field23 = in.readUTF();
			field24 = in.readUTF();
			field25 = in.readUTF();
			field26 = in.readUTF();
			field27 = in.readUTF();
			field28 = in.readUTF();
			field29 = in.readUTF();
			field30 = in.readUTF();
			field31 = in.readUTF();
			field32 = in.readUTF();
			field33 = in.readUTF();
			field34 = in.readUTF();
			field35 = in.readUTF();
			field36 = in.readUTF();
			field37 = in.readUTF();
			field38 = in.readUTF();
			field39 = in.readUTF();
			field40 = in.readUTF();
			list.add(new TFC(id, payor, tfcDate, status, outcome, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10,
				field11, field12, field13, field14, field15, field16, field17, field18, field19, field20,
				field21, field22, field23, field24, field25, field26, field27, field28, field29, field30,
				field31, field32, field33, field34, field35, field36, field37, field38, field39, field40, false
				));

		}
		// Sorting happens once all records are read; a reply holding only the 0 marker gives an
		// empty list.
		Collections.sort(list, new IdUtils.OrderById());
		return list;
	}
}
