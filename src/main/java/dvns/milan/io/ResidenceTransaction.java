/*
 * Loads a patient's residence records from the server and builds a Residence from each. Fields are
 * read by position until an id of 0, and numeric references resolve through the Session's lookups
 * and the patient's stored addresses. The result is sorted by id.
 */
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

public class ResidenceTransaction extends Transaction
{
	public static List<Residence> get(int patientId, HTTPComm comm, Session s) throws Exception
	{
		DataOutput out = comm.getOutput("Milan_GetResidences", 1);
		out.writeInt(patientId);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);

		List<Residence> list = new ArrayList<Residence>();
		// These locals are declared once outside the loop and fully reassigned for every record,
		// so no value carries over from one residence to the next.
		Payor payor;
		Address address;
		County countyOfCommitment;
		County countyOfResidence;
		LocalDate icfmrAdmitDate;
		LocalDate fosterAdmitDate = null;
		LocalDate effective = null;
		State stateOfResidence;
		Residence.CustodyInfo custodyInfo;
		Residence.FosterInfo fosterInfo;
		CurrentResidence currentResidence;
		Placement placement;
		IncarcerationStatus incarcerationStatus;
		LivingSituation livingSituation;
		LegalStatus legalStatus;
		boolean chronicHomelessness, icfmr, systemsOfCare;
		String dhsWorkerPh, dhsWorkerAddr, ihWorkerPh, ihWorkerAddr, docWorker, zipOfResidence, dhsWorker, ojaWorker, ojaWorkerPh, docWorkerPh, docWorkerAddr, ojaWorkerAddr, ihWorker;
		int groupHomeLevel;
		int fosterPlacements;

		int id;
		while ((id = in.readInt()) != 0)
		{
			payor = s.getPayor(in.readInt());
			// The address id is matched against the session's addresses for this patient; no match
			// gives null.
			address = getAddress(s.getPatientAddresses(patientId), in.readInt());
			countyOfCommitment = s.getCounty(in.readInt());
			icfmrAdmitDate = DateUtils.UTF2LocalDate(in.readUTF());
			fosterAdmitDate = DateUtils.UTF2LocalDate(in.readUTF());
			effective = DateUtils.UTF2LocalDate(in.readUTF());
			countyOfResidence = s.getCounty(in.readInt());
			stateOfResidence = s.getState(in.readInt());
			groupHomeLevel = in.readInt();
			fosterPlacements = in.readInt();
			// CustodyInfo and FosterInfo each read their own block from the stream here, between
			// the lookup ids, so where they sit in this sequence is part of the wire layout.
			custodyInfo = new Residence.CustodyInfo(in);
			fosterInfo = new Residence.FosterInfo(in);
			currentResidence = s.getCurrentResidence(in.readInt());
			placement = s.getPlacement(in.readInt());
			incarcerationStatus = s.getIncarcerationStatus(in.readInt());
			livingSituation = s.getLivingSituation(in.readInt());
			legalStatus = s.getLegalStatus(in.readInt());
			// Flags come as single bytes where only 1 is true; 0, 2 or any other value reads as
			// false.
			chronicHomelessness = in.readByte() == 1 ? true : false;
			icfmr = in.readByte() == 1 ? true : false;
			systemsOfCare = in.readByte() == 1 ? true : false;
			zipOfResidence = in.readUTF();
			dhsWorker = in.readUTF();
			dhsWorkerPh = in.readUTF();
			dhsWorkerAddr = in.readUTF();
			ojaWorker = in.readUTF();
			ojaWorkerPh = in.readUTF();
			ojaWorkerAddr = in.readUTF();
			ihWorker = in.readUTF();
			ihWorkerPh = in.readUTF();
			ihWorkerAddr = in.readUTF();
			docWorker = in.readUTF();
			docWorkerPh = in.readUTF();
			docWorkerAddr = in.readUTF();
			
			// Arguments follow the constructor's order, not the read order: countyOfResidence, for
			// example, is read after effective but passed fourth, so match by name when adding a
			// field.
			list.add(new Residence(id, payor, address, countyOfResidence, stateOfResidence, zipOfResidence, legalStatus, countyOfCommitment, custodyInfo,
				fosterInfo, currentResidence, placement, incarcerationStatus, livingSituation, chronicHomelessness, groupHomeLevel,
				icfmr, icfmrAdmitDate,
				dhsWorker,
				dhsWorkerPh, dhsWorkerAddr,
				ojaWorker, ojaWorkerPh, ojaWorkerAddr, ihWorker, ihWorkerPh, ihWorkerAddr, docWorker,
				docWorkerPh, docWorkerAddr,
				fosterAdmitDate, fosterPlacements, systemsOfCare, effective));
		}
		Collections.sort(list, new IdUtils.OrderById());
		return list;
	}

	/**
	 * A linear scan that returns the first address with the id, or null; with duplicate ids the
	 * earlier entry wins.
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
