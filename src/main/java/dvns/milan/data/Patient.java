/*
 * Models a patient record that can be shown as a table row, checked before saving and written to
 * the server. The setters for dates, flags, full chart and QA therapist set a dirty mark. send
 * writes the record only while that mark is set, then takes back the server's id, a possible reset
 * of rName and an updated warning, and clears the mark. save calls send first, then puts this
 * patient into the session's list in place of any entry with the same id, keeping the list sorted
 * by id. The static helpers turn a birth date and a reference date into whole-year ages and age
 * bands.
 */
package dvns.milan.data;

import dvns.data.Gender;
import dvns.data.LinkItem;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.milan.io.PatientsTransaction;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class Patient extends LinkItem implements TableObject
					  ,HasPatient
{
	private LocalDate 		_DOB;
	private LocalDate 		_curAdmit;
	private String 			_rName;
	private APSName			_nName;
	private String			_patient1;
	private String			_patient2;
	private String			_comments;
	private String			_SSN;
	private Gender 			_gender;
	private Client 			_client;
	private Warning			_warning;
	private FullChart 		_fullChart;
	private Therapist 		_theraQA;
	/**
	 * Bit set indexed by Flags ids; the constructor guarantees it is never null afterwards.
	 */
	private VBitSet			_flags;

	private int				_cashCredit;
	
	/**
	 * Dirty mark: set by the syncing setters, cleared only at the end of a completed send.
	 */
	private boolean			_needSync;
	/**
	 * Starts false and only setHasChart turns it on; nothing here turns it back off.
	 */
	private boolean			_hasChart;

	public Patient(int id, APSName name, String rName, String ssn, String patient1, String patient2,
			String comments, Gender gender, LocalDate dob, LocalDate effective, LocalDate expires,
			LocalDate curAdmit, Client client, Warning warning, FullChart fullChart, Therapist therapist,
			int cashCredit, VBitSet flags, boolean needSync)
	{
		// The inherited effective and expires dates serve as the admitted and discharged dates
		// (see getAdmitted and getDischarged).
		super(id, name.toString(), effective, expires);
		_nName = name;
		_rName = rName;
		_patient1 = patient1;
		_patient2 = patient2;
		_comments = comments;
		_SSN = ssn;
		_DOB = dob;
		_curAdmit = curAdmit;
		_gender = gender;
		_client = client;
		_warning = warning;
		_fullChart = fullChart;
		_needSync = needSync;
		_flags = flags;

		_hasChart = false;

		_theraQA = therapist;
		_cashCredit = cashCredit;
		// A missing flag set becomes a cleared set sized by Flags.LABELS (seven bits), so getFlag
		// and setFlag always have a set to work on.
		if (_flags == null)
			_flags = new VBitSet(0, Flags.LABELS.length);
	}

	public APSName 		getNName()		{return _nName;}
	public VBitSet		getFlags()		{return _flags;}
	public boolean		getFlag(int flag) {return _flags.get(flag);}
	public String 		getFirstName()	{return _nName.getFirst();}
	public String 		getMiddleName()	{return _nName.getMiddle();}
	public String 		getLastName()	{return _nName.getLast();}
	public String 		getMaidenName()	{return _nName.getMaiden();}
	public String 		getSuffixStr()	{return _nName.getSuffixStr();}
	public APSName.Suffix	getSuffix()		{return _nName.getSuffix();}
	public String 		getRName()		{return _rName;}
	public String		getPatient1()	{return _patient1;}
	public String		getPatient2()	{return _patient2;}
	public String		getInternallComments() {return _comments;}
	public String 		getSSN()		{return _SSN;}
	public LocalDate 	getDoB()		{return _DOB;}
	public LocalDate	getAdmitted()	{return _effective;}
	public LocalDate	getDischarged()	{return _expires;}
	public LocalDate	getCurAdmit()		{return _curAdmit;}
	public Gender		getGender()		{return _gender;}
	public Client 		getClient()		{return _client;}
	public Warning		getWarning()	{return _warning;}
	public FullChart 	getFullChart()	{return _fullChart;}
	public Therapist 	getTherapistQA(){return _theraQA;}
	public int	 		getCashCredit()	{return _cashCredit;}
	
	@Override
	public Patient		getPatient()	{return this;}
	
	public boolean		hasChart()		{return _hasChart;}

	public boolean		isDirty()		{return _needSync;}

	// age as of today
	public int		 	getAge() 
	{
		return getAgeAsOf(null);
	}

	// may pass null to calc age as of today.
	public int		 	getAgeAsOf(LocalDate asOf) 
	{
		return Patient.getAgeAsOf(asOf, _DOB);
	}
	
	/**
	 * Subtracts the years, then takes one off if this year's birthday has not yet come: born on
	 * the 15th of August, checked on the 14th of August fourteen years later gives 14 - 1 = 13,
	 * and a day later gives 14. A 29 February birthday counts from 1 March in non-leap years.
	 * birthDate must be non-null; a null asOf means today.
	 */
	public static int		 getAgeAsOf(LocalDate asOf, LocalDate birthDate) 
	{
		if(asOf == null)
			asOf = new LocalDate();
			
		int age = asOf.getYear() - birthDate.getYear();
		if (birthDate.getMonthOfYear() > asOf.getMonthOfYear())
			age--;
		else if ((birthDate.getMonthOfYear() == asOf.getMonthOfYear()) && (birthDate.getDayOfMonth() > asOf.getDayOfMonth()))
			age--;
		
		return age;
	}

	public static boolean is12to17(LocalDate asOf, LocalDate birthDate) 
	{
		// Both bounds are inclusive, so ages 12 through 17 qualify.
		return(getAgeAsOf(asOf, birthDate) >= 12 && getAgeAsOf(asOf, birthDate) <= 17);
	}

	public static boolean isOver18(LocalDate asOf, LocalDate birthDate) 
	{
		return(getAgeAsOf(asOf, birthDate) >= 18);
	}

	public static boolean isAdult (LocalDate asOf, LocalDate birthDate) 
	{
		return(getAgeAsOf(asOf, birthDate) >= 21);
	}

	public static boolean is0to36Months(LocalDate asOf, LocalDate birthDate)
	{
		// asOf counts from the birth date itself (after the day before) up to, but not including,
		// the day 36 months later. Unlike getAgeAsOf, asOf may not be null here.
		LocalDate limit = birthDate.plusMonths(36);
		return(asOf.isAfter(birthDate.minusDays(1)) && asOf.isBefore(limit));
	}
	
	public static boolean is5y6m(LocalDate asOf, LocalDate birthDate)
	{
		// Strictly after birth plus 66 months (five and a half years), so on that exact day the
		// result is false.
		return(asOf.isAfter(birthDate.plusMonths(66)));
	}

	public boolean hasRehab()
	{
		return getFlag(Flags.ALLOWREHAB.getId());
	}

	public boolean isGeneric()
	{
		return getFlag(Flags.GENERIC.getId());
	}

	public boolean isBlocked()
	{
		return getFlag(Flags.BLOCKNEWNOTES.getId());
	}
	
	//
	//		SETTERS
	//
	public void setCashCredit(int cashCredit) {_cashCredit = cashCredit;}
	/**
	 * One-way switch; there is no setter that clears it.
	 */
	public void setHasChart() {_hasChart = true;}
	public void setDates(LocalDate effective, LocalDate expires) 
	{
		_effective = effective;
		_expires = expires;
		_needSync = true;
	}
	public void setFlag(int flag, boolean value) 
	{
		_flags.set(flag, value);
		_needSync = true;
	}
	public void setFullChart(FullChart fullChart)
	{
		_fullChart = fullChart;
		_needSync = true;
	}
	
	public void setTherapistQA(Therapist theraQA)
	{
		_theraQA = theraQA;
		_needSync = true;
	}
	
	/**
	 * Unlike the other setters, this one leaves the dirty mark alone, so a warning change on its
	 * own does not make send write anything.
	 */
	public void setWarning(Warning warning)
	{
		_warning = warning;
	}

	public static Patient getBogus()
	{
		return Patient.getBogus(0);
	}

	/**
	 * Placeholder patient with " *ANY*" first and last names, empty strings, null references and a
	 * default flag set. needSync is false, so send returns without writing.
	 */
	public static Patient getBogus(int id)
	{
		return new Patient(id    				// id
							, new APSName(" *ANY*" // first
										 , ""      // middle
										 , " *ANY*"  // last
										 , ""      // maiden
										 , APSName.Suffix.NONE)
							, ""				// rName
							, ""				// ssn
							, ""				// patient1
							, ""				// patient2
							, ""				// comments
							, null				// gender
							, null				// dob
							, null				// effective
							, null				// expires
							, null				// curAdmit
							, null				// client
							, null				// warning
							, null				// fullChart
							, null				// therapist
							, 0					// cashCredit
							, null				// flags
							, false				// needSync
							);
	}

	/**
	 * Returns the first problem found, in this order: base item, name, provider, birth date, SSN,
	 * name lengths, then the server duplicate check; null means every check passed. The duplicate
	 * lookup runs only when checkDupes is true, dupeExempt is false and the DUPLICATE bit is
	 * clear; that bit is read by ordinal, which equals its id of 2.
	 */
	public Object validate(HTTPComm comm, boolean dupeExempt, boolean checkDupes)
	{
		Object base = super.validate();
		if (base != null)
			return base;
			
		Object nname = _nName.validate();
		if (nname != null)
			return nname;

		if (_client == null)
			return "You must select a default provider";

		// Birth dates before DateUtils.LOCALTIMEBEGINS are rejected along with a missing one.
		if ((_DOB == null) || (_DOB.isBefore(DateUtils.LOCALTIMEBEGINS)))
			return "Invalid Date of Birth (MM/DD/YYYY)";

		if (_SSN.toString().length() == 0)
			return "SSN may not be blank";

		if (getFirstName().length() > 13)
			return "First name cannot be longer than 13 characters";

		if (getLastName().length() > 15)
			return "Last name cannot be longer than 15 characters";

		// check for a possible duplicate entry on the server

		if (checkDupes && !dupeExempt && !_flags.get(Flags.DUPLICATE.ordinal()))
		try
		{
			if (PatientsTransaction.checkForDupePt(this, comm))
				return "The patient you have entered appears to match a patient already in your\n" +
					   "agency's records.  Please notify your administrator so you can be added to " +
					   "this patient's chart.";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is Patient. The first field that differs returns false; the enum-typed fields
	 * are compared by id.
	 */
	public boolean equals(Patient other)
	{
		super.equals(other);
		if(_id != other._id) return false;
		if(!_rName.equals(other._rName)) return false;
		if(!_nName.equals(other._nName)) return false;
		if(!_SSN.equals(other._SSN)) return false;
		if(!_patient1.equals(other._patient1)) return false;
		if(!_patient2.equals(other._patient2)) return false;
		if(!_comments.equals(other._comments)) return false;
		if(!_DOB.equals(other._DOB)) return false;
		if(!_expires.equals(other._expires)) return false;
		if(!_effective.equals(other._effective)) return false;
		if(!_client.equals(other._client)) return false;
		if(_gender.getId() != other._gender.getId()) return false;
		if(_warning.getId() != other._warning.getId()) return false;
		if(_fullChart.getId() != other._fullChart.getId()) return false;
		if(_theraQA.getId() != other._theraQA.getId()) return false;
		if(!_flags.equals(other._flags)) return false;
		return true;
	}

	public void save (Session session, HTTPComm comm) throws Exception
	{
		// Sending first means a thrown exception leaves the session list untouched. send may also
		// replace _id with the server's id, and the filter below uses that new id.
		send(comm);

		List<Patient> pts = new ArrayList<Patient>(session.getPatients().size());
		for(Patient pt :session.getPatients())
		{
			if(_id != pt.getId())
				pts.add(pt);
		}
		pts.add(this);
		Collections.sort(pts, new IdUtils.OrderById());
		session.setPatients(pts);
	}

	public void send(HTTPComm comm) throws Exception
	{
		// A clean record is not written at all.
		if (!_needSync) return;

		// The fields below must be written in exactly this order, because the server reads
		// Milan_PutPatient positionally.
		Transaction.log("Milan_PutPatient",1,"Send");
		DataOutput out = comm.getOutput("Milan_PutPatient",1);

		out.writeInt(_id);
		// For example, the Gender with id 0 goes out as 1.
		out.writeInt(_gender.getId()+1);		// gender is sent 1 based
		out.writeInt(_warning.getId());
		out.writeInt(_fullChart.getId());
		// A missing QA therapist is sent as 0.
		out.writeInt(_theraQA == null ? 0 : _theraQA.getId());
		out.writeInt(_client.getId());

		out.writeUTF(DateUtils.formatSQLDate(_DOB));
		out.writeUTF(DateUtils.formatSQLDate(_effective));
		out.writeUTF(DateUtils.formatSQLDate(_expires));

		out.writeUTF(_rName);

		_nName.send(out);
		_flags.send(out);
		out.writeUTF(_SSN);

		out.writeUTF(_patient1);
		out.writeUTF(_patient2);
		out.writeUTF(_comments);

		Transaction.ReturnHeader rh = Transaction.processReturnHeader(comm.getInput(),1);
		// The reply's detail code becomes the patient id, which is how a new record receives its
		// id.
		_id = rh.detailCode;
		// Status 6 clears rName and shows an error dialog; the rest of the reply is still
		// processed.
		if (rh.statusCode == 6)
		{
			_rName = "";
			MsgDlg.showError(null, "Duplicate Patient Record ID: Record ID was reset", "Duplicate Patient Record ID");
		}

		// update warning if it's changed
		String warning = rh.getMessage(0);
		// The message is matched against each Warning label by toString. A null, empty or
		// unmatched message leaves the warning unchanged.
		if (warning != null && !warning.equals(""))
			for (int i = 0; i < Warning.SIZE; i++)
				if (Warning.values()[i].toString().equals(warning))
					_warning = Warning.values()[i];
		// Reached only after a full reply; an exception earlier in send leaves the record dirty
		// for a later retry.
		_needSync = false;
	}

	/**
	 * The seven headers set the column count and order (0 to 6), which getTableColumnClass,
	 * getTableField and getTableColumnWidth must follow case for case.
	 */
	private static final String[]	_headers = {"Name",
												"RName",
												"Orig Admit",
												"Cur Admit",
												"QA Therapist",
												"Warning",
												"Comments"};

	public static int getTableColumnCount() {return _headers.length;}

	public static Class getTableColumnClass(int col) {
		switch (col)
		{
			case 0: return String.class;
			case 1: return String.class;
			// Both date columns report RenderLocalDate as their class, and getTableField returns
			// LocalDate values for them.
			case 2: return RenderLocalDate.class;
			case 3: return RenderLocalDate.class;
			case 4: return String.class;
			case 5: return String.class;
			case 6: return String.class;
			default: return null;
		}
	}

	public static String getTableColumnName(int col)
	{
		// Unlike the other column lookups, which return null or -1, an out-of-range column here
		// throws ArrayIndexOutOfBoundsException.
		return _headers[col];
	}

	public Object getTableField(int col)
	{
		switch (col)
		{
			case 0: return _nName.toString();
			case 1: return _rName;
			case 2: return _effective;
			case 3: return _curAdmit;
			case 4: return (_theraQA == null) ? "" : _theraQA.toString();
			// Needs a non-null warning, unlike the therapist column, which shows "" when there is
			// none.
			case 5: return _warning.toString();
			case 6: return _comments;
			default: return null;
		}
	}

	public static int getTableColumnWidth(int col)
	{
		switch (col)
		{
			case 0: return 300;
			case 1: return 200;
			case 2: return 100;
			case 3: return 100;
			case 4: return 200;
			case 5: return 100;
			case 6: return 300;
			default: return -1;
		}
	}

	/**
	 * Each id is a bit position in the patient's flag set and matches the constant's ordinal.
	 * LABELS lists the same seven names in the same order and sizes new flag sets, while toString
	 * gives the mixed-case label.
	 */
	public enum Flags
	{
		GENERIC				(0, "Generic"),
		OVERLAP				(1, "Overlap"),
		DUPLICATE			(2, "Duplicate"),
		ALLOWREHAB			(3, "AllowRehab"),
		LOCKUSAGE			(4, "LockUsage"),
		BLOCKNEWNOTES		(5, "BlockNewNotes"),
		MANUALELIG			(6, "ManualElig");
		
		public static final String[] LABELS = new String[]{"GENERIC", "OVERLAP", "DUPLICATE", "ALLOWREHAB",
		  												   "LOCKUSAGE", "BLOCKNEWNOTES", "MANUALELIG"};

		private int 	_id;
		private String 	_desc;

		private Flags(int id, String label)
		{
			_id = id;
			_desc = label;
		}
		
		public int getId()
		{
			return _id;
		}
		public String toString() {return _desc;}
	}
	
	/**
	 * The ids 1 to 4 are written to the server unchanged by send.
	 */
	public enum FullChart
	{
		NONE		(1,			"None"),
		OPTIONAL	(2,			"Optional"),
		WARNING		(3,			"Warning"),
		REQUIRED	(4,			"Required");
		
		private int 	_id;
		private String 	_desc;
		
		private FullChart(int id, String label)
		{
			_id = id;
			_desc = label;
		}
		public int getId() {return _id;}
		public String toString() {return _desc;}
	}
	
	/**
	 * The ids 1 to 9 are sent as they are. SIZE matches the constant count and bounds the label
	 * lookup loop in send.
	 */
	public enum Warning
	{
		NONE			(1,			"None"),
		NOTE30			(2,			"Note30"),
		NOTE60			(3,			"Note60"),
		NOTE90			(4,			"Note90"),
		TPR				(5,			"TPR"),
		NOTXPLAN		(6,			"NoTxPlan"),
		NOPARTIAL		(7,			"NoPartial"),
		INELIGIBLE		(8,			"Ineligible"),
		LOTLOC			(9,			"LOTLOC");

		public static final int SIZE = 9;

		private int 	_id;
		private String 	_desc;

		private Warning(int id, String label)
		{
			_id = id;
			_desc = label;
		}
		
		public int getId() {return _id;}
		public String toString() {return _desc;}
	}
}
