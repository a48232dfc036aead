/*
 * Holds one patient's state-reporting answers, reads a stored record from a data stream, checks it
 * and sends it to the server. New answers come through the long constructor with id 0 and a
 * pending-sync flag, while records read from the stream carry the server id and no pending change.
 * validate and validateForPA return the first problem as a message or null; send posts the record
 * over HTTPComm only while the flag is set and then takes the server's detail code as the id. send
 * and the reading constructor share one field layout, except that send also writes the patient id
 * after the record id. Lookup values travel as ids, with 0 for none, and are resolved through the
 * session.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.milan.data.lookups.Disability;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.milan.data.lookups.EmploymentStatus;
import dvns.milan.data.lookups.EmploymentType;
import dvns.milan.data.lookups.LevelOfCare;
import dvns.milan.data.lookups.Pregnant;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The patient's CDC (client data core) answers kept for state reporting: disabilities, level of
 * care, pregnancy, presenting problems, drugs used, employment, 30 and 90 day counts and safety
 * items. Each save adds a new record.
 */
public class Basic2 implements Id, Serializable {

    /**
     * Position fixes each flag's bit: validateForPA reads index 2 as SED and index 3 as SMI, and
     * the length, 4, sets how many bits are read, sent and compared.
     */
    public static final String[] FLAG_LABELS = {"Chronically Homeless", "Trauma Victim", "SED", "SMI"};

    /**
     * Presenting problem APS codes of the substance category that concern the patient's own use;
     * dependent child, family member and co-dependent codes are left out.
     */
    private static final List<String> ALCOHOL_CODES = Arrays.asList("40", "41");
    /**
     * Matching is exact string equality through List.contains, so a code is found only when
     * written just as here, with no spaces or padding.
     */
    private static final List<String> DRUG_CODES = Arrays.asList("42", "43", "44");

    /**
     * Sent by id.
     */
    public static enum ProtectiveOrder {
        /**
         * Ids start at 1, so the 0 that send writes for a missing order reads back through get as
         * null.
         */
        NONE(1, "None"),
        TEMPORARY(2, "Temporary"),
        PERMANENT(3, "Permanent");

        private int _id;
        private String _desc;
        private ProtectiveOrder(int id, String desc) { _id = id; _desc = desc; }
        public int getId() { return _id; }
        @Override
        public String toString() { return _desc; }

        /**
         * Any unknown id returns null rather than a default; validate then reports the order as
         * required.
         */
        public static ProtectiveOrder get(int id) {
            for (ProtectiveOrder p : values())
                if (p._id == id) return p;
            return null;
        }
    }

    /**
     * One drug the patient uses: the drug, how and how often it is taken, and the age at first use.
     */
    public static class CDCDrug implements Serializable {
        private DrugUsed _drugUsed;
        private DrugMethod _drugMethod;
        private DrugFreq _drugFrequency;
        /**
         * Stored and sent as one signed byte, so only values from -128 to 127 round-trip.
         */
        private byte _firstUse;

        public CDCDrug(DrugUsed drugUsed, DrugMethod drugMethod, DrugFreq drugFrequency, byte firstUse) {
            _drugUsed = drugUsed;
            _drugMethod = drugMethod;
            _drugFrequency = drugFrequency;
            _firstUse = firstUse;
        }

        public DrugUsed getDrugUsed() { return _drugUsed; }
        public DrugMethod getDrugMethod() { return _drugMethod; }
        public DrugFreq getDrugFrequency() { return _drugFrequency; }
        public byte getFirstUse() { return _firstUse; }

        /**
         * A drug with no drug picked (none or id 0) counts as no drug.
         */
        boolean isEmpty() {
            return _drugUsed == null || _drugUsed.getId() == 0;
        }

        /**
         * Writes three lookup ids, 0 for each null, then the first-use byte; read takes them back
         * in the same order.
         */
        private void send(DataOutput out) throws IOException {
            out.writeInt(_drugUsed == null ? 0 : _drugUsed.getId());
            out.writeInt(_drugMethod == null ? 0 : _drugMethod.getId());
            out.writeInt(_drugFrequency == null ? 0 : _drugFrequency.getId());
            out.writeByte(_firstUse);
        }

