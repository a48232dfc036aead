/*
 * Fetches a client's code-group settings from the server and keeps each one as a record with no
 * setters. load writes the client id under Milan_GetClientCodeGroups, checks the reply header, and
 * then reads records until a negative code group id appears. For each record it resolves the code
 * group, rate set and duration set ids through the Session and reads a flag set of Flags.SIZE
 * bits.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientCodeGroup implements Serializable
    {
    private Client _client;
    private Lookup _codeGroup;
    private Lookup _rateSet;
    private DurationSet _durationSet;
    private VBitSet _flags;
    private int _noteId;
    private int _maxSize;
    
    public Client getClient ()
	{
	return _client;
	}
    
    public Lookup getCodeGroup ()
	{
	return _codeGroup;
	}

    public Lookup getRateSet ()
	{
	return _rateSet;
	}

    public DurationSet getDurationSet ()
	{
	return _durationSet;
	}
    
    public VBitSet getFlags ()
	{
	return _flags;
	}

    /**
     * The enum id is the bit index, so AUTOSHOW reads bit 2.
     */
    public boolean getFlag (Flags flag)
	{
	return _flags.get (flag.getId ());
	}
    
    public int getNoteId ()
	{
	return _noteId;
	}
    
    public String toString ()
	{
	return "Client:" + _client.toString () + " CodeGroup " + _codeGroup.toString ();
	}
   
    public ClientCodeGroup (Client client, Lookup codeGroup, Lookup rateSet, DurationSet durationSet, int noteId, int maxSize, VBitSet flags)
	{
	_client = client;
	_codeGroup = codeGroup;
	_rateSet = rateSet;
	_durationSet = durationSet;
	_noteId = noteId;
	_maxSize = maxSize;
	_flags = flags;
	}
    
    public static List<ClientCodeGroup> load (Client client, Session session, HTTPComm comm)
	throws Exception
	{
	int codeGroupId;
	List<ClientCodeGroup> clientCodeGroups = new ArrayList<ClientCodeGroup> ();
	
	Transaction.log ("Milan_GetClientCodeGroups", 1);
	DataOutput output = comm.getOutput ("Milan_GetClientCodeGroups", 1);
	output.writeInt (client.getId ());

	// Reading starts only after the client id has been written to the request.
	DataInput input = comm.getInput ();
	Transaction.processReturnHeader (input, 1);
	// a negative code group id ends the list
	while ((codeGroupId = input.readInt ()) >= 0)
	    {
	    Lookup codeGroup = session.getCodeGroup (codeGroupId);
	    // After the code group id, each record holds, in order, the rate set id, duration set id,
	    // note id, max size and the flag bits; these reads must keep that order.
	    Lookup rateSet = session.getRateSet (input.readInt ());
	    DurationSet durationSet = session.getDurationSet (input.readInt ());
	    int noteId = input.readInt ();
	    int maxSize = input.readInt ();
	    VBitSet flags = new VBitSet (input, Flags.SIZE);
	    
	    clientCodeGroups.add (new ClientCodeGroup (client, codeGroup, rateSet, durationSet, 
		noteId, maxSize, flags));
	    }
	
	return clientCodeGroups;
	}
    
    /**
     * SIZE must equal the number of flag ids (0 to 2 here), because load uses it to decide how
     * many bits to read for each record.
     */
    public enum Flags
	{
	NONE (0, "None"),
	AUTOGEN (1, "AutoGen"),
	AUTOSHOW (2, "AutoShow");
	
	public final static int SIZE = 3;
	
	private int _id;
	private String _desc;
	
	Flags (int id, String desc)
	    {
	    _id = id;
	    _desc = desc;
	    }
	
	public int getId ()
	    {
	    return _id;
	    }
    
	public String toString ()
	    {
	    return _desc;
	    }
	}
    }
