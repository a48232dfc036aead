/*
 * Loads the regions from the server and builds the placeholder entries used in filters. load sends
 * a Milan_GetRegions request, checks the reply header, then reads records of id, name, effective
 * date and expiry date until a zero id. It sorts them with IdUtils.OrderById and returns them as
 * an unmodifiable list.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * A region that facilities and therapists belong to. The bogus entries (id 0) stand for "any" and
 * "none" in report filters and blank records; their leading space sorts them first.
 */
public class Region implements Id, Serializable
{
  private int       _id;
  private String    _name;
  private LocalDate _effective;
  private LocalDate _expires;

  public Region(int id, String name, LocalDate effective, LocalDate expires)
  {
    _id = id;
    _name = name;
    _effective = effective;
    _expires = expires;
  }

  public int getId()
  {
    return _id;
  }

  @Override
  public String toString()
  {
    return _name;
  }

  public static Region getBogusA()
  {
    return new Region(0, " *ALL*", null, null);
  }

  public static Region getBogusN()
  {
    return new Region(0, " *NONE*", null, null);
  }

  public static List<Region> load(HTTPComm comm) throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_GetRegions", version);
    comm.getOutput("Milan_GetRegions", version);
    DataInput in = comm.getInput();
    // The header must be read first so the stream stands at the first record's id.
    Transaction.processReturnHeader(in, version);
    List<Region> regions = new ArrayList<Region>();
    int id;
    // A zero id ends the list, so no loaded region has id 0; only the placeholder entries carry
    // it.
    while ((id = in.readInt()) != 0)
    {
      String name = in.readUTF();
      LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
      regions.add(new Region(id, name, effective, expires));
    }
    Collections.sort(regions, new IdUtils.OrderById());
    return Collections.unmodifiableList(regions);
  }
}
