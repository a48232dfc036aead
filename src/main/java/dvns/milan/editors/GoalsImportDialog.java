/*
 * Fetches the user's goal library from the server in one request and offers it in a modal
 * multi-select list, returning the items picked. showProbs sends the diagnosis codes so the server
 * does the filtering. showObjs sends no codes and filters by goal on the client, collecting
 * objectives once each. Both go through load, which returns null after showing an error, and then
 * through pick, which blocks until its dialog closes and returns an empty list when nothing was
 * found or nothing was chosen.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Objective;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.io.ProblemTransaction;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Offers goals (problems) and objectives that the user wrote in earlier treatment plans, to copy
 * into the plan being edited.
 */
public class GoalsImportDialog
{
	/**
	 * The problems the user wrote for any of the given diagnosis codes; the ones picked are returned.
	 */
	public static List<Problem> showProbs(JDialog parent, MilanIO mio, Session session, int userId, Map conditions)
	{
		// Only the keys of conditions are used, and each is cast to Integer, so a key of another
		// type throws here, before load's error handling.
		List<Integer> codes = new ArrayList<Integer>();
		for (Object key : conditions.keySet())
			codes.add((Integer) key);
		List<Problem> probs = load(parent, mio, session, userId, codes);
		// Null means load failed and has already shown the error; it is passed on so callers can
		// tell a failure from an empty pick.
		if (probs == null) return null;
		List<String> labels = new ArrayList<String>();
		for (Problem prob : probs)
			labels.add(prob.getGoal());
		return pick(parent, "Import Goals", probs, labels);
	}

	/**
	 * The objectives of the user's problems with the given goal (all of them when it is empty);
	 * the ones picked are returned.
	 */
	public static List<Objective> showObjs(JDialog parent, MilanIO mio, Session session, int userId, String goal)
	{
		// An empty code list still writes a count of 0 and no code ids.
		List<Problem> probs = load(parent, mio, session, userId, new ArrayList<Integer>());
		if (probs == null) return null;
		List<Objective> objs = new ArrayList<Objective>();
		List<String> labels = new ArrayList<String>();
		// A null or empty goal takes every problem. An objective shared by several problems is
		// kept once, by equals, in the order first seen.
		for (Problem prob : probs)
			if (goal == null || goal.length() == 0 || goal.equals(prob.getGoal()))
				for (Objective obj : prob.getObjectives())
					if (!objs.contains(obj))
					{
						// objs and labels grow together so that list index i in pick maps back to
						// objs.get(i).
						objs.add(obj);
						labels.add(obj.getName());
					}
		return pick(parent, "Import Objectives", objs, labels);
	}

	/**
	 * Milan_GetGoalLibrary: user id, the number of codes and each code id; the answer lists
	 * problems as ProblemTransaction reads them.
	 */
	private static List<Problem> load(JDialog parent, MilanIO mio, Session session, int userId, List<Integer> codes)
	{
		try
		{
			HTTPComm comm = mio.getComm();
			Transaction.log("Milan_GetGoalLibrary", 1);
			// The body order is the request format: user id, code count, then each code id.
			DataOutput out = comm.getOutput("Milan_GetGoalLibrary", 1);
			out.writeInt(userId);
			out.writeInt(codes.size());
			for (Integer code : codes)
				out.writeInt(code.intValue());
			DataInput in = comm.getInput();
			// The return header is read and checked before the problem data that follows it.
			Transaction.processReturnHeader(in, 1);
			Map<ProblemTransaction.Key, Problem> map = ProblemTransaction.get(0, session.getTxServices(),
					session.getTxMethods(), session.getSkillAreas(), in);
			List<Problem> result = new ArrayList<Problem>();
			for (Problem prob : map.values())
				if (!result.contains(prob)) result.add(prob);
			return result;
		}
		catch (Exception e)
		{
			// Any failure, whether I/O or parsing, is shown to the user, and null is returned in
			// place of a list.
			MsgDlg.showException(parent, e);
			return null;
		}
	}

	private static <T> List<T> pick(JDialog parent, String title, final List<T> items, List<String> labels)
	{
		// Filled only by the Import action, and returned once the modal dialog closes; Cancel or
		// closing the window leaves it empty.
		final List<T> result = new ArrayList<T>();
		// With nothing to offer, an info message replaces the dialog and an empty list is
		// returned.
		if (items.size() == 0)
		{
			MsgDlg.showInfo(parent, "Nothing found to import.");
			return result;
		}
		// Modal, so setVisible below blocks until the dialog is disposed or hidden.
		final JDialog dlg = new JDialog(parent, title, true);
		final JList list = new JList(labels.toArray());
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		Container ctr = dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());
		ctr.add(new JScrollPane(list), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
		JPanel p = new JPanel();
		p.add(new JButton(new AbstractAction("Import") {
			public void actionPerformed(ActionEvent e)
			{
				// Selected indices refer to labels, which are index-aligned with items. For
				// example, picking rows 0 and 2 returns items 0 and 2 in that order.
				for (int i : list.getSelectedIndices())
					result.add(items.get(i));
				dlg.dispose();
			}
		}));
		p.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) { dlg.dispose(); }
		}));
		ctr.add(p, new GBC(0, 1, 1, 1, 0, 0, GBC.CENTER, GBC.NONE));
		dlg.setSize(500, 350);
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
		return result;
	}
}
