/*
 * Models one authorization line and moves it over a data stream: send writes the id and every
 * field, and the stream constructor reads the rest after the caller has taken the id. Linked
 * payor, code, therapists and bundle travel as ids, with 0 for none, and are turned back into
 * objects through the session, so those must be loaded first. copy makes unsaved duplicates of a
 * list, and the setters change status, granted units, wait flag, dates and number before a later
 * send. equals compares every field while hashCode uses only the id.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * One payor's authorization of a service code within a prior authorization: the units proposed
 * and granted, the dates and number the payor gave, and the therapists who asked for and now
 * provide it.
 */
public class Authorization implements Id, Serializable
{
    /**
     * Ids are 1-based on the wire: values()[id - 1].
     */
    public static enum AuthStatus implements Lookup.Lkp
    {
        /**
         * getId runs 1 for REQUESTED to 3 for DENIED, one more than each constant's position,
         * which the stream constructor relies on; reordering or renumbering the constants breaks
         * reading.
         */
        REQUESTED(1, "Requested"),
        APPROVED(2, "Approved"),
        DENIED(3, "Denied");

        private int _id;
        private String _desc;
        private AuthStatus(int id, String desc) { _id = id; _desc = desc; }
        public int getId() { return _id; }
        @Override
        public String toString() { return _desc; }
    }

    private int _id;
    private Payor _payor;
    private Code _code;
    private AuthStatus _status;
    private int _proposed;
    private int _granted;
    private Therapist _origTherapist;
    private Therapist _currTherapist;
    private AuthBundle _authBundle;
    private boolean _userWait;
    private LocalDate _effective;
    private LocalDate _expires;
    private String _PANumber;

    public Authorization(int id, Payor payor, Code code, AuthStatus status, int proposed, int granted,
                         Therapist origTherapist, Therapist currTherapist, AuthBundle authBundle, boolean userWait,
                         LocalDate effective, LocalDate expires, String PANumber)
    {
        _id = id;
        _payor = payor;
        _code = code;
        _status = status;
        _proposed = proposed;
        _granted = granted;
        _origTherapist = origTherapist;
        _currTherapist = currTherapist;
        _authBundle = authBundle;
        _userWait = userWait;
        _effective = effective;
        _expires = expires;
        _PANumber = PANumber;
    }

    /**
     * Reads what send writes after the id; payor, code, therapists and bundle are resolved
     * against the session.
     */
    public Authorization(int id, Session session, DataInput in) throws IOException
    {
        _id = id;
        _payor = session.getPayor(in.readInt());
        _code = session.getCode(in.readInt());
        // Example: 2 gives values()[1], APPROVED; any id outside 1 to 3 throws
        // ArrayIndexOutOfBoundsException.
        _status = AuthStatus.values()[in.readInt() - 1];
        _proposed = in.readInt();
        _granted = in.readInt();
        _origTherapist = session.getTherapist(in.readInt());
        _currTherapist = session.getTherapist(in.readInt());
        _authBundle = session.getAuthBundle(in.readInt());
        // Only a byte of 1 means true; send writes 1 or 0.
        _userWait = in.readByte() == 1;
        // Dates arrive as text in the form formatSQLDate writes on send.
        _effective = DateUtils.UTF2LocalDate(in.readUTF());
        _expires = DateUtils.UTF2LocalDate(in.readUTF());
        _PANumber = in.readUTF();
    }

    public void send(DataOutput out) throws IOException
    {
        out.writeInt(_id);
        out.writeInt(_payor == null ? 0 : _payor.getId());
        out.writeInt(_code == null ? 0 : _code.getId());
        // Status has no null fallback, so it must be set before sending.
        out.writeInt(_status.getId());
        out.writeInt(_proposed);
        out.writeInt(_granted);
        out.writeInt(_origTherapist == null ? 0 : _origTherapist.getId());
        out.writeInt(_currTherapist == null ? 0 : _currTherapist.getId());
        out.writeInt(_authBundle == null ? 0 : _authBundle.getId());
        out.writeByte(_userWait ? 1 : 0);
        out.writeUTF(DateUtils.formatSQLDate(_effective));
        out.writeUTF(DateUtils.formatSQLDate(_expires));
        // A null number goes out as an empty string, so it reads back as empty rather than null.
        out.writeUTF(_PANumber == null ? "" : _PANumber);
    }

    /**
     * Copies of the authorizations, not yet stored (id 0); a non-null status replaces theirs.
     */
    public static List<Authorization> copy(List<Authorization> auths, AuthStatus status)
    {
        List<Authorization> result = new ArrayList<Authorization>(auths.size());
        // Each copy shares the payor, code, therapist and bundle objects of its source, so
        // reference comparison on them still matches; example: copying two APPROVED entries with
        // status REQUESTED gives two REQUESTED entries, each with id 0.
        for (Authorization a : auths)
            result.add(new Authorization(0, a._payor, a._code, status == null ? a._status : status, a._proposed,
                    a._granted, a._origTherapist, a._currTherapist, a._authBundle, a._userWait, a._effective,
                    a._expires, a._PANumber));
        return result;
    }

    public int getId() { return _id; }
    public Payor getPayor() { return _payor; }
    public Code getCode() { return _code; }
    public AuthStatus getStatus() { return _status; }
    public int getProposed() { return _proposed; }
    public int getGranted() { return _granted; }
    public Therapist getOrigTherapist() { return _origTherapist; }
    public Therapist getCurrTherapist() { return _currTherapist; }
    public AuthBundle getAuthBundle() { return _authBundle; }
    public LocalDate getEffective() { return _effective; }
    public LocalDate getExpires() { return _expires; }
    public String getPANumber() { return _PANumber; }

    /**
     * The authorization's own start, or the prior authorization's while the payor has given none.
     */
    public LocalDate getEffective(PriorAuth pa)
    {
        // pa is consulted only when no own date is set, so it must be non-null whenever _effective
        // is null.
        return _effective != null ? _effective : pa.getEffective().toLocalDate();
    }

    /**
     * The setters change fields equals compares but never the id, so the hash stays fixed while
     * equality with an earlier copy can change.
     */
    public void setStatus(AuthStatus status) { _status = status; }
    public void setGranted(int granted) { _granted = granted; }
    public void setUserWait(boolean userWait) { _userWait = userWait; }
    public void setEffective(LocalDate effective) { _effective = effective; }
    public void setExpires(LocalDate expires) { _expires = expires; }
    public void setPANumber(String PANumber) { _PANumber = PANumber; }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof Authorization)) return false;
        Authorization a = (Authorization) obj;
        // Linked objects compare by reference, not content, so two reads are equal only when the
        // session resolved them to the same instances.
        return _id == a._id && _payor == a._payor && _code == a._code && _status == a._status
                && _proposed == a._proposed && _granted == a._granted && _origTherapist == a._origTherapist
                && _currTherapist == a._currTherapist && _authBundle == a._authBundle && _userWait == a._userWait
                && same(_effective, a._effective) && same(_expires, a._expires) && same(_PANumber, a._PANumber);
    }

    /**
     * Null-aware comparison: two nulls match, a null and a non-null do not.
     */
    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // Equal authorizations share an id, so hashing on the id alone agrees with equals; unsaved
        // copies all have id 0 and share one hash.
        return _id;
    }
}
