/*
 * Lays out CAR sections 1 to 5 on page 3. The constructor builds six wrapped text areas from the
 * request's CAR. printBackground draws the fixed form: section titles with their score blanks,
 * check boxes with labels, and column headings. printForeground then fills in the CAR's scores,
 * check marks, numbers, text areas and the first rows of substances and medications. checkables
 * runs in both passes with the same label widths, so each mark lands on the box drawn earlier, as
 * long as both passes use the same font.
 */
package dvns.milan.reports;

import dvns.data.VBitSet;
import dvns.milan.data.CAR;
import dvns.milan.data.Drug;
import dvns.milan.data.Medication;
import dvns.milan.data.PriorAuth;
import dvns.util.print.FixedTextArea;

import java.awt.Font;
import java.util.List;

/**
 * Third page of the prior-auth packet: CAR sections 1 to 5, with the first four medications and
 * the first three substances; PriorAuthPageCAR3 lists longer lists whole.
 */
public class PriorAuthPageCAR1 extends PriorAuthPage
{
	// The check box labels in the bit order of the CAR's problem sets
	private static final String[] FEELINGS = { "Mood lability", "Coping skills", "Suicidal/homicidal ideation/plan",
		"Depression", "Anger", "Anxiety", "Euphoria", "Change in appetite/sleep patterns" };
	private static final String[] THINKING = { "Memory", "Cognitive process", "Concentration", "Judgement",
		"Obsessions", "Delusions/hallucinations", "Belief system", "Learning disabilities", "Impulse control" };
	private static final String[] FAMILY = { "Parenting", "Conflict", "Abuse/violence", "Communication",
		"Marital", "Sibling", "Parent/child" };
	/**
	 * Row limits for the substance and medication tables on this page; rows past these indexes are
	 * not drawn here.
	 */
	private static final int MEDS = 4, DRUGS = 3;

	private FixedTextArea _feelings;
	private FixedTextArea _thinking;
	private FixedTextArea _drug;
	private FixedTextArea _medical;
	private FixedTextArea _impact;
	private FixedTextArea _family;

	public PriorAuthPageCAR1(PriorAuth pa, List<String> overflow)
	{
		super(pa, overflow);
		// The CAR is read without a null check, so a request without one cannot build this page.
		CAR car = _pa.getCAR();
		_feelings = buildTextArea(car.getFeelingsDescr(), 658, 622, 36, 574, 36, "Feeling/Mood/Affect");
		_thinking = buildTextArea(car.getThinkingDescr(), 553, 517, 36, 574, 36, "Thinking");
		_drug = buildTextArea(car.getDrugDescr(), 480, 454, 36, 574, 36, "Substance Use");
		_medical = buildTextArea(car.getMedicalDescr(), 380, 362, 120, 574, 36, "Medical/Physical");
		_impact = buildTextArea(car.getMedicalImpact(), 350, 332, 160, 574, 36, "Medical Impact");
		_family = buildTextArea(car.getFamilyDescr(), 192, 72, 36, 574, 36, "Family");
	}

	@Override
	public int getPageNumber()
	{
		return 3;
	}

	@Override
	public void printBackground()
	{
		setFont(UCASE);
		drawString("CLIENT ASSESSMENT RECORD (CAR)", 215, 736);
		fillRect(210, 735, 215, 1);
		// Half a point smaller than COMMON. printForeground derives the same font again, so label
		// widths, and with them the mark positions, match.
		Font f = COMMON.deriveFont(COMMON.getStyle(), COMMON.getSize2D() - .5f);
		setFont(f);
		drawString("Past", 492, 715);
		drawString("Current", 538, 715);

		// section() leaves the font at UCASE, so the smaller font is set again after every section
		// call.
		section("1. FEELING/MOOD/AFFECT", 702);
		setFont(f);
		drawString("Problem areas:", 36, 691);
		// A null problem set makes checkables draw the boxes and labels; printForeground passes
		// the real set at the same y to place the marks.
		checkables(FEELINGS, null, 691);
		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 36, 668);

