/*
 * Holds everything the desktop client keeps in memory for one signed-in user. That covers the user
 * record read from the server, many lookup and reference lists, link lists (ACL rows that pair two
 * ids over a date range), payor-set mappings, patients, cached charts and spell-check
 * dictionaries. The constructor fills all of it in one fixed sequence of server transactions over
 * an HTTPComm, and it hands several loaders the partly built session, so the order of its steps
 * matters. The other methods answer questions by scanning those lists, usually keeping only rows
 * whose effective and expires dates cover a given day and joining link rows on their item A and
 * item B ids. Charts are cached in a list and fetched from the server only on a cache miss while
 * online, and the spell checker is built lazily on a background thread behind a wait dialog.
 */
package dvns.milan.data;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.swing.JTextComponentSpellChecker;

import dvns.data.CustomTimeZone;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.lookups.CurrentResidence;
import dvns.milan.data.lookups.Disability;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.milan.data.lookups.EmploymentStatus;
import dvns.milan.data.lookups.EmploymentType;
import dvns.milan.data.lookups.IncarcerationStatus;
import dvns.milan.data.lookups.LegalStatus;
import dvns.milan.data.lookups.LevelOfCare;
import dvns.milan.data.lookups.LivingSituation;
import dvns.milan.data.lookups.MaritalStatus;
import dvns.milan.data.lookups.MilitaryStatus;
import dvns.milan.data.lookups.Placement;
import dvns.milan.data.lookups.PreferredLanguages;
import dvns.milan.data.lookups.Pregnant;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.milan.data.lookups.ReferralType;
import dvns.milan.data.lookups.Relation;
import dvns.milan.data.lookups.ScreenResult;
import dvns.milan.data.lookups.ScreenType;
import dvns.milan.data.lookups.ServiceFocus;
import dvns.milan.data.lookups.TransactionType;
import dvns.milan.io.ACLTransaction;
import dvns.milan.io.ClientsTransaction;
import dvns.milan.io.CodePayorsTransaction;
import dvns.milan.io.DiagCodeTransaction;
import dvns.milan.io.DictionaryTransaction;
import dvns.milan.io.DurationSetsTransaction;
import dvns.milan.io.FacilitiesTransaction;
import dvns.milan.io.FacilityPayorSetTransaction;
import dvns.milan.io.LookupTransaction;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PAPatientTransaction;
import dvns.milan.io.PatientPayorSetTransaction;
import dvns.milan.io.PatientsTransaction;
import dvns.milan.io.ScanningCategoriesTransaction;
import dvns.milan.io.ServiceLocationPayorSetTransaction;
import dvns.milan.io.ServiceLocationsTransaction;
import dvns.milan.io.ServicePatientTransaction;
import dvns.milan.io.ServiceTransaction;
import dvns.milan.io.TherapistPayorSetTransaction;
import dvns.milan.io.TherapistsTransaction;
import dvns.milan.io.UsersTransaction;
import dvns.milan.reports.PrintService;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;
import dvns.util.ValidationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.DataInput;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Serializable, but the two transient fields (the main spell dictionary and the scanning
 * categories) are null after deserialization. getSpellChecker rebuilds the dictionary when it
 * finds it null. getScanningCategories simply returns whatever the field holds.
 */
public class Session implements Serializable {

    /**
     * Permission codes. hasPerm compares each constant's id with item A of the permission link
     * rows, so the numbers, not the declaration order, must agree with the server. No constant
     * carries id 12, and toString returns the same text as the constant name.
     */
    public enum Perm {
        ADMIN(1, "ADMIN"),
        ADMINNERF(2, "ADMINNERF"),
        CLERK(3, "CLERK"),
        RETROGOAL(4, "RETROGOAL"),
        CHARTEDIT(5, "CHARTEDIT"),
        CHARTNOTEVIEW(6, "CHARTNOTEVIEW"),
        CHARTPAEDIT(7, "CHARTPAEDIT"),
        CHARTPAFINAL(8, "CHARTPAFINAL"),
        CHARTPASUBMIT(9, "CHARTPASUBMIT"),
        CHARTPAVIEW(10, "CHARTPAVIEW"),
        CHARTVIEW(11, "CHARTVIEW"),
        PAYROLL(13, "PAYROLL"),
        NERF(14, "NERF"),
        NOTEAUTO(15, "NOTEAUTO"),
        NOTEEDIT(16, "NOTEEDIT"),
        NOTEMOJOHIGH(17, "NOTEMOJOHIGH"),
        NOTEMOJOLOW(18, "NOTEMOJOLOW"),
        NOTEMOJOWO(19, "NOTEMOJOWO"),
        NOTEFORCE(20, "NOTEFORCE"),
        REPORT(21, "REPORT"),
        REPORTBARCODE(22, "REPORTBARCODE"),
        REPORTMANBILL(23, "REPORTMANBILL"),
        REPORTPA(24, "REPORTPA"),
        REPORTPAYROLL(25, "REPORTPAYROLL"),
        REPORTRA(26, "REPORTRA"),
        REPORTSUMMARY(27, "REPORTSUMMARY"),
        NOTEFAXGEN(28, "NOTEFAXGEN"),
        NOTEFAXPROC(29, "NOTEFAXPROC"),
        FINANCIAL(30, "FINANCIAL"),
        RETROAUTH(31, "RETROAUTH"),
        NOTECLONE(32, "NOTECLONE"),
        NOTEPRINTREJ(33, "NOTEPRINTREJ"),
        EDITPATIENT(34, "EDITPATIENT"),
        EDITPATIENTTHERAPIST(35, "EDITPATIENTTHERAPIST"),
        EDITPATIENTPAYOR(36, "EDITPATIENTPAYOR"),
        EDITPROGRAM(37, "EDITPROGRAM"),
        EDITPATIENTPROGRAM(38, "EDITPATIENTPROGRAM"),
        VIEWCOCKPIT(39, "VIEWCOCKPIT"),
        EDITPATIENTFACILITY(40, "EDITPATIENTFACILITY"),
        CHARTPAPRINT(41, "CHARTPAPRINT"),
        NOTENOBILL(42, "NOTENOBILL"),
        SCANNINGVIEW(43,"SCANNINGVIEW"),
        SCANNINGPRINT(44,"SCANNINGPRINT"),
        SCANNINGEDIT(45,"SCANNINGEDIT"),
        SCANNINGSCAN(46,"SCANNINGSCAN"),
        SCANNINGMOVE(47,"SCANNINGMOVE"),
        EDITSCANCATS(48, "EDITSCANCATS"),
        SCANSVIEWDEL(49, "SCANSVIEWDEL"),
        EXTENTEDIT(50, "EXTENTEDIT"),
        INVOICEPATIENT(51,"INVOICEPATIENT"),
        CHARTPAUNCOMPLETE(52,"CHARTPAUNCOMPLETE"),
        PAYROLLPOST(53, "PAYROLLPOST"),
        PAYROLLUNPOST(54, "PAYROLLUNPOST"),
        GROUPEDIT(55,"GROUPEDIT"),
        LOTLOC(56, "LOTLOC"),
        LOCKUSAGE(57, "LOCKUSAGE");

        /**
         * The number matched against permission rows; changing it changes which stored grants turn
         * this permission on.
         */
        private int _id;
        private String _desc;