        /**
         * Reads the three ids and the byte in the order send writes them, resolving each id
         * through the session.
         */
        private static CDCDrug read(Session session, DataInput in) throws IOException {
            DrugUsed used = session.getDrugUsed(in.readInt());
            DrugMethod method = session.getDrugMethod(in.readInt());
            DrugFreq freq = session.getDrugFreq(in.readInt());
            return new CDCDrug(used, method, freq, in.readByte());
        }

        @Override
        public boolean equals(Object obj) {
            // Uses the outer class's null-aware same, so two drugs with all lookups null and equal
            // first use are equal.
            if (!(obj instanceof CDCDrug)) return false;
            CDCDrug d = (CDCDrug) obj;
            return same(_drugUsed, d._drugUsed) && same(_drugMethod, d._drugMethod)
                    && same(_drugFrequency, d._drugFrequency) && _firstUse == d._firstUse;
        }

        @Override
        public int hashCode() {
            // Equal drugs share their first use, so this hash agrees with equals.
            return _firstUse;
        }
    }

    private int _id;
    private Payor _payor;
    /**
     * The reading constructor always builds four entries and send writes every entry, so an array
     * passed in must hold exactly four for the record to read back in step.
     */
    private Disability[] _handicaps;
    private LevelOfCare _levelCare;
    private Pregnant _pregnant;
    private LocalDate _dueDate;
    private EmploymentStatus _employment;
    private EmploymentType _employmentType;
    private ProtectiveOrder _protectiveOrder;
    private PresentingProblem _problem1;
    private PresentingProblem _problem2;
    private PresentingProblem _problem3;
    private CDCDrug _drug1;
    private CDCDrug _drug2;
    private CDCDrug _drug3;
    private int _annualIncome;
    private byte _arrest30Days;
    private byte _arrest12Months;
    private byte _dependents;
    private byte _tabaccoUse;
    private byte _selfHelp30Day;
    private byte _restrictivePlacement90Day;
    private byte _selfHarm90Day;
    private byte _schoolAbsent90Day;
    private byte _schoolSuspend90Day;
    private byte _dayCareSuspend90Day;
    private boolean _SANEExam;
    private boolean _policeReport;
    /**
     * Bit set over FLAG_LABELS; may be null for a new record, which getFlag treats as all flags
     * clear.
     */
    private VBitSet _flags;
    private LocalDate _effective;
    private String _policeReportNum;
    private String _memo;
    /**
     * True only for a record built with the long constructor and not yet sent; records read from
     * the stream start false, so send skips them.
     */
    private boolean _needSync = false;

    public Basic2(Payor payor, Disability[] handicaps, LevelOfCare levelCare, Pregnant pregnant, LocalDate dueDate,
                  byte arrest30Days, byte arrest12Months, EmploymentStatus employment, EmploymentType employmentType,
                  int annualIncome, byte dependents, VBitSet flags, boolean SANEExam, boolean policeReport,
                  LocalDate effective, String policeReportNum, ProtectiveOrder protectiveOrder, byte tabaccoUse,
                  PresentingProblem problem1, PresentingProblem problem2, PresentingProblem problem3,
                  CDCDrug drug1, CDCDrug drug2, CDCDrug drug3, byte selfHelp30Day, byte restrictivePlacement90Day,
                  byte selfHarm90Day, byte schoolAbsent90Day, byte schoolSuspend90Day, byte dayCareSuspend90Day,
                  String memo) {
        // Id 0 marks a record the server has not stored yet; the sync flag makes the next send
        // post it.
        _id = 0;
        _payor = payor;
        _handicaps = handicaps;
        _levelCare = levelCare;
        _pregnant = pregnant;
        _dueDate = dueDate;
        _arrest30Days = arrest30Days;
        _arrest12Months = arrest12Months;
        _employment = employment;
        _employmentType = employmentType;
        _annualIncome = annualIncome;
        _dependents = dependents;
        _flags = flags;
        _SANEExam = SANEExam;
        _policeReport = policeReport;
        _effective = effective;
        _policeReportNum = policeReportNum;
        _protectiveOrder = protectiveOrder;
        _tabaccoUse = tabaccoUse;
        _problem1 = problem1;
        _problem2 = problem2;
        _problem3 = problem3;
        _drug1 = drug1;
        _drug2 = drug2;
        _drug3 = drug3;
        _selfHelp30Day = selfHelp30Day;
        _restrictivePlacement90Day = restrictivePlacement90Day;
        _selfHarm90Day = selfHarm90Day;
        _schoolAbsent90Day = schoolAbsent90Day;
        _schoolSuspend90Day = schoolSuspend90Day;
        _dayCareSuspend90Day = dayCareSuspend90Day;
        _memo = memo;
        _needSync = true;
    }

