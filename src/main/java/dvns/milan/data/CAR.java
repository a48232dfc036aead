/*
 * Holds one assessment record of nine scored domains, each with optional problem bit sets and
 * free-text evidence, plus communication notes, a payor and lists of drugs and medications. Two
 * validators inspect the stored values. Each returns null when the record passes, or a message for
 * the first problem found. send writes the record once to the "CMH_AddCAR" transaction and stores
 * the id the reply returns. The constructor and setPayor mark the record as needing that send.
 * equals compares content but leaves out _id and _effective, so an unsent copy can equal a stored
 * one.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

public class CAR
implements Id,Serializable {

	/**
	 * Each constant carries a numeric id and display text. send writes getId() + 1, so BIOLOGICAL
	 * goes out as 1 and OTHER as 5. A null value is also written as 1.
	 */
	public enum Resides { 
		BIOLOGICAL(0,"Biological"), ADOPTIVE(1, "Adoptive"), 
			FOSTER(2,"Foster"), ALONE(3,"Alone"), OTHER(4,"Other");
			
			private int _id;
			private String _desc;
			
			private Resides(int id, String desc) {
				_id = id;
				_desc = desc;
			}
			public int getId() { return _id; }
			public String toString() { return _desc; }
	}
	
	/**
	 * Ids are shifted by one on the wire as with Resides: EMPLOYMENT is sent as 1 and OTHER as 4.
	 * toString gives the display text.
	 */
	public enum Role {
		EMPLOYMENT(0, "Employment/Volunteer"), SCHOOL(1, "School/Daycare"),
			HOME(2, "Home management"), OTHER(3,"Other");
		
			private int _id;
			private String _desc;
			
			private Role(int id,String desc) {
				_id = id;
				_desc = desc;
			}
			public int getId() { return _id; }
			public String toString() { return _desc; }
	}

	/**
	 * Zero means the server has not stored this record. send only transmits while it is 0 and then
	 * sets it from the reply's detail code. setPayor puts it back to 0.
	 */
	private int _id;
	/**
	 * send overwrites this with today's date just before writing it, so the value passed to the
	 * constructor is not what gets sent.
	 */
	private LocalDate _effective;
	
	/* Score for each domain; -1 means no score has been entered.
	 * 
	 * 		Feelings/Mood/Affect
	 * 		Thinking/Mental Process
	 * 		Substance Use
	 * 		Medical/Physical
	 * 		Family
	 * 		Interpersonal
	 * 		Role Performance
	 * 		Socio-Legal
	 * 		Self-Care/Basic Needs
	 */

	/* Feelings/Mood/Affect */
	private int _feelingsScore;
	/**
	 * Each problem bit set may be null. send writes a single zero byte in its place, except for
	 * the thinking set.
	 */
	private VBitSet _feelingsProb;
	private String _feelingsDescr;
	/* Thinking/Mental Process */
	private int _thinkingScore;
	/**
	 * A value of -1 means "not entered", and validateForPA rejects it.
	 */
	private int _oriented;
	private int _mmse;
	private int _iq;
	/**
	 * When this set is null, send writes a two-byte zero in its place rather than the one byte
	 * used for the other sets.
	 */
	private VBitSet _thinkingProb;
	private String _thinkingDescr;
	/* Substance Use */	
	private int _drugScore;
	private String _drugDescr;
	/* Medical/Physical */
	private int _medicalScore;
	private String _medicalDescr;
	private String _medicalImpact;
	/* Family */
	private int _familyScore; 
	private Resides _resides;
	private String _residesDescr;
	private VBitSet _familyProb;
	private String _familyDescr;
	/* Interpersonal */
	private int _interpersonalScore;
	private VBitSet _interpersonalProb;
	private String _interpersonalDescr;
	/* Role performance */
	private int _roleScore;
	private Role _role;
	private String _roleDescr;
	// 1200
	private String _roleEffect;
	private String _roleEffectDescr;
	/* Socio-Legal */
	private int _socioLegalScore;
	private VBitSet _socioLegalProb; 
	private String _socioLegalDescr; 
	/* Self-Care / Basic Needs */
	private int _selfCareScore;
	private VBitSet _selfCareProb; 
	private String _selfCareDescr; 
	/* Communication */
	private VBitSet _commProb;
	private String _commDescr;
	
	/**
	 * send reads its id and equals calls its equals, so both expect a non-null payor.
	 */
	private Payor _payor;
	
	/**
	 * send writes a zero count for a null list. validate iterates both lists directly and hashCode
	 * takes _meds.size(), so those calls need non-null lists.
	 */
	private List<Drug> _drugs;
	private List<Medication> _meds;
        
        /**
         * send proceeds only while this is true. The constructor and setPayor set it, and only a
         * completed send clears it.
         */
        private boolean _needSync = false;
        
	/**
	 * Stores every argument as passed, with no copying, and marks the record for sync. A record
	 * built with id 0 is therefore sent on the next send, while one built with a nonzero id is
	 * still skipped by send's id check.
	 */
	public CAR(int id, int feelingsScore, VBitSet feelingsProb, 
                                                String feelingsDescr,
			int thinkingScore, int oriented, int mmse, int iq, 
                                                VBitSet thinkingProb, 
                                                String thinkingDescr,
			int drugScore, String drugDescr,
			int medicalScore, String medicalDescr, String medicalImpact,
			int familyScore, Resides resides, String residesDescr, 
                                                VBitSet familyProb, 
                                                String familyDescr,
			int interpersonalScore, VBitSet interpersonalProb, 
                                                String interpersonalDescr,
			int roleScore, Role role, String roleDescr, String roleEffect,
						String roleEffectDescr,
			int socioLegalScore, VBitSet socioLegalProb, 
                                                    String socioLegalDescr,
			int selfCareScore, VBitSet selfCareProb, String selfCareDescr,
            VBitSet commProb, String commDescr, LocalDate effective,
			Payor payor,
			List<Drug> drugs, List<Medication> meds) {
							
		_id = id;
		_effective = effective;
		_payor = payor;
		_feelingsScore = feelingsScore;
		_feelingsProb = feelingsProb;
		_feelingsDescr = feelingsDescr;
		_thinkingScore = thinkingScore;
		_oriented = oriented;
		_mmse = mmse;
		_iq = iq;
		_thinkingProb = thinkingProb;
		_thinkingDescr = thinkingDescr;
		_drugScore = drugScore;
		_drugDescr = drugDescr;
		_medicalScore = medicalScore;
		_medicalDescr = medicalDescr;
		_medicalImpact = medicalImpact;
		_familyScore = familyScore;
		_resides = resides;
		_residesDescr = residesDescr;
		_familyProb = familyProb;
		_familyDescr = familyDescr;
		_interpersonalScore = interpersonalScore;
		_interpersonalProb = interpersonalProb;
		_interpersonalDescr = interpersonalDescr;
		_roleScore = roleScore;
		_role = role;
		_roleDescr = roleDescr;
		_roleEffect = roleEffect;
		_roleEffectDescr = roleEffectDescr;
		_socioLegalScore = socioLegalScore;
		_socioLegalProb = socioLegalProb;
		_socioLegalDescr = socioLegalDescr;
		_selfCareScore = selfCareScore;
		_selfCareProb = selfCareProb;
		_selfCareDescr = selfCareDescr;
		_commProb = commProb;
		_commDescr = commDescr;
		_drugs = drugs;
		_meds = meds;
                _needSync = true;
	}

	public int getId() { return _id; }
	public LocalDate getEffective() { return _effective; }
	public int getFeelingsScore() { return _feelingsScore; }
	public VBitSet getFeelingsProb() { return _feelingsProb; }
	public String getFeelingsDescr() { return _feelingsDescr; }
	public int getThinkingScore() { return _thinkingScore; }
	public int getOriented() { return _oriented; }
	public int getMMSE() { return _mmse; }
	public int getIQ() { return _iq; }
	public VBitSet getThinkingProb() { return _thinkingProb; }
	public String getThinkingDescr() { return _thinkingDescr; }
	public int getDrugScore() { return _drugScore; }
	public String getDrugDescr() { return _drugDescr; }
	public int getMedicalScore() { return _medicalScore;}
	public String getMedicalDescr() { return _medicalDescr; }
	public String getMedicalImpact() { return _medicalImpact; }
	public int getFamilyScore() { return _familyScore; }
	public Resides getResides() { return _resides; }
	public String getResidesDescr() { return _residesDescr; }
	public VBitSet getFamilyProb() { return _familyProb; }
	public String getFamilyDescr() { return _familyDescr; }
	public int getInterpersonalScore() { return _interpersonalScore; }
	public VBitSet getInterpersonalProb() { return _interpersonalProb; }
	public String getInterpersonalDescr() { return _interpersonalDescr; }
	public int getRoleScore() { return _roleScore; }
	public Role getRole() { return _role; }
	public String getRoleDescr() { return _roleDescr; }
	public String getRoleEffect() { return _roleEffect; }
	public String getRoleEffectDescr() { return _roleEffectDescr; }
	public int getSocioLegalScore() { return _socioLegalScore; }
	public VBitSet getSocioLegalProb() { return _socioLegalProb; }
	public String getSocioLegalDescr() { return _socioLegalDescr; }
	public int getSelfCareScore() { return _selfCareScore; }
	public VBitSet getSelfCareProb() { return _selfCareProb; }
	public String getSelfCareDescr() { return _selfCareDescr; }
	public VBitSet getCommProb() { return _commProb; }
	public String getCommDescr() { return _commDescr; }
	public Payor getPayor() { return _payor; }
	public List<Drug> getDrugs() { return _drugs; }

        /**
         * Returns the same list the record holds, so changes to it alter what send and equals see.
         */
        public List<Medication> getMeds() {
            return _meds;
        }

        /**
         * Clearing _id together with setting _needSync makes the next send transmit the record
         * again and take a new id from the reply.
         */
        public void setPayor(Payor payor) {
            _payor = payor;
            _id = 0;
            _needSync = true;
        }
	
	/**
	 * Checks run in a fixed order and stop at the first failure. The result is a String for a
	 * missing or out-of-range item, the StringBuffer filled by Validator.require for a length
	 * problem, or null when everything passes.
	 */
	public Object validateForPA(Patient.FullChart chartType, int paTypeId) {
		// Charts marked NONE or OPTIONAL need no CAR data for this check.
		if (chartType == Patient.FullChart.NONE || chartType == Patient.FullChart.OPTIONAL)
			return null;
		// These four PA type ids skip the CAR checks entirely. validate treats the same ids as
		// needing only medication checks.
		if (paTypeId == 101 || paTypeId == 164 || paTypeId == 176 || paTypeId == 182)
			return null;
		// Scores must be positive here, which is stricter than validate, where any value above -1
		// counts as entered. A score of 0 passes validate but fails this check.
		if (_feelingsScore <= 0)
			return "Please enter score for Feelings/Mood/Affect";
		if (_thinkingScore <= 0)
			return "Please enter score for Thinking/Mental Process";
		if (_drugScore <= 0)
			return "Please enter score for Substance Use";
		if (_medicalScore <= 0)
			return "Please enter score for Medical/Physical";
		if (_familyScore <= 0)
			return "Please enter score for Family";
		if (_interpersonalScore <= 0)
			return "Please enter score for Interpersonal";
		if (_roleScore <= 0)
			return "Please enter score for Role";
        if (_socioLegalScore <= 0)
            return "Please enter score for Socio-Legal";
		if (_selfCareScore <= 0)
			return "Please enter score for Self-Care/Basic Needs";
		// Runs only after all nine scores are known to be positive. A score of 49 passes, while 50
		// or more in any domain returns the warning.
		if (_drugScore > 49 ||
		    _medicalScore > 49 ||
		    _familyScore > 49 ||
		    _interpersonalScore > 49 ||
		    _roleScore > 49 ||
		    _socioLegalScore > 49 ||
		    _selfCareScore > 49 ||
		    _feelingsScore > 49 ||
		    _thinkingScore > 49) {
			return "At least one CAR score is 50 or greater; scores over 49 will cause rejection of the PA.";
		}
		if (_oriented == -1)
			return "Please enter how client oriented for Thinking/Mental Process";
		if (_resides == null)
			return "Please indicate with whom client resides";
		// For OTHER a description is required. length() is called directly on the field, so it
		// must be non-null here.
		if (_resides == Resides.OTHER && _residesDescr.length() == 0)
			return "Please describe with whom client currently resides";

		if (_role == null)
			return "Please select functional role";
		if (_role == Role.OTHER && _roleDescr.length() == 0)
			return "Please enter description of \"Other\" role";

		// Each of these four texts must be non-null and non-empty before its length limit is
		// checked below.
		if (_medicalDescr == null || _medicalDescr.length() == 0)
			return "Please enter any medical conditions not listed in Axis III";
		if (_medicalImpact == null || _medicalImpact.length() == 0)
			return "Please enter medical impact/limitations";
		if (_roleEffect == null || _roleEffect.length() == 0)
			return "Please enter effectiveness of Role Performance";
        if (_roleEffectDescr == null || _roleEffectDescr.length() == 0)
            return "Please enter evidence for Role Performance";
		// One buffer serves every call below. A true result from Validator.require ends validation
		// and returns the buffer as the message. The numbers are the character limits for each
		// field, e.g. 2000 for feelings evidence and 1200 for the medical texts.
		StringBuffer buff = new StringBuffer();
		if (Validator.require(_roleEffect, 1200, "Effectiveness of Role Performance", buff))
			return buff;
		if (Validator.require(_medicalDescr, 1200, "Medical conditions list", buff))
			return buff;
		if (Validator.require(_medicalImpact, 1200, "Medical impact/limitations", buff))
			return buff;
		if (Validator.require(_commDescr, 1500, "Evidence for Communication", buff))
			return buff;
		if (Validator.require(_feelingsDescr, 2000, "Evidence for Feelings/Mood/Affect", buff))
			return buff;
		if (Validator.require(_thinkingDescr, 1500, "Evidence for Thinking/Mental Process", buff))
			return buff;
		if (Validator.require(_drugDescr, 1500, "Evidence for Substance Use", buff))
			return buff;
		if (Validator.require(_familyDescr, 1500, "Evidence for Family", buff))
			return buff;
		if (Validator.require(_interpersonalDescr, 1500, "Evidence for Interpersonal", buff))
			return buff;
		if (Validator.require(_roleEffectDescr, 1500, "Evidence for Role Performance", buff))
			return buff;
		if (Validator.require(_socioLegalDescr, 1500, "Evidence for Socio-Legal", buff))
			return buff;
		if (Validator.require(_selfCareDescr, 1500, "Evidence Self-Care/Basic Needs", buff))
			return buff;
		return null;
	}
	
	/**
	 * Nothing is checked in paMode. For the four listed PA types only the medications are
	 * validated, and the first error is returned. Otherwise the scores must be all entered or all
	 * left at -1, then each drug is validated and two short descriptions are length-limited.
	 */
	public Object validate(boolean paMode, int paTypeId) {
		
		if (paMode)
			return null;
		
		if (paTypeId == 101 ||
		    paTypeId == 164 ||
			paTypeId == 176 ||
			paTypeId == 182) {
				for (Medication med:_meds) {
					Object err = med.validate();
					if (err != null)
						return err;
				}
				return null;
		}
		
		// Counts the entered and missing scores across the nine domains. For example, three scores
		// entered and six at -1 gives 3 and 6, and the mixed state returns an error. All nine at
		// -1, or all nine at 0 or above, passes.
		int hasScore = 0;
		int hasNoScore = 0;
		
		if (_feelingsScore > -1)
			hasScore++;
		else	
			hasNoScore++;
		if (_thinkingScore > -1)
			hasScore++;
		else
			hasNoScore++;
		if (_drugScore > -1)
			hasScore++;
		else
			hasNoScore++;
		if (_medicalScore > -1)
			hasScore++;
		else
			hasNoScore++;
		if (_familyScore > -1)
			hasScore++;
		else
			hasNoScore++;
		if (_interpersonalScore > -1)
			hasScore++;
		else
			hasNoScore++;
		if (_roleScore > -1)
			hasScore++;
		else
			hasNoScore++;
		if (_socioLegalScore > -1)
			hasScore++;
		else
			hasNoScore++;
		if (_selfCareScore > -1)
			hasScore++;
		else
			hasNoScore++;
		if (hasScore > 0 && hasNoScore > 0) 
			return "Not all CAR scores have been entered";
		
		// Stops at the first drug whose own validate returns non-null. Medications are not checked
		// on this path.
		for (Drug drug:_drugs) {
			Object err = drug.validate();
			if (err != null)
				return err;
		}
		
		// Validator.limit caps the "Other" role and residence descriptions at 25 characters,
		// reporting through buff the same way as validateForPA.
		StringBuffer buff = new StringBuffer();
		if (Validator.limit(_roleDescr, 25, "Description of \"Other\" role", buff))
			return buff;
		if (Validator.limit(_residesDescr, 25, "Description of where client resides", buff))
			return buff;
		return null;
	}
	
	/**
	 * Returns false without writing anything when the record is already stored or not marked for
	 * sync. Otherwise it writes the whole record and returns true. Exceptions from the connection
	 * or stream propagate to the caller, and the record stays pending.
	 */
	public boolean send(int paId, HTTPComm comm) 
    throws Exception {
        if (_id != 0)
            return false;
        if (!_needSync)
            return false;
        // The transaction is logged before its output stream is opened.
        Transaction.log("CMH_AddCAR", 1, "Send");
        DataOutput dos = comm.getOutput("CMH_AddCAR", 1);
        
        // The guard above means _id is always 0 here, so the effective date is always reset to
        // today.
        if (_id == 0)
            _effective = new LocalDate();
        
        // The order of writes is the message format the receiver reads. Note that self-care is
        // written before socio-legal, unlike the field order. Reordering or inserting writes
        // changes the format.
        dos.writeInt(paId);
        dos.writeInt(_payor.getId());
        dos.writeInt(_feelingsScore);
        dos.writeInt(_thinkingScore);
        dos.writeInt(_oriented);
        dos.writeInt(_mmse);
        dos.writeInt(_iq);
        dos.writeInt(_drugScore);
        dos.writeInt(_medicalScore);
        dos.writeInt(_familyScore);
        dos.writeInt(_interpersonalScore);
        dos.writeInt(_roleScore);
        dos.writeInt(_selfCareScore);
        dos.writeInt(_socioLegalScore);
        // Role and residence go out as enum id + 1, with 1 also used for null.
        dos.writeInt(_role == null ? 1 : _role.getId() + 1);
        dos.writeInt(_resides == null ? 1 : _resides.getId() + 1);
        // DataOutput.writeUTF throws NullPointerException on a null string and
        // UTFDataFormatException when the encoded text exceeds 65535 bytes, so every description
        // must be non-null at send time.
        dos.writeUTF(_thinkingDescr);
        dos.writeUTF(_drugDescr);
        dos.writeUTF(_medicalDescr);
        dos.writeUTF(_medicalImpact);
        dos.writeUTF(_residesDescr);
        dos.writeUTF(_familyDescr);
        dos.writeUTF(_interpersonalDescr);
        dos.writeUTF(_roleDescr);
        dos.writeUTF(_roleEffect);
        dos.writeUTF(_roleEffectDescr);
        dos.writeUTF(_socioLegalDescr);
        dos.writeUTF(_selfCareDescr);
        dos.writeUTF(_commDescr);
        dos.writeUTF(_feelingsDescr);
        // The date travels as a string formatted by DateUtils.formatSQLDate.
        dos.writeUTF(DateUtils.formatSQLDate(_effective));
        // Each present bit set serializes itself. An absent one becomes a zero byte, so the
        // receiver still sees a placeholder in each slot.
        if (_feelingsProb == null)
            dos.writeByte(0);
        else
            _feelingsProb.send(dos);
        if (_familyProb == null)
            dos.writeByte(0);
        else 
            _familyProb.send(dos);
        if (_interpersonalProb == null)
            dos.writeByte(0);
        else 
            _interpersonalProb.send(dos);
        if (_socioLegalProb == null)
            dos.writeByte(0);
        else 
            _socioLegalProb.send(dos);
        if (_selfCareProb == null)
            dos.writeByte(0);
        else 
            _selfCareProb.send(dos);
        if (_commProb == null)
            dos.writeByte(0);
        else
            _commProb.send(dos);
        // The thinking set's placeholder is a short, so a null here adds two bytes instead of one.
        if (_thinkingProb == null)
            dos.writeShort(0);
        else
            _thinkingProb.send(dos);
        
        // Each list is prefixed by its element count and followed by each element's own
        // serialization. A null list is written as count 0 with no elements.
        if (_drugs == null)
            dos.writeInt(0);
        else {
            dos.writeInt(_drugs.size());
            for (Drug drug:_drugs)
                drug.send(dos);
        }
        
        if (_meds == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(_meds.size());
            for (Medication med: _meds) 
                med.send(dos);
        }
        
        // The reply header's detail code becomes the record id. The sync flag is cleared only
        // after the reply is read, so a failure before this point leaves the record to be sent
        // again.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        _needSync = false;

        return true;
    }

	/**
	 * Addition binds tighter than XOR, so this is size ^ (size + 23). Two medications give 2 ^ 25
	 * = 27. Only the medication count feeds the hash, which stays consistent with equals because
	 * equal records have equal lists.
	 */
	public int hashCode() {
		return _meds.size() ^ _meds.size() + 23;
	}
	
	/**
	 * The argument is cast to CAR, so it must be one. Fields are compared one by one in sequence,
	 * with null on both sides counting as equal, and the payor is compared last. _id and
	 * _effective are not compared.
	 */
	public boolean equals(Object obj) {
		CAR car = (CAR) obj;
		if ((_meds == null && car._meds != null) ||
		    (_meds != null && !_meds.equals(car._meds)))
			return false;
		if (_mmse != car._mmse)
			return false;
		if (_iq != car._iq)
			return false;
		if (_feelingsScore != car._feelingsScore)
			return false;
		if ((_feelingsProb == null && car._feelingsProb != null) ||
		    (_feelingsProb != null && car._feelingsProb == null) ||
		    ((_feelingsProb != null && !_feelingsProb.equals(car._feelingsProb))))
			return false;
		if ((_feelingsDescr == null && car._feelingsDescr != null) ||
		    (_feelingsDescr != null && !_feelingsDescr.equals(car._feelingsDescr)))
			return false;
		if (_thinkingScore != car._thinkingScore)
			return false;
		if (_oriented != car._oriented)
			return false;
		if ((_thinkingProb == null && car._thinkingProb != null) ||
		    (_thinkingProb != null && !_thinkingProb.equals(car._thinkingProb)))
			return false;
		if ((_thinkingDescr == null && car._thinkingDescr != null) ||
		    (_thinkingDescr != null && !_thinkingDescr.equals(car._thinkingDescr)))
			return false;
		if (_drugScore != car._drugScore)
			return false;
		if ((_drugDescr == null && car._drugDescr != null) ||
		    (_drugDescr != null && !_drugDescr.equals(car._drugDescr)))
			return false;
		if (_medicalScore != car._medicalScore)
			return false;
		if ((_medicalDescr == null && car._medicalDescr != null) || 
		    (_medicalDescr != null && ! _medicalDescr.equals(car._medicalDescr)))
			return false;
		if ((_medicalImpact == null && car._medicalImpact != null) ||
		    (_medicalImpact != null && !_medicalImpact.equals(car._medicalImpact)))
			return false;
		if (_familyScore != car._familyScore)
			return false;
		if ((_resides == null && car._resides != null) || 
		    (_resides != null && !_resides.equals(car._resides)))
			return false;
		if ((_residesDescr == null && car._residesDescr != null) ||
			(_residesDescr != null && !_residesDescr.equals(car._residesDescr)))
			return false;
		if ((_familyProb == null && car._familyProb != null) || 
		    (_familyProb != null && !_familyProb.equals(car._familyProb)))
			return false;
		if ((_familyDescr == null && car._familyDescr != null) ||
		    (_familyDescr != null && !_familyDescr.equals(car._familyDescr)))
			return false;
		if (_interpersonalScore != car._interpersonalScore)
			return false;
		if ((_interpersonalProb == null && car._interpersonalProb != null) ||
		    (_interpersonalProb != null && !_interpersonalProb.equals(car._interpersonalProb)))
			return false;
		if ((_interpersonalDescr == null && car._interpersonalDescr != null) ||
		    (_interpersonalDescr != null && !_interpersonalDescr.equals(car._interpersonalDescr)))
			return false;
		if (_roleScore != car._roleScore)
			return false;
		if ((_role == null && car._role != null) || 
		    (_role != null && !_role.equals(car._role)))
			return false;
		if ((_roleDescr == null && car._roleDescr != null) ||
		    (_roleDescr != null && !_roleDescr.equals(car._roleDescr)))
			return false;
		if ((_roleEffect == null && car._roleEffect != null) ||
		    (_roleEffect != null && !_roleEffect.equals(car._roleEffect)))
			return false;
		if ((_roleEffectDescr == null && car._roleEffectDescr != null) ||
		    (_roleEffectDescr != null && !_roleEffectDescr.equals(car._roleEffectDescr)))
			return false;
		if (_socioLegalScore != car._socioLegalScore)
			return false;
		if ((_socioLegalProb == null && car._socioLegalProb != null) ||
		    (_socioLegalProb != null && !_socioLegalProb.equals(car._socioLegalProb)))
			return false;
		if ((_socioLegalDescr == null && car._socioLegalDescr != null) ||
		    (_socioLegalDescr != null && !_socioLegalDescr.equals(car._socioLegalDescr)))
			return false;
		if (_selfCareScore != car._selfCareScore)
			return false;
		if ((_selfCareProb == null && car._selfCareProb != null) ||
		    (_selfCareProb != null && !_selfCareProb.equals(car._selfCareProb)))
			return false;
		if ((_selfCareDescr == null && car._selfCareDescr != null) ||
		    (_selfCareDescr != null && !_selfCareDescr.equals(car._selfCareDescr)))
			return false;
		if ((_commProb == null && car._commProb != null) ||
		    (_commProb != null && !_commProb.equals(car._commProb)))
			return false;
		if ((_commDescr == null && car._commDescr != null) ||
		    (_commDescr != null && !_commDescr.equals(car._commDescr)))
			return false;
		if ((_drugs == null && car._drugs != null) ||
		    (_drugs != null && !_drugs.equals(car._drugs)))
			return false;
		if (!_payor.equals(car._payor))
			return false;
		return true;
	}
}
