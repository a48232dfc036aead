/*
 * Holds one diagnosis record: up to seven diagnosis codes with short descriptions, two GAF scores,
 * a principal axis, a version number that selects rule sets and labels, and stressor ratings
 * indexed by AxisIV. validate checks dates, structure, GAF ranges, duplicates and description
 * lengths, and returns the first error message or null. validateForPA runs validate with the
 * authorization's effective date and then applies authorization rules. A dated validate call also
 * sets a cutoff flag that the later GAF checks read, so it must run before those checks. send
 * writes a record marked for sync to an HTTPComm output in a fixed field order and stores the id
 * read from the reply.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * _id is zero for a record not yet stored; send replaces it with the detail code read from the
 * reply, and setPayor resets it to zero.
 */
public class Diagnosis implements Id, Serializable {
    private int _id;
    /**
     * Current GAF score; before the cutoff validate accepts 0 to 99, and validateForPA also
     * requires at least 1.
     */
    private int _gaf;
    /**
     * High GAF score; before the cutoff it must be 0 to 99, and extension authorizations also
     * reject 0.
     */
    private int _gafHigh;
    /**
     * Principal axis: 1 makes code1PA/desc1PA the headline diagnosis in getDiagCode and
     * getDiagText, and any other value selects code2A/desc2A; version 0 validation requires code2A
     * when this is 2.
     */
    private int _priAxis = 1;
    /**
     * Rule-set selector: 0 and 1 pick different required-field checks, error wording and field
     * labels in validate, checkForDupes and validateForPA; other values skip those
     * version-specific branches.
     */
    private int _version;
    /**
     * Seven code slots, each paired with the _desc field of the same suffix; null means the slot
     * is empty and send writes 0 for it.
     */
    private DiagCode _code1PA;
    private DiagCode _code1PB;
    private DiagCode _code1PC;
    private DiagCode _code1SA;
    private DiagCode _code1SB;
    private DiagCode _code2A;
    private DiagCode _code2B;
    private LocalDate _effective;
    private String _desc1PA;
    private String _desc1PB;
    private String _desc1PC;
    private String _desc1SA;
    private String _desc1SB;
    private String _desc2A;
    private String _desc2B;
    private String _desc3;
    private String _desc4;
    private String _history;
    private Payor _payor;
    /**
     * Ratings indexed by AxisIV.getId(); validate reads index 10 (OTHER), and send and equals
     * dereference every element, so each entry is expected to be non-null.
     */
    private AxisIVItem _axis4[];
    /**
     * True when send must transmit this record; set by the id-less constructor and setPayor,
     * cleared after send reads the reply.
     */
    private boolean _needSync = false;
    /**
     * Set only by validate when it is given a date: true when that date is on or after _cdcpaDate.
     * While true, every GAF check in validate and validateForPA is skipped; an undated call leaves
     * it as it was.
     */
    private boolean _isAfter20160701 = false;
    /**
     * Cutoff date that a dated validate call compares against to set the flag above.
     */
    private LocalDate _cdcpaDate = DateUtils.UTF2LocalDate("2016-07-01");
    
    /**
     * Pairs one stressor category with its impairment rating; validation and send read the rating.
     */
    public static class AxisIVItem implements Serializable {
        private AxisIV _type;
        private Problem.Impairment _imp;
        
        public AxisIVItem(AxisIV aIV, Problem.Impairment imp) {
            _type = aIV;
            _imp = imp;
        }
        
        public AxisIV getType() {
            return _type;
        }
        
        public Problem.Impairment getValue() {
            return _imp;
        }
    }
    
    /**
     * Each id equals the constant's position and is its index into _axis4, so adding or reordering
     * constants shifts those indexes. With an eleven-entry array, validateForPA leaves the last
     * two ids (EDU, OTHER) out of its at-least-one check.
     */
    public enum AxisIV {
        PRISUP("Primary Support Group", 0),
        SOCIAL("Social Relations", 1),
        LEGAL("Legal", 2),
        WORK("Occupational", 3),
        PLACE("Placement", 4),
        ECON("Economic", 5),
        LIVSIT("Living Situation", 6),
        HEALTH("Health", 7),
        HCARE("HealthCare", 8),
        EDU("Education", 9),
        OTHER("Other", 10);

        private int _id;
        private String _desc;

        AxisIV(String desc, int id) {
            _id = id;
            _desc = desc;
        }
        
        public int getId() {
            return _id;
        }
        
        /**
         * Returns the display label, not the constant name.
         */
        public String toString() {
            return _desc;
        }
    }
    