    /**
     * Reads a stored record in the order send writes it, after the record id and without the
     * patient id. Lookups are resolved against the session.
     */
    public Basic2(Session session, int id, DataInput in) throws IOException {
        _id = id;
        _payor = session.getPayor(in.readInt());
        // The count of four is fixed by the layout, not sent on the stream.
        _handicaps = new Disability[4];
        for (int i = 0; i < _handicaps.length; i++)
            _handicaps[i] = session.getDisability(in.readInt());
        _levelCare = session.getLevelOfCare(in.readInt());
        _pregnant = session.getPregnant(in.readInt());
        _employment = session.getEmploymentStatus(in.readInt());
        _employmentType = session.getEmploymentType(in.readInt());
        // The protective order is an enum, so it is resolved by ProtectiveOrder.get rather than
        // through the session.
        _protectiveOrder = ProtectiveOrder.get(in.readInt());
        _problem1 = session.getPresentingProblem(in.readInt());
        _problem2 = session.getPresentingProblem(in.readInt());
        _problem3 = session.getPresentingProblem(in.readInt());
        // Each drug takes three ints and a byte, read by CDCDrug.read in the order CDCDrug.send
        // writes them.
        _drug1 = CDCDrug.read(session, in);
        _drug2 = CDCDrug.read(session, in);
        _drug3 = CDCDrug.read(session, in);
        _annualIncome = in.readInt();
        _arrest30Days = in.readByte();
        _arrest12Months = in.readByte();
        _dependents = in.readByte();
        _tabaccoUse = in.readByte();
        _selfHelp30Day = in.readByte();
        _restrictivePlacement90Day = in.readByte();
        _selfHarm90Day = in.readByte();
        _schoolAbsent90Day = in.readByte();
        _schoolSuspend90Day = in.readByte();
        _dayCareSuspend90Day = in.readByte();
        // Only a byte of 1 means true for either flag.
        _SANEExam = in.readByte() == 1;
        _policeReport = in.readByte() == 1;
        // Reads exactly FLAG_LABELS.length bits; adding a label changes the layout on both sides.
        _flags = new VBitSet(in, FLAG_LABELS.length);
        // Dates and text fields come last, after the flags, in the same order send writes them.
        _dueDate = DateUtils.UTF2LocalDate(in.readUTF());
        _effective = DateUtils.UTF2LocalDate(in.readUTF());
        _policeReportNum = in.readUTF();
        _memo = in.readUTF();
    }

