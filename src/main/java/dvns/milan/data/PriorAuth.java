/*
 * Holds one prior authorization request and moves it between the editor, the chart and the server.
 * The large constructor fills it from stored data, turning null texts into empty strings and
 * choosing a default length and form revision. set copies another request for editing. Most
 * setters, capture, uncomplete and setManualPreAuth raise the dirty flag, and send writes the
 * request and its authorizations only while that flag is up, then stores the id the server
 * answers. computeEffective and validate read the authorization list, which
 * refreshAuthorizationDetails replaces from the server. The nested enums are sent as their
 * position plus one.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Gender;
import dvns.data.Id;
import dvns.gui.table.RenderDateTime;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * A prior authorization request for a patient: its type, status and dates, the chart records it
 * was built from, and the authorizations (codes and units) granted on it.
 */
public class PriorAuth implements Id, Serializable, TableObject
{
  /**
   * The request's server id; each send that goes through replaces it with the id the server
   * answers.
   */
  private int               _id;
  private int               _sequence;
  private int               _txPlanAuth;
  private int               _txPlanReq;
  /**
   * Id of the upload that carries this request; setUploadID moves the current value into
   * _oldUploadID before it replaces it.
   */
  private int               _uploadID;
  private int               _oldUploadID;
  /**
   * send calls getId on this zone and on _effectiveTZ with no null check, so a request that gets
   * sent needs both zones.
   */
  private CustomTimeZone    _createdTZ;
  private CustomTimeZone    _effectiveTZ;
  private LocalDate         _dob;
  private LocalDate         _issue;
  private DateTime          _effective;
  private LocalDate         _onset;
  private LocalDate         _psyDate;
  private DateTime          _created;
  private LocalDate         _expires;
  private LocalDate         _completed;
  private String            _comments;
  private String            _submitComments;
  private String            _internalComments;
  private String            _ssn;
  private PALength          _duration;
  private Payor             _mainPayor;
  private ProgramType       _programType;
  private PAType            _type;
  private PALevel           _level;
  private Facility          _facility;
  private User              _writer;
  private User              _contact;
  /**
   * An earlier request this one refers to; send writes its id, or 0 when there is none.
   */
  private PriorAuth         _originalPA;
  private Diagnosis         _diagnosis;
  private Residence         _residence;
  private PAStatus          _status;
  private boolean           _sigVerbal;
  /**
   * Gates send: while false, send writes nothing. It stays up until a send has processed the
   * server's reply.
   */
  private boolean           _dirty;
  private APSName           _patientName;
  private Gender            _gender;
  private PatientPayorSet   _pps;
  private FacilityPayorSet  _fps;
  private String            _caseManager;
  private PARevision        _revision;
  private Facility          _cmFacility;
  private FacilityPayorSet  _cmfps;
  private Basic1            _basic1;
  private Basic2            _basic2;
  private CAR               _car;
  private ASI               _asi;
  private TFC               _tfc;
  private Addendum          _addendum;
  private Testing           _testing;
  private Patient           _patient;
  private boolean           _training;
  private int               _requestLevel;
  private Complexity        _complexity;
  private boolean           _billed;
  private boolean           _needsExtension;
  /**
   * Authorizations granted on the request; set gives each copy its own list, so editing a copy's
   * list leaves the source list as it was.
   */
  private List<Authorization> _auths = new ArrayList<Authorization>();
  /**
   * set shares this map by reference with the copy, and it plays no part in equals.
   */
  private Map<Authorization, Integer> _newAuthUsageGrants;

