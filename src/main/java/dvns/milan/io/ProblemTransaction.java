package dvns.milan.io;

import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Problem;
import dvns.milan.data.TxService;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the problems of a patient's treatment plans, which lead the Milan_GetTxPlans answer.
 */
public class ProblemTransaction extends Transaction
{
	/**
	 * Each problem is its plan id (0 ends the list), its number within the plan (from 1), then
	 * what Problem.send writes. Areas are looked up in intervals (the skill areas); objectives
	 * resolve their services and methods (positions).
	 */
	public static Map<Key, Problem> get(int patient, List<TxService> services, List<Lookup> positions,
		List<Lookup> intervals, DataInput in) throws Exception
	{
		Map<Key, Problem> result = new HashMap<Key, Problem>();
		int txPlan;
		while ((txPlan = in.readInt()) != 0)
		{
			int number = in.readInt();
			String goal = in.readUTF();
			String name = in.readUTF();
			// The area id is looked up in intervals.
			Lookup area = IdUtils.find(intervals, in.readInt());
			int imp = in.readInt();
			// 0 means no impairment. Otherwise the value is 1-based, so 2 gives values()[1].
			Problem.Impairment impairment = imp == 0 ? null : Problem.Impairment.values()[imp - 1];
			boolean retro = in.readBoolean();
			// The objective count comes first, and each Objective reads its own fields.
			int count = in.readInt();
			List<Objective> objectives = new ArrayList<Objective>(count);
			for (int i = 0; i < count; i++)
				objectives.add(new Objective(in, services, positions));
			// A repeated plan and number replaces the earlier problem.
			result.put(new Key(txPlan, number), new Problem(goal, name, area, impairment, retro, objectives));
		}
		return result;
	}

	/**
	 * A problem's place: its plan id and its number within the plan.
	 */
	public static class Key
	{
		private int _txPlan;
		private int _problem;

		public Key(int txPlan, int problem)
		{
			_txPlan = txPlan;
			_problem = problem;
		}

		/**
		 * Equal plan and number give equal keys and equal hashes, so Key works as a HashMap key.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Key)) return false;
			Key other = (Key)obj;
			return _txPlan == other._txPlan && _problem == other._problem;
		}

		@Override
		public int hashCode()
		{
			// Plan 2, problem 3 hashes to 2 * 31 + 3 = 65. Int overflow only wraps the hash.
			return _txPlan * 31 + _problem;
		}
	}
}
