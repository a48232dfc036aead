/*
 * Holds one user account and keeps it in step with the server. The superclass gets the display
 * name "Last, First Middle" and the effective and expiry dates. validate checks fields in a fixed
 * order and stops at the first failure. setDirty or setGoodPassword mark the record for sync, and
 * send writes every field to Milan_PutUser only while marked. It then takes back the server's id
 * and possibly a replacement login, clears the pending password and unmarks the record. The nested
 * enums give each choice an id to write and a label to show.
 */
package dvns.milan.data;

import dvns.data.LinkItem;
import dvns.data.Validator;
import dvns.gui.MsgDlg;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

public class User extends LinkItem {
	private String _fName, _mName, _lName;
	private String _phone, _email, _login;
	/**
	 * Pending password written by send; after a successful send it becomes "" so the same value is
	 * not sent again.
	 */
	private String _newPass;
	private String _addr1, _addr2, _city, _zip;
    private String _comments;
	private MainRole _mainRole;
	private Theme _lookAndFeel;
	private Access _access;
	private State _state;
	private Client _client;
    /**
     * _needSync decides whether send does anything; _badPass is written to the server as 1 or 0.
     */
    private boolean _badPass, _needSync;
    private boolean _tprFlag, _tabletEnabled, _3Day;

	public User(int id,  State state, String fName, String mName, String lName, 
                String phone, String email, String login, String newPass, String addr1, 
                String addr2, String city, String zip,  String comments, LocalDate effective,
                LocalDate expires, MainRole mainRole, Access access, Theme theme, boolean threeDay,
                boolean tprFlag, boolean tablet, Client client, boolean badPass, boolean needSync) {
		// For example "Ann", "B", "Lee" gives "Lee, Ann B"; an empty middle name leaves a trailing
		// space, "Lee, Ann ".
		super(id, lName + ", " + fName+ " " + mName, effective, expires);
		_client = client;
		_mainRole = mainRole;
		_access = access;
		_fName = fName;
		_mName = mName;
		_lName = lName;
		_phone = phone;
		_email = email;
		_login = login;
		_newPass = newPass;

        _badPass = badPass;
        _needSync = needSync;

		_addr1 = addr1;
		_addr2 = addr2;
		_city = city;
		_state = state;
		_zip = zip;

        _comments = comments;
        _lookAndFeel = theme;
        _tprFlag = tprFlag;
        _tabletEnabled = tablet;
        _3Day = threeDay;
	}
    
    /**
     * Spans the full DateUtils date range; client, role, access, theme, state and address fields
     * stay null and every flag false, so send returns at once until setDirty is called.
     */
    public User(int id, String fName, String mName, String lName, String phone, String email, String login) {
        super(id, lName + ", " + fName+ " " + mName, DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS);
        _fName = fName;
        _mName = mName;
        _lName = lName;
        _phone = phone;
        _email = email;
        _login = login;
    }

	public Client getClient() {return _client;}
	public MainRole getMainRole() {return _mainRole;}
	public Access getAccess() {return _access;}
	public Theme getTheme() {return _lookAndFeel;}
    public boolean getTPRFlag() {return _tprFlag;}
    public boolean get3DayFlag() {return _3Day;}
    public boolean getTabletEnabled() {return _tabletEnabled;}
    
	public String getFName() {return _fName;}
	public String getMName() {return _mName;}
	public String getLName() {return _lName;}
	public String getPhone() {return _phone;}
    public String getEmail() {return _email;}
    public String getLogin() {return _login;}
    public boolean badPassword() {return _badPass;}
    
    public String getAddr1() {return _addr1;}
    public String getAddr2() {return _addr2;}
    public String getCity() {return _city;}
    public State getState() {return _state;}
    public String getZip() {return _zip;}
    public String getComments() {return _comments;}
    
    /**
     * Forces the next send to transmit even when no setter changed anything.
     */
    public void setDirty() {_needSync = true;}
    
    /**
     * Stores the password for the next send, clears the bad-password flag and marks the record for
     * sync.
     */
    public void setGoodPassword(String newPass) {
        _newPass = newPass;
        _badPass = false;
        _needSync = true;
    }
    
    /**
     * A placeholder entry built with the " *ANY" name parts, a null state and the bogus client;
     * its display name works out to " *ANY,  *ANY ".
     */
    public static User getBogus() {
        return new User(0, null, " *ANY", "", " *ANY", "", "", "", "", "", "", "", "", "",
                DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS, MainRole.FRONTDESK, Access.NONE,
                Theme.METAL, false, false, false, Client.getBogus(), false, false);
    }
    