  /**
   * Leaves _oldUploadID at 0, _completed and _complexity null, and _billed and _needsExtension
   * false; only set or the setters change them afterwards.
   */
  public PriorAuth(int id, int sequence, int txPlanAuth, int txPlanReq, int uploadID,
                   CustomTimeZone createdTZ, CustomTimeZone effectiveTZ, LocalDate dob, LocalDate issue,
                   DateTime effective, LocalDate onset, LocalDate psyDate, DateTime created, LocalDate expires,
                   String comments, String submitComments, String internalComments, String ssn,
                   PALength duration, Payor mainPayor, ProgramType programType, PAType type, PALevel level,
                   Facility facility, User writer, User contact, PriorAuth originalPA, Diagnosis diagnosis,
                   Residence residence, PAStatus status, boolean sigVerbal, boolean dirty, APSName patientName,
                   Gender gender, PatientPayorSet pps, FacilityPayorSet fps, String caseManager,
                   PARevision revision, Facility cmFacility, FacilityPayorSet cmfps, Basic1 basic1,
                   Basic2 basic2, CAR car, ASI asi, TFC tfc, Addendum addendum, Testing testing,
                   Patient patient, boolean training, int requestLevel)
  {
    _id = id;
    _sequence = sequence;
    _txPlanAuth = txPlanAuth;
    _txPlanReq = txPlanReq;
    _uploadID = uploadID;
    _createdTZ = createdTZ;
    _effectiveTZ = effectiveTZ;
    _dob = dob;
    _issue = issue;
    _effective = effective;
    _onset = onset;
    _psyDate = psyDate;
    _created = created;
    _expires = expires;
    // Null texts become empty strings because send writes each of them with writeUTF, which throws
    // on null.
    _comments = comments == null ? "" : comments;
    _submitComments = submitComments == null ? "" : submitComments;
    _internalComments = internalComments == null ? "" : internalComments;
    _ssn = ssn == null ? "" : ssn;
    // New requests that name no length or form revision take the usual three months and the
    // current revision.
    _duration = duration == null ? PALength.THREE_M : duration;
    _mainPayor = mainPayor;
    _programType = programType;
    _type = type;
    _level = level;
    _facility = facility;
    _writer = writer;
    _contact = contact;
    _originalPA = originalPA;
    _diagnosis = diagnosis;
    _residence = residence;
    _status = status;
    _sigVerbal = sigVerbal;
    _dirty = dirty;
    _patientName = patientName;
    _gender = gender;
    _pps = pps;
    _fps = fps;
    _caseManager = caseManager == null ? "" : caseManager;
    // With no revision given, the last PARevision constant is used, currently CDCV1; a constant
    // added at the end becomes the new default.
    _revision = revision == null ? PARevision.values()[PARevision.values().length - 1] : revision;
    _cmFacility = cmFacility;
    _cmfps = cmfps;
    _basic1 = basic1;
    _basic2 = basic2;
    _car = car;
    _asi = asi;
    _tfc = tfc;
    _addendum = addendum;
    _testing = testing;
    _patient = patient;
    _training = training;
    _requestLevel = requestLevel;
  }

  /**
   * Copy for editing: every field is taken over, with the given authorizations.
   */
  public PriorAuth(PriorAuth pa, List<Authorization> auths)
  {
    set(pa, auths);
  }

  /**
   * Copies every field of pa into this one, keeping this object's identity.
   */
  public void set(PriorAuth pa, List<Authorization> auths)
  {
    // The referenced objects (payor, facility, users, chart records, patient) are shared with pa,
    // not duplicated.
    _id = pa._id;
    _sequence = pa._sequence;
    _txPlanAuth = pa._txPlanAuth;
    _txPlanReq = pa._txPlanReq;
    _uploadID = pa._uploadID;
    _oldUploadID = pa._oldUploadID;
    _createdTZ = pa._createdTZ;
    _effectiveTZ = pa._effectiveTZ;
    _dob = pa._dob;
    _issue = pa._issue;
    _effective = pa._effective;
    _onset = pa._onset;
    _psyDate = pa._psyDate;
    _created = pa._created;
    _expires = pa._expires;
    _completed = pa._completed;
    _comments = pa._comments;
    _submitComments = pa._submitComments;
    _internalComments = pa._internalComments;
    _ssn = pa._ssn;
    _duration = pa._duration;
    _mainPayor = pa._mainPayor;
    _programType = pa._programType;
    _type = pa._type;
    _level = pa._level;
    _facility = pa._facility;
    _writer = pa._writer;
    _contact = pa._contact;
    _originalPA = pa._originalPA;
    _diagnosis = pa._diagnosis;
    _residence = pa._residence;
    _status = pa._status;
    _sigVerbal = pa._sigVerbal;
    // The dirty flag is copied too, so a copy of an unsaved request is still sent by send.
    _dirty = pa._dirty;
    _patientName = pa._patientName;
    _gender = pa._gender;
    _pps = pa._pps;
    _fps = pa._fps;
    _caseManager = pa._caseManager;
    _revision = pa._revision;
    _cmFacility = pa._cmFacility;
    _cmfps = pa._cmfps;
    _basic1 = pa._basic1;
    _basic2 = pa._basic2;
    _car = pa._car;
    _asi = pa._asi;
    _tfc = pa._tfc;
    _addendum = pa._addendum;
    _testing = pa._testing;
    _patient = pa._patient;
    _training = pa._training;
    _requestLevel = pa._requestLevel;
    _complexity = pa._complexity;
    _billed = pa._billed;
    _needsExtension = pa._needsExtension;
    // The grants map is shared, so a change made to it through either object shows in both.
    _newAuthUsageGrants = pa._newAuthUsageGrants;
    // A null list gives an empty one; otherwise a new list is built, so pa's list and the one
    // passed in stay apart from this request's list.
    _auths = auths == null ? new ArrayList<Authorization>() : new ArrayList<Authorization>(auths);
  }

