/*
 * Represents a therapist as a LinkItem whose display name is "last, first middle", along with the
 * client, region, payscale and personal details. The credential methods all scan
 * session.getCredentialThera() for ACL entries whose item B is this therapist's id and whose
 * effective and expiry dates enclose a given day. For each hit they fetch the credential through
 * session.getCredential(item A) and read only the label text before " - ". getSignature and
 * underSupervision build on that reading, and send writes the record to "Milan_PutTherapist" while
 * _needSync is set, keeping the id the server returns.
 */
package dvns.milan.data;

import dvns.data.Gender;
import dvns.data.LinkItem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

public class Therapist extends LinkItem {

	public Therapist(int id, Client client, Region region,Payscale2 payscale, String fName, String mName, String lName, String SSN, LocalDate DoB, Gender gender, LocalDate effective, LocalDate expires, boolean needSync) {
		// The link name is built as "last, first middle"; an empty middle name leaves a trailing
		// space, e.g. "Smith, Jane ".
		super(id, lName +", "+ fName +" "+ mName, effective, expires);
		_client = client;
		_region = region;
		_payscale = payscale;
		_fName = fName;
		_mName = mName;
		_lName = lName;
		_SSN = SSN;
		_DOB = DoB;
		_gender = gender;
		_needSync = needSync;
	}

	public String getFName() { return _fName; }
	public String getMName() { return _mName; }
	public String getLName() { return _lName; }
	public String getSSN() { return _SSN; }
	public LocalDate getDoB() { return _DOB; }
        public Gender getGender() { return _gender; }
	public Client getClient() { return _client; }
	public Region getRegion() { return _region; }
	public Payscale2 getPayscale2() { return _payscale; }

	/**
	 * Return the full name of the therapist
	 */
	public String toString() {
		// Returns the name built in the constructor and held by LinkItem.
		return _name.toString(); 
	}

        public String getSignature(Session session, LocalDate date) {
            // The signature reads first, middle, last, with the middle name only when it is not
            // empty.
            String signature = getFName();
            if (getMName().length() > 0)
                signature += " "+ getMName();
            signature += " "+ getLName();
            // Credentials are appended after two spaces only when the user's client asks for them,
            // and with includeALL true, so entries with a nonzero item C count too.
            if (session.getUser().getClient().hasNoteCreds())
                signature += "  "+ getCredentials(session, date, true);
            return signature;
        }

	/**
	 * Return a bogus therapist
	 */
	public static Therapist getBogus() {
		// A new instance is built on each call, with id 0, " *ANY*" names and null references, so
		// callers must compare it with equals rather than by reference.
		return new Therapist(0, null, null, null, " *ANY*", "", " *ANY*", "", null, null, null, null, false);
	}

        public boolean underSupervision(Session session, LocalDate date) {
            boolean underSupervision = false;
            ArrayList<Integer> aclIDs = new ArrayList<Integer>();
            for (ACL acl : session.getCredentialThera()) {
                LocalDate acl_e = acl.getEffective();
                LocalDate acl_x = acl.getExpires();
                // Both date ends are inclusive, and only entries whose item C is 0 are taken.
                if (getId() == acl.getItemB() &&
                    acl_x.compareTo(date) >= 0 &&
                    acl_e.compareTo(date) <= 0 &&
                    acl.getItemC() == 0)
                    aclIDs.add(acl.getItemA());
            }
            Collections.sort(aclIDs);
            ArrayList<String> labels = new ArrayList<String>();
            for (Integer acl : aclIDs) {
                Lookup lookup = session.getCredential(acl);
                String label_details = lookup.getLabel();
                // The label is cut at the first whitespace-dash-whitespace, e.g. "LPC-SUP -
                // details" becomes "LPC-SUP", which splits into "LPC" and "SUP".
                String label = label_details.split("\\s-\\s")[0];
                String[] pieces = label.split("-");
                // "Practicum" or a second piece of "SUP" or "CAN" marks the therapist as
                // supervised on that date.
                if (label.equals("Practicum") || pieces.length > 1 && (pieces[1].equals("SUP") || pieces[1].equals("CAN")))
                    underSupervision = true;
            }
            return underSupervision;
        }

	private String getCredentials(Session session, LocalDate date) {
            // Leaving includeALL false keeps only entries whose item C is 0.
            return getCredentials(session, date, false);
        }

	public String getCredentials(Session session, LocalDate date, boolean includeALL) {

		ArrayList<Integer> aclIDs = new ArrayList<Integer>();

		for (ACL acl : session.getCredentialThera()) {

			LocalDate acl_e = acl.getEffective();
			LocalDate acl_x = acl.getExpires();

			if (getId() == acl.getItemB() && acl_x.compareTo(date) >= 0 && acl_e.compareTo(date) <= 0) {
				if (includeALL || acl.getItemC() == 0)
					aclIDs.add(acl.getItemA());
			}
		}
		
		// Sorting the credential ids fixes the order of the labels in the result.
		Collections.sort(aclIDs);

		List<String> labels = new ArrayList<String>();

		for (Integer acl : aclIDs) {

			Lookup lookup = session.getCredential(acl);
			String label_details = lookup.getLabel();
			String label = label_details.split("\\s-\\s")[0];
			String[] pieces = label.split("-");
			// A "SUP" credential becomes "<prefix> Candidate" for the four listed prefixes, e.g.
			// "LMFT-SUP" gives "LMFT Candidate"; any other prefix gives "Under Supervision".
			if (pieces.length > 1 && pieces[1].equals("SUP")) {
				if (pieces[0].equals("LPC") || pieces[0].equals("LBP") || pieces[0].equals("LMFT") || pieces[0].equals("LADC/MH"))
					labels.add(pieces[0] +" Candidate");
				else
					labels.add("Under Supervision");
			}
			else if (label.equals("."))
				continue;
			else if (label.equals("Practicum"))
				labels.add("practicum student");
			else
				labels.add(label);

		}

		// No matching credentials yields an empty string, not null.
		if (labels.size() == 0)
			return "";

		// Labels are joined with ", ", e.g. "LPC Candidate, practicum student".
		StringBuffer buffer = new StringBuffer(labels.get(0));

		for (int i = 1; i < labels.size(); i++)
			buffer.append(", ").append(labels.get(i));

		return buffer.toString();
	}

