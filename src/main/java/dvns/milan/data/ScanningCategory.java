/*
 * Pairs a scanning category's id with its name, and toString returns the name for display.
 */
package dvns.milan.data;

import dvns.data.Id;

import java.io.Serializable;

/**
 * A category that scanned documents are filed under.
 */
public class ScanningCategory implements Id, Serializable
{
  private int    _id;
  private String _name;

  public ScanningCategory(int id, String name)
  {
    _id = id;
    _name = name;
  }

  public int getId()
  {
    return _id;
  }

  @Override
  public String toString()
  {
    return _name;
  }
}
