package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.DateUtils;

import java.io.DataInput;
import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A letter of termination: the patient ends services with a facility, for the reasons checked.
 */
public class LetterOfTerm implements Id, Serializable
{
    /**
     * Number of reason boxes on the printed letter.
     */
    public static final int REASONS = 8;

    private int _id;
    private int _cdcKey;
    private PriorAuth _priorAuth;
    private Facility _facility;
    private Therapist _therapist;
    private Payor _payor;
    private CustomTimeZone _dateTZ;
    private DateTime _date;
    private VBitSet _reasons;
    private String _otherText;

    /**
     * Reads the prior auth, facility, therapist, payor, CDC key and zone ids, the date in that
     * zone, the reason bits and the other-reason text.
     */
    public LetterOfTerm(Chart chart, int id, Session session, DataInput in) throws Exception
    {
        _id = id;
        _priorAuth = chart.getPriorAuth(in.readInt());
        _facility = session.getFacility(in.readInt());
        _therapist = session.getTherapist(in.readInt());
        _payor = session.getPayor(in.readInt());
        _cdcKey = in.readInt();
        _dateTZ = session.getTimeZoneById(in.readInt());
        _date = DateUtils.UTF2DateTime(in.readUTF(), _dateTZ.getZone());
        _reasons = new VBitSet(in, REASONS);
        _otherText = in.readUTF();
    }

    public int getId() { return _id; }
    public int getCDCKey() { return _cdcKey; }
    public Facility getFacility() { return _facility; }
    public Therapist getTherapist() { return _therapist; }
    public Payor getPayor() { return _payor; }
    public DateTime getDate() { return _date; }
    public String getOtherText() { return _otherText; }

    public boolean getReason(int index)
    {
        return _reasons.get(index);
    }
}
