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
 * A level of care a prior authorization may ask for. Each level states the range of CAR scores
 * (the highest domain score) and of ages it is meant for, and the program type it applies to
 * (0 for any).
 */
public class PALevel implements Id, Serializable
{
  /**
   * Id of the level that stands for "not set"; drafts start with it.
   */
  private static final int NOTSET_ID = 18;

  private int    _id;
  private String _name;
  private int    _programType;
  private int    _minScore;
  private int    _maxScore;
  private int    _minAge;
  private int    _maxAge;

  private PALevel(int id, DataInput in) throws Exception
  {
    _id = id;
    _name = in.readUTF();
    _programType = in.readInt();
    _minScore = in.readInt();
    _maxScore = in.readInt();
    _minAge = in.readInt();
    _maxAge = in.readInt();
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

  public static PALevel NOTSET(Session session)
  {
    return session.getPALevel(NOTSET_ID);
  }

  /**
   * A treatment plan review is required for children and adolescents.
   */
  public static boolean tprRequired(int peerAge)
  {
    // Ages 0 to 17 need a review; 18 and over do not.
    return peerAge < 18;
  }

  /**
   * True when the PA's CAR (or, without one, the chart's latest CAR for the PA's payor) and the
   * patient's age fall within this level's ranges. Without any CAR only levels that ask for no
   * score match.
   */
  public boolean criteriaMatches(PriorAuth pa, Chart chart)
  {
    CAR car = pa.getCAR();
    // Each match overwrites car, so the last matching entry in getCARs order is used. With no main
    // payor, every CAR matches.
    if (car == null && chart.getCARs() != null)
    {
      for (CAR item : chart.getCARs())
      {
        if (pa.getMainPayor() == null || item.getPayor().equals(pa.getMainPayor()))
          car = item;
      }
    }
    // Starting at 0 means no CAR scores 0 and a negative domain score counts as 0.
    int score = 0;
    if (car != null)
    {
      // The score is the highest of the nine domains: with scores 3, 12 and 7 and the rest lower,
      // it is 12.
      int[] scores = {car.getFeelingsScore(), car.getThinkingScore(), car.getDrugScore(), car.getMedicalScore(),
                      car.getFamilyScore(), car.getInterpersonalScore(), car.getRoleScore(),
                      car.getSocioLegalScore(), car.getSelfCareScore()};
      for (int value : scores)
        score = Math.max(score, value);
    }
    // Both score bounds are inclusive, as are the age bounds below.
    if (score < _minScore || score > _maxScore)
      return false;
    // The PA's patient is preferred, with the chart's patient as the fallback.
    Patient patient = pa.getPatient() != null ? pa.getPatient() : chart.getPatient();
    int age = patient.getAge();
    return age >= _minAge && age <= _maxAge;
  }

  /**
   * The most intensive level (highest minimum score, then highest id) for the program type whose
   * criteria the PA meets; NOTSET when none does.
   */
  public static PALevel calcBestLevel(Session session, PriorAuth pa, Chart chart, ProgramType programType)
  {
    PALevel best = null;
    for (PALevel level : session.getPALevels())
    {
      // The not-set level is never chosen on merit; it comes back only as the fallback.
      if (level._id == NOTSET_ID)
        continue;
      // A level with program type 0 fits any program. With no program type given, only those
      // levels qualify.
      if (level._programType != 0 && (programType == null || level._programType != programType.getId()))
        continue;
      if (!level.criteriaMatches(pa, chart))
        continue;
      // For example, two matching levels with minimum score 20 and ids 5 and 9 give id 9.
      if (best == null || level._minScore > best._minScore
          || (level._minScore == best._minScore && level._id > best._id))
        best = level;
    }
    return best != null ? best : NOTSET(session);
  }

  public static List<PALevel> load(HTTPComm comm) throws Exception
  {
    final int version = 1;
    Transaction.log("Milan_GetPALevels", version);
    comm.getOutput("Milan_GetPALevels", version);
    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, version);
    List<PALevel> levels = new ArrayList<PALevel>();
    int id;
    // The list ends at id 0.
    while ((id = in.readInt()) != 0)
      levels.add(new PALevel(id, in));
    Collections.sort(levels, new IdUtils.OrderById());
    // Sorted by id and read-only.
    return Collections.unmodifiableList(levels);
  }
}
