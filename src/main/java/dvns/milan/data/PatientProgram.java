/*
 * Holds one admission of a patient to a program: an admit date up to an exclusive expiry date, the
 * discharge transaction type and the user who recorded it. load reads the Milan_GetPatientPrograms
 * stream into per-id lists, each sorted by program and then dates. The static send writes a batch
 * through the private send, one record at a time. A dirty flag is kept for callers to set and
 * clear, and no setter here changes it.
 */
package dvns.milan.data;

import dvns.milan.data.lookups.TransactionType;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class PatientProgram implements Serializable, Comparable<PatientProgram>
{
  private Program       _program;
  private TransactionType  _discharge;
  private LocalDate        _effective;
  private LocalDate        _expires;
  private User          _user;
  private boolean       _dirty  = false;

  public PatientProgram(Program program, TransactionType discharge, LocalDate effective, LocalDate expires, User user)
  {
    _program = program;
    _discharge = discharge;
    _effective = effective;
    _expires = expires;
    _user = user;
  }

  /**
   * Reads fields in stream order: program id, discharge type id, admit date, expiry date and user
   * id, each resolved through the session; load drops any record whose program comes back null.
   */
  public PatientProgram(DataInput in, Session session) throws Exception
  {
    _program = session.getProgram(in.readInt());
    _discharge = session.getTransactionType(in.readInt());
    _effective = DateUtils.UTF2LocalDate(in.readUTF());
    _expires = DateUtils.UTF2LocalDate(in.readUTF());
    _user = session.getUser(in.readInt());
  }

  public Program getProgram()
  {
    return _program;
  }

  public TransactionType getDischarge()
  {
    return _discharge;
  }

  public LocalDate getEffective()
  {
    return _effective;
  }

  public LocalDate getExpires()
  {
    return _expires;
  }

  /**
   * Derives the displayed end date from the stored exclusive expiry through DateUtils; setThru
   * stores through the reverse conversion, DateUtils.calcExpires.
   */
  public LocalDate getThru()
  {
    return DateUtils.calcThru(_expires);
  }

  public User getUser()
  {
    return _user;
  }

  public void setUser(User user)
  {
    _user = user;
  }

  public void setDirty()
  {
    _dirty = true;
  }

  public void setClean()
  {
    _dirty = false;
  }

  public boolean isDirty()
  {
    return _dirty;
  }

  @Override
  public String toString()
  {
    // Prints the range half-open, with the admit date included and the expiry date excluded.
    return _program + " [" + _effective + "," + _expires + ")";
  }

  public String getUserName()
  {
    // A null user shows as the fixed label; otherwise the format is last name, comma, first name.
    return (_user != null) ? _user.getLName() + ", " + _user.getFName()
                           : "Before Tracking";
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (obj == null) return false;
    if (!(obj instanceof PatientProgram)) return false;
    PatientProgram other = (PatientProgram)obj;
    // Equality covers program, discharge and both dates but not the user or the dirty flag, so
    // changing only the user leaves two records equal.
    if (!_program.equals(other._program)) return false;
    if (!_discharge.equals(other._discharge)) return false;
    if (_effective.compareTo(other._effective) != 0) return false;
    if (_expires.compareTo(other._expires) != 0) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Hashes on the program id alone; records for one program with different dates share a hash
    // and are told apart by equals.
    return _program.getId();
  }

  public int compareTo(PatientProgram pp)
  {
    // Orders by program, then admit date, then expiry date; load sorts each list with this
    // ordering.
    int temp = _program.compareTo(pp._program);
    if (temp != 0) return temp;

    temp = _effective.compareTo(pp._effective);
    if (temp != 0) return temp;

    return _expires.compareTo(pp._expires);
  }

  public void setProgram(Program program)
  {
    _program = program;
  }

  public void setDischarge(TransactionType discharge)
  {
    _discharge = discharge;
  }

  public void setEffective(LocalDate effective)
  {
    _effective = effective;
  }

  public void setThru(LocalDate thru)
  {
    _expires = DateUtils.calcExpires(thru);
  }

  public Object validate()
  {
    if (getProgram() == null)
      return "Patient Program must be set.";

    // Keeps the rule that an open-ended stay, with the maximum sentinel expiry built here, has
    // discharge id 0, and any other expiry has a nonzero discharge. For example, a sentinel expiry
    // with discharge id 3 fails the second check.
    if (getDischarge().getId() == 0 &&
        _expires.compareTo(new LocalDate(9999, 12, 31)) != 0)
      return "Patient Program Discharge must be set.";
    if (getDischarge().getId() != 0 &&
        _expires.compareTo(new LocalDate(9999, 12, 31)) == 0)
      return "Patient Program Discharge must not be set.";

    // Expiry is exclusive, so it must fall strictly after the admit date; equal dates would give
    // an empty range and are rejected.
    if (_effective.compareTo(_expires) >= 0)
      return "Patient Program Discharge Date must be after Admit Date.";

    // new LocalDate() is today in the default time zone, so an admit dated today passes.
    if (_effective.isAfter(new LocalDate()))
      return "Patient Program Admit Date cannot be in the future.";

    return null;
  }

  /**
   * Writes one record: program id, admit and expiry as SQL date strings, then the discharge id,
   * with 0 for none. This order differs from the one the stream constructor reads.
   */
  private void send(DataOutput out) throws Exception
  {

   out.writeInt(_program.getId());
    out.writeUTF(DateUtils.formatSQLDate(_effective));
    out.writeUTF(DateUtils.formatSQLDate(_expires));
    out.writeInt((_discharge == null) ? 0 : _discharge.getId());
  }

  public static void send(Patient patient, List<PatientProgram> patProgs, HTTPComm comm)
    throws Exception
  {
    // An empty list returns before any request, so nothing is logged or sent.
    if (patProgs.size() == 0) return; 
    final int version = 1;
    Transaction.log("Milan_SetPatientPrograms", version);
    DataOutput out = comm.getOutput("Milan_SetPatientPrograms", version);
    out.writeInt(patient.getId()); 
    for (PatientProgram patProg : patProgs)
    {
      patProg.send(out);
    }
    // A zero after the last record ends the list for the server; the return header is read only
    // after the whole batch is written.
    out.writeInt(0); 
    Transaction.processReturnHeader(comm.getInput(), version);
  }

  public static Map<Integer, List<PatientProgram>> load(Session session, HTTPComm comm)
    throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_GetPatientPrograms", version);
    comm.getOutput("Milan_GetPatientPrograms", version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);

    Map<Integer, List<PatientProgram>> programs = new HashMap<Integer, List<PatientProgram>>();
    int id;
    // Each record is preceded by a nonzero id that serves as the map key; a zero id ends the
    // stream.
    while ((id = in.readInt()) != 0)
    {
      List list  = programs.get(id);
      // The list is created before the record is read, so an id whose records all lack a program
      // still maps to an empty list.
      if (list == null)
      {
        list = new ArrayList<PatientProgram>();
        programs.put(id, list);
      }
      PatientProgram pp = new PatientProgram(in, session);
      if (pp.getProgram() != null)
        list.add(pp);
    }

    for (List<PatientProgram> list : programs.values())
      Collections.sort(list);

    return programs;
  }
}
