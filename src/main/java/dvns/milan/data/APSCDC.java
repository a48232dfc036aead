/*
 * Holds one CDC transaction record for a patient and moves it between the client and the server
 * over HTTPComm. A record is built either from local values, which marks it as needing sync, or by
 * a "Milan_GetAPSCDC" request whose reply is read field by field and whose ids are resolved
 * against the Session and Chart. send pushes the whole record with "Milan_PutAPSCDC" and keeps the
 * id the server returns. setTransDate and writeNewDate update only the date, and perform posts a
 * batch of actions and shows any failures. getFakePA turns the record's fields into a PriorAuth.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Gender;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class APSCDC implements Serializable {

  /**
   * Set true by the value constructor and cleared by a completed send; the loading constructor
   * leaves it false, so send on a loaded record writes nothing.
   */
  private boolean           _needSync;
  private int               _id, _transType;
  private PriorAuth         _priorAuth;
  private Patient           _patient;
  private Payor             _payor;
  private Facility          _facility;
  private DateTime          _transDate;
  private LocalDate         _DOB;
  private String            _SSN, _status, _comments;
  private Residence         _residence;
  private APSName           _name;
  private Gender            _gender;
  private VBitSet           _flags;
  private Diagnosis          _diagnosis;
  private Basic1            _patientInfo;
  private Basic2            _CDC;
  private CAR               _CAR;
  private ASI               _ASI;
  /**
   * Set numbers matched by getFacilityPayorSet and getPatientPayorSet; a value of 0 or less means
   * no set is chosen.
   */
  private int               _FPSint;
  private int               _PPSint;
  private Therapist         _therapist;
  private CustomTimeZone    _transTZ;
  private Session           _session;
  /**
   * Assigned only by the loading constructor, and writeNewDate uses it, so date updates depend on
   * a record built that way.
   */
  private HTTPComm          _comm;

  /**
   * Stores every argument as given, without checks, and flags the record so the next send pushes
   * it.
   */
  public APSCDC(int id, Session session, PriorAuth pa, Payor payor, Patient pat, APSName name, LocalDate DOB,
                String SSN, Gender gender, Facility fac, Therapist therapist, int transType, DateTime transDate,
                CustomTimeZone transTZ, Basic1 patientInfo, Residence residence, Diagnosis diagnosis,
                Basic2 CDC, CAR car, ASI asi, String comments, String status, int PPSint, int FPSint, VBitSet flags) {
    _id = id;
    _priorAuth = pa;
    _session = session;
    _transType = transType;
    _patient = pat;
    _payor = payor;
    _facility = fac;

    _diagnosis = diagnosis;
    _patientInfo = patientInfo;
    _CDC = CDC;
    _CAR = car;
    _ASI = asi;
    _residence = residence;
    _therapist = therapist;
    _PPSint = PPSint;
    _FPSint = FPSint;
    _transTZ = transTZ;
    _transDate = transDate;
    _DOB = DOB;
    _SSN = SSN;
    _status = status;
    _comments = comments;
    _name = name;
    _gender = gender;
    _flags = flags;
    _needSync = true;
  }


  /**
   * Sends the id, then reads the reply in a fixed order that must match the server's layout; ids
   * are looked up in the session (patient, payor, facility, therapists, time zone) or in the chart
   * (prior auth, diagnoses and the other parts).
   */
  public APSCDC(int id, Session session, Chart chart, HTTPComm comm) throws Exception {
    Transaction.log("Milan_GetAPSCDC", 1);
    DataOutput dout = comm.getOutput("Milan_GetAPSCDC", 1);
    dout.writeInt(id);
    DataInput din = comm.getInput();
    Transaction.processReturnHeader(din, 1);

    _comm = comm;

    _id = id;
    _session = session;
    _patient = session.getPatient(din.readInt());
    _payor = session.getPayor(din.readInt());
    _facility = session.getFacility(din.readInt());
    _transType = din.readInt();    
    _priorAuth = chart.getPriorAuth(din.readInt());
    _diagnosis = IdUtils.find(chart.getDiagnoses(), din.readInt());
    _patientInfo = IdUtils.find(chart.getBasic1s(), din.readInt());
    _CDC = IdUtils.find(chart.getBasic2s(), din.readInt());
    _CAR = IdUtils.find(chart.getCARs(), din.readInt());
    _ASI = IdUtils.find(chart.getASIs(), din.readInt());
    _residence = IdUtils.find(chart.getResidences(), din.readInt());
    _therapist = IdUtils.find(session.getTherapists(), din.readInt());
    _PPSint = din.readInt();
    _FPSint = din.readInt();
    _transTZ = session.getTimeZoneById(din.readInt());
    // The time zone is read first because the date string is parsed in that zone.
    _transDate = DateUtils.UTF2DateTime(din.readUTF(), _transTZ.getZone());
    _DOB = DateUtils.UTF2LocalDate(din.readUTF());
    _SSN = din.readUTF();
    _status = din.readUTF();
    _comments = din.readUTF();
    _name = new APSName(din);
    // Gender travels offset by one: a byte of 1 selects values()[0], and send writes getId()+1; a
    // byte of 0 would index -1 and throw.
    _gender = Gender.values()[din.readByte() - 1];
    // The bit set is read with one bit per FLAG_LABELS entry, two here.
    _flags = new VBitSet(din, FLAG_LABELS.length);
  }


  public int getId() { return _id; }


  public int getTransType() { return _transType; }


  public PriorAuth getPriorAuth() { return _priorAuth; }

  public Patient getPatient() { return _patient; }

  public Payor getPayor() { return _payor; }

  public Facility getFacility() { return _facility; }

  public DateTime getTransDate() { return _transDate; }


  public LocalDate getDOB() { return _DOB; }


  public String getSSN() { return _SSN; }


  public Residence getResidence() { return _residence; }


  public APSName getName() { return _name; }


  public Gender getGender() { return _gender; }


  public VBitSet getFlags() { return _flags; }

  /**
   * The index must lie within the bits read for FLAG_LABELS; a record built with null flags throws
   * here.
   */
  public boolean getFlag(int index) {
    return _flags.get(index);
  }


  /**
   * Takes the facility's zone, or the user's custom zone when there is no facility; the stored
   * _transTZ is not consulted.
   */
  public CustomTimeZone getTransDateTZ() {
    CustomTimeZone result = null;

    if (_facility == null) {
      result = _session.getUserCustomTZ();
    } else {
      result = _facility.getTimeZone();
    }
    return result;
  }


  /**
   * Scans every set and keeps the last match; the facility is compared by id and the payor by
   * reference. Because _FPSint > 0 is tested first, a record with no set returns null without
   * touching _facility.
   */
  public FacilityPayorSet getFacilityPayorSet(Session session) {
    FacilityPayorSet result = null;

    for(FacilityPayorSet fps : session.getFacilityPayorSets()) {
      if(_FPSint > 0 && fps.getFacility() == _facility.getId() && fps.getSet() == _FPSint && fps.getPayor() == _payor) {
        result = fps;
      }
    }
    return result;
  }


  /**
   * Like getFacilityPayorSet but compares payors by id and skips null entries; the last match
   * wins, and _patient is only dereferenced once the earlier conditions pass.
   */
  public PatientPayorSet getPatientPayorSet(Session session) {
    PatientPayorSet result = null;

    for (PatientPayorSet pps : session.getPatientPayorSets()) {
      if (pps != null && _payor != null && _PPSint > 0 && pps.getPatient() == _patient.getId() &&
              pps.getSet() == _PPSint && pps.getPayor().getId() == _payor.getId()) {
        result = pps;
      }
    }
    return result;
  }


  public Basic1 getPatientInfo() { return _patientInfo; }


  public Basic2 getCDC() { return _CDC; }


  public CAR getCAR() { return _CAR; }


  public ASI getASI() { return _ASI; }


  public String getStatus() { return _status; }


  public String getCDCComments() { return _comments; }


  public Diagnosis getDiagnosis() { return _diagnosis; }


  /**
   * Finds the chart's highest prior-auth id (only positive ids can win, since max starts at 0),
   * borrows that auth's program type, and builds an id-0 PriorAuth of revision CDCV1 from this
   * record's fields, its matching payor sets and the session's training flag.
   */
  public PriorAuth getFakePA(Session session, Chart chart) {
    PriorAuth result;
    int max = 0;
    for(PriorAuth pa : chart.getPAs()) {
      if(pa.getId() > max) {
        max = pa.getId();
      }
    }

    PriorAuth maxIdPA = chart.getPriorAuth(max);
    ProgramType pt = maxIdPA.getProgramType();
    String empty = "";

    result = new PriorAuth(0, 0, 0, 0, 0, getTransDateTZ(), getTransDateTZ(), getDOB(), 
                           null, getTransDate(), null, null, getTransDate(), null, 
                           empty, empty, empty, getSSN(), null, 
                           getPayor(), pt, null, null, getFacility(), null, 
                           null, null, getDiagnosis(), 
                           getResidence(), null, false, false, 
                           getName(), getGender(), 
                           getPatientPayorSet(session), getFacilityPayorSet(session), empty, 
                           PriorAuth.PARevision.CDCV1,
                           null, null, getPatientInfo(), getCDC(), getCAR(), getASI(), null, null, null, 
                           getPatient(), session.getDatabase() == Session.Database.TRAINING,
                           getTransType());
    return result;
  }


  /**
   * A failed server write is printed and passed on to the caller, and the old date stays.
   */
  public void setTransDate(DateTime transDate, CustomTimeZone transTZ) throws Exception {
    // Old values are kept so a failed write can restore them before rethrowing.
    DateTime oldDate = _transDate;
    CustomTimeZone oldTZ = _transTZ;
    _transDate = transDate;
    _transTZ = transTZ;
    try {
      writeNewDate();
    } catch (Exception e) {
      e.printStackTrace();
      _transDate = oldDate;
      _transTZ = oldTZ;
      throw e;
    }
  }


  /**
   * Sends id, formatted date and zone id; a null zone is written as 4 here, whereas send writes 0
   * for it.
   */
  public void writeNewDate() throws Exception {
    Transaction.log("Milan_APSCDCSetDate", 1);
    DataOutput dout = _comm.getOutput("Milan_APSCDCSetDate", 1);

    dout.writeInt(_id);
    dout.writeUTF(DateUtils.formatSQLDateTime(_transDate));
    dout.writeInt(_transTZ == null ? 4 : _transTZ.getId());
    Transaction.processReturnHeader(_comm.getInput(), 1);
  }


  /**
   * Returns at once when nothing changed. Otherwise it writes fields in the order the server
   * expects, with null references sent as id 0. The sync flag is cleared only after the reply
   * header is processed, so a failed send leaves the record pending.
   */
  public void send(HTTPComm comm) throws Exception {
    if (!_needSync)
      return;

    Transaction.log("Milan_PutAPSCDC", 1, "Send");
    DataOutput dout = comm.getOutput("Milan_PutAPSCDC", 1);

    dout.writeInt(_patient == null ? 0 : _patient.getId());
    dout.writeInt(_payor == null ? 0 : _payor.getId());
    dout.writeInt(_facility == null ? 0 : _facility.getId());
    dout.writeInt(_diagnosis == null ? 0 : _diagnosis.getId());
    dout.writeInt(_patientInfo == null ? 0 : _patientInfo.getId());
    dout.writeInt(_CDC == null ? 0 : _CDC.getId());
    dout.writeInt(_CAR == null ? 0 : _CAR.getId());
    dout.writeInt(_ASI == null ? 0 : _ASI.getId());
    dout.writeInt(_residence == null ? 0 : _residence.getId());
    dout.writeInt(_transTZ == null ? 0 : _transTZ.getId());
    dout.writeInt(_transType);
    dout.writeInt(_priorAuth == null ? 0 : _priorAuth.getId());
    dout.writeInt(_therapist == null ? 0 : _therapist.getId());
    dout.writeInt(_PPSint);
    dout.writeInt(_FPSint);
    dout.writeUTF(DateUtils.formatSQLDateTime(_transDate));
    dout.writeUTF(DateUtils.formatSQLDate(_DOB));
    dout.writeUTF(_SSN);
    dout.writeUTF(_status);
    dout.writeUTF(_comments);

    dout.writeUTF(_name.getFirst());
    dout.writeUTF(_name.getMiddle());
    dout.writeUTF(_name.getLast());
    dout.writeUTF(_name.getMaiden());
    // Suffix is written as its id in a single byte.
    dout.writeByte(_name.getSuffix().getId());

    dout.writeByte(_gender.getId()+1);

    // A record without flags sends a single zero byte where the bit set would go.
    if (_flags == null)
      dout.writeByte(0);
    else
      _flags.send(dout);

    // The server's detail code becomes the record id.
    _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;

    _needSync = false;
  }


  /**
   * Writes each item as id, action id and info, then a 0 that ends the list, so an item with id 0
   * would cut the list short. The reply repeats id, action and error until an id of 0. Returns
   * true only when no error text came back.
   */
  public static boolean perform(List<PAExtraPerformItem> list, Component target, HTTPComm comm) throws Exception {
    Transaction.log("Milan_APSCDCAction", 1);
    DataOutput dout = comm.getOutput("Milan_APSCDCAction", 1);

    List<String> errors = new ArrayList<String>();

    for (PAExtraPerformItem item : list) {
      dout.writeInt(item.getId());
      dout.writeInt(item.getAction().getId());
      dout.writeUTF(item.getInfo());
    }
    dout.writeInt(0);

    DataInput din = comm.getInput();
    Transaction.processReturnHeader(din, 1);
    // Only entries with non-empty error text are collected.
    for (int id = din.readInt(); id != 0; id = din.readInt()) {
      String act = din.readUTF();
      String err = din.readUTF();
      if (err.length() > 0)
        errors.add(act + " action for CDC number " + id + " failed: " + err);
    }
    // errors are shown in batches of 20 per dialog
    int counter = 0;
    String toPrint = "";
    // With 45 errors, the first 20 accumulate, the 21st shows that batch and starts a new one, the
    // 41st shows 21–40, and the final block shows 41–45.
    for (String resp : errors) {
      if (counter < 20) {
        counter++;
        toPrint = toPrint + "\n" + resp;
        continue;
      }
      MsgDlg.showError(target, toPrint);
      counter = 1;
      toPrint = "\n" + resp;
    }
    // The counter is above zero exactly when at least one error was collected.
    if (counter > 0) {
      MsgDlg.showError(target, toPrint);
      return false;
    } else {
      return true;
    }
  }


  /**
   * Its length sets how many flag bits the loading constructor reads.
   */
  public static final String[] FLAG_LABELS = {
          "CDCEdit", "CDCOnly"
  };


  /**
   * One entry for perform; _type is stored, but perform sends only id, action and info.
   */
  public static class PAExtraPerformItem implements Serializable {

    private int                  _id;
    private String               _info;
    private PAExtra.Type         _type;
    private PAExtraPerformAction _action;


    public PAExtraPerformItem(int id, PAExtraPerformAction action, String info, PAExtra.Type type) {
      _id = id;
      _info = info;
      _action = action;
      _type = type;
    }


    public int getId() { return _id; }


    public String getInfo() { return _info; }

    public PAExtraPerformAction getAction() { return _action; }

    public PAExtra.Type getType() { return _type; }
  }


  /**
   * The ids are what perform writes for each item's action.
   */
  public enum PAExtraPerformAction {
    ADDCOMMENT(1,"AddComment"),
    MAKEFINAL(2,"MakeFinal"),
    RESUBMIT(3,"Resubmit"),
    HOLD(4,"Hold");

    private int    _id;
    private String _desc;


    private PAExtraPerformAction(int id, String desc) {
      _id = id;
      _desc = desc;
    }


    public int getId() { return _id; }


    @Override
    public String toString() { return _desc; }
  }
}
