package dvns.milan.data;

import dvns.gui.table.TableObject;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One problem of a treatment plan: the skill area, its free-text name, the goal, how impaired the
 * patient is, and the objectives that work toward the goal. Retroactive problems were added to a
 * plan after the fact.
 */
public class Problem implements Serializable, TableObject
{
  private String          _goal;
  private String          _name;
  private Lookup          _area;
  private Impairment      _impairment;
  private boolean         _retroactive;
  private List<Objective> _objectives;

  public Problem(String goal, String name, Lookup area, Impairment impairment, boolean retroactive,
                 List<Objective> objectives)
  {
    _goal = goal;
    _name = name;
    _area = area;
    _impairment = impairment;
    _retroactive = retroactive;
    // Copied so later changes to the caller's list do not reach this problem; the list handed out
    // cannot be changed, and a null list throws here.
    _objectives = Collections.unmodifiableList(new ArrayList<Objective>(objectives));
  }

  public String getGoal() { return _goal; }
  public Lookup getArea() { return _area; }
  public Impairment getImpairment() { return _impairment; }
  public boolean isRetroactive() { return _retroactive; }
  public List<Objective> getObjectives() { return _objectives; }

  public String getName() { return _name; }

  /**
   * Returns an error message, or null when valid.
   */
  public Object validate()
  {
    if (_area == null)
      return "Problem area must be set.";
    // Only the area with id 27 needs a name; for the others the table shows the area itself.
    if (_area.getId() == 27 && (_name == null || _name.trim().length() == 0))
      return "Problem name must be given.";
    if (_goal == null || _goal.trim().length() == 0)
      return "Problem goal must be given.";
    if (_impairment == null)
      return "Problem impairment level must be set.";
    // An empty objective list fails even when everything else is set.
    if (_objectives.size() == 0)
      return "Problem needs at least one objective.";
    return null;
  }

  /**
   * Goal, name, area id, impairment (1-based, 0 for none), retroactive flag, then the count of
   * objectives and each as Objective.send writes it. ProblemTransaction reads it back.
   */
  public void send(DataOutput out) throws IOException
  {
    // writeUTF throws on null, so a goal must be set; validate checks this.
    out.writeUTF(_goal);
    out.writeUTF(_name == null ? "" : _name);
    out.writeInt(_area == null ? 0 : _area.getId());
    // 0 means none, so MILD goes out as 2.
    out.writeInt(_impairment == null ? 0 : _impairment.getId() + 1);
    out.writeBoolean(_retroactive);
    out.writeInt(_objectives.size());
    for (Objective objective : _objectives)
      objective.send(out);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof Problem)) return false;
    Problem other = (Problem)obj;
    return _goal.equals(other._goal) && _name.equals(other._name) && _area == other._area
        && _impairment == other._impairment && _retroactive == other._retroactive
        && _objectives.equals(other._objectives);
  }

  @Override
  public int hashCode()
  {
    // Uses only the goal, which equals also compares, so equal problems hash alike.
    return _goal.hashCode();
  }

  //-- gui
  private static final String[] _headers = new String[] { "Problem", "Goal", "Impairment", "Objectives" };

  public static int getTableColumnCount()
  {
    return _headers.length;
  }

  public static Class getTableColumnClass(int col)
  {
    return col == 3 ? Integer.class : String.class;
  }

  public static String getTableColumnName(int col)
  {
    return _headers[col];
  }

  public Object getTableField(int col)
  {
    switch (col)
    {
      // The name shows when given; otherwise the area, unless there is no area, in which case the
      // name shows as it is.
      case 0: return (_name != null && _name.length() > 0) || _area == null ? _name : _area.toString();
      case 1: return _goal;
      case 2: return _impairment == null ? "" : _impairment.toString();
      case 3: return new Integer(_objectives.size());
    }
    return null;
  }

  /**
   * Level of impairment; also rates the Axis IV problems of a diagnosis. The id is the position
   * and is sent 1-based.
   */
  public static enum Impairment
  {
    /**
     * The id is the position and is sent, so the order must stay.
     */
    NONE("None"),
    MILD("Mild"),
    MODERATE("Moderate"),
    SEVERE("Severe");

    private String _desc;
    Impairment(String desc) { _desc = desc; }
    public int getId() { return ordinal(); }
    public String toString() { return _desc; }
  }
}
