package dvns.milan.data;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * A therapist's provider accounts with one payor (account 1 is the billing NPI, account 3 the
 * alternate id), for one numbered set of the therapist's payor mappings.
 */
public class TherapistPayorSet implements Serializable
{
  /**
   * The therapist is held by id, unlike the payor.
   */
  private int       _therapist;
  private Payor     _payor;
  private int       _set;
  private String    _account1;
  private String    _account3;
  private LocalDate _effective;
  private LocalDate _expires;

  /**
   * Values are stored as given. Nothing here checks the dates against each other or rejects null.
   */
  public TherapistPayorSet(int therapist, Payor payor, int set, String account1, String account3,
                           LocalDate effective, LocalDate expires)
  {
    _therapist = therapist;
    _payor = payor;
    _set = set;
    _account1 = account1;
    _account3 = account3;
    _effective = effective;
    _expires = expires;
  }

  public int getTherapist() { return _therapist; }
  public Payor getPayor() { return _payor; }
  public int getSet() { return _set; }
  public String getAccount1() { return _account1; }
  public String getAccount3() { return _account3; }
  public LocalDate getEffective() { return _effective; }
  public LocalDate getExpires() { return _expires; }
}
