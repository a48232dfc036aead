/*
 * Models one access-control entry: a type code, three integer item ids, effective and expiry
 * dates, a label, and a flag marking local changes that have not been sent. Each setter changes
 * its field and sets that flag. send writes the entry to an HTTP connection under the Milan_PutACL
 * action and clears the flag once the return header is processed. The nested ACLType maps thirteen
 * type names to codes 1 to 13 and back, and each of its constructors refills two shared static
 * maps. Equality compares items, dates and type code, while ordering compares labels only.
 */
package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.HashMap;

import org.joda.time.LocalDate;

public class ACL implements Comparable<ACL>, Serializable {
  public static class ACLType implements Serializable {
    public static ACLType[] getACLTypes()
    {
      // Array length is the number of codes plus one, so index 0 is included; with 13 codes this
      // builds types 0 to 13.
      // Constructing one entry first fills the static maps that size the array.
      try {
        new ACLType(0);
      } catch (Exception e) {}
      ACLType retval[]=new ACLType[codeByName.size()+1];
      try {
        // Type 0 passes the constructor's range check but has no entry in nameByCode, so element 0
        // gets a null label and its toString returns null.
        for (int i=0;i<retval.length;i++)
          retval[i]=new ACLType(i);
      } catch (Exception e) {}
      return retval;
    }

    /**
     * These static maps are shared by all instances and refilled by every constructor; putting the
     * same keys again leaves each map at 13 entries.
     */
    private static final HashMap<String,Integer> codeByName = new HashMap<String,Integer>();
    private static final HashMap<Integer,String> nameByCode = new HashMap<Integer,String>();
    private int _type;
    private String _label;

    public ACLType (int type) throws Exception
    {
      codeByName.put("FacilityUser",new Integer(1));
      codeByName.put("AuthBundleLevel",new Integer(2));
      codeByName.put("FacilityTherapist",new Integer(3));
      codeByName.put("FacilityPatient",new Integer(4));
      codeByName.put("TherapistUser",new Integer(5));
      codeByName.put("RoleUser",new Integer(6));
      codeByName.put("CredentialTherapist",new Integer(7));
      codeByName.put("CodeGroupTherapist",new Integer(8));
      codeByName.put("CodeFeeSchedule", new Integer(9));
      codeByName.put("CodeGroupCredential",new Integer(10));
      codeByName.put("CodeCodeGroup", new Integer(11));
      codeByName.put("Permissions", new Integer(12));
      codeByName.put("ServiceLocationPatient",new Integer(13));

      nameByCode.put(new Integer(1),"FacilityUser");
      nameByCode.put(new Integer(2),"AuthBundleLevel");
      nameByCode.put(new Integer(3),"FacilityTherapist");
      nameByCode.put(new Integer(4),"FacilityPatient");
      nameByCode.put(new Integer(5),"TherapistUser");
      nameByCode.put(new Integer(6),"RoleUser");
      nameByCode.put(new Integer(7),"CredentialTherapist");
      nameByCode.put(new Integer(8),"CodeGroupTherapist");
      nameByCode.put(new Integer(9),"CodeFeeSchedule");
      nameByCode.put(new Integer(10),"CodeGroupCredential");
      nameByCode.put(new Integer(11),"CodeCodeGroup");
      nameByCode.put(new Integer(12),"Permissions");
      nameByCode.put(new Integer(13),"ServiceLocationPatient");

      // With 13 names, size()+1 is 14, so codes 0 to 13 are accepted and negatives or 14 and above
      // throw; code 0 is accepted even though it has no name, leaving _label null.
      if ((type<0)||(type>=nameByCode.size()+1))
        throw new Exception("Unknown ACL Type");
      _type=type;
      _label=nameByCode.get(new Integer(_type));
    }

    public ACLType (String label) throws Exception
    {
      codeByName.put("FacilityUser",new Integer(1));
      codeByName.put("AuthBundleLevel",new Integer(2));
      codeByName.put("FacilityTherapist",new Integer(3));
      codeByName.put("FacilityPatient",new Integer(4));
      codeByName.put("TherapistUser",new Integer(5));
      codeByName.put("RoleUser",new Integer(6));
      codeByName.put("CredentialTherapist",new Integer(7));
      codeByName.put("CodeGroupTherapist",new Integer(8));
      codeByName.put("CodeFeeSchedule", new Integer(9));
      codeByName.put("CodeGroupCredential",new Integer(10));
      codeByName.put("CodeCodeGroup", new Integer(11));
      codeByName.put("Permissions", new Integer(12));
      codeByName.put("ServiceLocationPatient",new Integer(13));

      nameByCode.put(new Integer(1),"FacilityUser");
      nameByCode.put(new Integer(2),"AuthBundleLevel");
      nameByCode.put(new Integer(3),"FacilityTherapist");
      nameByCode.put(new Integer(4),"FacilityPatient");
      nameByCode.put(new Integer(5),"TherapistUser");
      nameByCode.put(new Integer(6),"RoleUser");
      nameByCode.put(new Integer(7),"CredentialTherapist");
      nameByCode.put(new Integer(8),"CodeGroupTherapist");
      nameByCode.put(new Integer(9),"CodeFeeSchedule");
      nameByCode.put(new Integer(10),"CodeGroupCredential");
      nameByCode.put(new Integer(11),"CodeCodeGroup");
      nameByCode.put(new Integer(12),"Permissions");
      nameByCode.put(new Integer(13),"ServiceLocationPatient");

      // The constructor either returns with a real code or throws, so no finished instance keeps
      // this -1.
      _type=-1;
      // The name must match exactly and is case-sensitive: "RoleUser" gives code 6, while
      // "roleuser" throws.
      if (codeByName.containsKey(label)) {
        _type=codeByName.get(label).intValue();
        _label=label;
        return;
      }
      throw new Exception("Unknown ACL Type");
    }

