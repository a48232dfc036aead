/*
 * Loads the dated links between service codes and program types in one request, resolving each
 * code and program type id against the session. The result is read-only and keeps the server's
 * order.
 */
package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Dated link between a service code and a program type.
 */
public class CodeProgramType implements Serializable
{
    private Code _code;
    private ProgramType _programType;
    private LocalDate _effective;
    private LocalDate _expires;

    /**
     * Private, so instances come only from load.
     */
    private CodeProgramType(Code code, ProgramType programType, LocalDate effective, LocalDate expires)
    {
        _code = code;
        _programType = programType;
        _effective = effective;
        _expires = expires;
    }

    public Code getCode()
    {
        return _code;
    }

    public ProgramType getProgramType()
    {
        return _programType;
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
     * Codes and program types are resolved against the session, so both must be loaded first; an
     * id the session does not hold gives null.
     */
    public static List<CodeProgramType> load(Session session, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetCodeProgramTypes", 1);
        comm.getOutput("Milan_GetCodeProgramTypes", 1);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        List<CodeProgramType> list = new ArrayList<CodeProgramType>();
        // Each record's leading int only ends the loop when it is 0; a nonzero value is checked
        // and then discarded, so the record keeps no id of its own.
        while (in.readInt() != 0)
        {
            Code code = session.getCode(in.readInt());
            ProgramType pt = session.getProgramType(in.readInt());
            LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
            LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
            list.add(new CodeProgramType(code, pt, effective, expires));
        }
        // Callers get a read-only view; add or remove throws UnsupportedOperationException.
        return Collections.unmodifiableList(list);
    }
}
