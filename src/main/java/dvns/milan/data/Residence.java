/*
 * Holds one client residence record: address, county, state and zip, several lookup values,
 * custody and foster flag sets, agency worker contacts and dates. The constructor that takes an id
 * and an effective date builds a record that needs no sending. The shorter constructor builds a
 * new record with id 0 and today's date, marked for sending. validate and validateForPA return
 * null or the first rule message. send writes every field to the Milan_AddResidence request only
 * while the record is marked, then stores the id from the reply. setPayor marks the record again.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.data.Validator;
import dvns.milan.data.lookups.CurrentResidence;
import dvns.milan.data.lookups.IncarcerationStatus;
import dvns.milan.data.lookups.LegalStatus;
import dvns.milan.data.lookups.LivingSituation;
import dvns.milan.data.lookups.Placement;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.ObjUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class Residence
implements Id, Serializable
{
	/**
	 * Zero until send stores the reply's detail code here; setPayor sets it back to zero.
	 */
	private int _id;
	private Address _address;
	private County _countyOfResidence;
	private State _stateOfResidence;
	private String _zipOfResidence;
	private County _countyOfCommitment;
	/**
	 * validateForPA calls this without a null check, while send writes a single zero byte in its
	 * place when it is null.
	 */
	private CustodyInfo _custodyFlags;
	private FosterInfo _fosterFlags;
	private CurrentResidence _currRes;
	private Placement _placement;
	private IncarcerationStatus _incarcStatus;
	private LivingSituation _livingSituation;
	private LegalStatus _legalStatus;
	private boolean _chronHomeless;
	/**
	 * send writes this with writeByte, so only its low eight bits reach the server.
	 */
	private int _groupHomeLevel;
	private boolean _ICFMR;
	private String _dhsWorker, _dhsWorkerPh, _dhsWorkerAddr;
	private String _ojaWorker, _ojaWorkerPh, _ojaWorkerAddr;
	private String _ihWorker, _ihWorkerPh, _ihWorkerAddr;
	private String _docWorker, _docWorkerPh, _docWorkerAddr;
	private int _fosterPlacements;
	private LocalDate _ICFMRAdmitDate;
	private LocalDate _fosterAdmitDate;
	/**
	 * Not written by send and not compared by equals.
	 */
	private LocalDate _effective;
	private Payor _payor;
	private boolean _systemsOfCare;
	/**
	 * True while the record has changes that send has not yet written; send returns at once when
	 * this is false.
	 */
	private boolean _needSync;

	/**
	 * Stores every argument by reference with no checks. _needSync starts false, so send does
	 * nothing until setPayor marks the record.
	 */
	public Residence(int id, Payor payor, Address address, County countyOfResidence, State stateOfResidence, String zipOfResidence,
		LegalStatus legalStatus, County countyOfCommitment, CustodyInfo custodyInfo, FosterInfo fosterInfo,
		CurrentResidence currentResidence, Placement placement, IncarcerationStatus incarcerationStatus,
		LivingSituation livingSituation, boolean chronicHomelessness, int groupHomeLevel, boolean icfmr,
		LocalDate icfmrAdmitDate, String dhsWorker, String dhsWorkerPh, String dhsWorkerAddr, String ojaWorker,
		String ojaWorkerPh, String ojaWorkerAddr, String ihWorker, String ihWorkerPh, String ihWorkerAddr, String docWorker, String docWorkerPh,
		String docWorkerAddr, LocalDate fosterAdmitDate, int fosterPlacements, boolean systemsOfCare,
		LocalDate effective)
	{
		_id = id;
		_payor = payor;
		_address = address;
		_countyOfResidence = countyOfResidence;
		_stateOfResidence = stateOfResidence;
		_zipOfResidence = zipOfResidence;
		_countyOfCommitment = countyOfCommitment;
		_custodyFlags = custodyInfo;
		_fosterFlags = fosterInfo;
		_currRes = currentResidence;
		_placement = placement;
		_incarcStatus = incarcerationStatus;
		_livingSituation = livingSituation;
		_chronHomeless = chronicHomelessness;
		_groupHomeLevel = groupHomeLevel;
		_ICFMR = icfmr;
		_legalStatus = legalStatus;
		_ICFMRAdmitDate = icfmrAdmitDate;
		_dhsWorker = dhsWorker;
		_dhsWorkerPh = dhsWorkerPh;
		_dhsWorkerAddr = dhsWorkerAddr;
		_ojaWorker = ojaWorker;
		_ojaWorkerPh = ojaWorkerPh;
		_ojaWorkerAddr = ojaWorkerAddr;
		_ihWorker = ihWorker;
		_ihWorkerPh = ihWorkerPh;
		_ihWorkerAddr = ihWorkerAddr;
		_docWorker = docWorker;
		_docWorkerPh = docWorkerPh;
		_docWorkerAddr = docWorkerAddr;
		_fosterAdmitDate = fosterAdmitDate;
		_fosterPlacements = fosterPlacements;
		_effective = effective;
		_systemsOfCare = systemsOfCare;
		_needSync = false;
	}

	/**
	 * Delegates with id 0 and new LocalDate(), which is today in the default time zone. _needSync
	 * is set after the this() call because the delegated constructor clears it.
	 */
	public Residence(Payor payor, Address address, County countyOfResidence, State stateOfResidence, String zipOfResidence,
		LegalStatus legalStatus, County countyOfCommitment, CustodyInfo custodyInfo, FosterInfo fosterInfo,
		CurrentResidence currentResidence, Placement placement, IncarcerationStatus incarcerationStatus,
		LivingSituation livingSituation, boolean chronicHomelessness, int groupHomeLevel, boolean icfmr,
		LocalDate icfmrAdmitDate, String dhsWorker, String dhsWorkerPh, String dhsWorkerAddr, String ojaWorker,
		String ojaWorkerPh, String ojaWorkerAddr, String ihWorker, String ihWorkerPh, String ihWorkerAddr, String docWorker,
		String docWorkerPh, String docWorkerAddr, LocalDate fosterAdmitDate, int fosterPlacements, boolean systemsOfCare)
	{
		this(0, payor, address, countyOfResidence, stateOfResidence, zipOfResidence, legalStatus, countyOfCommitment,
			custodyInfo, fosterInfo, currentResidence, placement, incarcerationStatus, livingSituation, chronicHomelessness,
			groupHomeLevel, icfmr, icfmrAdmitDate, dhsWorker, dhsWorkerPh, dhsWorkerAddr, ojaWorker,
			ojaWorkerPh, ojaWorkerAddr, ihWorker, ihWorkerPh,
			ihWorkerAddr, docWorker, docWorkerPh, docWorkerAddr, fosterAdmitDate, fosterPlacements, systemsOfCare,
			new LocalDate());
		_needSync = true;
	}
	
	public int getId()
	{
		return _id;
	}
	
	public Address getAddress()
	{
		return _address;
	}
	
	public County getCountyOfResidence()
	{
		return _countyOfResidence;
	}
	
	public State getStateOfResidence()
	{
		return _stateOfResidence;
	}

	public String getZipOfResidence()
	{
		return _zipOfResidence;
	}

	public County getCountyOfCommitment()
	{
		return _countyOfCommitment;
	}
	
	public CustodyInfo getCustodyInfo()
	{
		return _custodyFlags;
	}
	
	public FosterInfo getFosterInfo()
	{
		return _fosterFlags;
	}
	
	public CurrentResidence getCurrentResidence()
	{
		return _currRes;
	}
	
	public Placement getRestrictivePlacement()
	{
		return _placement;
	}
	
	public LegalStatus getLegalStatus()
	{
		return _legalStatus;
	}
	
	public IncarcerationStatus getIncarcerationStatus()
	{
		return _incarcStatus;
	}
	
	public LivingSituation getLivingSituation()
	{
		return _livingSituation;
	}
	
	public boolean isChronicHomlessness()
	{
		return _chronHomeless;
	}
	
	public int getGroupHomeLevel()
	{
		return _groupHomeLevel;
	}
	
	public boolean isICFMR()
	{
		return _ICFMR;
	}
	
	public boolean isSystemsOfCare()
	{
		return _systemsOfCare;
	}
	
	public LocalDate getICFMRAdmitDate()
	{
		return _ICFMRAdmitDate;
	}
	
	public String getDHSWorker()
	{
		return _dhsWorker;
	}
	
	public String getDHSWorkerPh()
	{
		return _dhsWorkerPh;
	}
	public String getDHSWorkerAddr()
	{
		return _dhsWorkerAddr;
	}
	
	public String getDOCWorker()
	{
		return _docWorker;
	}

	public String getDOCWorkerPh()
	{
		return _docWorkerPh;
	}
	
	public String getDOCWorkerAddr()
	{
		return _docWorkerAddr;
	}
	
	public String getOJAWorker()
	{
		return _ojaWorker;
	}
	public String getOJAWorkerPh()
	{
		return _ojaWorkerPh;
	}
	public String getOJAWorkerAddr()
	{
		return _ojaWorkerAddr;
	}


	public String getIHWorker()
	{
		return _ihWorker;
	}
	public String getIHWorkerPh()
	{
		return _ihWorkerPh;
	}
	public String getIHWorkerAddr()
	{
		return _ihWorkerAddr;
	}
	
	public LocalDate getFosterAdmitDate()
	{
		return _fosterAdmitDate;
	}
	
	public int getFosterPlacements()
	{
		return _fosterPlacements;
	}
	
	public LocalDate getEffective()
	{
		return _effective;
	}
	
	public Payor getPayor()
	{
		return _payor;
	}
	
	/**
	 * Zeroing the id and setting _needSync means the next send transmits the whole record again
	 * and replaces the id with the one in the reply.
	 */
	public void setPayor(Payor payor)
	{
		_payor = payor;
		_id = 0;
		_needSync = true;
	}

	/**
	 * Returns null when every rule passes, otherwise only the message of the first rule that
	 * fails, so the order of the checks decides which message the user sees. It reads _currRes,
	 * _livingSituation, _placement, _zipOfResidence, _custodyFlags and _fosterFlags without null
	 * checks, so those must be set; validate checks the first four of them beforehand.
	 */
	public Object validateForPA(Patient.FullChart chart, int batch)
	{
		if (chart == Patient.FullChart.NONE || chart == Patient.FullChart.OPTIONAL)
			return null;

		// These are the same four batch numbers that validate exempts once the address passes.
		if (batch == 101 || batch == 164 || batch == 176 || batch == 182)
			return null;
		
		if (_countyOfCommitment == null)
			return "Must select County of Commitment.";

		if (_legalStatus == null)
			return "Invalid Legal Status.";

		// For legal status 1 or 9, the commitment county id must be 0 or 1. For example, status 9
		// with county id 3 fails. Any other status instead needs a county whose validResidence()
		// is true.
		if (_legalStatus.getId() == 1 || _legalStatus.getId() == 9)
		{
			if (_countyOfCommitment.getId() > 1)
				return "County of Commitment must be None for that Legal Status.";
		}
		else if (!_countyOfCommitment.validResidence())
			return _countyOfCommitment.toString() + " is not valid for County of Commitment.";

		// Residence id 10 and zip "99999" must appear together. Residence 10 with zip "12345"
		// fails, and any other residence with "99999" fails too.
		if (_currRes.getId() == 10)
		{
			if (!_zipOfResidence.equals("99999"))
				return "Homeless-Streets requires zip code 99999.";
		}
		else if (_zipOfResidence.equals("99999"))
			return "Zip code 99999 only valid for Homeless-Streets.";
		
		if (_incarcStatus == null)
			return "Invalid incarceration status.";
		
		// Incarceration status 1 requires residence 8. Because this check runs first, status 1
		// with the wrong residence reports this message rather than the living situation message
		// below.
		if (_incarcStatus.getId() == 1 && _currRes.getId() != 8)
			return "'In prison' status requires Residence 'Institutional Setting'.";
		
		// Status 1 or 3 forces living situation 1; the message names the status using its
		// toString().
		if ((_incarcStatus.getId() == 1 || _incarcStatus.getId() == 3) && (_livingSituation.getId() != 1))
			return "Living Situation must be 'Alone' if customer is in " + _incarcStatus.toString() + ".";

		if ((_currRes.getId() == 8) && (_livingSituation.getId() != 1))
			return "Institutional Setting requires Living Situation of 'Alone'.";
			
		// Placement 5 needs a nonzero group home level. Any other placement rejects a positive
		// level, although a negative level still passes.
		if (_placement.getId() == 5)
		{
			if (_groupHomeLevel == 0)
				return "Please indicate Group Home Level.";
		}
		else if (_groupHomeLevel > 0)
			return "Group Home level not applicable unless Child Placement is 'Group Home'.";

		// The ICF flag and its admit date must be present together or absent together.
		if (_ICFMR)
		{
			if (_ICFMRAdmitDate == null)
				return "Please indicate ICF/IID admittance date.";
		}
		else if (_ICFMRAdmitDate != null)
		{
			return "ICF/IID admittance date not applicable unless ICF/MR is selected.";
		}
		// When the DHS custody bit is set, each of name, phone and address goes through
		// Validator.require, which gets 40, 20 and 40 as its third argument, and the first
		// non-null result is returned. When the bit is clear, any non-empty field is rejected,
		// checked in the order name, phone, address. A null or empty string counts as absent.
		if (_custodyFlags.isDHS())
		{
			Object r = Validator.require(_dhsWorker, "DHS Worker", 40);
			if (r != null)
				return r;
			
			r = Validator.require(_dhsWorkerPh, "DHS Worker phone", 20);
			if (r != null)
				return r;
			
			r = Validator.require(_dhsWorkerAddr, "DHS Worker address", 40);
			if (r != null)
				return r;
		}
		else if (_dhsWorker != null && _dhsWorker.length() != 0)
			return "DHS Worker not applicable unless DHS custody is selected.";
		else if (_dhsWorkerPh != null && _dhsWorkerPh.length() != 0)
			return "DHS Worker Phone not applicable unless DHS custody is selected.";
		else if (_dhsWorkerAddr != null && _dhsWorkerAddr.length() != 0)
			return "DHS Worker Address not applicable unless DHS custody is selected.";

		// Applies the same rule as the DHS block, for the OJA custody bit and its three worker
		// fields.
		if (_custodyFlags.isOJA())
		{
			Object r = Validator.require(_ojaWorker, "OJA Worker", 40);
			if (r != null)
				return r;
			
			r = Validator.require(_ojaWorkerPh, "OJA Worker phone", 20);
			if (r != null)
				return r;
			
			r = Validator.require(_ojaWorkerAddr, "OJA Worker address", 40);
			if (r != null)
				return r;
		}
		else if (_ojaWorker != null && _ojaWorker.length() != 0)
			return "OJA Worker not applicable unless OJA custody is selected.";
		else if (_ojaWorkerPh != null && _ojaWorkerPh.length() != 0)
			return "OJA Worker Phone not applicable unless OJA custody is selected.";
		else if (_ojaWorkerAddr != null && _ojaWorkerAddr.length() != 0)
			return "OJA Worker Address not applicable unless OJA custody is selected.";
		
		// Applies the same rule again, for the IH custody bit and its worker fields.
		if(_custodyFlags.isIH())
		{
			Object r = Validator.require(_ihWorker, "IH Worker", 40);
			if (r != null)
				return r;
			r = Validator.require(_ihWorkerPh, "IH Worker phone", 20);
			if (r != null)
				return r;
			r = Validator.require(_ihWorkerAddr, "IH Worker address", 40);
			if (r != null)
				return r;
		}
		else if (_ihWorker != null && _ihWorker.length() != 0)
			return "IH Worker not applicable unless IH custody is selected.";
		else if (_ihWorkerPh != null && _ihWorkerPh.length() != 0)
			return "IH Worker Phone not applicable unless IH custody is selected.";
		else if (_ihWorkerAddr != null && _ihWorkerAddr.length() != 0)
			return "IH Worker Address not applicable unless IH custody is selected.";
		
		// Applies the same rule for the DOC custody bit; only the labels passed to
		// Validator.require differ.
		if (_custodyFlags.isDOC())
		{
			Object r = Validator.require(_docWorker, "doc Worker", 40);
			if (r != null)
				return r;
			
			r = Validator.require(_docWorkerPh, "DOC Worker phone", 20);
			if (r != null)
				return r;
			
			r = Validator.require(_docWorkerAddr, "DOC Worker address", 40);
			if (r != null)
				return r;
		}
		else if (_docWorker != null && _docWorker.length() != 0)
			return "DOC Worker not applicable unless DOC custody is selected.";
		else if (_docWorkerPh != null && _docWorkerPh.length() != 0)
			return "DOC Worker Phone not applicable unless DOC custody is selected.";
		else if (_docWorkerAddr != null && _docWorkerAddr.length() != 0)
			return "DOC Worker Address not applicable unless DOC custody is selected.";

		// Placement 4 needs a foster admit date. With the multiple flag set, the count must be at
		// least 2; for example, a count of 1 fails. Without the flag, the count must not be
		// positive. For any other placement, the admit date, the TFC flag, the multiple flag and a
		// positive count are each rejected, in that order.
		if (_placement.getId() == 4)
		{
			if (_fosterAdmitDate == null)
				return "Please indicate foster care placement date.";

			if (_fosterFlags.isMultiFoster())
			{
				if (_fosterPlacements <= 1)
					return "Please indicate the number of foster care placements.";
			}
			else if (_fosterPlacements > 0)
				return "Number of foster care placements not applicable unless multiple placements is selected.";
		}
		else if (_fosterAdmitDate != null)
			return "Foster care placement date not applicable unless foster care is selected.";
		else if (_fosterFlags.isTFC())
			return "Theraputic foster care not applicable unless foster care is selected.";
		else if (_fosterFlags.isMultiFoster())
			return "Multiple Foster placements not applicable unless foster care is selected.";
		else if (_fosterPlacements > 0)
			return "Number of foster placements not applicable unless foster care is selected.";

		return null;
	}

	/**
	 * When isPinnacle is true, the method returns null without checking anything. Otherwise the
	 * address is always checked, even for the exempt batches, because that check comes before the
	 * batch test.
	 */
	public Object validate(boolean isPinnacle, int batch)
	{
		if (isPinnacle)
			return null;

		if (_address == null)
			return "Primary address must not be empty.";

		// Passes on the first message from the address's own validation unchanged.
		Object r = _address.validate();
		if (r != null)
			return r;

		if (batch == 101 || batch == 164 || batch == 176 || batch == 182)
			return null;

		if (_livingSituation == null)
			return "Invalid living situation.";

		if (_currRes == null)
			return "Invalid Residence Type.";
		
		if (_incarcStatus == null)
			return "Must select Incarcerated.";
		
		if (_placement == null)
			return "Must select Child Placement.";

		if (_countyOfResidence == null)
			return "County of Residence required.";
		
		if (!_countyOfResidence.validResidence())
			return _countyOfResidence.toString() + " is not valid for County of Residence.";
		
		if (_stateOfResidence == null)
			return "State of Residence required.";
		
		if (!_stateOfResidence.validResidence())
			return _stateOfResidence.toString() + " is not valid for State of Residence.";
		
		if (_zipOfResidence == null)
			return "Must provide valid zip code.";
		
		// Counts only the digits after removing every non-digit. "12345-6789" leaves 9 digits and
		// passes, "1234" fails, and "12a345" leaves 5 digits and passes.
		String z = _zipOfResidence.replaceAll("\\D", "");
		if (z.length() != 5 && z.length() != 9)
			return "Zip code must contain either five or nine digits.";

		return null;
	}
	
	/**
	 * Returns false without any I/O when nothing needs sending, and true after a reply is
	 * processed. Any exception from writing or from the reply propagates, and it leaves _id and
	 * _needSync unchanged, so the same record can be sent again.
	 */
	public boolean send(int batch, HTTPComm comm)
	throws Exception
	{
		if (!_needSync)
			return false;

		Transaction.log("Milan_AddResidence", 1, "Send");
		// The write order below is the record layout the receiving service reads, so adding,
		// removing or reordering a write changes that layout. A null lookup or a null address is
		// written as id 0.
		DataOutput o = comm.getOutput("Milan_AddResidence", 1);
		o.writeInt(batch);
		o.writeInt(_payor.getId());
		o.writeInt((_address == null) ? 0 : _address.getId());
		o.writeInt((_countyOfCommitment == null) ? 0 : _countyOfCommitment.getId());
		o.writeUTF(DateUtils.formatSQLDate(_ICFMRAdmitDate));
		o.writeUTF(DateUtils.formatSQLDate(_fosterAdmitDate));
		o.writeInt((_countyOfResidence == null) ? 0 : _countyOfResidence.getId());
		o.writeInt((_stateOfResidence == null) ? 0 : _stateOfResidence.getId());
		o.writeInt((_currRes == null) ? 0 : _currRes.getId());
		o.writeInt((_placement == null) ? 0 : _placement.getId());
		o.writeInt((_incarcStatus == null) ? 0 : _incarcStatus.getId());
		o.writeInt((_livingSituation == null) ? 0 : _livingSituation.getId());
		o.writeInt((_legalStatus == null) ? 0 : _legalStatus.getId());
		// A null flag set is written as one zero byte; otherwise the set writes itself through its
		// VBitSet.
		if (_custodyFlags == null)
			o.writeByte(0);
		else
			_custodyFlags.send(o);
		if (_fosterFlags == null)
			o.writeByte(0);
		else
			_fosterFlags.send(o);
		// Booleans are encoded as 1 for true and 2 for false, not as 0 and 1.
		o.writeByte(_chronHomeless ? 1 : 2);
		o.writeByte(_groupHomeLevel);
		o.writeByte(_ICFMR ? 1 : 2);
		// writeByte keeps only the low eight bits; for example, 300 placements would be sent as
		// 44.
		o.writeByte(_fosterPlacements);
		o.writeByte(_systemsOfCare ? 1 : 2);
		o.writeUTF(_zipOfResidence);
		o.writeUTF(_dhsWorker);
		o.writeUTF(_dhsWorkerPh);
		o.writeUTF(_dhsWorkerAddr);
		o.writeUTF(_ojaWorker);
		o.writeUTF(_ojaWorkerPh);
		o.writeUTF(_ojaWorkerAddr);
		o.writeUTF(_ihWorker);
		o.writeUTF(_ihWorkerPh);
		o.writeUTF(_ihWorkerAddr);
		o.writeUTF(_docWorker);
		o.writeUTF(_docWorkerPh);
		o.writeUTF(_docWorkerAddr);
		// The reply is read only after every field is written; the header's detail code becomes
		// this record's id.
		DataInput i = comm.getInput();
		_id = Transaction.processReturnHeader(i, 1).detailCode;
		_needSync = false;
		return true;
	}
	
	/**
	 * Uses only the address, which keeps it consistent with equals, since equal records have equal
	 * addresses. Residences that share an address fall into the same hash bucket.
	 */
	@Override
	public int hashCode()
	{
		return (_address == null) ? 0 : _address.hashCode();
	}
	
	/**
	 * Compares the data fields and the payor but not _id, _effective or _needSync. A record that
	 * has already been sent and an unsent record with the same data therefore compare equal.
	 * Primitive fields are boxed and passed through ObjUtils.equals like the others.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;

		if (o == null || !(o instanceof Residence))
			return false;
		
		Residence rhs = (Residence)o;
		
		return ObjUtils.equals(_address, rhs._address) &&
			ObjUtils.equals(_countyOfCommitment, rhs._countyOfCommitment) &&
			ObjUtils.equals(_ICFMRAdmitDate, rhs._ICFMRAdmitDate) &&
			ObjUtils.equals(_fosterAdmitDate, rhs._fosterAdmitDate) &&
			ObjUtils.equals(_countyOfResidence, rhs._countyOfResidence) &&
			ObjUtils.equals(_stateOfResidence, rhs._stateOfResidence) &&
			ObjUtils.equals(_custodyFlags, rhs._custodyFlags) &&
			ObjUtils.equals(_legalStatus, rhs._legalStatus) &&
			ObjUtils.equals(_custodyFlags, rhs._custodyFlags) &&
			ObjUtils.equals(_custodyFlags, rhs._custodyFlags) &&
			ObjUtils.equals(_custodyFlags, rhs._custodyFlags) &&
			ObjUtils.equals(_custodyFlags, rhs._custodyFlags) &&
			ObjUtils.equals(_fosterFlags, rhs._fosterFlags) &&
			ObjUtils.equals(_currRes, rhs._currRes) &&
			ObjUtils.equals(_placement, rhs._placement) &&
			ObjUtils.equals(_incarcStatus, rhs._incarcStatus) &&
			ObjUtils.equals(_livingSituation, rhs._livingSituation) &&
			ObjUtils.equals(_chronHomeless, rhs._chronHomeless) &&
			ObjUtils.equals(_groupHomeLevel, rhs._groupHomeLevel) &&
			ObjUtils.equals(_ICFMR, rhs._ICFMR) &&
			ObjUtils.equals(_fosterPlacements, rhs._fosterPlacements) &&
			ObjUtils.equals(_systemsOfCare, rhs._systemsOfCare) &&
			ObjUtils.equals(_zipOfResidence, rhs._zipOfResidence) &&
			ObjUtils.equals(_dhsWorker, rhs._dhsWorker) &&
			ObjUtils.equals(_dhsWorkerPh, rhs._dhsWorkerPh) &&
			ObjUtils.equals(_dhsWorkerAddr, rhs._dhsWorkerAddr)&&
			ObjUtils.equals(_ojaWorker, rhs._ojaWorker) &&
			ObjUtils.equals(_ojaWorkerPh, rhs._ojaWorkerPh) &&
			ObjUtils.equals(_ojaWorkerAddr, rhs._ojaWorkerAddr)&&
			ObjUtils.equals(_ihWorker, rhs._ihWorker) &&
			ObjUtils.equals(_ihWorkerPh, rhs._ihWorkerPh) &&
			ObjUtils.equals(_ihWorkerAddr, rhs._ihWorkerAddr)&&
			ObjUtils.equals(_docWorker, rhs._docWorker) &&
			ObjUtils.equals(_docWorkerPh, rhs._docWorkerPh) &&
			ObjUtils.equals(_payor, rhs._payor) &&
			ObjUtils.equals(_docWorkerAddr, rhs._docWorkerAddr);
	}
	
	/**
	 * Four custody flags stored in one VBitSet, each reached through its own index constant.
	 * validateForPA reads the flags to decide which worker fields are required or rejected.
	 */
	public static class CustodyInfo
	implements Serializable
	{
		private VBitSet _bits;
		
		private final static byte DHS = 0;
		private final static byte OJA = 1;
		private final static byte IH = 2;
		private final static byte DOC = 3;

		public CustodyInfo()
		{
			// The width of 4 matches the four index constants and the width used by the DataInput
			// constructor.
			_bits = new VBitSet(0, 4);
		}
		
		/**
		 * Builds a new VBitSet from rhs's set, so setters called on this object do not go through
		 * rhs's field.
		 */
		public CustodyInfo(CustodyInfo rhs)
		{
			_bits = new VBitSet(rhs._bits);
		}
		
		public CustodyInfo(DataInput in)
		throws IOException
		{
			// Reads the flags with a width of 4, so the stream must hold a set written in the
			// format that send produces.
			_bits = new VBitSet(in, 4);
		}
		
		public void send(DataOutput out)
		throws IOException
		{
			_bits.send(out);
		}
		
		public boolean isDHS()
		{
			return _bits.get(DHS);
		}
		public boolean isOJA()
		{
			return _bits.get(OJA);
		}
		public boolean isIH()
		{
			return _bits.get(IH);
		}
		public boolean isDOC()
		{
			return _bits.get(DOC);
		}

		
		public void setDHS(boolean b)
		{
			_bits.set(DHS, b);
		}
		public void setOJA(boolean b)
		{
			_bits.set(OJA, b);
		}
		
		public void setIH(boolean b)
		{
			_bits.set(IH, b);
		}
		
		public void setDOC(boolean b)
		{
			_bits.set(DOC, b);
		}
		
		/**
		 * Delegates to the bit set, which matches equals.
		 */
		@Override
		public int hashCode()
		{
			return _bits.hashCode();
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			
			if (o == null || !(o instanceof CustodyInfo))
				return false;
			
			return _bits.equals(((CustodyInfo)o)._bits);
		}
	}
	
	/**
	 * Two foster flags in a VBitSet of width 2: therapeutic foster care at index 0 and multiple
	 * placements at index 1. validateForPA only accepts either flag when the placement id is 4.
	 */
	public static class FosterInfo
	implements Serializable
	{
		private VBitSet _bits;
		
		private final static byte TFC = 0;
		private final static byte MULTI = 1;
		
		public FosterInfo()
		{
			_bits = new VBitSet(0, 2);
		}
		
		public FosterInfo(FosterInfo rhs)
		{
			_bits = new VBitSet(rhs._bits);
		}
		
		/**
		 * Reads a set of width 2, matching what send writes through _bits.
		 */
		public FosterInfo(DataInput in)
		throws IOException
		{
			_bits = new VBitSet(in, 2);
		}
		
		public void send(DataOutput out)
		throws IOException
		{
			_bits.send(out);
		}
		
		public boolean isTFC()
		{
			return _bits.get(TFC);
		}
		
		public boolean isMultiFoster()
		{
			return _bits.get(MULTI);
		}
		
		public void setTFC(boolean b)
		{
			_bits.set(TFC, b);
		}
		
		public void setMultiFoster(boolean b)
		{
			_bits.set(MULTI, b);
		}
		
		@Override
		public int hashCode()
		{
			return _bits.hashCode();
		}
		
		/**
		 * Two FosterInfo objects are equal exactly when their bit sets are equal.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			
			if (o == null || !(o instanceof FosterInfo))
				return false;
			
			return _bits.equals(((FosterInfo)o)._bits);
		}
	}

}
