/*
 * Holds one patient's basic intake record: payor, guardian and emergency contact, referrals,
 * screening results, scores, counts and three bit sets for race, flags and alerts. An instance is
 * built either from a server stream, with Session turning stored ids into lookup objects, or from
 * form values, in which case it is marked as needing a sync. validate and validateForPA run
 * ordered checks and return the first failing message as a String, or null when the record passes;
 * validateForPA may stop for modal dialogs. send writes every field when the record is dirty and
 * adopts the id in the server's reply. The field order send writes is not the order the stream
 * constructor reads, so each must stay in step with its own server procedure.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.milan.data.lookups.MaritalStatus;
import dvns.milan.data.lookups.MilitaryStatus;
import dvns.milan.data.lookups.PreferredLanguages;
import dvns.milan.data.lookups.ReferralType;
import dvns.milan.data.lookups.ScreenResult;
import dvns.milan.data.lookups.ServiceFocus;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.ObjUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import javax.swing.JOptionPane;

import org.joda.time.LocalDate;

/**
 * Basic data for patient
 */
public class Basic1 implements Id, Serializable {
// ------------------------------ FIELDS ------------------------------

    private int _id;
    /**
     * Both validations accept only 0-25 or 71-73; under age 5 only 0 is accepted.
     */
    private int _highestGrade;
    private int _admits;
    /**
     * Read and written as a plain int and returned by getTherapistPayorSet; no validation touches
     * it.
     */
    private int _tps;
    private int _erAdmits;
    private int _suspensions;
    private int _runaways;
    /**
     * send replaces this with today's date whenever _id is 0, so a form value is kept only for
     * records that already have an id.
     */
    private LocalDate _effective;
    private String _languageOther;
    private String _guardianName;
    private String _guardianRel;
    private String _emergName;
    private String _emergNumber;
    /**
     * Full validation caps this at 50 characters; null passes that check, but send writes it with
     * writeUTF, which rejects null.
     */
    private String _alert;
    /**
     * Checked in validate against the service focus and primary referral: a DOC prefix followed by
     * digits for code 09, or a 7- or 10-character case number for referral code 49.
     */
    private String _caseNumber;
    private Therapist _therapist;
    private ServiceFocus _serviceFocus;
    private ScreenResult _mhScreen;
    private ScreenResult _saScreen;
    private ScreenResult _tScreen;
    private ScreenResult _gamScreen;
    private boolean _englishWell;
    private PreferredLanguages _language;
    private Guardian _guardian;
    /**
     * Null stands for the stream code 0; any other code n is stored as MHYears.values()[n - 1].
     */
    private MHYears _years;
    private Harm _harm;
    private MaritalStatus _marital;
    /**
     * Bit positions follow RACE_LABELS; validate counts every set bit except index 4 as a race.
     */
    private VBitSet _race;
    /**
     * Bit positions follow FLAG_LABELS.
     */
    private VBitSet _flags;
    /**
     * Bit positions follow ALERTS_LABELS.
     */
    private VBitSet _alerts;
    /**
     * Primary and secondary referral types; the matching _cdc1n and _cdc2n strings hold the
     * 10-character agency number that some referral codes require.
     */
    private ReferralType _cdc1;
    private ReferralType _cdc2;
    private String _cdc1n;
    private String _cdc2n;
    private String _physName;
    private MilitaryStatus _militaryStatus;
    /**
     * send writes only while this is true and clears it once the reply is read; the form
     * constructor, setDirty and setPayor set it.
     */
    private boolean _needSync = false;
    private Payor _payor;
    /**
     * Validation allows at most 60 for ages 3 to 17 and at most -1 under age 3; other ages are not
     * checked.
     */
    private int _tScore;
    /**
     * A value of -1 makes validateForPA ask before continuing, for adult patients under the
     * conditions listed there.
     */
    private int _ACEScore;
    /**
     * Each cutoff date is parsed once per instance and compared with the date passed to a
     * validation call.
     */
    private LocalDate _cdcpaDate = DateUtils.UTF2LocalDate("2016-07-01");
    /**
     * True when the checked date is on or after _cdcpaDate; each validation call sets it before
     * use, so it only reflects the last call.
     */
    private boolean _isAfter20160701;
    /**
     * validate and validateForPA both refresh _isAfterMSD from this cutoff.
     */
    private LocalDate _milStatusDate = DateUtils.UTF2LocalDate("2019-02-01");
    private boolean _isAfterMSD;
    /**
     * Only validateForPA sets _isAfterACE from this cutoff, and only validateForPA reads it.
     */
    private LocalDate _ACEDate = DateUtils.UTF2LocalDate("2019-06-01");
    private boolean _isAfterACE;

// --------------------------- CONSTRUCTORS ---------------------------

