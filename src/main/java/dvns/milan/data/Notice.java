/*
 * Models a notice and its three server exchanges: load reads the visible notices with the current
 * user's status, send stores the notice itself, and setStatus stores the user's status for it. A
 * new notice is sent with id 0 and takes the id that the reply returns, and setPurged only sets a
 * flag that the next send carries. Loaded notices are sorted newest first by compareTo, and the
 * column methods with getTableField show each one as a four-column row.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.RenderDateTimeNoSec;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A notice posted to the users of a client, or by Milan itself (client id 0 or less). The status
 * is the current user's own; a lock time makes the program lock from then until the notice
 * expires.
 */
public class Notice implements Id, Serializable, Comparable<Notice>, TableObject
{
    /**
     * Sent by ordinal.
     */
    public static enum Status
    {
        UNREAD("Unread"),
        READ("Read"),
        DELETED("Deleted");

        private String _desc;
        private Status(String desc) { _desc = desc; }
        @Override
        public String toString() { return _desc; }
    }

    private int _id;
    private Client _client;
    private String _subject;
    private String _message;
    private DateTime _effective;
    private DateTime _expires;
    private DateTime _locked;
    private Status _status;
    /**
     * Never cleared in this class; once setPurged is called, every later send writes the flag as
     * 1.
     */
    private boolean _purged;

    public Notice(int id, Client client, String subject, String message, DateTime effective, DateTime expires,
                  DateTime locked, Status status)
    {
        _id = id;
        _client = client;
        _subject = subject;
        _message = message;
        _effective = effective;
        _expires = expires;
        _locked = locked;
        _status = status;
    }

    public int getId() { return _id; }
    public Client getClient() { return _client; }
    public String getSubject() { return _subject; }
    public String getMessage() { return _message; }
    public DateTime getEffective() { return _effective; }
    public DateTime getExpires() { return _expires; }
    public DateTime getLocked() { return _locked; }
    public Status getStatus() { return _status; }

    /**
     * Marks the notice for removal for all users on its next send.
     */
    public void setPurged()
    {
        _purged = true;
    }

    /**
     * Stores the notice for all users of its client; a new one (id 0) gets its id from the
     * server.
     */
    public void send(HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_PutNotice", 1, "Send");
        DataOutput out = comm.getOutput("Milan_PutNotice", 1);
        out.writeInt(_id);
        // A notice without a client is written with client id 0.
        out.writeInt(_client == null ? 0 : _client.getId());
        out.writeByte(_purged ? 1 : 0);
        out.writeUTF(_subject);
        out.writeUTF(_message);
        out.writeUTF(DateUtils.formatSQLDateTime(_effective));
        out.writeUTF(DateUtils.formatSQLDateTime(_expires));
        out.writeUTF(DateUtils.formatSQLDateTime(_locked));
        // The reply's detail code replaces the id; for a new notice sent with id 0, this is where
        // it gets the id the server gave it.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
    }

    /**
     * Stores the current user's status for this notice.
     */
    public void setStatus(HTTPComm comm, Status status) throws Exception
    {
        Transaction.log("Milan_SetNoticeStatus", 1, "Send");
        DataOutput out = comm.getOutput("Milan_SetNoticeStatus", 1);
        out.writeInt(_id);
        // Status travels by ordinal, so UNREAD is 0, READ 1 and DELETED 2; reordering the
        // constants changes what the server stores and what load reads back.
        out.writeInt(status.ordinal());
        Transaction.processReturnHeader(comm.getInput(), 1);
        // The local status changes only after the reply header is processed, so if
        // processReturnHeader throws, the notice keeps its old status.
        _status = status;
    }

    /**
     * The notices the session user may see, each with that user's status.
     */
    public static List<Notice> load(Session session, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetNotices", 1);
        comm.getOutput("Milan_GetNotices", 1);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        Client own = session.getUser().getClient();
        List<Notice> list = new ArrayList<Notice>();
        int id;
        // Records run until an id of 0; each one carries client id, status ordinal, subject,
        // message and three date strings in that order, and every field must be read to stay
        // aligned with the next record.
        while ((id = in.readInt()) != 0)
        {
            int clientId = in.readInt();
            Status status = Status.values()[in.readInt()];
            String subject = in.readUTF();
            String message = in.readUTF();
            // All three dates are parsed in the JVM's default time zone.
            DateTime effective = DateUtils.UTF2DateTime(in.readUTF(), DateTimeZone.getDefault());
            DateTime expires = DateUtils.UTF2DateTime(in.readUTF(), DateTimeZone.getDefault());
            DateTime locked = DateUtils.UTF2DateTime(in.readUTF(), DateTimeZone.getDefault());
            // Only a client id equal to the session user's own client keeps the real client
            // object; any other id becomes Client.getBogus().
            Client client = (clientId == own.getId()) ? own : Client.getBogus();
            list.add(new Notice(id, client, subject, message, effective, expires, locked, status));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Newest first.
     */
    public int compareTo(Notice other)
    {
        // The arguments are swapped to sort descending: a notice effective on the 2nd sorts ahead
        // of one effective on the 1st, and on equal times id 9 sorts ahead of id 4.
        int c = other._effective.compareTo(_effective);
        return c != 0 ? c : other._id - _id;
    }

    private static final String[] _headers = { "Status", "Subject", "Effective", "Expires" };
    private static final int[] _widths = { 80, 400, 130, 130 };

    public static int getTableColumnCount()
    {
        return _headers.length;
    }

    public static Class getTableColumnClass(int col)
    {
        // Columns 2 and 3 use the date-time renderer class and column 0 the Status enum; column 1
        // and any other number give String.
        return (col == 2 || col == 3) ? RenderDateTimeNoSec.class : col == 0 ? Status.class : String.class;
    }

    public static String getTableColumnName(int col)
    {
        return _headers[col];
    }

    public static int getTableColumnWidth(int col)
    {
        return _widths[col];
    }

    public Object getTableField(int col)
    {
        switch (col)
        {
        case 0: return _status;
        case 1: return _subject;
        case 2: return _effective;
        case 3: return _expires;
        }
        return null;
    }
}
