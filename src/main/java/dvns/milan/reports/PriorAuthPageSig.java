/*
 * Renders the signature page of a prior authorization report. printBackground draws the fixed
 * form: approval text, signature and date lines, and the labelled rows of the service proposal
 * table. printForeground fills those rows with proposed amounts and signer names, then lists the
 * service-rendering therapists. Both methods change their layout by the prior auth's completion
 * date, program type and revision. In printForeground, each row's service ids depend on the
 * revision. Authorizations whose service matches a row are summed into it, and the row shows a
 * signer only when one therapist covers all of them.
 */
package dvns.milan.reports;

import dvns.milan.data.Authorization;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The signature page of a prior authorization report
 */
public class PriorAuthPageSig extends PriorAuthPage {

	/**
	 * Used to resolve each authorization's service and each therapist's signature text.
	 */
	private Session	_session;
	/**
	 * Supplied by the caller and returned unchanged by getPageNumber.
	 */
	private int _pagenumber;

	public PriorAuthPageSig(Session session, PriorAuth auth, int pageNumber) {
		super(auth, null);
		_session = session;
		_pagenumber = pageNumber;
	}

	@Override
	public int getPageNumber() {
		return _pagenumber;
	}

	@Override
	public boolean needsDraft(PriorAuth.PAStatus status) {
		// Only REVIEW and PROPOSED statuses get the draft treatment; every other status, including
		// null, does not.
		return (status == PriorAuth.PAStatus.REVIEW) || (status == PriorAuth.PAStatus.PROPOSED);
	}

