package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A treatment service (such as individual or group therapy) that codes are billed under and that
 * treatment plan objectives name. Id 1 stands for no particular service.
 */
public class TxService implements Id, Serializable
{
  private int    _id;
  private String _name;
  private int    _unitsPerSession;

  private TxService(int id, String name, int unitsPerSession)
  {
    _id = id;
    _name = name;
    _unitsPerSession = unitsPerSession;
  }

  public int getId()
  {
    return _id;
  }

  /**
   * How many sessions the units make, a part session counting as one; a service without a
   * session size counts each unit as a session.
   */
  public int getSessions(int units)
  {
    // A zero or negative session size makes every unit a session and avoids dividing by zero.
    if (_unitsPerSession <= 0)
      return units;
    // Rounds up: 5 units at 4 per session give (5 + 3) / 4 = 2 sessions, and 0 units give 0.
    return (units + _unitsPerSession - 1) / _unitsPerSession;
  }

  @Override
  public String toString()
  {
    return _name;
  }

  public static List<TxService> load(HTTPComm comm) throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_GetTxServices", version);
    comm.getOutput("Milan_GetTxServices", version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);
    List<TxService> services = new ArrayList<TxService>();
    int id;
    while ((id = in.readInt()) != 0)
    {
      // The name is read before the units per session, matching the response layout.
      String name = in.readUTF();
      services.add(new TxService(id, name, in.readInt()));
    }
    Collections.sort(services, new IdUtils.OrderById());
    return Collections.unmodifiableList(services);
  }
}