    public Basic1(Session session, int patientId, DataInput input) throws Exception {
        // Fields are read in the exact order the server writes them, so any change here needs a
        // matching change on the server side.
        _id = patientId;
        // Each int read is a stored id that Session turns into a lookup object; the reads must not
        // be reordered because they all come from one stream.
        _payor = session.getPayor(input.readInt());
        _highestGrade = input.readInt();
        _admits = input.readInt();
        _erAdmits = input.readInt();
        _suspensions = input.readInt();
        _runaways = input.readInt();
        // The years and guardian codes are kept as raw ints here and turned into enum values after
        // the whole record is read.
        int years = input.readInt();
        int guardianId = input.readInt();
        _therapist = session.getTherapist(input.readInt());
        _tps = input.readInt();
        _cdc1 = session.getReferralType(input.readInt());
        _cdc2 = session.getReferralType(input.readInt());
        _militaryStatus = session.getMilitaryStatus(input.readInt());
        _marital = session.getMaritalStatus(input.readInt());
        _serviceFocus = session.getServiceFocus(input.readInt());
        _mhScreen = session.getScreenResult(input.readInt());
        _saScreen = session.getScreenResult(input.readInt());
        _tScreen = session.getScreenResult(input.readInt());
        _gamScreen = session.getScreenResult(input.readInt());
        _language = session.getPreferredLanguage(input.readInt());
        _guardianName = input.readUTF();
        _guardianRel = input.readUTF();
        _caseNumber = input.readUTF();
        _emergName = input.readUTF();
        _emergNumber = input.readUTF();
        _effective = DateUtils.UTF2LocalDate(input.readUTF());
        _cdc1n = input.readUTF();
        _cdc2n = input.readUTF();
        _languageOther = input.readUTF();
        _alert = input.readUTF();
        _physName = input.readUTF();
        // Each bit set's size comes from its label array, so changing a label array's length
        // changes how many bits are read from the stream.
        _flags = new VBitSet(input, FLAG_LABELS.length);
        _race = new VBitSet(input, RACE_LABELS.length);
        // Only a byte of 1 means true; send writes 1 or 2 for this field.
        _englishWell = input.readByte() == 1;
        _alerts = new VBitSet(input, ALERTS_LABELS.length);
        _tScore = input.readInt();
        _ACEScore = input.readInt();
        // Raw harmful-intent code, decoded with the other enum codes below.
        int hrm = input.readInt();
        // Code 0 means unset; code n picks values()[n - 1], which relies on the enum ids running
        // 1, 2, 3 in declaration order; for example 3 gives F1TO5, whose id is 3. A code past the
        // last constant throws ArrayIndexOutOfBoundsException.
        if (years == 0) {
            _years = null;
        } else {
            _years = MHYears.values()[years - 1];
        }
        if (guardianId == 0) {
            _guardian = null;
        } else {
            _guardian = Guardian.values()[guardianId - 1];
        }
        if (hrm == 0) {
            _harm = null;
        } else {
            _harm = Harm.values()[hrm - 1];
        }
    }