  /**
   * Equal when a copy holds the same request: PriorAuthEditor compares its table with fresh copies
   * of the chart's list to tell whether anything changed.
   */
  public boolean equals(Object obj)
  {
    // Compares only the listed fields. A change to the patient name, SSN, dates of birth or
    // admission, case manager or chart records alone does not make two copies unequal.
    if (obj == this) return true;
    if (!(obj instanceof PriorAuth)) return false;
    PriorAuth pa = (PriorAuth) obj;
    // The enums are compared by identity. Payors, facilities, users, dates and comments go through
    // same, and the authorization lists are compared element by element in order.
    return _id == pa._id && _sequence == pa._sequence && _status == pa._status && _type == pa._type
        && _txPlanReq == pa._txPlanReq && _txPlanAuth == pa._txPlanAuth && _uploadID == pa._uploadID
        && _duration == pa._duration && _billed == pa._billed && _needsExtension == pa._needsExtension
        && same(_level, pa._level) && same(_mainPayor, pa._mainPayor) && same(_programType, pa._programType)
        && same(_facility, pa._facility) && same(_writer, pa._writer) && same(_contact, pa._contact)
        && same(_effective, pa._effective) && same(_expires, pa._expires) && same(_comments, pa._comments)
        && same(_submitComments, pa._submitComments) && same(_internalComments, pa._internalComments)
        && _auths.equals(pa._auths);
  }

  /**
   * Uses only the sequence, which equals also compares, so equal requests always hash alike; no
   * setter changes the sequence, so the hash stays stable in hashed collections.
   */
  public int hashCode()
  {
    return _sequence;
  }

