/*
 * Holds one therapeutic foster care record and sends it to the server. The constructor packs forty
 * text values into one array in a fixed order and turns nulls into empty strings; every getter,
 * equals, hashCode and send depend on that index order. validate and validateForPA return an error
 * string or null, and validateForPA runs validate(true) before its own checks. send writes the
 * record only while the sync flag is set, then takes the new id from the reply and clears the
 * flag.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.Arrays;

import org.joda.time.LocalDate;

/**
 * Therapeutic foster care tab of a patient's chart, one per payor and date: status, outcome and
 * forty text fields (school, physician, workers, skills, plans and visitation), kept in the order
 * the constructor takes them.
 */
public class TFC implements Id, Serializable
{
  private int       _id;
  private Payor     _payor;
  private LocalDate _date;
  private Status    _status;
  private Outcome   _outcome;
  /**
   * The forty text values in constructor order; each getter reads a fixed index, e.g. index 3 is
   * the physician and index 39 the DHS comments.
   */
  private String[]  _fields;
  /**
   * True while the record has changes not yet sent; send returns false at once when it is false,
   * and sets it false after reading the reply.
   */
  private boolean   _needSync;

  public TFC(int id, Payor payor, LocalDate date, Status status, Outcome outcome, String outOther,
             String schName, String specialEd, String physician, String physPhone, String physAddr,
             String workerSup, String worker2, String wrkr2Phone, String wrkr2Addr, String wrkr2Sup,
             String medications, String allowance, String indSkills, String indProvider, String indActs,
             String recProvider, String subsProvider, String subsActs, String basicIssues,
             String basicProvider, String basicActs, String socialIssues, String socialProvider,
             String socialActs, String crisisPlan, String recPlan, String pFrequency, String pLength,
             String pLocation, String pParts, String pResps, String sFrequency, String sLength,
             String sLocation, String sParts, String sResps, String pRes, String mRes, String dhsComments,
             boolean needSync)
  {
    _id = id;
    _payor = payor;
    _date = date;
    _status = status;
    _outcome = outcome;
    // Adding or moving an entry here shifts every later index, so the getters and the order in
    // which send writes the fields must change with it.
    _fields = new String[] {outOther, schName, specialEd, physician, physPhone, physAddr, workerSup, worker2,
      wrkr2Phone, wrkr2Addr, wrkr2Sup, medications, allowance, indSkills, indProvider, indActs, recProvider,
      subsProvider, subsActs, basicIssues, basicProvider, basicActs, socialIssues, socialProvider, socialActs,
      crisisPlan, recPlan, pFrequency, pLength, pLocation, pParts, pResps, sFrequency, sLength, sLocation,
      sParts, sResps, pRes, mRes, dhsComments};
    // Nulls become empty strings so the trim and length calls in validate and the writeUTF calls
    // in send never meet a null.
    for (int i = 0; i < _fields.length; i++)
      if (_fields[i] == null)
        _fields[i] = "";
    _needSync = needSync;
  }

  public int getId() { return _id; }
  public Payor getPayor() { return _payor; }
  public Status getStatus() { return _status; }
  public Outcome getOutcome() { return _outcome; }
  public String getOutOther() { return _fields[0]; }
  public String getSchName() { return _fields[1]; }
  public String getSpecialEd() { return _fields[2]; }
  public String getPhysician() { return _fields[3]; }
  public String getPhysPhone() { return _fields[4]; }
  public String getPhysAddr() { return _fields[5]; }
  public String getWorkerSup() { return _fields[6]; }
  public String getWorker2() { return _fields[7]; }
  public String getWrkr2Phone() { return _fields[8]; }
  public String getWrkr2Addr() { return _fields[9]; }
  public String getWrkr2Sup() { return _fields[10]; }
  public String getMedications() { return _fields[11]; }
  public String getAllowance() { return _fields[12]; }
  public String getIndSkills() { return _fields[13]; }
  public String getIndProvider() { return _fields[14]; }
  public String getIndActs() { return _fields[15]; }
  public String getRecProvider() { return _fields[16]; }
  public String getSubsProvider() { return _fields[17]; }
  public String getSubsActs() { return _fields[18]; }
  public String getBasicIssues() { return _fields[19]; }
  public String getBasicProvider() { return _fields[20]; }
  public String getBasicActs() { return _fields[21]; }
  public String getSocialIssues() { return _fields[22]; }
  public String getSocialProvider() { return _fields[23]; }
  public String getSocialActs() { return _fields[24]; }
  public String getCrisisPlan() { return _fields[25]; }
  public String getRecPlan() { return _fields[26]; }
  public String getPFrequency() { return _fields[27]; }
  public String getPLength() { return _fields[28]; }
  public String getPLocation() { return _fields[29]; }
  public String getPParts() { return _fields[30]; }
  public String getPResps() { return _fields[31]; }
  public String getSFrequency() { return _fields[32]; }
  public String getSLength() { return _fields[33]; }
  public String getSLocation() { return _fields[34]; }
  public String getSParts() { return _fields[35]; }
  public String getSResps() { return _fields[36]; }
  public String getPRes() { return _fields[37]; }
  public String getMRes() { return _fields[38]; }
  public String getDHSComments() { return _fields[39]; }

