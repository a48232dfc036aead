package dvns.milan.reports;

import dvns.data.Gender;
import dvns.gui.MsgDlg;
import dvns.milan.data.ACL;
import dvns.milan.data.Address;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ServiceLocation;
import dvns.milan.data.ServiceLocationPayorSet;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TherapistPayorSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;

public class PrintClaim implements Pageable, Printable {
	
	/**
	 * Guards lazy loading of the two shared backgrounds, so concurrent print jobs build each SVG
	 * at most once and all reuse the same node.
	 */
	private static final ReentrantLock _BACKGROUNDLOCK = new ReentrantLock();
	/**
	 * Stays null until its load method succeeds; if loading fails it stays null and print() throws
	 * at primitivePaint, which lands in the error page.
	 */
	private static GraphicsNode _BKGRND_RED   = null;
	private static GraphicsNode _BKGRND_BLACK = null;

	private MilanIO _io;
	private String _background;
	private ServiceIO _sio;
	private Session _session;
	private List<Claim> _claims;
	/**
	 * Static, so every instance shares the format of the most recently constructed PrintClaim;
	 * getPageFormat and the error page both read it.
	 */
	private static PageFormat _pf;

	// Create a 9 point Hevetica font
	private static final Font _nFont = new Font("Helvetica", Font.PLAIN, 9);
	
	// Create a formatter to format doubles to 2 decimals places
	private DecimalFormat _df = new DecimalFormat("#0.00");
	
	// Create DateTimeFormatters to extract month, day and year for printing in the appropriate fields
	DateTimeFormatter _mm = DateTimeFormat.forPattern("MM");
	DateTimeFormatter _dd = DateTimeFormat.forPattern("dd");
	DateTimeFormatter _yy = DateTimeFormat.forPattern("yy");
	DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
	
	public boolean getDebug() {
		return false;
	}
	
	/**
	 * Creates a PrintClaim object with a valid list of Claims
	 * 
	 * @param session
	 * @param io
	 * @param sio
	 * @param background The color of background claim (can be "RED" or "BLACK")
	 * @param claims (claims to be printed)
	 */
	public PrintClaim(Session session, MilanIO io, ServiceIO sio , String background, List<Claim> claims) {
		_session = session;
		_io = io;
		_sio = sio;
		_background = background;
		_pf = new PageFormat();
		_pf.setOrientation(PageFormat.PORTRAIT);
		Paper p = new Paper();
		// 8 point margins on each side of the default paper, so the imageable area is the paper
		// size minus 16 in each direction.
		p.setImageableArea(8, 8, p.getWidth() - 16, p.getHeight() - 16);
		_pf.setPaper(p);
		_claims = claims;
	}
	
	@Override
	public int getNumberOfPages() {
		return _claims.size();
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) {
		return _pf;
	}

	@Override
	public Printable getPrintable(int pageIndex) {
		return this;
	}
	
	public static void loadBlackBackground() {
		PrintClaim._BACKGROUNDLOCK.lock();
		try {
			if ((PrintClaim._BKGRND_BLACK != null)) {
				return;
			}
			String claim = "dvns/milan/cms1500-02-12-black.svg";
			CompositeGraphicsNode cgn;
			GVTBuilder builder = new GVTBuilder();
			UserAgentAdapter ua = new UserAgentAdapter();
			DocumentLoader dl   = new DocumentLoader(ua);
			// getResource returns null when the SVG is not on the classpath, so toString throws;
			// the exception is reported in a dialog and the node stays unset.
			Document d = dl.loadDocument(PrintClaim.class.getClassLoader().getResource(claim).toString());
			BridgeContext bc = new BridgeContext(ua);
			cgn = (CompositeGraphicsNode) builder.build(bc,d);
			// Only the first child of the built tree is kept and painted as the form image.
			PrintClaim._BKGRND_BLACK = (GraphicsNode) cgn.getChildren().get(0);
		} catch (Exception e) {
			MsgDlg.showException(null, e, "Unable to obtain claim background image");
		} finally {
			PrintClaim._BACKGROUNDLOCK.unlock();
		}
	}
	
