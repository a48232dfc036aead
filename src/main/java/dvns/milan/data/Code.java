/*
 * Represents billing service codes loaded from the server with Milan_GetCodes. Each code carries
 * an age range, a code number, comma-separated modifiers and a bit set of Flags. The program-type
 * checks ask the Session for the program types tied to this code on a date and test each one.
 * Equality and hashing use only the id, while ordering uses the display text from toString.
 * getBogus makes an id 0 placeholder with a very wide age range.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Service code for billing
 */
public class Code implements Id, Serializable, Comparable<Code>
{
    /**
     * Code flags
     */
    public static enum Flags
    {
        GROUP     (0, "Group"),
        NOBILL    (1, "NoBill"),
        REQ_GAF   (2, "ReqGAF"),
        REQ_AUTH  (3, "ReqAuth"),
        REQ_METHOD(4, "ReqMethod"),
        REQ_GOAL  (5, "ReqGoal"),
        PREAUTH   (6, "PreAuth"),
        MUSTREAD  (7, "MustRead"),
        REHAB     (8, "Rehab"),
        FIRSTCON  (9, "FirstContact"),
        OVERLAP   (10,"Overlap"),;

         /**
          * The number of bits read for each code's flag set in load; it must stay above the
          * highest flag id, which is 10 here.
          */
         public final static int SIZE = 11;

        /**
         * Used as the bit index into the code's VBitSet.
         */
        private int    _id;
        private String _desc;

        Flags(int id, String desc)
        {
            _id   = id;
            _desc = desc;
        }

        public int getId()
        {
            return(_id);
        }

        public String toString()
        {
            return(_desc);
        }
    }

    private int      _id;
    private int      _minAge;
    private int      _maxAge;
    private String   _codeNum;
    private String   _name;
    private String   _modifiers;
    private VBitSet  _flags;
    private boolean  _stillValid;
    private boolean  _isBogus;

    private Code(int     id,
                 int     minAge,
                 int     maxAge,
                 String  name,
                 String  codeNum,
                 String  modifiers,
                 VBitSet flags,
                 boolean isBogus)
    {
        _id        = id;
        _minAge    = minAge;
        _maxAge    = maxAge;
        _name      = name;
        _codeNum   = codeNum;
        _modifiers = modifiers;
        _flags     = flags;
        _isBogus   = isBogus;

        _stillValid = true;

        // A null flag set, as getBogus passes, becomes an empty set of SIZE bits so getFlag works
        // on every code.
        if (_flags == null)
        {
            _flags = new VBitSet(0, Flags.SIZE);
        }
    }

    public int getId()
    {
        return(_id);
    }

    public int getMinAge()
    {
        return(_minAge);
    }

    public int getMaxAge()
    {
        return(_maxAge);
    }

    public VBitSet getFlags()
    {
        return(_flags);
    }

    public boolean getFlag(Code.Flags flag)
    {
        return(_flags.get(flag.getId()));
    }

    public String getModifiers()
    {
        return(_modifiers);
    }

    public String getName()
    {
        return(_name);
    }

    public String getCodeNum()
    {
        return(_codeNum);
    }

    /**
     * Returns false for a null pt without consulting the session; otherwise it matches by id
     * against the types found for this code and date.
     */
    public boolean hasProgramType(Session     sess,
                                  ProgramType pt,
                                  LocalDate   date)
    {
        if (pt != null)
        {
            // Make sure the code is valid for this program type
            Collection<ProgramType> lpt = sess.findProgramTypes(this, date);

            for (ProgramType pt2 : lpt)
            {
                if (pt2.getId() == pt.getId())
                {
                    return(true);
                }
            }
        }

        return(false);
    }

    public boolean isCaseManagement(Session   sess,
                                    LocalDate date)
    {
        Collection<ProgramType> lpt = sess.findProgramTypes(this, date);

        for (ProgramType pt2 : lpt)
        {
            if (pt2.isCaseManagement())
            {
                return(true);
            }
        }

        return(false);
    }

    public boolean isMentalHealth(Session   sess,
                                  LocalDate date)
    {
        Collection<ProgramType> lpt = sess.findProgramTypes(this, date);

        for (ProgramType pt2 : lpt)
        {
            if (pt2.isMentalHealth())
            {
                return(true);
            }
        }

        return(false);
    }