	@Override
	public void printBackground() {
		// draw the page background
		translate(0, 5);
		setFont(DETAILS);

		// When the advocate section is drawn, shift moves most of the signature block 25 points
		// down to make room for its two text lines at 679 and 668.
		int advocate = 0;
		boolean clinical = false;
		int shift = 0;

		// isAfter is strict, so a form completed on advocDate itself keeps the older layout. A
		// null completion date is treated as the newest form.
		LocalDate advocDate = new LocalDate(2014, 8, 13);
		LocalDate completed = _pa.getCompleted();
		if (completed == null || completed.isAfter(advocDate)) {
			// later forms include the treatment advocate section
			shift = 25;
			advocate = 1;
		}

		LocalDate clinicalDate = new LocalDate(2020, 7, 15);
		// Controls whether a case manager signature line replaces the "signature not required"
		// checkbox further down.
		if (completed == null || completed.isAfter(clinicalDate)) {
			// later forms include the case manager signature
			clinical = true;
		}

		// draw the treatment team approval headers
		drawString("I/We (client/guardian) have actively participated in the development of this service plan and understand the treatment goals and", 36, 740);
		drawString("objectives listed. I/We have the following response:", 36, 731);

		// add lines to treatment team approval
		setFont(COMMON);
		fillRect(36,717,538,1);
		fillRect(36,703,538,1);
		float x = drawStringX("I/We (", 36, 691);
		drawBox(x+2,690);
		// Each following label starts 14 points past the previous text's end, after the box drawn
		// at x+2.
		x = drawStringX("Agree)(", x+2+10+2, 691);
		drawBox(x+2,690);
		x = drawStringX("Disagree) with this service plan.", x+2+10+2, 691);

		// draw the treatment team approval form
		fillRect(36, 669-shift, 266, 1);
		fillRect(369, 669-shift, 205, 1);
		fillRect(36, 629-shift, 266, 1);
		fillRect(369, 629-shift, 205, 1);
		fillRect(226, 600-shift, 348, 1);
		fillRect(36, 532-shift, 260, 1);
		fillRect(312, 532-shift, 262, 1);
		fillRect(36, 490-shift, 260, 1);

		setFont(DETAILS);
		if (advocate > 0) {
			drawString("I/We (client/guardian) have reviewed the Treatment Advocate Form with my Provider.", 36, 679);
			drawString("Based on this review, I/We choose (", 36, 668);
			drawBox(181, 667);
			x = drawStringX(" TO) / (", 192, 668);
			drawBox(x+2, 667);
			x = drawStringX(" NOT TO) change the Treatment Advocate Form.", x+2+10+2, 668);
		}
		// Program type 3 gets its own set of signer labels, plus a date label at 536,619 that the
		// other branch does not draw.
		if (_pa.getProgramType().getId() == 3) {
			drawString("Client Signature", 45, 659-shift);
			drawString("Foster Parent Signature", 375, 659-shift);
			drawString("OJA/DHS Signature", 45, 619-shift);
			drawString("Foster Parent Signature", 375, 619-shift);
			drawString("Date", 536, 619-shift);		
		} else {
			drawString("Client Signature, 14 or older", 45, 659-shift);
			drawString("Parent/Guardian Signature", 375, 659-shift);
			drawString("Witness Signature", 45, 619-shift);
			drawString("Relationship to client", 375, 619-shift);
		}

		drawString("Date", 244, 659-shift);
		drawString("Date", 536, 659-shift);
		drawString("Date", 244, 619-shift);
		drawString("If client is unable to sign, document the reason:", 36, 600-shift);

		// Revisions are compared by id order, so this branch covers NORVU and every revision whose
		// id is at least NORVU's.
		if (_pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId()) {
			setFont(COMMON);
			if (_pa.getProgramType().getId() == 3) {
				wrapText("Clinical supervisor signature indicates completion of the face to face assessment to determine medical necessity and appropriate level of care including the evaluation of all pertinent information by the other service practitioners and the client as well as a review of the current service plan.", 587-shift, 520, 36, 574, 36);
				drawString("Clinical Supervisor", 36, 520-shift);
			} else {
				LocalDate advDate = new LocalDate(2021, 7,1);
				// The partial hospitalization wording applies only to program type 38 when the
				// form is not completed or was completed after advDate.
				if (_pa.getProgramType().getId() == 38 && (completed == null || completed.isAfter(advDate))) {
					wrapText("Physician & LBHP signatures certify completion of the face to face assessment and service plan review which indicates that Inpatient care would be necessary if Partial Hospitalization was not an option. Services will be provided under the care of a physician or similar medical practitioner following a written plan of care.", 587-shift, 520, 36, 574, 36);
				} else {
					wrapText("LBHP signature indicates completion of the face to face assessment to determine medical necessity and appropriate level of care including the evaluation of all pertinent information by the other service practitioners and the client as well as a review of the current service plan.", 587-shift, 520, 36, 574, 36);
				}
				wrapText("Responsible LBHP Signature, Degree/License", 520-shift, 500, 36, 262, 36);
			}
		} else {
			setFont(UCASE);
			drawString("TREATMENT TEAM:", 36, 585-shift);

			setFont(COMMON);
			drawString("Responsible MHP Signature,Degree/License", 36, 520-shift);
		}
		drawString("Candidate Signature, Under Supervision", 313, 520-shift);
		drawString("Date", 244, 520-shift);
		drawString("Date", 536, 520-shift);
		drawString("Date", 244, 480-shift);
		if (_pa.getProgramType().getId() == 3) {
			drawString("Therapist Signature", 36, 480-shift);
			if (!clinical) {
				drawString("Therapist signature not required", 330, 480-shift);				
			}
		} else {
			// Only the INITIAL revision asks for a physician signature; later revisions ask for
			// credentials.
			drawString(_pa.getPARevision() == PriorAuth.PARevision.INITIAL ? "Physician Signature" : "Physician Credentials", 36, 480-shift);
			if (!clinical) {
				drawString("Physician signature not required", 330, 480-shift);				
			}
		}
		// Without the clinical section, the box at 316 sits beside the "not required" text. With
		// it, a full signature line and date replace the box.
		if (!clinical) {
			drawBox(316, 480-shift);			
		} else {
			drawString("Case Manager Signature", 313, 480-shift);
			fillRect(312, 490-shift, 262, 1);
			drawString("Date", 536, 480-shift);
		}

		drawString("Frequency", 114, 433);
		drawString("Type of Service", 36, 433);
		drawString("Staff Name & Credentials", 220, 433);
		drawString("Telehealth Consent", 485, 433);
		// Only revisions with ids below FAMSPLIT get the Signature and Date column headers.
		if (_pa.getPARevision().getId() < PriorAuth.PARevision.FAMSPLIT.getId()) {
			drawString("Signature", 448, 453);
			drawString("Date", 531, 453);
		}

		setFont(DETAILS);
		drawString("(week/month)", 161, 433);

		// draw the proposal table
		setFont(COMMON);
		// Fourteen rules, 22 points apart from 421 down to 135, form the table rows. The second
		// set of rules draws the separate telehealth column at 485.
		fillRect(36, 421, 444, 1);
		fillRect(36, 399, 444, 1);
		fillRect(36, 377, 444, 1);
		fillRect(36, 355, 444, 1);
		fillRect(36, 333, 444, 1);
		fillRect(36, 311, 444, 1);
		fillRect(36, 289, 444, 1);
		fillRect(36, 267, 444, 1);
		fillRect(36, 245, 444, 1);
		fillRect(36, 223, 444, 1);
		fillRect(36, 201, 444, 1);
		fillRect(36, 179, 444, 1);
		fillRect(36, 157, 444, 1);
		fillRect(36, 135, 444, 1);
		fillRect(485, 421, 89, 1);
		fillRect(485, 399, 89, 1);
		fillRect(485, 377, 89, 1);
		fillRect(485, 355, 89, 1);
		fillRect(485, 333, 89, 1);
		fillRect(485, 311, 89, 1);
		fillRect(485, 289, 89, 1);
		fillRect(485, 267, 89, 1);
		fillRect(485, 245, 89, 1);
		fillRect(485, 223, 89, 1);
		fillRect(485, 201, 89, 1);
		fillRect(485, 179, 89, 1);
		fillRect(485, 157, 89, 1);
		fillRect(485, 135, 89, 1);

		drawString("Ind Psy", 39, 422);
		drawString("Int Psy", 39, 400);
		drawString("Fam Psy", 39, 378);
		drawString("Grp Psy", 39, 356);
		drawString("P/S Reh-G", 39, 334);
		drawString("P/S Reh-I", 39, 312);
		// Row labels step down 22 points from 290. Revisions strictly between INITIAL and NORVU
		// insert two A/D rows, so Psy Test moves from 290 to 246.
		float y = 290;
		if (_pa.getPARevision().getId() > PriorAuth.PARevision.INITIAL.getId() && _pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
			drawString("A/D Skill/Dev-G", 39, y);
			y -= 22;
			drawString("A/D Skill/Dev-I", 39, y);
			y -= 22;
		}
		drawString("Psy Test", 39, y);
		y -= 22;
		drawString("Med T/S", 39, y);
		y -= 22;
		drawString("C/M", 39, y);
		y -= 22;

		// BHAID and later revisions by id append two more rows below C/M.
		if (_pa.getPARevision().getId() >= PriorAuth.PARevision.BHAID.getId()) {
			drawString("BH Aid", 39, y);
			y -= 22;
			drawString("Fam Support", 39, y);
		}
	}

