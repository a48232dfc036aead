package dvns.data;

import dvns.gui.MsgDlg;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.Hundreths;
import dvns.gui.table.RenderDateNonTime;
import dvns.gui.table.RenderMixedType;
import dvns.gui.table.RenderReportDateTime;
import dvns.gui.table.TableObjectUtils;
import dvns.gui.table.TimeStamp;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.print.PageFormat;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A report query: its type, eight int, four date and five string parameters, whose meaning each
 * report sets, and after send() the rows the server answered.
 *
 * Transaction Milan_Query, version 1.
 * Request:  writeInt(type id, the index of its description in QueryStruct.getTypeDescs()),
 *           writeBoolean(doReduce), writeInt(int param 1) .. writeInt(int param 8),
 *           writeUTF(DateUtils.formatSQLDateTime(date param 1)) .. date param 4 ("" for null),
 *           writeUTF(string param 1) .. string param 5.
 * Answer:   the return header, then the rows of the type's R1 layout: writeBoolean(true) and one
 *           cell per column before each row, writeBoolean(false) after the last. When the type is
 *           one of getFooterTypes() and doReduce is false, the rows of its R2 layout follow the
 *           same way; otherwise nothing follows.
 * A cell, by the type tag of its column:
 *           INT, INTKEY: writeInt. FLOAT: writeFloat. CHAR, CHARKEY, TEXT: writeUTF.
 *           DATE: writeUTF(DateUtils.formatSQLDate).
 *           DATETIME, TIMESTAMP: writeUTF(DateUtils.formatSQLDateTime), then writeInt(id of the
 *           CustomTimeZone it is shown in; 0 shows it in this computer's zone).
 *           MIXEDTYPE: writeByte(kind), then 0: writeUTF, 1: writeInt, 2: writeFloat, 3: a
 *           DATETIME cell.
 */
public class Query {
    /**
     * The name and version are used both for the log and to open the request, and must match what
     * the answer is read as.
     */
    private static final String NAME = "Milan_Query";
    private static final int VERSION = 1;

    private QueryType _type;
    private int[] _ints;
    private DateTime[] _dates;
    private String[] _strs;
    private List<CustomTimeZone> _timeZones;
    private List<List<Object>> _result1 = new ArrayList<List<Object>>();
    private List<List<Object>> _result2 = new ArrayList<List<Object>>();

    public Query(QueryType type, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8,
            DateTime d1, DateTime d2, DateTime d3, DateTime d4,
            String s1, String s2, String s3, String s4, String s5, List<CustomTimeZone> timeZones) {
        _type = type;
        // Parameters go out in this array order, so param 1 to 8 keep their places on the wire.
        _ints = new int[] { i1, i2, i3, i4, i5, i6, i7, i8 };
        _dates = new DateTime[] { d1, d2, d3, d4 };
        _strs = new String[] { s1, s2, s3, s4, s5 };
        _timeZones = timeZones;
    }

    /**
     * A query of no type that has never run, so its results are empty.
     */
    public static Query getBogus() {
        // The type is null, so send, saveMe and print must not be called on it; only the getters
        // apply.
        return new Query(null, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, "", "", "", "", "", null);
    }

    public int getIntParam1() { return _ints[0]; }
    public int getIntParam2() { return _ints[1]; }
    public int getIntParam3() { return _ints[2]; }
    public int getIntParam4() { return _ints[3]; }
    public int getIntParam5() { return _ints[4]; }
    public int getIntParam6() { return _ints[5]; }
    public int getIntParam7() { return _ints[6]; }
    public int getIntParam8() { return _ints[7]; }

    public DateTime getDateParam1() { return _dates[0]; }
    public DateTime getDateParam2() { return _dates[1]; }
    public DateTime getDateParam3() { return _dates[2]; }
    public DateTime getDateParam4() { return _dates[3]; }

    public String getStrParam1() { return _strs[0]; }
    public String getStrParam2() { return _strs[1]; }
    public String getStrParam3() { return _strs[2]; }
    public String getStrParam4() { return _strs[3]; }
    public String getStrParam5() { return _strs[4]; }

    /**
     * The rows of the last send(), in the type's R1 layout.
     */
    public List<List<Object>> getResult1() {
        return _result1;
    }

    /**
     * The footer rows of the last send(), in the type's R2 layout; empty when the type has no
     * footer or the query was reduced.
     */
    public List<List<Object>> getResult2() {
        return _result2;
    }

    /**
     * Runs the query on the server and keeps the rows it answers. A reduced query asks for the
     * main rows only, without the footer.
     */
    public void send(HTTPComm comm, boolean doReduce) throws Exception {
        // _type is used before anything is written, so a query with no type fails before the
        // request is opened.
        Transaction.log(NAME, VERSION, _type.toString());
        DataOutput out = comm.getOutput(NAME, VERSION);
        out.writeInt(_type.getId());
        out.writeBoolean(doReduce);
        for (int i : _ints)
            out.writeInt(i);
        for (DateTime d : _dates)
            out.writeUTF(DateUtils.formatSQLDateTime(d));
        for (String s : _strs)
            out.writeUTF(s == null ? "" : s);

        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, VERSION);
        // The footer rows come after the main rows in the same answer, so they can only be read
        // once result1 is read in full.
        List<List<Object>> result1 = readRows(in, _type.getR1Struct());
        List<List<Object>> result2 = new ArrayList<List<Object>>();
        // The server sends footer rows only in this case; reading them in any other case would
        // misread the stream.
        if (_type.hasFooter() && !doReduce)
            result2 = readRows(in, _type.getR2Struct());
        // The fields are set only after both reads succeed, so a failed send leaves the previous
        // results in place.
        _result1 = result1;
        _result2 = result2;
    }

    /**
     * Saves the rows, as the report shows them, to a CSV file the user picks; errors are shown.
     */
    public void saveMe(List<List<Object>> rows) {
        saveMe(_type.getR1Struct(), rows);
    }

    /**
     * Saves rows of the given layout, such as the R2 rows a list shows below its results, as
     * saveMe saves the report's rows.
     */
    public void saveMe(List<String[]> struct, List<List<Object>> rows) {
        try {
            // Failures are shown here and not thrown, so the caller always returns normally.
            TableObjectUtils.export(null, new RowModel(struct, rows));
        } catch (Exception e) {
            MsgDlg.showException(null, e);
        }
    }

    /**
     * Prints the rows, as the report shows them, in landscape under the report's name.
     */
    public void print(List<List<Object>> rows) throws Exception {
        print(_type.getR1Struct(), rows);
    }

    /**
     * Prints rows of the given layout as print prints the report's rows.
     */
    public void print(List<String[]> struct, List<List<Object>> rows) throws Exception {
        TableObjectUtils.print(new RowModel(struct, rows), PageFormat.LANDSCAPE, 0, _type.toString());
    }

    private List<List<Object>> readRows(DataInput in, List<String[]> struct) throws Exception {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        // Each row is preceded by true and false ends the list, so an answer with no rows is a
        // single false.
        while (in.readBoolean()) {
            List<Object> row = new ArrayList<Object>(struct.size());
            // col[1] holds the type tag. Cells are read in column order, key columns included,
            // because the stream carries them all.
            for (String[] col : struct)
                row.add(readCell(in, col[1]));
            rows.add(row);
        }
        return rows;
    }

    private Object readCell(DataInput in, String tag) throws Exception {
        if (tag.equals("INT") || tag.equals("INTKEY"))
            return Integer.valueOf(in.readInt());
        if (tag.equals("FLOAT"))
            return Float.valueOf(in.readFloat());
        if (tag.equals("DATE"))
            return DateUtils.UTF2LocalDate(in.readUTF());
        if (tag.equals("DATETIME") || tag.equals("TIMESTAMP"))
            return readDateTime(in);
        // MIXEDTYPE kind 0, and any other unlisted kind, falls through to readUTF below.
        if (tag.equals("MIXEDTYPE")) {
            int kind = in.readByte();
            if (kind == 1)
                return Integer.valueOf(in.readInt());
            if (kind == 2)
                return Float.valueOf(in.readFloat());
            if (kind == 3)
                return readDateTime(in);
        }
        // CHAR, CHARKEY, TEXT and any unknown tag are all read as text.
        return in.readUTF();
    }

    private DateTime readDateTime(DataInput in) throws Exception {
        // The text comes before the zone id, and both must be read even when the zone is not
        // found.
        String text = in.readUTF();
        int zoneId = in.readInt();
        // Zone id 0, or an id not in _timeZones, shows the time in this computer's zone.
        DateTimeZone zone = DateTimeZone.getDefault();
        if (_timeZones != null) {
            // The loop has no break, so when ids repeat, the last matching zone wins.
            for (CustomTimeZone tz : _timeZones) {
                if (tz.getId() == zoneId)
                    zone = tz.getZone();
            }
        }
        return DateUtils.UTF2DateTime(text, zone);
    }

    /**
     * Gives the column layouts of every query type, by the type's id.
     */
    public interface QueryStruct {
        /** Index i holds the description of the type whose id is i. */
        String[] getTypeDescs();

        List<String[]> getR1Struct(int id);

        List<String[]> getR2Struct(int id);

        List<Integer> getFooterTypes();
    }

    /**
     * A query type, named by its description in a QueryStruct.
     */
    public static class QueryType {
        private QueryStruct _struct;
        private int _id;
        private String _desc;

        public QueryType(QueryStruct struct, String desc) throws Exception {
            String[] descs = struct.getTypeDescs();
            // -1 marks "not found". The index in getTypeDescs becomes the id sent to the server;
            // if descriptions repeat, the last index wins.
            _id = -1;
            for (int i = 0; i < descs.length; i++) {
                if (descs[i].equals(desc))
                    _id = i;
            }
            if (_id < 0)
                throw new Exception("Unknown query type " + desc);
            _struct = struct;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public List<String[]> getR1Struct() {
            return _struct.getR1Struct(_id);
        }

        public List<String[]> getR2Struct() {
            return _struct.getR2Struct(_id);
        }

        public boolean hasFooter() {
            // contains compares Integer values, so the id is boxed before the lookup.
            return _struct.getFooterTypes().contains(Integer.valueOf(_id));
        }

        public String toString() {
            return _desc;
        }
    }

    /**
     * The visible columns of report rows, for printing and export. Key columns (INTKEY, CHARKEY)
     * are left out, as the report table hides them.
     */
    private static class RowModel extends AbstractColumnModel<List<Object>> {
        private List<String[]> _cols = new ArrayList<String[]>();
        private List<Integer> _index = new ArrayList<Integer>();

        RowModel(List<String[]> struct, List<List<Object>> rows) {
            super(rows);
            // _index maps a visible column to its cell in the row. For example, with tags INTKEY,
            // CHAR, FLOAT, visible columns 0 and 1 read cells 1 and 2.
            for (int i = 0; i < struct.size(); i++) {
                String tag = struct.get(i)[1];
                if (!tag.equals("INTKEY") && !tag.equals("CHARKEY")) {
                    _cols.add(struct.get(i));
                    _index.add(Integer.valueOf(i));
                }
            }
        }

        public boolean isCellEditable(int col, List<Object> row) {
            return false;
        }

        public int getNumCols() {
            return _cols.size();
        }

        public Object getColValue(int col, List<Object> row) {
            return row.get(_index.get(col).intValue());
        }

        public String getTitle(int col) {
            // col[0] holds the column title.
            return _cols.get(col)[0];
        }

        public int getWidth(int col) {
            // col[3] holds the width as decimal text; anything else throws NumberFormatException.
            return Integer.parseInt(_cols.get(col)[3]);
        }

        /**
         * The renderer class of the column's type, whose render method formats the printed text.
         */
        public Class getClass(int col) {
            // INT, CHAR, TEXT and unknown tags get Object.class. DATETIME and TIMESTAMP are read
            // alike but rendered by different classes.
            String tag = _cols.get(col)[1];
            if (tag.equals("FLOAT"))
                return Hundreths.class;
            if (tag.equals("DATE"))
                return RenderDateNonTime.class;
            if (tag.equals("DATETIME"))
                return RenderReportDateTime.class;
            if (tag.equals("TIMESTAMP"))
                return TimeStamp.class;
            if (tag.equals("MIXEDTYPE"))
                return RenderMixedType.class;
            return Object.class;
        }
    }
}