	public static void loadRedBackground() {
		PrintClaim._BACKGROUNDLOCK.lock();
		try {
			if ((PrintClaim._BKGRND_RED != null)) {
				return;
			}
			String claim = "dvns/milan/cms1500-02-12-red.svg";
			CompositeGraphicsNode cgn;
			GVTBuilder builder = new GVTBuilder();
			UserAgentAdapter ua = new UserAgentAdapter();
			DocumentLoader dl   = new DocumentLoader(ua);
			Document d = dl.loadDocument(PrintClaim.class.getClassLoader().getResource(claim).toString());
			BridgeContext bc = new BridgeContext(ua);
			cgn = (CompositeGraphicsNode) builder.build(bc,d);
			PrintClaim._BKGRND_RED = (GraphicsNode) cgn.getChildren().get(0);
		} catch (Exception e) {
			MsgDlg.showException(null, e, "Unable to obtain claim background image");
		} finally {
			PrintClaim._BACKGROUNDLOCK.unlock();
		}
	}
	
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		if (pageIndex >= _claims.size()) {
			return Printable.NO_SUCH_PAGE;
		}
		try {
			// Any value other than "RED" or "BLACK" prints the data with no form image, as for
			// pre-printed forms. A null background throws here and is drawn as the error page.
			if (_background.equals("RED")) {
				loadRedBackground();
				PrintClaim._BKGRND_RED.primitivePaint(g2);
			}
			else if (_background.equals("BLACK")) {
				loadBlackBackground();
				PrintClaim._BKGRND_BLACK.primitivePaint(g2);
			}
			drawClaim(g2, _claims.get(pageIndex));
		} catch (Exception e) {
			g2.setColor(Color.white);
			g2.fill(new Rectangle2D.Double(0, 0, _pf.getWidth(), _pf.getHeight()));
			g2.setColor(Color.black);
			int y = 72;
			g2.setFont(new Font("Helvetica", Font.PLAIN, 14));
			g2.drawString(e.toString(), 36, y);
			y = y + 18;
			g2.setFont(_nFont);
			for (StackTraceElement ste : e.getStackTrace()) {
				g2.drawString(ste.toString(), 36, y);
				y = y +8;
			}
		}
		return Printable.PAGE_EXISTS;
	}

	private void drawPatientAddress(Graphics2D g2, Address addr) {
		drawText(g2, addr.getAddr1(), 30, 162);
		drawText(g2, addr.getCity(), 30, 185);
		drawText(g2, addr.getState().getCode(), 208, 185);
		drawText(g2, addr.getZip(), 30, 210);
		drawPhone(g2, addr.getPhone(),132,210);
	}

	private void drawInsuredsAddress(Graphics2D g2, ClaimInfo claim) {
		drawText(g2, claim.getInsAddr(), 375, 162);
		drawText(g2, claim.getInsCity(), 375, 185);
		drawText(g2, claim.getInsState(), 550, 185);
		drawText(g2, claim.getInsZip(), 375, 210);
		drawPhone(g2, claim.getInsPhone(),480,205);
	}

	/**
	 * Returns the rendered width of s in the given font, or 0 without a Graphics2D. The caller's
	 * font is restored afterwards; the right-aligned money and unit columns use this width.
	 */
	private static float calcWidth(Graphics2D g2, Font font, String s) {
		float rc = 0;
		if (g2 != null) {
			Font temp = g2.getFont();
			g2.setFont(font);
			Rectangle2D bounds = g2.getFontMetrics().getStringBounds(s,g2);
			g2.setFont(temp);
			rc = (float) bounds.getWidth();	
		}
		return rc;
	}

	/**
	 * Draws text at the baseline point in black, or in red when debug is on, then restores the
	 * previous colour. A null text makes drawString throw and produces the error page.
	 */
	private void drawText(Graphics2D g2, String text, int xloco, int yloco) {
		Color anchor = g2.getColor();
		if (getDebug()) {
			g2.setColor(Color.RED);
		} else {
			g2.setColor(Color.BLACK);
		}
		g2.drawString(text, xloco, yloco);
		g2.setColor(anchor);
	}

	/**
	 * Keeps only digits and cuts them to the first 10. For example "(405) 555-1234 x9" becomes
	 * "405   555-1234"; with 7 to 9 digits the first three go after six spaces of padding, then a
	 * dash, then the rest, and fewer than 7 are printed padded but unformatted.
	 */
	private void drawPhone(Graphics2D g2, String text, int xloco, int yloco) {
		Color anchor = g2.getColor();
		if (getDebug()) {
			g2.setColor(Color.RED);
		} else {
			g2.setColor(Color.BLACK);
		}

		String phone = text.replaceAll("\\D", "");
		
		// Eliminate any extraneous digits
		if (phone.length() > 10) {
			phone = phone.substring(0,10);
		}
		
		// If there are 10 digits, format the phone correctly, otherwise just drop the digits in the appropriate sub field
		if (phone.length() == 10) {
			g2.drawString(phone.substring(0,3)+"   "+phone.substring(3,6)+"-"+phone.substring(6), xloco, yloco);
		} else {
			if (phone.length() >= 7) {
				g2.drawString("      "+phone.substring(0,3)+"-"+phone.substring(3), xloco, yloco);
			} else {
				g2.drawString("      "+phone,xloco,yloco);
			}
		}

		g2.setColor(anchor);
	}

	public void drawClaim(Graphics2D g2, Claim claim) throws Exception {
		// Change font size small enough to write in all the boxes
		g2.setFont(_nFont);

		// Get a ClaimInfo object to get all of the data to be printed
		ClaimInfo ci = new ClaimInfo(claim);
		
		// Get a FacilityPayorSet for the claim
		FacilityPayorSet fps = _session.getFacilityPayorSet(claim.getFacility(), claim.getCurrPayor(), claim.getStart(), claim.getFPS());
	
		// Based on the data in the claim object, start placing data in the proper fields on the claim
		
		// Box 2 Patient's Name
		drawText(g2, ci.getPatientName()        , 30, 137);

		// Box 1 Insurance Type Checkboxes
		if (ci.getMedicareNum()) {
			drawText(g2, "X"                        , 24,112);
		}

		if (ci.getMedicaidNum()) {
			drawText(g2, "X"                        , 72,112);
		}

		if (ci.getSponsorsSSN()) {
			drawText(g2, "X"                        , 123,112);
		}
		
		if (ci.getVAFileNum()) {
			drawText(g2, "X"                        , 187,112);
		}
		
		if (ci.getGroupHealthSSN()) {
			drawText(g2, "X"                        , 236,112);
		}

		if (ci.getFECABlkLungSSN()) {
			drawText(g2, "X"                        , 293,112);
		}
		
		if (ci.getOtherID()) {
			drawText(g2, "X"                        , 336,112);
		}
		
		// Box 1a Insured's ID Number
		drawText(g2, ci.getInsuredsIDNum()      , 375, 114);

		// Box 3 Patient's Birth Date (MM DD YY)
		drawText(g2, _mm.print(ci.getPatientBirthDate())  , 240, 136);
		drawText(g2, _dd.print(ci.getPatientBirthDate())  , 260, 136);
		drawText(g2, _yy.print(ci.getPatientBirthDate())  , 280, 136);

		// Box 3 Patient's Sex Checkboxes
		if (ci.getPatientSexMale()) {
			drawText(g2, "X"                        , 315, 136);
		}

		if (ci.getPatientSexFemale()) {
			drawText(g2, "X"                        , 351, 136);
		}

		// Box 4 Insured's Name
		drawText(g2, ci.getInsuredsName()       , 375, 137);

		// Box 6 Patient Relationship to Insured Checkboxes
		if (ci.getPRelationSelf()) {
			drawText(g2, "X"                        , 250,160);
		}
		
		if (ci.getPRelationSpouse()) {
			drawText(g2, "X"                        , 286,160);
		}

		if (ci.getPRelationChild()) {
			drawText(g2, "X"                        , 315,160);
		}
		
		if (ci.getPRelationOther()) {
			drawText(g2, "X"                        , 351,160);
		}
		
		// Box 10 Is patient's condition related to
		drawText(g2, ci.getPCondRelTo(), 235, 230);
		
		// Box 11 Insured's Policy Group Number
		drawText(g2, ci.getInsPolicy(), 375, 233);
		
		// Box 11a Insured's Date of Birth MM DD YY
		if (ci.getInsuredBirthDate() != null) {
			drawText(g2, _mm.print(ci.getInsuredBirthDate()), 400, 260);
			drawText(g2, _dd.print(ci.getInsuredBirthDate()), 418, 260);
			drawText(g2, _yy.print(ci.getInsuredBirthDate()), 437, 260);
		}

		// Box 11a Insured's Sex Checkboxes
		if (ci.getInsuredSexMale()) {
			drawText(g2, "X"                        , 500,256);
		}

		if (ci.getInsuredSexFemale()) {
			drawText(g2, "X"                        , 550,256);
		}

		// Insured's Employer Name
		drawText(g2, ci.getInsEmpName(), 387, 282);
		
		// Box 11c Insurance Plan Name
		drawText(g2, ci.getInsPlanName(), 380, 306);
		
		// Box 11d Is there another Health Benefit Plan?
		if (ci.getAnotherPlanYes()) {
			drawText(g2, "X"                        , 386,329);
		}

		if (ci.getAnotherPlanNo()) {
			drawText(g2, "X"                        , 422,329);
		}
		
		// Box 9 Other Insured's Name
		drawText(g2, ci.getOthInsName(), 30, 233);
		
		// Box 9a Other Insured's Policy or Group Number
		drawText(g2, ci.getOthInsPolicy(), 30, 260);
		
		// Box 9d Other Plan Name
		drawText(g2, ci.getOthInsPlanName(), 30, 331);
		
		// Box 10a Is patients condition related to employment
		if (ci.getEmploymentYes()) {
			drawText(g2, "X"                        , 266,257);
		}

		if (ci.getEmploymentNo()) {
			drawText(g2, "X"                        , 308,257);
		}

		// Box 10b Is patients condition related to Auto Accident
		if (ci.getAutoAccidentYes()) {
			drawText(g2, "X"                        , 266,281);
		}

		if (ci.getAutoAccidentNo()) {
			drawText(g2, "X"                        , 308,281);
		}
		
		// Box 10b Auto Accident State, or Province Code
		drawText(g2, ci.getAutoAccidentState(), 336,281);

		// Box 10c Is patients condition related to another accident
		if (ci.getOtherAccidentYes()) {
			drawText(g2, "X"                        , 265,304);
		}

		if (ci.getOtherAccidentNo()) {
			drawText(g2, "X"                        , 307,304);
		}
		
		// Box 12 Patient's or Authorized Person signature and date
		drawText(g2, ci.getPatientSig(), 65,375);
		
		// Box 13 Insured's or Authorized Person signature and date
		drawText(g2, ci.getInsuredSig(), 415,375);
		
		// Admit
		drawText(g2, _mm.print(claim.getPatient().getAdmitted()), 32, 401);
		drawText(g2, _dd.print(claim.getPatient().getAdmitted()), 52, 401);
		drawText(g2, _yy.print(claim.getPatient().getAdmitted()), 72, 401);
		// Printed literally beside the admission date; the value is kept as written.
		drawText(g2, "431", 130, 401);
		
		// Box 17 Reffering Physician Or other Source
		if (!ci.getRefPhysName().isEmpty()) {
			drawText(g2, "DN"	     			, 24, 426);
		}

		drawText(g2, ci.getRefPhysName() , 44, 426);

		drawText(g2, ci.getRefPhysA(), 248, 414);

		drawText(g2, ci.getRefPhysB()    , 248, 426);
		
		// Box 21 Diagnosis or Nature of Illness or Injury Relate A-L to Service Line Columns below (24E)
		// ICD-9 for claims starting before the October 2015 cutover, otherwise ICD-10
		LocalDate cutDate = new LocalDate(2015,10,1);
		LocalDate first   = new LocalDate(1900,01,01);
		String diagCodeType = "10";
		// Claims that start between 1900-01-01 and the 2015-10-01 cutover get indicator "9", all
		// others "10"; whether the end dates are inclusive depends on DateUtils.between.
		if (DateUtils.between(ci.getStart(), first, cutDate)) {
			diagCodeType = "9";
		}
		drawText(g2, diagCodeType	,316, 464);
		drawText(g2, ci.getDiag1()	,43,      474);
		drawText(g2, ci.getDiag2()	,132,      474);
		drawText(g2, ci.getDiag3()	,229,      474);
		drawText(g2, ci.getDiag4()	,319,      474);
		
		// Box 25 Federal Tax ID Number
		drawText(g2, ci.getFedTaxIDNum(), 31, 690);

		// Box 25 Federal Tax ID Number SSN or EIN
		if (ci.getFedTaxSSN()) {
			drawText(g2, "X", 138, 689);
		}

		if (ci.getFedTaxEIN()) {
			drawText(g2, "X", 153, 689);
		}

		// Box 26 Patient's Account Number
		drawText(g2, ci.getPatientAccountNum(), 180, 690);

		// Box 27 Accept Assignment
		if (ci.getAcceptAssignYes()) {
			drawText(g2, "X", 288, 689);
		}

		if (ci.getAccentAssignNo()) {
			drawText(g2, "X", 323, 689);
		}
		
		// Box 28 Total Charge
		drawText(g2, ci.getTotalChargeA(),428 - (int) calcWidth(g2, _nFont, ci.getTotalChargeA()), 690);
		drawText(g2, ci.getTotalChargeB(), 433, 690);

		// Box 29 Amount Paid
		drawText(g2, ci.getAmountPaidA(),490, 690);
		drawText(g2, ci.getAmountPaidB(),501, 690);

		// Box 32 Service Facility Location Information
		switch ( claim.getCurrPayor().getId() )  {	
		case 101 :
		case 164 :
		case 176 :
		// For these payors the patient's service location is printed only when its type id equals
		// the POS of the last claim item; otherwise the break inside each branch ends the case,
		// and an empty name with matching type falls through to the facility block.
		case 182 : if ((!ci.getSLName().isEmpty()) && (ci.getSLType() == ci.getPOS())) {
						drawText(g2, ci.getSLName(), 180, 712);
						drawText(g2, ci.getSLAddress1(), 180, 723);
						drawText(g2, ci.getSLAddress2(), 180, 734);
						drawText(g2, ci.getSLNPI(),  187, 750);
						break;
				  }
				  if (ci.getSLType() != ci.getPOS()) {
					    // The appointment is not at the service location
						drawText(g2, ci.getSvcProvAddressA(), 180, 712);
						drawText(g2, ci.getSvcProvAddressB(), 180, 723);
						drawText(g2, ci.getSvcProvAddressC(), 180, 734);
						drawText(g2, ci.getSvcProvA(), 187, 750);
						drawText(g2, ci.getSvcProvB(), 287, 750);
						break;
				  }
				  // Otherwise fall through and print the facility
		default :   drawText(g2, ci.getSvcProvAddressA(), 180, 712);
 		            drawText(g2, ci.getSvcProvAddressB(), 180, 723);
		            drawText(g2, ci.getSvcProvAddressC(), 180, 734);
		            drawText(g2, ci.getSvcProvA(), 187, 750);
		            drawText(g2, ci.getSvcProvB(), 287, 750);
		                break;
		}
		
		
		// Box 33 Billing Provider Info & Ph #
		drawPhone(g2, ci.getBillProvPhone(), 487, 703);

		// Box 33a.-b.
		drawText(g2, ci.getBillProvAddressA(), 375, 712);
		drawText(g2, ci.getBillProvAddressB(), 375, 723);
		drawText(g2, ci.getBillProvAddressC(), 375, 734);
		drawText(g2, ci.getBillProvA(), 382, 750);
		drawText(g2, ci.getBillProvB(), 462, 750);

		// Box 31 signature, unless the facility payor set asks for it to be left blank
		if (fps.getFlag(FacilityPayorSet.Flags.HCFA_31_BLANK.getId()) == false) {
			drawText(g2, "Signature On File", 30, 732);
			drawText(g2, "See Box 19", 30, 743);
		}
		// Box 24 Service lines, one row per claim item
		int y = 546; // First line position in the claim itself
		List<Therapist> therapists = new ArrayList<Therapist>();
		// Each row is 24 points below the previous one starting at 546, so the limit of six items
		// from ClaimInfo keeps the rows inside box 24.
		for (ClaimItemInfo claimItem : ci.getItems()) {
			
			for (Therapist therapist: claimItem.getTherapists()) {
				// Collects distinct therapists across all rows in first-seen order; list index 0
				// is never printed below, only indexes 1 to 3.
				if (therapists.indexOf(therapist) < 0) {
					// This is a new therapist that hasn't entered yet
					therapists.add(therapist);
				}
			}
			// From Date
			drawText(g2, _mm.print(claimItem.getFromDate()), 26, y);
			drawText(g2, _dd.print(claimItem.getFromDate()), 46, y);
			drawText(g2, _yy.print(claimItem.getFromDate()), 66, y);
			// To Date
			drawText(g2, _mm.print(claimItem.getToDate()), 90, y);
			drawText(g2, _dd.print(claimItem.getToDate()), 111, y);
			drawText(g2, _yy.print(claimItem.getToDate()), 131, y);
			// Place of Service
			drawText(g2, claimItem.getPlaceOfService(), 151, y);
			// EMG
			drawText(g2, claimItem.getEMG(), 173, y);
			// Procedure Code
			drawText(g2, claimItem.getProcCode(), 201, y);
			// Procedure Modifier A
			drawText(g2, claimItem.getProcModA(), 249, y);
			// Procedure Modifier B
			drawText(g2, claimItem.getProcModB(), 271,y);
			// Procedure Modifier C
			drawText(g2, claimItem.getProcModC(), 293,y);
			// Procedure Modifier D
			drawText(g2, claimItem.getProcModD(), 315,y);
			// Diag Pointer
			drawText(g2, claimItem.getDiagNum(),  345,y);
			// Charges A
			drawText(g2, claimItem.getChargesA(),412-(int) calcWidth(g2, _nFont, claimItem.getChargesA()),y);
			// Charges B
			drawText(g2, claimItem.getChargesB(),418,y);
			// Days or Units
			drawText(g2, claimItem.getDaysOrUnits(), 459 -(int) calcWidth(g2, _nFont, claimItem.getDaysOrUnits()),y);
			// EPSDT Family Plan
			drawText(g2, claimItem.getEPSDTFamilyPlan(), 462,y);
			// Rendering Prov Id Modifier
			drawText(g2, claimItem.getRenProvAMod(), 482, y-12);
			// Rendering Prov Id A
			drawText(g2, claimItem.getRenProvA(), 520, y-12);
			// Rendering Prov Id B
			drawText(g2, claimItem.getRenProvB(), 520, y);
			// Rendering Prov Id C
			if (claimItem == ci.getItems().get(0)) {
				drawText(g2, "ZZ - "+ claimItem.getRenProvC(), 28, 450);
			}
			
			// Next claim item
			y = y + 24;
		}
		// Second therapist
		if (therapists.size() > 0) {
			if (therapists.size() > 1) {
				drawText(g2, therapists.get(1).getSignature(_session, ci.getStart()), 195,  439);
			}
		}
		// Third therapist
		if (therapists.size() > 2) {
			drawText(g2, therapists.get(2).getSignature(_session, ci.getStart()), 195,  451);
		}
		
		// Fourth therapist
		if (therapists.size() > 3) {
			drawText(g2, therapists.get(3).getSignature(_session, ci.getStart()), 28,  439);
		}
		
		// Box 23 Prior Authorization 
		List<Address> addresses;
		Address addr = null;
		String numbers = "";
		// Needed for the prior authorization and chart PA lookups below; a null chart is only
		// logged, and either lookup will then throw.
		Chart chart = _session.getChart(_io, claim.getPatient(), true);
		if (chart == null) {
			System.out.println("Null chart!!!!");
			System.out.println(claim.getPatient());
			System.out.println(claim.getPatient().getId());
		}
		if (claim.getPriorAuth() > 0) {
			PriorAuth pa = chart.getPriorAuth(claim.getPriorAuth());
			addr = pa.getResidence().getAddress();
			HashMap<String,String> values = new HashMap<String,String>();
			for (Authorization auth: pa.getAuths()) {
				// For the Prior Authorization Number field
				if (auth.getStatus() == Authorization.AuthStatus.APPROVED) {
					// Payors are compared by identity, so only the same Payor instance counts.
					if (   (claim.getCurrPayor() == auth.getPayor())
						&& DateUtils.between(claim.getStart(), auth.getEffective(), auth.getExpires()) 
					   ) {
						// This authID is applicable for this claim
						values.put(auth.getPANumber(), auth.getPANumber());
					}
				}
			}
			if (values.values().size() == 1) {
				numbers = (String) values.values().toArray()[0];
			} else {
				for (String v : values.values()) {
					numbers = v + " "+ numbers;
				}
			}
		} else {
			addresses = _session.getPatientAddresses(claim.getPatient().getId());
			if (addresses != null) {
				if (addresses.size() > 0) {
					// With no prior authorization, the last of the patient's addresses is used; if
					// none are found addr stays null and drawPatientAddress throws.
					addr = addresses.get(addresses.size() -1);
				}
			}
		}
		// If no PA number from above, look in the chart
		if (numbers.length() == 0) {
			HashMap<String,String> values = new HashMap<String,String>();
			for (ClaimItem citem: claim.getItems()) {
				if (claim.getCurrPayor() == citem.getPayor()) {
					// The result of this lookup is discarded; the PA number comes only from the
					// chart.
					_session.getFacilityPayorSet(claim.getFacility(),
							citem.getPayor(), citem.getItemDate(), claim.getFPS());
					{
						// A null result is stored too, and when it is the only value, numbers
						// becomes null, which fails in drawText.
						String r = chart.getPANumber(citem.getPayor(), citem.getItemDate(), citem.getCode());
						values.put(r, r);
					}
				}
			}
			if (values.values().size() == 1) {
				numbers = (String) values.values().toArray()[0];
			} else {
				for (String v : values.values()) {
					numbers = v + " "+ numbers;
				}
			}
		}
		
		drawText(g2, numbers , 375, 498);
		
		// Box 5 Patient's Address
		drawPatientAddress(g2, addr);
		
		// Box 7 Insured's Address
		drawInsuredsAddress(g2, ci);
		
		// Admission date again in the second date field
		drawText(g2, _mm.print(claim.getPatient().getAdmitted()), 284, 401);
		drawText(g2, _dd.print(claim.getPatient().getAdmitted()), 304, 401);
		drawText(g2, _yy.print(claim.getPatient().getAdmitted()), 324, 401);
		drawText(g2, "444", 235, 401);
		
	}

	/**
	 * The ClaimInfo class wraps a Claim object and uses it to fill out a CMS-1500 Health Insurance claim form
	 */
	public class ClaimInfo {
		private Claim _claim;
		private Facility _billFac;
		private PatientPayorSet _pps;
		private FacilityPayorSet _fps;
		private FacilityPayorSet _bfps;
		private List<ServiceLocation> _sl;
		private List<ClaimItemInfo> _items;
		private List<ACL> _slist;

		public ClaimInfo(Claim claim) throws Exception {
			
			// Save the claim object in this ClaimInfo object
			_claim = claim;
			
			// Create a container to hold the data from each ClaimItem for this payor
			_items = new ArrayList<ClaimItemInfo>();
			for(ClaimItem ci: claim.getItems()) {
				// Only items of this claim sequence for the current payor become service lines
				if ((claim.getClaimSeq() ==  ci.getClaimSeq()) &&(claim.getCurrPayor() == ci.getPayor())) {
					_items.add(new ClaimItemInfo(ci));
				}
			}

			// Before trying to extract a PatientPayorSet and a FacilityPayorSet, check for null values
			Session session = PrintClaim.this._session;
			_pps = session.getPatientPayorSet(claim.getPatient(),claim.getCurrPayor(), claim.getStart(), claim.getPPS());
			_fps = session.getFacilityPayorSet(claim.getFacility(), claim.getCurrPayor(), claim.getStart(), claim.getFPS());
			if (_fps == null) {
				throw new Exception("Claim has invalid facility payor information");
			}
			if (_pps == null) {
				throw new Exception("Claim has invalid patient payor information");
			}
			// Box 24 has six printable lines, so 0 items or more than 6 are rejected before
			// anything is drawn.
			if (_items.size() == 0) {
				throw new Exception("Claim has no items to print for payor");
			} else if (_items.size() > 6) {
				throw new Exception("Claim has too many items to print");
			} else if (_claim.getDiagCode() == null) {
				throw new Exception("Claim has invalid diagnosis information");
			}
			
			// Load the BilFac areas
			_billFac = session.getFacility(_fps.getBillFacility());
			// Billing-facility payor set with set id 0; when none is found, the service facility's
			// set is used instead.
			_bfps = session.getFacilityPayorSet(_billFac, claim.getCurrPayor(), claim.getStart(), 0);
			if (_bfps == null) {
				_bfps = _fps;
			}
			
			// Get the Service Locations connected with the Patient for the claim start date
			_sl = PrintClaim.this._session.getPatientServiceLocations(claim.getPatient().getId(), claim.getStart());
			
			// The loop only calls getServiceLocation and ignores the results.
			_slist = PrintClaim.this._session.getServiceLocationPat();
			for (ACL sl: _slist) {
				int flag = sl.getItemA();
				PrintClaim.this._session.getServiceLocation(flag);
			}	
		}
		
		public LocalDate getStart() {
			return _claim.getStart();
		}

		public List<ClaimItemInfo> getItems() {
			return _items;
		}
		
		public String getPatientName() {
			return _claim.getPatient()+"";
		}

		public String getDiag1() {
			DiagCode dc = _claim.getDiagCode();
			if (dc == null) {
				return "";
			}
			return dc.getCode();
		}

		public String getPatientAccountNum() {
			// "DV" + payor id + "-" + claim number + "-" + 1-based claim sequence
			return "DV" + _claim.getCurrPayor().getId() + "-" + _claim.getClaim() + "-" + (_claim.getClaimSeq()+1);
		}

		public LocalDate getPatientBirthDate() {
			return _claim.getPatient().getDoB();
		}

		public boolean getPatientSexMale() {
			// Debug mode marks both boxes so the checkbox positions can be checked.
			return PrintClaim.this.getDebug() || (_claim.getPatient().getGender().getId() == 2); // Male = 2
		}

		public boolean getPatientSexFemale() {
			return PrintClaim.this.getDebug() || (_claim.getPatient().getGender().getId() == 1);   //Female = 1
		}

		public String getInsuredsIDNum() {
			return _pps.getAccount1();
		}

		public String getInsPolicy() {
			return _pps.getInsPolicy();
		}

		public String getInsEmpName() {
			return _pps.getInsJob();
		}

		public String getInsAddr() {
			return _pps.getInsAddr();
		}

		public String getInsCity() {
			return _pps.getInsCity();
		}

		public String getInsState() {
			return _pps.getInsState();
		}
		
		public String getInsZip() {
			return _pps.getInsZip();
		}

		public String getInsPhone() {
			return _pps.getInsPhone();
		}

		public LocalDate getInsuredBirthDate() {
			return _pps.getInsDOB();
		}

		public String getInsPlanName() {
			// Falls back to the payor name when account 3 is empty.
			if (_pps.getAccount3().length() == 0) {
				return _pps.getPayor().toString();
			}
			return _pps.getAccount3();
		}

		public String getInsuredsName() {
			if (_pps.getInsFName().length() == 0) {
				return _pps.getInsLName();
			}
			return _pps.getInsLName() + ", " + _pps.getInsFName();
		}

		public boolean getInsuredSexMale() {
			return PrintClaim.this.getDebug() || (_pps.getGender() == Gender.MALE);
		}

		public boolean getInsuredSexFemale() {
			return PrintClaim.this.getDebug() || (_pps.getGender() == Gender.FEMALE);
		}
		
		public String getOthInsPolicy() {
			return _pps.getOthPolicy();
		}
		
		public String getOthInsEmpName() {
			return _pps.getOthJob();
		}

		public String getOthInsPlanName() {
			return _pps.getOthPlan();
		}

		public LocalDate getOthInsBirthDate() {
			return _pps.getOthDOB();
		}
		
		public String getOthInsName() {
			if (_pps.getOthFName().length() == 0) {
				return _pps.getOthLName();
			}
			return _pps.getOthLName() + ", " + _pps.getOthFName();
		}

		public boolean getAnotherPlanYes() {
			return _pps.getOthInsured().equals("")==false;
		}
		
		public boolean getAnotherPlanNo() {
			return _pps.getOthInsured().equals("");
		}
		
		public boolean getOthInsSexMale() {
			return PrintClaim.this.getDebug() || (_pps.getOthGender() == Gender.MALE);
		}

		public boolean getOthInsSexFemale() {
			return PrintClaim.this.getDebug() || (_pps.getOthGender() == Gender.FEMALE);
		}		

		public boolean getPRelationSelf() {
			return _pps.getRelation().isSelf();
		}

		public boolean getPRelationSpouse() {
			return _pps.getRelation().isSpouse();
		}
		
		public boolean getPRelationChild() {
			return _pps.getRelation().isChild();
		}
		
		public boolean getPRelationOther() {
			return _pps.getRelation().isOther();
		}
		
		public String getSvcProvA() {
			return _fps.getAccount1();
		}
			
		public String getSvcProvB() {
			return _fps.getAccount4();
		}
		
		public String getBillProvA() {
			return _bfps.getAccount1();
		}
		
		public String getBillProvB() {
			return _bfps.getAccount4();
		}
		
		public String getRefPhysB() {
			return _pps.getAccount2();
		}	
		
		public String getAmountPaidA() {
			return "0";
		}
		
		public String getAmountPaidB() {
			return "00";
		}
		
		public String getPatientSig() {
			return "Signature On File";
		}
		
		public String getInsuredSig() {
			return "Signature On File";
		}
		
		// The federal tax ID is always marked as an EIN
		public boolean getFedTaxSSN() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getFedTaxEIN() {
			return PrintClaim.this.getDebug() || true;
		}
		
		public boolean getEmploymentYes() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getEmploymentNo() {
			return PrintClaim.this.getDebug() || true;
		}
		
		public boolean getAutoAccidentYes() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getAutoAccidentNo() {
			return PrintClaim.this.getDebug() || true;
		}
		
		public boolean getOtherAccidentYes() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getOtherAccidentNo() {
			return PrintClaim.this.getDebug() || true;
		}
		public String getFedTaxIDNum() {
			return _fps.getAccount2();
		}
		
		// Accept Assignment comes from the facility payor set's ACCEPTASSIGN flag
		public boolean getAcceptAssignYes() {
			// Reads the flag at ACCEPTASSIGN's id minus one, unlike the box 31 flag, which passes
			// the id unchanged.
			return PrintClaim.this.getDebug() || _fps.getFlag(FacilityPayorSet.Flags.ACCEPTASSIGN.getId()-1);
		}
		
		public boolean getAccentAssignNo() {
			return PrintClaim.this.getDebug() || (getAcceptAssignYes() == false);
		}
		
		//MedicareNum is true or false and based on the claim payor
		public boolean getMedicareNum() {
			return PrintClaim.this.getDebug() || 
					((_claim.getCurrPayor() != null ) 
					      && ((_claim.getCurrPayor().getId() == 164) || (_claim.getCurrPayor().getId() == 176) || (_claim.getCurrPayor().getId() == 182) || (_claim.getCurrPayor().getId() == 101)));
		}
		//MedicaidNum is true or false and based on the claim payor
		public boolean getMedicaidNum() {
			return PrintClaim.this.getDebug() || ((_claim.getCurrPayor() != null ) && (_claim.getCurrPayor().getId() == 102));
		}
			
		//OtherID is true or false and based on the claim payor
		public boolean getOtherID() {
			return PrintClaim.this.getDebug() || ((_claim.getCurrPayor() != null ) && (_claim.getCurrPayor().getId() != 101) && (_claim.getCurrPayor().getId() != 102)
					&& (_claim.getCurrPayor().getId() != 164) && (_claim.getCurrPayor().getId() != 176) && (_claim.getCurrPayor().getId() != 182));
		}
				
		// Total Charge A is the dollars part of the claim total for the current payor,
		// so that if TotalCharge is 14.00 it will return 14
		public String getTotalChargeA() {
			float val = 0;
			for (ClaimItem ci : _claim.getItems()) {
				if ((_claim.getClaimSeq() == ci.getClaimSeq()) && (_claim.getCurrPayor() == ci.getPayor())) {
					val = val + ci.getTotal();
				}
			}
			// Splits the two-decimal text at the point: 14.5 formats as "14.50", so A is "14" and
			// B is "50". Only items of this claim sequence for the current payor are summed, the
			// same items that are printed in box 24.
			return _df.format(val).split("\\.")[0]; // remove cents digits
					}

		// Total Charge B is the cents part of the claim total for the current payor
		public String getTotalChargeB() {
			float val = 0;
			for (ClaimItem ci : _claim.getItems()) {
				if ((_claim.getClaimSeq() == ci.getClaimSeq()) && (_claim.getCurrPayor() == ci.getPayor())) {
					val = val + ci.getTotal();
				}
			}
			// Index [1] always exists because the pattern "#0.00" always writes a decimal point,
			// given a locale whose decimal separator is a point.
			return _df.format(val).split("\\.")[1]; //display only cents digits
		}

		// Balance Due A is the dollars part of the total due for the claim
		// so that that if TotalDue is 141.00 it will return 141
		public String getBalanceDueA() {
			float val = 0;
			for (ClaimItem ci : _claim.getItems()) {
				if (_claim.getCurrPayor() == ci.getPayor()) {
					val = val + ci.getDue();
				}
			}
			return _df.format(val).split("\\.")[0]; // i.e. 141.00 => 141
		}

		public String getBalanceDueB() {
			float val = 0;
			for (ClaimItem ci : _claim.getItems()) {
				if (_claim.getCurrPayor() == ci.getPayor()) {
					val = val + ci.getDue();
				}
			}
			return _df.format(val).split("\\.")[1];
		}
		
		// Place of service: the setting of the last claim item
		public int getPOS() {
			// The value of the last item wins; 0 when there are no items.
			int rc = 0;
			for (ClaimItem ci : _claim.getItems()) {
				rc = ci.getSetting().getId();
			}
			return rc;
		}
		
		public String getRefPhysName() {
			return _pps.getRefPhys();
		}
		
		public String getSLName() {
			String name = "";
			// Every getter over _sl keeps the last location, so name, address, NPI and type all
			// describe the same entry.
			for (ServiceLocation sl : _sl) {
					name = sl.getName();
			}
			return name;
		}
		
		public String getSLAddress1() {
			String addr1 = "";
			for (ServiceLocation sl : _sl) {
				addr1 = sl.getAddr1();
		}
			return addr1;
		}
		
		public String getSLAddress2() {
			String addr2 = "";
			for (ServiceLocation sl : _sl) {
				addr2 = sl.getCity() + " " + sl.getState() + " " + sl.getZipCode();
			}
			return addr2;
		}
		
		public String getSLNPI() {
			String npi = "";
			for (ServiceLocation sl : _sl) {
				// For the NPI the last payor set of the last location is printed using its
				// toString.
				List<ServiceLocationPayorSet> slpss = PrintClaim.this._session.getSLPSs(sl);
					for (ServiceLocationPayorSet slps : slpss) {
						npi = slps.toString();
					}
			}
			return npi;
		}
		
		
		// Type id of the last of the patient's service locations
		public int getSLType() {
			int type = 0;
			for (ServiceLocation sl : _sl) {
					type = sl.getType().getId();
			}
			return type;
		}
		
		public String getSvcProvAddressA() {
			return _claim.getFacility().getLabel();
		}
		
		public String getSvcProvAddressB() {
			return _claim.getFacility().getAddr1() + " " + _claim.getFacility().getAddr2();
		}
		
		public String getSvcProvAddressC() {
			return _claim.getFacility().getCity() + ", " + _claim.getFacility().getState() + " " + _claim.getFacility().getZipCode();
		}
		
		public String getBillProvPhone() {
			return PrintClaim.this._session.getUser().getClient().getPhone(); //  Client Phone Number 
		}
		
		public String getBillProvAddressA() {
			return PrintClaim.this._session.getUser().getClient().getTitle();	
		}
		
		public String getBillProvAddressB() {
			return _billFac.getAddr1() + " " + _billFac.getAddr2();
		}
		
		public String getBillProvAddressC() {
			return _billFac.getCity() + ", " + _billFac.getState() + " " + _billFac.getZipCode();
		}
		
		public boolean getPStatusSingle() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getPStatusMarried() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getPStatusOther() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getPStatusEmployed() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getPStatusFTStudent() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getPStatusPTStudent() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getSponsorsSSN() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getVAFileNum() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getGroupHealthSSN() {
			return PrintClaim.this.getDebug();
		}
		
		public boolean getFECABlkLungSSN() {
			return PrintClaim.this.getDebug();
		}
		
		public String getAutoAccidentState() {
			return PrintClaim.this.getDebug() ? "Place" : "";
		}
		
		public String getPCondRelTo() {
			return PrintClaim.this.getDebug() ? "PatCondRelTo" : "";
		}

		public String getDiag2() {
			return PrintClaim.this.getDebug() ? "Diag2" : "";	
		}
		
		public String getDiag3() {
			return PrintClaim.this.getDebug() ? "Diag3" : "";	
		}
		
		public String getDiag4() {
			return PrintClaim.this.getDebug() ? "Diag4" : "";	
		}
		
		public String getRefPhysA() {
			return PrintClaim.this.getDebug() ? "RefPhysA" : "";
					}
		
		public String getRefPhysAMod() {
			return PrintClaim.this.getDebug() ? "1D" : "";
		}
		
		public LocalDate getCurrentDate() {
			return PrintClaim.this.getDebug() ? new LocalDate() : null;
		}
		
		public LocalDate getSameIllnessDate() {
			return PrintClaim.this.getDebug() ? new LocalDate() : null;
		}
	}

	/**
	 * A ClaimItemInfo object represents a single row on the page
	 */
	public class ClaimItemInfo {
		private ClaimItem _claimItem;
		private TherapistPayorSet _tps;
		
		
		public ClaimItemInfo(ClaimItem claimItem) {
			_claimItem = claimItem;
			_tps = PrintClaim.this._session.getTherapistPayorSet(claimItem.getTherapist(), claimItem.getPayor(),
					claimItem.getItemDate(), claimItem.getTPS());
		}

		public List<Therapist> getTherapists() {
			List <Therapist> therapists = new ArrayList<Therapist>();

			for (Therapist therapist: _claimItem.getTherapists()) {
				if (therapists.indexOf(therapist) < 0) {
					therapists.add(therapist);
				}
			}
			return therapists;
		}
		
		public String getDiagNum() {
			// Every line points at diagnosis A
			return "A";
		}
		
		public LocalDate getFromDate() {
			return _claimItem.getItemDate();
		}

		public LocalDate getToDate() {
			return _claimItem.getItemDate();
		}

		public String getProcCode() {
			return _claimItem.getCode().getCodeNum();
		}

		public String getPlaceOfService() {
			// Zero-padded to two digits, for example setting id 3 prints as "03".
			String pos = _claimItem.getSetting().getId() + "";
			if (pos.length() == 1) {
				pos = "0" + pos;
			}
			return pos;
		}

		public String getDaysOrUnits() {
			// Units use the two-decimal pattern, so 2 units print as "2.00".
			return _df.format(_claimItem.getUnits());
		}

		public String getChargesA() {
			// Dollars part of the item's due amount
			return _df.format(_claimItem.getDue()).split("\\.")[0];
		}

		public String getChargesB() {
			// Cents part of the item's due amount
			return _df.format(_claimItem.getDue()).split("\\.")[1];
		}

		public String getProcModA() {
			// Expect the leading modifier to be in the 0 position
			String[] mods = _claimItem.getCode().getModifiers().split("\\,");
			return (mods.length > 0) ? mods[0] : "";
		}

		public String getProcModB() {
			// Second modifier
			String[] mods = _claimItem.getCode().getModifiers().split("\\,");
			return (mods.length > 1) ? mods[1] : "";
		}

		public String getProcModC() {
			// Third modifier
			String[] mods = _claimItem.getCode().getModifiers().split("\\,");
			return (mods.length > 2) ? mods[2] : "";
		}

		public String getProcModD() {
			// Fourth modifier
			String[] mods = _claimItem.getCode().getModifiers().split("\\,");
			return (mods.length > 3) ? mods[3] : "";
		}

		public String getRenProvAMod() {
			String mod = "";
			// "ZZ" is shown unless the therapist payor set's payor bills as OKMEDICAID, and
			// nothing is shown when there is no set.
			if ((_tps != null) && (_tps.getPayor().getBillType() != Payor.BillType.OKMEDICAID )) {
				mod = "ZZ";
			}
			return mod;
		}

		public String getRenProvA() {
			String alt = "";
			if ((_tps != null)) {
				alt = _tps.getAccount3();
			}
			return alt;
		}

		public String getRenProvB() {
				String alt = "";
				if ((_tps != null)) {
					alt = _tps.getAccount1();
				}
				return alt;
		}

		public String getRenProvC() {
			String alt = "";
			if ((_tps != null)) {
				alt = _tps.getAccount3();
			}
			return alt;
		}
		
		public String getEMG() {
			return PrintClaim.this.getDebug() ? "EMG" : "";
		}	
		
		public String getEPSDTFamilyPlan() {
			return PrintClaim.this.getDebug() ? "S2" : "";
		}

	}

}
