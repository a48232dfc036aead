/*
 * Prints page four of a prior-authorization packet: the interpersonal, role performance,
 * socio-legal and self-care sections with past and current scores, a communication checklist, and
 * an interpretive summary. The constructor turns the authorization's CAR and the treatment plan's
 * interpretive summary into text areas. It uses empty strings when either source is null, so
 * printForeground can draw every area without checking. printBackground draws the static captions,
 * score boxes and checkbox labels. printForeground fills in scores, checkmarks and text at
 * coordinates placed against those captions.
 */
package dvns.milan.reports;

import dvns.milan.data.CAR;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.TxPlan;
import dvns.util.print.FixedTextArea;

import java.awt.Font;
import java.util.List;

public class PriorAuthPageCAR2 extends PriorAuthPage
{
	private FixedTextArea _interpersonal;
	private FixedTextArea _role;
	private FixedTextArea _socioLegal;
	private FixedTextArea _selfAssessmente;
	private FixedTextArea _roleEffect;
	private FixedTextArea _comm;
	private FixedTextArea _interpSum;
	
	public PriorAuthPageCAR2(PriorAuth pa, TxPlan txPlan, List<String> overflow)
	{
		super(pa, overflow);
		// A null plan still yields an empty summary area, so _interpSum is always assigned.
		if (txPlan == null)
			_interpSum = buildTextArea( "", 221, 69, 350, 574, 36, "Interpretive Summary" );
		else
			_interpSum = buildTextArea( txPlan.getInterpSummary(), 221, 69, 350, 574, 36, "Interpretive Summary" );
		
		CAR car = _pa.getCAR();
		// Both branches use the same coordinates, so the page layout stays the same when the CAR
		// is missing.
		if (car == null)
		{
			_interpersonal = buildTextArea( "", 690, 622, 435, 574, 36, "Interpersonal" );
			_role = buildTextArea( "", 552, 503, 440, 574, 36, "Role Evidence" );
			_socioLegal = buildTextArea( "", 459, 414, 438, 574, 36, "Socio-Legal" );
			_selfAssessmente = buildTextArea( "", 379, 333, 438, 574, 36, "Self-Care" );
			_roleEffect = buildTextArea( "", 588, 563, 228, 574, 36, "Role Effectiveness" );
			_comm = buildTextArea( "", 290, 234, 92, 574, 36, "Communication" );
		}
		else
		{
			_interpersonal = buildTextArea( car.getInterpersonalDescr(), 690, 622, 435, 574, 36, "Interpersonal" );
			_role = buildTextArea( car.getRoleEffectDescr(), 552, 503, 438, 574, 36, "Role Evidence" );
			_socioLegal = buildTextArea( car.getSocioLegalDescr(), 459, 414, 438, 574, 36, "Socio-Legal" );
			_selfAssessmente = buildTextArea( car.getSelfCareDescr(), 379, 333, 438, 574, 36, "Self-Care" );
			// The Role Effectiveness area sits beside the effectiveness caption at y 588, above
			// the role Evidenced-by area.
			_roleEffect = buildTextArea( car.getRoleEffect(), 588, 563, 228, 574, 36, "Role Effectiveness" );
			_comm = buildTextArea( car.getCommDescr(), 290, 234, 92, 574, 36, "Communication" );
		}
	}

	@Override
	public int getPageNumber()
	{
		// A fixed page number, unlike the addendum page, which takes its number from the caller.
		return 4;
	}

	@Override
	public void printBackground()
	{
		setFont(UCASE);
		drawString("6. INTERPERSONAL", 35, 714);
		drawString("SCORE", 455, 714);
		// Two 36-wide rules under SCORE form the Past (x 492) and Current (x 538) columns that
		// printForeground fills.
		fillRect(492, 712, 36, 0.5f);
		fillRect(538, 712, 36, 0.5f);
		// Captions use a font half a point smaller than COMMON, and this font is reused for every
		// section below.
		Font f = COMMON.deriveFont(COMMON.getStyle(), COMMON.getSize2D()-.5f);
		setFont(f);
		drawString("Past", 492, 727);
		drawString("Current", 538, 727);

		drawString("Problem areas:", 36, 704);
		// The caption order here matches the index order of getInterpersonalProb in
		// printForeground: Peers/friends is index 0 and Conflict is index 4.
		drawCheckable("Peers/friends", 113, 704);
		drawCheckable("Social interaction", 183, 704);
		drawCheckable("Withdrawl", 273, 704);
		drawCheckable("Make/keep friends", 337, 704);
		drawCheckable("Conflict", 431, 704);
		
		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 35, 692);
		
