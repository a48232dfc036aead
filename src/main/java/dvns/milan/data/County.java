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
 * A county of a state. Some entries (none, unknown, out of state) exist only as choices and are
 * not valid as a county of residence or commitment.
 */
public class County implements Id, Serializable
{
    private int _id;
    private int _state;
    private String _name;
    private boolean _validResidence;

    /**
     * Reads the rest of the row; load reads the id first, since 0 ends the list.
     */
    private County(int id, DataInput in) throws Exception
    {
        _id = id;
        _state = in.readInt();
        _name = in.readUTF();
        // Only a byte of exactly 1 means valid.
        _validResidence = in.readByte() == 1;
    }

    public int getId()
    {
        return _id;
    }

    /**
     * The id of the state the county lies in.
     */
    public int getState()
    {
        return _state;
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

    public static List<County> load(HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetCounties", 1);
        comm.getOutput("Milan_GetCounties", 1);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        List<County> list = new ArrayList<County>();
        int id;
        while ((id = in.readInt()) != 0)
            list.add(new County(id, in));
        // Sorted by id and handed out unmodifiable.
        Collections.sort(list, new IdUtils.OrderById());
        return Collections.unmodifiableList(list);
    }
}
