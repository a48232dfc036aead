/*
 * Records one entry in a service's history, such as a status change, comment or payor result, and
 * builds its summary and detail text once, in the constructor, from the event type. Events sort by
 * revision index, then date, then ID, which is the order Service keeps its event list in. save
 * posts an event with a type to the server and stores the ID it returns; the static column methods
 * and getTableField lay events out as table rows.
 */
package dvns.milan.data;

import dvns.gui.table.RenderDateTimeNoSec;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ServiceEvent implements Serializable, Comparable<ServiceEvent>, TableObject {
    private int _id;
    private int _sequence;
    private DateTime _date;
    private String _source;
    private String _summary, _descr;
    private Type _event;

    // Claim info

    private String _claimType;
    private Type _claimStatus;
    private String _claimPayorID;
    private LocalDate _claimDate;

    // Payor info

    private Payor _payor;
    private Code _payorCode;
    private int _mileage;
    private Float _payorAmount, _payorUnits, _duration;

    /**
     * Each constant pairs a numeric code, sent to the server by save, with the label shown to
     * users; codes below 200 and labels such as "Paid" and "Billed" occur twice.
     */
    public enum Type {
        PAIDCR(1, "Paid"),
        DENIEDCR(2, "Denied"),
        SUSPENDEDCR(3, "Suspended"),
        BILLEDCR(4, "Billed"),
        PAYROLL(10, "Payroll"),
        CREATED(200, "Created"),
        PRINTED(201, "Printed"),
        SIGNED(202, "Signed"),
        APPROVED(203, "Approved"),
        UNDELETE(204, "Undelete"),
        REJECTED(205, "Rejected"),
        COMMENT(206, "Comment"),
        DELETED(207, "Deleted"),
        REVISED(208, "Revised"),
        BILLED(209, "Billed"),
        PAID(210, "Paid"),
        PAYADJUST(211, "Payroll Adjustment"),
        REVIEWED(212, "Reviewed"),
        PROMISED(213, "Promised"),
        ADJUST(214, "Claim Adjustment"),
        DENIED(215, "Denied");

        private int _id;
        private String _desc;

        private Type(int id, String desc) { _id = id; _desc = desc; }

        public int getId() { return _id; }

        public String toString() { return _desc; }
    } 

    public ServiceEvent(int id, int sequence, DateTime d, String u, Type t, String descr, String claimType, Type claim,
            String p, LocalDate r, Payor pay, Code scode, int miles, Float payorAmount, Float payorUnits, Float duration) {

        _id = id;
        _sequence = sequence;
        _date = d;
        _source = u;
        _event = t;

        _claimType = claimType;
        _claimStatus = claim;
        _claimPayorID = p;
        _claimDate = r;

        _payor = pay;
        _payorCode = scode;
        _mileage = miles;
        _payorAmount = payorAmount;
        _payorUnits = payorUnits;
        _duration = duration;

        // In these branches pay, the event type t and claim must not be null. The ADJUST branch
        // also unboxes payorAmount, so a null amount throws.
        if(t == Type.PAID || t == Type.DENIED) {

            _descr = "Payor: " + pay.toString() + " " + 
                    "Date: " + DateUtils.formatJodaDateTimeNoTime(d) + " " +
                    "Result: " + claimType + " " + claim.toString() + " " + 
                    "ResultDate: " + DateUtils.formatJodaLocalDate(r) + " " +
                    "PayorID: " + p;

            _summary = pay.toString() + ": " + claimType + " " + t.toString() + " " + p;

        } else if(t == Type.PROMISED) {

            _descr = "Payor: " + pay.toString() + " " + 
                    "Date: " + DateUtils.formatJodaDateTimeNoTime(d) + " " +
                    "Result: " + "Promised" + " " + 
                    "PayorID:" + descr;

            _summary = pay.toString() + ": " + t.toString() + " " + descr;

        } else if(t == Type.BILLED) {

            _descr = "Payor: " + pay.toString() + " " + t.toString() + ": " + DateUtils.formatJodaDateTimeNoTime(d);
            _summary = pay.toString() + ": " + t.toString();

        } else if(t == Type.PAYADJUST) {

            // No detail is set, so getDetail falls back to this summary.
            _summary = "Payroll Adjustment";

        } else if(t == Type.ADJUST) {

            String a = "Adjusted ";
            // A positive amount reads as "Unadjusted"; zero or a negative amount, e.g. -25.0,
            // reads as "Adjusted".
            if(_payorAmount > 0) {

                a = "Unadjusted ";

            }

            _descr = "Payor: " + pay.toString() + " " + 
                    "Date: " + DateUtils.formatJodaDateTimeNoTime(d) + " " +
                    "Result: " + a + 
                    " ResultDate: " + DateUtils.formatJodaLocalDate(r) + " " +
                    "PayorID: " + p;

            _summary = pay.toString() + ": " + a + p;

        } else if(t == Type.PAYROLL || t == Type.COMMENT || t == Type.REJECTED) {

            _descr = descr;
            _summary = descr;

        } else {

            // For CREATED with descr "x" this gives "Status 200 - Progress Note Created x".
            _summary = "Status " + t.getId() + " - Progress Note " + t.toString() + " " + descr;
            _descr = _summary;

        }

    }

    /**
     * Builds an event made in this session: ID zero until saved, the session user as source, and
     * the message as both summary and detail.
     */
    public ServiceEvent(int sequence, DateTime d, Session session, Type t, String message) {

        _id = 0;
        _sequence = sequence;
        _date = d;
        _event = t;
        _source = session.getUser().toString();
        _summary = message;
        _descr = _summary;

    }

    public String getDetail() {

        // Detail is preferred when it is non-empty; an empty or null detail shows the summary
        // instead.
        if(_descr != null && _descr.length() > 0) {

            return _descr;

        }

        return _summary;
    }

    public String toString() {

        return _event + " - " + _summary;

    }

    public int compareTo(ServiceEvent o) {

        // Revision index comes first. Dates and then IDs only break ties when both dates are set,
        // so a null date makes two events of the same revision compare equal.
        int cmp = _sequence - o._sequence;

        if(cmp == 0) {

            if(_date != null && o._date != null) {

                cmp = _date.compareTo(o._date);

                if(cmp == 0) {

                    cmp = _id - o._id;

                }

            } 

        }

        return cmp;
    }

    public void save(int serviceID, int seq, HTTPComm comm) throws Exception {

        // An event without a type is not sent and keeps its current ID.
        if(_event != null) {

            Transaction.log("Milan_AddDetail", 1);

            DataOutput output = comm.getOutput("Milan_AddDetail", 1);

            output.writeInt(serviceID);
            // Revision index and type code each go out as one byte, so only their low 8 bits are
            // sent; every type code, at most 215, fits.
            output.writeByte((byte)seq);
            output.writeByte((byte)_event.getId());
            // Only the summary is sent, not the detail.
            output.writeUTF(_summary);

            DataInput in = comm.getInput();

            Transaction.processReturnHeader(in, 1);

            // The server's reply carries the new event ID, read after the header is checked.
            _id = in.readInt();

        }

    }

    /**
     * Parallel arrays: the header and the width at one index describe the same column, and both
     * need the same length.
     */
    private static final String[] _headers = { "Rv", "Login Time", "Type", "Source", "Summary" };
    private static final int[] _widths = { 10, 120, 80, 140, 500 };

    public static int getTableColumnCount() {
        return _headers.length;
    }

    public static Class getTableColumnClass(int col) {

        switch(col) {
        case 0:
            return Integer.class;
        case 1:
            return RenderDateTimeNoSec.class;
        case 2:
        case 3:
        case 4:
            return String.class;
        }

        return null;
    }

    public static String getTableColumnName(int col) {

        return _headers[col];

    }

    public static int getTableColumnWidth(int col) {

        return _widths[col];

    }

    public Object getTableField(int col) {
        switch(col) {
        // Revision index is stored zero-based but shown one-based, so index 0 appears as 1.
        case 0: return _sequence + 1;
        case 1: return _date;
        case 2: return _event == null ? "UNKNOWN" : _event.toString();
        case 3: return _source;
        case 4: return _summary;
        }

        return null;
    }
}
