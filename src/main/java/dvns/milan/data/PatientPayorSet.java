/*
 * Holds one payor entry for a patient: payor, relation, priority, sliding and copay values,
 * coverage dates, four account fields and two colon-separated strings carrying insured and
 * other-insured details. The getters pick parts out of those strings by position, give "" for
 * missing parts, and parse some parts into dates or Gender values. validate reports the first
 * invalid field, or null if there is none. send writes the entry under a given set number, stores
 * the set number the server returns and clears the dirty mark. Entries sort by priority, then by
 * their text form.
 */
package dvns.milan.data;

import dvns.data.Gender;
import dvns.milan.data.lookups.Relation;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class PatientPayorSet implements Comparable<PatientPayorSet>, Serializable
{
	private int		 _patient;
	private int		 _set;
	private int		 _priority;
	private int		 _sliding;
	private int		 _copay;
	private Relation _relation;
	private Payor	 _payor;
	private LocalDate	 _effective;
	private LocalDate	 _expires;
	private String	 _account1;
	private String	 _account2;
	private String	 _account3;
	private String	 _account4;		
	private String	 _refPhys;		
	private String   _fName;
	private String   _lName;
	private String	 _insured;
	private String	 _othInsured;	
	/**
	 * Dirty mark: set by the copy constructor and setDirty, cleared by send, read through getSync.
	 */
	private boolean	 _needSync = false;
	
	// This is fully inflated constructor
	public PatientPayorSet(int patient,
						   int priority,
						   int set,
						   int sliding,
						   int copay,
						   LocalDate effective,
						   LocalDate expires,
						   Payor  payor,
						   Relation relation,
						   String account1,
						   String account2,
						   String account3,
						   String account4,
						   String refPhys,
						   String fName,
						   String lName,
						   String insured,
						   String othInsured,
						   boolean needSync)
	{
		_patient    = patient;
		_payor      = payor;
		_priority   = priority;
		_set        = set;
		_copay      = copay;
		_sliding    = sliding;
		_effective  = effective;
		_expires    = expires;
		_account1   = account1;
		_account2   = account2;
		_account3   = account3;
		_account4   = account4;
		_refPhys    = refPhys;
		_fName      = fName;
		_lName      = lName;
		_insured    = insured;
		_othInsured = othInsured;
		// A null relation defaults to the one Relation.find returns for "Self".
		_relation   = (relation == null ? Relation.find("Self") : relation);
		_needSync   = needSync;		
	}
	
	/**
	 * Copies every field except the set number, which comes from the argument. Payor and relation
	 * are shared references. The copy is marked dirty so it is treated as unsaved.
	 */
	public PatientPayorSet(PatientPayorSet pps, int set)
	{
		_patient    = pps.getPatient();
		_priority   = pps.getPriority();
		_set        = set;
		_sliding    = pps.getSliding();
		
		_payor      = pps.getPayor(); 
		_copay      = pps.getCopay();
		_relation   = pps.getRelation();
		
		_effective  = pps.getEffective();
		_expires    = pps.getExpires();
		_account1   = pps.getAccount1();
		_account2   = pps.getAccount2();
		_account3   = pps.getAccount3();
		_account4   = pps.getAccount4();
		_refPhys    = pps.getRefPhys();
		_fName      = pps.getFirstName();
		_lName      = pps.getLastName();
		_insured    = pps.getInsured();
		_othInsured = pps.getOthInsured();

		_needSync   = true;
	}
	
	public int 		getPatient()		{return _patient;}
	public int 		getPriority()		{return _priority;}
	public int 		getSet()			{return _set;}
	public int 		getSliding()		{return _sliding;}
	public int 		getCopay()			{return _copay;}
	public Payor 	getPayor()			{return _payor;}
	public Relation getRelation()		{return _relation;}
	public LocalDate 	getEffective()		{return _effective;}
	public LocalDate 	getExpires()		{return _expires;}
	public String 	getAccount1()		{return _account1;}
	public String 	getAccount2()		{return _account2;}
	public String 	getAccount3()		{return _account3;}
	public String 	getAccount4()		{return _account4;}
	public String 	getRefPhys()		{return _refPhys;}
	public String 	getFirstName()		{return _fName;}
	public String 	getLastName()		{return _lName;}
	public String 	getInsured()		{return _insured;}
	public String 	getOthInsured()		{return _othInsured;}
	public boolean 	getSync()			{return _needSync;}
	
	// indexes into the ':' separated insured / other insured fields
    private static final int    POLICY				= 0;
    private static final int    OCCUPATION			= 1;
    private static final int    OTH_FST_NM			= 2;
    private static final int    OTH_LST_NM			= 3;
    private static final int    POL_NO_OTHER		= 4;
    private static final int    PLAN_NO_OTHER		= 5;
    private static final int    OCCUPATION_OTHER	= 6;

	/**
	 * Insured parts: 0 policy, 1 occupation, 2 birth date, 3 gender, 4 and 5 first and last name,
	 * 6 to 10 address, city, state, zip and phone. Other-insured parts: 0 birth date, 1 gender, 2
	 * and 3 names, 4 policy, 5 plan, 6 occupation.
	 */
	public  String	getInsPolicy()		{return getInsured(POLICY);} 
	public  String	getInsJob()			{return getInsured(OCCUPATION);}
	public  String	getInsAddr()		{return getInsured(6);} 
	public  String	getInsCity()		{return getInsured(7);}
	public  String	getInsState()		{return getInsured(8);}
	public  String	getInsZip()			{return getInsured(9);}
	public  String	getInsPhone()		{return getInsured(10);}
	public  String	getOthFName()		{return getOthInsured(OTH_FST_NM);}
	public  String	getOthLName()		{return getOthInsured(OTH_LST_NM);}
	public  String	getOthPolicy()		{return getOthInsured(POL_NO_OTHER);}
	public  String	getOthPlan()		{return getOthInsured(PLAN_NO_OTHER);}
	public  String	getOthJob()			{return getOthInsured(OCCUPATION_OTHER);}
	
	/**
	 * When the relation is self, the insured name is this entry's own first and last name fields
	 * instead of the packed parts.
	 */
	public  String	getInsFName()		{return (_relation.isSelf() ? _fName : getInsured(4));}
	public  String	getInsLName()		{return (_relation.isSelf() ? _lName : getInsured(5));}
	public	String 	toString()			{return _priority+" "+_payor+" "+ _account1;}
	
	/**
	 * An empty part yields null; otherwise the text goes through DateUtils.UTF2LocalDate.
	 */
	public  LocalDate 	getInsDOB() 		{return (getInsured(2).equals("") ? null : DateUtils.UTF2LocalDate(getInsured(2)));} 
	public  Gender 	getGender() 
	{
		// An empty part maps to index 0 of Gender.values(); the stored number is used directly as
		// the index. Non-numeric text throws NumberFormatException and an out-of-range number
		// throws ArrayIndexOutOfBoundsException.
		Integer rval = new Integer(getInsured(3).equals("") ? "0" : getInsured(3));
		return Gender.values()[rval.intValue()];
	}
		
	public  LocalDate 	getOthDOB() 		{return (getOthInsured(0).equals("") ? null : DateUtils.UTF2LocalDate(getOthInsured(0)));} 
	
	public  Gender 	getOthGender() 
	{
		Integer rval = new Integer( getOthInsured(1).equals("") ? "0" : getOthInsured(1));
		return Gender.values()[rval.intValue()];
	}
	
	public 	String getInsured(int idx)
	{
		String rval = "";
		// String.split drops trailing empty parts, so "P1:Nurse::" yields two parts. Index 1 gives
		// "Nurse", and indexes 2 or 5 give "" just as a missing part would.
		String[] parts = _insured.split(":");
		if (parts.length > idx)
			rval = parts[idx];
		return rval;
	}
	
	public 	String getOthInsured(int idx)
	{
		String rval = "";
		String[] parts = _othInsured.split(":");
		if (parts.length > idx)
			rval = parts[idx];
		return rval;
	}
	
	public void setDirty()						{_needSync = true;}
	public void setPatient(int patient)			{_patient = patient;}
	
	/**
	 * Checks run in a fixed order and the first failure's message is returned. Priority must lie
	 * in 0 to 1000 and sliding in 0 to 100, both inclusive. Equal effective and expiry dates pass.
	 */
	public Object validate()
	{
		if (_payor == null)
			return "Please select payor";

		// An unset (null) date counts as blank.
		if (_effective == null)
			return "Effective may not be blank";
			
		if(_expires == null)
			return "Expires may not be blank";
			
		if (_account1.length() == 0)
			return "Payor ID may not be blank";

		if (_fName.length() == 0)
			return "First Name may not be blank";
			
		if (_lName.length() == 0)
			return "Last Name may not be blank";

		// Only the pair of both names being "unknown", in any case, is rejected; one unknown name
		// alone passes.
		if (_fName.equalsIgnoreCase("unknown") && _lName.equalsIgnoreCase("unknown"))
			return "Please enter a valid first/last name pair.";

		if (_priority < 0)
			return "Priority may not be negative";
				
		if (_priority > 1000)
			return "Priority is too high";
			
		if (_sliding < 0)
			return "Sliding may not be negative";
				
		if (_sliding > 100)
			return "Sliding is too high";

		if (_effective.compareTo(_expires) > 0)
			return "Effective Date can not be after Expire Date";
			
		if (_relation == null)
			return "Must include patient's relationship to insured.";
			
		return null;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Routes Object-typed comparisons, such as those made by collections, to the
		// field-by-field overload below.
		return o instanceof PatientPayorSet && equals((PatientPayorSet) o);
	}

	public boolean equals(PatientPayorSet other)
	{
		if (_patient != other._patient)			return false;
		if (_priority  != other._priority)    	return false;
		if (_set != other._set)					return false;
		if (_sliding != other._sliding)        	return false;
        // The payor is compared by reference, while the relation is compared by id and the dates
        // by compareTo.
        if (_payor != other._payor)            	return false;
        if (_copay != other._copay)            	return false;
        if (_relation.getId() != other._relation.getId())	return  false;
        if (_effective.compareTo(other._effective) != 0)            	return  false;
        if (_expires.compareTo(other._expires) != 0)            	return  false;
        if (!_account1.equals(other._account1))            return  false;
        if (!_account2.equals(other._account2))            return  false;
        if (!_account3.equals(other._account3))            return  false;
        if (!_account4.equals(other._account4))            return  false;
        if (!_refPhys.equals(other._refPhys))            return  false;
        if (!_fName.equals(other._fName))            return  false;
        if (!_lName.equals(other._lName))            return  false;
        if (!_insured.equals(other._insured))            return  false;
        if (!_othInsured.equals(other._othInsured))            return  false;
        
        return true;
	}

	/**
	 * Only patient and payor feed the hash; equals compares both.
	 */
	public int hashCode()
	{
		// For example, patient 5 with a payor of id 3 hashes to 5 ^ 3 = 6.
		return _patient ^ _payor.getId();
	}
	
	/**
	 * Orders by numeric priority, then by the text "priority payor account1".
	 */
	public int compareTo(PatientPayorSet other)
	{
		// A lower priority sorts first: priority 1 against 2 returns -1. Equal priorities fall
		// through to a text comparison.
		if (_priority != other._priority)
			return (_priority < other._priority ? -1 : 1);
		return this.toString().compareTo(other.toString());
	}
	
	 // send patientPayorSet record to MilanServer
	public void send(int set, HTTPComm comm) throws Exception
	{

/* in   int     patient;
in   int     set;
in   int     payor;
in   int     relation;
in   int     copay;
in   int     sliding;
in   int     priority
in   string  f_name
in   string  l_name
in   string  effective date
in   string  expire date
in   string  account1
in   string  account2
in   string  account3
in   string  account4
in   string  reference phys
in   string  insured
in   string  oth_insured   */

		Transaction.log("Milan_PutPatientPayorSet",1,"Send");
		DataOutput out = comm.getOutput("Milan_PutPatientPayorSet",1);
	    out.writeInt(_patient);
	    // The set argument is sent, not _set. Unlike Patient.send, this writes whether or not the
	    // entry is dirty.
	    out.writeInt(set);
	    out.writeInt(_payor.getId());
	    out.writeInt(_relation.getId());
	    out.writeInt(_copay);
	    out.writeInt(_sliding);
	    out.writeInt(_priority);
	    out.writeUTF(_fName);
	    out.writeUTF(_lName);
	    out.writeUTF(DateUtils.formatSQLDate(_effective));
	    out.writeUTF(DateUtils.formatSQLDate(_expires));
	    out.writeUTF(_account1);
	    out.writeUTF(_account2);
	    out.writeUTF(_account3);
	    out.writeUTF(_account4);
	    out.writeUTF(_refPhys);
	    out.writeUTF(_insured);
	    out.writeUTF(_othInsured);
	    Transaction.ReturnHeader rh = Transaction.processReturnHeader(comm.getInput(),1);
	    // The set number from the reply replaces the local one. The dirty mark clears only after
	    // the reply is read, so an exception keeps the entry dirty.
	    _set = rh.detailCode;
	    _needSync = false;
	}
}