    /**
     * Stores every argument as given, including the axis4 array reference; _needSync stays false,
     * so send does nothing for records built this way until setPayor is called.
     */
    public Diagnosis(
                int id,
                Payor payor,
                DiagCode code1PA,
                DiagCode code1PB,
                DiagCode code1PC,
                DiagCode code1SA,
                DiagCode code1SB,
                DiagCode code2A,
                DiagCode code2B,
                int gaf,
                int gafHigh,
                int priAxis,
                int version,
                LocalDate effective,
                String desc1PA,
                String desc1PB,
                String desc1PC,
                String desc1SA,
                String desc1SB,
                String desc2A,
                String desc2B,
                String desc3,
                String desc4,
                String history,
                AxisIVItem axis4[]) {
        _id = id;
        _payor = payor;
        _code1PA = code1PA;
        _code1PB = code1PB;
        _code1PC = code1PC;
        _code1SA = code1SA;
        _code1SB = code1SB;
        _code2A = code2A;
        _code2B = code2B;
        _axis4 = axis4;
        _gaf = gaf;
        _gafHigh = gafHigh;
        _priAxis = priAxis;
        _version = version;
        _effective = effective;
        _desc1PA = desc1PA;
        _desc1PB = desc1PB;
        _desc1PC = desc1PC;
        _desc1SA = desc1SA;
        _desc1SB = desc1SB;
        _desc2A = desc2A;
        _desc2B = desc2B;
        _desc3 = desc3;
        _desc4 = desc4;
        _history = history;
    }
    
    /**
     * For a record not yet stored: id 0 and _needSync true, so the next send transmits it dated
     * today instead of effective and then takes the returned id.
     */
    public Diagnosis(
                Payor payor,
                DiagCode code1PA,
                DiagCode code1PB,
                DiagCode code1PC,
                DiagCode code1SA,
                DiagCode code1SB,
                DiagCode code2A,
                DiagCode code2B,
                int gaf,
                int gafHigh,
                int priAxis,
                int version,
                LocalDate effective,
                String desc1PA,
                String desc1PB,
                String desc1PC,
                String desc1SA,
                String desc1SB,
                String desc2A,
                String desc2B,
                String desc3,
                String desc4,
                String history,
                AxisIVItem axis4[]
                ) {
        this(0, // _id
             payor,
             code1PA,
             code1PB,
             code1PC,
             code1SA,
             code1SB,
             code2A,
             code2B,
             gaf,
             gafHigh,
             priAxis,
             version,
             effective,
             desc1PA,
             desc1PB,
             desc1PC,
             desc1SA,
             desc1SB,
             desc2A,
             desc2B,
             desc3,
             desc4,
             history,
             axis4);
        _needSync = true;
    }
    
    /**
     * Copies every field except the sync and cutoff flags, which start false; the stressor array
     * and code objects are shared with orig.
     */
    public Diagnosis(Diagnosis orig) {
        _id = orig.getId();
        _payor = orig.getPayor();
        _code1PA = orig.getCode1PA();
        _code1PB = orig.getCode1PB();
        _code1PC = orig.getCode1PC();
        _code1SA = orig.getCode1SA();
        _code1SB = orig.getCode1SB();
        _code2A = orig.getCode2A();
        _code2B = orig.getCode2B();
        _gaf = orig._gaf;
        _gafHigh = orig._gafHigh;
        _priAxis = orig.getPriAxis();
        _version = orig.getVersion();
        _effective = orig.getEffective();
        _desc1PA = orig.getDesc1PA();
        _desc1PB = orig.getDesc1PB();
        _desc1PC = orig.getDesc1PC();
        _desc1SA = orig.getDesc1SA();
        _desc1SB = orig.getDesc1SB();
        _desc2A = orig.getDesc2A();
        _desc2B = orig.getDesc2B();
        _desc3 = orig.getDesc3();
        _desc4 = orig.getDesc4();
        _history = orig.getHistory();
        _axis4 = orig.getAxisIV();
    }
    
    public int getId() {
        return _id;
    }
    
    public int getGAF() {
        return _gaf;
    }
    
    public int getGAFHigh() {
        return _gafHigh;
    }
    
    public int getPriAxis() {
        return _priAxis;
    }
    
    public int getVersion() {
        return _version;
    }
    
    public DiagCode getCode1PA() {
        return _code1PA;
    }
    
    public DiagCode getCode1PB() {
        return _code1PB;
    }
    
    public DiagCode getCode1PC() {
        return _code1PC;
    }
    
    public DiagCode getCode1SA() {
        return _code1SA;
    }
    
    public DiagCode getCode1SB() {
        return _code1SB;
    }
    
    public DiagCode getCode2A() {
        return _code2A;
    }
    
