/*
 * Fetches the patients' payor sets from the server with the Milan_GetPatientPayorSet request. Each
 * record becomes a PatientPayorSet tied to a payor already held in the session.
 */
package dvns.milan.io;

import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.Relation;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class PatientPayorSetTransaction extends Transaction {

  public static List<PatientPayorSet> get(Session session, HTTPComm ioMgr) throws Exception {
    log("Milan_GetPatientPayorSet", 1);
    ioMgr.getOutput("Milan_GetPatientPayorSet", 1);
    DataInput in = ioMgr.getInput();
    processReturnHeader(in, 1);
    int id;
    List<PatientPayorSet> list = new ArrayList(100);
    // Records are read until a zero id. The fields must be read in exactly this wire order.
    while((id = in.readInt()) != 0) {
      int payorId = in.readInt();
      Relation rel = Relation.find(in.readInt());
      int copay = in.readInt();
      int sliding = in.readInt();
      int priority = in.readInt();
      int set = in.readInt();
      String fName = in.readUTF();
      String lName = in.readUTF();
      String account1 = in.readUTF();
      String account2 = in.readUTF();
      String account3 = in.readUTF();
      String account4 = in.readUTF();
      String refPhys = in.readUTF();
      LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
      String insured = in.readUTF();
      String othInsured = in.readUTF();
      Payor payor = session.getPayor(payorId);
      PatientPayorSet pps = null;
      // A record whose payor id is not in the session is dropped. Its fields have already been
      // read, so the stream stays aligned for the next record.
      if(payor != null) {
        pps = new PatientPayorSet(id, priority, set, sliding, copay, effective, expires, payor, rel, account1, account2, account3, account4, refPhys, fName, lName, insured, othInsured, false);
        list.add(pps);
      }
    }
    return list;
  }
}
