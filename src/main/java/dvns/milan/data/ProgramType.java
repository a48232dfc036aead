/*
 * Describes a program type: an id, a title, flag bits, a category Type and an application AppType.
 * Both load and loadAll request a server transaction, read records until a non-positive id, and
 * return an unmodifiable list ordered with IdUtils.OrderById. The two differ only in the
 * transaction they name. The is-methods test the category or the application, and tprRequired
 * combines a flag with PALevel.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProgramType implements Id, Serializable, Comparable<ProgramType>
{
  private int      _id;
  private AppType  _appType;
  private Type     _type;
  private VBitSet  _flags;
  private String   _title;
  private boolean  _stillValid;

  public static List<ProgramType> load(HTTPComm comm) throws Exception
  {
    final int version = 1;
    comm.getOutput("Milan_ProgramType_Load", version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);

    List<ProgramType> types = new ArrayList<ProgramType>();
    int id;
    // Stops at the first id of zero or below; the private constructor reads the rest of each
    // record.
    while ((id = in.readInt()) > 0)
    {
      types.add(new ProgramType(id, in));
    }
    Collections.sort(types, new IdUtils.OrderById());
    return Collections.unmodifiableList(types);
  }

  public static List<ProgramType> loadAll(HTTPComm comm) throws Exception
  {
    final int version = 1;
    // Requests Milan_GetAllProgramTypes; the reading that follows matches load step for step.
    comm.getOutput("Milan_GetAllProgramTypes",version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);

    List<ProgramType> types = new ArrayList<ProgramType>();
    int id;
    while ((id = in.readInt()) > 0)
    {
      types.add(new ProgramType(id, in));
    }
    Collections.sort(types, new IdUtils.OrderById());
    return Collections.unmodifiableList(types);
  }

  /**
   * Reads the title, the flag bits, the category code and the application code, in that order.
   */
  private ProgramType(int id, DataInput in) throws IOException
  {
    _id = id;
    _title     = in.readUTF();
    _flags     = new VBitSet(in, Flags.SIZE);
    int tmpType   = in.readInt();
    int tmpApp    = in.readInt();

    // Category code 0 means none; code n selects the nth declared Type, so 6 gives EVAL, whose id
    // is also 6.
    if (tmpType == 0)
      _type = null;
    else
      _type = Type.values()[tmpType - 1];

    // The application code indexes AppType directly because ANY sits at position 0 with id 0. Code
    // 3 gives EPSDT, but code 0 yields null rather than ANY.
    if (tmpApp == 0)
      _appType = null;
    else
      _appType = AppType.values()[tmpApp];
  }

  public int getId()
  {
    return _id;
  }

  public AppType getAppType()
  {
    return _appType;
  }

  public Type getType()
  {
    return _type;
  }

  public VBitSet getFlags()
  {
    return _flags;
  }

  /**
   * Takes a raw bit index, not a Flags constant.
   */
  public boolean getFlag(int idx)
  {
    return _flags.get(idx);
  }

  public String getTitle()
  {
    return _title;
  }

  public boolean tprRequired(int peerAge)
  {
    // Flag ids here are already zero-based bit indexes, so REQTPR reads bit 0; when that bit is
    // clear, the peer age is not consulted.
    return (_flags.get(Flags.REQTPR.getId())) ? PALevel.tprRequired(peerAge) : false;
  }

  public boolean isCaseManagement()
  {
    return getType() == Type.CM;
  }

  public boolean isCFC()
  {
    return getId() == 26;
  }

  public boolean isEvaluation()
  {
    return getType() == Type.EVAL;
  }

  public boolean isIntegrated()
  {
    return getType() == Type.PSYINT;
  }

  public boolean isMaint()
  {
    return getType() == Type.MAINT;
  }
  
  public boolean isMentalHealth()
  {
    return getType() == Type.PSYMH;
  }
  
  public boolean isPHP()
  {
    return getType() == Type.PHP;
  }

  public boolean isPsych()
  {
    return getType() == Type.PRIVATE;
  }

  public boolean isResidential()
  {
    return getType() == Type.RESIDENTIAL;
  }

  public boolean isSubstanceAbuse()
  {
    return getType() == Type.PSYSA;
  }

  public boolean isTFC()
  {
    return getType() == Type.TFC;
  }

  public boolean isTxPlanReview()
  {
    return getType() == Type.TPR;
  }

  public boolean isEPSDT()
  {
    return getAppType() == AppType.EPSDT;
  }

  public boolean isOPBH()
  {
    return getAppType() == AppType.OPBH;
  }
  
  public boolean isIPBH()
  {
    return getAppType() == AppType.IPBH;
  }
  
  public boolean isHBT()
  {
    return getAppType() == AppType.HBT;
  }

  @Override
  public String toString()
  {
    return _title;
  }

  @Override
  public int hashCode()
  {
    return _id;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) return false;
    // Equality, like hashCode, depends on the id alone.
    return (obj instanceof ProgramType) && ((ProgramType)obj)._id == _id;
  }

  public int compareTo(ProgramType other)
  {
    // A null argument returns the smallest int, so this type sorts before null.
    if (other == null) return Integer.MIN_VALUE;

    // Orders by title case-sensitively, then by id to separate types that share a title.
    int tmp = toString().compareTo(other.toString());

    return (tmp != 0) ? tmp : _id - other._id;
  }

  // ==========================================================================
  // Enums
  // ==========================================================================

  public static enum Flags
  {
    /**
     * Unlike the flags in Payor, these ids are the bit positions themselves.
     */
    REQTPR(0, "ReqTPR"),
    PREAUTH(1, "PreAuth");

    public static final int SIZE = 2;
    private int    _id;
    private String _desc;
    private Flags(int id, String desc)
    {
      _id = id; _desc = desc;
    }
    public int getId()
    {
      return _id;
    }
    @Override
    public String toString()
    {
      return _desc;
    }
  }
  public static enum Type implements Id
  {
    /**
     * Ids run from 1 to 15 in declaration order, and the constructor's position lookup depends on
     * that.
     */
    TFC(1, "TFC"), TPR(2, "TPR"), CM(3, "CM"), PRIVATE(4, "Private"),
    RESIDENTIAL(5, "Residential"), EVAL(6, "Eval"),
    PSYMH(7, "PsyMH"), PSYSA(8, "PsySA"), PSYINT(9, "PsyInt"),
    OT(10, "OT"), PT(11, "PT"), SPEECH(12, "Speech"), OTHER(13, "Other"),
    PHP(14, "PHosp"), MAINT(15, "Maint");
    private int _id;
    private String _desc;
    private Type(int id, String desc)
    {
     _id =id; _desc = desc;
    }
    public int getId()
    {
      return _id;
    }
    @Override
    public String toString()
    {
      return _desc;
    }
  }

  public static enum AppType implements Id
  {
    /**
     * Ids equal their declaration positions starting from 0, which lets the constructor index
     * values() directly.
     */
    ANY(0, "*ANY*"), MILAN(1, "Milan"), LBHP(2, "LBHP"), EPSDT(3, "EPSDT"), OPBH(4, "OPBH"), DVSA(5, "DVSA"), IPBH(6, "IPBH"), HBT(7, "HBT");
    private int _id;
    private String _desc;

    private AppType(int id, String desc)
    {
      _id = id; _desc = desc;
    }
    public int getId()
    {
      return _id;
    }
    @Override
    public String toString()
    {
      return _desc;
    }
  }
}
