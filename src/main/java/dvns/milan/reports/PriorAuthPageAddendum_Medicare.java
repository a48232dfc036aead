/*
 * Lays out the Medicare addendum page of a prior-authorization print packet in one of two layouts,
 * chosen by whether the authorization's revision id is below CDCV1. The constructor builds wrapped
 * text areas from the addendum and from the treatment plan's approaches. printBackground draws the
 * headings and the optional-page note for the same layout, and printForeground draws the text
 * areas and the discharge date. All three repeat the same revision test, so a layout change has to
 * be made in each of them.
 */
package dvns.milan.reports;

import dvns.milan.data.Addendum;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.TxPlan;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.List;

import org.joda.time.LocalDate;

public class PriorAuthPageAddendum_Medicare extends PriorAuthPage
{
	/**
	 * Supplied by the caller and returned unchanged by getPageNumber, so this page can sit at
	 * different positions in the packet.
	 */
	private int _pagenumber;
	private TxPlan _txPlan;
	
	private FixedTextArea _strengths;
	private FixedTextArea _liabilities;
	private FixedTextArea _approach;
	private FixedTextArea _discharge;
	private FixedTextArea _aftercare;
	private FixedTextArea _clientPrefs;
	private FixedTextArea _gains;
	
	/**
	 * Built only for revisions at or above CDCV1 and left null in the older layout, which is why
	 * printForeground draws them only in that branch.
	 */
	private FixedTextArea _abilities;
	private FixedTextArea _needs;
	
	
	public PriorAuthPageAddendum_Medicare(PriorAuth pa, TxPlan txPlan, int pageNumber, List<String> overflow)
	{
		super(pa, overflow);
		_pagenumber = pageNumber;
		_txPlan = txPlan;
		Addendum addendum = pa.getAddendum();
		// Approaches come from the treatment plan rather than the addendum, so the Approach area
		// can hold text even when the authorization has no addendum.
		String approaches = txPlan.getApproaches(".*");
		if (addendum == null)
		{
			// The substitute lets the getter calls below run without null checks; printForeground
			// reads the discharge date from the authorization again and guards it separately.
			addendum = Addendum.getBogus();
		}
		
		// In the older seven-area layout, each area starts just above its label's baseline in
		// printBackground; for example, Strengths starts at 555 and its label is drawn at y 553.
		if (_pa.getPARevision().getId() < PriorAuth.PARevision.CDCV1.getId())
		{
			_strengths = buildTextArea( addendum.getStrengths(), 555, 520, 314, 575, 35, "Strengths" );
			_liabilities = buildTextArea( addendum.getLiabilities(), 510, 475, 296, 575, 35, "Liabilities" );
			_approach = buildTextArea( approaches, 465, 330, 474, 575, 35, "Approach" );
			_discharge = buildTextArea( addendum.getDischarge(), 330, 295, 210, 575, 35, "Discharge Criteria" );
			_aftercare = buildTextArea( addendum.getAftercare(), 270, 235, 155, 575, 35, "Aftercare Plan" );
			_clientPrefs = buildTextArea( addendum.getClientPrefs(), 225, 175, 257, 575, 35, "Client Preferences" );
			_gains = buildTextArea( addendum.getGains(), 165, 115, 434, 575, 35, "Gains Achieved" );
		}
		else
		{
			// Newer revisions split strengths/abilities and liabilities/needs into four areas
			// stepping by 40 points (600, 560, 520, 480), matching the label y values in
			// printBackground.
			_strengths = buildTextArea( addendum.getStrengths(), 600, 570, 150, 575, 35, "Strengths" );
			_abilities = buildTextArea( addendum.getAbilities(), 560, 530, 135, 575, 35, "Abilities" );
			_liabilities = buildTextArea( addendum.getLiabilities(), 520, 490, 145, 575, 35, "Liabilities" );
			_needs = buildTextArea( addendum.getNeeds(), 480, 450, 120, 575, 35, "Needs" );
			_approach = buildTextArea( approaches, 440, 410, 235, 575, 35, "Approach" );
			_clientPrefs = buildTextArea( addendum.getClientPrefs(), 320, 290, 260, 575, 35, "Client Prefs" );
			_gains = buildTextArea( addendum.getGains(), 280, 250, 225, 575, 35, "Gains Achieved" );
			_discharge = buildTextArea( addendum.getDischarge(), 200, 170, 110, 575, 35, "Discharge Criteria" );
			_aftercare = buildTextArea( addendum.getAftercare(), 140, 100, 150, 575, 35, "Aftercare Plan" );
		
		}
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
		final String note =
			"Completion of this page of the request packet is optional for the provider and is not required for the Medicare preauthorization process. The items " +
			" listed on this page, however, may be required documentation for SURS reviews," +
			" CARF certification and/or JCAHO certification.";
		
		// This must use the same revision test as the constructor, so the labels land over the
		// areas that were built for that layout.
		if (_pa.getPARevision().getId() < PriorAuth.PARevision.CDCV1.getId())
		{
			centerString("ADDENDUM", 712);
			setFont(COMMON);
			wrapText(note, 701, 658, 36, 574, 36);
			
			setFont(UCASE);
			drawString("CLIENT'S STRENGTHS/ABILITIES: ", 35, 553);
			drawString("CLIENT'S LIABILITIES/NEEDS: ", 35, 508);
			drawString("THEORETICAL APPROACH BEING UTILIZED WITH INDIVIDUAL PSYCHOTHERAPY:", 35, 463);
			drawString("DISCHARGE PLAN", 35, 343);
			drawString("CRITERIA: ", 48, 328);
			drawString("ESTIMATED DATE OF DISCHARGE (M/Y): ", 48, 283);
			drawString("AFTERCARE PLAN: ", 48, 268);
			drawString("CLIENT PREFERENCES FOR TREATMENT: ", 35, 223);
			drawString("GAINS ACHIEVED AND PROGRESS TOWARDS RECOVERY OR WELL BEING: ", 35, 163);
			
			setFont(COMMON);
			// Parenthetical hints use COMMON and are offset to follow uppercase labels on the same
			// baseline; for example, x 213 follows the strengths label at y 553.
			drawString("(for clients under the age of 21):", 168, 598);
			drawString("(in client's own words):", 213, 553);
			drawString("(in client's own words):", 193, 508);
			drawString("(school age children only):", 262, 433);
			drawString("(client-specific behaviors):", 106, 328);
			
			// The letters a to c share baselines with the criteria, discharge-date and aftercare
			// labels, which are indented to x 48.
			drawString("a.", 35, 328);
			drawString("b.", 35, 283);
			drawString("c.", 35, 268);
		}
		else
		{
			centerString("ADDENDUM", 735);
			setFont(COMMON);
			wrapText(note, 725, 670, 36, 574, 36);
			
			setFont(UCASE);
			drawString("CLIENT STRENGTHS: ", 35, 600 );
			drawString("CLIENT ABILITIES: ", 35, 560 );
			drawString("CLIENT LIABILITIES: ", 35, 520);
			drawString("CLIENT NEEDS: ", 35, 480 );
			drawString("THEORETICAL APPROACH UTILIZED: ", 35, 440);
			drawString("CLIENT PREFERENCES FOR TREATMENT: ", 35, 320);
			drawString("GAINS ACHIEVED AND PROGRESS: ", 35, 280);
			drawString("DISCHARGE PLAN", 35, 215);
			drawString("CRITERIA: ", 48, 200);
			drawString("ESTIMATED DISCHARGE DATE: ", 48, 160);
			drawString("AFTERCARE PLAN: ", 48, 140);
			
			setFont(COMMON);

			drawString("a.", 35, 200);
			drawString("b.", 35, 160);
			drawString("c.", 35, 140);
		}
		
		// print the edges
		fillRect(36, 64, 538, 1);
	}
	