    public DiagCode getCode2B() {
        return _code2B;
    }
    
    public LocalDate getEffective() {
        return _effective;
    }
    
    public Payor getPayor() {
        return _payor;
    }
    
    public String getDesc1PA() {
        return _desc1PA;
    }
    
    public String getDesc1PB() {
        return _desc1PB;
    }
    
    public String getDesc1PC() {
        return _desc1PC;
    }
    
    public String getDesc1SA() {
        return _desc1SA;
    }
    
    public String getDesc1SB() {
        return _desc1SB;
    }
    
    public String getDesc2A() {
        return _desc2A;
    }
    
    public String getDesc2B() {
        return _desc2B;
    }
    
    public String getDesc3() {
        return _desc3;
    }
    
    public String getDesc4() {
        return _desc4;
    }
    
    public String getHistory() {
        return _history;
    }
    
    public AxisIVItem[] getAxisIV() {
        return _axis4;
    }
    
    /**
     * Example: id 12 with principal axis 1 gives "12:" followed by code1PA's string, a colon and
     * desc1PA.
     */
    public String toString() {
        return _id + ":" + getDiagText();
    }
    
    /**
     * Any principal axis other than 1 falls through to code2A, which may be null.
     */
    public DiagCode getDiagCode() {
        if (_priAxis == 1) {
            return _code1PA;
        }
        
        return _code2A;
    }
    
    public String getDiagText() {
        if (_priAxis == 1) {
            return _code1PA + ":" + _desc1PA;
        }
        
        return _code2A + ":" + _desc2A;
    }
    
    /**
     * A payor change makes this a new record: id 0 and pending sync, so send posts it dated today
     * and takes the new id from the reply.
     */
    public void setPayor(Payor payor) {
        _payor = payor;
        _id = 0;
        _needSync = true;
    }
    