		section("2. THINKING", 606);
		setFont(f);
		float x = drawStringX("Oriented x", 36, 595);
		fillRect(x + 2, 593, 24, 0.5f);
		x = drawStringX("MMSE Score", 100, 595);
		fillRect(x + 2, 593, 30, 0.5f);
		x = drawStringX("IQ Score", 190, 595);
		fillRect(x + 2, 593, 30, 0.5f);
		drawString("Problem areas:", 36, 584);
		checkables(THINKING, null, 584);
		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 36, 563);

		section("3. SUBSTANCE USE", 502);
		setFont(f);
		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 36, 491);
		setFont(new Font("Serif", Font.ITALIC, 9));
		drawString("Drug of Choice", 36, 442);
		drawString("Amount Used", 157, 442);
		drawString("Frequency of Use", 242, 442);
		drawString("First Used", 357, 442);
		drawString("Last used", 449, 442);
		fillRect(36, 440, 538, .5f);

		section("4. MEDICAL/PHYSICAL", 394);
		setFont(f);
		drawString("Current condition:", 36, 380);
		drawString("Impact on functioning:", 36, 350);
		setFont(new Font("Serif", Font.ITALIC, 9));
		drawString("Name of Rx", 36, 318);
		drawString("Dosage/Frequency", 205, 318);
		drawString("Reason for Rx", 372, 318);
		fillRect(36, 316, 538, .5f);

		section("5. FAMILY", 254);
		setFont(f);
		drawString("Resides with:", 36, 242);
		// Each Resides box advances the x returned by drawCheckable by 16. The rule for the
		// free-text description starts 8 points back from the final rx and runs to the right
		// margin at 574.
		float rx = 110;
		for (CAR.Resides r : CAR.Resides.values())
			rx = drawCheckable(r.toString(), rx, 242) + 16;
		fillRect(rx - 8, 240, 574 - rx + 8, 0.5f);
		drawString("Problem areas:", 36, 230);
		checkables(FAMILY, null, 230);
		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 36, 204);

		fillRect(36, 64, 538, 1);
	}

	@Override
	public void printForeground()
	{
		CAR car = _pa.getCAR();
		setFont(FILL);
		// The previous request's scores go in the Past column at 495 and this one's in the Current
		// column at 547, over the blanks at 492 and 538 that section() draws.
		if (_pa.getPrevPriorAuth() != null && _pa.getPrevPriorAuth().getCAR() != null)
		{
			CAR prev = _pa.getPrevPriorAuth().getCAR();
			scores(prev, 495);
		}
		scores(car, 547);

		// Must match the font of printBackground, because checkables and the Resides loop position
		// marks by stringWidth.
		Font f = COMMON.deriveFont(COMMON.getStyle(), COMMON.getSize2D() - .5f);
		setFont(f);
		checkables(FEELINGS, car.getFeelingsProb(), 691);
		checkables(THINKING, car.getThinkingProb(), 584);
		checkables(FAMILY, car.getFamilyProb(), 230);
		// The positions are rebuilt as label width plus 16, which must track the advance
		// drawCheckable gave in printBackground. After the loop rx is where the description rule
		// begins.
		float rx = 110;
		for (CAR.Resides r : CAR.Resides.values())
		{
			if (car.getResides() == r)
				checkMark(rx - 9, 242);
			rx += stringWidth(r.toString()) + 16;
		}

		setFont(FILL);
		drawString(car.getOriented() + "", 86, 595);
		drawString(car.getMMSE() + "", 160, 595);
		drawString(car.getIQ() + "", 232, 595);
		drawString(car.getResidesDescr(), rx, 242);

		_feelings.draw(_g);
		_thinking.draw(_g);
		_drug.draw(_g);
		_medical.draw(_g);
		_impact.draw(_g);
		_family.draw(_g);

		setFont(FILL);
		// y starts at the heading baseline and drops 11 before each row, so the three rows sit at
		// 431, 420 and 409, above section 4 at 394.
		float y = 442;
		List<Drug> drugs = car.getDrugs();
		for (int i = 0; drugs != null && i < drugs.size() && i < DRUGS; i++)
		{
			Drug drug = drugs.get(i);
			y -= 11;
			// Type 16 and frequency 6 are "other", whose free text is printed instead of the label
			drawString(drug.getDrugType() == null || drug.getDrugType().getId() == 16 ? drug.getDrug() : drug.getDrugType().toString(), 36, y);
			drawString(drug.getDose(), 157, y);
			drawString(drug.getDrugFrequency() == null || drug.getDrugFrequency().getId() == 6 ? drug.getFrequency() : drug.getDrugFrequency().toString(), 242, y);
			drawString((drug.getDrugFirstUse() == Drug.TimeUseType.AGE ? "Age: " : "") + text(drug.getFirstUse()), 357, y);
			drawString((drug.getDrugLastUse() == Drug.TimeUseType.AGE ? "Age: " : "") + text(drug.getLastUse()), 449, y);
		}
		// Medication rows fall at 307, 296, 285 and 274, above the FAMILY section at 254.
		y = 318;
		List<Medication> meds = car.getMeds();
		for (int i = 0; meds != null && i < meds.size() && i < MEDS; i++)
		{
			Medication med = meds.get(i);
			y -= 11;
			drawString(med.getDrug(), 36, y);
			drawString(text(med.getDose()) + " / " + text(med.getFrequency()), 205, y);
			drawString(med.getReason(), 372, y);
		}
	}

	/**
	 * Draws a section title and the SCORE label, then the Past and Current blanks at 492 and 538,
	 * each 2 points below the baseline y, where scores() later prints.
	 */
	private void section(String title, float y)
	{
		setFont(UCASE);
		drawString(title, 35, y);
		drawString("SCORE", 455, y);
		fillRect(492, y - 2, 36, 0.5f);
		fillRect(538, y - 2, 36, 0.5f);
	}

	/**
	 * Each score is printed on its own section title's baseline, at the given column x.
	 */
	private void scores(CAR car, float x)
	{
		score(car.getFeelingsScore(), x, 702);
		score(car.getThinkingScore(), x, 606);
		score(car.getDrugScore(), x, 502);
		score(car.getMedicalScore(), x, 394);
		score(car.getFamilyScore(), x, 254);
	}

	// A score below zero has not been entered
	private void score(int score, float x, float y)
	{
		if (score >= 0)
			drawString(score + "", x, y);
	}

	/**
	 * Lays the check boxes out after "Problem areas:" in rows of 11 points. With no problem set
	 * it draws the boxes and labels, otherwise the marks of the set ones, at the same places.
	 */
	private void checkables(String[] labels, VBitSet probs, float y)
	{
		// Rows begin at 113, right of "Problem areas:". Each slot is the label width plus 22. When
		// a slot would pass 574, x wraps to 51 and y drops 11. The box and label are drawn at x +
		// 10 and the mark at x + 1. Bit i of probs marks label i; labels past the set's size stay
		// unmarked.
		float x = 113;
		for (int i = 0; i < labels.length; i++)
		{
			float w = stringWidth(labels[i]) + 22;
			if (x + w > 574)
			{
				x = 51;
				y -= 11;
			}
			if (probs == null)
				drawCheckable(labels[i], x + 10, y);
			else if (i < probs.size() && probs.get(i))
				checkMark(x + 1, y);
			x += w;
		}
	}
}