	@Override
	public void printForeground()
	{
		// The seven areas common to both layouts are drawn first, and abilities and needs are
		// added only in the newer branch, where they were built.
		_strengths.draw(_g);
		_liabilities.draw(_g);
		_approach.draw(_g);
		_discharge.draw(_g);
		_aftercare.draw(_g);
		_clientPrefs.draw(_g);
		_gains.draw(_g);

		if (_pa.getPARevision().getId() < PriorAuth.PARevision.CDCV1.getId())
		{
			// The date is taken from the real addendum, not the substitute, so nothing prints when
			// the authorization has no addendum or no date. x 269 places it after the ESTIMATED
			// DATE label at y 283.
			if (_pa.getAddendum() != null)
			{
				LocalDate d = _pa.getAddendum().getDischargeDate();
				if ( d != null )
				{
					drawString( DateUtils.formatJodaLocalDate(d), 269, 283 );
				}
			}
		}
		else
		{
			_abilities.draw(_g);
			_needs.draw(_g);
	
			if (_pa.getAddendum() != null)
			{
				LocalDate d = _pa.getAddendum().getDischargeDate();
				if ( d != null )
				{
					// The same date is drawn at x 220, after the shorter newer-layout label at y
					// 160.
					drawString( DateUtils.formatJodaLocalDate(d), 220, 160 );
				}
			}
			
		}
	}
}
