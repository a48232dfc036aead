/*
 * Holds one row of the Milan_GetCIPromised server result and feeds it to a table view through
 * static column metadata and the per-row getTableField. build sends the request over HTTPComm,
 * checks the return header, then reads records until a zero id. Each numeric reference (payor,
 * facility, therapist, patient, code) is resolved through the Session, so rows share the session's
 * objects. The constructor is private, so instances come only from build, and no method changes
 * them afterwards.
 */
package dvns.milan.data;

import dvns.gui.table.Money;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class CIPromised implements Serializable, TableObject, HasTherapist, HasPatient {

    public Therapist getTherapist() {
        return _thera;
    }

    public Patient getPatient() {
        return _pat;
    }

    public String toString() {
        return _id + " " + _code.toString();
    }

    private CIPromised(int i, Payor payor, Facility facility, Therapist therapist, Patient patient, Code code, String flags, String trace, float amount, LocalDate batchDate, LocalDate itemDate, LocalDate resDate) {
        _id = i;
        _thera = therapist;
        _pat = patient;
        _payor = payor;
        _code = code;
        _facility = facility;
        _trace = trace;
        _flags = flags;
        _amount = amount;
        _batchDate = batchDate;
        _itemDate = itemDate;
        _resDate = resDate;
    }

    /**
     * Column titles, where the array index is the column index used by getTableColumnClass,
     * getTableField and getTableColumnWidth; the array length sets getTableColumnCount.
     */
    private static final String[] _headers = { 
        "Id", "Payor", "Facility", "Therapist", "Patient", "Service", "Start", "Batch Date", "Flags", "Payor Trace", "Amount", "Result Date" 
    };

    /**
     * Dates (6, 7, 11) render through RenderLocalDate and the amount (10) through Money; every
     * other index, including out-of-range ones, falls through to Object.
     */
    public static Class getTableColumnClass(int i) {
        switch (i) {
            case 6:
            case 7:
            case 11:
                return RenderLocalDate.class;
            case 10:
                return Money.class;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            default:
                return Object.class;
        }
    }

    public static int getTableColumnCount() {
        return _headers.length;
    }

    public static String getTableColumnName(int i) {
        // No bounds check here: an index outside 0 to 11 throws ArrayIndexOutOfBoundsException,
        // while the other column methods fall back to a default value.
        return _headers[i];
    }

    /**
     * The cases are listed out of order but map one-to-one onto _headers. The payor is returned as
     * its object, while the other references are converted to strings. An unmatched index yields
     * the text "unknown".
     */
    public Object getTableField(int i) {
        switch (i) {
            case 0:
                return new Integer(_id);
            case 1:
                return _payor;
            case 2:
                return _facility.getLabel();
            case 3:
                return _thera.toString();
            case 4:
                return _pat.getNName().toString();
            case 5:
                return _code.toString();
            case 6:
                return _itemDate;
            case 10:
                return new Float(_amount);
            case 7:
                return _batchDate;
            case 8:
                return _flags;
            case 9:
                return _trace;
            case 11:
                return _resDate;
        }
        return "unknown";
    }

    /**
     * Any index outside the twelve columns gets -1.
     */
    public static int getTableColumnWidth(int i) {
        switch (i) {
            case 0:
            case 8:
            case 10:
                return 20;
            case 1:
                return 50;
            case 2:
            case 3:
            case 4:
            case 5:
                return 110;
            case 6:
            case 7:
            case 9:
            case 11:
                return 30;
        }
        return -1;
    }

    public static List<CIPromised> build(Session session, HTTPComm httpcomm) throws Exception {
        // The request carries no parameters, so the returned DataOutput is not written to.
        httpcomm.getOutput("Milan_GetCIPromised", 1);
        DataInput datainput = httpcomm.getInput();
        // Status 6 reaches the caller as an exception carrying the no-results message, not as an
        // empty list.
        if (Transaction.processReturnHeader(datainput, 1).statusCode == 6)
            throw new Exception("Your query returned no results. Please broaden your search and try again.");
        List list = new ArrayList(100);
        int j;
        // A zero id ends the stream. Each record before it has a fixed layout: five reference ids,
        // an amount, two strings, then three date strings.
        while ((j = datainput.readInt()) != 0) {
            Payor payor = session.getPayor(datainput.readInt());
            Facility facility = session.getFacility(datainput.readInt());
            Therapist therapist = session.getTherapist(datainput.readInt());
            Patient patient = session.getPatient(datainput.readInt());
            Code code = session.getCode(datainput.readInt());
            // The amount travels as an int in hundredths, so 12345 becomes 123.45.
            Float float1 = new Float(datainput.readInt() / 100F);
            String s = datainput.readUTF();
            String s1 = datainput.readUTF();
            // The three dates are read as item, batch and result date; the constructor
            // takes the batch date before the item date.
            LocalDate localdate = DateUtils.UTF2LocalDate(datainput.readUTF());
            LocalDate localdate1 = DateUtils.UTF2LocalDate(datainput.readUTF());
            LocalDate localdate2 = DateUtils.UTF2LocalDate(datainput.readUTF());
            list.add(new CIPromised(j, payor, facility, therapist, patient, code, s, s1, float1.floatValue(), localdate1, localdate, localdate2));
        }
        return list;
    }

    private int _id;
    private Therapist _thera;
    private Patient _pat;
    private Code _code;
    private Facility _facility;
    private Payor _payor;
    private String _trace;
    private String _flags;
    private float _amount;
    private LocalDate _batchDate;
    private LocalDate _itemDate;
    private LocalDate _resDate;

}