    /**
     * Builds a record from form values, taking each argument as given without validation.
     */
    public Basic1(Payor payor, boolean speakWell, PreferredLanguages lang, LocalDate effective, String alert,
                  String langOther, String gname, String grel, String casenum,
                  String eName, String ePhone, Therapist therapist,
                  MaritalStatus marital, VBitSet race, VBitSet flags, VBitSet alerts,
                  int highestGrade, MHYears years, Guardian guardian,
                  ServiceFocus serviceFocus, int admits, int erAdmits,
                  int suspensions, int runaways, int tps, ReferralType cdc1, String cdc1n, ReferralType cdc2, String cdc2n,
                  MilitaryStatus militaryStatus, ScreenResult mhScreen, ScreenResult saScreen,
                  ScreenResult tScreen, ScreenResult gamScreen, String physName, int tScore, int aceScore, Harm harm) {
        // An id of 0 marks the record as not yet stored: send stamps today's effective date on it
        // and then takes the id from the server's reply.
        _id = 0;
        _payor = payor;
        _alert = alert;
        _language = lang;
        _effective = effective;
        _englishWell = speakWell;
        _languageOther = langOther;
        _guardianName = gname;
        _guardianRel = grel;
        _caseNumber = casenum;
        _emergName = eName;
        _emergNumber = ePhone;
        _marital = marital;
        _serviceFocus = serviceFocus;
        _race = race;
        _flags = flags;
        _alerts = alerts;
        _highestGrade = highestGrade;
        _years = years;
        _guardian = guardian;
        _admits = admits;
        _erAdmits = erAdmits;
        _suspensions = suspensions;
        _runaways = runaways;
        _therapist = therapist;
        _mhScreen = mhScreen;
        _saScreen = saScreen;
        _tScreen = tScreen;
        _gamScreen = gamScreen;
        _cdc1 = cdc1;
        _cdc2 = cdc2;
        _cdc1n = cdc1n;
        _cdc2n = cdc2n;
        _militaryStatus = militaryStatus;
        _tps = tps;
        _physName = physName;
        _tScore = tScore;
        _ACEScore = aceScore;
        _harm = harm;
        // Marked dirty so the first send call writes it.
        _needSync = true;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public int getId() {
        return _id;
    }

    public PreferredLanguages getLanguage() {
        return _language;
    }

    public LocalDate getEffective() {
        return _effective;
    }

    public boolean speaksEnglishWell() {
        return _englishWell;
    }

    public String getOtherLang() {
        return _languageOther;
    }

    public String getGuardianName() {
        return _guardianName;
    }

    public String getGuardianRel() {
        return _guardianRel;
    }

    public String getCaseNumber() {
        return _caseNumber;
    }

    public String getEmergName() {
        return _emergName;
    }

    public String getEmergNumber() {
        return _emergNumber;
    }

    public MaritalStatus getMarital() {
        return _marital;
    }

    public VBitSet getFlags() {
        return _flags;
    }

    /**
     * Index positions follow FLAG_LABELS; the same pattern holds for getRace with RACE_LABELS and
     * getAlerts with ALERTS_LABELS.
     */
    public boolean getFlag(int index) {
        return _flags.get(index);
    }

    public VBitSet getRace() {
        return _race;
    }

    public boolean getRace(int index) {
        return _race.get(index);
    }

    public VBitSet getAlerts() {
        return _alerts;
    }

    public boolean getAlerts(int index) {
        return _alerts.get(index);
    }

    public int getHighestGrade() {
        return _highestGrade;
    }

    public Guardian getGuardian() {
        return _guardian;
    }

    public MHYears getMHYears() {
        return _years;
    }

    public Therapist getTherapist() {
        return _therapist;
    }

    public ServiceFocus getServiceFocus() {
        return _serviceFocus;
    }

    public ScreenResult getMentalHealthScreenResult() {
        return _mhScreen;
    }

    public ScreenResult getSubstanceAbuseScreenResult() {
        return _saScreen;
    }

    public ScreenResult getTraumaScreenResult() {
        return _tScreen;
    }

    public ScreenResult getGamblingScreenResult() {
        return _gamScreen;
    }

    public int getAdmits() {
        return _admits;
    }

    public int getERAdmits() {
        return _erAdmits;
    }

    public int getSuspensions() {
        return _suspensions;
    }

    public int getRunaways() {
        return _runaways;
    }

    /**
     * Returns the raw _tps value read from the stream or form.
     */
    public int getTherapistPayorSet() {
        return _tps;
    }

    public String getAlert() {
        return _alert;
    }

    public MilitaryStatus getMilitaryStatus() {
        return _militaryStatus;
    }

    public ReferralType getCDCPrimary() {
        return _cdc1;
    }

    public ReferralType getCDCSecondary() {
        return _cdc2;
    }

    public String getCDCPrimaryNumber() {
        return _cdc1n;
    }

    public String getCDCSecondaryNumber() {
        return _cdc2n;
    }

    public Payor getPayor() {
        return _payor;
    }

    public String getPhysicianName() {
        return _physName;
    }

    public int getTScore() {
        return _tScore;
    }

    public int getACEScore() {
        return _ACEScore;
    }

    public Harm getHarm() {
        return _harm;
    }

// -------------------------- ENUMERATIONS --------------------------

    public enum MHYears implements Id {
        /**
         * Ids start at 1 and follow declaration order, which the stream constructor's values()[id
         * - 1] lookup depends on; send writes getId back out.
         */
        UK(1, "Unknown"),
        LT1(2, "Less than 1"),
        F1TO5(3, "1 to 5"),
        F6TO10(4, "6 to 10"),
        F11TO20(5, "11 to 20"),
        GT20(6, "Greater than 20");

        private int _id;
        private String _desc;

        MHYears(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        /**
         * Returns the display text, so lists that show these values show the description.
         */
        public String toString() {
            return _desc;
        }
    }

    public enum Guardian implements Id {
        /**
         * Same 1-based id rule as MHYears, used by the stream constructor and send.
         */
        NONE(1, "None"),
        PERSON(2, "Person"),
        PROPERTY(3, "Property"),
        BOTH(4, "Both");

        private int _id;
        private String _desc;

        Guardian(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }

    public enum Harm implements Id {
        /**
         * BLANK, id 1, counts as no harmful intent: both validations reject it the same as null.
         */
        BLANK(1, " "),
        NA(2, "N/A"),
        SUICIDAL(3, "Suicidal"),
        HOMICIDAL(4, "Homicidal"),
        BOTH(5, "Both");

        private int _id;
        private String _desc;

        Harm(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }

    /**
     * Forces the next send to write the record even if no setter ran.
     */
    public void setDirty() {
        _needSync = true;
    }

// ------------------------ SETTER METHODS -------------------------

    public void setPayor(Payor payor) {
        // Resetting _id to 0 makes the next send write the record with id 0 and today's effective
        // date, then store the id the server returns.
        _payor = payor;
        _id = 0;
        _needSync = true;
    }

    /**
     * Returns null when the record may go out with the prior authorization, otherwise the first
     * failing message; the checks run in order and stop at the first failure. It may block on
     * modal dialogs, so it must run on a thread that can show Swing dialogs.
     */
    public Object validateForPA(Patient.FullChart fullChartTanfOpt, Patient p, PriorAuth pa, int payorId, LocalDate todDate) {
        // The cutoff flags are set before any early return, so they are current even when the
        // chart option skips every check.
        _isAfter20160701 = !todDate.isBefore(_cdcpaDate);
        _isAfterMSD = !todDate.isBefore(_milStatusDate);
        _isAfterACE = !todDate.isBefore(_ACEDate);

        // For NONE or OPTIONAL chart options no field is checked.
        if (fullChartTanfOpt == Patient.FullChart.NONE || fullChartTanfOpt == Patient.FullChart.OPTIONAL) {
            return null;
        }
        //
        // Length validations
        //
        if (_guardianRel.length() > 40) {
            // Guardian relation and name are limited to 40 characters for all payors; both strings
            // must be non-null here.
            return "Guardian Relation is too long.";
        }
        if (_guardianName.length() > 40) {
            return "Guardian Name is too long.";
        }
        // The four payor ids listed skip every check after the length checks.
        if ((payorId == 101) || (payorId == 164) || (payorId == 176) || (payorId == 182)) {
            //
            // These payors skip the remaining checks
            //
            return null;
        }
        // A guardian type of NONE requires blank relation and name; any other type requires both.
        if (_guardian == null) {
            return "Guardian Type is required";
        }
        if (_guardian.equals(Guardian.NONE)) {
            if (_guardianRel.length() > 0) {
                return "Guardian Relation must be blank for Guardian Type of None.";
            }
            if (_guardianName.length() > 0) {
                return "Guardian Name must be blank for Guardian Type of None.";
            }
        } else {
            if (_guardianRel.length() == 0) {
                return "Guardian Relation is required.";
            }
            if (_guardianName.length() == 0) {
                return "Guardian Name is required.";
            }
        }
        if (_languageOther.length() > 40) {
            return "Other Language is too long.";
        }
        if (_marital == null) {
            return "Marital Status is required";
        }
        if (_years == null) {
            return "TX Years is required";
        }
        if (_therapist == null) {
            return "Lead therapist is required";
        }
        if (_militaryStatus == null) {
            return "Military Status required";
        }
        // After the _milStatusDate cutoff, military status ids below 4 are rejected so the user
        // must pick a current value.
        if (_militaryStatus.getId() < 4 && _isAfterMSD) {
            return "Military Status values changed on 2/1/2019, updated selection is required";
        }
        // Status ids 1, 3, 4, 5 and 6 need age 16 or more; for example a 15-year-old with id 5
        // gets this message.
        if (p.getAge() < 16 && (_militaryStatus.getId() == 1 || _militaryStatus.getId() == 3 || _militaryStatus.getId() == 4 || _militaryStatus.getId() == 5 || _militaryStatus.getId() == 6)) {
            return "Age must be 16 or higher for active-duty military/reserve/veteran customer status.";
        }
        if (p.getAge() < 5 && _highestGrade > 0) {
            return "Highest Grade must be 0 for patient age";
        }
        if ((_highestGrade < 71 && _highestGrade > 73) && _highestGrade > p.getAge()) {
            return "Highest Grade must be less than patient age, or";
        }
        // For example 12 and 72 pass, while 30 and -1 fail.
        if (_highestGrade < 0 || (_highestGrade > 25 && (_highestGrade < 71 || _highestGrade > 73)))  {
            return "Highest Grade must be 0-25 or 71-73";
        }
        // Referral checks run only for the two program types tested here; referral id 30 needs a
        // 10-character agency number, and APS code 49 on either referral needs age 13 or more.
        if (pa.getProgramType().isOPBH() || pa.getProgramType().isIPBH()) {
            if (_cdc1 == null) {
                return "Must select the primary CDC Referral";
            }
            if (_cdc1.getAPSCode().equals("00")) {
                return "Primary CDC Referral may not be NONE";
            }
            if (_cdc1.getId() == 30 && (_cdc1n == null || _cdc1n.length() != 10)) {
                return "Must provide 10-digit Agency NPI# for the primary CDC Referral";
            }
            if (_cdc2 == null) {
                return "Must select the secondary CDC Referral";
            }
            if (_cdc2.getId() == 30 && (_cdc2n == null || _cdc2n.length() != 10)) {
                return "Must provide 10-digit Agency NPI# for the secondary CDC Referral";
            }
            if (_cdc1.getAPSCode().equals("49") || _cdc2.getAPSCode().equals("49")) {
                if (p.getAge() < 13) {
                    return "TANF customers must be at least 13 years old.";
                }
            }
        }
        // _cdc2 is non-null here because the block above already returned when it was null for
        // this program type.
        if (pa.getProgramType().isOPBH()) {
            //
            // Special validation for Health Homes (CDC of 60, 61, 63 or 64)
            //
            if (_cdc2.getAPSCode().equals("60") || _cdc2.getAPSCode().equals("61") || _cdc2.getAPSCode().equals("63") || _cdc2.getAPSCode().equals("64")) {
                // For PA types other than INITIAL or EXTENSION the user is asked; answering No
                // cancels with a message, and Yes lets the checks go on.
                if ((pa.getPAType() != PriorAuth.PAType.INITIAL) && (pa.getPAType() != PriorAuth.PAType.EXTENSION)) {
                    //
                    // Warn if not initial or extension
                    //
                    if (JOptionPane.showConfirmDialog(null, "Health Home Opt In CANNOT be sent with this PA Type.\n" +
                            "If this is a modification for a Health Home patient, \n" + "please insure that it is manually finalized and not sent to OKDMHSAS.\n\n" +
                            "If you are trying to Opt In for a patient, use the Special CDCs button, an Initial, or an Extension.\n" +
                            "Would you like to continue?", "Wrong PA Type for Opt In", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return "Canceled operation to fix Health Homes Opt-in";
                    }
                }
                // With no PA level the intensity check is skipped.
                PALevel level = pa.getPALevel();
                if (level != null) {
                    boolean isHomeHealth = (level.getId() == 3) || (level.getId() == 22) || (level.getId() == 27) || (level.getId() == 31);

                    // Level ids 4, 21, 28, 30, 16 and 32 count as high intensity.
                    boolean isHighIntensity = (level.getId() == 4) || (level.getId() == 21) || (level.getId() == 28)
                            || (level.getId() == 30) || (level.getId() == 16) || (level.getId() == 32) || ((level.getId() == 16) && (p.getAge() < 21));

                    // Only secondary codes 61 and 63 need a high-intensity level; codes 60 and 64
                    // pass any level.
                    if ((_cdc2.getAPSCode().equals("61") || _cdc2.getAPSCode().equals("63")) && !isHighIntensity) {
                        return "Secondary referral of health home opt-in high intensity requires\nlevel 4 (or SOC, if age under 21) PA.";
                    }
                }
            }
        }
        // Age 3-17 allows a trauma score up to 60, and under 3 only -1 or lower; for example age
        // 10 with 61 fails, and age 2 with 0 fails while -1 passes. Ages 18 and up are not
        // checked.
        if (p.getAge() > 2 && p.getAge() < 18) {
            if (getTScore() > 60) {
                return "Trauma Score needs to be (0 - 60) for patient 3-17";
            }
        } else if (p.getAge() < 3) {
            if (getTScore() > -1) {
                return "Invalid Trauma Score";
            }
        }
        // The ACE prompt appears only after the ACE cutoff, when the score is -1, the PA is not a
        // MODIFICATION, the patient is 18 or older and the payor has one of the two bill types
        // listed. Answering No cancels with a message.
        if (_isAfterACE) {
            if (getACEScore() == -1 && pa.getPAType() != PriorAuth.PAType.MODIFICATION) {
                if (p.getAge() >= 18) {
                    if (_payor.getBillType() == Payor.BillType.OKMEDICAID || _payor.getBillType() == Payor.BillType.OKDMH) {
                        if (JOptionPane.showConfirmDialog(null, "This PA may need a valid ACE score (from 0 - 10).\n\nWould you like to continue without an ACE score?", "Missing ACE Score?", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                            return "Canceled operation to enter ACE Score.";
                        }
                    }
                }
            }

        }
        if (getHarm() == null || getHarm().getId() == 1) {
            return "Harmful Intent required for all PAs.";
        }

        // Before the _cdcpaDate cutoff, speaking English well rules out a preferred language.
        if (!_isAfter20160701 && _englishWell && _language != null) {
            return "Cannot have preferred language when speaks English well";
        }
        // Before the cutoff a patient who does not speak English well needs a language other than
        // id 10; after it, a language is required unless the PA type is PREAUTH or FIRSTCONTACT.
        if ((!_isAfter20160701 && !_englishWell && (_language == null || _language.getId() == 10)) || (_isAfter20160701 && _language == null && pa.getPAType() != PriorAuth.PAType.PREAUTH && pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT)) {
            return "Must select preferred language";
        }
        // Before the cutoff, language ids 2 and 9 need other-language text.
        if (!_isAfter20160701 && _language != null && (_language.getId() == 2 || _language.getId() == 9)) {
            if (_languageOther == null || _languageOther.length() < 1) {
                return "Must specify other language details";
            }
        }
        return null;
    }

    /**
     * Validates against today's date.
     */
    public Object validate(int payorId, boolean exempt, boolean part1, boolean full, Patient p) {
        return validate(payorId, exempt, part1, full, p, new LocalDate());
    }

    /**
     * Ordered checks for the patient record, returning the first failing message or null. exempt
     * skips everything after the cutoff flags are set, full adds the presence and referral checks,
     * and part1 picks which service focus code is allowed.
     */
    public Object validate(int payorId, boolean exempt, boolean part1, boolean full, Patient p, LocalDate todDate) {
        _isAfter20160701 = !todDate.isBefore(_cdcpaDate);
        _isAfterMSD = !todDate.isBefore(_milStatusDate);
        if (exempt) {
            return null;
        }
        if ((payorId == 101) || (payorId == 164) || (payorId == 176) || (payorId == 182)) {
            //
            // These payors skip the remaining checks
            //
            return null;
        }
        // Index 4 is excluded from this test, so a record with only bit 4 set gets the specific
        // message below instead of the general one.
        boolean clear = _race.get(0) || _race.get(1) || _race.get(2) || _race.get(3) || _race.get(5) || _race.get(6);
        if (!clear) {
            if (_race.get(4)) {
                return "A Race in addition to Hispanic is required";
            }
            return "Must select a Race";
        }
        if (!_isAfter20160701 && _englishWell && _language != null) {
            return "Cannot have preferred language when speaks English well";
        }
        if (!_isAfter20160701 && _language != null && (_language.getId() == 2 || _language.getId() == 9)) {
            if (_languageOther == null || _languageOther.length() < 1) {
                return "Must specify other language details";
            }
        }
        // Unlike validateForPA, the agency number is required here for APS code 40 rather than
        // referral id 30.
        if (full) {
            if (_alert != null && _alert.length() > 50) {
                return "CDC Alert is too long; it must be 50 characters or less";
            }
            if (_serviceFocus == null) {
                return "Invalid ServiceFocus";
            }
            if (_mhScreen == null) {
                return "Invalid Mental Health Screen";
            }
            if (_saScreen == null) {
                return "Invalid Substance Abuse Screen";
            }
            if (_tScreen == null) {
                return "Invalid Trauma Screen";
            }
            if (_cdc1 == null) {
                return "Primary CDC Referral is required";
            }
            if (_cdc1.getAPSCode().equals("00")) {
                return "Primary CDC Referral may not be NONE";
            }
            if (_cdc1.getAPSCode().equals("40")) {
                if (_cdc1n == null) {
                    return "Must provide the 10-digit Primary CDC Referral Agency NPI#";
                }
                if (_cdc1n.length() != 10) {
                    return "The Primary CDC Referral Agency NPI # must be 10 digits";
                }
            }
            if (_cdc2 == null) {
                return "Secondary CDC Referral is required";
            }
            if (_cdc2.getAPSCode().equals("40")) {
                if (_cdc2n == null) {
                    return "Must provide the 10-digit Secondary CDC Referral Agency NPI#";
                }
                if (_cdc2n.length() != 10) {
                    return "The Secondary CDC Referral Agency NPI # must be 10 digits";
                }
            }
        }
        if (part1 && ((getHarm() == null || getHarm().getId() == 1))) {
            return "Harmful Intent required for all patients.";
        }
        // When full is false, _serviceFocus was never checked for null, so it must be set before
        // this point. part1 rejects code 30, and every other call requires it.
        if (part1) {
            if (_serviceFocus.getAPSCode().equals("30")) {
                return "Invalid service focus for patient payor";
            }
        } else {
            if (!_serviceFocus.getAPSCode().equals("30")) {
                return "Service focus must be \"Non-ODMHSAS/OHCA funded\" for patient payor";
            }
        }
        if (_serviceFocus.getAPSCode().equals("09") && p.getAge() < 16) {
            return "Service focus of SPTU requires an age of 16 or older";
        }
        // Each of these six service focus codes needs age 18 or more; the message names the focus
        // through getCodeName.
        if (_serviceFocus.getAPSCode().equals("12") ||
                _serviceFocus.getAPSCode().equals("15") ||
                _serviceFocus.getAPSCode().equals("16") ||
                _serviceFocus.getAPSCode().equals("17") ||
                _serviceFocus.getAPSCode().equals("18") ||
                _serviceFocus.getAPSCode().equals("22")) {
            if (p.getAge() < 18) {
                return "Service focus of " + _serviceFocus.getCodeName().toString() + " requires an age of 18 or older";
            }
        }

        // Code 23 rejects ages below 12 or above 18.
        if (_serviceFocus.getAPSCode().equals("23")) {
            if (p.getAge() < 12 || p.getAge() > 18) {
                return "Service focus of Day School requires an age of at least 12 and less than 18";
            }
        }
        // The messages use HTML line breaks, so they are meant for a component that renders HTML.
        final String docMessage = "Service Focus of SPTU requires a DOC number of up" + "<br>" + "to 10 digits, with the first three characters being \"DOC\"" + "<br><br>" + "Please use upper case letters for the prefix.";
        final String caseMessage = "Primary referral of TANF/child welfare requires a DHS case number formatted as follows:" + "<br>" + "--SEVEN characters for TANF customers, beginning with the letter \"C\", \"H\", or \"J\"; or" + "<br>" + "--TEN characters for Child Welfare customers, beginning with the letters \"KK\"" + "<br><br>" + "Please use upper case letters for the prefix.";
        if (_serviceFocus.getAPSCode().equals("14")) {
            if (p.getAge() > 24) {
                return "Service focus of SOC requires an age of 24 or younger";
            }
        }
        // Code 09 needs at least 4 characters, the exact prefix DOC in upper case and only digits
        // after it; for example DOC12345 passes, while doc12345 and DOC12A fail.
        if (_serviceFocus.getAPSCode().equals("09")) {
            if (_caseNumber.isEmpty() || _caseNumber.length() < 4) {
                return docMessage;
            }
            if (!_caseNumber.substring(0, 3).matches("DOC") || !_caseNumber.substring(3).matches("\\d+")) {
                return docMessage;
            }
        }
        if (full) {
            // _cdc1 is non-null here because the full block above returned when it was null. A
            // 7-character number must start with C, H or J, a 10-character one with KK, and any
            // other length fails; for example C123456 and KK12345678 pass, while X123456 fails.
            if (_cdc1.getAPSCode().equals("49")) {
                if (_caseNumber.isEmpty() || _caseNumber.length() < 3) {
                    return caseMessage;
                }
                if (_caseNumber.length() == 7 || _caseNumber.length() == 10) {
                    if (_caseNumber.length() == 7 && !_caseNumber.substring(0, 1).matches("C|H|J")) {
                        return caseMessage;
                    }
                    if (_caseNumber.length() == 10 && !_caseNumber.substring(0, 2).matches("KK")) {
                        return caseMessage;
                    }
                } else {
                    return caseMessage;
                }
            }
        }
        // Same trauma score limits as validateForPA.
        if (p.getAge() > 2 && p.getAge() < 18) {
            if (getTScore() > 60) {
                return "Trauma Score needs to be (0 - 60) for patient 3-17";
            }
        } else if (p.getAge() < 3) {
            if (getTScore() > -1) {
                return "Invalid Trauma Score";
            }
        }
        return null;
    }

    /**
     * Sends the data to the server if it has changed.
     *
     * @return true if the data was sent
     * @throws Exception
     */
    public boolean send(int patientId, HTTPComm comm) throws Exception {
        //
        // Patient data
        //
        if (!_needSync) {
            // A record that is not dirty writes nothing and leaves its id as is.
            return false;
        }
        Transaction.log("CMH_AddBasic1", 1, "Send");
        // Opens the request for the named server procedure; all writes below go into this one
        // request.
        DataOutput out = comm.getOutput("CMH_AddBasic1", 1);
        // A new record gets today's effective date, overwriting any date supplied from the form.
        if (_id == 0) {
            _effective = new LocalDate();
        }
        // Unset lookups and enums are written as 0, the same code the stream constructor reads as
        // null.
        out.writeInt(_id);
        out.writeInt(_payor.getId());
        out.writeInt(_highestGrade);
        out.writeInt(_admits);
        out.writeInt(_erAdmits);
        out.writeInt(_suspensions);
        out.writeInt(_runaways);
        out.writeInt((_years == null) ? 0 : _years.getId());
        out.writeInt((_guardian == null) ? 0 : _guardian.getId());
        out.writeInt((_therapist == null) ? 0 : _therapist.getId());
        out.writeInt(_tps);
        out.writeInt(_serviceFocus == null ? 0 : _serviceFocus.getId());
        // Patient id sits in the middle of the record, after service focus.
        out.writeInt(patientId);
        out.writeInt(_marital == null ? 0 : _marital.getId());
        out.writeInt(_militaryStatus == null ? 0 : _militaryStatus.getId());
        out.writeInt(_cdc1 == null ? 0 : _cdc1.getId());
        out.writeInt(_cdc2 == null ? 0 : _cdc2.getId());
        out.writeInt(_mhScreen == null ? 0 : _mhScreen.getId());
        out.writeInt(_saScreen == null ? 0 : _saScreen.getId());
        out.writeInt(_tScreen == null ? 0 : _tScreen.getId());
        out.writeInt(_gamScreen == null ? 0 : _gamScreen.getId());
        out.writeInt(_language == null ? 0 : _language.getId());
        // writeUTF throws NullPointerException on null, so every string field must be non-null
        // before a send.
        out.writeUTF(_alert);
        out.writeUTF(_guardianName);
        out.writeUTF(_guardianRel);
        out.writeUTF(_caseNumber);
        out.writeUTF(_emergName);
        out.writeUTF(_emergNumber);
        out.writeUTF(DateUtils.formatSQLDate(_effective));
        out.writeUTF(_cdc1n);
        out.writeUTF(_cdc2n);
        out.writeUTF(_languageOther);
        out.writeUTF(_physName);
        //
        // Flags
        //
        if (_flags == null) {
            // A missing bit set is written as a single zero byte.
            out.writeByte(0);
        } else {
            _flags.send(out);
        }
        //
        // Race
        //
        if (_race == null) {
            out.writeByte(0);
        } else {
            _race.send(out);
        }
        //
        // Speaks English
        //
        out.writeByte(_englishWell ? 1 : 2);
        //
        // Alerts
        //
        if (_alerts == null) {
            out.writeByte(0);
        } else {
            _alerts.send(out);
        }
        out.writeInt(_tScore);
        out.writeInt(_ACEScore);
        out.writeInt(_harm == null ? 0 : _harm.getId());
        // The reply's detail code becomes the record id. If reading it throws, _needSync stays
        // true, so a later send writes the whole record again.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        _needSync = false;
        return true;
    }

    /**
     * Compares the user-editable content, but not _id, _effective, _tps or the sync state. The
     * string fields on this side must be non-null.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof Basic1)) {
            return false;
        }
        Basic1 p;
        p = (Basic1) o;

        // Null-safe therapist comparison: both null counts as equal.
        if ((_therapist != null && p._therapist == null) || (_therapist == null && p._therapist != null) || (_therapist != null && !_therapist.equals(p._therapist))) {
            return false;
        }
        // Enum and lookup fields compared with != rely on each value being a single shared
        // instance.
        if (_guardian != p._guardian) {
            return false;
        }
        if (!_guardianName.equals(p._guardianName)) {
            return false;
        }
        if (!_guardianRel.equals(p._guardianRel)) {
            return false;
        }
        if (!_payor.equals(p._payor)) {
            return false;
        }
        if (!_emergName.equals(p._emergName)) {
            return false;
        }
        if (!_emergNumber.equals(p._emergNumber)) {
            return false;
        }
        if (!_physName.equals(p._physName)) {
            return false;
        }
        // For the four payor ids listed, two records are equal once therapist, guardian, payor,
        // emergency contact and physician match; later fields are ignored.
        if (_payor != null && ((_payor.getId() == 101) || (_payor.getId() == 164) || (_payor.getId() == 176) || (_payor.getId() == 182))) {
            return true;
        }
        if (_marital != p._marital) {
            return false;
        }
        if (_language != p._language) {
            return false;
        }
        if (_highestGrade != p._highestGrade) {
            return false;
        }
        if (_admits != p._admits) {
            return false;
        }
        if (_erAdmits != p._erAdmits) {
            return false;
        }
        if (_suspensions != p._suspensions) {
            return false;
        }
        if (_runaways != p._runaways) {
            return false;
        }
        if (_years != p._years) {
            return false;
        }
        if (_tScore != p._tScore) {
            return false;
        }
        if (_ACEScore != p._ACEScore) {
            return false;
        }
        if (_harm != p._harm) {
            return false;
        }
        if (!_languageOther.equals(p._languageOther)) {
            return false;
        }
        if (_englishWell != p._englishWell) {
            return false;
        }
        if ((_race != null && p._race == null) || (_race == null && p._race != null) || (_race != null && !_race.equals(p._race))) {
            return false;
        }
        if ((_flags != null && p._flags == null) || (_flags == null && p._flags != null) || (_flags != null && !_flags.equals(p._flags))) {
            return false;
        }
        if ((_alerts != null && p._alerts == null) || (_alerts == null && p._alerts != null) || (_alerts != null && !_alerts.equals(p._alerts))) {
            return false;
        }
        // Null-safe: two null referrals are equal, and a null referral never equals a set one.
        if (_cdc1 == null && p._cdc1 != null || _cdc1 != null && !_cdc1.equals(p._cdc1)) {
            return false;
        }
        if (_cdc2 == null && p._cdc2 != null || _cdc2 != null && !_cdc2.equals(p._cdc2)) {
            return false;
        }
        if (_cdc1n == null && p._cdc1n != null || _cdc1n != null && !_cdc1n.equals(p._cdc1n)) {
            return false;
        }
        if (_cdc2n == null && p._cdc2n != null || _cdc2n != null && !_cdc2n.equals(p._cdc2n)) {
            return false;
        }
        if (_militaryStatus != p._militaryStatus) {
            return false;
        }
        // The remaining fields are compared through ObjUtils.equals.
        if (!ObjUtils.equals(_alert, p._alert)) {
            return false;
        }
        if (!ObjUtils.equals(_mhScreen, p._mhScreen)) {
            return false;
        }
        if (!ObjUtils.equals(_saScreen, p._saScreen)) {
            return false;
        }
        if (!ObjUtils.equals(_tScreen, p._tScreen)) {
            return false;
        }
        if (!ObjUtils.equals(_gamScreen, p._gamScreen)) {
            return false;
        }
        if (!ObjUtils.equals(_serviceFocus, p._serviceFocus)) {
            return false;
        }
        if (!ObjUtils.equals(_caseNumber, p._caseNumber)) {
            return false;
        }
        return true;
    }
// -------------------------- STATIC FIELDS --------------------------

    public static final String[] RACE_LABELS = {"White", "American Indian", "Asian", "African American", "Hispanic", "Pacific Islander", "Other"};
    /**
     * Each array's order gives the bit index of its label, and its length sets how many bits the
     * stream constructor reads. RACE_LABELS puts Hispanic at index 4, the index validate treats
     * specially.
     */
    public static final String[] FLAG_LABELS = {"Special Ed", "In School", "Probation"};
    /**
     * Bit indices of _alerts follow this order, and its length sizes the alerts set read from the
     * stream.
     */
    public static final String[] ALERTS_LABELS = {"Acquired Brain Injury", "Alcohol/Substance Addiction", "Dementia", "Developmental Disability", "Dual Diagnosis - AOD/DD", "Dual Diagnosis - AOD/MH", "Dual Diagnosis - MH/DD", "Hearing Impairment", "HIV-Positivity/AIDS", "Homelessness", "Case Management", "Mental Disorder", "New Immigrant", "Physical Disability", "Un-/Underemployment", "Visual Impairment", "Other Addiction", "Unknown"};
}
