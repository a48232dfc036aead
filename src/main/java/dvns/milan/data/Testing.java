/*
 * Holds one testing record for a payor: therapy hours, an optional therapist and four free-text
 * fields (history, reason, goals affected, description). validateForPA and validate check those
 * texts through Validator before saving, and send posts the record to the "CMH_AddTesting" call
 * only while _needSync is set, then keeps the id the server returns. setPayor clears the id and
 * marks the record for resending, so the next send posts it again as a new record. equals compares
 * content and lets a null therapist and the bogus "*ANY*" therapist stand in for each other.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class Testing implements Id, Serializable {

	/**
	 * needSync decides whether the next send transmits anything; pass false for a record that
	 * already matches the server.
	 */
	public Testing(int id, Payor payor, int hours, LocalDate effective, Therapist therapist, String history, String reason, String affected, String description, boolean needSync) {
		_id = id;
		_payor = payor;
		_hours = hours;
		_effective = effective;
		_therapist = therapist;
		_history = history;
		_reason = reason;
		_affected = affected;
		_description = description;
		_needSync = needSync;
	}

	public int getId() { return _id; }
	public int getHours() { return _hours; }
	public LocalDate getEffective() { return _effective; }
	public Therapist getTherapist() { return _therapist; }
	public Payor getPayor() { return _payor; }
	public String getHistory() { return _history; }
	public String getReason() { return _reason; }
	public String getAffected() { return _affected; }
	public String getDescription() { return _description; }

	/**
	 * The id drops to 0 and the sync flag is raised, so the next send posts this record again and
	 * takes a fresh id from the reply.
	 */
	public void setPayor(Payor payor) {
		_payor = payor;
		_id = 0;
		_needSync = true;
	}

	public Object validateForPA(Patient.FullChart fullChart, int payor_id) {

		// Prior-authorization checks run only when the chart is neither NONE nor OPTIONAL.
		if (fullChart == Patient.FullChart.NONE || fullChart == Patient.FullChart.OPTIONAL)
			return null;

		// These four payor ids skip the checks entirely.
		if (payor_id == 101 || payor_id == 164 || payor_id == 176 || payor_id == 182)
			return null;

		StringBuffer buffer = new StringBuffer();

		// Validator.require returns true on failure and leaves the message in buffer, which is
		// returned in place of a String.
		if (Validator.require(_history, 5000, "Treatment History", buffer))
			return buffer;

		// Treatment history is always required, but the therapist and the other three texts only
		// when hours are booked; with hours 0 and a history, blank reason, goals and description
		// still pass.
		if (_hours > 0) {

			if (_therapist == null)
				return "Therapist is required";

			if (Validator.require(_reason, 5000, "Reason", buffer))
				return buffer;

			if (Validator.require(_affected, 5000, "Goals Affected", buffer))
				return buffer;

			if (Validator.require(_description, 5000, "Description", buffer))
				return buffer;
		}

		return null;
	}

	public Object validate(boolean needs, int payor_id) {

		// When needs is true nothing is checked; otherwise each text is only held to the 5000
		// limit.
		if (needs)
			return null;

		StringBuffer buffer = new StringBuffer();

		if (Validator.limit(_history, 5000, "Treatment History", buffer))
			return buffer;

		if (Validator.limit(_reason, 5000, "Reason", buffer))
			return buffer;

		if (Validator.limit(_affected, 5000, "Affected", buffer))
			return buffer;

		if (Validator.limit(_description, 5000, "Description", buffer))
			return buffer;

		return null;
	}

	public boolean send(int user_id, HTTPComm http) throws Exception {

		if (!_needSync)
			return false;

		// The fields below are written in a fixed order that the receiving call reads back in the
		// same order.
		Transaction.log("CMH_AddTesting", 1, "Send");
		DataOutput out = http.getOutput("CMH_AddTesting", 1);
		
		out.writeInt(user_id);
		out.writeInt(_payor.getId());
		// The effective date is reset to today on every send, so the date given to the constructor
		// is never transmitted.
		_effective = new LocalDate();
		out.writeUTF(DateUtils.formatSQLDate(_effective));
		out.writeInt(_hours);
		// A record without a therapist is sent with therapist id 0.
		out.writeInt(_therapist == null ? 0 : _therapist.getId());
		out.writeUTF(_reason);
		out.writeUTF(_affected);
		out.writeUTF(_description);
		out.writeUTF(_history);
		
		// The server's detail code becomes the id, and the flag is cleared only after the reply is
		// read, so a failure above leaves the record marked for a later retry.
		_id = Transaction.processReturnHeader(http.getInput(), 1).detailCode;
		_needSync = false;
		
		return true;
	}

	/**
	 * Compare two Testings
	 */
	public boolean equals(Object obj) {

		if (obj == this)
			return true;

		if (obj == null)
			return false;

		if (!(obj instanceof Testing))
			return false;

		Testing testing = (Testing)obj;
		// A fresh bogus therapist serves as the wildcard in the therapist rules below.
		Therapist bogus_therapist = Therapist.getBogus();

		if (_hours != testing._hours)
			return false;

		if (!_history.equals(testing._history))
			return false;

		if (!_reason.equals(testing._reason))
			return false;

		if (!_affected.equals(testing._affected))
			return false;

		if (!_description.equals(testing._description))
			return false;

		if (!_payor.equals(testing._payor))
			return false;

		// A null therapist matches a null or bogus one on the other side, e.g. null against
		// "*ANY*" gives true.
		if (_therapist == null && (testing._therapist == null || testing._therapist.equals(bogus_therapist)))
			return true;
		
		if (testing._therapist == null && (_therapist == null || _therapist.equals(bogus_therapist)))
			return true;

		if (_therapist != null && (testing._therapist == null || testing._therapist == bogus_therapist))
			return false;

		if (testing._therapist != null && (_therapist == null || _therapist.equals(bogus_therapist)))
			return false;

		// With real therapists on both sides, they must be equal through Therapist.equals.
		if (_therapist != null && testing._therapist != null && !_therapist.equals(testing._therapist))
			return false;

		return true;
	}

	/**
	 * The hash uses the hours and text fields compared by equals; the id, payor and therapist are
	 * left out.
	 */
	public int hashCode() {
		int hash = _hours;
		hash = 31 * hash + (_history == null ? 0 : _history.hashCode());
		hash = 31 * hash + (_reason == null ? 0 : _reason.hashCode());
		hash = 31 * hash + (_affected == null ? 0 : _affected.hashCode());
		hash = 31 * hash + (_description == null ? 0 : _description.hashCode());
		return hash;
	}

	private int _id;
	private int _hours;
	private LocalDate _effective;
	private Payor _payor;
	private Therapist _therapist;
	private String _history;
	private String _reason;
	private String _affected;
	private String _description;
	private boolean _needSync;
}
