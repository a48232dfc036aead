/*
 * Holds one PATermination record: the patient and prior auth it concerns, its type and status, a
 * CDC key, a date with its time zone, submit comments and a recipient ID. It is built either from
 * all fields or from a DataInput stream, which resolves the patient and zone through the Session
 * and the prior auth through the Chart. save writes the record under the Milan_AddPATermination
 * command and then reads the reply header.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.DateTime;

public class PATermination implements Id,Serializable{
   /**
    * The stream constructor indexes values() by the wire int, so each id must equal its ordinal.
    */
   public enum PATermType{
      ANY(0,"*ANY*"),
      CONTEST(1,"Contest Termination"),
      COURTESY(2,"Courtesy Termination");

      private int _id;
      private String _desc;

      private PATermType(int id, String desc){
         _id = id;
         _desc = desc;
      }

      public int getId(){
         return _id;
      }

      @Override
      public String toString(){
         return _desc;
      }
   }

   /**
    * The same ordinal-equals-id rule as PATermType applies, with ids 0 through 4 in declaration
    * order.
    */
   public enum PATermStatus{
      ANT(0,"*ANY*"),
      DRAFT(1,"Draft"),
      SUBMITTED(2,"Submitted"),
      DMHREJECTED(3,"DMHRejected"),
      FINAL(4,"Final"); 

      private int _id;
      private String _desc;

      private PATermStatus(int id, String desc){
         _id = id;
         _desc = desc;
      }

      public int getId(){
         return _id;
      }

      @Override
      public String toString(){
         return _desc;
      }
   }

   private int _id;
   private int _cdcKey;
   private CustomTimeZone _dateTZ;
   private DateTime _date;
   private PATermStatus _status;
   private PATermType _type;
   private Patient _patient;
   private PriorAuth _priorAuth;
   private String _submitComments;
   private String _recipientID;

   public PATermination(int id, int cdcKey, CustomTimeZone dateTZ, DateTime date, Patient patient, PATermStatus status,
     PATermType type,PriorAuth priorauth,String submitComments, String recipientID){
      _id = id;
      _cdcKey = cdcKey;
      _dateTZ = dateTZ;
      _date = date;
      _patient = patient;
      _status = status;
      _type = type;
      _priorAuth = priorauth;
      _submitComments = submitComments;
      _recipientID = recipientID;
   }

   /**
    * Reads, in order: patient, prior auth, status, type, CDC key, zone, then the strings. The
    * patient id comes from the stream and is resolved by the Session, not taken from the chart.
    */
   public PATermination(Chart chart, int id, Session session, DataInput in) throws Exception{
      _id = id;
      _patient = session.getPatient(in.readInt());
      _priorAuth = chart.getPriorAuth(in.readInt());
      _status = PATermStatus.values()[in.readInt()];
      _type = PATermType.values()[in.readInt()];
      _cdcKey = in.readInt();
      _dateTZ = session.getTimeZoneById(in.readInt());
      // The zone id must precede the date string, because the date is parsed in that zone.
      _date = DateUtils.UTF2DateTime(in.readUTF(),_dateTZ.getZone());
      _submitComments = in.readUTF();
      _recipientID = in.readUTF();      
   }

   @Override
   public int getId(){
      return _id;
   }

   public int getCDCKey(){
      return _cdcKey;
   }

   public CustomTimeZone getDateTZ(){
      return _dateTZ;
   }

   public DateTime getDate(){
      return _date;
   }

   public Patient getPatient(){
      return _patient;
   }

   public PATermStatus getStatus(){
      return _status;
   }

   public PATermType getType(){
      return _type;
   }

   public PriorAuth getPriorAuth(){
      return _priorAuth;
   }

   public String getRecipientID(){
      return _recipientID;
   }

   public String getSubmitComments(){
      return _submitComments;
   }

   @Override
   public int hashCode(){
      // Sums the id, CDC key and patient id, all of which equals compares. For example, 2 + 3 + 40
      // gives 11*45 = 495.
      return 11*(_id + _cdcKey + _patient.getId());
   }

   @Override
   public boolean equals(Object other){
      if(other==this)
         return true;
      if(other==null)
         return false;
      if(!(other instanceof PATermination))
         return false;

      PATermination o = (PATermination)other;
      if(_id!=o.getId())
         return false;
      if(_cdcKey!=o.getCDCKey())
         return false;
      if((_patient==null && o._patient!=null) || (_patient!=null && o._patient==null) || (_patient!=null && !_patient.equals(o._patient)))
         return false;
      if((_priorAuth==null && o._priorAuth!=null) || (_priorAuth!=null && o._priorAuth==null) || (_priorAuth!=null && !_priorAuth.equals(o._priorAuth)))
         return false;
      // Status, type, date, submit comments and recipient ID are dereferenced directly, so they
      // must be non-null on this object.
      if(!_status.equals(o._status))
         return false;
      if(!_type.equals(o._type))
         return false;
            if(!_date.equals(o._date))
         return false;
            if(!_submitComments.equals(o._submitComments))
         return false;
            if(!_recipientID.equals(o._recipientID))
         return false;
      return true;
   }

   /**
    * Writes the id, patient id, prior auth id, zone id (4 when none), type id, status id and CDC
    * key, then the date and two strings. Type comes before status here, the reverse of the stream
    * constructor. Patient, prior auth, type and status must be non-null.
    */
   public void save(MilanIO io) throws Exception{
      Transaction.log("Milan_AddPATermination",1,"Send");
      DataOutput out = io.getComm().getOutput("Milan_AddPATermination",1);

      out.writeInt(_id);
      out.writeInt(_patient.getId());
      out.writeInt(_priorAuth.getId());
      out.writeInt(this._dateTZ==null? 4 : _dateTZ.getId());
      out.writeInt(this._type.getId());
      out.writeInt(_status.getId());
      out.writeInt(_cdcKey);
      out.writeUTF(DateUtils.formatSQLDateTime(this.getDate()));
      out.writeUTF(_submitComments);
      out.writeUTF(_recipientID);

      Transaction.processReturnHeader(io.getComm().getInput(),1);
   }
}
