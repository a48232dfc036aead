/*
 * Holds one external referral for a patient: date, source type, name and free-text info,
 * identified by an id plus a sequence number. Objects come from the stream constructor or are
 * created locally with negative temporary ids. Setters mark an object for sync. send writes a
 * changed referral to the server, adopts the returned id or sequence, then clears the sync flag.
 * The static table methods and getTableField feed a four-column table.
 */
package dvns.milan.data;

import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class ReferralExternal implements TableObject, Serializable
{
  /**
   * A shared counter hands out temporary ids -1, -2 and so on to locally created referrals; send
   * treats any id below 1 as new.
   */
  private static int NEWID = -1;

  private int _id;
  private short _seq;
  private LocalDate _referralDate;
  private Referral.SourceType _source;
  private String _name;
  private String _info;
  private boolean _deleted;

  private boolean _needSync;

  public ReferralExternal(LocalDate refDate, Referral.SourceType source, String name, String info, boolean needsSync)
  {
    _id = NEWID--;
    _seq = 0;
    _source = source;
    _referralDate = refDate;
    _name = name;
    _info = info;
    _needSync = needsSync;
    _deleted = false;
  }

  public ReferralExternal(int id, DataInput in) throws Exception
  {
    _id = id;
    // Reads the sequence, a raw SQL date, the source code, the name and the info; source code n
    // maps to the nth declared SourceType.
    _seq = in.readShort();
    _referralDate = DateUtils.RAWSQL_TO_LD.parseLocalDate(in.readUTF());
    _source = Referral.SourceType.values()[in.readInt() - 1];
    _name = in.readUTF();
    _info = in.readUTF();
    _deleted = false;
    _needSync = false;
  }

  public int getId()
  {
    return _id;
  }

  public short getSequence()
  {
    return _seq;
  }

  public LocalDate getReferralDate()
  {
    return _referralDate;
  }

  public Referral.SourceType getSource()
  {
    return _source;
  }

  public String getName()
  {
    return _name;
  }

  public String getInfo()
  {
    return _info;
  }

  public boolean getDeleted()
  {
    return _deleted;
  }

  /**
   * Deleting marks the referral for sync, so send carries the deletion to the server.
   */
  public void setDeleted(boolean deleted)
  {
    if (_deleted == deleted) return;
    setDirty();
    _deleted = deleted;
  }

  public void setReferralDate(LocalDate date)
  {
    setDirty();
    _referralDate = date;
  }

  public void setSource(Referral.SourceType source)
  {
    setDirty();
    _source = source;
  }

  public void setInfo(String info)
  {
    setDirty();
    _info = info;
  }

  public void setName(String name)
  {
    setDirty();
    _name = name;
  }

  public boolean isDirty()
  {
    // Reports a change when the sync flag is set, and also when the date or source is missing,
    // even if nothing was edited; send itself checks only the sync flag.
    if (_needSync) return _needSync;
    return (_referralDate == null) ? true
           : ((_source == null) ? true : false);
  }

  public void setDirty()
  {
    _needSync = true;
  }

  public Object validate()
  {
    // Limits the name to 40 characters and the info to 80, then requires a source.
    if (_name.length() > 40)
        return "External Referral Name '" + _name + "' is too long (over 40 characters)";
    if (_info.length() > 80)
      return "External Referral Info '" + _info + "' is too long (over 80 characters)";
    if (_source == null)
        return "External Referral Source is required";
    return null;
  }

  public void send(int patientId, HTTPComm comm) throws Exception
  {
    // Only the sync flag decides whether anything is sent; a validation failure throws before any
    // request is made.
    if (!_needSync) return;
    Object err = validate();
    if (err != null) throw new Exception("Referral is not valid!\n" + err);

    final int version = 1;
    Transaction.log(getSaveName(), version, "Send");
    DataOutput out = comm.getOutput(getSaveName(), version);
    out.writeInt(patientId);
    // Temporary negative ids go out as 0 so the server treats the record as new.
    out.writeInt((_id < 1) ? 0 : _id);
    out.writeShort(_seq);
    out.writeUTF(DateUtils.formatSQLDate(_referralDate));
    out.writeInt((_source == null) ? 0 : _source.getId());
    out.writeUTF(_name);
    out.writeUTF(_info);
    out.writeByte((byte)((_deleted) ? 1 : 0));
    
    Transaction.ReturnHeader rh = Transaction.processReturnHeader(comm.getInput(), version);
    // The returned detail code becomes the id of a new referral, replacing its temporary negative
    // id; for an existing referral, it becomes the new sequence instead.
    if (_id < 1)
      _id = rh.detailCode;
    else
      _seq = (short)rh.detailCode;
    _needSync = false;
  }

  /**
   * The transaction that stores this kind of referral.
   */
  protected String getSaveName()
  {
    return "Milan_SaveExternalReferral";
  }

  //-----------------------------------
  // Table Stuff
  //-----------------------------------
  private static final String[] _headers = new String[]
  {
    "Date", "Source", "Name", "Info"
  };

  public static int getTableColumnCount()
  {
    return _headers.length;
  }

  public static Class getTableColumnClass(int idx)
  {
    // The date column reports RenderLocalDate as its class; indexes outside 0 to 3 give null.
    switch (idx)
    {
      case 0: return RenderLocalDate.class;
      case 1: return Referral.SourceType.class;
      case 2:
      case 3:
        return String.class;
      default: return null;
    }
  }

  public static String getTableColumnName(int idx)
  {
    // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
    return _headers[idx];
  }

  public Object getTableField(int idx)
  {
    switch (idx)
    {
      case 0: return _referralDate;
      case 1: return _source;
      case 2: return _name;
      case 3: return _info;
      default: return null;
    }
  }

  public static int getTableColumnWidth(int idx)
  {
    switch (idx)
    {
      case 0: return 200;
      case 1: return 300;
      case 2: return 600;
      case 3: return 600;
      default: return -1;
    }
  }

  //-----------------------------------
  // Equality stuff
  //-----------------------------------
  @Override
  public int hashCode()
  {
    // Folds id and sequence into one int; with id 5 and sequence 2, (0 ^ 2) | (5 << 16) gives
    // 327682.
    return (_id >>> 16 ^ _seq) | (_id << 16);
  }

  @Override
  public boolean equals(Object other)
  {
    if (other == null) return false;
    if (!(other instanceof ReferralExternal))
      return false;
    return equals((ReferralExternal)other);
  }

  public boolean equals(ReferralExternal other)
  {
    if (other == null) return false;
    if (other == this) return true;

    // Referrals match on both id and sequence, so the same id saved at a new sequence counts as a
    // different object.
    return (_id == other._id) && (_seq == other._seq);
  }

  public int compareTo(ReferralExternal other)
  {
    if (other == null) return Integer.MIN_VALUE;
    if (equals(other)) return 0;
    // Orders by id, then by sequence, using plain subtraction of the two values.
    int tmp = _id - other._id;
    return (tmp != 0) ? tmp : (_seq - other._seq);
  }

}