    /**
     * Returns an error message or null. validate runs first with the authorization's effective
     * date, which checks each code against that date and sets the cutoff flag used by the GAF
     * rules at the end; the authorization rules then run in order and the first failing rule's
     * message is returned.
     */
    public Object validateForPA(
                            PriorAuth pa,
                            PriorAuth.PAStatus status,
                            PALevel level,
                            int authProgram,
                            LocalDate nextCGDate
                            ) {
        Object err = validate(false, authProgram, pa.getEffective().toLocalDate());
        if (err != null) {
            return err;
        }
        
        if (getCode1PA().getCode().equals("799.9") ||
            getCode1PA().getCode().equals("V71.09") ||
            getCode1PA().getCode().equals("V65.5"))
        {
            return "\"" + getCode1PA().getLabel() + "\" cannot be an Axis I primary.";
        }
        
        // An Axis II code, if present, passes when flag 4 is set, it is one of the listed codes,
        // or parseAxisII puts it in 301 to 301.9. code2B is checked only when code2A passes, and
        // either failure returns the same message. Example: code2A "301.83" is in range and
        // passes.
        if (getCode2A() != null &&
            !getCode2A().getFlag(4) &&
            !getCode2A().getCode().equals("799.9") &&
            !getCode2A().getCode().equals("V71.09") &&
            !getCode2A().getCode().equals("V65.5") &&
        	!getCode2A().getCode().equals("V62.89") &&
        	!getCode2A().getCode().equals("317") &&
        	!getCode2A().getCode().equals("318.0") &&
        	!getCode2A().getCode().equals("318.1") &&
        	!getCode2A().getCode().equals("318.2") &&
        	!getCode2A().getCode().equals("319") &&
            !parseAxisII(getCode2A().getCode()))
        {
            return "If present, an Axis II diagnosis must be one of the following:\n" +
            	   "V62.89, V65.5, V71.09, 799.9, 317, 318, 318.1, 318.2, 319, or between " +
            	   "301 and 301.9 (inclusive).";
        } else if (getCode2B() != null &&
            !getCode2B().getFlag(4) &&
            !(getCode2B().getCode().equals("799.9") ||
            getCode2B().getCode().equals("V71.09") ||
            getCode2B().getCode().equals("V65.5") ||
            getCode2B().getCode().equals("V62.89") ||
            getCode2B().getCode().equals("317") ||
            getCode2B().getCode().equals("318.0") ||
            getCode2B().getCode().equals("318.1") ||
            getCode2B().getCode().equals("318.2") ||
            getCode2B().getCode().equals("319") ||
            parseAxisII(getCode2B().getCode())) )
        {
            return "If present, an Axis II diagnosis must be one of the following:\n" +
            	   "V62.89, V65.5, V71.09, 799.9, 317, 318, 318.1, 318.2, 319, or between " +
            	   "301 and 301.9 (inclusive).";
        }
        
        // The medical text is required with 250 passed to Validator.require for versions 0 and 1;
        // other versions leave err null.
        if (_version == 0) {
            err = Validator.require(_desc3, "Axis III", 250);
        } else if (_version == 1) {
            err = Validator.require(_desc3, "Medical Notes", 250);
        }
        
        if (err != null) {
            return err;
        }
        
        // Check that at least _one_ axis IV is present
        boolean found = false;
        String note = "\n\nNOTE: Psychosocial stressor categories of \"Education\"" +
        		"and \"Other\"\nare NOT considered by DMH in determining level of care";
        
        // With an eleven-entry array the loop reads indexes 0 to 8, so EDU and OTHER ratings never
        // satisfy this rule, as the note in the message says; null entries are skipped.
        for (int i = 0; i < _axis4.length - 2; i++) {
            if (_axis4[i] != null && _axis4[i].getValue() != Problem.Impairment.NONE) {
                found = true;
            }
        }
        
        // If not (i.e., all are NONE) then return an error
        if (!found) {
            return "Error: All psychosocial stressors cannot be 'NONE'" + note;
        }
        
        // None of the rules below apply to these programs
        if (authProgram == 164 ||
            authProgram == 176 ||
            authProgram == 101 ||
            authProgram == 182)
        {
            return null;
        }
        
        // The rules below don't apply to preauths
        if (pa.getPAType() == PriorAuth.PAType.PREAUTH) {
            return null;
        }

    	// Only program types whose isOPBH or isIPBH is true reach the substance-abuse and GAF
    	// rules.
    	if (!pa.getProgramType().isOPBH() &&
    		!pa.getProgramType().isIPBH()) {
       		return null;
       	}
    		
    	if (pa.getProgramType().isSubstanceAbuse()) {
    		boolean valid1PA = false;
    		boolean valid1PB = false;
    		boolean valid1PC = false;
    		
    		// For substance abuse or integrated treatment, at least one Axis 1
    		// Primary Diagnosis must be between 303 and 305.93 or between 292.0 
    		// and 292.9 (inclusive)
    		
    		// Check primary diagnosis (A)
    		if (getCode1PA() != null) {
    			valid1PA = getCode1PA().getFlag(4);
    			if (!valid1PA) {
    				valid1PA = checkDiagnosis(getCode1PA().getCode());	
    			}
    		}
    
    		// Check primary diagnosis (B)
    		if (getCode1PB() != null) {
    			valid1PB = getCode1PB().getFlag(4);
				if (!valid1PB) {
					valid1PB = checkDiagnosis(getCode1PB().getCode());
				}
    		}
    		
    		// Check primary diagnosis (C)
    		if (getCode1PC() != null) {
    			valid1PC = getCode1PC().getFlag(4);
				if (!valid1PC) {
					valid1PC = checkDiagnosis(getCode1PC().getCode());
				}
    		}
    		
    		if (!valid1PA && 
    			!valid1PB &&
    			!valid1PC) {
    			return "For substance abuse or integrated program, at least one Axis I\n" +
    				   "diagnosis must be between 303 and 305.93 (inclusive) or between " +
    				   "292.0 and 292.9 (inclusive).";
    		}
    	}
      	
        // Before the cutoff, EXTENSION and CEXTENSION authorizations need a nonzero GAF High, and
        // every authorization reaching here needs GAF Current of at least 1, which is stricter
        // than validate's lower bound of 0.
        if((pa.getPAType() == PriorAuth.PAType.EXTENSION || pa.getPAType() == PriorAuth.PAType.CEXTENSION) &&
            !_isAfter20160701 &&
            getGAFHigh() == 0)
        {
            return "Invalid GAF High for extension";
        }
        
        if (!_isAfter20160701 &&
            _gaf < 1) {
        	return "GAF Current must be greater than zero";
        } 
        
        return null;
    }
    
    /**
     * Parses diag as a decimal and returns true for 303 to 305.93 or 292 to 292.9, both inclusive.
     * A code that is not a plain number, such as one starting with a letter, throws
     * NumberFormatException, which is printed, and returns false. Example: "292.85" gives true;
     * "306" is outside both ranges and gives false.
     */
    private boolean checkDiagnosis(String diag) {
    	try {
			if (Double.parseDouble(diag) >= 303 &&
				Double.parseDouble(diag) <= 305.93) {
				return true;
			}
			
			if (Double.parseDouble(diag) >= 292 &&
				Double.parseDouble(diag) <= 292.9) {
				return true;
			}
		} catch (NumberFormatException nf) {
			nf.printStackTrace();
		}

    	return false;
    }
    
