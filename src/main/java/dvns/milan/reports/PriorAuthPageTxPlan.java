/*
 * Lays out the treatment-plan pages of a prior-authorization form: a problem, its goal, a fixed
 * number of objective slots, a service table and a progress section. The static build method
 * splits a problem's objectives across as many pages as needed. Each page gets its own starting
 * objective offset and page number. The constructor fills the text areas from the objectives
 * starting at that offset. printBackground draws the labels and rule lines, and printForeground
 * draws the text areas and each objective's service, method and dates in matching positions. The
 * INITIAL revision uses 5 taller rows, and later revisions use 6 rows of 22 units.
 */
package dvns.milan.reports;

import dvns.milan.data.Objective;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PriorAuthPageTxPlan extends PriorAuthPage
{
	public static List<PriorAuthPageTxPlan>	build(PriorAuth pa, Problem problem, int problemNum, int startPage, List<String> overflow)
	{		
		int				maxObjs = (pa.getPARevision() == PriorAuth.PARevision.INITIAL) ? 5 : 6;
		// This is a ceiling division. For example, 13 objectives at 6 per page give 13/6 = 2 plus
		// 1 for the remainder, so 3 pages starting at offsets 0, 6 and 12. No objectives give an
		// empty list.
		int				numPages = (problem.getObjectives().size() / maxObjs) + ((problem.getObjectives().size() % maxObjs) != 0 ? 1 : 0);
		PriorAuthPageTxPlan	pages[] = new PriorAuthPageTxPlan[numPages];
		
		for (int i = 0; i < pages.length; i++)
			pages[i] = new PriorAuthPageTxPlan(pa, problem, problemNum, i * maxObjs, startPage + i, overflow);
		
		return Arrays.asList(pages);
	}
	
	private int						_problemNum;
	private Problem					_problem;
	private FixedTextArea			_objTA[];
	private FixedTextArea			_progress;
	private FixedTextArea			_problemTA;
	private FixedTextArea			_goalTA;
	private int						_pageNum;
	private int						_objOffset;

	private PriorAuthPageTxPlan(PriorAuth pa, Problem problem, int problemNum, int objOffset, int pageNum, List<String> overflow)
	{
		super(pa, overflow);
		_problem = problem;
		_problemNum = problemNum;
		_pageNum = pageNum;
		_objOffset = objOffset;
		
		float	objRowH = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 22.0f : 42.0f;
		float	y;
				
		// Problem
		y = 674;
		_problemTA = buildTextArea(_problem.getName(), y, y - objRowH + 10, 109, 574, 36, "Problem " + _problemNum);
		
		y = 649;
		_goalTA = buildTextArea(_problem.getGoal(), y, y - objRowH + 10, 90, 574, 36, "Goal " + _problemNum);		
		
		y = 596;
		
		// The slot count matches maxObjs in build, so each page has exactly the slots its share of
		// objectives needs. Slots past the last objective get empty text.
		_objTA = new FixedTextArea[(_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 6 : 5];
		
		// Progress entries are labelled with the same letter as their objective row
		int				objIndex = 'a' + objOffset;	
		StringBuffer progressSB = new StringBuffer();
		Iterator<Objective> iterObj = problem.getObjectives().iterator();
		// Skips the objectives that earlier pages of this problem already show.
		for (int i = 0; i < objOffset; i++) iterObj.next();
		for (int i = 0; i < _objTA.length; i++)
		{
			StringBuffer objective = new StringBuffer();
			char		c = 0;
			if (iterObj.hasNext())
			{
				// A retroactive objective still uses up a letter and a slot, but its text and
				// progress are left empty.
				c = (char)objIndex++;
				Objective	objs = iterObj.next();
				
				if (!objs.isRetroactive())
				{
					objective.append(objs.getName());
					if (objs.getIntervention().length() > 0)
						objective.append(" - ").append(objs.getIntervention());
					
					if (objs.getProgress().length() > 0)
					{
						if (progressSB.length() > 0) progressSB.append("  ");
						// Entries are joined by two spaces and tagged with the problem number and
						// letter, such as "2g: ..." for the first objective on a page at offset 6.
						progressSB.append(_problemNum).append(c).append(": ").append(objs.getProgress());
					}
				}
			}
			
			_objTA[i] = buildTextArea(objective.toString(), y, y - objRowH + 10, 48, 574, 36, "Objective " + _problemNum + (char) (97 + i + objOffset));
			y -= objRowH;
		}
		float yy = 0;
		if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL)
			yy = (596 - ((_objTA.length +1) * 2 * 22) - 33);
		else
			yy = 225f;
		_progress = buildTextArea(progressSB.toString(), yy, 67, 36, 574, 36, "Progress " + _problemNum);
	}

	@Override
	public int getPageNumber()
	{
		return _pageNum;
	}
	
	@Override
	public void printBackground()
	{		
		float	y;			
		
		// Only the first page has heading info and checkboxes
		if (_problemNum == 1)
		{
			setFont(UCASE);			
			if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId())			
				centerString("MENTAL HEALTH SERVICE PLAN",714);			
			else
				centerString("Individual " + _pa.getProgramType() + " Service Plan",714);			
			
			// Checkboxes, not shown for these payors
			setFont(COMMON);
			if (_pa.getMainPayor().getId() != 164 && 
					_pa.getMainPayor().getId() != 176 && 
					_pa.getMainPayor().getId() != 182 && 
					_pa.getMainPayor().getId() != 101 ) 
			{
				drawCheckable("Low Complexity", 210, 695);
				drawCheckable("Moderate Complexity", 323, 695);			
					
				// No complexity on record ticks neither box
				if (_pa.getComplexity() == PriorAuth.Complexity.LOW)
					checkMark(202, 695);
				else if (_pa.getComplexity() != null)
					checkMark(314, 695);						
			}								
		}
		else		
		{
			translate(0, -41);
		}
		
		// Problem 			
		setFont(UCASE);
		float x = drawStringX("PROBLEM " + (_problemNum) + ":",35,674);
		fillRect(x, 672, 576 - x, 0.5f);
		x = drawStringX("GOAL " + (_problemNum) + ":",35,649);
		fillRect(x, 647, 576 - x, 0.5f);


		// Objectives
		drawString("CURRENT OBJECTIVES:",35,620);
		setFont(COMMON);
		drawString("(Must be behaviorally measurable)",167,620);
		
		// Table
		y = 596;
		float objRowH = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? 22.0f : 42.0f;
		// Service-table rows start one 22-unit row below the header. With 6 slots that is 596 -
		// 22*7 = 442, the same start printForeground uses.
		float y2 = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? y - 22 * ((_objTA.length)+1) : 349.00f;
		float y3 = 22.0f;
		
		for (int i = 0; i < _objTA.length; i++)
		{
			String ss = "" + (_problemNum) + (char) (97 + i + _objOffset) + ":";
			x = drawStringX(ss, 36, y);	
			// Each slot label is drawn twice: once beside the objective text and once at the start
			// of its service-table row.
			drawString(ss, 36, y2);	
			fillRect(x, y2 - 2, 576 - x, 0.5f);
			y -= objRowH;
			y2 -= y3;
		}
		
		setFont(UCASE);
		// After the loop, y sits one row above the table for later revisions (596 - 6*22 = 464).
		// INITIAL pins the header at 370 instead.
		if (_pa.getPARevision() == PriorAuth.PARevision.INITIAL)
			y = 370;
		drawString("TYPE OF SERVICE", 62, y);
		if (_pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId())
			drawString("THERAPEUTIC METHOD", 200, y);
		
		drawString("DATE INITIATED", 378, y);
		drawString("TARGET DATE", 494, y);				
		
		// For 6 slots this is 596 - 13*22 - 11 = 299, above the progress text area that starts at
		// 255.
		y = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? (596 - (((_objTA.length*2)+1)*22) - 11) : 235;
		centerString("PROGRESS ON CURRENT/PREVIOUS GOAL SINCE LAST AUTHORIZATION:", y);
		if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL)
			centerString("(Extension Requests Only)", y - 12);
		fillRect(36, 64, 538, 1);

	}
	
	@Override
	public void printForeground()
	{
		setFont(FILL);
		_problemTA.draw(_g);
		_goalTA.draw(_g);
		
		for (int i = 0; i < _objTA.length; i++)
		{
			_objTA[i].draw(_g);			
		}
		// The starting y and the 22-unit step must match y2 and y3 in printBackground so that
		// values land on their ruled rows. Retroactive objectives still get a row here.
		float y = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) ? (596 - ((_objTA.length + 1) * 22)) : 349;
		Iterator<Objective> iter = _problem.getObjectives().iterator();
		for (int i = 0; i < _objOffset; i++) iter.next();
		for (int i = 0; i < _objTA.length && iter.hasNext(); i++)
		{
			Objective objs = iter.next();			
			drawString((objs.getTxService().toString()),62,y);
			if (_pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId())
				drawString((objs.getTxMethod().toString()),200,y);
			drawString((DateUtils.JODA_LOCALDATE.print(objs.getInitiated())), 378, y);
			drawString((DateUtils.JODA_LOCALDATE.print(objs.getTarget())), 494, y);

			y -= 22;
		}

		_progress.draw(_g);
	}
}