    public int getId() { return _id; }
    public Payor getPayor() { return _payor; }
    public Disability[] getHandicaps() { return _handicaps; }
    public LevelOfCare getLevelCare() { return _levelCare; }
    public Pregnant getPregnant() { return _pregnant; }
    public LocalDate getDueDate() { return _dueDate; }
    public EmploymentStatus getEmployment() { return _employment; }
    public EmploymentType getEmploymentType() { return _employmentType; }
    public ProtectiveOrder getProtectiveOrder() { return _protectiveOrder; }
    public PresentingProblem getProblem1() { return _problem1; }
    public PresentingProblem getProblem2() { return _problem2; }
    public PresentingProblem getProblem3() { return _problem3; }
    public CDCDrug getDrug1() { return _drug1; }
    public CDCDrug getDrug2() { return _drug2; }
    public CDCDrug getDrug3() { return _drug3; }
    public int getAnnualIncome() { return _annualIncome; }
    public byte getArrest30Days() { return _arrest30Days; }
    public byte getArrest12Months() { return _arrest12Months; }
    public byte getDependents() { return _dependents; }
    public byte getTabaccoUse() { return _tabaccoUse; }
    public byte getSelfHelp30Day() { return _selfHelp30Day; }
    public byte getRestrictivePlacement90Day() { return _restrictivePlacement90Day; }
    public byte getSelfHarm90Day() { return _selfHarm90Day; }
    public byte getSchoolAbsent90Day() { return _schoolAbsent90Day; }
    public byte getSchoolSuspend90Day() { return _schoolSuspend90Day; }
    public byte getDayCareSuspend90Day() { return _dayCareSuspend90Day; }
    public boolean getSANEExam() { return _SANEExam; }
    public boolean getPoliceReport() { return _policeReport; }
    public String getPoliceReportNum() { return _policeReportNum; }
    public String getMemo() { return _memo; }

    /**
     * A null flag set reads as false for every index, so a record without flags behaves as all
     * clear.
     */
    public boolean getFlag(int index) {
        return _flags != null && _flags.get(index);
    }

    /**
     * Used by hasSubstanceProblem; example: "41" gives true, "42" gives false.
     */
    public static boolean checkAlcohol(String APSCode) {
        return ALCOHOL_CODES.contains(APSCode);
    }

    /**
     * Example: "42" gives true, "40" gives false.
     */
    public static boolean checkDrug(String APSCode) {
        return DRUG_CODES.contains(APSCode);
    }

    /**
     * Returns the first problem as a message, or null when valid. The batch payors (101, 164,
     * 176, 182) report no CDC, so nothing is checked for them. With inclKeys the fields the state
     * keys on must be filled.
     */
    public Object validate(boolean inclKeys, int payorId) {
        // These payor ids skip every check, the key fields included, so a record for them passes
        // with any content.
        if (payorId == 101 || payorId == 164 || payorId == 176 || payorId == 182)
            return null;
        // inclKeys only adds checks; without it the payor, level of care and primary problem may
        // be empty.
        if (inclKeys) {
            if (_payor == null) return "Payor required";
            if (_levelCare == null) return "Level of care required";
            // A primary problem with APS code "100" fails here just as a missing one does.
            if (_problem1 == null || "100".equals(_problem1.getAPSCode())) return "Primary presenting problem required";
        }
        // Every one of the four entries must be non-null.
        for (Disability d : _handicaps)
            if (d == null) return "All four disabilities must be selected";
        if (_pregnant == null) return "Pregnancy status required";
        // Pregnancy is judged by the lookup's name: "Yes" or any name starting with "Pregnant"
        // needs a due date; _pregnant is non-null here because the check above returns otherwise.
        if (("Yes".equals(_pregnant.getName()) || _pregnant.getName().startsWith("Pregnant")) && _dueDate == null)
            return "Due date required when pregnant";
        if (_employment == null) return "Employment status required";
        if (_employmentType == null) return "Employment type required";
        // Zero is a valid income; only negatives fail.
        if (_annualIncome < 0) return "Invalid Annual Income Field";
        if (_protectiveOrder == null) return "Protective order required";
        // A police report needs a number, and a whitespace-only number counts as blank.
        if (_policeReport && (_policeReportNum == null || _policeReportNum.trim().length() == 0))
            return "Police report number required";
        // Example: secondary with code "100" and tertiary with "42" fails; both at "100", or
        // tertiary at "100", passes.
        if (_problem2 != null && _problem3 != null && !"100".equals(_problem3.getAPSCode())
                && "100".equals(_problem2.getAPSCode()))
            return "Secondary presenting problem required before tertiary";
        // sameProblem ignores code "100", so two slots both at "100" are not a duplicate, while
        // any two slots holding the same lookup id otherwise are.
        if (sameProblem(_problem1, _problem2) || sameProblem(_problem1, _problem3) || sameProblem(_problem2, _problem3))
            return "Presenting problems must differ";
        // Drugs must fill from the first slot down: drug 1 empty with drug 3 set fails here with
        // the primary message before the secondary check runs.
        if (isEmpty(_drug1) && (!isEmpty(_drug2) || !isEmpty(_drug3)))
            return "Primary drug required before secondary or tertiary";
        if (isEmpty(_drug2) && !isEmpty(_drug3))
            return "Secondary drug required before tertiary";
        return null;
    }