    public boolean isSubstanceAbuse(Session   sess,
                                    LocalDate date)
    {
        Collection<ProgramType> lpt = sess.findProgramTypes(this, date);

        for (ProgramType pt2 : lpt)
        {
            if (pt2.isSubstanceAbuse())
            {
                return(true);
            }
        }

        return(false);
    }

    public boolean isTreatmentPlanReview(Session   sess,
                                         LocalDate date)
    {
        Collection<ProgramType> lpt = sess.findProgramTypes(this, date);

        for (ProgramType pt2 : lpt)
        {
            if (pt2.isTxPlanReview())
            {
                return(true);
            }
        }

        return(false);
    }

    /**
     * The match is case-insensitive and can sit anywhere in the name, so "Generic Visit" and
     * "NONGENERIC" both count.
     */
    public boolean isGeneric()
    {
        // If the code name contains the word GENERIC
        if (_name.toUpperCase().contains("GENERIC"))
        {
            return(true);
        }

        return(false);
    }

    /**
     * The accepted window runs from the minAge-th birthday through the day before the
     * (maxAge+1)-th birthday. With minAge 18 and maxAge 64, a person is accepted from the 18th
     * birthday until the day before the 65th.
     */
    public boolean ageValid(LocalDate date,
                            LocalDate dob)
    {
        // Date must be after (DOB - 1 day) + minAge years
        // Date must be before DOB + maxAge + 1 years

        return(date.isAfter(dob.minusDays(1).plusYears(_minAge)) &&
               date.isBefore(dob.plusYears(_maxAge+1)));
    }

    public static List<Code> load(HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetCodes", 1);
        // The request carries no arguments, and the reply is read only after its header has been
        // processed.
        comm.getOutput("Milan_GetCodes", 1);
        DataInput   din  = comm.getInput();
        Transaction.processReturnHeader(din, 1);

        List<Code> rc = new ArrayList<Code>();

        int id;

        // Records repeat until an id of 0, so no loaded code shares the bogus id 0. The fields
        // must be read in exactly this order.
        while ((id = din.readInt()) != 0)
        {
            int  minAge   = din.readInt();
            int  maxAge   = din.readInt();
            String name   = din.readUTF();
            String ccode  = din.readUTF();
            String mods   = din.readUTF();
            VBitSet flags = new VBitSet(din, Flags.SIZE);
            Code code     = new Code(id,
                                    minAge,
                                    maxAge,
                                    name,
                                    ccode,
                                    mods,
                                    flags,
                                    false);

            rc.add(code);
        }

        // The list is sorted with IdUtils.OrderById and then wrapped as unmodifiable, so callers
        // can neither add nor reorder codes.
        Collections.sort(rc, new IdUtils.OrderById());

        return(Collections.unmodifiableList(rc));
    }

    public String toString()
    {
        return(_name + " " + getShortName());
    }

    public String getShortName()
    {
        // Commas in the modifiers are dropped: code number "90837" with modifiers "HO,GT" gives
        // "90837HOGT".
        return(_codeNum + _modifiers.replaceAll(",", ""));
    }

    public static Code getBogus()
    {
        // An age range of 0 to 999 lets ageValid pass for practically any date, and the null flags
        // become an empty set in the constructor.
        return(new Code(0,
                        0,
                        999,
                        " *ANY*",
                        " *ANY*",
                        "",
                        null,
                        true));
    }

    public boolean equals(Code code)
    {
        if (code == null) return false;

        if (code == this)
        {
           return true;
        }

        // Any two codes with the same id are equal, regardless of name, modifiers or flags.
        return _id == code._id;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Routes to equals(Code) only after the instanceof check, so null and non-Code objects
        // give false.
        return((obj instanceof Code) && equals((Code) obj));
    }

    @Override
    public int hashCode()
    {
        return(_id);
    }

    @Override
    public int compareTo(Code code)
    {
        // Compares the name plus short-name text, so codes sort by name first and then by code
        // number and modifiers.
        return(toString().compareTo(code.toString()));
    }

    private boolean isBogus()
    {
        return(_isBogus);
    }
}
