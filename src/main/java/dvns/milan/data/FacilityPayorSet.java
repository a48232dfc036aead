/*
 * Describes how one facility bills one payor. It holds the priority, rate set, account numbers,
 * taxonomy, PA codes, dates and two bit sets of options, plus four small enums for flag positions
 * and coded choices. A record is built directly or copied from another with a new set number, and
 * a copy is always marked for syncing. validate() returns the first failing rule as a message.
 * send() posts the record via Milan_PutFacilityPayorSet and stores the set number the server
 * returns. equals, hashCode and compareTo let records sit in hashed collections and sorted lists.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class FacilityPayorSet implements Comparable<FacilityPayorSet>, Serializable
{

	public FacilityPayorSet(int facility, int client, int billFac, int priority, int set, Lookup rateSet,
		LocalDate effective, LocalDate expires, String account1, String account2, String account3, String account4,
		String codesMH, String codesSA, String taxonomy, Payor payor, Patient.FullChart fullChart, PADurations paDurs, RenderType renType,
		VBitSet paFlags, VBitSet flags, boolean needsSync)
	{
		_facility = facility;
		_client = client;
		_billFac = billFac;
		_payor = payor;
		_fullChart = fullChart;
		_paDurs = paDurs;
		_priority = priority;
		_set = set;
		_rateSet = rateSet;
		_effective = effective;
		_expires = expires;
		_account1 = account1;
		_account2 = account2;
		_account3 = account3;
		_account4 = account4;
		_taxonomy = taxonomy;
		_codesMH = codesMH;
		_codesSA = codesSA;
		_paFlags = paFlags;
		_flags = flags;
		_renType = renType;
		_needSync = needsSync;
		// A null bit set is replaced by an empty one sized to its enum: 9 bits for Flags and 3 for
		// PAFlags. Later calls to getFlag, equals and send can then read it.
		if (_flags == null) { _flags = new VBitSet(0, Flags.SIZE); }
		if (_paFlags == null) { _paFlags = new VBitSet(0, PAFlags.SIZE); }
	}

	/**
	 * Copies every field except the set number. The flag bit sets and lookups are the same objects
	 * the old record's getters return, so the two records share them. The copy always starts with
	 * needSync true.
	 */
	public FacilityPayorSet(FacilityPayorSet old, int set)
	{
		_set = set;
		_facility = old.getFacility();
		_client = old.getClient();
		_billFac = old.getBillFacility();
		_payor = old.getPayor();
		_fullChart = old.getFullChart();
		_paDurs = old.getPADurations();
		_renType = old.getRenderType();
		_priority = old.getPriority();
		_rateSet = old.getRateSet();
		_effective = old.getEffective();
		_expires = old.getExpires();
		_account1 = old.getAccount1();
		_account2 = old.getAccount2();
		_account3 = old.getAccount3();
		_account4 = old.getAccount4();
		_taxonomy = old.getTaxonomy();
		_codesMH = old.getPACodesMH();
		_codesSA = old.getPACodesSA();
		_flags = old.getFlags();
		_paFlags = old.getPAFlags();
		_needSync = true;
	}
	
	public int getFacility()
	{
		return _facility;
	}
	
	public int getClient()
	{
		return _client;
	}
	
	public int getBillFacility()
	{
		return _billFac;
	}
	
	public int getPriority()
	{
		return _priority;
	}
	
	public int getSet()
	{
		return _set;
	}

	public Lookup getRateSet()
	{
		return _rateSet;
	}

	public Payor getPayor()
	{
		return _payor;
	}

	public Patient.FullChart getFullChart()
	{
		return _fullChart;
	}

	public PADurations getPADurations()
	{
		return _paDurs;
	}

	public RenderType getRenderType()
	{
		return _renType;
	}

	public LocalDate getEffective()
	{
		return _effective;
	}

	public LocalDate getExpires()
	{
		return _expires;
	}

	public String getAccount1()
	{
		return _account1;
	}

	public String getAccount2()
	{
		return _account2;
	}

	public String getAccount3()
	{
		return _account3;
	}

	public String getAccount4()
	{
		return _account4;
	}
	
	public String getTaxonomy()
	{
		return _taxonomy;
	}

	public String getPACodesMH()
	{
		return _codesMH;
	}

	public String getPACodesSA()
	{
		return _codesSA;
	}
	
	public boolean getSync()
	{
		return _needSync;
	}
	
	public VBitSet getFlags()
	{
		return _flags;
	}
	
	/**
	 * The key indexes the bit set directly. The Flags ids run from 0 to 8, so a Flags id can serve
	 * as the key.
	 */
	public boolean getFlag(int key)
	{
		return _flags.get(key);
	}
	
	public VBitSet getPAFlags()
	{
		return _paFlags;
	}

	public boolean getPAFlag(int key)
	{
		return _paFlags.get(key);
	}
	
	public void setFacility(int f)
	{
		_facility = f;
	}
	
	public String toString()
	{
		// Example: priority 1, a payor whose text is "X" and account1 "123" give "1 X 123".
		return new StringBuilder().append(_priority).append(" ").append(_payor).append(" ").append(_account1).toString();
	}
	
	public Object validate()
	{
		// A null effective or expires date returns a message.
		if (_effective == null)
		{
			return "Effective may not be blank";
		}

		if (_expires == null)
		{
			return "Expires may not be blank";
		}

		// Account2 must hold 1 to 9 characters. Account1 only needs to be non-empty.
		if (_account1.length() == 0)
		{
			return "Account1/NPI may not be blank";
		}

		if (_account2.length() == 0)
		{
			return "Account2/FEIN may not be blank";
		}

		if (_account2.length() > 9)
		{
			return "Account2/FEIN should not exceed 9 characters";
		}
		
		if (_priority == 0)
		{
			return "Priority may not be zero";
		}

		if (_client == 0)
		{
			return "Client may not be zero";
		}

		// Same-day effective and expiry dates pass; only an effective date later than the expiry
		// date fails.
		if (_effective.compareTo(_expires) > 0)
		{
			return "Effective Date cannot be after Expire Date";
		}

		return null;
	}
	
	@Override
	public boolean equals(Object o)
	{
		return o instanceof FacilityPayorSet && equals((FacilityPayorSet) o);
	}

	/**
	 * Compares field by field; equals(Object) delegates here. The rate set is compared by
	 * reference, and the two PA code strings are not compared at all.
	 */
	public boolean equals(FacilityPayorSet fps)
	{
		if (_facility != fps._facility) return false;
		if (_client != fps._client) return false;
		if (_billFac != fps._billFac) return false;
		if (_payor.getId() != fps._payor.getId()) return false;
		if (_fullChart.getId() != fps._fullChart.getId()) return false;
		if (_paDurs.getId() != fps._paDurs.getId()) return false;
		if (_renType.getId() != fps._renType.getId()) return false;
		if (_priority != fps._priority) return false;
		if (_set != fps._set) return false;
		if (_rateSet != fps._rateSet) return false;
		if (!_paFlags.equals(fps._paFlags)) return false;
		if (!_flags.equals(fps._flags)) return false;
		if (_effective.compareTo(fps._effective) != 0) return false;
		if (_expires.compareTo(fps._expires) != 0) return false;
		if (!_account1.equals(fps._account1)) return false;
		if (!_account2.equals(fps._account2)) return false;
		if (!_account3.equals(fps._account3)) return false;
		if (!_account4.equals(fps._account4)) return false;
		if (!_taxonomy.equals(fps._taxonomy)) return false;
		
		return true;
	}
	
	public int hashCode()
	{
		// XORs four values that equals also compares, so equal records hash alike. For example,
		// facility 5, client 3, payor id 1 and priority 2 give 5^3=6, 6^1=7, 7^2=5.
		return _facility ^ _client ^ _payor.getId() ^ _priority;
	}
	
	/**
	 * Orders records by account1 alone, using String's lexicographic order.
	 */
	public int compareTo(FacilityPayorSet other)
	{
		return _account1.compareTo(other.getAccount1());
	}
	
	/**
	 * Unlike Facility.send, this writes whether or not the sync flag is set. The user id goes
	 * first, then eight ints, the two bit sets, the PA codes, the SQL-format dates, the four
	 * accounts and the taxonomy. This order must match the server reader.
	 */
	public void send(int userId, HTTPComm comm) throws Exception
	{
		int spid = 1;
		Transaction.log("Milan_PutFacilityPayorSet", spid, "Send");
		DataOutput output = comm.getOutput("Milan_PutFacilityPayorSet", spid);
		
		output.writeInt(userId);
		
		output.writeInt(_facility);
		output.writeInt(_client);
		output.writeInt(_billFac);
		output.writeInt(_payor.getId());
		output.writeInt(_priority);
		
		output.writeInt(_rateSet.getId());
		output.writeInt(_fullChart.getId());
		output.writeInt(_paDurs.getId());
		output.writeInt(_renType.getId());
		
		_paFlags.send(output);
		_flags.send(output);
		
		output.writeUTF(_codesMH);
		output.writeUTF(_codesSA);
		
		output.writeUTF(DateUtils.formatSQLDate(_effective));
		output.writeUTF(DateUtils.formatSQLDate(_expires));
		
		output.writeUTF(_account1);
		output.writeUTF(_account2);
		output.writeUTF(_account3);
		output.writeUTF(_account4);
		
		output.writeUTF(_taxonomy);
		
		// The detail code in the reply becomes this record's set number before the sync flag is
		// cleared.
		_set = Transaction.processReturnHeader(comm.getInput(), spid).detailCode;
		_needSync = false;
	}
	
	public enum Flags
	{
		AUTOPOST(0, "AutoPost"),
		AUTOBILL(1, "AutoBill"),
		AUTOPAY(2, "AutoPay"),
		AUTORA(3, "AutoRA"),
		ACCEPTASSIGN(4, "AcceptAssign"),
		MANREC(5, "ManRec"),
		LBHPGROUP(6, "LBHPGroup"),
		EXACTPAYROLL(7, "ExactPayroll"),
		HCFA_31_BLANK(8, "HCFA_31_Blank");
		
		private int _id;
		private String _desc;
		
		/**
		 * Computed from values(), so it tracks the constant count: 9 here.
		 */
		public static final int SIZE = Flags.values().length;
		
		Flags(int id, String desc)
		{
			_id = id;
			_desc = desc;
		}
		
		public int getId()
		{
			return _id;
		}
		
		public String toString()
		{
			return _desc;
		}
	}
	
	public enum PAFlags
	{
		SUBMIT(0, "Submit"),
		UPLOAD(1, "Upload"),
		RESPOND(2, "Respond");
		
		/**
		 * Fixed at 3, matching the three constants. A new constant needs this number raised too.
		 */
		public static final int SIZE = 3;
		
		PAFlags(int id, String desc)
		{
			_id = id;
			_desc = desc;
		}
		
		public int getId()
		{
			return _id;
		}
		
		public String toString()
		{
			return _desc;
		}
		
		private int _id;
		private String _desc;
	}

	/**
	 * Ids start at 1, unlike the bit-position ids of Flags and PAFlags. send writes this id as an
	 * int.
	 */
	public enum PADurations
	{
		ALL(1, "All"),
		DAYS(2, "Days"),
		MONTHS(3, "Months");
		
		PADurations(int id, String desc)
		{
			_id = id;
			_desc = desc;
		}
		
		public int getId()
		{
			return _id;
		}
		
		public String toString()
		{
			return _desc;
		}
		
		private int _id;
		private String _desc;
	}
	
	/**
	 * Ids 1 to 3 go out as ints in send. equals compares records by this id.
	 */
	public enum RenderType
	{
		THERANPI(1, "TheraNPI"),
		FACNPI(2, "FacNPI"),
		FACEIN(3, "FacEIN");
		
		RenderType(int id, String desc)
		{
			_id = id;
			_desc = desc;
		}
		
		public int getId()
		{
			return _id;
		}
		
		public String toString()
		{
			return _desc;
		}
		
		private int _id;
		private String _desc;
	}
	
	/**
	 * True for a record built with needsSync and for any copy. send() clears it.
	 */
	private boolean _needSync;
	
	private int _facility;
	private int _client;
	private int _billFac;
	private int _priority;
	private int _set;
	private LocalDate _effective;
	private LocalDate _expires;
	
	private String _account1;
	private String _account2;
	private String _account3;
	private String _account4;
	private String _taxonomy;
	
	private String _codesMH;
	private String _codesSA;
	
	private VBitSet _flags;
	private VBitSet _paFlags;
	
	private RenderType _renType;
	private Payor _payor;
	private Patient.FullChart _fullChart; 
	private Lookup _rateSet;
	private PADurations _paDurs;
}
