/*
 * Lays out the signature page of a prior-authorization form, with the proposed treatment details
 * and the service-rendering therapists. printBackground draws the fixed labels, rule lines and
 * boxes, and printForeground writes the record's values on top of them. Both methods look up the
 * same treatment plan from the chart. They share the 25-point downward shift that plans completed
 * after the cutoff need for the Treatment Advocate Form lines. The page number is fixed by the
 * caller and passed in at construction.
 */
package dvns.milan.reports;

import dvns.milan.data.Chart;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxDetail;
import dvns.milan.data.TxPlan;

import java.awt.Font;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

public class PriorAuthPageSig_Medicare extends PriorAuthPage
{	
	private Chart		_chart;
	private Session		_session;
	private int			_pagenumber;
	
	public PriorAuthPageSig_Medicare(Chart chart, Session session, PriorAuth pa, int pagenumber)
	{
		// No overflow list is passed, so this page never contributes overflow text.
		super(pa, null);
		_chart = chart;
		_session = session;
		_pagenumber = pagenumber;
	}
	
	@Override
	public int getPageNumber()
	{
		return _pagenumber;
	}
	
	@Override
	public boolean needsDraft(PriorAuth.PAStatus status)
	{
		// A draft marking is wanted only while the authorization is still under review or
		// proposed; any other status prints plain.
		return status == PriorAuth.PAStatus.REVIEW || status == PriorAuth.PAStatus.PROPOSED;
	}
	
