/*
 * Holds one client's contact, billing and configuration record, plus enums whose numeric ids (not
 * ordinals) are what gets written to the server. The first constructor sets every scalar and
 * bit-set field; the second delegates to it and then attaches the login, payscale, facility-name
 * and user lists. Bit-set fields are read by index, using the public int constants or the
 * ValueAdded ids. validate returns the first problem message or null. send uploads the record only
 * while _needSync is true, then takes the id from the reply and clears the flag.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.LinkItem;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class Client implements Id, Serializable, Comparable<Client>
    {
    private int _user;
    private int _id;
    private int _billCap;
    private int _billAdjust;
    private int _paCourtesy;
    private int _billTerms;
    private int _billMin;
    private String _label;
    private String _title;
    private String _addr1;
    private String _addr2;
    private String _city;
    private String _state;
    private String _zipCode;
    private String _billTitle;
    private String _billAddr1;
    private String _billAddr2;
    private String _billCity;
    private String _billState;
    private String _billZip;
    private String _billPON;
    private String _phone;
    private String _fax;
    private String _comments;
    private VBitSet _noteFields;
    private VBitSet _paConfig;
    private VBitSet _noteConfig;
    private VBitSet _flags;
    private VBitSet _valueAdded;
    private CockpitLoad _cockpit;
    private BillType _billType;
    private FeeSchedule _feeSchedule;
    private PAStatusAuto _paStatusAuto;
    private PAStatusNew _paStatusNew;
    private ProgramType.AppType _appType;
    /**
     * Set only by the constructors. send returns at once while this is false and resets it to
     * false only after the reply header has been processed, so an exception during the exchange
     * leaves it true.
     */
    private boolean _needSync = false;
    
    private List<FacilityLogin> _logins;
    private List<Payscale2> _payscales;
    private List<Lookup> _facilityNames;
    private List<User> _users;
        
    /**
     * Both constructors overwrite these defaults from their warnTime and kickTime parameters;
     * getBogus passes the same 10 and 15.
     */
    private int _warnTime = 10;
    private int _kickTime = 15;

    // note field bits
    public static final int TOTALDUR = 0;
    /**
     * These are bit indexes into _noteFields, read through getNoteFields(int).
     */
    public static final int PROGRESS = 1;
    public static final int MILEAGE = 2;
    public static final int NEXTAPPT = 3;
    public static final int SETTING = 4;
    public static final int DIAGCODE = 5;
    public static final int DOB = 6;

    // PA configuration bits
    public static final int PANOTEAUTO = 0;
    /**
     * These are bit indexes into _paConfig, read through getPAConfig(int).
     */
    public static final int PAOVERAUTH = 1;
    public static final int PAAUTOAUTHALLOC = 2;

    // note configuration bits
    public static final int NOTESCAN = 0;
    /**
     * These are bit indexes into _noteConfig; the hasNote methods below each read one of them,
     * e.g. hasNote3Day reads bit 7.
     */
    public static final int NOTESIGN = 1;
    public static final int NOTECREDS = 2;
    public static final int NOTEMUSTREAD = 3;
    public static final int NOTEZERODEFAULTTIME = 4;
    public static final int FULLDIAG = 5;
    public static final int SVCCODE = 6;
    public static final int NOTE3DAY = 7;

    /**
     * Stores references as given, with no null checks. validate, equals and send dereference the
     * strings, and send also dereferences every enum and bit set, so a null here surfaces later as
     * a NullPointerException there.
     */
    public Client (
	int id,
	ProgramType.AppType appType,
	int user,
	PAStatusNew paNewStatus,
	PAStatusAuto paAutoStatus,
	BillType billType,
	int billTerms,
	int billCap, 
	int billAdjust,
	FeeSchedule feeSchedule, 
	int paCourtesy,
	String label,
	String title,
	String addr1,
	String addr2,
	String city,
	String state,
	String zipCode,
	String phone,
	String fax,
	CockpitLoad cockpit,
	VBitSet flags,
	VBitSet valueAdded,
	VBitSet paConfig,
	VBitSet noteConfig,
	VBitSet noteFields, 
	String billTitle,
	String billAddr1,
	String billAddr2,
	String billCity,
	String billState,
	String billZip,
	String billPON,
	int billMin,
	String comments,
	int warnTime,
	int kickTime,
	boolean needSync
	)
	{
	_id = id;
	_appType = appType;
	_user = user;
	_cockpit = cockpit;
	_paStatusNew = paNewStatus;
	_paStatusAuto = paAutoStatus;
	_billTerms = billTerms;
	_billType = billType;
	_billCap = billCap;
	_billAdjust = billAdjust;
	_feeSchedule = feeSchedule;
	_paCourtesy = paCourtesy;
	_label = label;
	_title = title;
	_addr1 = addr1;
	_addr2 = addr2;
	_city = city;
	_state = state;
	_zipCode = zipCode;
	_phone = phone;
	_fax = fax;
	_flags = flags;
	_valueAdded = valueAdded;
	_paConfig = paConfig;
	_noteConfig = noteConfig;

	_noteFields = noteFields; 
	_billTitle = billTitle;
	_billAddr1 = billAddr1;
	_billAddr2 = billAddr2;
	_billCity = billCity;
	_billState = billState;
	_billZip = billZip;
	_billPON = billPON;
	_billMin = billMin;
	
	_comments = comments;
	
	_warnTime = warnTime;
	_kickTime = kickTime;
	_needSync = needSync;
	}

    public Client (
	int id,
	ProgramType.AppType appType,
	int user,
	PAStatusNew paNewStatus,
	PAStatusAuto paAutoStatus,
	BillType billType,
	int billTerms,
	int billCap, 
	int billAdjust,
	FeeSchedule feeSchedule, 
	int paCourtesy,
	int billMin,
	String label,
	String title,
	String addr1,
	String addr2,
	String city,
	String state,
	String zipCode,
	String phone,
	String fax,
	CockpitLoad cockpit,
	VBitSet flags,
	VBitSet valueAdded,
	VBitSet paConfig,
	VBitSet noteConfig,
	VBitSet noteFields, 
	String billTitle,
	String billAddr1,
	String billAddr2,
	String billCity,
	String billState,
	String billZip,
	String billPON,
	String comments,
	List<FacilityLogin> logins,
	List<Payscale2> payscales,
	List<Lookup> facilityNames,
	List<User> users,
	int warnTime,
	int kickTime,
	boolean needSync
	)
	{
	// These arguments follow the first constructor's order, which places billMin after billPON,
	// whereas this constructor's own parameter list places billMin after paCourtesy.
	this (id, appType, user, paNewStatus, paAutoStatus, billType, billTerms, billCap, 
	    billAdjust, feeSchedule, paCourtesy, label, title, addr1, addr2, city, state,
	    zipCode, phone, fax, cockpit, flags, valueAdded, paConfig, noteConfig,
	    noteFields, billTitle, billAddr1, billAddr2, billCity, billState, 
	    billZip, billPON, billMin, comments, warnTime, kickTime, needSync);
	// Only this constructor sets the four lists; a client built with the first constructor returns
	// null from getLogins, getPayscales, getFacilityNames and getUsers.
	_logins = logins;
	_payscales = payscales;
	_facilityNames = facilityNames;
	_users = users;	
	}
	
    public int getId()
	{
	return _id;
	}

    public int getUser()
	{
	return _user;
	}

    public BillType getInvoiceType()
	{
	return _billType;
	}

    public int getMonthlyCap()
	{
	return _billCap;
	}

    public int getMonthlyFee()
	{
	return _billAdjust;
	}

    public int getCourtesyPA()
	{
	return _paCourtesy;
	}

    public int getBillTerms()
	{
	return _billTerms;
	}
    
    public int getBillMin()
	{
	return _billMin;
	}

    public String getLabel()
	{
	return _label;
	}
    
    /**
     * Also supplies the cell text in getRenderer and the result of getUser(int).
     */
    public String toString ()
	{
	return _label;
	}

    public String getTitle()
	{
	return _title;
	}

    public String getAddr1()
	{
	return _addr1;
	}
	
    public String getAddr2()
	{
	return _addr2;
	}

    public String getCity()
	{
	return _city;
	}

    public String getState()
	{
	return _state;
	}

    public String getZipCode()
	{
	return _zipCode;
	}

    public String getBillTitle()
	{
	return _billTitle;
	}

    public String getBillAddr1()
	{
	return _billAddr1;
	}
	
    public String getBillAddr2()
	{
	return _billAddr2;
	}

    public String getBillCity()
	{
	return _billCity;
	}

    public String getBillState()
	{
	return _billState;
	}

    public String getBillZip()
	{
	return _billZip;
	}

    public String getBillPON()
	{
	return _billPON;
	}

    public String getComments()
	{
	return _comments;
	}

    public String getPhone()
	{
	return _phone;
	}

    public String getFax()
	{
	return _fax;
	}

    public VBitSet getNoteFields()
	{
	return _noteFields;
	}

    /**
     * Each indexed getter reads one bit of its set and throws NullPointerException when that set
     * is null, as it is in getBogus.
     */
    public boolean getNoteFields(int index)
	{
	return _noteFields.get(index);
	}
    
    public VBitSet getPAConfig()
	{
	return _paConfig;
	}

    public boolean getPAConfig(int index)
	{
	return _paConfig.get(index);
	}

    public VBitSet getFlags()
	{
	return _flags;
	}

    public boolean getFlags(int index)
	{
	return _flags.get(index);
	}

    public VBitSet getValueAdded()
	{
	return _valueAdded;
	}

    public boolean getValueAdded(int index)
	{
	return _valueAdded.get(index);
	}
    
    public VBitSet getNoteConfig()
	{
	return _noteConfig;
	}

    public boolean getNoteConfig(int index)
	{
	return _noteConfig.get(index);
	}    
    
    public ProgramType.AppType getAppType()
	{
	return _appType;
	}
    
    public CockpitLoad getCockpit ()
	{
	return _cockpit;
	}

    public FeeSchedule getFeeSchedule ()
	{
	return _feeSchedule;
	}

    public PAStatusNew getNewStatusPA ()
	{
	return _paStatusNew;
	}
    
    public PAStatusAuto getAutoStatusPA ()
	{
	return _paStatusAuto;
	}
    
    public List<FacilityLogin> getLogins ()
	{
	return _logins;
	}
    
    public List<Payscale2> getPayscales ()
	{
	return _payscales;
	}
    
    public List<Lookup> getFacilityNames ()
	{
	return _facilityNames;
	}
    
    public List<User> getUsers ()
	{
	return _users;
	}
    
    public int getWarnTime()
	{
	return _warnTime;
	}
    
    public int getKickTime()
	{
	return _kickTime;
	}
    
    /**
     * Returns the label only for a matching user id. For example, with _user 7, getUser(7) gives
     * the label and getUser(8) gives null.
     */
    public String getUser (int user)
	{
	return (user == _user) ? toString() : null;
	}
	
    /**
     * The renderer replaces the default text with value.toString(), so a Client cell shows its
     * label; the cell value must be non-null.
     */
    public static TableCellRenderer getRenderer ()
	{
	return new DefaultTableCellRenderer ()
	    {
	    public Component getTableCellRendererComponent (
		 JTable table, 
		 Object value,
		 boolean isSelected,
		 boolean hasFocus,
		 int row, 
		 int col)
		{
		// Calling the superclass first keeps the default colours, font and focus border, and only
		// the text is then replaced.
		Component renderer = super.getTableCellRendererComponent (
		    table, value, isSelected, hasFocus, row, col);
		((JLabel) renderer).setText (value.toString());
		return renderer;
		}		  
	    };
	}
    
    /**
     * Builds a client with id 0, user 0, the label and title " *ANY*", empty strings, and a null
     * cockpit and bit sets. Because needSync is false, send returns before touching the nulls. The
     * leading space and asterisk sort it ahead of labels that start with a letter or digit under
     * compareTo.
     */
    public static Client getBogus ()
	{
	return new Client (0, ProgramType.AppType.MILAN, 0, PAStatusNew.PROPOSED, PAStatusAuto.PREAPPROVED, BillType.SCHEDULEPAID, 0, 0,
	    0, FeeSchedule.STANDARD1, 0, " *ANY*", " *ANY*", "", "", "", "", "", "", "", null, null, null, null, null,
	    null, "", "", "", "", "", "", "", 0, "", 10, 15, false);
	}
    
    /**
     * Checks the fields in a fixed order and returns only the first failing message, or null when
     * all pass. The return type is Object, but the only non-null values are Strings.
     */
    public Object validate ()
	{
	if (_label.length () == 0) return "Name may not be blank";
	if (_title.length () == 0) return "Title may not be blank";
	if (_user == 0) return "User may not be zero";
	if (_addr1.length () == 0) return "Address may not be blank";
	if (_city.length () == 0) return "City may not be blank";
	if (_state.length () == 0) return "State may not be blank";
	// When the state is "ok" in any letter case, the city must exactly match (case-sensitive) a
	// name from Address.getCities(). For example, city "tulsa" fails if the list holds "Tulsa".
	if (_state.equalsIgnoreCase ("ok"))
	    {
	    boolean found = false;
	    // The loop has no break: found becomes true on any match and stays true for the rest of
	    // the scan.
	    for (LinkItem city : Address.getCities ())
		if (city.getName ().equals (_city))
		    found = true;
	    if (!found)
		return "Please choose a valid city name from the list provided.";
	    }
	if (_phone.length () == 0) return "Phone may not be blank";
	if (_zipCode.length () == 0) return "Zip code may not be blank";
	if (_billAddr1.length () == 0) return "Billing address may not be blank";
	if (_billCity.length () == 0) return "Billing city may not be blank";
	if (_billState.length () == 0) return "Billing state may not be blank";
	// Applies the same city-list rule to the billing state and billing city, with its own message.
	if (_billState.equalsIgnoreCase ("ok"))
	    {
	    boolean found = false;
	    for (LinkItem city : Address.getCities ())
		if (city.getName ().equals (_billCity))
		    found = true;
	    if (!found)
		return "Please choose a valid billing city name from the list provided.";
	    }
	if (_billZip.length () == 0) return "Billing zip code may not be blank";

	return null;
	}
    
    /**
     * Overloads Object.equals rather than overriding it, so it runs only where the argument's
     * static type is Client; List.contains and hash-based collections use Object.equals instead.
     * The warn and kick times, the sync flag and the lists are not compared, and every string
     * field on this side must be non-null.
     */
    public boolean equals (Client other)
	{
	if (other == null) return false;
	if (_id != other._id) return false;
	if (_appType != other._appType) return false;
	if (_user != other._user) return false;
	if (_billMin != other._billMin) return false;
	if (!_label.equals (other._label)) return false;
	if (!_title.equals (other._title)) return false;
	if (!_addr1.equals (other._addr1)) return false;
	if (!_addr2.equals (other._addr2)) return false;
	if (!_city.equals (other._city)) return false;
	if (!_state.equals (other._state)) return false;
	if (!_zipCode.equals (other._zipCode)) return false;
	if (!_phone.equals (other._phone)) return false;
	if (!_fax.equals (other._fax)) return false;
        if (!_billTitle.equals (other._billTitle)) return false;
	if (!_billAddr1.equals (other._billAddr1)) return false;
	if (!_billAddr2.equals (other._billAddr2)) return false;
	if (!_billCity.equals (other._billCity)) return false;
	if (!_billState.equals (other._billState)) return false;
	if (!_billZip.equals (other._billZip)) return false;
	if (!_billPON.equals (other._billPON)) return false;
	if (!_comments.equals (other._comments)) return false;
	if (_cockpit != other._cockpit) return false;
        if (_billType != other._billType) return false;
	if (_billTerms != other._billTerms) return false;
	if (_billCap != other._billCap) return false;
	if (_feeSchedule != other._feeSchedule) return false;
	if (_paCourtesy != other._paCourtesy) return false;
	if (_billAdjust != other._billAdjust) return false;
	if (_paStatusAuto != other._paStatusAuto) return false;
	if (_paStatusNew != other._paStatusNew) return false;
	// Each bit-set clause treats two nulls as equal, a null and a non-null as different, and
	// otherwise defers to VBitSet.equals.
	if (_noteFields != null && other._noteFields == null || 
	    _noteFields == null && other._noteFields != null || 
	    _noteFields != null && !_noteFields.equals (other._noteFields)) return false;
	if (_noteConfig != null && other._noteConfig == null || 
	    _noteConfig == null && other._noteConfig != null || 
	    _noteConfig != null && !_noteConfig.equals (other._noteConfig)) return false;
	if ( _flags != null && other._flags == null || 
	    _flags == null && other._flags != null || 
	    _flags != null && !_flags.equals (other._flags)) return false;
	if ( _valueAdded != null && other._valueAdded == null || 
	    _valueAdded == null && other._valueAdded != null || 
	    _valueAdded != null && !_valueAdded.equals (other._valueAdded)) return false;
	if ( _paConfig != null && other._paConfig == null || 
	    _paConfig == null && other._paConfig != null || 
	    _paConfig != null && !_paConfig.equals (other._paConfig)) return false;
	return true;
	}

    /**
     * Folds six values with multiplier 3, using the address's length rather than its text. For
     * example, cockpit BOTH (id 1) gives 3*1+1 = 4, and the next step gives 12 plus the app type
     * id. A null cockpit, app type, fee schedule or bill type throws here.
     */
    public int hashCode ()
	{
	int value = 1;
	value = 3 * value + _cockpit.getId ();
	value = 3 * value + _appType.getId ();
	value = 3 * value + _user;
	value = 3 * value + _addr1.length ();
	value = 3 * value + _feeSchedule.getId ();
	value = 3 * value + _billType.getId ();
	return value;
	}
  
    /**
     * Orders by label ignoring case, so "acme" and "ACME" compare as 0 even when their other
     * fields differ.
     */
    public int compareTo (Client other)
	{
	return _label.compareToIgnoreCase (other.getLabel ());
	}    
  
    public void send (HTTPComm comm) throws Exception
	{
	if (!_needSync) return;
	Transaction.log ("Milan_PutClient", 1, "Send");
	// The body layout is 15 ints, then 17 UTF strings, then 5 bit sets. Reordering, adding or
	// dropping a write changes the layout of the message.
	DataOutput output = comm.getOutput ("Milan_PutClient", 1);
	output.writeInt (_id);
	// Enums are written as their getId values, not as ordinals.
	output.writeInt (_appType.getId ());
	output.writeInt (_user);
	output.writeInt (_paStatusNew.getId ());
	output.writeInt (_paStatusAuto.getId ());
	output.writeInt (_billType.getId ());
	output.writeInt (_billTerms);
	output.writeInt (_billCap);
	output.writeInt (_billAdjust);
	output.writeInt (_feeSchedule.getId ());
	output.writeInt (_paCourtesy);
	output.writeInt (_cockpit.getId ());
	output.writeInt (_billMin);
	output.writeInt (_warnTime);
	output.writeInt (_kickTime);
	output.writeUTF (_label);
	output.writeUTF (_title);
	output.writeUTF (_addr1);
	output.writeUTF (_addr2);
	output.writeUTF (_city);
	output.writeUTF (_state);
	output.writeUTF (_zipCode);
	output.writeUTF (_phone);
	output.writeUTF (_fax);
	output.writeUTF (_billTitle);
	output.writeUTF (_billAddr1);
	output.writeUTF (_billAddr2);
	output.writeUTF (_billCity);
	output.writeUTF (_billState);
	output.writeUTF (_billZip);
	output.writeUTF (_billPON);
	output.writeUTF (_comments);
	_flags.send (output);
	_paConfig.send (output);
	_noteConfig.send (output);
	_noteFields.send (output);
	_valueAdded.send (output);
	// The reply header's detailCode replaces _id, so the client carries whatever id the server
	// returns.
	_id = (Transaction.processReturnHeader (comm.getInput (), 1)).detailCode;
	_needSync = false;
	}  
    
    /**
     * Each hasNote method reads its bit through getNoteConfig and throws when _noteConfig is null.
     */
    public boolean hasNoteScan ()
	{
	return getNoteConfig ().get (NOTESCAN);
	}

    public boolean hasNoteSign ()
	{
	return getNoteConfig ().get (NOTESIGN);
	}

    public boolean hasNoteCreds ()
	{
	return getNoteConfig ().get (NOTECREDS);
	}

    public boolean hasNoteMustRead ()
	{
	return getNoteConfig ().get (NOTEMUSTREAD);
	}

    public boolean hasNoteZeroDefaultTime ()
	{
	return getNoteConfig ().get (NOTEZERODEFAULTTIME);
	}
    
    public boolean hasNote3Day ()
	{
	return getNoteConfig ().get (NOTE3DAY);
	}

    public boolean hasNoteFullDiag ()
	{
	return getNoteConfig ().get (FULLDIAG);
	}

    public boolean hasNoteSvcCode ()
	{
	return getNoteConfig ().get (SVCCODE);
	}
    
    /**
     * The enum id is the bit index, so TABLET reads bit 8 of _valueAdded.
     */
    public boolean hasValueAdded (ValueAdded valueAdded)
	{
	return getValueAdded ().get (valueAdded.getId ());
	}
    
    public enum ValueAdded
	{
	/**
	 * The ids 0 to 11 are bit positions in _valueAdded, so renumbering a constant changes which
	 * stored bit it reads.
	 */
	TIMESHEETS (0, "TimeSheets"),
	CASHPAY (1, "CashPay"),
	SCHEDULING (2, "Scheduling"),
	FORMS (3, "Forms"),
	SCANS (4, "Scans"),
	FILES (5, "Files"),
	TPSBACKUP (6, "TPSBackup"),
	REFUNDRECOUP (7, "RefundRecoup"),
	TABLET (8, "Tablet"),
	SUMMARYSIGNATURE (9, "SummarySignature"),
	BLUEPRINT (10, "Blueprint"),
	PROMISED (11, "CockpitPromised");
	
	private int _id;
	private String _desc;
	
	private ValueAdded (int id, String desc)
	    {
	    _id = id;
	    _desc = desc;
	    }
	public int getId ()
	    {
	    return _id;
	    }
	
	public String toString ()
	    {
	    return _desc;
	    }
	}
    
    // cockpit load constants
    
    public enum CockpitLoad
	{
	/**
	 * send writes these ids, starting at 1, and hashCode mixes them in.
	 */
	BOTH (1, "Both"),
	REFRESH (2, "Refresh"),
	NONE (3, "None");
	
	private int _id;
	private String _desc;
	
	private CockpitLoad (int id, String desc)
	    {
	    _id = id;
	    _desc = desc;
	    }
	public int getId ()
	    {
	    return _id;
	    }
	
	public String toString ()
	    {
	    return _desc;
	    }
	}
    
    public enum BillType 
	{
	/**
	 * send writes these ids, 1 to 4, as the bill type.
	 */
	STANDARD (1, "Standard"),
	FLATFEE (2, "FlatFee"),
	SCHEDULEPAID (3, "SchedulePaid"),
	SCHEDULEBILLED (4, "ScheduleBilled");
	
	private int _id;
	private String _desc;
	
	private BillType (int id, String desc)
	    {
	    _id = id;
	    _desc = desc;
	    }
	
	public int getId ()
	    {
	    return _id;
	    }
    
	public String toString ()
	    {
	    return _desc;
	    }
	}

    // client fee schedule
    
    public enum FeeSchedule
	{
	/**
	 * The id, not the ordinal, is what send writes. For example, STANDARD1 has ordinal 4 but id 5.
	 */
	EPSDT95 (1, "EPSDT 9.5%"),
	EPSDT7 (2, "EPSDT 7.0%"),
	NOCHARGE (3, "No Charge"),
	ELIGIBILITY (4, "Eligibility"),
	STANDARD1 (5, "Standard 1.0%"),
	EPSDT5 (6, "EPSDT 5.0%"),
	EPSDT3 (7, "EPSDT 3.0%"),
	MANAGED125 (8, "DVNS UW 1.25%"),
	MANAGED150 (9, "DVNS UW 1.5%"),
	MANAGED175 (10, "DVNS UW 1.75%"),
	MANAGED200 (11, "DVNS UW 2%"),
        MCR060MCD100 (12, "MCR .6%, Other 1%");
	
	private int _id;
	private String _desc;
	
	private FeeSchedule (int id, String desc)
	    {
	    _id = id;
	    _desc = desc;
	    }
	
	public int getId ()
	    {
	    return _id;
	    }
    
	public String toString ()
	    {
	    return _desc;
	    }
	}

    // client PA configuration statuses
    
    public enum PAStatusAuto
	{	
	/**
	 * send writes these ids, 1 or 2, as the auto PA status.
	 */
	PREAPPROVED (1, "Preapproved"),
	FINAL (2, "Final");
	
	private int _id;
	private String _desc;
	
	private PAStatusAuto (int id, String desc)
	    {
	    _id = id;
	    _desc = desc;
	    }
	
	public int getId ()
	    {
	    return _id;
	    }
    
	public String toString ()
	    {
	    return _desc;
	    }
	}

    // client PA configuration statuses
    
    public enum PAStatusNew
	{	
	/**
	 * send writes these ids, 1 or 2, as the new PA status.
	 */
	REVIEW (1, "Review"),
	PROPOSED (2, "Proposed");
	
	private int _id;
	private String _desc;
	
	private PAStatusNew (int id, String desc)
	    {
	    _id = id;
	    _desc = desc;
	    }
	
	public int getId ()
	    {
	    return _id;
	    }
    
	public String toString ()
	    {
	    return _desc;
	    }
	}

    }