    /**
     * Returns null when valid; otherwise the superclass result, the StringBuffer Validator wrote
     * into, or a String message, so callers must accept any of the three.
     */
    public Object validate() {
        StringBuffer sb = new StringBuffer();
        Object o = super.validate();
        if (o != null) return o;
        // Each Validator call returns true once it has written a problem into sb, and sb is then
        // returned whole; the order of checks decides which message the user sees first.
        if (Validator.require(_fName, 50, "First Name", sb)) return sb;
        if (Validator.require(_lName, 50, "Last Name", sb)) return sb;
        if (Validator.require(_login, 20, "User Name", sb)) return sb;
        if (Validator.require(_email, 50, "Email", sb)) return sb;
        if (Validator.limit(_mName, 50, "Middle Name", sb)) return sb;
        if (Validator.limit(_phone, 50, "Phone", sb)) return sb;
        if (Validator.limit(_addr1, 50, "Address1", sb)) return sb;
        if (Validator.limit(_addr2, 50, "Address2", sb)) return sb;
        if (Validator.limit(_city, 50, "City", sb)) return sb;
        if (Validator.limit(_zip, 10, "Zip Code", sb)) return sb;
        if (Validator.limit(_comments, 255, "Comments", sb)) return sb;
        if (_state == null) return "You must select a state from the list.";
        // For state id 38 the city must exactly match, by case-sensitive String.equals, a name
        // from Address.getCities(); the loop scans the whole list even after a match.
        if (_state.getId() == 38) { //for this state the city must be one of the known cities
            boolean found = false;
            for (LinkItem city : Address.getCities()) {
                if (city.getName().equals(_city)) {
                    found = true;
                }
            }
            if (!found) return "Please choose a valid city name from the list provided.";
        }
        if (_client == null) return "You must select a provider.";
        if (_mainRole == null) return "You must select a main role.";
        if (_lookAndFeel == null) return "You must select a theme.";
        if (_access == null) return "You must select an access level.";
        // Expires before effective fails; the same day for both passes.
        if (_expires.isBefore(_effective)) return "Effective must not be after Expires.";
        // Access None with the open-ended expiry date is refused, so a user with no access needs a
        // real end date.
        if (_access == Access.NONE && new LocalDate(9999,12,31).equals(_expires)) {
            return "Access must not be None";
        }
        // new LocalDate() is today, so any access other than None fails only when expiry is
        // strictly before today; expiring today passes this check.
        if (_access != Access.NONE && _expires.isBefore(new LocalDate())) {
            return "Access must be None if expires date is today or earlier";
        }
        // Matches any character outside ASCII letters and digits, so "jdoe_1" fails at the
        // underscore.
        Pattern p = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(_login);
        if (m.find()) return "Username can only contain letters or numbers.";
        return null;
    }

	/**
	 * Compares field by field and returns false at the first difference; state is compared by
	 * reference, and a null state never counts as equal.
	 */
	public boolean equals(User u) {
        super.equals(u);
        if (u == null) return false;
        if (_id != u._id) return false;
        if (!_login.equals(u._login)) return false;
		if (!_fName.equals(u._fName)) return false;
		if (!_mName.equals(u._mName)) return false;
		if (!_lName.equals(u._lName)) return false;
		if (!_phone.equals(u._phone)) return false;
		if (!_email.equals(u._email)) return false;
		if (!_addr1.equals(u._addr1)) return false;
		if (!_addr2.equals(u._addr2)) return false;
		if (!_city.equals(u._city)) return false;
		if (!_zip.equals(u._zip)) return false;
		if (!_client.equals(u._client)) return false;
		if (!_mainRole.equals(u._mainRole)) return false;
        if (!_access.equals(u._access)) return false;
        if (!_effective.equals(u._effective)) return false;
        if (!_expires.equals(u._expires)) return false;
        if (!_newPass.equals(u._newPass)) return false;
		if (_state == null || _state != u._state) return false;

		return true;
	}
    
    /**
     * Sends id, login and the given password to Milan_PutTablet without changing any field or the
     * sync flag; status 10 shows a warning, 7 an error, and any other code passes silently.
     */
    public void sendTablet(HTTPComm comm, String newPass) throws Exception {
        int API = 1;
        
        Transaction.log("Milan_PutTablet", API, "Send");
        DataOutput o = comm.getOutput("Milan_PutTablet", API);
        o.writeInt(_id);
        o.writeUTF(_login);
        o.writeUTF(newPass);
        // The reply is read only after all output is written, matching the getOutput, write,
        // getInput order used in send.
        Transaction.ReturnHeader retHeader = Transaction.processReturnHeader(comm.getInput(), API);
        switch (retHeader.statusCode) {
            case 10: MsgDlg.showWarning(null, "Password NOT updated for Tablet access.\nThe password may not match the milan password."); break;
            case 7: MsgDlg.showError(null, "Tablet users may only be managed from the Normal Login.");
        }
    }