  private static boolean same(Object a, Object b)
  {
    // Null-safe equality: two nulls are equal, and a null never equals a non-null.
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Points the original-PA link at the given copy, after a list of PAs has been cloned.
   */
  public void fixRef(PriorAuth originalPA)
  {
    // A cloned list still points at the original requests through set; this moves the link onto
    // the matching copy.
    _originalPA = originalPA;
  }

  public int getId() { return _id; }
  public int getSequence() { return _sequence; }
  public int getTxPlanAuth() { return _txPlanAuth; }
  public int getTxPlanReq() { return _txPlanReq; }
  public int getUploadID() { return _uploadID; }
  public int getOldUploadID() { return _oldUploadID; }
  public CustomTimeZone getEffectiveTZ() { return _effectiveTZ; }
  public LocalDate getDoB() { return _dob; }
  /**
   * The admission date is held in _issue, which capture fills from its admitted argument.
   */
  public LocalDate getAdmitDate() { return _issue; }
  public DateTime getEffective() { return _effective; }
  public LocalDate getExpires() { return _expires; }
  public LocalDate getCompleted() { return _completed; }
  public String getComments() { return _comments; }
  public String getSubmitComments() { return _submitComments; }
  public String getInternalComments() { return _internalComments; }
  public String getSSN() { return _ssn; }
  public PALength getDuration() { return _duration; }
  public Payor getMainPayor() { return _mainPayor; }
  public ProgramType getProgramType() { return _programType; }
  public PAType getPAType() { return _type; }
  public PALevel getPALevel() { return _level; }
  public Facility getFacility() { return _facility; }
  public User getWriter() { return _writer; }
  public User getContact() { return _contact; }
  public PriorAuth getOriginalPA() { return _originalPA; }
  /**
   * Same field as getOriginalPA.
   */
  public PriorAuth getPrevPriorAuth() { return _originalPA; }
  public Diagnosis getDiagnosis() { return _diagnosis; }
  public Residence getResidence() { return _residence; }
  public PAStatus getStatus() { return _status; }
  public APSName getPatientName() { return _patientName; }
  public Gender getGender() { return _gender; }
  public PatientPayorSet getPPS() { return _pps; }
  public FacilityPayorSet getFPS() { return _fps; }
  public PARevision getPARevision() { return _revision; }
  public FacilityPayorSet getCMFPS() { return _cmfps; }
  public Basic1 getBasic1() { return _basic1; }
  public Basic2 getBasic2() { return _basic2; }
  public CAR getCAR() { return _car; }
  public ASI getASI() { return _asi; }
  public TFC getTFC() { return _tfc; }
  public Addendum getAddendum() { return _addendum; }
  public Testing getTesting() { return _testing; }
  public Patient getPatient() { return _patient; }
  public Complexity getComplexity() { return _complexity; }
  public List<Authorization> getAuths() { return _auths; }
  public boolean isBilled() { return _billed; }
  public boolean isDirty() { return _dirty; }

  /**
   * The case-management facility; a PA that names none is handled at its main facility.
   */
  public Facility getCMFacility()
  {
    // Falls back to the main facility, so the result is null only when both facilities are null.
    return _cmFacility != null ? _cmFacility : _facility;
  }

  /**
   * The facility's payor set for the payor in force on the effective date.
   */
  public FacilityPayorSet getFacilityPayorSet(Session session, Payor payor)
  {
    // Calls toLocalDate on the effective time, so the effective time must be set before this is
    // called.
    return session.getFacilityPayorSet(_facility, payor, _effective.toLocalDate());
  }

  /**
   * Id of the user who reviews the request (its QA contact), 0 when none.
   */
  public int getReviewer()
  {
    // The reviewer is the contact user. send writes this id in the reviewer slot and also writes
    // the contact's id in its own slot.
    return _contact == null ? 0 : _contact.getId();
  }

  public void setDirty() { _dirty = true; }

  /**
   * Each of these setters raises the dirty flag, so the next send writes the request even when the
   * value has not changed.
   */
  public void setStatus(PAStatus status) { _status = status; _dirty = true; }
  public void setLevel(PALevel level) { _level = level; _dirty = true; }
  public void setMainPayor(Payor payor) { _mainPayor = payor; _dirty = true; }
  public void setProgramType(ProgramType programType) { _programType = programType; _dirty = true; }
  public void setFacility(Facility facility) { _facility = facility; _dirty = true; }
  public void setWriter(User writer) { _writer = writer; _dirty = true; }
  public void setContact(User contact) { _contact = contact; _dirty = true; }
  public void setDuration(PALength duration) { _duration = duration; _dirty = true; }
  public void setExpires(LocalDate expires) { _expires = expires; _dirty = true; }
  public void setEffective(DateTime effective) { _effective = effective; _dirty = true; }
  public void setEffectiveTZ(CustomTimeZone tz) { _effectiveTZ = tz; _dirty = true; }
  public void setComments(String comments) { _comments = comments; _dirty = true; }
  public void setSubmitComments(String comments) { _submitComments = comments; _dirty = true; }
  public void setTxPlanAuth(int txPlanId) { _txPlanAuth = txPlanId; _dirty = true; }
  public void setBilled(boolean billed) { _billed = billed; _dirty = true; }
  public void setNeedsExtension(boolean needs) { _needsExtension = needs; _dirty = true; }
  /**
   * Unlike the other setters, this one leaves the dirty flag alone.
   */
  public void setNewAuthUsageGrants(Map<Authorization, Integer> grants) { _newAuthUsageGrants = grants; }

  /**
   * A new upload id keeps the previous one, which a later response reuses.
   */
  public void setUploadID(int uploadID)
  {
    // The current id must be saved before it is overwritten; after two calls, 5 then 9, the old id
    // is 5 and the current one is 9.
    _oldUploadID = _uploadID;
    _uploadID = uploadID;
    _dirty = true;
  }

  /**
   * A preauth request entered by hand goes straight to the preapproved state.
   */
  public void setManualPreAuth()
  {
    _status = PAStatus.PREAPPROVED;
    // The completion date is today in the JVM's default time zone.
    _completed = new LocalDate();
    _dirty = true;
  }

  /**
   * Takes a snapshot of the patient and chart data into the request, as it stands when the
   * request moves to the given status.
   */
  public void capture(PAStatus status, PAType type, APSName name, String ssn, LocalDate dob, LocalDate admitted,
                      Gender gender, Diagnosis diagnosis, Residence residence, int txPlanId, PatientPayorSet pps,
                      FacilityPayorSet fps, FacilityPayorSet cmfps, CAR car, ASI asi, TFC tfc, Basic1 basic1,
                      Basic2 basic2, Addendum addendum, Testing testing)
  {
    // Overwrites the whole snapshot. The plan id goes into the requested-plan field; _txPlanAuth
    // is left unchanged.
    _status = status;
    _type = type;
    _patientName = name;
    _ssn = ssn;
    _dob = dob;
    _issue = admitted;
    _gender = gender;
    _diagnosis = diagnosis;
    _residence = residence;
    _txPlanReq = txPlanId;
    _pps = pps;
    _fps = fps;
    _cmfps = cmfps;
    _car = car;
    _asi = asi;
    _tfc = tfc;
    _basic1 = basic1;
    _basic2 = basic2;
    _addendum = addendum;
    _testing = testing;
    // Only COMPLETED stamps today's date. Other statuses keep whatever completion date is already
    // there.
    if (status == PAStatus.COMPLETED)
      _completed = new LocalDate();
    _dirty = true;
  }

  /**
   * Moves a completed, submitted or PAUW request back to proposed. Returns why it cannot, or null.
   */
  public String uncomplete(Session session)
  {
    // Checks run in order, so a billed request that was submitted reports the billing reason, even
    // for the system account.
    if (_billed)
      return "PA has already been billed.";
    if (_status == PAStatus.SUBMITTED && !session.isSystem())
      return "Only the system account may uncomplete a submitted PA.";
    if (_status != PAStatus.COMPLETED && _status != PAStatus.SUBMITTED && _status != PAStatus.PAUW)
      return "PA is not Completed, Submitted, or PAUW.";
    // Clearing the completion date matters because capture stamps a new one only on the next
    // completion.
    _status = PAStatus.PROPOSED;
    _completed = null;
    _dirty = true;
    return null;
  }

  /**
   * The date the request takes effect: the earliest start of an approved authorization, or the
   * request's own effective time when none is approved.
   */
  public DateTime computeEffective()
  {
    // Example: approved authorizations starting on the 20th and on the 5th of a month, plus a
    // pending one starting on the 1st, give the 5th at midnight. The pending one is skipped.
    DateTime result = null;
    for (Authorization auth : _auths)
    {
      if (auth.getStatus() != Authorization.AuthStatus.APPROVED || auth.getEffective() == null)
        continue;
      // With no effective zone set, the start of day is taken in the JVM's default zone.
      DateTime start = (_effectiveTZ == null) ? auth.getEffective().toDateTimeAtStartOfDay()
                                              : auth.getEffective().toDateTimeAtStartOfDay(_effectiveTZ.getZone());
      if (result == null || start.isBefore(result))
        result = start;
    }
    // Falls back to the stored effective time, which may itself be null.
    return result != null ? result : _effective;
  }

  /**
   * Returns an error message, or null when the request is complete enough to save.
   */
  public Object validate(Session session, Patient patient)
  {
    // The first failing check wins, so a request that lacks both payor and facility reports only
    // the payor. The result is a message string or null.
    if (_mainPayor == null)
      return "PA payor must be set.";
    if (_facility == null)
      return "PA facility must be set.";
    if (_programType == null)
      return "PA program type must be set.";
    if (_level == null)
      return "PA level must be set.";
    if (_effective == null)
      return "PA effective date must be set.";
    // Compares dates only, so a request that expires on its effective day passes and one that
    // expires the day before fails.
    if (_expires != null && _expires.isBefore(_effective.toLocalDate()))
      return "PA expiration must not be before its effective date.";
    // A null patient always fails. A request with no patient of its own passes for any non-null
    // patient.
    if (patient == null || (_patient != null && _patient.getId() != patient.getId()))
      return "PA does not belong to this patient.";
    for (Authorization auth : _auths)
    {
      if (auth.getCode() == null)
        return "Each authorization needs a code.";
      // An authorization that expires on the day it takes effect passes. A missing date on either
      // end skips this check.
      if (auth.getEffective() != null && auth.getExpires() != null && auth.getExpires().isBefore(auth.getEffective()))
        return "Authorization for " + auth.getCode() + " expires before it takes effect.";
    }
    return null;
  }

  /**
   * Loads the authorizations granted on this request.
   */
  public void refreshAuthorizationDetails(Session session, HTTPComm comm) throws Exception
  {
    // The same version number is passed to the log, the request and the reply header check.
    final int version = 1;
    Transaction.log("Milan_GetPAAuthorizations", version);
    DataOutput out = comm.getOutput("Milan_GetPAAuthorizations", version);
    out.writeInt(_id);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);
    List<Authorization> auths = new ArrayList<Authorization>();
    int id;
    // The server ends the list with an id of 0. Each Authorization reads its own remaining fields
    // from the stream, so the reads must stay in step with the server's layout.
    while ((id = in.readInt()) != 0)
      auths.add(new Authorization(id, session, in));
    // The list is replaced only after the whole reply has been read, so an exception partway
    // through leaves the old list in place.
    _auths = auths;
  }

