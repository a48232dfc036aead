package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;

import java.io.DataInput;
import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A notification from the state about one of the patient's letters (LOT or LOC).
 */
public class LOTLOCNote implements Id, Serializable
{
    private int _id;
    private int _letterId;
    private DateTime _date;
    private String _subject;
    private String _text;
    private boolean _read;

    /**
     * Reads the letter's id, the date, subject, text and a read byte (1 when read).
     */
    public LOTLOCNote(int id, DataInput in) throws Exception
    {
        // The id is read by the caller; the rest of the row follows in this order.
        _id = id;
        _letterId = in.readInt();
        // Read in the JVM's default zone.
        _date = DateUtils.UTF2DateTime(in.readUTF(), DateTimeZone.getDefault());
        _subject = in.readUTF();
        _text = in.readUTF();
        // Only a byte of exactly 1 means read.
        _read = in.readByte() == 1;
    }

    public int getId() { return _id; }
    public DateTime getDate() { return _date; }
    public String getSubject() { return _subject; }
    public String getText() { return _text; }
    public boolean isRead() { return _read; }

    @Override
    public String toString()
    {
        // The subject, as shown in lists of notes.
        return _subject;
    }
}