	/**
	 * Validate that this item is ready to be saved
	 * 
	 * @return null for success, String for validation error
	 */
	public Object validate() {

		// The LinkItem checks run first, and their error takes precedence.
		Object o = super.validate();

		if (o != null)
			return o;

		if (_fName.length() == 0)
			return "First Name may not be blank";

		if (_lName.length() == 0)
			return "Last Name may not be blank";

		// An expiry on the same day as the effective date passes.
		if (_expires.isBefore(_effective))
			return "Effective must not be after Expires";

		return null;
	}

	/**
	 * Determine if the therapist has a specified credential
	 * 
	 * @param pattern - regex pattern for the credential
	 * @param session - session object for accessing the credential lookups and ACLs
	 * 
	 * @return true if the therapist has the credential.
	 */
	public boolean hasCredential(Pattern pattern, Session session) {

		for (ACL acl : session.getCredentialThera()) {

			LocalDate acl_e = acl.getEffective();
			LocalDate acl_x = acl.getExpires();
			
			// Unlike getCredentials, this always tests against today's date.
			LocalDate today = new LocalDate(LocalDate.now());
			
			if (getId() == acl.getItemB() && acl_x.compareTo(today) >= 0 && acl_e.compareTo(today) <= 0 && acl.getItemC() == 0) {
				
				Lookup lookup = session.getCredential(acl.getItemA());
				
				String label_details = lookup.getLabel();
				String label = label_details.split("\\s-\\s")[0];
				
				// matches requires the pattern to cover the whole label, not just part of it.
				Matcher matcher = pattern.matcher(label);
				
				if (matcher.matches())
					return true;
			}
		}
		
		return false;
	}

        /**
         * This overload takes a Therapist, so callers whose argument is typed as Therapist, such
         * as Testing.equals, reach it instead of equals(Object).
         */
        public boolean equals(Therapist therapist) {

		super.equals(therapist);
		
		if (therapist == null)
			return false;
		
		if (therapist == this)
			return true;

		if (_id != therapist._id)
			return false;

		// Each field is compared only when it is set on this side, so a null here matches
		// anything; the bogus therapist, with null dates, gender, region and payscale, therefore
		// compares only its id, names and SSN.
		if (_fName != null && !_fName.equals(therapist._fName))
			return false;
		
		if (_mName != null && !_mName.equals(therapist._mName))
			return false;
		
		if (_lName != null && !_lName.equals(therapist._lName))
			return false;

		if (_SSN != null && !_SSN.equals(therapist._SSN))
			return false;

		if (_DOB != null && !_DOB.equals(therapist._DOB))
			return false;

		// Gender, region and payscale are compared by id alone.
		if (_gender != null && _gender.getId() != therapist._gender.getId())
			return false;
                
                if (_region != null && _region.getId() != therapist._region.getId())
                        return false;
		
		if (_payscale != null && _payscale.getId() != therapist._payscale.getId())
			return false;

		if (_effective != null && !_effective.equals(therapist._effective))
			return false;

		if (_expires != null && !_expires.equals(therapist._expires))
			return false;
		
		return true;
        }

	/**
	 * Put our data object to stream for migration across server connection
	 * 
	 * @param comm - communication context
	 * 
	 * @throws Exception for any IO error
	 */
	public void send(HTTPComm comm) throws Exception {

		// Nothing is written while the record is already in sync.
		if (!_needSync)
			return;

		Transaction.log("Milan_PutTherapist", 1, "Send");
		DataOutput out = comm.getOutput("Milan_PutTherapist", 1);

		out.writeInt(_id);
		out.writeInt(_client.getId());
		out.writeInt(_region.getId());
		out.writeInt(_payscale.getId());
		
		// The gender id is sent offset by one, e.g. id 0 goes out as 1.
		out.writeInt(_gender.getId() +1);

		out.writeUTF(_fName);
		out.writeUTF(_mName);
		out.writeUTF(_lName);
		out.writeUTF(_SSN);
		out.writeUTF(DateUtils.formatSQLDate(_DOB));

		out.writeUTF(DateUtils.formatSQLDate(_effective));
		out.writeUTF(DateUtils.formatSQLDate(_expires));

		// The server's detail code replaces the id, so a new therapist picks up its assigned id
		// here.
		_id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
		_needSync = false;
	}

	private Client _client;
	private Gender _gender;
	private Region _region;
	private Payscale2 _payscale;
	private LocalDate _DOB;
	private String _fName;
	private String _mName;
	private String _lName;
	private String _SSN;
	private boolean _needSync;
}