  /**
   * Sends the request, if changed, with the chart records it is linked to.
   */
  public void send(Session session, int patientId, HTTPComm comm) throws Exception
  {
    // Revision and complexity are sent as position plus one so that 0 can mean none; each missing
    // record becomes 0, and the spare slot is always 0. The case-management facility falls back to
    // the main facility.
    send(session, patientId, comm, _revision.getId() + 1, getCMFacility() == null ? 0 : getCMFacility().getId(),
         _basic1 == null ? 0 : _basic1.getId(), _basic2 == null ? 0 : _basic2.getId(),
         _complexity == null ? 0 : _complexity.getId() + 1, _car == null ? 0 : _car.getId(),
         _addendum == null ? 0 : _addendum.getId(), _testing == null ? 0 : _testing.getId(),
         _asi == null ? 0 : _asi.getId(), _tfc == null ? 0 : _tfc.getId(), _cmfps == null ? 0 : _cmfps.getSet(),
         getReviewer(), _txPlanReq, 0, _diagnosis == null ? 0 : _diagnosis.getId(),
         _residence == null ? 0 : _residence.getId());
  }

  /**
   * Sends the request, if changed, linked to the given records (ids, 0 for none). The record
   * follows the layout that CMH_GetPriorAuths answers, after the id and patient; the server
   * answers the id in detailCode. Then the count of authorizations and each as
   * Authorization.send writes it (new ones with id 0); they replace those stored with the request.
   */
  public void send(Session session, int patientId, HTTPComm comm, int revision, int cmFacility, int basic1,
                   int basic2, int complexity, int car, int addendum, int testing, int asi, int tfc, int cmfpsSet,
                   int reviewer, int txPlan, int spare, int diagnosis, int residence) throws Exception
  {
    // A clean request sends nothing and does not read a reply, so its id stays as it is.
    if (!_dirty)
      return;
    final int version = 1;
    Transaction.log("Milan_PutPriorAuth", version);
    DataOutput out = comm.getOutput("Milan_PutPriorAuth", version);
    // The order of these writes is the server's record layout; adding, removing or reordering one
    // shifts every field after it.
    out.writeInt(_id);
    out.writeInt(patientId);
    out.writeInt(_sequence);
    out.writeInt(_txPlanAuth);
    out.writeInt(txPlan);
    // The earlier request is sent by its id, or 0 when there is none.
    out.writeInt(_originalPA == null ? 0 : _originalPA.getId());
    out.writeInt(asi);
    out.writeInt(tfc);
    out.writeInt(car);
    out.writeInt(addendum);
    out.writeInt(testing);
    out.writeInt(diagnosis);
    out.writeInt(basic1);
    out.writeInt(basic2);
    out.writeInt(residence);
    out.writeInt(_facility == null ? 0 : _facility.getId());
    out.writeInt(cmFacility);
    out.writeInt(_writer == null ? 0 : _writer.getId());
    out.writeInt(_contact == null ? 0 : _contact.getId());
    out.writeInt(_mainPayor == null ? 0 : _mainPayor.getId());
    out.writeInt(revision);
    // Type, status and duration are written with no null check and shifted up by one; PROPOSED, at
    // position 1, goes out as 2.
    out.writeInt(_type.ordinal() + 1);
    out.writeInt(_status.ordinal() + 1);
    out.writeInt(_duration.ordinal() + 1);
    out.writeInt(_programType == null ? 0 : _programType.getId());
    out.writeInt(_level == null ? 0 : _level.getId());
    // A missing gender is sent as 1, the same code as the first Gender constant.
    out.writeInt(_gender == null ? 1 : _gender.ordinal() + 1);
    out.writeInt(spare);
    out.writeInt(_uploadID);
    out.writeInt(_fps == null ? 0 : _fps.getSet());
    out.writeInt(cmfpsSet);
    out.writeInt(_pps == null ? 0 : _pps.getSet());
    out.writeInt(_effectiveTZ.getId());
    out.writeInt(_createdTZ.getId());
    out.writeUTF(_patientName == null ? "" : _patientName.getFirst());
    out.writeUTF(_patientName == null ? "" : _patientName.getMiddle());
    out.writeUTF(_patientName == null ? "" : _patientName.getLast());
    out.writeUTF(_patientName == null ? "" : _patientName.getMaiden());
    // The suffix travels as a single byte id; a missing name sends the NONE suffix.
    out.writeByte(_patientName == null ? APSName.Suffix.NONE.getId() : _patientName.getSuffix().getId());
    out.writeUTF(_ssn);
    out.writeUTF(_caseManager);
    out.writeUTF(_comments);
    out.writeUTF(_submitComments);
    out.writeUTF(_internalComments);
    out.writeUTF(DateUtils.formatSQLDate(_dob));
    out.writeUTF(DateUtils.formatSQLDate(_issue));
    out.writeUTF(DateUtils.formatSQLDate(_psyDate));
    out.writeUTF(DateUtils.formatSQLDateTime(_created));
    out.writeUTF(DateUtils.formatSQLDateTime(_effective));
    out.writeUTF(DateUtils.formatSQLDate(_onset));
    out.writeUTF(DateUtils.formatSQLDate(_expires));
    out.writeBoolean(_sigVerbal);
    // A fixed false fills this slot; no field of this class feeds it.
    out.writeBoolean(false);
    out.writeInt(complexity);
    out.writeInt(reviewer);
    out.writeUTF(DateUtils.formatSQLDate(_completed));
    out.writeBoolean(_billed);
    out.writeBoolean(_needsExtension);
    // The count comes first so the server knows how many authorization records follow.
    out.writeInt(_auths.size());
    for (Authorization auth : _auths)
      auth.send(out);
    // The reply is read only after the whole request has been written. If header processing
    // throws, the id is not replaced and the dirty flag stays up, so the request is sent again
    // next time.
    _id = Transaction.processReturnHeader(comm.getInput(), version).detailCode;
    _dirty = false;
  }

