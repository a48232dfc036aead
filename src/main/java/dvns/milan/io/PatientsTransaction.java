/*
 * Reads the full patient list from the server and asks the server whether a new patient duplicates
 * an existing one. Both methods write a request, check the return header, then read the reply.
 */
package dvns.milan.io;

import dvns.data.Gender;
import dvns.data.VBitSet;
import dvns.milan.data.APSName;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class PatientsTransaction {

  public static List<Patient> get(Session session, HTTPComm ioMgr) throws Exception {
    Transaction.log("Milan_GetPatients", 1);
    ioMgr.getOutput("Milan_GetPatients", 1);
    DataInput in = ioMgr.getInput();
    Transaction.processReturnHeader(in, 1);
    // The first id is read before the loop and the next at its end, so a zero id ends the list
    // before any other field is read.
    int id = in.readInt();
    List<Patient> list = new ArrayList();
    while(id != 0) {
      // Gender is sent 1-based: a value of 1 maps to the first constant.
      Gender gen = Gender.values()[in.readInt() - 1];
      int warning = in.readInt();
      Patient.Warning pWarning = Patient.Warning.NONE;
      // Zero or a negative value means no warning; otherwise value n maps to Warning constant n-1.
      if(warning > 0) {
        pWarning = Patient.Warning.values()[warning -1];
      }
      int chartStatus = in.readInt();
      Patient.FullChart pChartStatus = Patient.FullChart.REQUIRED;
      // Zero or a negative value keeps REQUIRED; otherwise value n maps to constant n-1.
      if(chartStatus > 0) {
        pChartStatus = Patient.FullChart.values()[chartStatus -1];
      }
      
      Therapist thrp = IdUtils.find(session.getTherapists(), in.readInt());
      int cashCredit = in.readInt();
      // Reads as many flag bits as Patient.Flags has labels.
      VBitSet flags = new VBitSet(in, Patient.Flags.LABELS.length);
      LocalDate dob = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate curAdmit = DateUtils.UTF2LocalDate(in.readUTF());
      APSName ptName = new APSName(in);
      String ssn = in.readUTF();
      String rName = in.readUTF();
      String patient1 = in.readUTF();
      String patient2 = in.readUTF();
      String comments = in.readUTF();
      list.add(new Patient(id, ptName, rName, ssn, patient1, patient2, comments, gen, dob, effective, expires, curAdmit, session.getUser().getClient(), pWarning, pChartStatus, thrp, cashCredit, flags, false));
      id = in.readInt();
    }
    // The list is returned sorted by id, whatever order the server sent.
    Collections.sort(list, new IdUtils.OrderById());
    return list;
  }
  
  /**
   * Sends first name, last name, SSN, SQL-formatted birth date and client id. Only a reply of 1
   * counts as a duplicate. Any failure is printed and reported as not a duplicate.
   */
  public static boolean checkForDupePt(Patient check, HTTPComm ioMgr)throws Exception {
    boolean isDupe = false;
    try {
      Transaction.log("Milan_DupePatient", 1);
      DataOutput out = ioMgr.getOutput("Milan_DupePatient", 1);
      out.writeUTF(check.getFirstName());
      out.writeUTF(check.getLastName());
      out.writeUTF(check.getSSN());
      out.writeUTF(DateUtils.formatSQLDate(check.getDoB()));
      out.writeInt(check.getClient().getId());//org
      DataInput in = ioMgr.getInput();
      Transaction.processReturnHeader(in, 1);
      int dupe = in.readInt();
      if(dupe == 1) {
        isDupe = true;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return isDupe;
  }
}
