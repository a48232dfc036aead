package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A program a patient can be enrolled in (see PatientProgram), of one ProgramType.
 */
public class Program implements Id, Serializable, Comparable<Program>
{
  private int         _id;
  private String      _name;
  private ProgramType _programType;

  private Program(int id, String name, ProgramType programType)
  {
    _id = id;
    _name = name;
    _programType = programType;
  }

  public int getId()
  {
    return _id;
  }

  public ProgramType getProgramType()
  {
    return _programType;
  }

  @Override
  public String toString()
  {
    return _name;
  }

  /**
   * Orders by name ignoring case.
   */
  public int compareTo(Program other)
  {
    return _name.compareToIgnoreCase(other._name);
  }

  /**
   * Placeholder with id 0 for "any program" in report filters.
   */
  public static Program getBogus()
  {
    // The leading space sorts " *ANY*" before any name that starts with a letter or digit under
    // compareTo.
    return new Program(0, " *ANY*", null);
  }

  /**
   * Needs the session's program types loaded; an unknown type id leaves the type null.
   */
  public static List<Program> load(Session session, HTTPComm comm) throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_GetPrograms", version);
    comm.getOutput("Milan_GetPrograms", version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);
    List<Program> programs = new ArrayList<Program>();
    int id;
    // A zero id ends the list, so a program with id 0 never comes from the server. Id 0 is left to
    // getBogus.
    while ((id = in.readInt()) != 0)
    {
      String name = in.readUTF();
      programs.add(new Program(id, name, session.getProgramType(in.readInt())));
    }
    // Returned in id order. The name order of compareTo applies only where a caller sorts with it.
    Collections.sort(programs, new IdUtils.OrderById());
    return Collections.unmodifiableList(programs);
  }
}
