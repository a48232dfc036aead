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

  /**
   * Reads rows until an id of zero. Every field of a row is read even when its payor is unknown,
   * which keeps the stream aligned; such rows are then dropped.
   */
  public static List<PatientPayorSet> get(Session session, HTTPComm ioMgr) throws Exception {
    log("Milan_GetPatientPayorSet", 1);
    ioMgr.getOutput("Milan_GetPatientPayorSet", 1);
    DataInput in = ioMgr.getInput();
    processReturnHeader(in, 1);
    int id;
    List<PatientPayorSet> list = new ArrayList(100);
    while((id = in.readInt()) != 0) {
      int payorId = in.readInt();
      // The relation is looked up from the raw code, so Relation must be initialized before this
      // call.
      Relation rel = Relation.find(in.readInt());
      int type = in.readInt();
      int seq = in.readInt();
      int rank = in.readInt();
      int inv = in.readInt();
      String insName = in.readUTF();
      String insAddress = in.readUTF();
      String insCity = in.readUTF();
      String insState = in.readUTF();
      String insPhone = in.readUTF();
      String insGroup = in.readUTF();
      String insPlan = in.readUTF();
      LocalDate efflDate = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate termDate = DateUtils.UTF2LocalDate(in.readUTF());
      String firstName = in.readUTF();
      String lastName = in.readUTF();
      Payor payor = session.getPayor(payorId);
      PatientPayorSet pps = null;
      if(payor != null) {
        pps = new PatientPayorSet(id, rank, inv, seq, type, efflDate, termDate, payor, rel, insCity, insState, insPhone, insGroup, insPlan, insName, insAddress, firstName, lastName, false);
        list.add(pps);
      }
    }
    return list;
  }
}
