/*
 * Builds the editor panel for one named tab of a patient chart, picking a Medicare editor family
 * for a short list of payor ids and a Medicaid family for every other id. It first derives two
 * flags, behavioral health and inpatient, from the prior authorization's program type or, when
 * there is no authorization, from the patient's programs on a reference date. It then chooses
 * between editors fed from the authorization's stored sections and editors fed from the live
 * chart. A tab name that no case handles ends in a console message and a null return, so callers
 * must handle null.
 */
package dvns.milan.editors;

import java.util.Iterator;

import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Program;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import org.joda.time.LocalDate;

/**
 * Holds only the static factory method and keeps no state of its own.
 */
public class EditorFactory
{

	/**
	 * Tab names are matched case-sensitively with equals. theEditable reaches only the chart-fed
	 * editors; the authorization-fed ones are always built with false, so they open read-only.
	 */
	public static Editor createTabByPayor( String tab, Payor currentPayor, Chart theChart, 
			PriorAuth theAuth, Session theSession, MilanIO theIO, ChartPanel theParent, boolean theEditable )
	{
		// isBH is set by either inpatient or outpatient behavioral program types, isIP only by
		// inpatient, so isIP true always implies isBH true.
		boolean isBH = false, isIP = false;
		
		if ( theAuth == null )
		{
			// Programs are looked up as of today, unless the discharge date is earlier, in which
			// case the discharge date is used. A patient discharged last month is therefore judged
			// by the programs active at discharge.
			LocalDate currDate = new LocalDate();
			Patient patient = theParent.getChart().getPatient();
			
			if ( patient.getDischarged().isBefore(currDate) ) currDate = patient.getDischarged();
			
			// Flags are OR-ed across every program returned; an empty list leaves both false.
			Iterator<Program> iter = theSession.getPatientPrograms( patient.getId(), currDate ).iterator();
			while ( iter.hasNext() )
			{
				Program prog = iter.next();
				
				if ( prog.getProgramType().isIPBH() || prog.getProgramType().isOPBH() ) isBH = true;
				if ( prog.getProgramType().isIPBH() ) isIP = true;
			}
		}
		else
		{
			// With an authorization, only its own program type counts; the patient's programs are
			// not consulted.
			if ( theAuth.getProgramType().isIPBH() || theAuth.getProgramType().isOPBH() ) isBH = true;
			if ( theAuth.getProgramType().isIPBH() ) isIP = true;		
		}
		
		switch ( currentPayor.getId() )
		{
			// Medicare payors
			case 101:
			case 164:
			case 176:
			case 182:
				// Authorization-fed editors are used only when an authorization exists and its
				// status is not REVIEW, PROPOSED or COMPLETED. Otherwise the editors are built
				// from the chart and honour theEditable.
				if ( theAuth != null && theAuth.getStatus() != PriorAuth.PAStatus.REVIEW &&
						theAuth.getStatus() != PriorAuth.PAStatus.PROPOSED && theAuth.getStatus() != PriorAuth.PAStatus.COMPLETED )
				{
					if ( tab.equals("Basic") )
						return new Basic1Editor_Medicare(currentPayor, theSession, theChart, theAuth.getBasic1(), isBH, false, theParent);
					else if ( tab.equals("Residence") )
						return new ResidenceEditor_Medicare( currentPayor, theSession, theChart, isBH, theAuth.getResidence(), theParent);
					else if ( tab.equals("Diagnosis") )
						return new DiagnosisEditor_Medicare( currentPayor, theSession, isBH, theAuth.getDiagnosis(), theParent );
					else if ( tab.equals("Addendum") )
						return new AddendumEditor_Medicare(currentPayor, theSession, theAuth.getAddendum(), false, theParent);
					else if ( tab.equals("Testing") )
						return new TestingEditor_Medicare(currentPayor, theSession, theAuth.getTesting(), false, theParent);
					else if ( tab.equals("CAR") )
						return new CAREditor_Medicare(currentPayor, theSession, theAuth.getCAR(), theParent);
				}
				else
				{
					if ( tab.equals("Basic") )
						return new Basic1Editor_Medicare( currentPayor, theParent, theSession, theChart, isBH, theEditable );
					else if ( tab.equals("Residence") )
						return new ResidenceEditor_Medicare(currentPayor, theParent, theSession, theChart, isBH, theEditable);
					else if ( tab.equals("Diagnosis") )
						return new DiagnosisEditor_Medicare(currentPayor, theParent, theSession, theChart, isBH, theEditable);
					else if ( tab.equals("Addendum") )
						return new AddendumEditor_Medicare( currentPayor, theParent, theSession, theChart, theEditable );
					else if ( tab.equals("Testing") )
						return new TestingEditor_Medicare(currentPayor, theParent, theSession, theChart.getTestings(), theEditable);
					else if ( tab.equals("CAR") )
						return new CAREditor_Medicare(currentPayor, theParent, theSession, theChart, theEditable);
				}
			
				// Goals matches no tab in the branch above, so control reaches here. Its test
				// differs: a COMPLETED authorization still gets the authorization-fed plan editor.
				if ( tab.equals("Goals") )
				{
					if ( theAuth != null && theAuth.getStatus() != PriorAuth.PAStatus.REVIEW && theAuth.getStatus() != PriorAuth.PAStatus.PROPOSED )
					{
						int txID;
						// FINAL selects the authorized treatment plan id; any other status
						// reaching here, such as COMPLETED, selects the requested plan id.
						if ( theAuth.getStatus() == PriorAuth.PAStatus.FINAL ) txID = theAuth.getTxPlanAuth();
						else txID = theAuth.getTxPlanReq();
						return new TxPlanEditor_Medicare( currentPayor, theSession, theIO, theChart.getTxPlans(), theChart.getPatient(), txID, isBH, theParent);
					}
					else return new TxPlanEditor_Medicare( currentPayor, theParent, theSession, theIO, theChart, isBH );
				}
				// For these payor ids, ASI, BasicCDC and TFC are not offered, so they fall through
				// to the unknown-tab message.
				break;
	
			default:
				// Same status rule as the Medicare list, but the authorization-fed Medicaid
				// editors receive the authorization's main payor instead of currentPayor. Where
				// the constructor takes a date, it is the authorization's effective date.
				if ( theAuth != null && theAuth.getStatus() != PriorAuth.PAStatus.REVIEW && 
						theAuth.getStatus() != PriorAuth.PAStatus.PROPOSED && theAuth.getStatus() != PriorAuth.PAStatus.COMPLETED )
				{
					if ( tab.equals("Basic") )
						return new Basic1Editor_Medicaid( theAuth.getMainPayor(), theSession, theChart, theAuth.getBasic1(), isBH, false, theAuth.getEffective().toLocalDate(), theParent );
					else if ( tab.equals("Residence") )
						return new ResidenceEditor_Medicaid( theAuth.getMainPayor(), theSession, theChart, isBH, theAuth.getResidence(), theParent );
					else if ( tab.equals("Diagnosis") )
						return new DiagnosisEditor_Medicaid( theAuth.getMainPayor(), theSession, isBH, theAuth.getDiagnosis(), theParent, theAuth.getEffective().toLocalDate() );
					else if ( tab.equals("Addendum") )
						return new AddendumEditor_Medicaid( theAuth.getMainPayor(), theSession, theAuth.getAddendum(), false, theParent );
					else if ( tab.equals("Testing") )
						return new TestingEditor_Medicaid( theAuth.getMainPayor(), theSession, theAuth.getTesting(), false, theParent );
					else if ( tab.equals("ASI") )
						return new ASIEditor_Medicaid( theAuth.getMainPayor(), theSession, theAuth.getASI(), false, theParent );
					else if ( tab.equals("BasicCDC") )
						return new Basic2Editor_Medicaid( theAuth.getMainPayor(), theSession, theAuth.getBasic2(), isIP, false, theAuth.getEffective().toLocalDate(), theParent );
					else if ( tab.equals("CAR") )
						return new CAREditor_Medicaid( theAuth.getMainPayor(), theSession, theAuth.getCAR(), theParent );
					else if ( tab.equals("TFC") )
						return new TFCEditor_Medicaid( theAuth.getMainPayor(), theSession, theAuth.getTFC(), false, theParent );
				}
				else
				{
					if ( tab.equals("Basic") )
					{
						// This branch runs when there is no authorization or its status is REVIEW,
						// PROPOSED or COMPLETED. The effective date is used if the authorization
						// has one; otherwise today's date is passed.
						if ( theAuth != null && theAuth.getEffective() != null )
							return new Basic1Editor_Medicaid(currentPayor, theParent, theSession, theChart, isBH, theEditable, theAuth.getEffective().toLocalDate());
						else return new Basic1Editor_Medicaid(currentPayor, theParent, theSession, theChart, isBH, theEditable, new LocalDate() );
					}
					else if ( tab.equals("Residence") )
						return new ResidenceEditor_Medicaid(currentPayor, theParent, theSession, theChart, isBH, theEditable);
					else if ( tab.equals("Diagnosis") )
					{
						if ( theAuth != null && theAuth.getEffective() != null )
							return new DiagnosisEditor_Medicaid(currentPayor, theParent, theSession, theChart, isBH, theEditable, theAuth.getEffective().toLocalDate() );
						else return new DiagnosisEditor_Medicaid(currentPayor, theParent, theSession, theChart, isBH, theEditable, new LocalDate());
					}
					else if ( tab.equals("Addendum") )
						return new AddendumEditor_Medicaid( currentPayor, theParent, theSession, theChart, theEditable );
					else if ( tab.equals("Testing") )
						return new TestingEditor_Medicaid(currentPayor, theParent, theSession, theChart.getTestings(), theEditable);
					else if ( tab.equals("ASI") )
						return new ASIEditor_Medicaid(currentPayor, theParent, theSession, theChart, theEditable );
					else if ( tab.equals("BasicCDC") )
					{
						if ( theAuth != null && theAuth.getEffective() != null )
							return new Basic2Editor_Medicaid(currentPayor, theParent, theSession, theChart, isIP, theAuth.getEffective().toLocalDate(), theEditable );
						else return new Basic2Editor_Medicaid(currentPayor, theParent, theSession, theChart, isIP, new LocalDate(), theEditable );
					}
					else if ( tab.equals("CAR") )
						return new CAREditor_Medicaid(currentPayor, theParent, theSession, theChart, theEditable);
					else if ( tab.equals("TFC") )
						return new TFCEditor_Medicaid(currentPayor, theParent, theSession, theChart, theEditable);
				}
				
				// Reached for the same reason and under the same status rule as the Medicare Goals
				// handling.
				if ( tab.equals("Goals") )
				{
					if ( theAuth != null && theAuth.getStatus() != PriorAuth.PAStatus.REVIEW && theAuth.getStatus() != PriorAuth.PAStatus.PROPOSED )
					{
						int txID;
						if ( theAuth.getStatus() == PriorAuth.PAStatus.FINAL ) txID = theAuth.getTxPlanAuth();
						else txID = theAuth.getTxPlanReq();
						// As in the other authorization-fed Medicaid editors, the authorization's
						// main payor is passed, not currentPayor.
						return new TxPlanEditor_Medicaid( theAuth.getMainPayor(), theSession, theIO, theChart.getTxPlans(), theChart.getPatient(), txID, isBH, theParent);
					}
					else return new TxPlanEditor_Medicaid( currentPayor, theParent, theSession, theIO, theChart, isBH );
				}
				break;
		}
		
		// Reached only for a tab name that neither payor family handles, because every handled tab
		// returns earlier.
		System.out.println("getEditor: Unknown tab '" + tab + "'!");
		return null;
	}
	
}
