/*
 * Holds one set of ASI and TASI scores for a chart, with payor, stage and effective date. It is
 * read from a server reply stream, or built locally with id 0 and marked as needing sync. validate
 * checks score ranges and that a stage is set, and send posts "CMH_AddASI" and keeps the id the
 * server returns. setPayor resets the id so the next send adds a new record. equals compares payor
 * by reference plus all scores and stage, leaving out id and date.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class ASI implements Id, Serializable {

  /**
   * Scores are read from signed single bytes, so -1 survives as -1; send writes them back as
   * bytes.
   */
  private int       _id, _medical, _employ, _alcoholUse, _drugUse, _legalStatus, _familySocial, _psychStatus,
                    _chemical, _school, _empSup, _family, _peerSoc, _legal, _psychiatric;
  private LocalDate _effective;
  private Payor     _payor;
  private Stage     _stage;
  /**
   * False for records read from the server, so send skips them until setPayor changes something.
   */
  private boolean   _needSync=false;


  /**
   * The caller has already read the id; the remaining fields must be read in the server's order.
   */
  public ASI(Session session, int id, DataInput din) throws Exception {
    _id = id;
    _payor = session.getPayor(din.readInt());
    _medical = din.readByte();
    _employ = din.readByte();
    _alcoholUse = din.readByte();
    _drugUse = din.readByte();
    _legalStatus = din.readByte();
    _familySocial = din.readByte();
    _psychStatus = din.readByte();
    _chemical = din.readByte();
    _school = din.readByte();
    _empSup = din.readByte();
    _family = din.readByte();
    _peerSoc = din.readByte();
    _legal = din.readByte();
    _psychiatric = din.readByte();

    // Stage 0 means none; otherwise it is 1-based, so 3 selects values()[2], PREP.
    byte stage = din.readByte();
    if (stage == 0) {
      _stage = null;
    } else {
      _stage = Stage.values()[stage-1];
    }
    _effective = DateUtils.UTF2LocalDate(din.readUTF());
  }


  /**
   * Id 0 marks a record the server has not stored yet.
   */
  public ASI(Payor payor, int medical, int employ, int alcoholUse, int drugUse, int legalStatus, int familySocial, int psychStatus,
             int chemical, int school, int empSup, int family, int peerSoc, int legal, int psychiatric, LocalDate effective, Stage stage) {
    _id = 0;
    _payor = payor;
    _medical = medical;
    _employ = employ;
    _alcoholUse = alcoholUse;
    _drugUse = drugUse;
    _legalStatus = legalStatus;
    _familySocial = familySocial;
    _psychStatus = psychStatus;
    _chemical = chemical;
    _school = school;
    _empSup = empSup;
    _family = family;
    _peerSoc = peerSoc;
    _legal = legal;
    _psychiatric = psychiatric;
    _effective = effective;
    _stage = stage;
    _needSync = true;
  }


  @Override
  public int getId() { return _id; }


  public int getASIMedical() { return _medical; }


  public int getASIEmploy() { return _employ; }


  public int getASIAlcoholUse() { return _alcoholUse;}


  public int getASIDrugUse() { return _drugUse; }


  public int getASILegalStatus() { return _legalStatus; }


  public int getASIFamily_Social() { return _familySocial; }


  public int getASIPsychStatus() { return _psychStatus; }


  public int getTASIChemical() { return _chemical; }


  public int getTASISchool() { return _school; }


  public int getTASIEmpSup() { return _empSup; }


  public int getTASIFamily() { return _family; }


  public int getTASIPeerSoc() { return _peerSoc; }


  public int getTASILegal() { return _legal; }


  public int getTASIPsychiatric() { return _psychiatric; }


  public LocalDate getEffective() { return _effective; }


  public Payor getPayor() { return _payor; }


  public Stage getStage() { return _stage; }


  /**
   * Returns null on every path, whatever fullChart is.
   */
  public Object validateForPA(Patient.FullChart fullChart) {
    if ((fullChart != Patient.FullChart.NONE) && (fullChart != Patient.FullChart.OPTIONAL))
      return null;
    return null;
  }


  /**
   * Resetting the id makes the next send store a new record under the new payor.
   */
  public void setPayor(Payor payor) {
    _payor = payor;
    _id=0;
    _needSync=true;
  }


  /**
   * Returns the first failed rule as a message, or null when all pass; payorOnly skips every
   * check.
   */
  public Object validate(boolean payorOnly, int serviceCode) {
    if (payorOnly)
      return null;
    int nineCount=0;
    int[] tasisARR = new int[7];
    tasisARR[0]=_chemical;
    tasisARR[1]=_school;
    tasisARR[2]=_empSup;
    tasisARR[3]=_family;
    tasisARR[4]=_peerSoc;
    tasisARR[5]=_legal;
    tasisARR[6]=_psychiatric;

    for (int i = 0; i < tasisARR.length; i++) {
      if (tasisARR[i] == 9)
        nineCount = nineCount+1;
    }
    // Flags one to six 9s: three 9s gives 3 % 7 = 3, an error, while seven gives 0 and passes.
    if ((nineCount != 0) && (nineCount % tasisARR.length != 0))
      return "If one TASI value is 9, ALL values must be 9.";

    // ASI scores must lie in 0–9.
    if ((_medical < 0) || (_medical > 9))
      return "'Medical' must be 0-9";
    if ((_employ < 0) || (_employ > 9))
      return "'Employ/Support' must be 0-9";
    if ((_alcoholUse < 0) || (_alcoholUse > 9))
      return "'Alcohol Use' must be 0-9";
    if ((_drugUse < 0) || (_drugUse > 9))
      return "'Drug Use' must be 0-9";
    if ((_legalStatus < 0) || (_legalStatus > 9))
      return "'Legal Status' must be 0-9";
    if ((_familySocial < 0) || (_familySocial > 9))
      return "'Family/Social Rel.' must be 0-9";
    if ((_psychStatus < 0) || (_psychStatus > 9))
      return "'Psychiatric Status' must be 0-9";
    // TASI scores accept 0–4, 9, and also -1, which the message does not mention.
    if (((_chemical < 0) || (_chemical > 4)) && (_chemical != -1) && (_chemical != 9))
      return "'Chemical' must be 0-4 (or 9)";
    if (((_school < 0) || (_school > 4)) && (_school != -1) && (_school != 9))
      return "'School' must be 0-4 (or 9)";
    if (((_empSup < 0) || (_empSup > 4)) && (_empSup != -1) && (_empSup != 9))
      return "'Emp/Sup' must be 0-4 (or 9)";
    if (((_family < 0) || (_family > 4)) && (_family != -1) && (_family != 9))
      return "'Family' must be 0-4 (or 9)";
    if (((_peerSoc < 0) || (_peerSoc > 4)) && (_peerSoc != -1) && (_peerSoc != 9))
      return "'Peer/Soc' must be 0-4 (or 9)";
    if (((_legal < 0) || (_legal > 4)) && (_legal != -1) && (_legal != 9))
      return "'Legal' must be 0-4 (or 9)";
    if (((_psychiatric < 0) || (_psychiatric > 4)) && (_psychiatric != -1) && (_psychiatric != 9))
      return "'Psychiatric' must be 0-4 (or 9)";

    // A null stage fails here even when every score is valid.
    if (_stage == null)
      return "Stage is required";
    return null;
  }


  /**
   * Returns false without any request when nothing needs syncing. The payor must be set, since its
   * id is written unconditionally, and a null stage is sent as 0.
   */
  public boolean send(int chartId, HTTPComm comm) throws Exception {
    if (!_needSync) {
      return false;
    }
    Transaction.log("CMH_AddASI", 1, "Send");
    DataOutput dout = comm.getOutput("CMH_AddASI", 1);
    LocalDate oldDate;
    if (_id == 0){
      oldDate = new LocalDate();
    } else {
      oldDate = _effective;
    }

    dout.writeInt(chartId);
    dout.writeByte(_medical);
    dout.writeByte(_employ);
    dout.writeByte(_alcoholUse);
    dout.writeByte(_drugUse);
    dout.writeByte(_legalStatus);
    dout.writeByte(_familySocial);
    dout.writeByte(_psychStatus);
    dout.writeByte(_chemical);
    dout.writeByte(_school);
    dout.writeByte(_empSup);
    dout.writeByte(_family);
    dout.writeByte(_peerSoc);
    dout.writeByte(_legal);
    dout.writeByte(_psychiatric);
    dout.writeInt(_stage == null ? 0 : _stage.getId());
    dout.writeInt(_payor.getId());
    dout.writeUTF(DateUtils.formatSQLDate(_effective));

    // The id from the reply replaces 0 or the old id, and the record stops needing sync.
    _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
    _needSync = false;
    return true;
  }


  /**
   * Id and effective date are not compared, so a stored copy and an edited unsaved copy with the
   * same values are equal.
   */
  @Override
  public boolean equals(Object other) {
    if (other == this)
      return true;
    if (other == null)
      return false;
    if (!(other instanceof ASI))
      return false;
    ASI asi = (ASI) other;
    if (_payor != asi._payor)
      return false;
    if (_medical != asi._medical)
      return false;
    if (_employ != asi._employ)
      return false;
    if (_alcoholUse != asi._alcoholUse)
      return false;
    if (_drugUse != asi._drugUse)
      return false;
    if (_legalStatus != asi._legalStatus)
      return false;
    if (_familySocial != asi._familySocial)
      return false;
    if (_psychStatus != asi._psychStatus)
      return false;
    if (_chemical != asi._chemical)
      return false;
    if (_school != asi._school)
      return false;
    if (_empSup != asi._empSup)
      return false;
    if (_family != asi._family)
      return false;
    if (_peerSoc != asi._peerSoc)
      return false;
    if (_legal != asi._legal)
      return false;
    if (_psychiatric != asi._psychiatric)
      return false;
    if (_stage != asi._stage)
      return false;
    return true;
  }


  /**
   * Uses only four scores, which equal objects share, so it agrees with equals; scores 2, 3, 0, 0
   * give 2^3 = 1.
   */
  @Override
  public int hashCode() {
    return _medical ^ _employ ^ _alcoholUse ^ _drugUse;
  }


  /**
   * Ids run 1–6 in declaration order, matching the loading constructor's values()[n-1] lookup and
   * the id written by send.
   */
  public enum Stage implements Id {

    PRECONT(1, "Pre-Contemplation"), CONT(2, "Contemplation"), PREP(3, "Preparation"),
    ACTION(4, "Action"), MAINT(5, "Maintenance"), UNKNOWN(6, "Unknown");

    private int    _id;
    private String _desc;


    private Stage(int id, String desc) {
      _id = id;
      _desc = desc;
    }


    @Override
    public int getId() { return _id; }


    @Override
    public String toString() { return _desc; }
  }
}