    /**
     * Returns true only for a numeric code from 301 to 301.9 inclusive, for example "301.83";
     * non-numeric codes print the parse exception and return false.
     */
    private boolean parseAxisII(String diag) {
    	try {
			if (Double.parseDouble(diag) >= 301 &&
				Double.parseDouble(diag) <= 301.9) {
				return true;
			}
		} catch (NumberFormatException nf) {
			nf.printStackTrace();
		}

    	return false;
    }
    
    /**
     * Undated form: code date checks are skipped and the cutoff flag keeps whatever value an
     * earlier dated call left.
     */
    public Object validate(boolean bulk, int authProgram) {
    	return validate(bulk, authProgram, null);
    }
    
    /*
     *  Adds each code that validates for the given date
     *  and isn't already in the list.
     */
    
    public void addDiagCodes(LocalDate cddate, List<DiagCode> cgList) {
    	addDiagCodes(cddate, cgList, false);
    }
    
    /**
     * fromCG is passed through to each DiagCode.validate. List.contains uses equals, so a code
     * equal to one already listed is skipped even when it is a different object. Slots are visited
     * and appended in the order 1PA, 1PB, 1PC, 1SA, 1SB, 2A, 2B.
     */
    public void addDiagCodes(LocalDate cddate, List<DiagCode> cgList, boolean fromCG) {
		if (getCode1PA() != null &&
			getCode1PA().validate(cddate, fromCG) == null &&
			!cgList.contains(getCode1PA())) {
			cgList.add(getCode1PA());
		}

		if (getCode1PB() != null &&
			getCode1PB().validate(cddate, fromCG) == null &&
			!cgList.contains(getCode1PB())) {
			cgList.add(getCode1PB());
		}

		if (getCode1PC() != null &&
			getCode1PC().validate(cddate, fromCG) == null &&
			!cgList.contains(getCode1PC())) {
			cgList.add(getCode1PC());
		}

		if (getCode1SA() != null &&
			getCode1SA().validate(cddate, fromCG) == null &&
			!cgList.contains(getCode1SA())) {
			cgList.add(getCode1SA());
		}

		if (getCode1SB() != null &&
			getCode1SB().validate(cddate, fromCG) == null &&
			!cgList.contains(getCode1SB())) {
			cgList.add(getCode1SB());
		}

		if (getCode2A() != null &&
			getCode2A().validate(cddate, fromCG) == null &&
			!cgList.contains(getCode2A())) {
			cgList.add(getCode2A());
		}
		
		if (getCode2B() != null &&
			getCode2B().validate(cddate, fromCG) == null &&
			!cgList.contains(getCode2B())) {
			cgList.add(getCode2B());
		}
    }
    
