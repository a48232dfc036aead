package dvns.milan.data;

import dvns.data.Id;

import java.io.Serializable;

/**
 * A named set of note durations that a client code group may use.
 */
public class DurationSet implements Id, Serializable
{
    private int _id;
    private String _name;

    public DurationSet(int id, String name)
    {
        _id = id;
        _name = name;
    }

    public int getId()
    {
        return _id;
    }

    /**
     * The name alone, as shown wherever the set is listed.
     */
    @Override
    public String toString()
    {
        return _name;
    }
}