  @Override
  public String toString()
  {
    // Example: an initial request that takes effect on some day and is proposed prints as
    // "Initial", that date in the app's date format, then "(Proposed)". A missing effective time
    // leaves a blank between the spaces.
    return _type + " " + (_effective == null ? "" : DateUtils.JODA_LOCALDATE.print(_effective.toLocalDate())) + " (" + _status + ")";
  }

  //-- gui
  private static final String[] _headers = new String[]{
    "Id", "Seq", "Type", "Status", "Effective", "Expires", "Payor", "Facility"
  };

  /**
   * The column count comes from the header array, so getTableField's cases must be kept in step
   * with it.
   */
  public static int getTableColumnCount()
  {
    return _headers.length;
  }

  public static Class getTableColumnClass(int col)
  {
    // Columns 0 and 1 are numeric, 4 and 5 are date classes, and every other column renders as
    // text.
    switch (col)
    {
      case 0: return Integer.class;
      case 1: return Integer.class;
      case 4: return RenderDateTime.class;
      case 5: return LocalDate.class;
      default: return String.class;
    }
  }

  public static String getTableColumnName(int col)
  {
    // An index outside the headers throws ArrayIndexOutOfBoundsException.
    return _headers[col];
  }

  public Object getTableField(int col)
  {
    switch (col)
    {
      // Type and status are read with no null check. An index outside 0 to 7 returns null.
      case 0: return new Integer(_id);
      case 1: return new Integer(_sequence);
      case 2: return _type.toString();
      case 3: return _status.toString();
      case 4: return _effective;
      case 5: return _expires;
      case 6: return _mainPayor == null ? "" : _mainPayor.toString();
      case 7: return _facility == null ? "" : _facility.toString();
    }
    return null;
  }

