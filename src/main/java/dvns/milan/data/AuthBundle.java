/*
 * Fetches the payor's authorization bundles from the server: load sends the Milan_GetAuthBundles
 * request, processes the reply header, then builds one bundle per record until a zero id ends the
 * list. Each record's payor id becomes a Payor through the session, and its dates arrive as
 * strings. The result is sorted by id and cannot be modified.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * A payor's bundle of authorized units, dated; letters of collaboration split its total.
 */
public class AuthBundle implements Id, Serializable
{
    private int _id;
    private Payor _payor;
    private int _total;
    private String _title;
    private LocalDate _effective;
    private LocalDate _expires;

    /**
     * Private, so bundles come only from load; the caller has already read the id, and this reads
     * payor, total, title, effective and expires in that order.
     */
    private AuthBundle(int id, Session session, DataInput in) throws Exception
    {
        _id = id;
        _payor = session.getPayor(in.readInt());
        _total = in.readInt();
        _title = in.readUTF();
        _effective = DateUtils.UTF2LocalDate(in.readUTF());
        _expires = DateUtils.UTF2LocalDate(in.readUTF());
    }

    public int getId()
    {
        return _id;
    }

    public Payor getPayor()
    {
        return _payor;
    }

    public int getTotal()
    {
        return _total;
    }

    public String getTitle()
    {
        return _title;
    }

    public LocalDate getEffective()
    {
        return _effective;
    }

    public LocalDate getExpires()
    {
        return _expires;
    }

    @Override
    public String toString()
    {
        return _title;
    }

    /**
     * Payors are resolved against the session, so they must be loaded first.
     */
    public static List<AuthBundle> load(Session session, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetAuthBundles", 1);
        comm.getOutput("Milan_GetAuthBundles", 1);
        DataInput in = comm.getInput();
        // The header is consumed first, so the loop below starts at the first bundle id.
        Transaction.processReturnHeader(in, 1);

        List<AuthBundle> list = new ArrayList<AuthBundle>();
        int id;
        // A zero id ends the list, so no bundle can carry id 0; a reply with no records gives an
        // empty list.
        while ((id = in.readInt()) != 0)
            list.add(new AuthBundle(id, session, in));
        // Sorting by id gives the same order whatever order the server sends.
        Collections.sort(list, new IdUtils.OrderById());
        return Collections.unmodifiableList(list);
    }
}
