package dvns.milan.data;

import java.io.DataInput;

/**
 * A referral of the patient made inside the clinic. It carries the same fields as an external
 * referral and is stored through its own transaction.
 */
public class Referral extends ReferralExternal
{
  /**
   * Reads the fields in the order ReferralExternal reads them.
   */
  public Referral(int id, DataInput in) throws Exception
  {
    super(id, in);
  }

  /**
   * The only difference from ReferralExternal is the transaction this referral is saved through.
   */
  @Override
  protected String getSaveName()
  {
    return "Milan_SaveReferral";
  }

  /**
   * Where a referral came from; sent 1-based by getId.
   */
  public static enum SourceType
  {
    SELF("Self"),
    FAMILY("Family"),
    PHYSICIAN("Physician"),
    SCHOOL("School"),
    COURT("Court"),
    AGENCY("Agency"),
    OTHER("Other");

    private String _desc;
    SourceType(String desc) { _desc = desc; }
    /**
     * Ids start at 1, e.g. SELF is 1 and OTHER is 7. Reordering or inserting constants changes the
     * ids sent.
     */
    public int getId() { return ordinal() + 1; }
    public String toString() { return _desc; }
  }
}