    /**
     * Returns the first error message found, or null. A date first sets the cutoff flag and has
     * each non-null code validate against that date; after that come the version rules, GAF
     * ranges, duplicates and description lengths, in that order.
     */
    public Object validate(boolean bulk, int authProgram, LocalDate cddate) {
        /* Skip validation for bulk update */
    	if (bulk) {
        	// Returning here also leaves the cutoff flag unchanged.
        	return null;
        }
    	
    	if (cddate != null) {
    		// !isBefore counts the cutoff day itself as on or after the cutoff.
    		_isAfter20160701 = !cddate.isBefore(_cdcpaDate);
    			
    		// A failing code's validate is called twice, once to test it and once to return its
    		// message; the first failing slot in 1PA to 2B order wins.
    		if (getCode1PA() != null && getCode1PA().validate(cddate) != null) {
    			return getCode1PA().validate(cddate);
    		}

    		if (getCode1PB() != null && getCode1PB().validate(cddate) != null) {
    			return getCode1PB().validate(cddate);
    		}

    		if (getCode1PC() != null && getCode1PC().validate(cddate) != null) {
    			return getCode1PC().validate(cddate);
    		}

    		if (getCode1SA() != null && getCode1SA().validate(cddate) != null) {
    			return getCode1SA().validate(cddate);
    		}

    		if (getCode1SB() != null && getCode1SB().validate(cddate) != null) {
    			return getCode1SB().validate(cddate);
    		}

    		if (getCode2A() != null && getCode2A().validate(cddate) != null) {
    			return getCode2A().validate(cddate);
    		}
    		
    		if (getCode2B() != null && getCode2B().validate(cddate) != null) {
    			return getCode2B().validate(cddate);
    		}
    	}
        
        // Version 0 checks slot order: a later slot needs the one before it, Ib needs Ia, and
        // principal axis 2 needs code2A.
        if (_version == 0) {
            if (getCode1PA() == null) {
                return "An axis Ia primary diagnosis is required";
            }

            if (getCode1PA() == null &&
                getPriAxis() == 1) {
                return "Axis Ia Primary required when principal axis";
            }

            if (getCode1PA() == null &&
                getCode1SA() != null) {
                return "Cannot have Axis Ib data without Axis Ia data";
            }

            if (getCode2A() == null &&
                getPriAxis() == 2) {
                return "Axis II Primary required when principal axis";
            }

            if (getCode1PA() == null &&
                getCode1PB() != null) {
                return "Cannot have Secondary data for Axis Ia without Primary";
            }

            if (getCode1SA() == null &&
                getCode1SB() != null) {
                return "Cannot have Secondary data for Axis Ib without Primary";
            }

            if (getCode1PB() == null &&
                getCode1PC() != null) {
                return "Cannot have Tertiary data for Axis Ia without Secondary";
            }

            if (getCode2A() == null &&
                getCode2B() != null) {
                return "Cannot have Secondary data for Axis II without Primary";
            }

            // This reads index AxisIV.OTHER.getId() (10) and the length of desc4, so both must be
            // non-null: desc4 must be filled exactly when OTHER is rated other than NONE.
            if (getAxisIV()[AxisIV.OTHER.getId()].getValue() != Problem.Impairment.NONE &&
                getDesc4().length() == 0) {
                return "Axis IV description must exist when Other is selected";
            }

            if (getAxisIV()[AxisIV.OTHER.getId()].getValue() == Problem.Impairment.NONE &&
                getDesc4().length() > 0) {
                return "Axis IV description must be blank when Other is not selected";
            }
        } else if (_version == 1) {
            // Version 1 requires only the first slot and applies the same OTHER/desc4 pairing with
            // its own wording.
            if (getCode1PA() == null) {
                return "A primary diagnosis is required";
            }

	    if (getCode1PA() == null &&
		getPriAxis() == 1) {
		    return "Diagnosis 1 required when principal axis";
  	    }

	    if (getAxisIV()[AxisIV.OTHER.getId()].getValue() != Problem.Impairment.NONE &&
		getDesc4().length() == 0) {
		    return "Stressor description must exist when Other is selected";
	    }

	    if (getAxisIV()[AxisIV.OTHER.getId()].getValue() == Problem.Impairment.NONE &&
		getDesc4().length() > 0) {
		    return "Stressor description must be blank when Other is not selected";
	    }
        }
        
	        // The 0 to 99 GAF range applies only before the cutoff; from the cutoff on any value
	        // passes. Example: _gaf of -1 with the flag false returns the first message here.
	        if (!_isAfter20160701 &&
	        	_gaf < 0) {
	            return "GAF Current must be greater than zero or 'UK'";
	        }
	
	        if (!_isAfter20160701 &&
	        	_gafHigh < 0) {
	            return "GAF High must be greater than zero or 'UK'";
	        }
	
	        if (!_isAfter20160701 &&
	        	_gaf > 99) {
	            return "GAF Current must be less than 100";
	        }
	
	        if (!_isAfter20160701 &&
	        	_gafHigh > 99) {
	            return "GAF High must be less than 100";
	        }
        
        // checkForDupes dereferences _code1PA, which the version 0 and 1 branches above have
        // already required.
        Object err = checkForDupes();
        if (err != null) {
            return err;
        }
            
        // Labels for the length-limit messages, chosen by version; entry i names the field of the
        // i-th limit call below.
        String fieldNames[] = { "" };
        
        if (_version == 0) {
            fieldNames = new String[] {
                "Axis Ia Primary",
                "Axis Ia Secondary",
                "Axis Ia Tertiary",
                "Axis Ib Primary",
                "Axis Ib Secondary",
                "Axis II Primary",
                "Axis II Secondary",
                "Other Axis IV"
            };
        }
        
        if (_version == 1) {
            fieldNames = new String[] {
                "Diagnosis 1",
                "Diagnosis 2",
                "Diagnosis 3",
                "Internal Use 1",
                "Internal Use 2",
                "Diagnosis 4",
                "Diagnosis 5",
                "Other Stressor"
            };
        }

        // Each code description is passed to Validator.limit with 25 and desc4 with 60; the first
        // non-null error is returned.
        err = Validator.limit(_desc1PA, fieldNames[0], 25);
        if (err != null) {
            return err;
        }

        err = Validator.limit(_desc1PB, fieldNames[1], 25);
        if (err != null) {
            return err;
        }

        err = Validator.limit(_desc1PC, fieldNames[2], 25);
        if (err != null) {
            return err;
        }

        err = Validator.limit(_desc1SA, fieldNames[3], 25);
        if (err != null) {
            return err;
        }

        err = Validator.limit(_desc1SB, fieldNames[4], 25);
        if (err != null) {
            return err;
        }

        err = Validator.limit(_desc2A, fieldNames[5], 25);
        if (err != null) {
            return err;
        }

        err = Validator.limit(_desc2B, fieldNames[6], 25);
        if (err != null) {
            return err;
        }

        err = Validator.limit(_desc4, fieldNames[7], 60);
        if (err != null) {
            return err;
        }
        
        return null;
    }
    
