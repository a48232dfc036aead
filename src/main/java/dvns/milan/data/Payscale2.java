package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.milan.io.ClientsTransaction;
import dvns.util.HTTPComm;

import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * A therapist pay scale of the client: how pay is figured (basis), when pay periods close, and
 * the rates that apply.
 */
public class Payscale2 implements Id, Serializable
{
  private int               _id;
  private int               _number;
  private String            _name;
  /**
   * The enums below go on the wire as ordinal + 1, so BIWEEKLY is 2. Their constants must keep
   * their order.
   */
  private Basis             _basis;
  private VBitSet           _schedule;
  private Attribution       _attribution;
  private Cutoff            _cutoff;
  private Sorting           _sorting;
  private LocalDate         _effective;
  private LocalDate         _expires;
  private List<PayscaleRate> _rates;
  private boolean           _needSync;

  public Payscale2(int id, int number, String name, Basis basis, VBitSet schedule, Attribution attribution,
                   Cutoff cutoff, Sorting sorting, LocalDate effective, LocalDate expires,
                   List<PayscaleRate> rates, boolean needSync)
  {
    _id = id;
    _number = number;
    _name = name;
    _basis = basis;
    _schedule = schedule;
    _attribution = attribution;
    _cutoff = cutoff;
    _sorting = sorting;
    _effective = effective;
    _expires = expires;
    _rates = rates;
    _needSync = needSync;
  }

  public int getId() { return _id; }
  public LocalDate getEffective() { return _effective; }
  public LocalDate getExpires() { return _expires; }

  @Override
  public String toString()
  {
    return _number + " " + _name;
  }

  /**
   * The signed-in user's client's pay scales, as Milan_GetPayscalesByClient answers them.
   */
  public static List<Payscale2> get(Session session, HTTPComm comm) throws Exception
  {
    // A signed-in user with a client is required.
    return ClientsTransaction.getByClient(session.getUser().getClient().getId(), comm);
  }

  /**
   * True when a pay scale is in effect today, so payroll can be run.
   */
  public static boolean hasPayroll(Session session)
  {
    // Today is taken in the JVM's default time zone.
    return session.getPayscale2s(new LocalDate()).size() > 0;
  }

  /**
   * One rate of a pay scale; the server sends its five values in constructor order.
   */
  public static class PayscaleRate implements Serializable
  {
    private int _codeGroup;
    private int _credential;
    private int _minUnits;
    private int _rate;
    private int _overtimeRate;

    /**
     * Parameter order is the order the server sends the values in.
     */
    public PayscaleRate(int codeGroup, int credential, int minUnits, int rate, int overtimeRate)
    {
      _codeGroup = codeGroup;
      _credential = credential;
      _minUnits = minUnits;
      _rate = rate;
      _overtimeRate = overtimeRate;
    }
  }

  /** What pay is counted by; sent 1-based. */
  public static enum Basis { HOUR, UNIT, SERVICE }

  /** Whom a service's pay is credited to; sent 1-based. */
  public static enum Attribution { PROVIDER, SIGNER }

  /** How often pay periods close; sent 1-based. */
  public static enum Cutoff { WEEKLY, BIWEEKLY, SEMIMONTHLY, MONTHLY }

  /** Order of the payroll listing; sent 1-based. */
  public static enum Sorting { THERAPIST, DATE, CODE }
}
