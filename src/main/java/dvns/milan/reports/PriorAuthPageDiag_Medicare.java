package dvns.milan.reports;

import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.TxPlan;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.List;

import org.joda.time.LocalDate;

public class PriorAuthPageDiag_Medicare extends PriorAuthPage
{
	/**
	 * Built once in the constructor from the diagnosis history and drawn last in printForeground.
	 */
	private FixedTextArea _diagHistory;
	/**
	 * Holds the Axis III / medical description and is drawn in printForeground just after the Axis
	 * II codes.
	 */
	private FixedTextArea _axisIII;
	private FixedTextArea _worker;
    
    public PriorAuthPageDiag_Medicare(PriorAuth pa, TxPlan plan, List<String> overflow) 
    {
        super(pa, overflow);
        
        //History box...
    	float y = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 265f : 219f);
    	_diagHistory = buildTextArea(_pa.getDiagnosis().getHistory(), y, 68f, 390f, 574f, 36f, "Historical Information");
    	
    	//Axis III...
    	float y0 = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 347f : 301f);
    	_axisIII = buildTextArea(_pa.getDiagnosis().getDesc3(), y0, y0-21f, 71f, 574f, 71f, "Axis III");    	
    }
    
    @Override
    public int getPageNumber()
    {
        // Fixed page position within the prior authorization set.
        return 2;
    }

    @Override
    public void printBackground()
    {
    	float x, y;
    	float INDENT = 36f;
    	float X2 = 576f;    	
    	// Only 0 and 1 are handled below; any other value draws none of the version-specific
    	// labels.
    	int version = _pa.getDiagnosis().getVersion(); //0 = ICD9, 1 = ICD10...
    	
    	// Revisions from APS up to but not including NORVU get the title and completion-date
    	// header; all others get emergency contact fields. printForeground repeats this exact
    	// test, so the two must be changed together.
    	if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId() &&
    			_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId())
    	{
    		setFont(UCASE);
    		drawString("OUTPATIENT REQUEST FOR PRIOR AUTHORIZATION", 38f, 736f);
    		fillRect(38f, 734f, 339f, 1f); //underline it     		    		
    		
    		setFont(COMMON);
    		// drawStringX returns the x just past the drawn label, so the underline starts there
    		// and runs to the right margin at X2.
    		x = drawStringX("Date Completed:", 377f, 736f);
    		fillRect(x, 734f, X2-x, .5f); //underline it
    	}
    	else
    	{
    		setFont(COMMON);
    		x = drawStringX("Emergency Contact:", INDENT, 736f);
    		fillRect(x, 734f, 230f-x, .5f); //underline it
    		
    		x = drawStringX("Emergency Phone:", 232f, 736f);
    		fillRect(x, 734f, 418f-x, .5f); //underline it
    	}
    	
		setFont(COMMON);
    	x = drawStringX("Client Name:", INDENT, 714f);
    	fillRect(x, 712f, X2-x, .5f); //underline it
    	setFont(DETAILS);
    	y = 702f;
    	drawString("First", 134f, y);
    	drawString("MI"   , 224f, y);
    	drawString("Last" , 321f, y);
    	drawString("Designation (Sr.,Jr.,III,etc.)", 421f, y); //"III" or "IV"!
    	
    	//--------------------------------------------------------------------
		setFont(COMMON);
		y = 656f;
		x = drawStringX("Date of Birth:", INDENT, y);
		fillRect(x, 654f, 160f-x, .5f); //underline it
		x = drawStringX("Age:", 163f, y);
		fillRect(x, 654f, 210f-x, .5f); //underline it
		x = drawStringX("Sex:", 214f, y);
		// Unlike the fields above, this underline has a fixed 72-point width rather than running
		// to a set right edge.
		fillRect(x, 654f, 72f, .5f); //underline it		
    	
		setFont(DETAILS);
		y = 645f;
		drawString("MM/DD/YY", 101f, 645f);
		
		setFont(UCASE);
		x = drawStringX("ADMIT DATE TO CURRENT FACILITY:", INDENT, 565f);
		fillRect(x, 563f, 108f, .5f); //underline it
    	
		//--------------------------------------------------------------------
		y = 480f;
		setFont(UCASE);
		if (version == 0) {
			drawString("ICD-9 DIAGNOSES:", INDENT, y);
		} else if (version == 1) {
			drawString("ICD-10 DIAGNOSES:", INDENT, y);
		}
		
		setFont(COMMON);
		if (version == 0) {
			drawString("(Complete ALL five axes)", 134f, y);
			// The x returned here becomes the left edge of every code-column underline down
			// through Axis II, so all code lines line up under this label.
			x = drawStringX((_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? "Axis I (code and title):" : "Principal Axis I (code):"), INDENT, y-19f);
		} else if (version == 1) {
			drawString("(Complete ALL)", 134f, y);
			x = drawStringX((_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? "Diagnosis (code & title):" : "Principal Diagnosis (code):"), INDENT, y-19f);
		}
		// The longer non-initial label is given 6 extra points of gap before its underline.
		if(_pa.getPARevision() != PriorAuth.PARevision.INITIAL) x += 6f;
		fillRect(x, 459f, 193f-x, .5f); //underline it
		// titleX is the left edge for every title-column underline below.
		float titleX = drawStringX("Title:", 193f, y-19f); //Note: starts at x=193
		fillRect(titleX, 459f, X2-titleX, .5f); //underline it
		y = 437f;
		fillRect(x, y, 193f-x, .5f); //underline it AGAIN, for second line!
		fillRect(titleX, y, X2-titleX, .5f); //underline it
		y = 413f;
		fillRect(x, y, 193f-x, .5f); //underline it AGAIN, for third line!
		fillRect(titleX, y, X2-titleX, .5f); //underline it

		//Second Axis I box only on the initial request...
		if (_pa.getPARevision() == PriorAuth.PARevision.INITIAL)
		{
			y = 392f;
			if (version == 0) {
				drawString("Second Axis I (code):", INDENT, y);
			} else if (version == 1) {
				drawString("2nd Diagnosis (code):", INDENT, y);
			}
	
			fillRect(x, y-2f, 193f-x, .5f); //underline it AGAIN, for first line!
			fillRect(titleX, y-2f, X2-titleX, .5f); //underline it
			y = 367f;
			fillRect(x, y, 193f-x, .5f); //underline it AGAIN, for second line!
			fillRect(titleX, y, X2-titleX, .5f); //underline it
		}
		
		y = (_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? 392f : 346f);
		// ICD-10 forms draw no label here, but the two underlines are still drawn.
		if (version == 0){
			drawString("Axis II (code and title):", INDENT, y); //Axis II, FIRST LINE
		}
		fillRect(x, y-2f, 193f-x, .5f); //underline it AGAIN, for first line!
		fillRect(titleX, y-2f, X2-titleX, .5f); //underline it
		y -=23f;
		fillRect(x, y-2f, 193f-x, .5f); //underline it AGAIN, for second line
		fillRect(titleX, y-2f, X2-titleX, .5f); //underline it
		
		y -= 23f; //blank line
		if (version == 0){
			drawString("Axis III:", INDENT, y); //Axis III label
		} else if (version == 1) {
			drawString("Medical:", INDENT, y);
		}

		// The 34-point drop leaves space for the Axis III text area drawn over this gap.
		y -= 34f; //or DoubleSpaceAgain!
		if (version == 0) {
			drawString("Axis IV: Problems related to:", INDENT, y); //Axis IV
		} else if (version == 1) {
			drawString("Psychosocial Stressors:", INDENT, y);
		}
		
		// Each short 15-point rule is a blank for a check mark before the label that follows it.
		fillRect(162f, y-2f, 15f, .5f); //underline it
		drawString("Primary support group", 177f, y);
		fillRect(285f, y-2f, 15f, .5f); //underline it
		drawString("Social Relations", 300f, y);
		fillRect(373f, y-2f, 15f, .5f); //underline it
		drawString("Education", 388f, y);
		fillRect(433f, y-2f, 15f, .5f); //underline it
		drawString("Housing", 448f, y);
		fillRect(487f, y-2f, 15f, .5f); //underline it
		drawString("Economic", 502f, y);
		y -= 12f; //single space again!
		
		fillRect(78f, y-2f, 15f, .5f); //underline it
		drawString("Occupation", 93f, y);
		fillRect(146f, y-2f, 15f, .5f); //underline it
		drawString("Access to health care services", 161f, y);
		fillRect(297f, y-2f, 15f, .5f); //underline it
		drawString("Interaction with legal system/crime", 312f, y);
		fillRect(472f, y-2f, 15f, .5f); //underline it
		drawString("Other", 487f, y);
		
		y -= 11f; //single space ONCE AGAIN!
		if (version == 0) {
			x = drawStringX("Axis V: Current GAF:", INDENT, y);
		} else if (version == 1) {
			x = drawStringX("GAF: Current Level:", INDENT, y);
		}		
		fillRect(x, y-2f, 36f, .5f); //underline it!

		y -=23f; //blank line before this one...
		setFont(UCASE);
		drawString("HISTORICAL INFORMATION", INDENT, y);
		
		setFont(COMMON);
		drawString("(relevant to current diagnosis and treatment):", 182f, y);
		setFont(COMMON);
		// Closing rule near the bottom of the page, drawn for every revision and version.
		fillRect(INDENT, 64f, 538f, 1f);		    	
    }
 
    @Override
    public void printForeground()
    {
    	float y;
    	
    	setFont(FILL);

    	//Admin block...
    	y = 736f;
    	// Must match the header choice made in printBackground so values land on the right blanks.
    	if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId() &&
    			_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId())
    	{
    		drawString(DateUtils.formatJodaLocalDate(_pa.getCompleted()), 453f, y);
    	}
    	else
    	{
    		// With no basic info, both emergency fields stay blank.
    		if (_pa.getBasic1() != null)
    		{
    			drawString(_pa.getBasic1().getEmergName() , 129f, y);
    			drawString(_pa.getBasic1().getEmergNumber(), 318f, y);
    		}
    	}
    	
    	//Client block...
    	y = 714f;
    	drawString(getPatientName(), 96f, y);

    	//DOB block...
    	y = 656f;
    	drawString(DateUtils.formatJodaLocalDate(_pa.getDoB()), 99f, y);
    	
    	// Age is taken as of the completion date, or as of today when no completion date is set.
    	LocalDate refDate = _pa.getCompleted();
    	if (refDate == null) refDate = new LocalDate(); 
    	drawString((DateUtils.calcAge(_pa.getDoB(), refDate) + ""), 184f, y);
    	drawString(_pa.getGender().toString(), 234f, y);
    	
    	//Levels block...
    	y = 585f;
    	// Several level ids share one box: for example both 2 and 26 tick the box at x=112, and 4,
    	// 16, 28 or 32 tick the one at x=172. Ids matched by no line leave every box blank.
    	if (_pa.getPALevel().getId() == 1 || _pa.getPALevel().getId() == 25) {checkMark( 83f, y);}
    	if (_pa.getPALevel().getId() == 2 || _pa.getPALevel().getId() == 26) {checkMark(112f, y);}
    	if (_pa.getPALevel().getId() == 3 || _pa.getPALevel().getId() == 27) {checkMark(141f, y);}
    	if (_pa.getPALevel().getId() == 4 || _pa.getPALevel().getId() == 16 || _pa.getPALevel().getId() == 28 || _pa.getPALevel().getId() == 32) {checkMark(172f, y);}
    	if (_pa.getPALevel().getId() == 5 || _pa.getPALevel().getId() == 29) {checkMark(301f, y);}
    	if (_pa.getPALevel().getId() == 7) {checkMark(203f, y);}
    	if (_pa.getPALevel().getId() == 9) {checkMark(379f, y);}
    	if (_pa.getPALevel().getId() == 6) {checkMark(439f, y);}
    	
    	//Admit Date block...
    	y = 566f;
    	drawString(DateUtils.formatJodaLocalDate(_pa.getAdmitDate()), 239f, y);
    	
    	//Axes block...
    	Diagnosis diag = _pa.getDiagnosis();

    	// Each value is drawn 2 points above its underline (461 over 459, 439 over 437, 415 over
    	// 413).
    	drawCode(diag.getCode1PA(), diag.getDesc1PA(), 461f); //Axis I PRINCIPAL LINE A 
    	drawCode(diag.getCode1PB(), diag.getDesc1PB(), 439f); //Axis I PRINCIPAL LINE B 
    	drawCode(diag.getCode1PC(), diag.getDesc1PC(), 415f); //Axis I PRINCIPAL LINE C 
   	
    	//Second line axis I...
    	if (_pa.getPARevision() == PriorAuth.PARevision.INITIAL)
    	{
        	drawCode(diag.getCode1SA(), diag.getDesc1SA(), 392f); //Axis I SECOND LINE A 
        	drawCode(diag.getCode1SB(), diag.getDesc1SB(), 369f); //Axis I SECOND LINE B 
    		y = 346f;
    	}
    	else
    	{
    		y = 392f;
    	}
    	// The two Axis II lines sit 23 points apart, the same spacing printBackground uses for
    	// their underlines.
    	drawCode(diag.getCode2A(), diag.getDesc2A(), y); //Axis II LINE 1
    	drawCode(diag.getCode2B(), diag.getDesc2B(), y-23f); //Axis II LINE 2

    	//Axis III text...
    	_axisIII.draw(_g);

    	// The Axis IV marks are placed by a fixed 80-point drop from the first Axis II line, so
    	// they move with the 46-point revision shift.
    	y -=80f;
		Diagnosis.AxisIVItem[] items = _pa.getDiagnosis().getAxisIV();
		// The array is indexed by each enum's id; any impairment other than NONE ticks that item's
		// box.
		if (items[Diagnosis.AxisIV.PRISUP.getId()].getValue() != Problem.Impairment.NONE) {checkMark(169f, y);}	
		if (items[Diagnosis.AxisIV.SOCIAL.getId()].getValue() != Problem.Impairment.NONE) {checkMark(292f, y);}	
		if (items[Diagnosis.AxisIV.EDU.getId()   ].getValue() != Problem.Impairment.NONE) {checkMark(377f, y);}	
		if (items[Diagnosis.AxisIV.LIVSIT.getId()].getValue() != Problem.Impairment.NONE) {checkMark(437f, y);}	
		if (items[Diagnosis.AxisIV.ECON.getId()  ].getValue() != Problem.Impairment.NONE) {checkMark(490f, y);}	
		y -=11f;
		if (items[Diagnosis.AxisIV.WORK.getId()  ].getValue() != Problem.Impairment.NONE) {checkMark( 83f, y);}	
		if (items[Diagnosis.AxisIV.HCARE.getId() ].getValue() != Problem.Impairment.NONE) {checkMark(152f, y);}	
		if (items[Diagnosis.AxisIV.LEGAL.getId() ].getValue() != Problem.Impairment.NONE) {checkMark(303f, y);}	
		// Only the Other item also writes the free-text description next to its box.
		if (items[Diagnosis.AxisIV.OTHER.getId() ].getValue() != Problem.Impairment.NONE) 
		{
			checkMark(479f, y);
			drawString(_pa.getDiagnosis().getDesc4(), 502f, y);
		}
		
    	//Axis V text...
		y -=12f;
		int gaf = _pa.getDiagnosis().getGAF();
		// A GAF of zero or below prints "UK" instead of the number; for example 0 gives "UK", 55
		// gives "55".
		drawString((gaf > 0 ? gaf + "" : "UK"), 131f, y);
		
		//History text...
		_diagHistory.draw(_g);
    }
    
	/**
	 * Returns the code's label alone when desc is empty, or label + ": " + desc otherwise. desc
	 * must be non-null because its length is read.
	 */
	private static String makeDesc(DiagCode dc, String desc)
	{
		StringBuffer bfr = new StringBuffer(dc.getLabel());
		if (desc.length() > 0) bfr.append(": ").append(desc);
		return bfr.toString();
	}

	/**
	 * A null code leaves both columns blank on that line; otherwise the code goes at x=158 and the
	 * label and description at x=223.
	 */
	private void drawCode(DiagCode dc, String desc, float y)
	{
		if (dc == null) return;
		
    	drawString(dc.getCode(), 158f, y);
    	drawString(makeDesc(dc, desc), 223f, y);
	}
}
