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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * An extra field that a note for a code group must fill in. The params string carries the choices
 * of a check or radio field.
 */
public class CodeField implements Id, Serializable
{
    /**
     * Sent by ordinal.
     */
    public static enum Type
    {
        /**
         * The ordinal must match the server's order, so the constants must not be reordered.
         */
        TEXT, CHAR, CHECK, RADIO
    }

    private int _id;
    private Type _type;
    private String _params;
    private LocalDate _effective;
    private LocalDate _expires;

    private CodeField(int id, Type type, String params, LocalDate effective, LocalDate expires)
    {
        _id = id;
        _type = type;
        _params = params;
        _effective = effective;
        _expires = expires;
    }

    public int getId()
    {
        return _id;
    }

    public Type getType()
    {
        return _type;
    }

    public String getParams()
    {
        return _params;
    }

    public LocalDate getEffective()
    {
        return _effective;
    }

    public LocalDate getExpires()
    {
        return _expires;
    }

    /**
     * Groups the fields by their code group, as held in the session, each group's fields in id
     * order, which is the order a note shows them.
     */
    public static Map<Lookup, List<CodeField>> load(Session session, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetCodeFields", 1);
        // The request has no parameters; opening the output starts it.
        comm.getOutput("Milan_GetCodeFields", 1);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        Map<Lookup, List<CodeField>> map = new HashMap<Lookup, List<CodeField>>();
        int id;
        while ((id = in.readInt()) != 0)
        {
            // Code groups must be in the session before this loads.
            Lookup codeGroup = session.getCodeGroup(in.readInt());
            Type type = Type.values()[in.readInt()];
            String params = in.readUTF();
            LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
            LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
            List<CodeField> list = map.get(codeGroup);
            if (list == null)
            {
                list = new ArrayList<CodeField>();
                map.put(codeGroup, list);
            }
            // A group's list is made when its first field is read.
            list.add(new CodeField(id, type, params, effective, expires));
        }
        // Sorted only after every row is read, as rows of a group may arrive in any order.
        for (List<CodeField> list : map.values())
            Collections.sort(list, new IdUtils.OrderById());
        return map;
    }
}
