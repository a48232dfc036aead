package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * A therapist assigned to a patient's prior authorizations, as reviewer, QA or both, from
 * effective (inclusive) to expires (exclusive).
 */
public class PatientTherapist implements Serializable
{
  private Therapist _therapist;
  private Role      _role;
  private LocalDate _effective;
  private LocalDate _expires;

  public PatientTherapist(Therapist therapist, Role role, LocalDate effective, LocalDate expires)
  {
    _therapist = therapist;
    _role = role;
    _effective = effective;
    _expires = expires;
  }

  public Therapist getTherapist() { return _therapist; }
  public Role getRole() { return _role; }
  public LocalDate getEffective() { return _effective; }
  public LocalDate getExpires() { return _expires; }

  /**
   * The last day covered, derived from the exclusive expires date.
   */
  public LocalDate getThru()
  {
    return DateUtils.calcThru(_expires);
  }

  public void setTherapist(Therapist therapist) { _therapist = therapist; }
  public void setRole(Role role) { _role = role; }
  public void setEffective(LocalDate effective) { _effective = effective; }

  public void setThru(LocalDate thru)
  {
    _expires = DateUtils.calcExpires(thru);
  }

  /**
   * Returns an error message, or null when valid.
   */
  public Object validate()
  {
    if (_therapist == null)
      return "Patient Therapist must be set.";
    if (_role == null)
      return "Patient Therapist PA Role must be set.";
    if (_effective == null || _expires == null)
      return "Patient Therapist dates must be set.";
    // Expires must fall strictly after effective, so equal dates are rejected.
    if (_effective.compareTo(_expires) >= 0)
      return "Patient Therapist Expires must be after Effective.";
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof PatientTherapist)) return false;
    PatientTherapist other = (PatientTherapist)obj;
    // Therapist and role are compared by identity, which relies on shared session instances. Both
    // dates must be set or this throws.
    return _therapist == other._therapist && _role == other._role
        && _effective.equals(other._effective) && _expires.equals(other._expires);
  }

  @Override
  public int hashCode()
  {
    // Only the therapist id is hashed, which stays consistent with equals.
    return _therapist == null ? 0 : _therapist.getId();
  }

  /**
   * Copies each entry, so the copies can be edited without touching the originals.
   */
  public static List<PatientTherapist> clone(List<PatientTherapist> list)
  {
    List<PatientTherapist> result = new ArrayList<PatientTherapist>(list.size());
    for (PatientTherapist pt : list)
      result.add(new PatientTherapist(pt._therapist, pt._role, pt._effective, pt._expires));
    return result;
  }

  /**
   * Replaces the patient's therapist list on the server: therapist id, role, effective and
   * expires for each, ended by a zero therapist id.
   */
  public static void send(int patientId, List<PatientTherapist> list, HTTPComm comm) throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_SetPatientTherapists", version);
    DataOutput out = comm.getOutput("Milan_SetPatientTherapists", version);
    out.writeInt(patientId);
    for (PatientTherapist pt : list)
    {
      // Every entry needs a therapist, a role and both dates set, as validate checks, or this
      // throws.
      out.writeInt(pt._therapist.getId());
      // Role goes as its ordinal, so reordering Role changes what the server stores.
      out.writeInt(pt._role.ordinal());
      out.writeUTF(DateUtils.formatSQLDate(pt._effective));
      out.writeUTF(DateUtils.formatSQLDate(pt._expires));
    }
    // A zero therapist id ends the list, so a therapist with id 0 cannot be sent.
    out.writeInt(0);
    Transaction.processReturnHeader(comm.getInput(), version);
  }

  /**
   * Every patient's therapists, keyed by patient id: patient id, then the fields send writes.
   * Needs the session's therapists loaded; entries for unknown therapists are dropped.
   */
  public static Map<Integer, List<PatientTherapist>> load(Session session, HTTPComm comm) throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_GetPatientTherapists", version);
    comm.getOutput("Milan_GetPatientTherapists", version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);
    Map<Integer, List<PatientTherapist>> result = new HashMap<Integer, List<PatientTherapist>>();
    int patientId;
    // Records end at patient id 0. One patient's entries may come in several records and are
    // gathered under that patient's key.
    while ((patientId = in.readInt()) != 0)
    {
      Therapist therapist = session.getTherapist(in.readInt());
      // A role number outside the enum throws.
      Role role = Role.values()[in.readInt()];
      LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
      // The skip comes only after all four fields are read, so the stream stays aligned.
      if (therapist == null)
        continue;
      List<PatientTherapist> list = result.get(patientId);
      if (list == null)
      {
        list = new ArrayList<PatientTherapist>();
        result.put(patientId, list);
      }
      list.add(new PatientTherapist(therapist, role, effective, expires));
    }
    return result;
  }

  public static enum Role
  {
    REVIEW("Review"),
    QA("QA"),
    BOTH("Both");

    private String _desc;
    Role(String desc) { _desc = desc; }
    public String toString() { return _desc; }
  }
}