	public void send(HTTPComm comm) throws Exception {
        int API = 1;

        // Unchanged records make no server call at all.
        if (!_needSync) return;
        
		Transaction.log("Milan_PutUser", API, "Send");
		DataOutput o = comm.getOutput("Milan_PutUser", API);
		// The server reads these positionally: nine ints (id, client, role, access, theme, then
		// four flags as 1/0), then fifteen strings ending with the two dates, so any reorder
		// breaks the exchange.
		o.writeInt(_id);
		o.writeInt(_client.getId());
		o.writeInt(_mainRole.getId());
		o.writeInt(_access.getId());
		o.writeInt(_lookAndFeel.getId());
        o.writeInt(_3Day ? 1 : 0);
        o.writeInt(_tprFlag ? 1 : 0);
        o.writeInt(_tabletEnabled ? 1 : 0);
        o.writeInt(_badPass ? 1 : 0);
        
        o.writeUTF(_newPass);
        o.writeUTF(_fName);
		o.writeUTF(_mName);
		o.writeUTF(_lName);
		o.writeUTF(_phone);
		o.writeUTF(_email);
		o.writeUTF(_login);
		o.writeUTF(_addr1);
		o.writeUTF(_addr2);
		o.writeUTF(_city);
		// Only the state code is sent; a null state would fail here, which validate prevents.
		o.writeUTF(_state.getCode());
		o.writeUTF(_zip);
        o.writeUTF(_comments);
        // Dates go out as SQL-formatted strings, not as ints.
        o.writeUTF(DateUtils.formatSQLDate(_effective));
		o.writeUTF(DateUtils.formatSQLDate(_expires));

		Transaction.ReturnHeader retHeader = Transaction.processReturnHeader(comm.getInput(), API);
        // On status 6 message 0 holds the login the server chose; the user is told and the local
        // login is replaced so later sends use it.
        if (retHeader.statusCode == 6) { //login was taken, we got a new one
            MsgDlg.showWarning(null, "The user name \"" + _login + "\" is already in use." +
                    "\nThe user name \"" + retHeader.getMessage(0) + "\" will be used instead.");
            _login = retHeader.getMessage(0);
        }
		// detailCode overwrites the id on every completed send, so a record sent with a new id
		// picks up the server's id here.
		_id = retHeader.detailCode;
        _newPass = "";
        _needSync = false;
	}
        
	/**
	 * getId is the value send writes; toString is the label lists display.
	 */
	public enum MainRole {
		ANY(0, "*ANY*"),
		ADMIN(1, "Admin"),
		DIRECTOR(2, "Director"),
		INTERN(3, "Intern"),
		CLERK(4, "Clerk"),
		FRONTDESK(5, "FRONTDESK"),
		THERAPIST(6, "Therapist");
		
		private int _id;
		private String _desc;
		
		private MainRole(int id, String description) {
			_id = id;
			_desc = description;
		}
		
		public int getId() {return _id;}
		public String toString() {return _desc;}
	}
    
    /**
     * getId goes to the server as the theme; ANY shows as "NONE".
     */
    public enum Theme {
        ANY(0, "NONE"),
        METAL(1, "Milan"),
        MOTIF(2, "Motif"),
        SYSTEM(3, "Custom");
		
		private int _laf;
		private String _lafdesc;
		
		private Theme(int laf, String lafdesc) {
			_laf = laf;
			_lafdesc = lafdesc;
		}
		
		public int getId() {return _laf;}
		public String toString() {return _lafdesc;}
	}
    
	/**
	 * validate ties None to the expiry date: None is refused with the open-ended date, and
	 * anything else is refused once expiry is in the past.
	 */
	public enum Access {
		ANY(0, "*ANY*"),
		NONE(1, "None"),
		THERAPIST(2, "By Therapist"),
		FACILITY(3, "By Facility"),
		ALL(4, "All");
		
		private int _id;
		private String _desc;
		
		private Access(int id, String description) {
			_id = id;
			_desc = description;
		}
		
		public int getId() {return _id;}
		public String toString() {return _desc;}
	}
}
