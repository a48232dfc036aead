package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of patients, such as a group-therapy group.
 */
public class PatientGroup implements Id, Serializable
{
  private int           _id;
  private String        _name;
  private List<Patient> _patients;

  private PatientGroup(int id, String name, List<Patient> patients)
  {
    _id = id;
    _name = name;
    _patients = patients;
  }

  public int getId()
  {
    return _id;
  }

  @Override
  public String toString()
  {
    return _name;
  }

  /**
   * Each group is its name followed by its patient ids, ended by 0. Needs the session's patients
   * loaded; patients the session does not know are left out.
   */
  public static List<PatientGroup> load(Session session, HTTPComm comm) throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_GetPatientGroups", version);
    comm.getOutput("Milan_GetPatientGroups", version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);
    List<PatientGroup> groups = new ArrayList<PatientGroup>();
    int id;
    // Groups end at a 0 id, and each group's patient ids end at their own 0.
    while ((id = in.readInt()) != 0)
    {
      String name = in.readUTF();
      List<Patient> patients = new ArrayList<Patient>();
      int patientId;
      // Every id is read even when it is skipped, so the stream stays aligned.
      while ((patientId = in.readInt()) != 0)
      {
        Patient patient = session.getPatient(patientId);
        // Unknown patients are dropped, so a group can come back empty.
        if (patient != null)
          patients.add(patient);
      }
      groups.add(new PatientGroup(id, name, patients));
    }
    Collections.sort(groups, new IdUtils.OrderById());
    return groups;
  }
}
