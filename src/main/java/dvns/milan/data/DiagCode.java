/*
 * Models a diagnosis code as a dated LinkItem with a parent id, a level, a code, a label and an
 * array of boolean flags. validate adds date checks on top of the base validation and returns an
 * error message or null. equals compares every field, including each flag.
 */
package dvns.milan.data;

import dvns.data.LinkItem;
import dvns.util.DateUtils;

import org.joda.time.LocalDate;

/**
 * Diagnosis code
 */
public class DiagCode extends LinkItem
{
    private int       _parent;
    private int       _level;
    private String    _code;
    private String    _label;
    private boolean[] _flags;

    public DiagCode(int       id,
                    int       parent,
                    int       level,
                    LocalDate effective,
                    LocalDate expires,
                    String    code,
                    String    label,
                    String    name,
                    boolean[] flags)
    {
        super(id, name, effective, expires);

        _parent = parent;
        _level  = level;
        _code   = code;
        _flags  = flags;
        _label  = label;
    }

    // Used for copying another object; the flags array is shared

    public DiagCode(DiagCode dc)
    {
        super(dc.getId(), dc.getName(), dc.getEffective(), dc.getExpires());

        _parent = dc.getParent();
        _level  = dc.getLevel();
        _code   = dc.getCode();
        _label  = dc.getLabel();
        _flags  = dc.getFlags();
    }

    public int getParent()
    {
        return(_parent);
    }

    public int getLevel()
    {
        return(_level);
    }

    public String getCode()
    {
        return(_code);
    }

    public String getLabel()
    {
        return(_label);
    }

    /**
     * Indexes the array directly, so flag must be less than the array's length.
     */
    public boolean getFlag(int flag)
    {
        return(_flags[flag]);
    }

    public boolean[] getFlags()
    {
        return(_flags);
    }

    /**
     * The checks run in order and the first failure is returned: base validation, then the date
     * against the effective and expiry dates via DateUtils.between, then the flag check, but only
     * when strict.
     */
    public Object validate(LocalDate date,
                           boolean   strict)
    {
        Object err = super.validate();

        if (err != null)
        {
            return(err);
        }

        if (!DateUtils.between(date, getEffective(), getExpires()))
        {
            return("Diagnosis code " + _code + " is not valid for " + date.toString());
        }

        // In strict mode, codes with flag 4 set are not valid before October 1, 2015
        if (strict && _flags[4] &&
            date.isBefore(new LocalDate(2015, 10, 1)))
        {
            return("Diagnosis code " + _code + " is not valid for " + date.toString());
        }

        return(null);
    }

    /**
     * Non-strict, so flag index 4 is never checked on this path.
     */
    public Object validate(LocalDate date)
    {
        return(validate(date, false));
    }

    public boolean equals(DiagCode dc)
    {
        super.equals(dc);

        // Comparison stops at the first differing field, in this order: id, parent, level,
        // effective, expires, code, name, label, then flags.
        if (super.getId() != dc.getId())
        {
            return(false);
        }

        if (_parent != dc.getParent())
        {
            return(false);
        }

        if (_level != dc.getLevel())
        {
            return(false);
        }

        if (!super.getEffective().equals(dc.getEffective()))
        {
            return(false);
        }

        if (!super.getExpires().equals(dc.getExpires()))
        {
            return(false);
        }

        if (!_code.equals(dc.getCode()))
        {
            return(false);
        }

        if (!super.getName().equals(dc.getName()))
        {
            return(false);
        }

        if (!_label.equals(dc.getLabel()))
        {
            return(false);
        }

        // Two null arrays count as equal; exactly one null array counts as unequal.
        if (_flags == null || dc.getFlags() == null)
        {
            return(_flags == dc.getFlags());
        }

        if (_flags != null && dc.getFlags() != null  &&
            dc.getFlags().length != _flags.length)
        {
            return(false);
        }

        // The test in the loop is true exactly when the two entries differ, so entries that are
        // false in both arrays count as a match.
        for (int ii = 0; ii < _flags.length; ii++)
        {
            // If the boolean is false in both, shall we say they are equal

            if ((_flags[ii] && !dc.getFlags()[ii]) ||
                (!_flags[ii] && dc.getFlags()[ii]))
            {
                return(false);
            }
        }

        return(true);
    }
}
