package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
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
     * A new letter, id 0 until save stores the id the server gives it.
     */
    public LetterOfTerm(PriorAuth pa, Facility facility, Therapist therapist, Payor payor, int cdcKey,
            CustomTimeZone tz, DateTime date, VBitSet reasons, String otherText)
    {
        // _id stays 0 until save stores the server's id.
        _priorAuth = pa;
        _facility = facility;
        _therapist = therapist;
        _payor = payor;
        _cdcKey = cdcKey;
        _dateTZ = tz;
        _date = date;
        _reasons = reasons;
        _otherText = otherText;
    }

    /**
     * Reads the prior auth, facility, therapist, payor, CDC key and zone ids, the date in that
     * zone, the reason bits and the other-reason text.
     */
    public LetterOfTerm(Chart chart, int id, Session session, DataInput in) throws Exception
    {
        _id = id;
        // The prior auth is resolved against the chart, the others against the session.
        _priorAuth = chart.getPriorAuth(in.readInt());
        _facility = session.getFacility(in.readInt());
        _therapist = session.getTherapist(in.readInt());
        _payor = session.getPayor(in.readInt());
        _cdcKey = in.readInt();
        _dateTZ = session.getTimeZoneById(in.readInt());
        // The zone must be read first, as the date is read in it.
        _date = DateUtils.UTF2DateTime(in.readUTF(), _dateTZ.getZone());
        // REASONS bits, the count the letter's reason boxes hold.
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

    /**
     * Sends id and patient id, then the fields in the order the stream constructor reads them;
     * the server answers the letter's id in detailCode.
     */
    public void save(MilanIO io) throws Exception
    {
        Transaction.log("Milan_SaveLOT", 1, "Send");
        DataOutput out = io.getComm().getOutput("Milan_SaveLOT", 1);

        out.writeInt(_id);
        // The patient id comes from the prior auth; the stream constructor does not read it back.
        out.writeInt(_priorAuth.getPatient().getId());
        out.writeInt(_priorAuth.getId());
        out.writeInt(_facility.getId());
        out.writeInt(_therapist.getId());
        out.writeInt(_payor.getId());
        out.writeInt(_cdcKey);
        // With no zone, id 4 is sent in its place.
        out.writeInt(_dateTZ == null ? 4 : _dateTZ.getId());
        out.writeUTF(DateUtils.formatSQLDateTime(_date));
        _reasons.send(out);
        out.writeUTF(_otherText);

        // A new letter keeps the id the server gives, so a later save sends it.
        _id = Transaction.processReturnHeader(io.getComm().getInput(), 1).detailCode;
    }
}
