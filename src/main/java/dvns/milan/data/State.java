/*
 * Loads the state list for each call of load. The request is sent and the reply header processed;
 * records are then read until a zero id, each built by the private constructor from the same
 * stream. The list is sorted by id and returned read-only.
 */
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
 * A state with its postal code; validResidence tells whether it may be given as a state of
 * residence.
 */
public class State implements Id, Serializable
{
  private int     _id;
  private String  _code;
  private String  _name;
  private boolean _validResidence;

  private State(int id, DataInput in) throws Exception
  {
    _id = id;
    // The order code, name, residence flag must match the record layout, since each field is read
    // straight from the stream.
    _code = in.readUTF();
    _name = in.readUTF();
    _validResidence = in.readBoolean();
  }

  public int getId()
  {
    return _id;
  }

  public String getCode()
  {
    return _code;
  }

  public String getName()
  {
    return _name;
  }

  public boolean validResidence()
  {
    return _validResidence;
  }

  @Override
  public String toString()
  {
    return _name;
  }

  public static List<State> load(HTTPComm comm) throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_GetStates", version);
    comm.getOutput("Milan_GetStates", version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);
    List<State> states = new ArrayList<State>();
    int id;
    while ((id = in.readInt()) != 0)
      states.add(new State(id, in));
    Collections.sort(states, new IdUtils.OrderById());
    return Collections.unmodifiableList(states);
  }
}
