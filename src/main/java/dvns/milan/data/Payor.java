/*
 * Describes a payor: an id, billing and eligibility types, a display name and a fixed-size set of
 * flag bits. load reads every payor from the Milan_GetPayors response until a zero id and returns
 * an unmodifiable list ordered with IdUtils.OrderById. Equality and hashing use the id alone,
 * while compareTo orders by name ignoring case. The nested enums map the integer codes in the
 * stream to constants.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Payor implements Id, Comparable<Payor>, Serializable 
{
  private int              _id;
  private BillType       _billType;
  private EligType       _eligType;
  private String           _name;
  private VBitSet            _flags;
  private boolean          _stillValid;
  private boolean          _isBogus;

  private Payor(int id, BillType billType, EligType eligType, String name, VBitSet flags)
  {
    this(id, billType, eligType, name, flags, false);
  }
  
  /**
   * A null flag set is replaced by an empty one of Flags.SIZE bits, so getFlag always has a set to
   * read.
   */
  private Payor(int id, BillType billType, EligType eligType, String name, VBitSet flags, boolean isBogus) 
  {
    _id = id; 
    _billType  = billType; 
    _eligType  = eligType;
    _name = name;
    _flags = flags;
    _isBogus   = isBogus;
    _stillValid = true;
    
    if (_flags == null)
      _flags = new VBitSet(0, Flags.SIZE); 
  }
  
  public int getId() 
  {
    return _id;
  }
  
  public BillType getBillType()
  {
    return _billType;   
  }
      
  public EligType getEligType()
  {
    return _eligType;   
  }

  @Override
  public String toString()
  {
    return _name;
  }
  
  public String getName()
  {
    return _name;
  }
    
  public VBitSet getFlags()
  {
    return _flags;
  }

  public boolean getFlag(Flags flag)
  {
    // Flag ids start at 1 and bits start at 0, so CUSTOMPA, id 4, reads bit 3.
    return _flags.get(flag.getId()-1);
  }
  
  public boolean hasCustomPA()
  {
    return getFlag(Flags.CUSTOMPA);
  }
  
  /**
   * Builds a placeholder with id 0 and the name " *ANY*"; under compareTo, the leading space sorts
   * it ahead of any name that begins with a letter or digit.
   */
  public static Payor getBogus()
  {
    return new Payor(0, BillType.OTHER, EligType.NONE, " *ANY*", new VBitSet(0,Flags.SIZE), true);
  }
  
  @Override
  public boolean equals(Object o)
  {
    // Routes to the typed overload, which compares ids only, so two payors with the same id are
    // equal even when their names or flags differ.
    return o instanceof Payor && equals((Payor) o);
  }

  public boolean equals(Payor other)
  {
    if (other == null)     return false;      
    if (other == this)     return true;
    if (_id != other._id) return false;
    
    return true;
  }
  
  @Override
  public int hashCode()
  {
    return _id;
  }
 
  public int compareTo(Payor other)
  {
    // Sorts by display name ignoring case, so two payors with different ids and the same name
    // compare as 0 here yet are not equal.
    return toString().compareToIgnoreCase(other.toString());
  }
  
  //-------------------------
  // Code to load them all
  //-------------------------
  public static List<Payor> load(HTTPComm comm) throws Exception
  {
    final int version=1;
    Transaction.log("Milan_GetPayors", version);
    comm.getOutput("Milan_GetPayors",version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);
    List<Payor> payors = new ArrayList<Payor>();  
    
    int id;
    // After its nonzero id, each record holds the bill type code, the eligibility type code, the
    // name and the flag bits; a zero id ends the list.
    while ((id = in.readInt()) != 0)
    {
      // A code with no matching constant comes back null from get and is stored as null.
      BillType billType = BillType.get(in.readInt());
      EligType eligType = EligType.get(in.readInt());
      String name = in.readUTF();
      VBitSet flags = new VBitSet(in, Flags.SIZE);
      payors.add(new Payor(id, billType, eligType, name, flags, false));
    }
      
    Collections.sort(payors, new IdUtils.OrderById() );
    return Collections.unmodifiableList(payors);
  }
  
  //---------------------------
  // Static classes and enums
  //---------------------------

  public static enum Flags
  {
    BILL(1,"Billable"),
    VOID(2,"Voidable"),
    PREAUTH(3,"PreAuth"),
    CUSTOMPA(4,"CustomPA");

    public static final int SIZE = 4; 
    private int id;
    private String desc;
    Flags(int id, String desc) { this.id = id; this.desc = desc; }
    public int getId() { return id; }
    @Override
    public String toString() { return desc; }
  }
  
  public static enum BillType
  {
    /**
     * Constants carry the integer codes used in the stream; the codes are not contiguous, so
     * lookup goes through get rather than by position.
     */
    NOPAY(1, "NoPay"), 
    SELFPAY(2, "SelfPay"), 
    INSURANCE(3, "Insurance"),
    OTHER(8, "Other"),
    
    OKMEDICARE(100, "OKMedicare"),
    OKMEDICAREAUTO(1003, "OK Medicare (Auto)"),

    OKMEDICAID(1000, "OKMedicaid"),
    OKDMH(1001, "OKDMH"),
    
    TRICAREAUTO(1004, "Tricare Auto"),
    MEDICARERR(1005, "MedicareRR"),
    KSMEDICARE(1006, "KS Medicare (Auto)"),
    TRICAREEAST(1007, "Tricare East (Auto)"),
    AVAILITY(1008, "Availity (Auto)");

    
    private int _id;
    private String _desc;
    private BillType(int id, String desc){_id = id; _desc = desc; }
    public int getId() { return _id; }
    public String toString() { return _desc; }
    public static BillType get(int id)
    {
      // Searches the constants one by one and returns null for an unknown code, such as 9.
      for (BillType val : BillType.values())
      {
        if (val.getId() == id)
          return val;
      }
      return null;  
    }

    public int getEnumPos()
    {
      // Returns the declaration position rather than the code; for example, OKMEDICARE gives 4
      // although its code is 100.
      for (int i = 0; i < BillType.values().length; i++)
      {
        if (this == BillType.values()[i]) return i;
      }
      return 0;

    }
  }
  
  public static enum EligType
  {
    NONE      (1, "None"),
    OKMEDICAID(1000, "OKMedicaid"),
    OKDMH     (1001, "OKDMH"),
    OKEPIC    (1002, "OKEPIC"),

    OKAETNA   (1009, "OKAetna"),
    OKHUMANA  (1010, "OKHumana"),
    OKCOMPLETE(1011, "OKComplete");

    
    private int _id;
    private String _desc;
    private EligType(int id, String desc){_id = id; _desc = desc; }
    public int getId() { return _id; }
    public String toString() { return _desc; }
    public static EligType get(int id)
    {
      for (EligType val : EligType.values())
      {
        if (val.getId() == id)
          return val;
      }
      return null;  
    }
    
    public int getEnumPos()
    {
      // Uses the same position lookup as BillType; for example, OKDMH gives 2 although its code is
      // 1001.
      for (int i = 0; i < EligType.values().length; i++)
      {
        if (this == EligType.values()[i]) return i;
      }
      return 0;

    }
  }
}