  //---------------------------
  // Static classes and enums
  //---------------------------

  /**
   * Request status. The id is the position; the wire carries it 1-based. Client settings are
   * numbered against these ids (see PriorAuthEditor), so the order must stay.
   */
  public static enum PAStatus
  {
    /**
     * The position is the id, so inserting or reordering constants changes what every stored
     * status and setting means.
     */
    REVIEW("Review"),
    PROPOSED("Proposed"),
    COMPLETED("Completed"),
    SUBMITTED("Submitted"),
    PAUW("PAUW"),
    PREAPPROVED("Preapproved"),
    FINAL("Final"),
    DEFUNCT("Defunct"),
    TERMINATED("Terminated"),
    SUSPENDED("Suspended");

    private String _desc;
    PAStatus(String desc) { _desc = desc; }
    /**
     * The id is the 0-based position, while send adds one on the wire.
     */
    public int getId() { return ordinal(); }
    public String toString() { return _desc; }
  }

  /**
   * Request type; the wire carries the position 1-based.
   */
  public static enum PAType
  {
    /**
     * As with PAStatus, the position is the id, so reordering constants changes the stored types.
     */
    INITIAL("Initial"),
    EXTENSION("Extension"),
    MODIFICATION("Modification"),
    CORRECTION("Correction"),
    RESPONSE("Response"),
    RECONSIDERATION("Reconsideration"),
    PREAUTH("PreAuth"),
    FIRSTCONTACT("First Contact"),
    CINITIAL("CDC Initial"),
    CEXTENSION("CDC Extension");