        private Perm(int id, String desc) {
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
     * The constructor picks the database with Database.values()[n], so the declaration order (the
     * ordinal) decides the mapping, not _id. A server value outside 0..2 throws
     * ArrayIndexOutOfBoundsException. Here the ids equal the ordinals, so both readings agree.
     */
    public enum Database {
        PRODUCTION(0, "Production"),
        TRAINING(1, "Training"),
        DEVELOPMENT(2, "Development");

        private int _id;
        private String _desc;

        private Database(int id, String desc) {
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
     * Per-patient flag keyed by patient id, and it is only ever set to true. A patient never
     * passed to setRehabWarned reads as false because the null lookup falls through to the else
     * branch.
     */
    private Map<Integer, Boolean> _rehabWarned = new HashMap<Integer, Boolean>();

    public void setRehabWarned(int patientId){
        _rehabWarned.put(patientId, true);
    }

    public boolean getRehabWarned(int patientId){
        // The map is read twice, once for the null test and once for the value; both reads see the
        // same entry because nothing else runs in between.
        if (_rehabWarned.get(patientId) != null)
            return _rehabWarned.get(patientId);
        else return false;
    }

    /**
     * Same set-once, per-patient pattern as the rehab flag, kept in its own map so the two
     * warnings are tracked independently for a patient.
     */
    private Map<Integer, Boolean> _CMWarned = new HashMap<Integer, Boolean>();

    public void setCMWarned(int patientId){
        _CMWarned.put(patientId, true);
    }

    public boolean getCMWarned(int patientId){
        if (_CMWarned.get(patientId) != null)
        return _CMWarned.get(patientId);
        else return false;
    }

    /**
     * System id sent by the server. A value above zero makes isSystem true and makes toString name
     * the user with that id instead of the signed-in user.
     */
    private int _system;
    /**
     * Filled in the constructor from the local JVM default zone, not from anything the server
     * sends.
     */
    private DateTimeZone _userTimeZone;
    private CustomTimeZone _userCustomTZ;
    private DateTimeZone _serverTimeZone;
    private String _userTZAcronym;
    private String _serverTZAcronym;
    private User _user;
    private boolean _online;
    private boolean _differentZones;
    private Database _database;
    private List<DiagCode> _diagCodes;
    private List<Lookup> _invoices;
    private List<Lookup> _rateSets;
    private List<Patient> _patients;
    private List<Lookup> _credentials;
    private List<Lookup> _codeGroups;
    private List<Notice> _notices;
    private List<Notice> _unreadNotices;
    private List<Facility> _facilities;
    private List<ServiceLocation> _servicelocations;
    private List<Therapist> _therapists;
    private List<ACL> _permissions;
    private List<Payscale2> _payscale2s;
    private List<DurationSet> _durationSets;
    private List<PatientGroup> _patientGroups;
    private List<Lookup> _facilityTypes;
    private List<ACL> _credentialThera;
    private List<ACL> _therapistUser;
    private List<ACL> _facilityPatient;
    private List<ACL> _serviceLocationPatient;
    private List<ACL> _facilityUser;
    /**
     * The three per-patient maps below are keyed by patient id, and a missing key means nothing
     * was loaded or set for that patient. getPatientTherapists and getPatientPrograms test for a
     * missing key before iterating; getPatientAddresses(int) returns the raw lookup, which is null
     * on a miss.
     */
    private Map<Integer, List<Address>> _patientAddress;
    private Map<Integer, List<PatientProgram>> _patientProgram;
    private Map<Integer, List<PatientTherapist>> _patientTherapist;
    private List<ACL> _facilityTherapist;
    private List<ACL> _codeGroupTherapist;
    private List<CodePayor> _codePayor;
    private List<PatientPayorSet> _patientPayorSet;
    private List<FacilityPayorSet> _facilityPayorSet;
    private List<ServiceLocationPayorSet> _serviceLocationPayorSet;
    private List<TherapistPayorSet> _therapistPayorSet;
    private List<ACL> _codeCodeGroup;
    private List<Code> _codes;
    private List<ClientCodeGroup> _clientCodeGroups;
    /**
     * Two lists from UsersTransaction: the one at index 0 becomes _users and the one at index 1
     * becomes _systemUsers. getUser searches them in that order.
     */
    private List<List<User>> _allUsers;
    private List<User> _users;
    private List<User> _systemUsers;
    private List<ACL> _authBundleLevels;
    private List<ACL> _roleUser;
    private List<ACL> _payorUser;
    private List<Lookup> _roles;
    private List<Lookup> _relations;
    private List<Payor> _payors;
    private List<Lookup> _feeSchedules;
    private List<TxService> _txService;
    private List<Region> _regions;
    private List<Program> _programs;
    private List<PALevel> _paLevels;
    private List<Chart> _patCharts;
    /**
     * Code fields grouped under their code group lookup; getCodeFields filters one group's list by
     * service date.
     */
    private Map<Lookup, List<CodeField>> _codeFields;
    private List<String> _userWords;
    private List<ProgramType> _programType;
    private List<CodeProgramType> _codeProgramType;
    private List<Lookup> _trApproach;
    private List<Lookup> _skillAreas;
    private List<County> _counties;
    private List<State> _states;
    private List<AuthBundle> _authBundles;
    private List<CurrentResidence> _currentResidences;
    private List<Disability> _disabilities;
    private List<DrugFreq> _drugFreqs;
    private List<DrugMethod> _drugMethods;
    private List<DrugUsed> _drugsUsed;
    private List<EmploymentStatus> _empStatuses;
    private List<EmploymentType> _empTypes;
    private List<IncarcerationStatus> _incStatuses;
    private List<LegalStatus> _legalStatuses;
    private List<LevelOfCare> _levelsOfCare;
    private List<LivingSituation> _livingSituations;
    private List<MaritalStatus> _maritalStatuses;
    private List<MilitaryStatus> _militaryStatuses;
    private List<Placement> _placements;
    private List<PreferredLanguages> _prefLanguages;
    private List<Pregnant> _pregnantOpts;
    private List<PresentingProblem> _presentingProbs;
    private List<ReferralType> _referralTypes;
    private List<ScreenResult> _screenResults;
    private List<ScreenType> _screenTypes;
    private List<ServiceFocus> _serviceFoci;
    private List<TransactionType> _transTypes;
    private List<CustomTimeZone> _timeZones;
    /**
     * Zones used by facilities plus the user's own zone, built in the constructor and extended by
     * addFacilityTimeZone. The service location set on the next line follows the same rule through
     * addServiceLocationTimeZone.
     */
    private Set<CustomTimeZone> _facZones;
    private Set<CustomTimeZone> _locZones;
    private List<ClientSetting> _clientSettings;
    /**
     * Main word list built from bundled resources. Because it is transient, a deserialized session
     * loads it again on the next getSpellChecker call.
     */
    private transient SpellDictionary _dictionary;
    private SpellDictionary _userDictionary;
    private transient List <ScanningCategory> _scanningCategories;

    /**
     * Any transaction error or a disabled account makes the constructor throw, so a caller either
     * gets a loaded session or none. A null monitor is allowed because every progress call is
     * guarded. The expected step count is raised twice by 10 before the state and session steps
     * are counted.
     */
    public Session(HTTPComm comm, IncrementingProgressMonitor monitor) throws Exception {
        _online = true;
        // Starts empty so that getChart can append charts fetched later.
        _patCharts = new ArrayList<Chart>();
        if (monitor != null)
            monitor.incrementMax(10);
        if (monitor != null)
            monitor.increment("Loading State Information");
        // States load before the session record because the user's state code read below is
        // matched against this list.
        _states = State.load(comm);
        if (monitor != null)
            monitor.incrementMax(10);
        if (monitor != null)
            monitor.increment("Loading Session Information");
        // The named request and version go out first, then processReturnHeader checks the reply
        // against the same version before the payload is read. The reads that follow must stay in
        // exactly the order the server writes them, since DataInput carries no field markers.
        String TransName = "Milan_GetSession";
        int Version = 1;
        Transaction.log(TransName, Version);
        comm.getOutput(TransName, Version);
        DataInput data = comm.getInput();
        Transaction.processReturnHeader(data, Version);
        int id = data.readInt();
        int client = data.readInt();
        // MainRole, Access and Theme are decoded by ordinal, so reordering their constants changes
        // what the server's numbers mean, and an out-of-range number throws.
        User.MainRole mainRole = User.MainRole.values()[data.readInt()];
        User.Access access = User.Access.values()[data.readInt()];
        User.Theme theme = User.Theme.values()[data.readInt() + 0];
        // Flags arrive as ints. Here only values above zero count as true, so -1 gives false; the
        // enabled flag below treats any non-zero value, including -1, as true.
        boolean threeDay = data.readInt() > 0;
        boolean tprFlag = data.readInt() > 0;
        boolean tablet = data.readInt() > 0;
        _database = Database.values()[data.readInt()];
        _system = data.readInt();
        boolean badPass = data.readInt() > 0;
        // A disabled account stops the login at this point, after only the states list has been
        // loaded.
        boolean enabled = (data.readInt() != 0);
        // ValidationException carries the message the login screen can show, and no later
        // transaction runs.
        if (!enabled)
        {
            throw new ValidationException("User has been disabled!");
        }
        State state = null;
        String code = data.readUTF();
        // The loop has no break, so if two states shared a code the later one wins. With no match,
        // state stays null and the User is built with a null state.
        for (State search: _states)
        {
            if (search.getCode().equals(code))
            {
                state = search;
            }
        }
        String fName = data.readUTF();
        String mName = data.readUTF();
        String lName = data.readUTF();
        String phone = data.readUTF();
        String email = data.readUTF();
        String login = data.readUTF();
        String addr1 = data.readUTF();
        String addr2 = data.readUTF();
        String city = data.readUTF();
        String zip = data.readUTF();
        String comments = data.readUTF();
        // Effective and expiry dates arrive as strings and are converted through DateUtils before
        // being handed to the User.
        LocalDate effective = DateUtils.UTF2LocalDate(data.readUTF());
        LocalDate expires = DateUtils.UTF2LocalDate(data.readUTF());
        // Last access time is read but not used
        DateUtils.UTF2DateTime(data.readUTF(), DateTimeZone.forID("America/Chicago"));
        // The zone comes from the client machine's default. Later it is matched by ID against the
        // server's zone list, so a JVM zone missing from that list gives an error dialog and a
        // null custom zone.
        _userTimeZone = new DateTime().getZone();
        // The client lookup receives this session while most fields are still null; only the
        // fields assigned above hold values at this point.
        Client clientUser = ClientsTransaction.getClient(client, this, comm);
        _user = new User(id, state, fName, mName, lName, phone, email, login, "", addr1, addr2,
                city, zip, comments, effective, expires, mainRole, access, theme,
                threeDay, tprFlag, tablet, clientUser, badPass, false);

        if (monitor != null)
            monitor.increment("Loading lookup information");
        // LookupTransaction returns one list per requested type, in request order, and the
        // assignments below take them off positionally. Adding or reordering a type here needs the
        // same change in the next() sequence, or lists land in the wrong fields.
        List<Lookup.LookupType> list = new ArrayList<Lookup.LookupType>();
        list.add(new Lookup.LookupType("CodeGroup"));
        list.add(new Lookup.LookupType("Invoice"));
        list.add(new Lookup.LookupType("FacilityType"));
        list.add(new Lookup.LookupType("RateSet"));
        list.add(new Lookup.LookupType("Relation"));
        list.add(new Lookup.LookupType("Credential"));
        list.add(new Lookup.LookupType("FeeSchedule"));
        list.add(new Lookup.LookupType("Role"));
        list.add(new Lookup.LookupType("TxMethod"));
        list.add(new Lookup.LookupType("SkillArea"));
        // Ten types are requested and ten next() calls follow; a shorter reply would make next()
        // throw NoSuchElementException.
        Iterator<List<Lookup>> lookupIt = LookupTransaction.get(list, comm).iterator();
        _codeGroups= lookupIt.next();
        _invoices= lookupIt.next();
        _facilityTypes= lookupIt.next();
        _rateSets= lookupIt.next();
        _relations= lookupIt.next();
        _credentials= lookupIt.next();
        _feeSchedules= lookupIt.next();
        _roles= lookupIt.next();
        _trApproach = lookupIt.next();
        _skillAreas = lookupIt.next();

        // Relation receives the relation lookups right after they arrive, before any later loader
        // in this constructor runs.
        Relation.initialize(_relations);

        if (monitor != null)
            monitor.increment("Loading link information");
        // Same positional contract as the lookups: eleven types, eleven next() calls. The queries
        // below read the pairs this way: FacilityUser is facility (A) with user (B); TherapistUser
        // is therapist with user; FacilityTherapist is facility with therapist; FacilityPatient is
        // facility with patient; CodeCodeGroup is code with code group; CodeGroupTherapist is code
        // group with therapist; Permissions holds the Perm id in A.
        List<ACL.ACLType> aclTypeList= new ArrayList<ACL.ACLType>();
        aclTypeList.add(new ACL.ACLType("FacilityUser"));
        aclTypeList.add(new ACL.ACLType("FacilityTherapist"));
        aclTypeList.add(new ACL.ACLType("FacilityPatient"));
        aclTypeList.add(new ACL.ACLType("CodeGroupTherapist"));
        aclTypeList.add(new ACL.ACLType("CodeCodeGroup"));
        aclTypeList.add(new ACL.ACLType("TherapistUser"));
        aclTypeList.add(new ACL.ACLType("CredentialTherapist"));
        aclTypeList.add(new ACL.ACLType("Permissions"));
        aclTypeList.add(new ACL.ACLType("AuthBundleLevel"));
        aclTypeList.add(new ACL.ACLType("RoleUser"));
        aclTypeList.add(new ACL.ACLType("ServiceLocationPatient"));
        Iterator<List<ACL>> aclIt = ACLTransaction.get(aclTypeList, comm).iterator();
        _facilityUser= aclIt.next();
        _facilityTherapist= aclIt.next();
        _facilityPatient= aclIt.next();
        _codeGroupTherapist= aclIt.next();
        _codeCodeGroup= aclIt.next();
        _therapistUser= aclIt.next();
        _credentialThera= aclIt.next();
        _permissions= aclIt.next();
        _authBundleLevels= aclIt.next();
        _roleUser= aclIt.next();
        _serviceLocationPatient= aclIt.next();

        if (monitor != null)
            monitor.increment("Loading Counties");
        // Counties are loaded on their own and later searched by id through getCounty.
        _counties = County.load(comm);

        if (monitor != null)
            monitor.increment("Loading misc Information");
        // Reference lists for the client intake forms, each filled by its own static load call and
        // each searched later by id through IdUtils.find.
        _currentResidences = CurrentResidence.load(comm);
        _disabilities = Disability.load(comm);
        _drugFreqs = DrugFreq.load(comm);
        _drugMethods = DrugMethod.load(comm);
        _drugsUsed = DrugUsed.load(comm);
        _empStatuses = EmploymentStatus.load(comm);
        _empTypes = EmploymentType.load(comm);
        _incStatuses = IncarcerationStatus.load(comm);
        _legalStatuses = LegalStatus.load(comm);
        _levelsOfCare = LevelOfCare.load(comm);
        _livingSituations = LivingSituation.load(comm);
        _maritalStatuses = MaritalStatus.load(comm);
        _militaryStatuses = MilitaryStatus.load(comm);
        _placements = Placement.load(comm);
        _prefLanguages = PreferredLanguages.load(comm);
        _pregnantOpts = Pregnant.load(comm);
        _presentingProbs = PresentingProblem.load(comm);
        _referralTypes = ReferralType.load(comm);
        _screenResults = ScreenResult.load(comm);
        _screenTypes = ScreenType.load(comm);
        _serviceFoci = ServiceFocus.load(comm);
        _transTypes = TransactionType.load(comm);
        _txService = TxService.load(comm);
        _programType = ProgramType.load(comm);

        // Payors load before users, codes and the payor sets, which all refer to Payor objects
        // that the queries below compare by reference.
        _payors = Payor.load(comm);

        // The result is split into regular and system users on the next two lines.
        _allUsers = UsersTransaction.get(this, comm);
        _users = _allUsers.get(0);
        _systemUsers = _allUsers.get(1);
        _codes = Code.load(comm);
        // This loader is handed the session after codes and program types are in place, one line
        // after codes load.
        _codeProgramType = CodeProgramType.load(this, comm);
        _paLevels = PALevel.load(comm);
        _payscale2s = Payscale2.get(this, comm);
        _durationSets = DurationSetsTransaction.get(comm);
        _authBundles = AuthBundle.load(this, comm);
        _codeFields = CodeField.load(this, comm);
        // Zones must load here, before the user's custom zone is resolved and before the facility
        // and service location zone sets are built, because all three look entries up in this
        // list.
        _timeZones = CustomTimeZone.load(comm);

        // Set userCustomTZ
        _userCustomTZ = getTimeZoneByCanonicalName(_userTimeZone.getID());

        // Load settings
        _clientSettings = ClientSetting.load(this, comm);

        if (monitor != null)
            monitor.increment("Loading Programs, Regions, and Notices");
        // Programs, regions, facilities and service locations must be in place before the zone
        // sets below are computed from them.
        _programs = Program.load(this, comm);
        _regions = Region.load(comm);
        _facilities = FacilitiesTransaction.get(this, comm);
        _servicelocations = ServiceLocationsTransaction.get(this, comm);

        // Determine the set of facility time zones
        _facZones = new HashSet<CustomTimeZone>();
        // Each facility's zone is resolved again by id against the loaded list, so the set holds
        // the shared CustomTimeZone objects. An id with no match shows an error and adds null to
        // the set. The user's zone is added afterward so it is offered even when no facility uses
        // it.
        for(Facility facility : _facilities) {
            _facZones.add(getTimeZoneById(facility.getTimeZone().getId()));
        }
        // Include the current user timeZone.
        _facZones.add(getTimeZoneByCanonicalName(_userTimeZone.getID()));

        // Determine the set of service location time zones
        _locZones = new HashSet<CustomTimeZone>();
        // Same resolution as for facilities, applied to service locations, again followed by the
        // user's own zone.
        for(ServiceLocation serviceLocation : _servicelocations) {
            _locZones.add(getTimeZoneById(serviceLocation.getTimeZone().getId()));
        }
        // Include the current user timeZone.
        _locZones.add(getTimeZoneByCanonicalName(_userTimeZone.getID()));

        // Therapists load after facilities and before notices. Notices must load before the unread
        // list below is built from them.
        _therapists = TherapistsTransaction.get(this, comm);
        _notices = Notice.load(this, comm);

        // The unread list is computed once, here, from notices that are current at this moment and
        // still marked UNREAD. setNotices replaces _notices without rebuilding this list, so
        // hasUnreadNotice and getUnreadNotices answer from the login-time selection.
        _unreadNotices = new ArrayList<Notice>();
        for (Notice notice: _notices)
        {
            // Currency is judged by DateUtils.between against the notice's effective and expires
            // times, using the clock at login.
            if(DateUtils.between(new DateTime(), notice.getEffective(), notice.getExpires()) && notice.getStatus() == Notice.Status.UNREAD){
                _unreadNotices.add(notice);
            }
        }


        if (monitor != null)
            monitor.increment("Loading client-specific service data");
        // Client code groups are loaded for the Client record fetched earlier for the signed-in
        // user.
        _clientCodeGroups = ClientCodeGroup.load(clientUser, this, comm);

        if (monitor != null)
            monitor.increment("Loading payor information");
        // All five payor mappings load before patients. The payor-set queries below pick rows from
        // them by set number and priority.
        _patientPayorSet = PatientPayorSetTransaction.get(this, comm);
        _therapistPayorSet = TherapistPayorSetTransaction.get(this, comm);
        _facilityPayorSet = FacilityPayorSetTransaction.get(this, comm);
        _serviceLocationPayorSet = ServiceLocationPayorSetTransaction.get(this, comm);
        _codePayor = CodePayorsTransaction.get(this, comm);

        if (monitor != null)
            monitor.increment("Loading patient information");
        // Patients load first, then the per-patient address, program and therapist maps, each
        // keyed by patient id.
        _patients = PatientsTransaction.get(this, comm);

        _patientAddress = Address.load(this, comm);
        _patientProgram = PatientProgram.load(this, comm);
        _patientTherapist = PatientTherapist.load(this, comm);

        _patientGroups = PatientGroup.load(this, comm);
        if (monitor != null)
            monitor.increment("Loading diagnosis codes");
        // Diagnosis codes are fetched without the comm argument that every other loader here
        // takes.
        _diagCodes = DiagCodeTransaction.get();
        if (monitor != null)
            monitor.increment("Loading scanning info");
        // The scanning categories field is transient, so this is the only place it is filled.
        _scanningCategories = ScanningCategoriesTransaction.get(comm);
    }

    public int getSysId() {
        return _system;
    }

    public User getUser() {
        return _user;
    }

    public DateTimeZone getServerTimeZone() { return _serverTimeZone; }

    public CustomTimeZone getUserCustomTZ() { return _userCustomTZ; }

    public Database getDatabase() {
       return _database;
    }

    /**
     * True for any positive system id; zero or a negative value means the session is not bound to
     * a system user.
     */
    public boolean isSystem() {
       return _system > 0;
    }

    public boolean isOnline() {
        return _online;
    }

    public boolean isDifferentTimeZone() {
        return _differentZones;
    }

    public List<DiagCode> getDiagCodes() {
        return _diagCodes;
    }

    public List<Code> getCodes() {
        return _codes;
    }

    public List<Lookup> getInvoices() {
        return _invoices;
    }

    public List<Lookup> getRateSets() {
        return _rateSets;
    }

    public List<Patient> getPatients() {
        return _patients;
    }

    public List<Notice> getNotices() {
        return _notices;
    }

    public List<Facility> getFacilities() {
        return _facilities;
    }

    public List<ServiceLocation> getServiceLocations() {
        return _servicelocations;
    }

    public List <Therapist> getTherapists() {
        return _therapists;
    }

    public List<Lookup> getCredentials() {
        return _credentials;
    }

    public List<PatientGroup> getPatientGroups() {
        return _patientGroups;
    }

    public List<Payscale2> getPayscale2s() {
        return _payscale2s;
    }

    public List<ACL> getFacilityPat() {
        return _facilityPatient;
    }

     public List<ACL> getServiceLocationPat() {
        return _serviceLocationPatient;
    }

    public List<ACL> getFacilityUser() {
        return _facilityUser;
    }

    public List<ACL> getFacilityThera() {
        return _facilityTherapist;
    }

    public List<Lookup> getCodeGroups() {
        return _codeGroups;
    }

    public List<ACL> getTherapistUser() {
        return _therapistUser;
    }

    public List<ACL> getCredentialThera() {
        return _credentialThera;
    }

    public List<DurationSet> getDurationSets() {
        return _durationSets;
    }

    public List<Lookup> getFacilityTypes() {
        return _facilityTypes;
    }

    public List<CodePayor> getCodePayors() {
        return _codePayor;
    }

    public List<ACL> getCodeCodeGroup() {
        return _codeCodeGroup;
    }

    public List<User> getUsers() {
        return _users;
    }

    public List<Region> getRegions() {
        return _regions;
    }

    public List<Program> getPrograms() {
        return _programs;
    }

    public List<ProgramType> getProgramTypes() {
        return _programType;
    }

    public  List<TxService> getTxServices() {
        return _txService;
    }

    public List<Lookup> getRoles() {
        return _roles;
    }

    public List<Payor> getPayors() {
        return _payors;
    }

    public List<Lookup> getFeeSchedules() {
        return _feeSchedules;
    }

    public List<ACL> getAuthBundleLevels() {
        return _authBundleLevels;
    }

    public List<ACL> getRoleUser() {
        return _roleUser;
    }

    public List<ACL> getPayorUser() {
        return _payorUser;
    }

    public List<ACL> getPermissions() {
        return _permissions;
    }

    public List<ACL> getCodeGroupThera() {
        return _codeGroupTherapist;
    }

    public List<Lookup> getRelations() {
        return _relations;
    }

    public List<PALevel> getPALevels() {
        return _paLevels;
    }

    public List<CustomTimeZone> getTimeZones() { return _timeZones; }

    public Set<CustomTimeZone> getFacZones() {
        return _facZones;
    }

    public Set<CustomTimeZone> getSLZones() { return _locZones; }

    public List<ClientCodeGroup> getAllCCGs() {
        return _clientCodeGroups;
    }

    public List<ClientSetting> getClientSettings() {
        return _clientSettings;
    }

    public List<AuthBundle> getAuthBundles() {
        return _authBundles;
    }

    /**
     * Bundles with id 1 or 2 are always left out. The rest match when their payor is the same
     * object as the argument (== on the Payor reference) and the date lies in the
     * effective–expires range with both ends included. For example, a bundle running from the 1st
     * to the 31st matches on the 31st.
     */
    public List<AuthBundle> getAuthBundles(Payor payor, LocalDate date) {
        List<AuthBundle> result = new ArrayList<AuthBundle>();
        for (AuthBundle bundle: _authBundles) {
            if (bundle.getId() > 2 && bundle.getPayor() == payor && DateUtils.betweenClosed(date, bundle.getEffective(), bundle.getExpires())) {
                result.add(bundle);
            }
        }
        return result;
    }

    /**
     * all=true calls loadAll, otherwise the same load the constructor uses. If loading throws, the
     * stack trace is printed and _programType keeps its previous list, because the field is only
     * assigned after a load returns.
     */
    public void reloadProgramTypes(boolean all, HTTPComm comm){
        try{
            if(all){
                _programType = ProgramType.loadAll(comm);
            }
            else{
                _programType = ProgramType.load(comm);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    public Map<Integer, List<PatientTherapist>> getPatientTherapist(){
        return _patientTherapist;
    }

    public Map<Integer, List<Address>> getPatientAddresses() {
        return _patientAddress;
    }

    public Map<Integer, List<PatientProgram>> getPatientPrograms() {
        return _patientProgram;
    }

    public List<PatientPayorSet> getPatientPayorSets() {
        return _patientPayorSet;
    }

    public List<TherapistPayorSet> getTherapistPayorSets() {
        return _therapistPayorSet;
    }

    public List<FacilityPayorSet> getFacilityPayorSets() {
        return _facilityPayorSet;
    }

    public List<ServiceLocationPayorSet> getSLPSs() {
        return _serviceLocationPayorSet;
    }

    /**
     * Uses today's date for the dated overload below.
     */
    public List<Therapist> getPatientTherapists(int patientId){
        return getPatientTherapists(patientId,new LocalDate());
    }

    public Map<Lookup, List<CodeField>> getAllCodeFields() {
        return _codeFields;
    }

    public List<ScanningCategory> getScanningCategories(){
        return _scanningCategories;
    }

    public List<Chart> getCharts() {
        return _patCharts;
    }

    /**
     * Only flips the flag; nothing is reloaded when going back online.
     */
    public void setOnline() {
        _online = true;
    }

    /**
     * User words are fetched while the session still counts as online. If that fetch throws, the
     * flag stays true. Once fetched, the list stays cached and collects words added offline
     * through the user dictionary.
     */
    public void setOffline(MilanIO io) throws Exception {
        getUserWords(io);
        _online = false;
    }

    /**
     * With a system id set, the text comes from getUser over both user lists. An id found in
     * neither makes getUser return null, and the toString call on it throws NullPointerException.
     */
    public String toString() {
        if (getSysId() > 0) {
            return getUser(getSysId()).toString();
        }
        return _user.toString();
    }

    public void setUser(User user) {
        _user = user;
    }

    public void setCharts(List<Chart> pats){
        _patCharts = pats;
    }

    public void setPatients(List<Patient> pats){
        _patients = pats;
    }

    public void setNotices(List<Notice> notices){
        _notices = notices;
    }

    public void setPatientGroups(List<PatientGroup> groups){
        _patientGroups = groups;
    }

    public void setFacilityPat(List<ACL> facPats){
        _facilityPatient = facPats;
    }

     public void setServiceLocationPat(List<ACL> locPats){
        _serviceLocationPatient = locPats;
    }

    public void setFacilityUser(List<ACL> facUsers){
        _facilityUser = facUsers;
    }

    /**
     * Regular users are searched before system users, so an id present in both returns the regular
     * user; null when neither list has it.
     */
    public User getUser(int id) {
        for (User data : _users) {
            if (data.getId() == id) {
                return data;
            }
        }
        for (User data : _systemUsers) {
            if (data.getId() == id) {
                return data;
            }
        }
        return null;
    }

    /**
     * Id lookups from here on hand the search to IdUtils.find over the matching list loaded in the
     * constructor.
     */
    public Lookup getRateSet(int id) {
        return IdUtils.find(_rateSets, id);
    }

    public DurationSet getDurationSet(int id) {   return IdUtils.find(_durationSets, id);}

    public Program getProgram(int id) { return IdUtils.find(_programs, id);}

    /**
     * Returns an empty list when the group has no entry in the map. Otherwise it keeps the
     * non-null fields whose range covers serviceDate, judged with DateUtils.between rather than
     * the betweenClosed check used by most dated queries here.
     */
    public List<CodeField> getCodeFields(Lookup codeGroup, LocalDate serviceDate) {
        ArrayList result = new ArrayList();
        if (_codeFields.get(codeGroup) != null) {
            for (CodeField field : _codeFields.get(codeGroup)) {
                if (field != null && DateUtils.between(serviceDate, field.getEffective(), field.getExpires())) {
                    result.add(field);
                }
            }
        }
         return result;
    }

    public List<Lookup> getTxMethods(){
        return _trApproach;
    }

    public Lookup getTxMethod(int id){
        return IdUtils.find(_trApproach, id);
    }

    public List<Lookup> getSkillAreas(){
        return _skillAreas;
    }

    public County getCounty(int id) {
        return IdUtils.find(_counties, id);
    }

    public List<County> getCounties() {
        return _counties;
    }

    public State getState(int id) {
        return IdUtils.find(_states, id);
    }

    public List<State> getStates() {
        return _states;
    }

    public List<CurrentResidence> getCurrentResidences() { return _currentResidences; }

    public CurrentResidence getCurrentResidence(int id) { return IdUtils.find(_currentResidences, id);}

    public List<Disability> getDisabilities() { return _disabilities; }

    public Disability getDisability(int id) { return IdUtils.find(_disabilities, id); }

    public List<DrugFreq> getDrugFreqs() { return _drugFreqs; }

    public DrugFreq getDrugFreq(int id) { return IdUtils.find(_drugFreqs, id); }

    public List<DrugMethod> getDrugMethods() { return _drugMethods; }

    public DrugMethod getDrugMethod(int id) { return IdUtils.find(_drugMethods, id); }

    public List<DrugUsed> getDrugsUsed() { return _drugsUsed; }

    public DrugUsed getDrugUsed(int id) { return IdUtils.find(_drugsUsed, id); }

    public List<EmploymentStatus> getEmploymentStatuses() { return _empStatuses; }

    public EmploymentStatus getEmploymentStatus(int id) { return IdUtils.find(_empStatuses, id); }

    public List<EmploymentType> getEmploymentTypes() { return _empTypes; }

    public EmploymentType getEmploymentType(int id) { return IdUtils.find(_empTypes, id); }

    public List<IncarcerationStatus> getIncarcerationStatuses() { return _incStatuses; }

    public IncarcerationStatus getIncarcerationStatus(int id) { return IdUtils.find(_incStatuses, id); }

    public List<LegalStatus> getLegalStatuses() { return _legalStatuses; }

    public LegalStatus getLegalStatus(int id) { return IdUtils.find(_legalStatuses, id); }

    public List<LevelOfCare> getLevelsOfCare() { return _levelsOfCare; }

    public LevelOfCare getLevelOfCare(int id) { return IdUtils.find(_levelsOfCare, id); }

    public List<LivingSituation> getLivingSituations() { return _livingSituations; }

    public LivingSituation getLivingSituation(int id) { return IdUtils.find(_livingSituations, id); }

    public List<MaritalStatus> getMaritalStatuses() { return _maritalStatuses; }

    public MaritalStatus getMaritalStatus(int id) { return IdUtils.find(_maritalStatuses, id); }

    public List<MilitaryStatus> getMilitaryStatuses() { return _militaryStatuses; }

    public MilitaryStatus getMilitaryStatus(int id) { return IdUtils.find(_militaryStatuses, id); }

    public List<Placement> getPlacements() { return _placements; }

    public Placement getPlacement(int id) { return IdUtils.find(_placements, id); }

    public List<PreferredLanguages> getPreferredLanguages() { return _prefLanguages; }

    public PreferredLanguages getPreferredLanguage(int id) { return IdUtils.find(_prefLanguages, id); }

    public List<Pregnant> getPregnantOpts() { return _pregnantOpts; }

    public Pregnant getPregnant(int id) { return IdUtils.find(_pregnantOpts, id); }

    public List<PresentingProblem> getPresentingProblems() { return _presentingProbs; }

    public PresentingProblem getPresentingProblem(int id) { return IdUtils.find(_presentingProbs, id); }

    public List<ReferralType> getReferralTypes() { return _referralTypes; }

    public ReferralType getReferralType(int id) { return IdUtils.find(_referralTypes, id); }

    public List<ScreenResult> getScreenResults() { return _screenResults; }

    public ScreenResult getScreenResult(int id) { return IdUtils.find(_screenResults, id); }

    public List<ScreenType> getScreenTypes() { return _screenTypes; }

    public ScreenType getScreenType(int id) { return IdUtils.find(_screenTypes, id); }

    public List<ServiceFocus> getServiceFoci() { return _serviceFoci; }

    public ServiceFocus getServiceFocus(int id) { return IdUtils.find(_serviceFoci, id); }


    public List<TransactionType> getTransactionTypes() { return _transTypes; }

    public TransactionType getTransactionType(int id) { return IdUtils.find(_transTypes, id); }


    public Region getRegion(int id) {
        return IdUtils.find(_regions, id);
    }

    public TxService getTxService(int id) { return IdUtils.find(_txService, id); }

    /**
     * Among CodePayor rows for the same Payor object and this code's id whose range covers
     * serviceDate (both ends included), picks the row with the latest effective date and returns
     * its TxService. It returns null when no row qualifies.
     */
    public TxService getTxService(Payor payor, Code code, LocalDate serviceDate){
        LocalDate effective = null;
        TxService TxService = null;
        for (CodePayor codePayor : getCodePayors()) {
            // Both bounds are converted to LocalDate so that compareTo can test them against
            // serviceDate.
            LocalDate payorEffective = new LocalDate(codePayor.getEffective());
            LocalDate payorExpires = new LocalDate(codePayor.getExpires());
            if (payor == codePayor.getPayor() && codePayor.getCode() == code.getId()) {
                // A row is considered only if its effective date is later than the best kept so
                // far, and ties keep the earlier row. Example: rows effective Jan 1 and Mar 1 that
                // both cover Apr 15 yield the Mar 1 row's service. If the Mar 1 row had expired
                // Mar 31, it would be skipped and the Jan 1 row kept.
                if (effective == null || payorEffective.isAfter(effective)) {
                    if (payorExpires.compareTo(serviceDate) >= 0 && payorEffective.compareTo(serviceDate) <= 0) {
                        effective = payorEffective;
                        TxService = getTxService(codePayor.getTxService());
                    }
                }
            }
        }
        return TxService;
    }

    /**
     * Walks the codes linked to the code group, their CodePayor rows, and the approved
     * authorizations. It keeps a match when the authorization has the same payor and code and its
     * date range overlaps the CodePayor range. The loops never break, so the last match in list
     * order decides the result; a null code group, or no match, gives null.
     */
    public TxService getTxService(List <Authorization> authList, Lookup codeGroup){
        TxService TxService = null;
        if(codeGroup != null) {
            for (ACL CCG : getCodeCodeGroup()) {
                if (CCG.getItemB() == codeGroup.getId()) {
                    for (CodePayor codePayor : getCodePayors()) {
                        if (codePayor.getCode() == CCG.getItemA() && codeGroup.getId() == CCG.getItemB()) {
                            for (Authorization auth : authList) {
                                if (auth.getStatus() == Authorization.AuthStatus.APPROVED){
                                // The four betweenClosed tests together detect any overlap of the
                                // two ranges. Example: an authorization from Jan 10 to Feb 10 and
                                // a CodePayor row from Feb 1 to Dec 31 overlap because Feb 10
                                // falls inside the row's range.
                                if (codePayor.getPayor() == auth.getPayor() && codePayor.getCode() == auth.getCode().getId() &&
                                    (DateUtils.betweenClosed(auth.getExpires(), codePayor.getEffective(), codePayor.getExpires()) ||
                                    DateUtils.betweenClosed(auth.getEffective(), codePayor.getEffective(), codePayor.getExpires()) ||
                                    DateUtils.betweenClosed(codePayor.getExpires(), auth.getEffective(), auth.getExpires()) ||
                                    DateUtils.betweenClosed(codePayor.getEffective(), auth.getEffective(), auth.getExpires())
                                        )) {
                                        TxService = getTxService(codePayor.getTxService());
                                }
                            }
                            }
                        }
                    }
                }
            }
        }
        return TxService;
    }

    /**
     * True when any permission row carries this Perm's id in item A and today lies between its
     * effective and expiry dates, both ends included. Rows that have expired or are not yet
     * effective grant nothing.
     */
    public boolean hasPerm(Perm perm) {
        LocalDate today = new LocalDate();
        for (ACL ACL : _permissions) {
            LocalDate effective = ACL.getEffective();
            LocalDate expires = ACL.getExpires();
            if (ACL.getItemA() == perm.getId() && expires.compareTo(today) >= 0 && effective.compareTo(today) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps pay scales whose range covers the date with both ends included, in the order they were
     * loaded.
     */
    public List<Payscale2> getPayscale2s(LocalDate date) {
        List<Payscale2> list = new ArrayList<Payscale2>();
        for (Payscale2 payscale2 : getPayscale2s()) {
            LocalDate effective = payscale2.getEffective();
            LocalDate expires = payscale2.getExpires();
            if (expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0) {
                list.add(payscale2);
            }
        }
        return list;
    }

    /**
     * Collects the codes linked to this program type on the date (betweenClosed). Rows with no
     * program type are skipped, and the HashSet drops duplicate codes by Code equality.
     */
    public Set<Code> findCodes(ProgramType pt, LocalDate date){
        Set<Code> codes = new HashSet <Code>();
        for(CodeProgramType cpt: _codeProgramType){
            if(cpt.getProgramType() != null){
                if(cpt.getProgramType().equals(pt) &&
                   DateUtils.betweenClosed(date, cpt.getEffective(), cpt.getExpires())){
                    codes.add(cpt.getCode());
                }
            }
        }
        return codes;
    }

    /**
     * The mirror query: program types linked to the code on the date. It judges the range with
     * DateUtils.between rather than betweenClosed, and skips rows with no code.
     */
    public Set<ProgramType> findProgramTypes (Code c, LocalDate date){
        Set<ProgramType> pt = new HashSet<ProgramType>();
        for( CodeProgramType cpt : _codeProgramType ){
            if(cpt.getCode() != null){
                if(cpt.getCode().equals(c)&&
                   DateUtils.between(date, cpt.getEffective(), cpt.getExpires())){
                    pt.add(cpt.getProgramType());
                }
            }
        }
        return pt;
    }

    public Payscale2 getPayscale2(int id) { return IdUtils.find(_payscale2s, id); }

    public Lookup getFacilityType(int id) {
        return IdUtils.find(_facilityTypes, id);
    }

    public Lookup getRole(int id) {
        return IdUtils.find(_roles, id);
    }

    public Payor getPayor(int id) {
        return IdUtils.find(_payors, id);
    }

    public Lookup getFeeSchedule(int id) { return IdUtils.find(_feeSchedules, id); }

    public Lookup getCodeGroup(int id) {
        return IdUtils.find(_codeGroups, id);
    }

    /**
     * Linear scan by id; null when no loaded code has it.
     */
    public Code getCode(int id) {
        for (Code code : _codes) {
            if (code.getId() == id) {
                return code;
            }
        }
        return null;
    }

    public AuthBundle getAuthBundle(int id){
        return IdUtils.find(_authBundles, id);
    }

    public ProgramType getProgramType(int id) { return IdUtils.find(_programType, id); }

    public PALevel getPALevel(int id) { return IdUtils.find(_paLevels, id); }

    /**
     * Linear scans by id, like getCode; the service location and patient lookups below follow the
     * same pattern and return null on a miss.
     */
    public Facility getFacility(int id) {
        for (Facility facility : _facilities) {
            if (facility.getId() == id) {
                return facility;
            }
        }
        return null;
    }

    public ServiceLocation getServiceLocation(int id) {
        for (ServiceLocation servicelocation : _servicelocations) {
            if (servicelocation.getId() == id) {
                return servicelocation;
            }
        }
        return null;
    }

    /**
     * Removes only the first chart holding a service with this id. The return right after remove
     * is what stops the for-each from advancing over the modified list, which would throw
     * ConcurrentModificationException.
     */
    public void clearChartByService(int serviceId){
        for (Chart chart: _patCharts){
            for (Service service: chart.getServices()){
                if (service.getId() == serviceId) {
                    _patCharts.remove(chart);
                    return;
                }
            }
        }
    }

    /**
     * An id of 0 is refused with a RuntimeException instead of returning null; getChart(io, int)
     * returns early for 0 so it never reaches this.
     */
    public Patient getPatient(int id) {
        if (id == 0) {
            throw new RuntimeException("Patient ID cannot be 0");
        }
        for (Patient patient : _patients) {
            if (patient.getId() == id) {
                return patient;
            }
        }
        return null;
    }

    public Therapist getTherapist(   int id) {
        for (Therapist therapist : _therapists) {
            if (therapist.getId() == id) {
                return therapist;
            }
        }
        return null;
    }

    public PatientGroup getPatientGroup(int id) {
        for(PatientGroup patientGroup : _patientGroups){
            if (patientGroup.getId()== id) {
                return patientGroup;
            }
        }
        return null;
    }

    public Lookup getCredential(int id) {
        for (Lookup credential : _credentials) {
            if (credential.getId() == id) {
                return credential;
            }
        }
        return null;
    }

    /**
     * Builds a fresh list without every chart of this patient and swaps it in. Anyone still
     * holding the list from an earlier getCharts call keeps the old contents.
     */
    public void clearChart(int id){
        List<Chart> newCharts = new ArrayList<Chart>(_patCharts.size());
        for (Chart pats: _patCharts){
            if(pats.getPatient().getId() != id)
                newCharts.add(pats);
        }
        _patCharts = newCharts;
    }

    /**
     * A null patient returns null without error. The cache scan has no break, so the last cached
     * chart for the patient wins, and cached entries with a null chart or patient are skipped.
     */
    public Chart getChart(MilanIO io, Patient patient,boolean deep) throws Exception {
        Chart result = null;
        if (patient != null) {
            for (Chart chart : getCharts()) {
                if (chart != null && chart.getPatient() != null) {
                    if (chart.getPatient().getId() == patient.getId()) {
                        result = chart;
                    }
                }
            }
            // On a cache miss the chart is loaded from the server only when io is present and
            // online. It then joins the cache and the patient is marked through setHasChart. With
            // io null or offline the call throws, so callers that pass a null io, such as
            // getPANumber, depend on the chart already being cached.
            if (result == null) {
                if (io != null && io.isOnline()) {
                    result = new Chart(this, io.getComm(), patient,deep);
                    getCharts().add(result);
                    patient.setHasChart();
                } else {
                    throw new Exception("Unable to load charts when offline");
                }
            }
        }

        return result;
    }

    /**
     * A patient id of 0 returns null at once, which also keeps getPatient from throwing on 0.
     * Cached charts are checked first, with the first match returned.
     */
    public Chart getChart(MilanIO io, int patId) throws Exception {
        if (patId == 0) {
            return null;
        }
        for (Chart chart : getCharts()) {
            if (chart.getPatient().getId() == patId) {
                return chart;
            }
        }
        // Offline, a cache miss throws before the patient is looked up. Online, an unknown patient
        // id returns null, and a known one loads a deep chart through the overload above.
        if (io != null && io.isOnline()) {
            Patient patient = getPatient(patId);
            if (patient == null) {
                return null;
            }
            return getChart(io, patient,true);
        } else {
            throw new Exception("Unable to load charts when offline");
        }
    }

    /**
     * First looks for a cached chart whose prior-auth list holds this id. Otherwise it asks the
     * server which patient owns the authorization and loads that chart by patient id. Offline with
     * no cached match, it throws.
     */
    public Chart getChartForPriorAuth(MilanIO io, int paId) throws Exception {
        for (Chart chart : getCharts()) {
            if (IdUtils.find(chart.getPAs(), paId) != null) {
                return chart; 
            }
        }
        if (io != null && io.isOnline()) {
            return getChart(io, PAPatientTransaction.get(paId, io.getComm()));
        }
        throw new Exception("Unable to load charts when offline");
    }

    /**
     * A cached chart that already holds the service is returned directly.
     */
    public Chart getChartForService(MilanIO io, int serviceId) throws Exception {
        for (Chart chart : getCharts()) {
            List<Service> services = chart.getServices();
            Service service = IdUtils.find(services, serviceId);
            if (service != null) {
                return chart;
            }
        }
        if (io != null && io.isOnline()) {
            Chart chart = getChart(io, ServicePatientTransaction.get(serviceId, io.getComm()));
            // A chart loaded for the service's patient may not include that service yet. In that
            // case the service is fetched on its own and inserted into the chart's list through
            // IdUtils.insert before the chart is returned.
            if (chart != null && IdUtils.find(chart.getServices(), serviceId) == null) {
                Service service = ServiceTransaction.get(this, chart, serviceId, io.getComm());
                IdUtils.insert(chart.getServices(), service);
            }
            return chart;
        }
        throw new Exception("Unable to load charts when offline");
    }

    /**
     * Sends every cached chart in cache order and concatenates what each send returns into one
     * list.
     */
    public List<Object> sendCharts(MilanIO io) throws Exception {
        List<Object> result = new ArrayList<Object>();
        for (Chart chart : getCharts()) {
            result.addAll(chart.send(this, io));
        }
        return result;
    }

    /**
     * True when a FacilityUser link pairs this facility (A) with the signed-in user (B) and its
     * range covers the date, both ends included.
     */
    public boolean hasFacility(Facility facility, LocalDate date) {
        for (ACL ACL : _facilityUser) {
            LocalDate effective = ACL.getEffective();
            LocalDate expires = ACL.getExpires();
            if (facility.getId() == ACL.getItemA() && ACL.getItemB() == _user.getId() && expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks facilities by the user's access level, ignoring all dates. ALL takes every facility;
     * FACILITY takes those linked to the user; THERAPIST takes those linked to any therapist
     * linked to the user. Any other access level adds nothing. indexOf keeps each facility once,
     * and the result is sorted by Facility's natural order.
     */
    public List<Facility> getUserFacilities() {
        List<Facility> result = new ArrayList<Facility>();
        for (Facility facility : _facilities) {
            if (facility != null) {
                if (_user.getAccess() == User.Access.ALL) {
                    if (result.indexOf(facility) < 0) {
                        result.add(facility);
                    }
                } else if (_user.getAccess() == User.Access.FACILITY) {
                    for (ACL ACL : getFacilityUser()) {
                        if (ACL != null) {
                            if (facility.getId() == ACL.getItemA() && ACL.getItemB() == _user.getId()) {
                                if (result.indexOf(facility) < 0) {
                                    result.add(facility);
                                }
                            }
                        }
                    }
                } else if (_user.getAccess() == User.Access.THERAPIST) {
                    // The THERAPIST case joins two link lists: a TherapistUser row (therapist A,
                    // user B) and a FacilityTherapist row (facility A, therapist B) must share the
                    // therapist id. Example: user 5 linked to therapist 9, and therapist 9 linked
                    // to facility 3, yields facility 3.
                    for (ACL ACL1 : getTherapistUser()) {
                        for (ACL ACL2 : getFacilityThera()) {
                            if (ACL1 != null && ACL2 != null) {
                                if (facility.getId() == ACL2.getItemA() && ACL2.getItemB() == ACL1.getItemA()) {
                                    if (ACL1.getItemB() == _user.getId()) {
                                        if (result.indexOf(facility) < 0) {
                                            result.add(facility);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Unlike getUserFacilities, this applies no access level: every non-null service location is
     * returned once, sorted.
     */
    public List<ServiceLocation> getUserServiceLocations() {
        List<ServiceLocation> result = new ArrayList<ServiceLocation>();
        for (ServiceLocation servicelocation : _servicelocations) {
            if (servicelocation != null) {
                if (result.indexOf(servicelocation) < 0) {
                    result.add(servicelocation);
                }
            }
        }
        if (result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Same access rules as the undated version. In addition, the facility's own range and every
     * link used must cover the date, both ends included; in the THERAPIST case both joined links
     * must be in force.
     */
    public List<Facility> getUserFacilities(LocalDate date) {
        List<Facility> result = new ArrayList<Facility>();
        for (Facility facility : _facilities) {
            if (facility != null) {
                LocalDate effective = facility.getEffective();
                LocalDate expires = facility.getExpires();
                if (facility != null) {
                    if (expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0) {
                        if (_user.getAccess() == User.Access.ALL) {
                            if (result.indexOf(facility) < 0) {
                                result.add(facility);
                            }
                        } else if (_user.getAccess() == User.Access.FACILITY) {
                            for (ACL ACL : getFacilityUser()) {
                                if (ACL != null) {
                                    LocalDate aEffective = ACL.getEffective();
                                    LocalDate aExpires = ACL.getExpires();
                                    if (facility.getId() == ACL.getItemA() && ACL.getItemB() == _user.getId()) {
                                        if (result.indexOf(facility) < 0 && aExpires.compareTo(date) >= 0 && aEffective.compareTo(date) <= 0) {
                                            result.add(facility);
                                        }
                                    }
                                }
                            }
                        } else if (_user.getAccess() == User.Access.THERAPIST) {
                            for (ACL ACL1 : getTherapistUser()) {
                                for (ACL ACL2 : getFacilityThera()) {
                                    if (ACL1 != null && ACL2 != null) {
                                        LocalDate a1Effective = ACL1.getEffective();
                                        LocalDate a1Expires = ACL1.getExpires();
                                        LocalDate a2Effective = ACL2.getEffective();
                                        LocalDate a2Expires = ACL2.getExpires();
                                        if (facility.getId() == ACL2.getItemA() && ACL2.getItemB() == ACL1.getItemA()) {
                                            if (ACL1.getItemB() == _user.getId()) {
                                                if (result.indexOf(facility) < 0 && a2Expires.compareTo(date) >= 0 && a2Effective.compareTo(date) <= 0 && a1Expires.compareTo(date) >= 0 && a1Effective.compareTo(date) <= 0) {
                                                    result.add(facility);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Filters only by each service location's own date range; no access level or link rows are
     * consulted.
     */
    public List<ServiceLocation> getUserServiceLocations(LocalDate date) {
        List<ServiceLocation> result = new ArrayList<ServiceLocation>();
        for (ServiceLocation servicelocation : _servicelocations) {
            if (servicelocation != null) {
                LocalDate effective = servicelocation.getEffective();
                LocalDate expires = servicelocation.getExpires();
                if (expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0) {
                    if (result.indexOf(servicelocation) < 0) {
                        result.add(servicelocation);
                    }
                }
            }
        }
        if (result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * True when a TherapistUser link pairs this therapist (A) with the signed-in user (B) and is
     * in force on the date, both ends included.
     */
    public boolean hasTherapist(Therapist therapist, LocalDate date) {
        for (ACL ACL : _therapistUser) {
            LocalDate effective = ACL.getEffective();
            LocalDate expires = ACL.getExpires();
            if (therapist.getId() == ACL.getItemA() && ACL.getItemB() == _user.getId() && expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of getUserFacilities for therapists. ALL takes every therapist, THERAPIST takes those
     * linked directly to the user, and FACILITY goes through the user's facilities.
     */
    public List<Therapist> getUserTherapists() {
        List<Therapist> result = new ArrayList<Therapist>();
        for (Therapist therapist : _therapists) {
            if (therapist != null) {
                if (_user.getAccess() == User.Access.ALL) {
                    if (result.indexOf(therapist) < 0) {
                        result.add(therapist);
                    }
                } else if (_user.getAccess() == User.Access.FACILITY) {
                    // The FACILITY case joins a FacilityUser row (facility A, user B) with a
                    // FacilityTherapist row (facility A, therapist B) that share the facility id.
                    // Example: user 5 at facility 3, and therapist 9 at facility 3, yields
                    // therapist 9.
                    for (ACL ACL1 : getFacilityUser()) {
                        for (ACL ACL2 : getFacilityThera()) {
                            if (ACL1 != null && ACL2 != null) {
                                if (therapist.getId() == ACL2.getItemB() && ACL2.getItemA() == ACL1.getItemA()) {
                                    if (ACL1.getItemB() == _user.getId()) {
                                        if (result.indexOf(therapist) < 0) {
                                            result.add(therapist);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (_user.getAccess() == User.Access.THERAPIST) {
                    for (ACL ACL : getTherapistUser()) {
                        if (ACL != null) {
                            if (therapist.getId() == ACL.getItemA() && ACL.getItemB() == _user.getId()) {
                                if (result.indexOf(therapist) < 0) {
                                    result.add(therapist);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * The dated variant requires the therapist's own range and every link used to cover the date,
     * with both ends included.
     */
    public List<Therapist> getUserTherapists(LocalDate date) {
        List<Therapist> result = new ArrayList<Therapist>();
        for (Therapist therapist : _therapists) {
            LocalDate effective = therapist.getEffective();
            LocalDate expires = therapist.getExpires();
            if (therapist != null) {
                if (date.compareTo(effective) >= 0 && date.compareTo(expires) <= 0) {
                    if (_user.getAccess() == User.Access.ALL) {
                        if (result.indexOf(therapist) < 0) {
                            result.add(therapist);
                        }
                    } else if (_user.getAccess() == User.Access.FACILITY) {
                        for (ACL ACL1 : getFacilityUser()) {
                            LocalDate a1Effective = ACL1.getEffective();
                            LocalDate a1Expires = ACL1.getExpires();
                            for (ACL ACL2 : getFacilityThera()) {
                                LocalDate a2Effective = ACL2.getEffective();
                                LocalDate a2Expires = ACL2.getExpires();
                                if (ACL1 != null && ACL2 != null) {
                                    if (therapist.getId() == ACL2.getItemB() && ACL2.getItemA() == ACL1.getItemA()) {
                                        if (ACL1.getItemB() == _user.getId()) {
                                            if (result.indexOf(therapist) < 0 && date.compareTo(a1Effective) >= 0 && date.compareTo(a1Expires) <= 0 && date.compareTo(a2Effective) >= 0 && date.compareTo(a2Expires) <= 0) {
                                                result.add(therapist);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (_user.getAccess() == User.Access.THERAPIST) {
                        for (ACL ACL : getTherapistUser()) {
                            LocalDate aEffective = ACL.getEffective();
                            LocalDate aExpires = ACL.getExpires();
                            if (ACL != null) {
                                if (therapist.getId() == ACL.getItemA() && ACL.getItemB() == _user.getId()) {
                                    if (result.indexOf(therapist) < 0 && date.compareTo(aEffective) >= 0 && date.compareTo(aExpires) <= 0) {
                                        result.add(therapist);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Facilities linked to the patient through FacilityPatient rows (facility A, patient B). Both
     * the link and the facility must be in force on the date. Links to facilities not loaded in
     * this session are skipped, each facility appears once, and the list is sorted even when
     * empty.
     */
    public List<Facility> getPatientFacilities(int patientId, LocalDate date) {
        List<Facility> result = new ArrayList<Facility>();
        for (ACL ACL : _facilityPatient) {
            LocalDate effective = ACL.getEffective();
            LocalDate expires = ACL.getExpires();
            if (ACL.getItemB() == patientId && date.compareTo(effective) >= 0 && date.compareTo(expires) <= 0) {
                Facility facility = getFacility(ACL.getItemA());
                if (facility == null) {
                    continue;
                }
                LocalDate fEffective = facility.getEffective();
                LocalDate fExpires = facility.getExpires();
                if (facility != null) {
                    if (result.indexOf(facility) < 0 && date.compareTo(fEffective) >= 0 && date.compareTo(fExpires) <= 0) {
                        result.add(facility);
                    }
                }
            }
        }
        Collections.sort(result);
        return result;
    }
    /**
     * Same rules as getPatientFacilities, using ServiceLocationPatient links and the service
     * locations' own date ranges.
     */
    public List<ServiceLocation> getPatientServiceLocations(int patientId, LocalDate date) {
        List<ServiceLocation> result = new ArrayList<ServiceLocation>();
        for (ACL ACL : _serviceLocationPatient) {
            LocalDate effective = ACL.getEffective();
            LocalDate expires = ACL.getExpires();
            if (ACL.getItemB() == patientId && date.compareTo(effective) >= 0 && date.compareTo(expires) <= 0) {
                ServiceLocation serviceLocation = getServiceLocation(ACL.getItemA());
                if (serviceLocation == null) {
                    continue;
                }
                LocalDate fEffective = serviceLocation.getEffective();
                LocalDate fExpires = serviceLocation.getExpires();
                if (serviceLocation != null) {
                    if (result.indexOf(serviceLocation) < 0 && date.compareTo(fEffective) >= 0 && date.compareTo(fExpires) <= 0) {
                        result.add(serviceLocation);
                    }
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Ids of zero or below, or patients with no entry in the map, give an empty list. Otherwise it
     * keeps distinct non-null therapists whose assignment covers the date, both ends included.
     */
    public List<Therapist> getPatientTherapists(int patientId, LocalDate date) {
        List<Therapist> result = new ArrayList<Therapist>();
        if (patientId > 0 && _patientTherapist.get(patientId)!=null) {
            for (PatientTherapist thera : _patientTherapist.get(patientId)) {
                if (DateUtils.betweenClosed(date, thera.getEffective(), thera.getExpires())) {
                    Therapist therapist = thera.getTherapist();
                    if (therapist != null && result.indexOf(therapist) < 0) {
                        result.add(therapist);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Replaces the whole address list for the patient in the shared map; the next line's getter
     * returns it as stored.
     */
    public void setPatientAddresses(int patId, List<Address> addrs) {
        _patientAddress.put(patId, addrs);
    }

    public List<Address> getPatientAddresses(int patId) {
        return _patientAddress.get(patId);
    }

    /**
     * Replaces the patient's whole program list, which getPatientPrograms then filters by date.
     */
    public void setPatientPrograms(int patId, List<PatientProgram> patProgs){
        _patientProgram.put(patId, patProgs);
    }

    public void setClientSetting(List<ClientSetting> settings) {
        _clientSettings = settings;
    }

    /**
     * Keeps programs whose assignment covers the date, both ends included. Unlike the therapist
     * query it neither removes duplicates nor skips null programs.
     */
    public List<Program> getPatientPrograms(int patientId, LocalDate date) {
        List<Program> result = new ArrayList<Program>();
        if (patientId > 0 && _patientProgram.get(patientId)!=null) {
            for (PatientProgram prog : _patientProgram.get(patientId)) {
                if (DateUtils.betweenClosed(date, prog.getEffective(), prog.getExpires())) {
                    Program program = prog.getProgram();
                    result.add(program);
                }
            }
        }
        return result;
    }


    /**
     * Code groups that contain at least one code linked to them today, judged by CodeCodeGroup
     * rows (code A, group B) with both ends included. The result follows the order of the code
     * group list.
     */
    public List<Lookup> getCurrentCodeGroups() {
        LocalDate today = new LocalDate();
        List<Lookup> result = new ArrayList<Lookup>();
        for (Lookup codeGroup : _codeGroups) {
            boolean found = false;
            for (ACL ACL : _codeCodeGroup) {
                LocalDate effective = ACL.getEffective();
                LocalDate expires = ACL.getExpires();
                if (ACL.getItemB() == codeGroup.getId() && expires.compareTo(today) >= 0 && effective.compareTo(today) <= 0) {
                    found = true;
                }
            }
            if (found) {
                result.add(codeGroup);
            }
        }
        return result;
    }

    /**
     * For each CodeGroupTherapist link (group A, therapist B) in force on the date, keeps the
     * group if it has at least one code linked on that date and is not already in the result.
     * Groups that getCodeGroup cannot find are skipped.
     */
    public List<Lookup> getTherapistCodeGroups(int therapistId, LocalDate date) {
        List<Lookup> result = new ArrayList<Lookup>();
        for (ACL ACL : _codeGroupTherapist) {
            LocalDate effective = ACL.getEffective();
            LocalDate expires = ACL.getExpires();
            if (ACL.getItemB() == therapistId && expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0) {
                boolean found = false;
                for (ACL ACL1 : _codeCodeGroup) {
                    LocalDate aEffective = ACL1.getEffective();
                    LocalDate aExpires = ACL1.getExpires();
                    if (ACL1.getItemB() == ACL.getItemA() && aExpires.compareTo(date) >= 0 && aEffective.compareTo(date) <= 0) {
                        found = true;
                    }
                }
                // This clears found when the group was already added, which is how duplicates are
                // kept out.
                for (Lookup lookup : result) {
                    if (lookup.getId()== ACL.getItemA()) {
                        found = false;
                    }
                }
                if (found && getCodeGroup(ACL.getItemA())!=null) {
                    result.add(getCodeGroup(ACL.getItemA()));
                }
            }
        }
        return result;
    }

    /**
     * Facilities linked to the therapist today through FacilityTherapist rows. The raw list has no
     * de-duplication or sorting, and holds null wherever a linked facility is not loaded.
     */
    public List getTherapistFacilities(int therapistId) {
        LocalDate date = new LocalDate();
        List result = new ArrayList();
        for (ACL ACL : _facilityTherapist) {
            LocalDate effective = ACL.getEffective();
            LocalDate expires = ACL.getExpires();
            if (ACL.getItemB() == therapistId && expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0) {
                result.add(getFacility(ACL.getItemA()));
            }
        }
        return result;
    }

    /**
     * True when a CodeGroupTherapist row has item A equal to codeId and item B equal to
     * therapistId and is in force on the date by DateUtils.between.
     */
    public boolean hasCodeGroup(int therapistId, int codeId, LocalDate date) {
        for (ACL ACL : _codeGroupTherapist) {
            if ((ACL.getItemA()) == codeId && ACL.getItemB() == therapistId && DateUtils.between(date, ACL.getEffective(), ACL.getExpires())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only that a FacilityTherapist row pairs the two ids; dates are not considered.
     */
    public boolean hasFacilityThera(int therapistId, int facilityId) {
        for (ACL ACL : _facilityTherapist) {
            if (ACL.getItemA() == facilityId && ACL.getItemB() == therapistId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes a null io, so only cached charts can answer. A patient whose chart is not cached
     * makes getChart throw the offline message, and a patient id of 0 yields the chart-loading
     * exception thrown here.
     */
    public String getPANumber(int patientId, Payor payor, LocalDate serviceDate, Code code) throws Exception {
        Chart chart = getChart(null, patientId);
        if (chart == null) {
            throw new Exception("There was a problem loading the chart");
        }
        return chart.getPANumber(payor, serviceDate, code);
    }

    /**
     * Same test as getAuthBundles(payor, date), bundle ids 1 and 2 excluded, but the range is
     * judged with DateUtils.between instead of betweenClosed.
     */
    public boolean hasAuthBundle(Payor payor, LocalDate date) {
        for (AuthBundle authBundle: _authBundles) {
            if (authBundle.getId() > 2 && authBundle.getPayor() == payor && DateUtils.between(date, authBundle.getEffective(), authBundle.getExpires())) {
                return true;
            }
        }
        return false;
    }

    /**
     * setNum 0 accepts any set number; any other value must match exactly. The loop has no break,
     * so among matching rows the last one in list order is returned, not the highest priority.
     */
    public TherapistPayorSet getTherapistPayorSet(Therapist therapist, Payor payor, LocalDate date, int setNum) {
        TherapistPayorSet result = null;
        for (TherapistPayorSet payorSet : _therapistPayorSet) {
            if (payorSet.getTherapist() == therapist.getId() && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires()) && (setNum == 0 || payorSet.getSet() == setNum) && payorSet.getPayor() == payor) {
                result = payorSet;
            }
        }
        return result;
    }


    /**
     * Returns only the therapist's rows in its highest set number, found through getMaxTPS. A null
     * therapist, or one with no rows, gives an empty list.
     */
    public List<TherapistPayorSet> getTherapistPayorSets(Therapist therapist) {
        int max = getMaxTPS(therapist);
        List<TherapistPayorSet> result = new ArrayList<TherapistPayorSet>();
        for (TherapistPayorSet payorSet : _therapistPayorSet) {
            if (therapist != null) {
                if (payorSet.getTherapist() == therapist.getId() && payorSet.getSet() == max) {
                    result.add(payorSet);
                }
            }
        }
        return result;
    }

    public FacilityPayorSet getFacilityPayorSet(Facility facility, Payor payor, LocalDate date) {
        // Shorthand for the newest set; the 0 passed here is replaced by the facility's highest
        // set number below.
        return getFacilityPayorSet(facility, payor, date, 0);
    }

    public ServiceLocationPayorSet getSLPS(ServiceLocation servicelocation, LocalDate date) {
        return getSLPS(servicelocation, date, 0);
    }

    /**
     * Among rows for this facility and Payor object that cover the date, both ends included, in
     * the chosen set, returns the one with the highest priority.
     */
    public FacilityPayorSet getFacilityPayorSet(Facility facility, Payor payor, LocalDate date, int setNum) {
        FacilityPayorSet result = null;
        // A set number below 1 means the newest set: it becomes the facility's highest set number.
        // If the facility has no rows, that is 0, which accepts any set but finds nothing anyway.
        if (setNum < 1) {
            setNum = getMaxFPS(facility);
        }
        for (FacilityPayorSet payorSet : _facilityPayorSet) {
            if (facility != null) {
                if (payorSet.getFacility() == facility.getId() && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires()) && (setNum == 0 || payorSet.getSet() == setNum) && payorSet.getPayor() == payor) {
                    // Strictly greater priority replaces the kept row, so ties keep the earlier
                    // one. Example: priorities 1, 3 and 3 in that order return the first row with
                    // 3.
                    if (result == null || payorSet.getPriority() > result.getPriority()) {
                        result = payorSet;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same set selection as the facility version, but there is no payor filter and no priority:
     * the first row in list order that covers the date is returned.
     */
    public ServiceLocationPayorSet getSLPS(ServiceLocation servicelocation, LocalDate date, int setNum) {
        ServiceLocationPayorSet result = null;
        if (setNum < 1) {
            setNum = getMaxSLPS(servicelocation);
        }
        for (ServiceLocationPayorSet payorSet : _serviceLocationPayorSet) {
            if (servicelocation != null) {
                if (payorSet.getServiceLocation() == servicelocation.getId() && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires()) && (setNum == 0 || payorSet.getSet() == setNum)) {
                    if (result == null) {
                        result = payorSet;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Every row of the facility's newest set, whatever its dates; a null facility gives an empty
     * list.
     */
    public List<FacilityPayorSet> getFacilityPayorSets(Facility facility) {
        int max = getMaxFPS(facility);
        List<FacilityPayorSet> result = new ArrayList<FacilityPayorSet>();
        for (FacilityPayorSet payorSet : _facilityPayorSet) {
            if (facility != null) {
                if (payorSet.getFacility() == facility.getId() && payorSet.getSet() == max) {
                    result.add(payorSet);
                }
            }
        }
        return result;
    }

    /**
     * Every row of the service location's newest set, whatever its dates.
     */
    public List<ServiceLocationPayorSet> getSLPSs(ServiceLocation servicelocation) {
        int max = getMaxSLPS(servicelocation);
        List<ServiceLocationPayorSet> result = new ArrayList<ServiceLocationPayorSet>();
        for (ServiceLocationPayorSet payorSet : _serviceLocationPayorSet) {
            if (servicelocation != null) {
                if (payorSet.getServiceLocation() == servicelocation.getId() && payorSet.getSet() == max) {
                    result.add(payorSet);
                }
            }
        }
        return result;
    }

    /**
     * Every row of the patient's newest set, whatever its dates; hasBillType filters this list by
     * date.
     */
    public List<PatientPayorSet> getPatientPayorSets(Patient patient) {
        int max = getMaxPPS(patient);
        List<PatientPayorSet> result = new ArrayList<PatientPayorSet>();
        for (PatientPayorSet payorSet : _patientPayorSet) {
            if (patient != null) {
                if (payorSet.getPatient() == patient.getId() && payorSet.getSet() == max) {
                    result.add(payorSet);
                }
            }
        }
        return result;
    }

    // Returns the highest-priority entry for the patient and payor in a given set.
    public PatientPayorSet getPatientPayorSet(Patient patient, Payor payor, LocalDate date, int setNum) {
        // Unlike the facility version, setNum is used as given, so 0 matches only rows stored with
        // set number 0. Ties in priority keep the earlier row.
        PatientPayorSet result = null;
        for (PatientPayorSet payorSet : _patientPayorSet) {
            if (payorSet.getPatient() == patient.getId() && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires()) && payorSet.getSet() == setNum && payorSet.getPayor() == payor) {
                if (result == null || payorSet.getPriority() > result.getPriority()) {
                    result = payorSet;
                }
            }
        }
        return result;
    }

    // Returns the primary payor for the patient for a given date, for the most recent set
    public PatientPayorSet getPrimaryPayorSet(Patient patient, LocalDate date) {
        // The newest set is found with getMaxPPS. Among its rows covering the date, the highest
        // priority wins, and ties keep the earlier row.
        PatientPayorSet result = null;
        int max = getMaxPPS(patient);
        for (PatientPayorSet payorSet : _patientPayorSet) {
            if (payorSet.getPatient() == patient.getId() && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires()) && payorSet.getSet() == max) {
                if (result == null || payorSet.getPriority() > result.getPriority()) {
                    result = payorSet;
                }
            }
        }
        return result;
    }

    // Returns the primary payor for the patient given the most recent set
    public PatientPayorSet getPrimaryPayorSet(Patient patient) {
        // Same selection as the dated version with no date filter, so rows that have expired or
        // are not yet effective can be returned.
        PatientPayorSet result = null;
        int max = getMaxPPS(patient);
        for (PatientPayorSet payorSet : _patientPayorSet) {
            if (payorSet.getPatient() == patient.getId() && payorSet.getSet() == max) {
                if (result == null || payorSet.getPriority() > result.getPriority()) {
                    result = payorSet;
                }
            }
        }
        return result;
    }

    /**
     * Collects payor ids from the patient's newest-set rows covering the date, which removes
     * duplicates, then maps each id back through getPayor and sorts the result.
     */
    public List<Payor> getPatientPayors(Patient patient, LocalDate date) {
        Set<Integer> idList = new HashSet<Integer>();
        int max = getMaxPPS(patient);
        for (PatientPayorSet payorSet : getPatientPayorSets()) {
            if (payorSet.getPatient() == patient.getId() && payorSet.getSet() == max && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires())) {
                idList.add(payorSet.getPayor().getId());
            }
        }
        List<Payor> result = new ArrayList<Payor>((idList.size()));
        for (Integer id : idList) {
            result.add(getPayor(id));
        }
        if (result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * With a facility, keeps only payors present in both the facility's and the patient's newest
     * sets on the date. Every payor in payorList is then added regardless. Example: facility
     * payors {1,2}, patient payors {2,3} and payorList [4] give payors 2 and 4.
     */
    public List<Payor> getPatientPayors(Facility facility, Patient patient, List<Payor> payorList, LocalDate date) {
        Set<Integer> idList = new HashSet<Integer>();
        Set<Integer> idList2 = new HashSet<Integer>();
        if (facility != null) {
            int maxFPS = getMaxFPS(facility);
            int maxPPS = getMaxPPS(patient);
            for (FacilityPayorSet payorSet : getFacilityPayorSets()) {
                if (payorSet.getFacility() == facility.getId() && payorSet.getSet() == maxFPS && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires())) {
                    idList.add(payorSet.getPayor().getId());
                }
            }
            for (PatientPayorSet payorSet : getPatientPayorSets()) {
                if (payorSet.getPatient() == patient.getId() && payorSet.getSet() == maxPPS && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires())) {
                    idList2.add(payorSet.getPayor().getId());
                }
            }
            // retainAll turns the facility's id set into the intersection with the patient's, so a
            // payor appears only when both sides accept it.
            idList.retainAll(idList2);
        }
        // Without a facility the intersection step is skipped, so the result is just the payors
        // from payorList, or empty when it is null.
        if(payorList != null){
            for(Payor payor :  payorList){
                idList.add(payor.getId());
            }
        }
        List<Payor> result = new ArrayList<Payor>(idList.size());
        for (Integer id : idList) {
            result.add(getPayor(id));
        }
        if (result.size() > 0) {
            Collections.sort(result);
        }
        return result;
    }

    /**
     * False when the list was never built or holds nothing.
     */
    public boolean hasUnreadNotice() {
    if(_unreadNotices != null){
        if(_unreadNotices.size() > 0)
            return true;
        else
            return false;
    }
    else
        return false;
    }

    public List<Notice> getUnreadNotices() {
        return _unreadNotices;
    }

    /**
     * True when any notice has a lock time and the current moment falls between that time and the
     * notice's expiry by DateUtils.between. The loop checks every notice instead of stopping at
     * the first.
     */
    public boolean isLocked() {
        boolean result = false;
        for (Notice notice : _notices) {
            if (notice.getLocked()!=null && DateUtils.between(new DateTime(), notice.getLocked(), notice.getExpires())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only the patient's newest payor set is searched, and each row must cover the date, both ends
     * included.
     */
    public boolean hasBillType(Patient patient, LocalDate date, Payor.BillType billType) {
        for (PatientPayorSet payorSet: getPatientPayorSets(patient)) {
            if (payorSet.getPayor().getBillType() == billType && DateUtils.betweenClosed(date, payorSet.getEffective(), payorSet.getExpires())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the code groups reachable from CodePayor rows for this treatment service that cover
     * serviceDate and whose payor is this Payor object or a NOPAY payor. Each linked code must
     * exist, be valid by age for the dates, and be billable to this payor or flagged NOBILL. The
     * map keyed by group id removes duplicates, and the returned order is whatever HashMap gives.
     */
    public List<Lookup> getCodeGroups(int txServiceId, Payor payor, LocalDate serviceDate, LocalDate busDate, boolean preAuth) {
        HashMap<Integer, Lookup> idMap = new HashMap<Integer, Lookup>();
        for (CodePayor codePayor : _codePayor) {
            if ((codePayor.getPayor().getBillType() == Payor.BillType.NOPAY || codePayor.getPayor() == payor) && codePayor.getTxService() == txServiceId && DateUtils.betweenClosed(serviceDate, codePayor.getEffective(), codePayor.getExpires())) {
                for (ACL CCG : _codeCodeGroup) {
                    if (CCG.getItemA() == codePayor.getCode() && DateUtils.betweenClosed(serviceDate, CCG.getEffective(), CCG.getExpires())) {
                        Code code = getCode(CCG.getItemA());
                        // For any service other than id 1, the PREAUTH flag must match the
                        // request. Example: preAuth=false with a PREAUTH code excludes it, while
                        // preAuth=true admits only PREAUTH codes. A NOPAY row whose code is not
                        // NOBILL also fails, because its payor differs from the one asked for.
                        if (code != null && ((codePayor.getPayor() == payor || code.getFlag(Code.Flags.NOBILL)) && code.ageValid(serviceDate, busDate) && (txServiceId == 1 || (preAuth && code.getFlag(Code.Flags.PREAUTH)) || (!preAuth && !code.getFlag(Code.Flags.PREAUTH))))) {
                            idMap.put(new Integer(CCG.getItemB()), getCodeGroup(CCG.getItemB()));
                        }
                    }
                }
            }
        }
        return new ArrayList(idMap.values());
    }

    /**
     * Same joins as the service-based variant, starting from one code instead of a treatment
     * service id.
     */
    public List<Lookup> getCodeGroups(Code code, Payor payor, LocalDate serviceDate, LocalDate busDate, boolean preAuth) {
        HashMap<Integer, Lookup> idMap = new HashMap<Integer, Lookup>();
        for (CodePayor codePayor : _codePayor) {
            if ((codePayor.getPayor().getBillType() == Payor.BillType.NOPAY || codePayor.getPayor() == payor) && codePayor.getCode() == code.getId() && DateUtils.betweenClosed(serviceDate, codePayor.getEffective(), codePayor.getExpires())) {
                for (ACL CCG : _codeCodeGroup) {
                    if (CCG.getItemA() == codePayor.getCode() && DateUtils.betweenClosed(serviceDate, CCG.getEffective(), CCG.getExpires())) {
                        Code codeCode = getCode(CCG.getItemA());
                        // The pre-auth rule differs from the variant above. preAuth=true accepts
                        // codes with or without the PREAUTH flag, while preAuth=false accepts only
                        // codes without it.
                        if (codeCode != null && codeCode.ageValid(serviceDate, busDate) && ((codePayor.getPayor() == payor || codeCode.getFlag(Code.Flags.NOBILL)) && ((preAuth && codeCode.getFlag(Code.Flags.PREAUTH)) || !codeCode.getFlag(Code.Flags.PREAUTH)))) {
                            idMap.put(new Integer(CCG.getItemB()), getCodeGroup(CCG.getItemB()));
                        }
                    }
                }
            }
        }
        return new ArrayList(idMap.values());
    }

    /**
     * Finds the code's group through getCodeGroup, then returns the last ClientCodeGroup whose
     * group equals it, or null.
     */
    public ClientCodeGroup getCCGByCode(Code code, Payor payor, LocalDate date) {
        ClientCodeGroup result = null;
        Lookup codeGroup = getCodeGroup(code, payor, date);
        if (codeGroup == null) return result;
        for (ClientCodeGroup clientCodeGroup: _clientCodeGroups) {
            if (clientCodeGroup.getCodeGroup().equals(codeGroup)) {
                result = clientCodeGroup;
            }
        }
        return result;
    }

    /**
     * Returns the first group found in list order: the first qualifying CodePayor row (this payor,
     * or a NOPAY-billed one, for this code and covering the date), then the first CodeCodeGroup
     * link from that code in force on the date. Both ranges include their end dates.
     */
    public Lookup getCodeGroup(Code code, Payor payor, LocalDate serviceDate) {
        for (CodePayor codePayor : _codePayor) {
            if ((codePayor.getPayor().getBillType() == Payor.BillType.NOPAY || codePayor.getPayor() == payor) && codePayor.getCode() == code.getId() && DateUtils.betweenClosed(serviceDate, codePayor.getEffective(), codePayor.getExpires())) {
                for (ACL CCG : _codeCodeGroup) {
                    if (CCG.getItemA() == codePayor.getCode() && DateUtils.betweenClosed(serviceDate, CCG.getEffective(), CCG.getExpires())) {
                        return getCodeGroup(CCG.getItemB());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches CodePayor rows on code id, Payor object and a rate set id equal to the facility
     * payor set's, within their date range. Rows without a rate set are skipped, and the last
     * qualifying row in list order is returned.
     */
    public CodePayor getCodePayor(FacilityPayorSet facilityPayorSet, Code code, Payor payor, LocalDate serviceDate){
        CodePayor codePayor1 = null;
        for (CodePayor codePayor : _codePayor) {
            if (codePayor.getCode() == code.getId() && codePayor.getPayor() == payor && codePayor.getRateSet()!=null && facilityPayorSet.getRateSet()!=null && codePayor.getRateSet().getId() == facilityPayorSet.getRateSet().getId()  && DateUtils.betweenClosed(serviceDate, codePayor.getEffective(), codePayor.getExpires())) {
                codePayor1 = codePayor;
            }
        }
        return codePayor1;
    }

    /**
     * Any null argument gives null. Otherwise it uses only facility rows from the newest set for
     * this payor covering the date, and matches CodePayor rows to them by rate set id. The last
     * match found across all of them is returned.
     */
    public CodePayor getCodePayor(Facility facility, Payor payor, Code code, LocalDate serviceDate) {
        CodePayor result = null;
        if (facility == null || payor == null || code == null || serviceDate == null) {
            return result;
        }
        int max = getMaxFPS(facility);
        for (FacilityPayorSet payorSet : _facilityPayorSet) {
            if (payorSet.getFacility() == facility.getId() && payorSet.getSet() == max && payorSet.getPayor() == payor && DateUtils.betweenClosed(serviceDate, payorSet.getEffective(), payorSet.getExpires())) {
                for (CodePayor codePayor : _codePayor) {
                    if (codePayor.getCode() == code.getId() && codePayor.getPayor() == payor && codePayor.getRateSet()!=null && payorSet.getRateSet()!=null && codePayor.getRateSet().getId() == payorSet.getRateSet().getId()  && DateUtils.betweenClosed(serviceDate, codePayor.getEffective(), codePayor.getExpires())) {
                        result = codePayor;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the same candidate list as billing, without error rows, and takes the first entry after
     * sorting. Any exception, including an uncached chart while looking up PA numbers, is
     * swallowed and yields null.
     */
    public CodePayor getCodePayor(Facility facility, Patient patient, Lookup codeGroup, LocalDate serviceDate) {
        CodePayor result = null;
        try {
            List<PrintService.PayorItem> list = getPayorItems(facility, patient, codeGroup, serviceDate, false);
            if (list.size() > 0) {
                result = list.get(0).getCodePayor(); // Just need to grab the first one
            }
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Prefers the first sorted candidate from getPayorItems and falls back to the undated rule
     * below. getPayorItems returns an empty list without throwing only when an argument is null,
     * so in practice the fallback runs on those nulls or on any exception.
     */
    public Code getPrimaryCode(Facility facility, Patient patient, Lookup codeGroup, LocalDate serviceDate) {
        Code result = null;
        try {
            List<PrintService.PayorItem> list = getPayorItems(facility, patient, codeGroup, serviceDate, false);
            if (list.size() > 0) {
                result = list.get(0).getCode(); // Just need to grab the first one
            } else {
                result = getPrimaryCode(facility, patient, codeGroup);
            }
        }
        catch (Exception e) {
            result = getPrimaryCode(facility, patient, codeGroup);
        }
        return result;
    }

    /**
     * Picks a code by priority without looking at any dates. The patient's newest-set payors are
     * joined to the facility's newest-set payors by Payor object, then to codes in the group whose
     * CodePayor rate set matches the facility row's.
     */
    public Code getPrimaryCode(Facility facility, Patient patient, Lookup codeGroup) {
        Code result = null;
        if (facility == null || patient == null || codeGroup == null) {
            return result;
        }
        int patPriority = 1;
        int facPriority = 1;
        int maxFPS = getMaxFPS(facility);
        int maxPPS = getMaxPPS(patient);
        // For each of the patient's payor mapping entries,
        for (PatientPayorSet patPayor : _patientPayorSet) {
            if (patPayor.getPatient() == patient.getId() && patPayor.getSet() == maxPPS) {
                // For each of the facility's payor mapping entries,
                for (FacilityPayorSet facPayor : _facilityPayorSet) {
                    // If the payor is accepted,
                    if (facPayor.getFacility() == facility.getId() && facPayor.getSet() == maxFPS && facPayor.getPayor() == patPayor.getPayor()) {
                        // For each code associated with the code group,
                        for (ACL CCG : _codeCodeGroup) {
                            if (CCG.getItemB() == codeGroup.getId()) {
                                // Check to see if it matches any of the code-payor rate set mappings.
                                for (CodePayor codePayor : _codePayor) {
                                    if (codePayor.getCode() == CCG.getItemA() && codePayor.getRateSet()!=null && facPayor.getRateSet()!=null &&  codePayor.getRateSet().getId() == facPayor.getRateSet().getId()) {
                                        // The higher a payor is placed in the set, the more preference it has.
                                        if (facPayor.getPriority() >= facPriority || patPayor.getPriority() >= patPriority) {
                                            // The running maxima start at 1, and a candidate
                                            // passes when either of its priorities reaches the
                                            // running maximum on its side. Example: after a pair
                                            // with facility priority 2 and patient priority 3, a
                                            // later pair with 1 and 2 is rejected, while one with
                                            // 1 and 3 passes and replaces the result.
                                            if (facPayor.getPriority() >= facPriority) {
                                                facPriority = facPayor.getPriority();
                                            }
                                            if (patPayor.getPriority() >= patPriority) {
                                                patPriority = patPayor.getPriority();
                                            }
                                            result = getCode(codePayor.getCode());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same joins and priority gate as the undated getPrimaryCode. Here both the patient payor row
     * and the CodePayor row must cover serviceDate, and every code that passes the gate is
     * collected into a set instead of only the last one.
     */
    public Set<Code> getCodes(Facility facility, Patient patient, Lookup codeGroup, LocalDate serviceDate) {
        Set<Code> result = new HashSet<Code>(2);
        if (facility == null || patient == null || codeGroup == null) {
            return result;
        }
        int patPriority = 1;
        int facPriority = 1;
        int maxFPS = getMaxFPS(facility);
        int maxPPS = getMaxPPS(patient);
        // For each of the patient's payor mapping entries,
        for (PatientPayorSet patPayor : _patientPayorSet) {
            if (patPayor.getPatient() == patient.getId() && patPayor.getSet() == maxPPS && DateUtils.betweenClosed(serviceDate, patPayor.getEffective(), patPayor.getExpires())) {
                // For each of the facility's payor mapping entries,
                for (FacilityPayorSet facPayor : _facilityPayorSet) {
                    // If the payor is accepted,
                    if (facPayor.getFacility() == facility.getId() && facPayor.getSet() == maxFPS && facPayor.getPayor() == patPayor.getPayor()) {
                        // For each code associated with the code group,
                        for (ACL CCG : _codeCodeGroup) {
                            if (CCG.getItemB() == codeGroup.getId()) {
                                // Check to see if it matches any of the code-payor rate set mappings.
                                for (CodePayor codePayor : _codePayor) {
                                    if (codePayor.getCode() == CCG.getItemA() && codePayor.getRateSet()!=null && facPayor.getRateSet()!=null && codePayor.getRateSet().getId() == facPayor.getRateSet().getId()) {
                                        // The higher a payor is placed in the set, the more preference it has.
                                        if ((facPayor.getPriority() >= facPriority || patPayor.getPriority() >= patPriority) && DateUtils.betweenClosed(serviceDate, codePayor.getEffective(), codePayor.getExpires())) {
                                            if (facPayor.getPriority() >= facPriority) {
                                                facPriority = facPayor.getPriority();
                                            }
                                            if (patPayor.getPriority() >= patPriority) {
                                                patPriority = patPayor.getPriority();
                                            }
                                            // A code that passes the gate earlier stays in the set
                                            // even after the running maxima rise, so the result is
                                            // not limited to top-priority codes.
                                            result.add(getCode(codePayor.getCode()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Highest set number among the facility's rows; 0 for a null facility or one with no rows. The
     * other payor queries use this value as the facility's newest set.
     */
    public int getMaxFPS(Facility facility) {
        int max = 0;
        if (facility != null) {
            for (FacilityPayorSet payorSet : _facilityPayorSet) {
                if (payorSet.getFacility() == facility.getId()) {
                    if (payorSet.getSet() > max) {
                        max = payorSet.getSet();
                    }
                }
            }
        }
        return max;
    }

    /**
     * Same rule for service locations: 0 when there is nothing to compare.
     */
    public int getMaxSLPS(ServiceLocation servicelocation) {
        int max = 0;
        if (servicelocation != null) {
            for (ServiceLocationPayorSet payorSet : _serviceLocationPayorSet) {
                if (payorSet.getServiceLocation() == servicelocation.getId()) {
                    if (payorSet.getSet() > max) {
                        max = payorSet.getSet();
                    }
                }
            }
        }
        return max;
    }
    /**
     * Same rule for patients; 0 when the patient is null or has no payor rows.
     */
    public int getMaxPPS(Patient patient) {
        int max = 0;
        if (patient != null) {
            for (PatientPayorSet payorSet : _patientPayorSet) {
                if (payorSet.getPatient() == patient.getId()) {
                    if (payorSet.getSet() > max) {
                        max = payorSet.getSet();
                    }
                }
            }
        }
        return max;
    }

    /**
     * Same rule for therapists, used by getTherapistPayorSets.
     */
    public int getMaxTPS(Therapist therapist) {
        int max = 0;
        if (therapist != null) {
            for (TherapistPayorSet payorSet : _therapistPayorSet) {
                if (payorSet.getTherapist() == therapist.getId()) {
                    if (payorSet.getSet() > max) {
                        max = payorSet.getSet();
                    }
                }
            }
        }
        return max;
    }

    /**
     * Builds the billing options for one service. It joins the patient's payor rows with the
     * facility's newest-set rows for the same payor (or a NOPAY payor), then with codes in the
     * group and their CodePayor rows, all in force on serviceDate. Each surviving code gets a PA
     * number label. When nothing survives, the tracker variables decide which stage's error
     * message is thrown.
     */
    public List<PrintService.PayorItem> getPayorItems(Facility facility, Patient patient, Lookup codeGroup, LocalDate serviceDate, boolean showErrors) throws Exception {
        List<PrintService.PayorItem> list = new ArrayList<PrintService.PayorItem>();
        if (facility == null || patient == null || codeGroup == null || serviceDate == null) {
            return list; // If any of the parameters are null, then no information can be loaded
        }
        int maxFPS = getMaxFPS(facility);
        int maxPPS = getMaxPPS(patient);
        int groupId = 0;
        int patient2 = 0;
        int facility2 = 0;
        int code2 = 0;
        Payor.BillType noPay = Payor.BillType.NOPAY;
        // For each of the patient's payor mapping entries,
        for (PatientPayorSet patPayor : _patientPayorSet) {
            // The outer loop takes every row of the patient, whatever its set or dates, so the
            // facility loop runs for old rows too. That is how a NOBILL code can qualify without a
            // current patient payor.
            if (patPayor.getPatient() == patient.getId()) {
                // patient2 records that the patient has a newest-set row covering the date; with
                // showErrors the date check is waived. It stays 0 otherwise, which selects the
                // first error message below.
                if (showErrors || DateUtils.betweenClosed(serviceDate, patPayor.getEffective(), patPayor.getExpires())) {
                    if (patPayor.getSet() == maxPPS) {
                        patient2 = patPayor.getPatient();
                    }
                }
                // For each of the facility's payor mapping entries,
                for (FacilityPayorSet facPayor : _facilityPayorSet) {
                    // If the payor is accepted,
                    if (facPayor.getFacility() == facility.getId() && facPayor.getSet() == maxFPS) {
                        // A facility row pairs with the patient row when they name the same Payor
                        // object or the facility's payor is billed NOPAY. The row must also cover
                        // the date; facility2 then marks that the facility stage matched.
                        if ((facPayor.getPayor() == patPayor.getPayor() || facPayor.getPayor().getBillType() == noPay) && DateUtils.betweenClosed(serviceDate, facPayor.getEffective(), facPayor.getExpires())) {
                            facility2 = facPayor.getFacility();
                            // For each code associated with the code group,
                            for (ACL CCG : _codeCodeGroup) {
                                if (CCG.getItemB() == codeGroup.getId() && DateUtils.betweenClosed(serviceDate, CCG.getEffective(), CCG.getExpires())) {
                                    groupId = CCG.getItemB();
                                    // Check to see if it matches any of the code-payor rate set mappings.
                                    for (CodePayor codePayor : _codePayor) {
                                        // groupId, set on the line above, marks that the code
                                        // group has a link in force, and only CodePayor rows
                                        // covering the date go on.
                                        if (codePayor.getCode() == CCG.getItemA() && DateUtils.betweenClosed(serviceDate, codePayor.getEffective(), codePayor.getExpires())) {
                                            int priority = facPayor.getPriority();
                                            Code code = getCode(codePayor.getCode());
                                            // A missing code is skipped. A NOBILL code passes here
                                            // regardless of the patient row. Any other code needs
                                            // the patient row from the newest set covering the
                                            // date, and a facility payor that is not NOPAY or is
                                            // the patient's own payor, unless showErrors is set.
                                            if (code != null && (code.getFlag(Code.Flags.NOBILL) || (patPayor.getSet() == maxPPS && (showErrors || facPayor.getPayor().getBillType() != noPay || facPayor.getPayor() == patPayor.getPayor()) && DateUtils.betweenClosed(serviceDate, patPayor.getEffective(), patPayor.getExpires())))) {
                                                // If it isn't a nobill code, then the code will only be added to the list
                                                // if the payor is included in the payor mapping for both the facility and
                                                // the patient.
                                                // If it is a nobill code, then there is no requirement to have a payor
                                                // mapped to the patient, but there must be a payor mapped at the facility.
                                                if (code.getFlag(Code.Flags.NOBILL) || (codePayor.getPayor() == facPayor.getPayor() && codePayor.getRateSet()!=null && facPayor.getRateSet()!=null && codePayor.getRateSet().getId() == facPayor.getRateSet().getId())) {
                                                    // code2 records that a code reached the rate set
                                                    // stage, which selects the last specific error
                                                    // message below when nothing is listed.
                                                    code2 = codePayor.getCode();
                                                    // The PA number comes from the cached chart. An
                                                    // uncached chart throws out of this method, which
                                                    // getCodePayor and the dated getPrimaryCode catch.
                                                    String panum = getPANumber(patient.getId(), codePayor.getPayor(), serviceDate, code);
                                                    // Codes that need authorization are dropped when no
                                                    // PA number was found, unless showErrors is set.
                                                    // Example: a REQ_AUTH code with an empty PA number
                                                    // and showErrors=false is skipped.
                                                    if (showErrors || !panum.equals("") || !code.getFlag(Code.Flags.REQ_AUTH)) {
                                                        // PREAUTH is tested first, so a code flagged both
                                                        // PREAUTH and NOBILL is labeled PREAUTH; an empty
                                                        // number on an ordinary code becomes N/A.
                                                        if (code.getFlag(Code.Flags.PREAUTH)) {
                                                            panum = "PREAUTH";
                                                        } else if (!code.getFlag(Code.Flags.NOBILL)) {
                                                            if (panum.equals("")) {
                                                                panum = "N/A";
                                                            }
                                                        } else {
                                                            panum = "NOBILL";
                                                        }
                                                        // The higher a payor is placed in the set, the more preference it has.
                                                        if (patPayor.getPriority() > priority) {
                                                            // The item's priority starts from the facility row's
                                                            // priority and is raised to the patient row's if
                                                            // that is higher. Example: facility 2 and patient 5
                                                            // give 5.
                                                            priority = patPayor.getPriority();
                                                        }
                                                        boolean hasCode = false;
                                                        // Payors are compared by reference. The first item
                                                        // added for a payor stays, even if a later candidate
                                                        // for that payor would carry a higher priority.
                                                        for (PrintService.PayorItem item : list) {
                                                            if (item.getPayor() == codePayor.getPayor()) {
                                                                hasCode = true; // Don't add the same payor twice.
                                                            }
                                                        }
                                                        if (hasCode == false) {
                                                            list.add(new PrintService.PayorItem(priority, codePayor.getPayor(), code, panum, codePayor, patPayor, facPayor));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The checks run from the earliest stage to the latest, so the message names the first
        // stage where nothing ever matched. The trackers are set before the later filters, so a
        // stage can count as reached even when its rows were rejected afterward.
        if (list.size() == 0) {
            if (patient2 == 0) {
                throw new Exception("No eligible payors found for patient");
            }
            if (facility2 == 0) {
                throw new Exception("Invalid facility for patient");
            }
            if (groupId == 0) {
                throw new Exception("Unable to determine service");
            }
            if (code2 == 0) {
                throw new Exception("Unable to determine service code");
            }
            throw new Exception("Unable to determine PA Number");
        }
        if (list.size() > 0) {
            // Sorted by PayorItem's natural order; getCodePayor and getPrimaryCode take element 0
            // of this order.
            Collections.sort(list);
        }
        return list;
    }

    public DiagCode getDiagCode(int id) {
        return IdUtils.find(_diagCodes, id);
    }

    /**
     * Exact string match on the code, so the result can hold several entries or none.
     */
    public List<DiagCode> getDiagCodes(String code) {
        List<DiagCode> list = new ArrayList<DiagCode>();
        for (DiagCode diagCode : _diagCodes) {
            if (diagCode.getCode().equals(code)) {
                list.add(diagCode);
            }
        }
        return list;
    }

    /**
     * A null or empty zone list shows an error and yields an empty list, not null. Otherwise the
     * list holds one name per zone from its toString, in list order.
     */
    public List<String> getTZDisplayNames() {
        List<String> names = new ArrayList<String>();

        if(_timeZones == null || _timeZones.size() == 0)
            MsgDlg.showError(null, "Time zone list is EMPTY!");
        else {
            for(CustomTimeZone tz : _timeZones) {
                names.add(tz.toString());
            }
        }

        return names;
    }

   /**
    * Lets a newly added facility's zone appear without rebuilding the set; adding a zone already
    * present changes nothing.
    */
   public void addFacilityTimeZone(CustomTimeZone tz){
       _facZones.add(tz);
   }

   public void addServiceLocationTimeZone(CustomTimeZone tz){
       _locZones.add(tz);
   }

   /**
    * Scans the whole list without a break, so a repeated id resolves to the last entry. A miss
    * shows an error through MsgDlg with no parent component and returns null, and the constructor
    * stores that null in the zone sets.
    */
   public CustomTimeZone getTimeZoneById(int id){
       CustomTimeZone result = null;
       for (CustomTimeZone tz : _timeZones){
           if(tz.getId() == id) {
               result = tz;
           }
       }
       // if tz is NULL - we failed to find a corresponding time zone.  This should NEVER happen if the id values we are searching for are valid.
       if(result == null) {
           MsgDlg.showError(null, "FAILED to find time zone with id of " + id);
       }
      return result;
   }

   /**
    * Matches the canonical name exactly, with the same last-entry and error-on-miss behavior as
    * the id lookup. The constructor uses it to map the JVM zone ID to a custom zone.
    */
   public CustomTimeZone getTimeZoneByCanonicalName(String canonicalName){
       CustomTimeZone result = null;
       for (CustomTimeZone tz : _timeZones){
           if(tz.getCanonicalName().equals(canonicalName)) {
               result = tz;
           }
       }
       // if tz is NULL - we failed to find a corresponding time zone.  This should NEVER happen if the name we are searching with is valid.
       if(result == null) {
           MsgDlg.showError(null, "FAILED to find time zone called " + canonicalName);
       }
      return result;
   }

   /**
    * Matches the display name exactly, with the same last-entry and error-on-miss behavior as the
    * other zone lookups.
    */
   public CustomTimeZone getTimeZoneByDisplayName(String displayName) {
       CustomTimeZone result = null;
       for (CustomTimeZone tz : _timeZones){
           if(tz.getDisplayName().equals(displayName)) {
               result = tz;
           }
       }
       // if tz is NULL - we failed to find a corresponding time zone.  This should NEVER happen if the name we are searching with is valid.
       if(result == null) {
           MsgDlg.showError(null, "FAILED to find time zone called " + displayName);
       }
       return result;
   }


    /**
     * The word list is fetched at most once per session, while the field is null. setOffline and
     * the user dictionary share the same list, so words added offline accumulate in it.
     */
    private void getUserWords(MilanIO io) throws Exception {
        if(_userWords == null) {
            _userWords = DictionaryTransaction.get(io.getComm());
        }
    }

    /**
     * User dictionary: it starts from the user's stored words and reports newly added ones to the
     * server when online.
     */
    private class SD extends SpellDictionaryHashMap {
        private MilanIO _io;
        public SD(MilanIO io) throws Exception {
            _io = io;
            getUserWords(io);

            for(String word : _userWords) {
                this.putWord(word);
            }
        }

        /**
         * Puts a word into the in-memory map only; nothing is sent or recorded in the user word
         * list.
         */
        public void loadWord(String word){
            this.putWord(word);
        }

        /**
         * When online, the word is sent to the server and a send failure is shown to the user.
         * When offline, it is appended to the cached user word list. In both cases the word then
         * goes into the in-memory dictionary through the superclass.
         */
        public void addWord(String word) {
            if(_io.isOnline()) {
                try {
                    DictionaryTransaction.send(word, _io.getComm());
                }
                catch (Exception e) {
                    MsgDlg.showException(null, e);
                }
            } else {
                // Offline words land in the same list setOffline fetched, which is the list a
                // later SD constructor reads.
                _userWords.add(word);
            }
            super.addWord(word);
        }
    }

    /**
     * Returns a checker over the shared main and user dictionaries, building them first if either
     * is missing. The build happens on a worker thread while a wait dialog shows. The method
     * returns null when loading did not finish with both dictionaries set.
     */
    public JTextComponentSpellChecker getSpellChecker(final Component parent, final MilanIO io) {
        if(_dictionary == null || _userDictionary == null) {
            // Create a small dialog to let the user know that we are loading information
            final JDialog dialog = UIUtils.createDialog(parent, true);
            // The dialog shows a label above an indeterminate progress bar inside a black line
            // border, with no window decorations.
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Loading dictionary, please wait..."), new GBC(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(20, 20, 2, 20)));
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            panel.add(bar, new GBC(0, 1, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(2, 20, 20, 20)));
            panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            dialog.setContentPane(panel);
            dialog.setUndecorated(true);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.pack();
            // The dialog is positioned here only when UIUtils.forceFit returns false: centered
            // when it has no parent, otherwise placed relative to its parent.
            if(!UIUtils.forceFit(dialog)) {
                if (dialog.getParent()==null) {
                    UIUtils.center(dialog);
                } else {
                    dialog.setLocationRelativeTo(dialog.getParent());
                }
            }
            // Create a new thread to load the speller
            // This is necessary because we want to display the Please wait dialog, and then load a file and word list
            // without confusing swing.
            new Thread() {
                // Reads the word list and phonetics resources from the class path, then builds the
                // user dictionary, which may fetch words from the server. Any exception is kept so
                // it can be reported on the event thread.
                public void run() {
                    Exception ex = null;
                    try {
                        InputStream is = getClass().getClassLoader ().getResourceAsStream("dvns/milan/dictionary");
                        InputStreamReader reader = new InputStreamReader(is);

                        InputStream is2 = getClass().getClassLoader ().getResourceAsStream("dvns/milan/phonetics");
                        InputStreamReader reader2 = new InputStreamReader(is2);

                        // _dictionary is set before the user dictionary is built. If SD's
                        // constructor throws, _userDictionary stays null, so the next call
                        // rebuilds both.
                        _dictionary = new SpellDictionaryHashMap(reader, reader2);
                        _userDictionary = new SD(io);
                    } catch (Exception e) {
                        ex = e;
                        e.printStackTrace();
                    }

                    // The captured exception is copied into a final local so the anonymous
                    // Runnable can read it.
                    final Exception ex1 = ex;
                    // Runs on the event thread, which shows any error with the dialog as parent
                    // and disposes the dialog whether loading succeeded or not.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if(ex1 != null) {
                                MsgDlg.showError(dialog, ex1.getMessage());
                            }
                            dialog.dispose();
                        }
                    });
                }
            }.start();
            // setVisible is called after the worker has started, so the worker can finish and
            // queue the dispose before or after the dialog appears.
            dialog.setVisible(true);

        }
        // Checked again after setVisible returns. If loading failed, or setVisible returned before
        // the worker finished, a dictionary is still null and the caller gets null instead of a
        // checker.
        if (_dictionary == null || _userDictionary == null) {
            return null;
        }
        // A new checker is created on every call, while both dictionaries are shared across calls
        // for the life of the session.
        return new JTextComponentSpellChecker(_dictionary, _userDictionary, "Spell Checker");
    }
}