    public int getType()
    {
      return _type;
    }

    @Override
    public String toString()
    {
      return _label;
    }
  }

  private int _itemA;
  private int _itemB;
  private int _itemC;
  private LocalDate _effective;
  private LocalDate _expires;
  private String _label;
  private ACLType _type;
  /**
   * True while local changes have not been sent; it is set by setDirty and by every setter, and
   * cleared only at the end of a send that completes.
   */
  private boolean _needSync=false;

  public ACL(ACLType type,int itemA,int itemB,int itemC,LocalDate effective,LocalDate expires,String label,boolean needSync) {
    _type=type;
    _itemA=itemA;
    _itemB=itemB;
    _itemC=itemC;
    _effective=effective;
    _expires=expires;
    _label=label;
    _needSync=needSync;
  }

  /**
   * Copies every field except _needSync, so the copy starts with the flag false; the type and date
   * references are shared with src.
   */
  public ACL(ACL src) {
    _type=src.getType();
    _itemA=src.getItemA();
    _itemB=src.getItemB();
    _itemC=src.getItemC();
    _effective=src.getEffective();
    _expires=src.getExpires();
    _label=src.getLabel();
  }

  public int getItemA() {
    return _itemA;
  }

  public int getItemB() {
    return _itemB;
  }

  public int getItemC() {
    return _itemC;
  }

  public LocalDate getEffective() {
    return _effective;
  }

  public LocalDate getExpires() {
    return _expires;
  }

  public String getLabel() {
    return _label;
  }
  
  public ACLType getType() {
    return _type;
  }

  public boolean getSync() {
    return _needSync;
  }

  @Override
  public String toString() {
    return _type+" "+_label+" "+_itemA+" "+_itemB+" "+_itemC+" "+_effective+" "+_expires;
  }

  public void setDirty() {
    _needSync=true;
  }

  public void setItemA(int i) {
    _itemA=i;
    setDirty();
  }

  public void setItemB(int i) {
    _itemB=i;
    setDirty();
  }

  public void setItemC(int i) {
    _itemC=i;
    setDirty();
  }

  public void setEffective(LocalDate bd) {
    _effective=bd;
    setDirty();
  }

  public void setExpires(LocalDate ed) {
    _expires=ed;
    setDirty();
  }
  
  /**
   * Returns the message for the first failing check, or null when the entry is valid; both dates
   * must be non-null because their toString and compareTo are called.
   */
  public Object validate() {
    if (_effective.toString().length()==0)
      return "Effective may not be blank";
    if (_expires.toString().length()==0)
      return "Expires may not be blank";
    // Same-day dates fail here, since compareTo returns 0 and the >= test rejects it, so expires
    // must be strictly later than effective.
    if (_effective.compareTo(_expires)>=0)
      return "Expires must be after effective";
    return null;
  }

  @Override
  public boolean equals(Object o) {
    // Only ACL instances reach the typed overload, so null or any other object gives false.
    return o instanceof ACL && equals((ACL) o);
  }

  /**
   * Ignores the label and the sync flag; o must be non-null, and both entries need non-null dates
   * and types.
   */
  public boolean equals(ACL o) {
    if (_itemA!=o._itemA)
      return false;
    if (_itemB!=o._itemB)
      return false;
    if (_itemC!=o._itemC)
      return false;
    if (_effective.compareTo(o._effective)!=0)
      return false;
    if (_expires.compareTo(o._expires)!=0)
      return false;
    if (_type.getType()!=o._type.getType())
      return false;
    return true;
  }
  
  @Override
  public int hashCode() {
    // Uses the three items only, which equal entries always share, so equal entries hash alike;
    // for example items 1, 2 and 3 give 1^2^3 = 0.
    return _itemA^_itemB^_itemC;
  }
  
  @Override
  public int compareTo(ACL o) {
    // Orders by label alone, so two entries with the same label compare as 0 even when equals
    // returns false; both labels must be non-null.
    return _label.compareTo(o.getLabel());
  }

  public void send(int next,HTTPComm conn) throws Exception{
    String action="Milan_PutACL";
    int version=1;
    Transaction.log(action,version,"Send Clobber="+next);
    // The message layout is next, the type code, the three items, then both dates as SQL-formatted
    // UTF strings, under version 1; reordering these writes changes what is sent.
    DataOutput out=conn.getOutput(action,version);
    out.writeInt(next);
    out.writeInt(_type.getType());
    out.writeInt(_itemA);
    out.writeInt(_itemB);
    out.writeInt(_itemC);
    out.writeUTF(DateUtils.formatSQLDate(_effective));
    out.writeUTF(DateUtils.formatSQLDate(_expires));
    // If any earlier step throws, the line that clears _needSync is not reached, so the entry
    // still reads as needing sync.
    Transaction.processReturnHeader(conn.getInput(),version);
    _needSync=false;
  }
}
