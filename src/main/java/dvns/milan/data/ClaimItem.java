/*
 * Models one claim item fetched from the server, the table columns used to show it, and the batch
 * call that applies payment actions to many items. The constructor reads a fixed block of fields,
 * then service rows shaped like getServiceStruct, then Result records. Each list ends at a
 * non-positive id, and numeric references are resolved through the Session. perform sends a list
 * of PerformItem requests ended by a zero id and shows any per-item failure messages in error
 * dialogs. Result, PerformItem and PerformAction are the nested types for results, requests and
 * action codes.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.table.Money;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ClaimItem extends Object implements Serializable, TableObject {

    /**
     * Sends the item id, then reads the reply in strict stream order, so the sequence of reads
     * must match the server's layout field for field. Status 6 becomes an exception carrying the
     * no-results message.
     */
    public ClaimItem(int id, Session session, HTTPComm httpcomm) throws Exception {
        DataOutput dataoutput = httpcomm.getOutput("Milan_GetClaimItem", 1);
        dataoutput.writeInt(id);
        DataInput datainput = httpcomm.getInput();
        if (Transaction.processReturnHeader(datainput, 1).statusCode == 6) {
            throw new Exception("Your query returned no results. Please broaden your search and try again.");
        } else {
            _id = id;
            _claim = datainput.readInt();
            _claimSeq = datainput.readInt();
            _batch = datainput.readInt();
            _tps = datainput.readInt();
            _pps = datainput.readInt();
            // Units and the three money amounts arrive as ints in hundredths, so 250 gives 2.5.
            _units = (float) datainput.readInt() / 100F;
            _total = (float) datainput.readInt() / 100F;
            _due = (float) datainput.readInt() / 100F;
            _paid = (float) datainput.readInt() / 100F;
            // The status byte is 1-based: 1 selects the first ClaimStatus constant. A value of 0,
            // or one past the last constant, throws ArrayIndexOutOfBoundsException.
            _claimStatus = Claim.ClaimStatus.values()[datainput.readByte() - 1];
            _setting = session.getFacilityType(datainput.readInt());
            _code = session.getCode(datainput.readInt());
            _payor = session.getPayor(datainput.readInt());
            _patient = session.getPatient(datainput.readInt());
            _therapist = session.getTherapist(datainput.readInt());
            _facility = session.getFacility(datainput.readInt());
            _name = datainput.readUTF();
            _flags = datainput.readUTF();
            _itemDate = DateUtils.UTF2LocalDate(datainput.readUTF());
            _batchDate = DateUtils.UTF2LocalDate(datainput.readUTF());
            // _services and _therapists are filled together, so index n of each describes the same
            // service row.
            _services = new ArrayList();
            _therapists = new ArrayList();
            // The id parameter is reused as the loop variable, which is only harmless because _id
            // was stored above. A value of zero or below ends the service rows.
            while ((id = datainput.readInt()) > 0) {
                // Entries are added in getServiceStruct column order: IntFlags, Id, Rv, Therapist,
                // Status, Start, Flags, Minutes. The Id comes first in the stream but is placed
                // second, after IntFlags. The struct is rebuilt on each row only to size the list.
                List list = new ArrayList(getServiceStruct().size());
                list.add(new Integer(datainput.readInt()));
                list.add(new Integer(id));
                // Rv is shown as the wire value plus one, so a stored 0 appears as 1.
                list.add(new Integer(datainput.readInt() + 1));
                Therapist therapist1 = session.getTherapist(datainput.readInt());
                list.add(therapist1.toString());
                list.add(datainput.readUTF());
                // Java evaluates arguments left to right, so the start string precedes the
                // time-zone id in the stream. The string is parsed in that zone and then printed
                // with the zone for display.
                DateTime datetime = DateUtils.UTF2DateTime(datainput.readUTF(), session.getTimeZoneById(datainput.readInt()).getZone());
                list.add(DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(datetime));
                list.add(datainput.readUTF());
                list.add(new Float(datainput.readInt() / 0x3c));
                _services.add(list);
                _therapists.add(therapist1);
            }

            _results = new ArrayList();
            int j;
            // Result records follow the services until a non-positive id; each Result reads its
            // own fields from the same stream.
            while ((j = datainput.readInt()) > 0)
                _results.add(new Result(j, session, datainput));
        }
    }

    public static void perform(List<PerformItem> items, Component component, HTTPComm httpcomm) throws Exception {
        // Each item is written as id, action id and info, then the amount and eight adjustment
        // values as float-to-text strings (1.5f is sent as "1.5"), then its adjust bitset.
        DataOutput dataoutput = httpcomm.getOutput("Milan_ClaimItemAction", 1);
        List list = new ArrayList();
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            PerformItem performitem = (PerformItem) iterator.next();
            dataoutput.writeInt(performitem.getId());
            dataoutput.writeInt(performitem.getAction().getId());
            dataoutput.writeUTF(performitem.getInfo());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAmount()).append("").toString());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAdjustOP()).append("").toString());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAdjustCON()).append("").toString());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAdjustWO()).append("").toString());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAdjustNP()).append("").toString());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAdjustDED()).append("").toString());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAdjustCP()).append("").toString());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAdjustCI()).append("").toString());
            dataoutput.writeUTF((new StringBuilder()).append(performitem.getAdjustTHCR()).append("").toString());
            performitem.getAdjusts().send(dataoutput);
        }

        // A zero id ends the item list for the server.
        dataoutput.writeInt(0);
        DataInput datainput = httpcomm.getInput();
        Transaction.processReturnHeader(datainput, 1);
        int i;
        // The reply repeats item id, 1-based action number and message until a zero id. An empty
        // message means that action succeeded, so only failures are collected.
        for (i = datainput.readInt(); i != 0; i = datainput.readInt()) {
            // Each PerformAction's id equals its position plus one, so values()[n - 1] returns the
            // constant whose getId was sent.
            PerformAction performaction = PerformAction.values()[datainput.readInt() - 1];
            String s = datainput.readUTF();
            if (s.length() > 0)
                list.add((new StringBuilder()).append(performaction).append(" action for ").append(i).append(" failed: ").append(s).toString());
        }

        // Show the failures in batches of 20 per dialog
        i = 0;
        String s1 = "";
        for (Iterator iterator1 = list.iterator(); iterator1.hasNext();) {
            String s2 = (String) iterator1.next();
            if (i < 20) {
                s1 = (new StringBuilder()).append(s1).append("\n").append(s2).toString();
                i++;
            } else {
                // Example: 45 failures give dialogs of 20 and 20 inside the loop, then 5 after it.
                // i restarts at 1 because the message that triggered a dialog begins the next
                // batch.
                MsgDlg.showError(component, s1);
                s1 = "\n" + s2;
                i = 1;
            }
        }

        // With no failures i stays 0 and no dialog appears.
        if (i > 0)
            MsgDlg.showError(component, s1);
    }

    public int getId() {
        return _id;
    }

    public int getClaim() {
        return _claim;
    }

    public int getClaimSeq() {
        return _claimSeq;
    }

    public int getTPS() {
        return _tps;
    }

    public int getPPS() {
        return _pps;
    }

    public int getBatch() {
        return _batch;
    }

    public float getUnits() {
        return _units;
    }

    public float getTotal() {
        return _total;
    }

    public float getDue() {
        return _due;
    }

    public float getPaid() {
        return _paid;
    }

    public Claim.ClaimStatus getClaimStatus() {
        return _claimStatus;
    }

    public Code getCode() {
        return _code;
    }

    public Lookup getSetting() {
        return _setting;
    }

    public Therapist getTherapist() {
        return _therapist;
    }

    public Payor getPayor() {
        return _payor;
    }

    public String getName() {
        return _name;
    }

    public String getFlags() {
        return _flags;
    }

    public LocalDate getItemDate() {
        return _itemDate;
    }

    public LocalDate getBatchDate() {
        return _batchDate;
    }

    public Patient getPatient() {
        return _patient;
    }

    public Facility getFacility() {
        return _facility;
    }

    public List<List<Object>> getServices() {
        return _services;
    }

    public List<ClaimItem.Result> getResults() {
        return _results;
    }

    public List<Therapist> getTherapists() {
        return _therapists;
    }

    public String toString() {
        return _name;
    }

    public void setStatus(Claim.ClaimStatus claimstatus) {
        _claimStatus = claimstatus;
    }

    /**
     * Each entry holds a column name, a type and two numeric strings. The entry order must match
     * the order in which the constructor fills each service row list, or values land under the
     * wrong columns.
     */
    public static List<String[]> getServiceStruct() {
        List list = new ArrayList();
        list.add(new String[] {
            "IntFlags", "INTKEY", "40", "8"
        });
        list.add(new String[] {
            "Id", "INT", "80", "10"
        });
        list.add(new String[] {
            "Rv", "INT", "40", "3"
        });
        list.add(new String[] {
            "Therapist", "CHAR", "180", "18"
        });
        list.add(new String[] {
            "Status", "CHAR", "80", "8"
        });
        list.add(new String[] {
            "Start", "CHAR", "180", "18"
        });
        list.add(new String[] {
            "Flags", "CHAR", "50", "5"
        });
        list.add(new String[] {
            "Minutes", "FLOAT", "80", "8"
        });
        return list;
    }

    private int _id;
    private int _claim;
    private int _claimSeq;
    private int _tps;
    private int _batch;
    private int _pps;
    private float _total;
    private float _due;
    private float _units;
    private float _paid;
    private Code _code;
    private Payor _payor;
    private String _name;
    private String _flags;
    private Therapist _therapist;
    private Lookup _setting;
    private Claim.ClaimStatus _claimStatus;
    private LocalDate _batchDate;
    private LocalDate _itemDate;
    private Patient _patient;
    private Facility _facility;
    private List<Therapist> _therapists;
    private List<ClaimItem.Result> _results;
    private List<List<Object>> _services;

    public static final String TYPE_LABELS[] = {
        "PAY", "OP", "CON", "WO", "NP", "DED", "CP", "CI"
    };

    private static final String[] _headers = {
        "Id", "Payor", "Service", "Name", "Flags", "Batch", "Date", "Units", "Total", "Due", "Paid"
    };

    public static int getTableColumnCount() {
        return _headers.length;
    }

    /**
     * Column 6 renders as a LocalDate and columns 7 to 10 through Money; any other index,
     * including out-of-range ones, gets Object.
     */
    public static Class getTableColumnClass(int i) {
        switch (i) {
            case 6:
                return RenderLocalDate.class;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            default:
                return Object.class;
            case 7:
                return Money.class;
            case 8:
                return Money.class;
            case 9:
                return Money.class;
            case 10:
                return Money.class;
        }
    }

    public static String getTableColumnName(int i) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to 10, whereas
        // getTableField returns "unknown".
        return _headers[i];
    }

    /**
     * Column 5 returns the batch number autoboxed to Integer, and the "Date" column 6 returns the
     * batch date.
     */
    public Object getTableField(int i) {
        switch (i) {
            case 0:
                return new Integer(_id);
            case 1:
                return _payor;
            case 2:
                return _code;
            case 3:
                return _name;
            case 4:
                return _flags;
            case 5:
                return _batch;
            case 6:
                return _batchDate;
            case 7:
                return new Float(_units);
            case 8:
                return new Float(_total);
            case 9:
                return new Float(_due);
            case 10:
                return new Float(_paid);
        }
        return "unknown";
    }

    /**
     * Linear scan by Result id. Returns null when no result has that id, including when the list
     * is empty.
     */
    public ClaimItem.Result getResult(int i) {
        for (Iterator iterator = _results.iterator(); iterator.hasNext();) {
            ClaimItem.Result result = (ClaimItem.Result) iterator.next();
            if (result.getId() == i)
                return result;
        }
        return null;
    }

    // Nested Classes
 
    public static class Result
            implements Serializable, TableObject {

        /**
         * The Result constructor maps a 1-based integer onto values(), so reordering these
         * constants changes which status a number means. toString gives the display label.
         */
        public enum Status {

            APPROVED("Approved"), 
            DENIED("Denied"), 
            PENDING("Pending");

            public String toString() {
                return _desc;
            }

            private String _desc;
            
            Status(String desc) {
                _desc = desc;
            }
        }

        /**
         * Package-private, so only ClaimItem's constructor builds Results. It passes the id it
         * already read, and the remaining fields are read from the stream in this order.
         */
        Result(int i, Session session, DataInput datainput) throws Exception {
            _id = i;
            _resultDate = DateUtils.UTF2LocalDate(datainput.readUTF());
            _amount = (float) datainput.readInt() / 100F;
            User user = null;
            _who = "unknown";
            // The parameter is reused to hold the user id. Ids 0 and 97 set a fixed source label
            // without a session lookup. Any other id is looked up, and if the session returns
            // null, _who stays "unknown".
            i = datainput.readInt();
            if (i != 0 && i != 97) {
                user = session.getUser(i);
            } else {
                _who = "examplesoft";
            }
            if (user != null)
                _who = user.toString();
            // A 1-based index into Status, as with ClaimStatus; an out-of-range value throws.
            _status = Status.values()[datainput.readInt() - 1];
            _type = datainput.readUTF();
            _payor = datainput.readUTF();
            _payorID = datainput.readUTF();
            _detail = datainput.readUTF();
        }

        public int getId() {
            return _id;
        }

        public String getDetail() {
            return _detail;
        }

        private static final String[] _headers = {
            "Id", "Payor", "Type", "Result", "Date", "Amount", "Source", "PayorID"
        };

        public static int getTableColumnCount() {
            return _headers.length;
        }

        public static Class getTableColumnClass(int i) {
            switch (i) {
                case 4:
                    return RenderLocalDate.class;
                case 5:
                    return Money.class;
                case 0:
                case 1:
                case 2:
                case 3:
                default:
                    return Object.class;
            }
        }

        public static String getTableColumnName(int i) {
            return _headers[i];
        }

        /**
         * The cases map onto _headers by index, and any other index gets "unknown". _detail is not
         * a column and is reached only through getDetail.
         */
        public Object getTableField(int i) {
            switch (i) {
                case 0:
                    return new Integer(_id);
                case 4:
                    return _resultDate;
                case 1:
                    return _payor;
                case 2:
                    return _type;
                case 3:
                    return _status;
                case 5:
                    return new Float(_amount);
                case 6:
                    return _who;
                case 7:
                    return _payorID;
            }
            return "unknown";
        }

        private int _id;
        private ClaimItem.Result.Status _status;
        private LocalDate _resultDate;
        private float _amount;
        private String _payor;
        private String _type;
        private String _detail;
        private String _who;
        private String _payorID;
    }

    /**
     * One requested action on one claim item, in the form that perform writes to the server.
     */
    public static class PerformItem implements Serializable {

        /**
         * For actions given as a single amount: every adjustment value is zero, and the adjust set
         * is a new VBitSet built from 0 and the ADJUST_LABELS count.
         */
        public PerformItem(int id, ClaimItem.PerformAction performaction, String info, float amount) {
            _op = 0.0F;
            _con = 0.0F;
            _wo = 0.0F;
            _np = 0.0F;
            _ded = 0.0F;
            _cp = 0.0F;
            _ci = 0.0F;
            _thCR = 0.0F;
            _id = id;
            _info = info;
            _amount = amount;
            _action = performaction;
            _adjusts = new VBitSet(0, ADJUST_LABELS.length);
        }

        /**
         * For adjustment actions: the eight adjustment values and the caller's VBitSet are stored
         * as given, and the amount is zero.
         */
        public PerformItem(int id, ClaimItem.PerformAction performaction, String info, float op, float con, float wo, float np, float ded, float cp, float ci, float thCR, VBitSet adjusts) {
            _op = op;
            _con = con;
            _wo = wo;
            _np = np;
            _ded = ded;
            _cp = cp;
            _ci = ci;
            _id = id;
            _info = info;
            _thCR = thCR;
            _amount = 0.0F;
            _action = performaction;
            _adjusts = adjusts;
        }

        public int getId() {
            return _id;
        }

        public String getInfo() {
            return _info;
        }

        public float getAmount() {
            return _amount;
        }

        public float getAdjustTHCR() {
            return _thCR;
        }

        public float getAdjustOP() {
            return _op;
        }

        public float getAdjustCON() {
            return _con;
        }

        public float getAdjustWO() {
            return _wo;
        }

        public float getAdjustNP() {
            return _np;
        }

        public float getAdjustDED() {
            return _ded;
        }

        public float getAdjustCP() {
            return _cp;
        }

        public float getAdjustCI() {
            return _ci;
        }

        public VBitSet getAdjusts() {
            return _adjusts;
        }

        public ClaimItem.PerformAction getAction() {
            return _action;
        }

        private float _op;
        private float _con;
        private float _wo;
        private float _np;
        private float _ded;
        private float _cp;
        private float _ci;
        private float _thCR;
        private int _id;
        private String _info;
        private float _amount;
        private VBitSet _adjusts;
        private ClaimItem.PerformAction _action;
        /**
         * Its length sizes the VBitSet in the amount-only constructor. The labels follow the same
         * order in which perform writes the adjustment values.
         */
        public static final String ADJUST_LABELS[] = {
            "OP", "CON", "WO", "NP", "DED", "CP", "CI", "TC"
        };
    }

    /**
     * Actions that perform can request. getId is the number sent to the server, and toString is
     * the label used in failure messages.
     */
    public static enum PerformAction {
        
        PAID(1, "Paid"), 
        PARTIAL(2, "Partial"), 
        DENIED(3, "Denied"), 
        REBILL(4, "Rebill"), 
        ADJUST(5, "Adjust"), 
        UNADJUST(6, "UnAdjust"), 
        VOID(7, "Void");

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }

        private int _id;
        private String _desc;

        private PerformAction(int i, String s) {
            _id = i;
            _desc = s;
        }
    }


}
