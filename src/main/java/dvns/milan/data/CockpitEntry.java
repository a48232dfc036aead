/*
 * Requests the cockpit summary from the server and turns the reply into display entries grouped by
 * Family. The reply is read as three zero-terminated sections in fixed order: a name per Type, the
 * ranges of up to three bins per Type, and a count per bin. Each CockpitEntry keeps its Type, its
 * name and its bins. getBinDesc, getCount and getStart then format one bin at a time for the view,
 * and a missing bin shows as empty.
 */
package dvns.milan.data;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper object for items to display in the cockpit
 */
public class CockpitEntry implements Serializable
{

    public enum Family
    {
        NOTE,
        PA,
        MISC,
    }

    /**
     * Types of entries
     */
    public enum Type
    {
        /**
         * The server sends a Type as its 1-based position in this list, so inserting or reordering
         * constants changes which Type every code read in get maps to.
         */
        WARNPA    (Family.PA),
        TPR       (Family.PA),
        REVIEW    (Family.PA),
        QA        (Family.PA),
        PROPOSED  (Family.PA),
        COMPLETED (Family.PA),
        SUBMITTED (Family.PA),
        DRAFTCDC  (Family.PA),
        CDCUW     (Family.PA),
        PENDING   (Family.PA),
        PAUW      (Family.PA),
        PREAPPROVED(Family.PA),

        WARNNOTE  (Family.NOTE),
        REJECTED  (Family.NOTE),
        DRAFT     (Family.NOTE),
        SIGNED    (Family.NOTE),
        APPROVED  (Family.NOTE),

        CREDENTIALS(Family.MISC),
        HOLD      (Family.MISC),
        POSTED    (Family.MISC),
        BILLED    (Family.MISC),
        USERWAIT  (Family.MISC),
    ;

        private Family _family;

        Type(Family family)
        {
            _family = family;
        }

        public Family getFamily()
        {
            return _family;
        }
    }

    /**
     * One cockpit bin. _start and _end are bytes from the server where -1 marks an open end, and
     * _n is filled from the third section read by get.
     */
    private static class Bin
    {
        byte _start;
        byte _end;
        int  _n;

        Bin(byte start, byte end)
        {
            _start = start;
            _end   = end;
        }
    }

    private Type              _type;
    private String            _desc;
    /**
     * Always three slots, indexed by bin number minus one; a slot stays null when the server sent
     * neither a range nor a count for it.
     */
    private Bin[]             _bins;

    private CockpitEntry(Type type, String desc, Bin[] bins)
    {
        _type = type;
        _desc = desc;
        _bins = bins;
    }

    public Type getType()
    {
        return _type;
    }

    public String toString()
    {
        return _desc;
    }

    public String getDesc()
    {
        return _desc;
    }

    /**
     * The label depends on the type argument, not on this entry's own Type. For the two warning
     * Types it is a Patient.Warning name picked by slot position; otherwise it is built from the
     * range.
     */
    public String getBinDesc(Type type, int ii)
    {
        Bin bin = _bins[ii];

        if (bin == null)
        {
            return("");
        }

        if (type == Type.WARNPA)
        {
            return(Patient.Warning.values()[ii + 5].toString());
        }
        else if (type == Type.WARNNOTE)
        {
            return(Patient.Warning.values()[ii + 1].toString());
        }

        //
        // -1 indicates open ended; an end of -1 with a start of 0 indicates expired
        //
        if (bin._end == -1)
        {
            // For example, start 0 with end -1 gives "Expired", start 7 with end -1 gives "0-7",
            // and start -1 with end -1 (a bin that only had a count) gives "".
            if (bin._start == 0)
            {
                return("Expired");
            }
            else if (bin._start == -1)
            {
                return("");
            }
            else
            {
                return("0-" + bin._start);
            }
        }
        else if (bin._start == -1)
        {
            return(bin._end + " or more");
        }

        // The end is printed first, so start 7 and end 3 give "3-7".
        return(bin._end + "-" + bin._start);
    }

    /**
     * Returns a String for an empty slot and an Integer otherwise, so callers must accept either
     * type.
     */
    public Object getCount(int ii)
    {
        return(_bins[ii] == null ? "" : _bins[ii]._n);
    }

    public Integer getStart(int ii)
    {
        return(_bins[ii] == null ? null: new Integer(_bins[ii]._start));
    }

    public static Map<CockpitEntry.Family, List<CockpitEntry>> get(HTTPComm comm,
                                                                  boolean   isManager) throws Exception
    {
        Transaction.log("Milan_GetCockpit", 1);
        comm.getOutput("Milan_GetCockpit", 1).writeInt(isManager ? 1 : 0);
        DataInput   din  = comm.getInput();
        Transaction.processReturnHeader(din, 1);

        Map<Type,String> names = new HashMap<Type,String>();

        byte wh;

        // Each record is a type byte, 1-based into Type.values(), followed by a UTF name; a zero
        // byte ends the section.
        while ((wh = din.readByte()) != 0)
        {
            names.put(Type.values()[wh - 1], din.readUTF());
        }

        Map<Type,Bin[]> bins = new HashMap<Type,Bin[]>();

        while ((wh = din.readByte()) != 0)
        {
            Type  type = Type.values()[wh - 1];
            Bin[] bs   = bins.get(type);

            if (bs == null)
            {
                // Each Type gets one three-slot array, shared by the range and count sections; a
                // bin number outside 1 to 3 throws ArrayIndexOutOfBoundsException.
                bins.put(type, bs = new Bin[3]);
            }

            byte n = din.readByte();

            bs[n - 1] = new Bin(din.readByte(), din.readByte());
        }

        // Each count record is a type, a bin number and an int. A bin that got no range record is
        // created with start and end -1, so getBinDesc shows it blank.
        while ((wh = din.readByte()) != 0)
        {
            Type  type = Type.values()[wh - 1];
            int   n    = din.readByte() - 1;
            Bin[] bs   = bins.get(type);

            if (bs == null)
            {
                bins.put(type, bs = new Bin[3]);
            }

            if (bs[n] == null)
            {
                bs[n] = new Bin((byte)-1, (byte)-1);
            }

            bs[n]._n = din.readInt();
        }

        // Only families with at least one binned Type get a key. Lists follow Type declaration
        // order because the loop walks Type.values(), and a Type with bins but no name gets a null
        // description.
        Map<Family,List<CockpitEntry>> rc = new HashMap<Family,List<CockpitEntry>>();

        for (Type type : Type.values())
        {
            Bin[] bs = bins.get(type);

            if (bs != null)
            {
                List<CockpitEntry> le = rc.get(type.getFamily());

                if (le == null)
                     rc.put(type.getFamily(), le = new ArrayList<CockpitEntry>());

                le.add(new CockpitEntry(type, names.get(type), bs));
            }
        }

        return(rc);
    }
}