    /**
     * Checks that only a full chart must pass before a prior authorization: the SED and SMI
     * flags against the patient's age, a substance problem for a substance abuse program, and a
     * primary drug when the CAR reports drug use.
     */
    public Object validateForPA(Patient.FullChart chart, List<Drug> useDrugs, int age, String caseNumber,
                                String serviceFocus, ProgramType programType, boolean basic1Flag,
                                LocalDate date) {
        // NONE and OPTIONAL charts skip every check below.
        if (chart == Patient.FullChart.NONE || chart == Patient.FullChart.OPTIONAL)
            return null;
        // Age 17 with the SMI bit (index 3) set fails here; age 18 with the SED bit (index 2) set
        // fails on the next check. These run first, so an age mismatch is reported before any
        // substance problem.
        if (age < 18 && getFlag(3))
            return "SMI applies to patients 18 or older; use SED";
        if (age >= 18 && getFlag(2))
            return "SED applies to patients under 18; use SMI";
        // Only a substance abuse program type needs a problem whose APS code is in the alcohol or
        // drug list; a null program type skips this.
        if (programType != null && programType.isSubstanceAbuse() && !hasSubstanceProblem())
            return "A substance abuse program requires an alcohol or drug presenting problem";
        // Any entry in useDrugs demands a primary drug; a null or empty list skips the check.
        if (useDrugs != null && useDrugs.size() > 0 && isEmpty(_drug1))
            return "The CAR reports drug use; a primary drug is required";
        return null;
    }

    private boolean hasSubstanceProblem() {
        // Checks all three slots, skipping nulls; one match is enough.
        for (PresentingProblem p : new PresentingProblem[] {_problem1, _problem2, _problem3})
            if (p != null && (checkAlcohol(p.getAPSCode()) || checkDrug(p.getAPSCode())))
                return true;
        return false;
    }

    private static boolean sameProblem(PresentingProblem a, PresentingProblem b) {
        // Two null slots never match, and lookups are compared by id rather than by object.
        return a != null && b != null && a.getId() == b.getId() && !"100".equals(a.getAPSCode());
    }

    /**
     * A missing drug counts the same as one with no drug picked.
     */
    private static boolean isEmpty(CDCDrug d) {
        return d == null || d.isEmpty();
    }

