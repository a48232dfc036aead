package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * One release of the patient's referral information: when, to whom and why.
 */
public class ReferralReleaseLogEntry implements Serializable
{
  private int       _id;
  private LocalDate _released;
  private String    _releasedTo;
  private String    _purpose;
  private boolean   _needSync;

  /**
   * A new entry, sent on the next save of the chart.
   */
  public ReferralReleaseLogEntry(LocalDate released, String releasedTo, String purpose)
  {
    _released = released;
    _releasedTo = releasedTo;
    _purpose = purpose;
    // A new entry has id 0 and needs sync, so the next send stores it and takes the id the server
    // gives it.
    _needSync = true;
  }

  /**
   * Reads release date, recipient and purpose.
   */
  public ReferralReleaseLogEntry(int id, DataInput in) throws Exception
  {
    _id = id;
    _released = DateUtils.UTF2LocalDate(in.readUTF());
    _releasedTo = in.readUTF();
    _purpose = in.readUTF();
    // A loaded entry matches the server. Nothing in this class marks it for sync again.
    _needSync = false;
  }

  public LocalDate getReleased() { return _released; }
  public String getReleasedTo() { return _releasedTo; }
  public String getPurpose() { return _purpose; }

  /**
   * Stores the entry if changed: patient id, entry id (0 for new), then the fields in read
   * order. The server answers the id in detailCode.
   */
  public void send(int patientId, HTTPComm comm) throws Exception
  {
    // Skipping entries already in sync keeps a chart save from sending the whole log again.
    if (!_needSync) return;
    final int version = 1;
    Transaction.log("Milan_SaveReferralReleaseLog", version, "Send");
    DataOutput out = comm.getOutput("Milan_SaveReferralReleaseLog", version);
    out.writeInt(patientId);
    out.writeInt(_id);
    out.writeUTF(DateUtils.formatSQLDate(_released));
    out.writeUTF(_releasedTo);
    out.writeUTF(_purpose);
    // If the reply fails, this throws before _needSync is cleared, so the entry is sent again on
    // the next save.
    _id = Transaction.processReturnHeader(comm.getInput(), version).detailCode;
    _needSync = false;
  }
}