		setFont(UCASE);
		drawString("7. ROLE PERFORMANCE", 35, 611);
		drawString("SCORE", 455, 611);
		fillRect(492, 609, 36, 0.5f);
		fillRect(538, 609, 36, 0.5f);
		setFont(f);
		drawString("Functional role:", 36, 599);
		drawCheckable("Employment/Volunteer", 118, 599);
		drawCheckable("School/daycare", 229, 599);
		drawCheckable("Home management", 310, 599);
		// drawCheckable's return value is used as the x start of a 108-wide rule after Other, the
		// line where printForeground writes the role description at x 438.
		fillRect(drawCheckable("Other", 406, 599), 597, 108, 0.5f); 
		drawString("Effectiveness of functioning in identified role: ", 35, 588);

		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 35, 554);

		setFont(UCASE);
		drawString("8. SOCIO-LEGAL", 35, 492);
		drawString("SCORE", 455, 492);
		fillRect(492, 490, 36, 0.5f);
		fillRect(538, 490, 36, 0.5f);
		setFont(f);
		drawString("Problem areas:", 36, 484);
		drawCheckable("Ability to follow rules/laws", 113, 484);
		drawCheckable("Authority issues", 241, 484);
		drawCheckable("Legal issues", 324, 484);
		drawCheckable("Aggression", 390, 484);
		// This second row continues the socio-legal list, so Probation/parole is index 4 of
		// getSocioLegalProb.
		drawCheckable("Probation/parole", 51, 473);
		drawCheckable("Abides by personal ethical/moral value system", 135, 473);
		drawCheckable("Antisocial behaviors", 350, 473);

		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 35, 461);

		setFont(UCASE);
		drawString("9. SELF-CARE/BASIC NEEDS", 35, 404);
		drawString("SCORE", 455, 404);
		fillRect(492, 402, 36, 0.5f);
		fillRect(538, 402, 36, 0.5f);
		setFont(f);
		drawString("Problem areas:", 35, 393);
		drawCheckable("Hygiene", 113, 393);
		drawCheckable("Food", 165, 393);
		drawCheckable("Clothing", 202, 393);
		drawCheckable("Shelter", 255, 393);
		drawCheckable("Medical/dental needs", 303, 393);
		drawCheckable("Transportation", 405, 393);

		drawString("Evidenced by (specific examples, frequency, duration, intensity, impact on daily functioning):", 36, 381);
		
		setFont(UCASE);
		drawString("COMMUNICATION", 35, 324);
		setFont(f);
		drawString("(required for ICF/IID level of care)", 136, 324);
		drawCheckable("ESL", 290, 324);
		drawCheckable("Hearing impaired", 326, 324);
		drawCheckable("Non-verbal", 413, 324);
		// This second row continues the communication list at indices 3 to 7.
		drawCheckable("Uses interpreter", 52, 312);
		drawCheckable("Signs", 132, 312);
		drawCheckable("Uses mechanical device", 172, 312);
		drawCheckable("Speech impaired", 285, 312);
		drawCheckable("Fluency", 370, 312);
		drawString("Descriptors: ", 36, 291);
		
		setFont(UCASE);
		drawString("INTERPRETIVE SUMMARY/ADDITIONAL INFORMATION", 36, 221);
		fillRect(36, 220, 304, 1);
		
		// print the edges
		fillRect(36, 64, 538, 1);
	}
	
	@Override
	public void printForeground()
	{
		setFont(FILL);
		CAR car = _pa.getCAR();
		
		// Past scores come from the previous authorization's CAR; if either the previous
		// authorization or its CAR is null, the Past column stays blank.
		if (_pa.getPrevPriorAuth() != null)
		{
			// past scores column
			float dx = 495;
			CAR prevCar = _pa.getPrevPriorAuth().getCAR();
			if (prevCar != null)
			{
				// Scores become text by string concatenation and are drawn at x 495, three points
				// inside the Past rule at 492.
				drawString(prevCar.getInterpersonalScore()+"", dx, 714);
				drawString(prevCar.getRoleScore()+"", dx, 611);
				drawString(prevCar.getSocioLegalScore()+"", dx, 492);
				drawString(prevCar.getSelfCareScore()+"", dx, 405);
			}
		}
		
		// current scores column
		float dx = 547;
		
		// Current scores are drawn at x 547, inside the Current rule starting at 538. Self-care
		// uses y 405 against its rule at 402.
		if (car != null)
		{
			drawString(car.getInterpersonalScore()+"", dx, 714);
			drawString(car.getRoleScore()+"", dx, 611);
			drawString(car.getSocioLegalScore()+"", dx, 492);
			drawString(car.getSelfCareScore()+"", dx, 405);
		}
		
		// The four evidence areas are drawn whether or not a CAR exists, since the constructor
		// gave them empty text when it was missing.
		_interpersonal.draw(_g);
		_role.draw(_g);
		_socioLegal.draw(_g);
		_selfAssessmente.draw(_g);

		if (car != null)
		{
			// Each mark sits about 8 to 10 points left of its caption's x in printBackground; for
			// example, the caption at 113 gets its mark at 105.
			if (car.getInterpersonalProb().get(0))
				checkMark(105, 704);
			if (car.getInterpersonalProb().get(1))
				checkMark(173.5f, 704);
			if (car.getInterpersonalProb().get(2))
				checkMark(264.5f, 704);
			if (car.getInterpersonalProb().get(3))
				checkMark(329, 704);
			if (car.getInterpersonalProb().get(4))
				checkMark(422, 704);
		}
		
		if (car != null)
		{
			// Role is a single value, so at most one of these boxes is marked. OTHER also prints
			// the free-text description on the rule drawn after its caption.
			if (car.getRole() == CAR.Role.EMPLOYMENT)
				checkMark(110, 599);
			if (car.getRole() == CAR.Role.SCHOOL)
				checkMark(221, 599);
			if (car.getRole() == CAR.Role.HOME)
				checkMark(300.5f, 599);
			if (car.getRole() == CAR.Role.OTHER)
			{
				checkMark(397.5f, 599);
				drawString(car.getRoleDescr(), 438, 599);
			}
		}
		
		_roleEffect.draw(_g);
		
		if (car != null)
		{
			// Indices 0 to 3 mark the first row of socio-legal captions, and indices 4 to 6 mark
			// the second row.
			if (car.getSocioLegalProb().get(0))
				checkMark(106, 484);
			if (car.getSocioLegalProb().get(1))
				checkMark(232, 484);
			if (car.getSocioLegalProb().get(2))
				checkMark(315, 484);
			if (car.getSocioLegalProb().get(3))
				checkMark(382, 484);
		}

		if (car != null)
		{
			if (car.getSocioLegalProb().get(4))
				checkMark(42, 473);
			if (car.getSocioLegalProb().get(5))
				checkMark(127, 473);
			if (car.getSocioLegalProb().get(6))
				checkMark(340, 473);
		}
		
		if (car != null)
		{
			// Self-care indices 0 to 5 follow the caption order from Hygiene to Transportation.
			if (car.getSelfCareProb().get(0))
				checkMark(104, 393);
			if (car.getSelfCareProb().get(1))
				checkMark(155, 393);
			if (car.getSelfCareProb().get(2))
				checkMark(193, 393);
			if (car.getSelfCareProb().get(3))
				checkMark(246, 393);
			if (car.getSelfCareProb().get(4))
				checkMark(294, 393);
			if (car.getSelfCareProb().get(5))
				checkMark(396, 393);
		}
		if (car != null)
		{
			// Communication indices 0 to 2 are ESL, Hearing impaired and Non-verbal; indices 3 to
			// 7 fill the second row from Uses interpreter to Fluency.
			if (car.getCommProb().get(0))
				checkMark(282, 324);
			if (car.getCommProb().get(1))
				checkMark(320, 324);
			if (car.getCommProb().get(2))
				checkMark(406, 324);
		}
		if (car != null)
		{
			if (car.getCommProb().get(3))
				checkMark(43, 312);
			if (car.getCommProb().get(4))
				checkMark(124, 312);
			if (car.getCommProb().get(5))
				checkMark(164, 312);
			if (car.getCommProb().get(6))
				checkMark(277, 312);
			if (car.getCommProb().get(7))
				checkMark(362, 312);
		}
		
		// The descriptor and summary areas are drawn last; both are always assigned by the
		// constructor.
		_comm.draw(_g);
		_interpSum.draw(_g);
	}
}