    /**
     * Sends the record if it changed; returns whether it was sent. The server's detail code
     * becomes the record id.
     */
    public boolean send(int patientId, HTTPComm comm) throws Exception {
        // Without a pending change nothing is sent and no server call is made.
        if (!_needSync)
            return false;
        Transaction.log("CMH_AddBasic2", 1, "Send");
        DataOutput out = comm.getOutput("CMH_AddBasic2", 1);
        // A new record takes today's date as its effective date before it is written; a stored
        // record keeps the date it was read with.
        if (_id == 0)
            _effective = new LocalDate();
        out.writeInt(_id);
        out.writeInt(patientId);
        // The payor has no null fallback here, so it must be set before sending.
        out.writeInt(_payor.getId());
        for (Disability d : _handicaps)
            out.writeInt(d == null ? 0 : d.getId());
        out.writeInt(_levelCare == null ? 0 : _levelCare.getId());
        out.writeInt(_pregnant == null ? 0 : _pregnant.getId());
        out.writeInt(_employment == null ? 0 : _employment.getId());
        out.writeInt(_employmentType == null ? 0 : _employmentType.getId());
        out.writeInt(_protectiveOrder == null ? 0 : _protectiveOrder.getId());
        out.writeInt(_problem1 == null ? 0 : _problem1.getId());
        out.writeInt(_problem2 == null ? 0 : _problem2.getId());
        out.writeInt(_problem3 == null ? 0 : _problem3.getId());
        // A null drug is sent as an all-zero drug so each slot keeps its fixed size of three ints
        // and a byte.
        for (CDCDrug d : new CDCDrug[] {_drug1, _drug2, _drug3}) {
            if (d == null)
                new CDCDrug(null, null, null, (byte) 0).send(out);
            else
                d.send(out);
        }
        out.writeInt(_annualIncome);
        out.writeByte(_arrest30Days);
        out.writeByte(_arrest12Months);
        out.writeByte(_dependents);
        out.writeByte(_tabaccoUse);
        out.writeByte(_selfHelp30Day);
        out.writeByte(_restrictivePlacement90Day);
        out.writeByte(_selfHarm90Day);
        out.writeByte(_schoolAbsent90Day);
        out.writeByte(_schoolSuspend90Day);
        out.writeByte(_dayCareSuspend90Day);
        out.writeByte(_SANEExam ? 1 : 0);
        out.writeByte(_policeReport ? 1 : 0);
        // Missing flags are sent as a VBitSet built from 0 over the four labels, keeping the bit
        // count the reader expects.
        if (_flags == null)
            new VBitSet(0, FLAG_LABELS.length).send(out);
        else
            _flags.send(out);
        out.writeUTF(DateUtils.formatSQLDate(_dueDate));
        out.writeUTF(DateUtils.formatSQLDate(_effective));
        // A null report number goes out as an empty string.
        out.writeUTF(_policeReportNum == null ? "" : _policeReportNum);
        out.writeUTF(_memo);
        // The reply is read only after every field is written; if this throws, the sync flag stays
        // set so a later send goes out again, with the effective date already replaced.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        // Cleared only after a reply is processed, so a sent record is not sent twice; nothing in
        // this class sets the flag again, so later changes need a new Basic2.
        _needSync = false;
        return true;
    }

    /**
     * Compares content only; the id, effective date and sync flag are ignored, so a reread
     * unchanged screen equals the stored record.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Basic2)) return false;
        Basic2 b = (Basic2) obj;
        // Handicaps compare entry by entry, drugs through CDCDrug.equals, and flags through
        // sameFlags.
        return same(_payor, b._payor) && Arrays.equals(_handicaps, b._handicaps) && same(_levelCare, b._levelCare)
                && same(_pregnant, b._pregnant) && same(_dueDate, b._dueDate) && same(_employment, b._employment)
                && same(_employmentType, b._employmentType) && _protectiveOrder == b._protectiveOrder
                && same(_problem1, b._problem1) && same(_problem2, b._problem2) && same(_problem3, b._problem3)
                && same(_drug1, b._drug1) && same(_drug2, b._drug2) && same(_drug3, b._drug3)
                && _annualIncome == b._annualIncome && _arrest30Days == b._arrest30Days
                && _arrest12Months == b._arrest12Months && _dependents == b._dependents
                && _tabaccoUse == b._tabaccoUse && _selfHelp30Day == b._selfHelp30Day
                && _restrictivePlacement90Day == b._restrictivePlacement90Day && _selfHarm90Day == b._selfHarm90Day
                && _schoolAbsent90Day == b._schoolAbsent90Day && _schoolSuspend90Day == b._schoolSuspend90Day
                && _dayCareSuspend90Day == b._dayCareSuspend90Day && _SANEExam == b._SANEExam
                && _policeReport == b._policeReport && sameFlags(b) && same(_policeReportNum, b._policeReportNum)
                && same(_memo, b._memo);
    }

    private boolean sameFlags(Basic2 b) {
        // Compares through getFlag, so a null flag set equals one with all four bits clear.
        for (int i = 0; i < FLAG_LABELS.length; i++)
            if (getFlag(i) != b.getFlag(i)) return false;
        return true;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Both fields are compared by equals, so equal records share a hash; example: income 30000
        // and 2 dependents give 30000 ^ 2 = 30002.
        return _annualIncome ^ _dependents;
    }
}
