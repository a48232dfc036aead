package dvns.milan.reports;

import dvns.milan.data.Addendum;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.TxPlan;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.List;

/**
 * Addendum page of a prior-auth packet: strengths, abilities, liabilities and needs, the
 * treatment approach of the plan, the supports around the client, and the discharge plan.
 */
public class PriorAuthPageAddendum extends PriorAuthPage
{
	/**
	 * LABELS and TOPS pair by index, and the constructor's texts must follow the same order.
	 */
	private static final String[] LABELS = {
		"CLIENT STRENGTHS:", "CLIENT ABILITIES:", "CLIENT LIABILITIES:", "CLIENT NEEDS:",
		"THEORETICAL APPROACH UTILIZED:", "COMMUNITY INTEGRATION:", "SCHOOL COLLABORATION:",
		"COMMUNITY REFERRALS:", "RESOURCES:", "CLIENT PREFERENCES FOR TREATMENT:",
		"GAINS ACHIEVED AND PROGRESS:", "DISCHARGE CRITERIA:", "AFTERCARE PLAN:" };
	// Baseline of each label; its box runs from there down to 10 points above the next label
	private static final float[] TOPS = { 712, 670, 628, 586, 544, 490, 450, 410, 370, 330, 290, 236, 134 };
	/**
	 * The last box ends here, above the date lines drawn at 80.
	 */
	private static final float END = 96;

	private int _pagenumber;
	private FixedTextArea[] _areas;

	public PriorAuthPageAddendum(PriorAuth pa, TxPlan txPlan, int pageNumber, List<String> overflow)
	{
		super(pa, overflow);
		_pagenumber = pageNumber;
		// Without an addendum the blank one still gives every box its text
		Addendum add = pa.getAddendum();
		if (add == null)
			add = Addendum.getBogus();
		// Keep this order in step with LABELS. Without a plan, the approach box gets an empty
		// string.
		String[] texts = { add.getStrengths(), add.getAbilities(), add.getLiabilities(), add.getNeeds(),
			txPlan == null ? "" : txPlan.getApproaches(".*"), add.getIntegration(), add.getSchoolCollab(),
			add.getCommRefs(), add.getResources(), add.getClientPrefs(), add.getGains(), add.getDischarge(),
			add.getAftercare() };
		_areas = buildBoxes(LABELS, TOPS, texts, END);
	}

	@Override
	public int getPageNumber()
	{
		return _pagenumber;
	}

	@Override
	public void printBackground()
	{
		setFont(UCASE);
		centerString("ADDENDUM", 736);
		drawBoxLabels(LABELS, TOPS);
		setFont(COMMON);
		// Each blank starts 2 points right of its label. The last blank ends at 572 because its
		// width is 572 - x - 2.
		float x = drawStringX("Estimated discharge date:", 36, 80);
		fillRect(x + 2, 78, 80, 0.5f);
		x = drawStringX("Client rights updated:", 220, 80);
		fillRect(x + 2, 78, 80, 0.5f);
		x = drawStringX("Post-discharge services:", 410, 80);
		fillRect(x + 2, 78, 572 - x - 2, 0.5f);
		fillRect(36, 64, 538, 1);
	}

	@Override
	public void printForeground()
	{
		drawBoxes(_areas);
		// This reads the addendum again rather than the blank one. With no addendum, the date
		// blanks stay empty.
		Addendum add = _pa.getAddendum();
		if (add != null)
		{
			setFont(FILL);
			drawString(DateUtils.formatJodaLocalDate(add.getDischargeDate()), 142, 80);
			drawString(DateUtils.formatJodaLocalDate(add.getRightsUpdated()), 310, 80);
			if (add.getPostDischarge() != null)
				drawString(add.getPostDischarge().toString(), 512, 80);
		}
	}
}