	@Override
	public void printForeground() {
		// draw the info into the frequency package
		setFont(FILL);
		// Each inner array lists the service ids summed into one table row, in the same
		// top-to-bottom order as the labels printed by printBackground.
		int[][] codes = null;
		switch (_pa.getPARevision()) {
		case INITIAL:
			codes= new int[][] { {2, 3, 4}, {5, 6, 7}, {8}, {9}, {10, 11}, {12}, {15, 45}, {14}, {13} };
			break;
		case SA:
			codes= new int[][] { {2, 3, 4, 20, 21, 22}, {5, 6, 7, 23, 24, 25}, {8, 26}, {9, 27}, {10, 11}, {12}, {18}, {19}, { 15, 45}, {14, 28}, {13, 17} };
			break;
		case BHAID:
		case APS:
		case FAMSPLIT:
		case RVU:
		case APS2:
		case RVU2:
			codes= new int[][] { {37, 2, 3, 4, 20, 21, 22, 30, 62},
					{5, 6, 7, 23, 24, 25, 38, 61},
					{8, 26, 39, 40},
					{9, 27, 32},
					{10, 11, 46, 47},
					{12, 48},
					{18},
					{19},
					{15, 45, 51, 52},
					{14, 28},
					{13, 17, 41, 44, 49, 50},
					{36, 55, 56},
					{43, 59, 60} };
		break;
		// Here ids 18 and 19 fold into the rows with 10/11 and 12, so this layout has 11 rows
		// instead of 13.
		case NORVU:
		case CDCV1:
			codes= new int[][] { {37, 2, 3, 4, 20, 21, 22, 30, 62},
					{5, 6, 7, 23, 24, 25, 38, 61},
					{8, 26, 39, 40},
					{9, 27, 32},
					{10, 11, 46, 18, 47},
					{12, 19, 48},
					{15, 45, 51, 52},
					{14, 28},
					{13, 17, 41, 44, 49, 50},
					{36, 55, 56},
					{43, 59, 60} };
			break;
		}

		// draw the proper values for the mental health services section
		DecimalFormat fmt = new DecimalFormat("0.##");
		float y = 422;
		float months = _pa.getDuration().getMonths();
		List<Authorization> auths = _pa.getAuths();
		if (auths == null) {
			auths = Collections.emptyList();
		}
		// build the list of payors
		List<Payor> payors = new ArrayList<>();
		payors.add(_pa.getMainPayor());
		for (Authorization auth : auths) {
			if (!payors.contains(auth.getPayor())) {
				payors.add(auth.getPayor());
			}
		}
		for (int i=0; i< codes.length; i++) {
			float num = 0f;
			float units = 0f;
			Therapist doc = null;
			boolean multi = false;
			for (Authorization auth : auths) {
				LocalDate effective = auth.getEffective(_pa);
				// A null service never matches any row, so that authorization is skipped for every
				// row.
				TxService txs =_session.getTxService(auth.getPayor(), auth.getCode(), effective);
				boolean found = false;
				// Once found is set, later payors are skipped. Each authorization therefore adds
				// its proposed amount to a row at most once per match.
				for (Payor payor : payors) {
					if (!found) {
						for (int j=0; j<codes[i].length; j ++) {
							if ((txs != null) && (txs.getId()== codes[i][j]) && (auth.getPayor() == payor)) {
								found = true;
								units += auth.getProposed();
								num += txs.getSessions(auth.getProposed());
								// The signer is kept only while every matching authorization has
								// the same original therapist. For example, therapists A and A
								// give A, while A and B give no name, and multi keeps the row
								// nameless after that.
								if (!multi && (doc == null || doc == auth.getOrigTherapist())) {
									doc = auth.getOrigTherapist();
								} else {
									doc = null;
									multi = true;
									// no signature if multiple therapists involved
									break;
								}
							}
						}
					}
				}
			}
			// Old-style revisions show sessions or hours, while NORVU and later show units per
			// month.
			if (_pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
				// old style pages
				if (num > 0) {
					// Rows 0 and 1 are the individual and interactive psychotherapy rows, counted
					// in sessions. The Psy Test row (6 in INITIAL, 8 in later old-style revisions) is
					// shown as a total in hours, not a rate, and all other rows show hours per month.
					if (i < 2) {
						// With num 24 and months 6 this prints "4 Sessions per month"; the "0.##"
						// pattern prints 2.5 as "2.5" and 4.0 as "4".
						drawString(fmt.format(num/months)+" Sessions per month", 104, y);
					} else if (i == (_pa.getPARevision() == PriorAuth.PARevision.INITIAL ? 6 : 8)) {
						// This is the raw float total with no rate and no formatting, so 3 hours
						// prints as "3.0 Hour(s)".
						drawString((num)+" Hour(s)", 104, y);
					} else {
						drawString(fmt.format(num/months)+" Hour(s) per month", 104, y);
					}
					String name = "";
					if (doc != null) {
						name = doc.getSignature(_session, _pa.getEffective().toLocalDate());
					}
					drawString(name, 220, y);
				}
			} else {
				if (units > 0) {
					String name = "";
					// For example, 10 units over 4 months prints "2.5 Units/Month".
					drawString(fmt.format(units/months)+" Units/Month", 130, y);
					if (doc != null) {
						name = doc.getSignature(_session, _pa.getEffective().toLocalDate());
					}
					drawString(name, 220, y);
				}
			}
			
			// y moves down even for empty rows, so each value stays level with its row label drawn
			// in printBackground.
			y -= 22;
		}

		StringBuilder docs = new StringBuilder();
		docs.append("SERVICE-RENDERING THERAPISTS: ");
		List<Therapist> therapists = _session.getPatientTherapists(_pa.getPatient().getId(), _pa.getEffective().toLocalDate());
		Iterator<Therapist> thers = therapists.iterator();
		// remain counts the names still to be appended, so "; " separates names without trailing
		// the last one: three therapists give "A; B; C".
		int remain = therapists.size();
		while(thers.hasNext()) {
			Therapist ther = thers.next();
			docs.append(ther.getSignature(_session, _pa.getEffective().toLocalDate()));
			if (remain > 1) {
				docs.append("; ");
			}
			remain -= 1;
		}
		// The list is wrapped across the page width so that long therapist lists do not overrun
		// the margin.
		wrapText(docs.toString(), 113, 91, 36, 574, 36);
	}

}
