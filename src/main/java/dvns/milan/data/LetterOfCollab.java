/*
 * Holds one LetterOfCollab record, which links two agencies (home and away) to a patient, a prior
 * auth and an auth bundle, with a status, a date and contact details for each side. An instance is
 * built in one of two ways: from a DataInput stream, reading fields in a fixed order and resolving
 * references through the Chart and Session, or from the all-fields constructor when the letter is
 * new. validate checks the user-entered fields and returns the first failure message. save writes
 * the record under the Milan_AddLOC command in its own field order, which differs from the read
 * order, and then reads the reply header.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.DateTime;

public class LetterOfCollab implements Id,Serializable{
   /**
    * The stream constructor picks a constant by ordinal, which works only while each id equals its
    * position (ANY 0 through DEFUNCT 8). Any new constant must keep that order. toString gives the
    * display label, not the constant name.
    */
   public static enum LOCStatus{      
      ANY(0, "*ANY*"),
      EDITING(1, "Editing"),
      DRAFT(2, "Draft"),
      SUBMITTED(3, "Submitted"),
      FINAL(4, "Final"),
      INCOMING(5, "Incoming"),
      DMHREJECTED(6, "DMH_Rejected"),
      DMHACCEPTED(7, "DMH_Accepted"),
      DEFUNCT(8, "Defunct");

      private int _id;
      private String _desc;

      private LOCStatus(int id, String desc){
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

   private boolean _isInternal; // internal or directional LOC.
   private boolean _canEdit;
   private boolean _isAcceptable; // is in acceptable criteria?
   /**
    * Whole-number amounts for each side. validate requires both to be non-zero and, unless a
    * bundle is flagged as needed, their sum must be within the caller's maximum.
    */
   private int _amountHome;
   private int _amountAway;
   private int _id;
   private int _sequence;
   private int _cdcKey;
   private AuthBundle _bundle;
   private CustomTimeZone _dateTZ;
   private DateTime _date;
   private LOCStatus _status;
   private Patient _patient;
   private PriorAuth _priorAuth;
   private String _comments;
   private String _location;
   private String _paNumber;
   private String _recipientID;
   private String _npiHome;
   private String _npiAway;
   private String _emailHome;
   private String _emailAway;
   private String _name;
   private String _phone;
   /**
    * One set of service flags per agency. The stream form reads each with VBitSet(in,6), and save
    * writes a single zero byte in place of a null set.
    */
   private VBitSet _servicesHome;
   private VBitSet _servicesAway;

   //-- bundle, patient, prior auth, and dateTZ must be resolved before
   //   calling this ctor.
   public LetterOfCollab(Chart chart, int id, Session session, DataInput in) throws Exception{
      _id = id;
      _sequence = in.readInt();
      _bundle = session.getAuthBundle(in.readInt());
      _amountHome = in.readInt();
      _amountAway = in.readInt();
      // The patient comes from the chart, so no patient id is read from the stream.
      _patient = chart.getPatient();
      _priorAuth = chart.getPriorAuth(in.readInt());
      // Only the int 1 means internal; any other value means directional.
      _isInternal = in.readInt() == 1;
      // An internal letter starts as not acceptable and a directional one as acceptable;
      // setAcceptable can change this later.
      _isAcceptable = !_isInternal;
      // An out-of-range status value throws ArrayIndexOutOfBoundsException and ends the read.
      _status = LOCStatus.values()[in.readInt()];
      _dateTZ = session.getTimeZoneById(in.readInt());
      _cdcKey = in.readInt();

      _servicesHome = new VBitSet(in,6);
      _servicesAway = new VBitSet(in,6);

      // The strings arrive in a fixed order that must match the sender; reordering any readUTF
      // would shift every later field.
      _location = in.readUTF();
      _recipientID = in.readUTF();
      _paNumber = in.readUTF();
      // Parsed in the zone of _dateTZ read above, so the zone id must come before the date in the
      // stream.
      _date = DateUtils.UTF2DateTime(in.readUTF(),_dateTZ.getZone());
      _name = in.readUTF();
      _phone = in.readUTF();
      _emailHome = in.readUTF();
      _emailAway = in.readUTF();
      _npiHome = in.readUTF();
      _npiAway = in.readUTF();
      _comments = in.readUTF();
   }

   //-- used when creating a new object.
   public LetterOfCollab(boolean intern, int id, int sequence, int amountHome, int amountAway, 
     LOCStatus status, DateTime date, CustomTimeZone dateTZ, int cdcKey, Patient patient, 
     PriorAuth priorAuth, AuthBundle bundle, String comments, String location, String paNumber,
     String recipId, String npiHome, String npiAway, String emailHome, String emailAway, String name,
     String phone, VBitSet servicesHome, VBitSet servicesAway){
      _isInternal = intern;
      // Acceptability starts as the opposite of intern, the same rule as in the stream
      // constructor.
      _isAcceptable = !intern;
      _id = id;
      _sequence = sequence;
      _dateTZ = dateTZ;
      _amountHome = amountHome;
      _amountAway = amountAway;
      _cdcKey = cdcKey;
      _status = status;
      _date = date;
      _patient = patient;
      _priorAuth = priorAuth;
      _bundle = bundle;
      _comments = comments;
      _location = location;
      _paNumber = paNumber;
      _recipientID = recipId;
      _npiHome = npiHome;
      _npiAway = npiAway;
      _emailHome = emailHome;
      _emailAway = emailAway;
      _name = name;
      _phone = phone;
      // The bit sets are stored by reference, so the caller's objects are shared with this letter.
      _servicesHome = servicesHome;
      _servicesAway = servicesAway;
   }

   public boolean isInternal(){
      return _isInternal;
   }

   public boolean isAcceptable(){
      return _isAcceptable;
   }

   @Override
   public int getId(){
      return _id;
   }

   public int getSequence(){
      return _sequence;
   }

   public int getAmountHome(){
      return _amountHome;
   }

   public int getAmountAway(){
      return _amountAway;
   }

   public int getCDCKey(){
      return _cdcKey;
   }

   public AuthBundle getBundle(){
      return _bundle;
   }

   public DateTime getDate(){
      return _date;
   }

   public CustomTimeZone getDateTZ(){
      return _dateTZ;
   }

   public LOCStatus getStatus(){
      return _status;
   }

   public Patient getPatient(){
      return _patient;
   }

   public PriorAuth getPriorAuth(){
      return _priorAuth;
   }

   public String getComments(){
      return _comments;
   }

   public String getLocation(){
      return _location;
   }

   public String getPANumber(){
      return _paNumber;
   }

   public String getRecipientID(){
      return _recipientID;
   }

   public String getNPIHome(){
      return _npiHome;
   }

   public String getNPIAway(){
      return _npiAway;
   }

   public String getEmailHome(){
      return _emailHome;
   }

   public String getEmailAway(){
      return _emailAway;
   }

   public String getName(){
      return _name;
   }

   public String getPhone(){
      return _phone;
   }

   public VBitSet getServicesHome(){
      return _servicesHome;
   }

   public VBitSet getServicesAway(){
      return _servicesAway;
   }

   /**
    * Reads one flag by index from the home set; _servicesHome must be non-null.
    */
   public boolean getServiceHome(int serv){
      return _servicesHome.get(serv);
   }

   public boolean getServiceAway(int serv){
      return _servicesAway.get(serv);
   }

   public void setSource(boolean isInt){
      int intInt = isInt? 1:0;
   }

   public void setEditable(boolean ed){
      _canEdit = ed;
   }

   /**
    * A null status is ignored and the current one is kept.
    */
   public void setStatus(LOCStatus status){
      if(status!=null)
         _status = status;
   }

   public void setAcceptable(boolean s){
      _isAcceptable = s;
   }

   /**
    * Checks fields in a fixed order and returns the first failure as a String, or null when all
    * pass, so callers see one problem at a time. For example, a 1-character name returns "Name is
    * required." before any email is checked.
    */
   public Object validate(int amountMax, boolean lkneedsBundle){
      if(_name.length()>55)
         return "Name must be 55 characters or less in length.";
      if(_name.length()<2)
         return "Name is required.";
      if(_emailHome.length()>50)
         return "Email must be 50 characters or less in length.";
      if(_emailHome.length()<5)
         return "Email is required.";
      // The away email may be empty; only its maximum length is enforced.
      if(!(_emailAway.length()==0) && _emailAway.length()>50)
         return "Other agency email (if given) cannot be more than 50 characters in length.";
      if(_phone.length()>25)
         return "Phone must be 25 characters or less in length.";
      if(_phone.length()<7)
         return "Phone is required.";
      // An empty away NPI passes both checks. Otherwise the digit test runs first, so "12AB"
      // reports the digit message and "12345" reports the 10-digit message.
      if(!_npiAway.isEmpty() && !_npiAway.matches("\\d+"))
         return "Other agency NPI must be all numbers.";
      if(_npiAway.length()>0 && _npiAway.length()!=10)
         return "Second agency NPI, if provided, must be 10 digits.";
      if((_amountHome == 0) || (_amountAway==0))
         return "Dollar amounts must be provided for both agencies.";
      // Skipped when lkneedsBundle is true. For example, amounts 600 and 500 against amountMax
      // 1000 fail only when lkneedsBundle is false.
      if((_amountHome + _amountAway > amountMax) && !lkneedsBundle)
         return "Total of requested amounts exceeds bundle amount.";
      return null;
   }
   
   @Override
   public int hashCode(){
      return 13*(_amountHome+_amountAway+_id);
   }

   @Override
   public boolean equals(Object other){
      // Compares id, amounts, CDC key and the reference and string fields. _sequence, _isInternal,
      // _isAcceptable and _dateTZ are not part of equality.
      if(other==this)
         return true;
      if(other==null)
         return false;

      if(!(other instanceof LetterOfCollab))
         return false;

      LetterOfCollab o = (LetterOfCollab)other;
      if(_id!=o.getId())
         return false;
      if(_amountAway!=o.getAmountAway())
         return false;
      if(_amountHome!=o.getAmountHome())
         return false;
      if(_cdcKey!=o.getCDCKey())
         return false;
      // Bundle, patient, prior auth, away NPI, away email and both service sets are compared so
      // that two nulls count as equal.
      if((_bundle==null && o._bundle!=null) || (_bundle!=null && o._bundle==null) || (_bundle!=null && !_bundle.equals(o._bundle)))
         return false;
      if((_patient==null && o._patient!=null) || (_patient!=null && o._patient==null) || (_patient!=null && !_patient.equals(o._patient)))
         return false;
      if((_priorAuth==null && o._priorAuth!=null) || (_priorAuth!=null && o._priorAuth==null) || (_priorAuth!=null && !_priorAuth.equals(o._priorAuth)))
         return false;
      // The remaining fields are dereferenced directly, so they must be non-null on this object.
      if (!_status.equals(o._status))
         return false;
      if(!_date.equals(o._date))
         return false;
      if(!_comments.equals(o._comments))
         return false;
      if(!_location.equals(o._location))
         return false;
      if(!_paNumber.equals(o._paNumber))
         return false;
      if(!_recipientID.equals(o._recipientID))
         return false;
      if(!_npiHome.equals(o._npiHome))
         return false;
      if(!_emailHome.equals(o._emailHome))
         return false;
      if(!_name.equals(o._name))
         return false;
      if(!_phone.equals(o._phone))
         return false;
      if((_npiAway==null && o._npiAway!=null) || (_npiAway!=null && o._npiAway==null) || (_npiAway!=null && !_npiAway.equals(o._npiAway)))
         return false;
      if((_emailAway==null && o._emailAway!=null) || (_emailAway!=null && o._emailAway==null) || (_emailAway!=null && !_emailAway.equals(o._emailAway)))
         return false;
      if((_servicesHome==null && o._servicesHome!=null) || (_servicesHome!=null && o._servicesHome==null) || (_servicesHome!=null && !_servicesHome.equals(o._servicesHome)))
         return false;
      if((_servicesAway==null && o._servicesAway!=null) || (_servicesAway!=null && o._servicesAway==null) || (_servicesAway!=null && !_servicesAway.equals(o._servicesAway)))
         return false;
      return true;
   }

   /**
    * The two flag bytes come from the arguments, not from _canEdit or _isAcceptable. The remaining
    * fields follow in an order the server must read the same way, and the reply header is read on
    * the same connection.
    */
   public void save(boolean canEdit, boolean isAcceptable, MilanIO io) throws Exception{
      Transaction.log("Milan_AddLOC",1,"Send");
      DataOutput out = io.getComm().getOutput("Milan_AddLOC",1);      

      int canE = 0;
      if(canEdit)
         canE = 1;

      int lkA = 0;
      if(isAcceptable)
         lkA = 1;

      int isInt = 0;
      if(this._isInternal)
         isInt = 1;

      out.writeByte(canE);
      out.writeByte(lkA);
      out.writeInt(_id);
      out.writeInt(_sequence);
      out.writeInt(isInt);
      out.writeInt(_amountHome);
      out.writeInt(_amountAway);
      // _patient, _bundle and _priorAuth are dereferenced, so all three must be set before saving.
      out.writeInt(_patient.getId());
      out.writeInt(_bundle.getId());
      // A null status is sent as 0, the same id as ANY, and a null time zone is sent as 4.
      out.writeInt(this._status==null? 0 : _status.getId());
      out.writeInt(_priorAuth.getId());
      out.writeInt(this._dateTZ==null? 4 : _dateTZ.getId());
      out.writeInt(_cdcKey);
      // Sent as a formatDateTime string, whereas the stream constructor parses the date with
      // UTF2DateTime.
      out.writeUTF(DateUtils.formatSQLDateTime(_date));
      out.writeUTF(_comments);
      out.writeUTF(_location);
      out.writeUTF(_paNumber);
      out.writeUTF(_recipientID);
      out.writeUTF(_npiHome);
      out.writeUTF(_npiAway);
      out.writeUTF(_emailHome);
      out.writeUTF(_emailAway);
      out.writeUTF(_name);
      out.writeUTF(_phone);

      // A null set is written as a single zero byte in place of the set's own encoding.
      if(_servicesHome==null)
         out.writeByte(0);
      else
         _servicesHome.send(out);
      if(_servicesAway==null)
         out.writeByte(0);
      else
         _servicesAway.send(out);

      Transaction.processReturnHeader(io.getComm().getInput(),1);
   }
}