    private String _desc;
    PAType(String desc) { _desc = desc; }
    public int getId() { return ordinal(); }
    public String toString() { return _desc; }
  }

  /**
   * Length of the period requested: an amount of months ("M") or days ("D").
   */
  public static enum PALength
  {
    /**
     * Example: THREE_M counts 3 months; ONE_D counts a single day.
     */
    ONE_D("1 Day", "D", 1),
    ONE_M("1 Month", "M", 1),
    THREE_M("3 Months", "M", 3),
    SIX_M("6 Months", "M", 6),
    ONE_Y("1 Year", "M", 12);

    private String _desc;
    private String _field;
    private int    _amount;
    PALength(String desc, String field, int amount) { _desc = desc; _field = field; _amount = amount; }
    public String getField() { return _field; }
    public int getAmount() { return _amount; }
    /**
     * Days are turned into months at 30 days each, so ONE_D gives about 0.033 and ONE_Y gives 12.
     */
    public float getMonths() { return _field.equals("M") ? _amount : _amount / 30f; }
    public String toString() { return _desc; }
  }

  /**
   * Revision of the request form; later revisions have higher ids, and reports compare them.
   */
  public static enum PARevision
  {
    /**
     * Later constants have higher ids; send writes the id plus one, so CDCV1, at position 9, goes
     * out as 10.
     */
    INITIAL("Initial"),
    SA("SA"),
    BHAID("BH Aid"),
    FAMSPLIT("Family Split"),
    RVU("RVU"),
    APS("APS"),
    RVU2("RVU 2"),
    APS2("APS 2"),
    NORVU("No RVU"),
    CDCV1("CDC v1");

    private String _desc;
    PARevision(String desc) { _desc = desc; }
    public int getId() { return ordinal(); }
    public String toString() { return _desc; }
  }

  public static enum Complexity
  {
    /**
     * send writes the position plus one, so 0 means that no complexity is set.
     */
    LOW("Low"),
    MODERATE("Moderate"),
    HIGH("High");

    private String _desc;
    Complexity(String desc) { _desc = desc; }
    public int getId() { return ordinal(); }
    public String toString() { return _desc; }
  }

  /**
   * Report filter on whether a request has been made moot by a later one.
   */
  public static enum PAMoot
  {
    /**
     * Ids are given explicitly and do not depend on the order of the constants.
     */
    ALL(0, "All"),
    CURRENT(1, "Not Moot"),
    MOOT(2, "Moot");

    private int    _id;
    private String _desc;
    PAMoot(int id, String desc) { _id = id; _desc = desc; }
    public int getId() { return _id; }
    public String toString() { return _desc; }
  }
}
