package dvns.milan.data;

import dvns.data.Id;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Dated terms under which a payor covers a service code: the treatment service it counts toward
 * and the rate set it is billed at.
 */
public class CodePayor implements Id, Serializable
{
    private int _id;
    private int _code;
    private Payor _payor;
    private int _txService;
    private Lookup _rateSet;
    private LocalDate _effective;
    private LocalDate _expires;

    /**
     * Code and treatment service are held as ids, payor and rate set as objects.
     */
    public CodePayor(int id, int code, Payor payor, int txService, Lookup rateSet, LocalDate effective, LocalDate expires)
    {
        _id = id;
        _code = code;
        _payor = payor;
        _txService = txService;
        _rateSet = rateSet;
        _effective = effective;
        _expires = expires;
    }

    public int getId()
    {
        return _id;
    }

    /**
     * The code's id.
     */
    public int getCode()
    {
        return _code;
    }

    public Payor getPayor()
    {
        return _payor;
    }

    /**
     * The treatment service's id.
     */
    public int getTxService()
    {
        return _txService;
    }

    public Lookup getRateSet()
    {
        return _rateSet;
    }

    /**
     * Effective and expires bound when these terms apply.
     */
    public LocalDate getEffective()
    {
        return _effective;
    }

    public LocalDate getExpires()
    {
        return _expires;
    }
}