    private Object checkForDupes() {
        String err = null;
        
        if ((_code1PB != null && _code1PA.equals(_code1PB)) ||
            (_code1PC != null && _code1PA.equals(_code1PC)) ||
            (_code1SA != null && _code1PA.equals(_code1SA)) ||
            (_code1SB != null && _code1PA.equals(_code1SB)) ||
            (_code1PB != null && _code1PC != null && _code1PB.equals(_code1PC)) ||
            (_code1PB != null && _code1SA != null && _code1PB.equals(_code1SA)) ||
            (_code1PB != null && _code1SB != null && _code1PB.equals(_code1SB)) ||
            (_code1PC != null && _code1SA != null && _code1PC.equals(_code1SA)) ||
            (_code1PC != null && _code1SB != null && _code1PC.equals(_code1SB)) ||
            (_code1SA != null && _code1SB != null && _code1SA.equals(_code1SB)) ) 
        {
            if (_version == 0) {
                err = "Cannot have duplicate Axis I diagnoses.";
            } else if (_version == 1) {
                err = "Cannot have duplicate diagnoses (I).";
            }
        } else if (_code2A != null && _code2B != null && _code2A.equals(_code2B)) {
            if (_version == 0) {
                err = "Cannot have duplicate Axis II diagnoses.";
            } else if (_version == 1) {
                err = "Cannot have duplicate diagnoses (II).";
            }
        } else if (
            (_code2A != null && _code1PA.equals(_code2A)) ||
            (_code2B != null && _code1PA.equals(_code2B)) ||
            (_code1PB != null && _code2A != null && _code1PB.equals(_code2A)) ||
            (_code1PB != null && _code2B != null && _code1PB.equals(_code2B)) ||
            (_code1PC != null && _code2A != null && _code1PC.equals(_code2A)) ||
            (_code1PC != null && _code2B != null && _code1PC.equals(_code2B)) ||
            (_code1SA != null && _code2A != null && _code1SA.equals(_code2A)) ||
            (_code1SA != null && _code2B != null && _code1SA.equals(_code2B)) ||
            (_code1SB != null && _code2A != null && _code1SB.equals(_code2A)) ||
            (_code1SB != null && _code2B != null && _code1SB.equals(_code2B))
           )
        {
            if (_version == 0) {
                err = "Cannot duplicate diagnoses across Axes I & II.";
            } else if (_version == 1) {
                err = "Cannot have duplicate diagnoses (III).";
            }
        }
        
        return err;
    }
    
    /**
     * Returns false without writing when no sync is pending. Otherwise it writes one message: id,
     * sourceId, payor id, seven code ids, both GAF values, principal axis, version, date, ten text
     * fields, then one int per stressor. The sequence of writes is the message layout, so
     * reordering them changes the message.
     */
    public boolean send(int sourceId, HTTPComm comm) throws Exception {
        if (!_needSync) {
            return false;
        }
        
        Transaction.log("Milan_AddDiagnosis", 1, "Send");
        DataOutput output = comm.getOutput("Milan_AddDiagnosis", 1);

        // A new record (id 0) is sent dated today; a stored one keeps its effective date.
        LocalDate date = _effective;
        if (_id == 0) {
            date = new LocalDate();
        }
        
        output.writeInt(_id);
        output.writeInt(sourceId);
        output.writeInt(_payor.getId());
        output.writeInt((_code1PA == null) ? 0 : _code1PA.getId());
        output.writeInt((_code1PB == null) ? 0 : _code1PB.getId());
        output.writeInt((_code1PC == null) ? 0 : _code1PC.getId());
        output.writeInt((_code1SA == null) ? 0 : _code1SA.getId());
        output.writeInt((_code1SB == null) ? 0 : _code1SB.getId());
        output.writeInt((_code2A == null) ? 0 : _code2A.getId());
        output.writeInt((_code2B == null) ? 0 : _code2B.getId());
        output.writeInt(_gaf);
        output.writeInt(_gafHigh);
        output.writeInt(_priAxis);
        output.writeInt(_version);
        output.writeUTF(DateUtils.formatSQLDate(date));
        output.writeUTF(_desc1PA);
        output.writeUTF(_desc1PB);
        output.writeUTF(_desc1PC);
        output.writeUTF(_desc1SA);
        output.writeUTF(_desc1SB);
        output.writeUTF(_desc2A);
        output.writeUTF(_desc2B);
        output.writeUTF(_desc3);
        output.writeUTF(_desc4);
        output.writeUTF(_history);

        // Each rating is sent as its impairment id plus one; every element and its value must be
        // non-null.
        for (int i = 0; i < _axis4.length; i++) {
            output.writeInt(_axis4[i].getValue().getId() + 1);
        }

        /* Set this to whatever we are assigned */
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        // The flag is cleared only after the reply is read, so an exception while writing or
        // reading leaves the record pending for a later send.
        _needSync = false;
        
        return true;
    }
    