	@Override
	public void printBackground()
	{
		float	x;
		
		// Shifts everything drawn below by 5 units vertically before any layout coordinates are
		// applied.
		translate(0, 5);
		
		setFont(DETAILS);
		
		// Plans not completed by 2014-08-13 get the Treatment Advocate Form section
		boolean dates = false;
		int offs = 0;
		LocalDate rel = new LocalDate(2014, 8, 13);
		LocalDate completed = _pa.getCompleted();
		// A null completion date counts as after the cutoff, so uncompleted plans always get the
		// extra section.
		if ((completed == null) || (completed.isAfter(rel))) {
			// Every signature-block y below subtracts offs. For example, the first signature line
			// moves from 669 to 644, leaving room for the two Treatment Advocate lines at 679 and
			// 668.
			offs = 25;
			dates = true;
		}
			
		drawString("I/We (client/guardian) have actively participated in the development of this service plan and understand the treatment goals and",36,740);
		drawString("objectives listed. I/We have the following response:",36,731);
		
		// Line for listing items
		setFont(COMMON);
		fillRect(36, 717, 538, 1);
		fillRect(36, 703, 538, 1);
		
		// Agree / Disagree line
		x = drawStringX("I/We (",36,691);
		drawBox(x+2,690);
		// The next text starts past a 2-unit gap, the box (treated as 10 units wide) and another
		// 2-unit gap.
		x = drawStringX("Agree)(",x+2+10+2,691);
		drawBox(x+2,690);
		x = drawStringX("Disagree) with this service plan.",x+2+10+2,691);
		fillRect(36, 669 - offs, 266, 1);
		fillRect(369, 669 - offs, 205, 1);
		fillRect(36, 629 - offs, 266, 1);
		fillRect(369, 629 - offs, 205, 1);
		fillRect(226, 600 - offs, 348, 1);
		fillRect(36, 532 - offs, 260, 1);
		fillRect(312, 532 - offs, 262, 1);
		fillRect(36, 490 - offs, 260, 1);
		fillRect(312, 490 - offs, 262, 1);
				
		setFont(DETAILS);
		
		if (dates)
		{
			drawString("I/We (client/guardian) have reviewed the Treatment Advocate Form with my Provider.",36,679);
			drawString("Based on this review, I/We choose (",36,668);
			drawBox(181, 667);
			x = drawStringX(" TO) / (",192,668);
			drawBox(x+2, 667);
			x = drawStringX(" NOT TO) change the Treatment Advocate Form.",x+2+10+2,668);		
		}
				
		// Signatures
		if (_pa.getProgramType().getId() == 3)
		{
			drawString("Client Signature", 45, 659 - offs);
			drawString("Foster Parent Signature", 375, 659 - offs);
			drawString("OJA/DHS Signature", 45, 619 - offs);
			drawString("Foster Parent Signature", 375, 619 - offs);
			drawString("Date", 536, 619 - offs);
		}
		else
		{
			drawString("Client Signature, 14 or older", 45, 659 - offs);
			drawString("Parent/Guardian Signature", 375, 659 - offs);
			drawString("Witness Signature", 45, 619 - offs);
			drawString("Relationship to client", 375, 619 - offs);
		}
		
		drawString("Date", 244, 659 - offs);
		drawString("Date", 536, 659 - offs);

		drawString("Date", 244, 619 - offs);
		
		drawString("If client is unable to sign, document the reason:",36,600 - offs);
		// Revisions at or after NORVU print a supervisor statement paragraph instead of the older
		// TREATMENT TEAM heading.
		if (_pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId())
		{				
			setFont(COMMON);
			if (_pa.getProgramType().getId() == 3)
			{				
				wrapText("Clinical supervisor signature indicates completion of the face to face assessment to determine medical necessity and appropriate level of care including the evaluation of all pertinent information by the other service practitioners and the client as well as a review of the current service plan.", 587 - offs, 520.0f, 36, 574, 36);
				drawString("Clinical Supervisor", 36, 520 - offs);				
			}
			else
			{
				wrapText("LBHP signature indicates completion of the face to face assessment to determine medical necessity and appropriate level of care including the evaluation of all pertinent information by the other service practitioners and the client as well as a review of the current service plan.", 587 - offs, 520.0f, 36, 574, 36);
				wrapText("Responsible LBHP Signature, Degree/License", 520 - offs, 500.0f, 36, 262, 36);				
			}
		}
		else
		{
			setFont(UCASE);
			drawString("TREATMENT TEAM:",36,585 - offs);
			setFont(COMMON);		
				
			drawString("Responsible MHP Signature,Degree/License", 36, 520 - offs);						
		}
		drawString("Candidate Signature (If applicable),Under Supervision", 313, 520 - offs);
		drawString("Date", 244, 520 - offs);
		drawString("Date", 536, 520 - offs);
		
		if (_pa.getProgramType().getId() == 3)
		{
			drawString("Therapist Signature", 36, 480 - offs);
			drawString("Therapist signature not required", 330, 480 - offs);			
		}
		else
		{
			drawString("Physician Name", 36, 480 - offs);
			drawString("Physician Signature", 313, 480 - offs);			
		}
		drawString("Date", 536, 480 - offs);				

		// Paste in Txplan details proposed
		TxPlan txPlan = _chart.getTxPlan(_pa.getTxPlanAuth());
		if (txPlan == null) txPlan = _chart.getTxPlan(_pa.getTxPlanReq());
		if (txPlan != null && txPlan.getTxDetails().size() > 0)
		{
			setFont(UCASE);
			drawString("DETAILS OF PROPOSED TREATMENT", 35, 440 - offs);
			float yStart = 420 - offs;
			setFont(new Font(Font.SERIF,Font.ITALIC,10));
			drawString("Code", 36, yStart);
			drawString("Duration", 160, yStart);
			drawString("Frequency", 300, yStart);
			fillRect(36, yStart - 2, 500, 0.5f);										
		}
	}

	
	@Override
	public void printForeground()
	{		
		setFont(FILL);				
		drawString(_pa.getBasic1().getPhysicianName(), 36, 467);
		float yStart = 392;
		setFont(FILL);
		TxPlan txPlan = _chart.getTxPlan(_pa.getTxPlanAuth());
		if (txPlan == null) txPlan = _chart.getTxPlan(_pa.getTxPlanReq());
		if (txPlan != null)
		{
			float				y = yStart;			
			Iterator<TxDetail>	itTxd = txPlan.getTxDetails().iterator();
			TxDetail			txd = null;
			// At most 17 detail rows are printed. y drops before each row, so the first row lands
			// at 380 and the seventeenth at 188.
			for (int i = 0; i < 17 && itTxd.hasNext(); i++)
			{
				txd = itTxd.next();
				y -= 12;
				setFont(new Font(Font.SERIF,Font.BOLD,8));
				drawString(txd.getCode(), 36, y);
				drawString(txd.getDuration(), 160, y);				
				drawString(txd.getFrequency(), 300, y);				
			}
			
			StringBuilder		sb = new StringBuilder();
			setFont(UCASE);
			sb.append("SERVICE-RENDERING THERAPISTS: ");
			// Therapists are picked for the patient as of the authorization's effective date, and
			// that same date is passed when building each signature.
			List<Therapist> therapists = _session.getPatientTherapists(_pa.getPatient().getId(), _pa.getEffective().toLocalDate());
			Iterator<Therapist>	itTherapist = therapists.iterator();
			// count holds how many names are still to be appended, so a separator follows every
			// name but the last. Three therapists give "A; B; C".
			int count = therapists.size();
			while (itTherapist.hasNext())
			{
				sb.append(itTherapist.next().getSignature(_session, _pa.getEffective().toLocalDate()));
				if (count > 1)
					sb.append("; ");
				count--;								
			}
			wrapText(sb.toString(), 113, 91, 36, 574, 36);			
		}
	}
	
}
