/*
 * Represents an extra entry tied to a prior auth, tagged with a Type, and exposes it as a table
 * row. load asks the server for all entries of a client, builds each one from the stream until a
 * zero id ends the list, and sorts the result. Entries made with the public constructor start
 * dirty. send uploads a dirty entry, stores the id the server returns and clears the dirty flag,
 * so a second send does nothing. addComment posts text against an existing entry's id.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.gui.table.RenderDateTime;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class PAExtra implements Serializable,TableObject,Id,Comparable<PAExtra>{
   /**
    * Ids start at 1, and the stream constructor maps a wire value v to values()[v-1], so each id
    * must stay equal to its ordinal plus one. compareTo sorts by declaration order.
    */
   public static enum Type{
      CORRECTION(1,"Correction"),
      INR(2,"INR"),
      CDC(3,"CDC"),
      LOC(4,"LOC"),
      LOT(5,"LOT"),
      PATERM(6,"PATerm");

      private int _id;
      private String _desc;

      private Type(int id, String desc){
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

   //-- "servers"
   protected int _id;
   protected int _key;
   protected PriorAuth _pa;
   protected DateTime _date;
   protected CustomTimeZone _dateTZ;
   protected String _comment;
   protected String _status;
   protected String _trans;
   protected Type _type;

   //-- local
   protected boolean _needSync;

   public PAExtra(Session session, int id, PriorAuth pa, DateTime date, String status, String trans,
         String comment, Type type,int key){
      _id = id;
      _key = key;
      _pa = pa;
      // A null date becomes the current time, and the matching CustomTimeZone is looked up by that
      // zone's ID.
      _date = date==null? new DateTime() : date;
      _dateTZ = session.getTimeZoneByCanonicalName(_date.getZone().getID());
      _comment = comment;
      _status = status;
      _trans = trans;
      _type = type;
      _needSync = true;
   }

   /**
    * Reads one entry after its id. The prior auth is resolved from auths by id, and the date is
    * parsed in the zone read just before it.
    */
   private PAExtra(int id, DataInput in,List<PriorAuth> auths, Session session) throws Exception{
      _id = id;
      _pa = IdUtils.find(auths,in.readInt());
      _type = Type.values()[in.readInt()-1];
      _dateTZ = session.getTimeZoneById(in.readInt());
      _key = in.readInt();
      _date = DateUtils.UTF2DateTime(in.readUTF(),_dateTZ.getZone());
      _status = in.readUTF();
      _trans = in.readUTF();
      _comment = in.readUTF();
   }

   public int getId(){
      return _id;
   }

   public int getKey(){
      return _key;
   }
   
   public PriorAuth getPriorAuth(){
      return _pa;
   }

   public DateTime getDate(){
      return _date;
   }

   public CustomTimeZone getDateTZ(){
      return _dateTZ;
   }

   public String getStatus(){
      return _status;
   }

   public String getTransaction(){
      return _trans;
   }

   public String getComment(){
      return _comment;
   }

   public Type getType(){
      return _type;
   }

   public boolean isDirty(){
      return _needSync;
   }

   public void setStatus(String s){
      _status = s;
   }

   /**
    * Keeps _dateTZ in step with the new date's zone; t must be non-null.
    */
   public void setDateTime(Session session, DateTime t){
      _date = t;
      _dateTZ = session.getTimeZoneByCanonicalName(_date.getZone().getID());
   }

   /**
    * Only null fails; an empty comment passes.
    */
   public Object validate(){
      if(_comment == null)
         return "Comment required";
      return null;
   }

   /**
    * Sends the client id, the prior auth id (0 when none), the type id, the zone id, the date as a
    * UTC string and the comment. Status, transaction and key are not sent. The reply header's
    * detail code becomes this entry's id.
    */
   public void send(int clientId, HTTPComm comm) throws Exception{
      if(!_needSync)
         return;

      Transaction.log("CMH_PutPAExtra",1);
      DataOutput out = comm.getOutput("CMH_PutPAExtra",1);

      out.writeInt(clientId);
      out.writeInt(_pa==null? 0: _pa.getId());
      out.writeInt(_type.getId());
      out.writeInt(_dateTZ.getId());
      out.writeUTF(DateUtils.localDateTimeToUTC(_date));
      out.writeUTF(_comment);

      _id = Transaction.processReturnHeader(comm.getInput(),1).detailCode;
      _needSync = false;
   }

   @Override
   public boolean equals(Object other){
      if(other == this)
         return true;
      if(other==null)
         return false;
      if(!(other instanceof PAExtra))
         return false;
      PAExtra o  = (PAExtra) other;
      // Equality covers prior auth, date, comment and type only; id, key, status and transaction
      // are ignored.
      if(_pa==null? o._pa!=null : !_pa.equals(o._pa))
         return false;
      if(!_date.equals(o._date))
         return false;
      if(!_comment.equals(o._comment))
         return false;
      return _type.equals(o._type);
   }

   @Override
   public int hashCode(){
      // Hashes on the same fields that equals compares.
      return Arrays.hashCode(new Object[]{_pa,_date,_comment,_type});
   }

   //-- gui
   private static final String[] _headers = new String[]{
      "Id","TxPlan","Date","Type","Transaction","Status"
   };

   public static int getTableColumnCount(){
      return _headers.length;
   }

   /**
    * Column classes line up with getTableField. An out-of-range column gives null here, while
    * getTableColumnName throws for it.
    */
   public static Class getTableColumnClass(int col){
      switch(col){
         case 0: return java.lang.Integer.class;
         case 1: return java.lang.Integer.class;
         case 2: return RenderDateTime.class;
         case 3: return java.lang.String.class;
         case 4: return java.lang.String.class;
         case 5: return java.lang.String.class;
      }
      return null;
   }

   public static String getTableColumnName(int col){
      return _headers[col];
   }

   public Object getTableField(int col){
      switch(col){
         case 0: return new Integer(_id);
         // Shows 0 when no prior auth is linked.
         case 1: return _pa==null? new Integer(0) : new Integer(_pa.getId());
         case 2: return _date;
         case 3: return _type.toString();
         case 4: return _trans;
         case 5: return _status;
      }
      return null;
   }

   //-- Comparable
   @Override
   public int compareTo(PAExtra o){
      int delta = _type.compareTo(o.getType());
      if(delta!=0)
         return delta;
      delta = 0 - _date.compareTo(o.getDate());
      if(delta!=0)
         return delta;
      delta = o.getId()-_id;
      if(delta!=0)
         return delta;
      return o.getKey()-_key;
   }

   //-- static
   public static List<PAExtra> load(int clientId, List<PriorAuth> auths, HTTPComm comm, Session session) throws Exception{
      Transaction.log("CMH_GetPAExtras",1);
      DataOutput out = comm.getOutput("CMH_GetPAExtras",1);
      out.writeInt(clientId);
      DataInput in = comm.getInput();
      Transaction.processReturnHeader(in,1);

      List<PAExtra> results = new ArrayList<PAExtra>();
      int id;
      while((id = in.readInt())!=0)
         results.add(new PAExtra(id,in,auths,session));

      if(results.size()>0)
         Collections.sort(results);

      return results;
   }

   /**
    * Sends only the parent's id and the comment text, so the parent must already carry a server
    * id, for example from load or a completed send.
    */
   public static void addComment(Session session, PAExtra parent, String comment, HTTPComm comm) throws Exception{
      Transaction.log("Milan_AddAPSCDCComment",1);
      DataOutput out = comm.getOutput("Milan_AddAPSCDCComment",1);
      out.writeInt(parent.getId());
      out.writeUTF(comment);
      Transaction.processReturnHeader(comm.getInput(),1);
   }
}