    /**
     * Uses only fields that equals also compares, so equal records hash alike. Example: GAF 50,
     * GAF High 60 and axis 1 give 50^60 = 14, then 14^1 = 15.
     */
    public int hashCode() {
        return _gaf ^ _gafHigh ^ _priAxis;
    }
    
    /**
     * other is cast to Diagnosis, so it must be one. Codes are compared null-aware, then GAF
     * values, principal axis, every text field, payor and stressor ratings. _id, _version and
     * _effective are ignored, so a stored record and an unsaved copy with the same content are
     * equal. This record's text fields and payor must be non-null.
     */
    public boolean equals(Object other) {
        Diagnosis diag = (Diagnosis) other;
        
        if ((_code1PA == null && diag._code1PA != null) ||
            (_code1PA != null && diag._code1PA == null) ||
            (_code1PA != null && !_code1PA.equals(diag._code1PA)) )
        {
            return false;
        }
        
        if ((_code1PB == null && diag._code1PB != null) ||
            (_code1PB != null && diag._code1PB == null) ||
            (_code1PB != null && !_code1PB.equals(diag._code1PB)) )
        {
            return false;
        }
        
        if ((_code1PC == null && diag._code1PC != null) ||
            (_code1PC != null && diag._code1PC == null) ||
            (_code1PC != null && !_code1PC.equals(diag._code1PC)) )
        {
            return false;
        }
        
        if ((_code1SA == null && diag._code1SA != null) ||
            (_code1SA != null && diag._code1SA == null) ||
            (_code1SA != null && !_code1SA.equals(diag._code1SA)) )
        {
            return false;
        }
        
        if ((_code1SB == null && diag._code1SB != null) ||
            (_code1SB != null && diag._code1SB == null) ||
            (_code1SB != null && !_code1SB.equals(diag._code1SB)) )
        {
            return false;
        }
        
        if ((_code2A == null && diag._code2A != null) ||
            (_code2A != null && diag._code2A == null) ||
            (_code2A != null && !_code2A.equals(diag._code2A)) )
        {
            return false;
        }
        
        if ((_code2B == null && diag._code2B != null) ||
            (_code2B != null && diag._code2B == null) ||
            (_code2B != null && !_code2B.equals(diag._code2B)) )
        {
            return false;
        }
        
        if (_gaf != diag._gaf) {
            return false;
        }
        
        if (_gafHigh != diag._gafHigh) {
            return false;
        }
        
        if (_priAxis != diag._priAxis) {
            return false;
        }
        
        if (!_desc1PA.equals(diag._desc1PA)) {
            return false;
        }
        
        if (!_desc1PB.equals(diag._desc1PB)) {
            return false;
        }
        
        if (!_desc1PC.equals(diag._desc1PC)) {
            return false;
        }
        
        if (!_desc1SA.equals(diag._desc1SA)) {
            return false;
        }
        
        if (!_desc1SB.equals(diag._desc1SB)) {
            return false;
        }
        
        if (!_desc2A.equals(diag._desc2A)) {
            return false;
        }
        
        if (!_desc2B.equals(diag._desc2B)) {
            return false;
        }
        
        if (!_desc3.equals(diag._desc3)) {
            return false;
        }
        
        if (!_desc4.equals(diag._desc4)) {
            return false;
        }
        
        if (!_history.equals(diag._history)) {
            return false;
        }
        
        if (!_payor.equals(diag._payor)) {
            return false;
        }
        
        // Arrays of different length are unequal; otherwise ratings are compared index by index as
        // enum constants.
        if (_axis4 != null && diag.getAxisIV() != null && diag.getAxisIV().length != _axis4.length) {
            return false;
        }
        
        for (int i = 0; i < _axis4.length; i++) {
            if (_axis4[i].getValue() != diag.getAxisIV()[i].getValue()) {
                return false;
            }
        }
        
        return true;
    }
}