  /**
   * Returns an error message, or null when valid. An OTHER outcome needs its explanation; when
   * saving now, a status is required as well.
   */
  public Object validate(boolean now)
  {
    // With now false a missing status passes, so only the outcome checks apply.
    if (now && _status == null)
      return "TFC Status is required.";
    // An explanation of only spaces fails here, e.g. "  " trims to length 0.
    if (_outcome == Outcome.OTHER && getOutOther().trim().length() == 0)
      return "Please explain the Other outcome.";
    // This check does not trim, so any explanation, even spaces, is refused when the outcome is
    // not OTHER, including a null outcome.
    if (_outcome != Outcome.OTHER && getOutOther().length() > 0)
      return "An outcome explanation is only allowed with Other.";
    return null;
  }

  /**
   * What a prior authorization needs from the tab: a valid tab, with the physician, the crisis
   * plan and the parent visitation plan filled in. A chart type of NONE asks for nothing.
   */
  public Object validateForPA(Patient.FullChart chartType)
  {
    if (chartType == Patient.FullChart.NONE)
      return null;
    Object err = validate(true);
    if (err != null)
      return err;
    if (getPhysician().trim().length() == 0)
      return "TFC Physician is required.";
    if (getCrisisPlan().trim().length() == 0)
      return "TFC Crisis Plan is required.";
    if (getPFrequency().trim().length() == 0)
      return "TFC Parent Visitation Frequency is required.";
    return null;
  }

  /**
   * Adds the tab when changed: patient id, payor id, date, status and outcome (1-based, 0 for
   * none), then the forty fields in order. Returns whether it was sent.
   */
  public boolean send(int patientId, HTTPComm comm) throws Exception
  {
    if (!_needSync)
      return false;
    final int version = 1;
    Transaction.log("CMH_AddTFC", version, "Send");
    // The payor must not be null here, since its id is read without a check.
    DataOutput out = comm.getOutput("CMH_AddTFC", version);
    out.writeInt(patientId);
    out.writeInt(_payor.getId());
    out.writeUTF(DateUtils.formatSQLDate(_date));
    // Enum positions are sent one higher so that 0 can mean none, e.g. CONTINUED (ordinal 1) goes
    // as 2 and OTHER (ordinal 5) as 6.
    out.writeInt(_status == null ? 0 : _status.ordinal() + 1);
    out.writeInt(_outcome == null ? 0 : _outcome.ordinal() + 1);
    for (String field : _fields)
      out.writeUTF(field);
    // The reply's detail code becomes the id; the flag is cleared only after this line, so an
    // exception leaves the record marked for another send.
    _id = Transaction.processReturnHeader(comm.getInput(), version).detailCode;
    _needSync = false;
    return true;
  }

  /**
   * Equal when payor, status, outcome and every field match; id and date are not compared.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof TFC)) return false;
    TFC other = (TFC)obj;
    // Payor, status and outcome are compared with ==, so two distinct Payor objects for the same
    // payor make the records unequal.
    return _payor == other._payor && _status == other._status && _outcome == other._outcome
        && Arrays.equals(_fields, other._fields);
  }

  @Override
  public int hashCode()
  {
    // Only the fields feed the hash, which stays consistent with equals because equal records
    // always have equal field arrays.
    return Arrays.hashCode(_fields);
  }

  /**
   * Declaration order sets the number send writes (ADMISSION 1, CONTINUED 2, DISCHARGE 3), so
   * reordering or inserting entries changes what is stored.
   */
  public static enum Status
  {
    ADMISSION("Admission"),
    CONTINUED("Continued Stay"),
    DISCHARGE("Discharge");

    private String _desc;
    Status(String desc) { _desc = desc; }
    public String toString() { return _desc; }
  }

  /**
   * Declaration order sets the number send writes, from REUNIFIED as 1 to OTHER as 6, so
   * reordering or inserting entries changes what is stored.
   */
  public static enum Outcome
  {
    REUNIFIED("Reunified"),
    ADOPTED("Adopted"),
    STEPDOWN("Step Down"),
    HIGHERCARE("Higher Level of Care"),
    RUNAWAY("Runaway"),
    OTHER("Other");

    private String _desc;
    Outcome(String desc) { _desc = desc; }
    public String toString() { return _desc; }
  }
}
