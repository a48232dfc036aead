package dvns.milan.io;

import dvns.milan.data.Address;
import dvns.milan.data.County;
import dvns.milan.data.Payor;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.lookups.CurrentResidence;
import dvns.milan.data.lookups.IncarcerationStatus;
import dvns.milan.data.lookups.LegalStatus;
import dvns.milan.data.lookups.LivingSituation;
import dvns.milan.data.lookups.Placement;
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

/**
 * Reads a patient's residence records.
 */
public class ResidenceTransaction extends Transaction
{
	public static List<Residence> get(int patientId, HTTPComm comm, Session s) throws Exception
	{
		DataOutput out = comm.getOutput("Milan_GetResidences", 1);
		out.writeInt(patientId);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);

		List<Residence> list = new ArrayList<Residence>();
		Payor payor;
		Address address;
		County voter;
		County residence;
		LocalDate dateAdded;
		LocalDate dateRemoved = null;
		LocalDate dateReviewed = null;
		State mail;
		Residence.CustodyInfo custody;
		Residence.FosterInfo fosterCare;
		CurrentResidence sitRes;
		Placement placement;
		IncarcerationStatus incarceration;
		LivingSituation livingSit;
		LegalStatus legalStatus;
		boolean bunk, intensive, hapwa;
		String lsyears, lsmonths, uninsured, ttd, ttdgaps, money, financialSituation, lid, gainfulEmployment, tbscreenpass, tbstatus, cdc, hud;
		int adldrug;
		int livingSituation;

		int id;
		while ((id = in.readInt()) != 0)
		{
			payor = s.getPayor(in.readInt());
			// The address must already be in the session's address list for this patient, or it
			// stays null.
			address = getAddress(s.getPatientAddresses(patientId), in.readInt());
			voter = s.getCounty(in.readInt());
			dateAdded = DateUtils.UTF2LocalDate(in.readUTF());
			dateRemoved = DateUtils.UTF2LocalDate(in.readUTF());
			dateReviewed = DateUtils.UTF2LocalDate(in.readUTF());
			residence = s.getCounty(in.readInt());
			mail = s.getState(in.readInt());
			adldrug = in.readInt();
			livingSituation = in.readInt();
			// These constructors read their own fields from the stream, so their position in this
			// order is fixed.
			custody = new Residence.CustodyInfo(in);
			fosterCare = new Residence.FosterInfo(in);
			sitRes = s.getCurrentResidence(in.readInt());
			placement = s.getPlacement(in.readInt());
			incarceration = s.getIncarcerationStatus(in.readInt());
			livingSit = s.getLivingSituation(in.readInt());
			legalStatus = s.getLegalStatus(in.readInt());
			// Only a byte of exactly 1 counts as true; any other value is false.
			bunk = in.readByte() == 1 ? true : false;
			intensive = in.readByte() == 1 ? true : false;
			hapwa = in.readByte() == 1 ? true : false;
			money = in.readUTF();
			financialSituation = in.readUTF();
			lsyears = in.readUTF();
			lsmonths = in.readUTF();
			lid = in.readUTF();
			gainfulEmployment = in.readUTF();
			cdc = in.readUTF();
			hud = in.readUTF();
			uninsured = in.readUTF();
			ttd = in.readUTF();
			ttdgaps = in.readUTF();
			tbscreenpass = in.readUTF();
			tbstatus = in.readUTF();
			
			list.add(new Residence(id, payor, address, residence, mail, money, legalStatus, voter, custody,
				fosterCare, sitRes, placement, incarceration, livingSit, bunk, adldrug,
				intensive, dateAdded,
				financialSituation,
				lsyears, lsmonths,
				lid, gainfulEmployment, cdc, hud, uninsured, ttd, ttdgaps,
				tbscreenpass, tbstatus,
				dateRemoved, livingSituation, hapwa, dateReviewed));
		}
		// Returned sorted by id regardless of server order.
		Collections.sort(list, new IdUtils.OrderById());
		return list;
	}

	/**
	 * Linear search by id; returns null when there is no match, including for an id of 0 absent
	 * from the list.
	 */
	private static Address getAddress(List<Address> addresses, int id)
	{
		for (Address a : addresses)
		{
			if (a.getId() == id) return a;
		}
		return null;
	}
}
