/*
 * Lays out and fills the second page of a prior authorization form from one PriorAuth.
 * printBackground draws the fixed labels, underline rules and 15-point checkbox blanks, and
 * printForeground writes the request's values onto the same positions. The constructor builds four
 * wrapped text areas (custody workers, treatment history, historical information, Axis III), which
 * printForeground later draws with the shared graphics _g. Both print methods branch on the same
 * revision and diagnosis version tests, so any coordinate change in one must be made in the other.
 * Rows run from y 736 at the top down to a closing rule at y 64.
 */
package dvns.milan.reports;

import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Residence;
import dvns.milan.data.TxPlan;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.List;

import org.joda.time.LocalDate;

public class PriorAuthPageDiag extends PriorAuthPage {

    /**
     * Built once in the constructor and drawn in printForeground.
     */
    private FixedTextArea _txHistory;
    private FixedTextArea _diagHistory;
    private FixedTextArea _axisIII;
    private FixedTextArea _worker;

    /**
     * getDiagnosis must return non-null: the constructor and both print methods dereference it
     * without a check.
     */
    public PriorAuthPageDiag(PriorAuth pa, TxPlan txPlan, List<String> overflow) {
        super(pa, overflow);
        // Each agency whose worker name is non-empty adds its prefix, name, phone and address,
        // separated by single spaces, in the order DHS, OJA, IH, DOC. For example, with only an
        // OJA worker named A, phone P and address X, the text is "OJA A P X".
        String workers = "";
        Residence res = _pa.getResidence();
        // A missing residence leaves the worker text empty, but when a residence is present each
        // worker name must be non-null. Likewise, printForeground does check getResidence for
        // null.
        if (res != null && res.getDHSWorker().length() > 0) {
            workers = workers
                    + "DHS " + res.getDHSWorker() + " " + res.getDHSWorkerPh() + " " + res.getDHSWorkerAddr();
        }
        if (res != null && res.getOJAWorker().length() > 0) {
            workers = workers
                    + "OJA " + res.getOJAWorker() + " " + res.getOJAWorkerPh() + " " + res.getOJAWorkerAddr();
        }
        if (res != null && res.getIHWorker().length() > 0) {
            workers = workers
                    + "IH " + res.getIHWorker() + " " + res.getIHWorkerPh() + " " + res.getIHWorkerAddr();
        }
        if (res != null && res.getDOCWorker().length() > 0) {
            workers = workers
                    + "DOC " + res.getDOCWorker() + " " + res.getDOCWorkerPh() + " " + res.getDOCWorkerAddr();
        }
        // The top value 611 is the y of the "Custody Worker:" row that printBackground draws.
        _worker = buildTextArea(workers,
                611F, 611F, 320F, 574F, 320F, "Custody Worker");

        // With no testing data the area is still built, with empty text, so printForeground can
        // draw _txHistory without a null check.
        if (pa.getTesting() != null) {
            _txHistory = buildTextArea(pa.getTesting().getHistory(), 551F, 490F, 410F, 574F, 36F, "Treatment History");
        }
        else {
            _txHistory = buildTextArea("", 551F, 490F, 373F, 574F, 36F, "Treatment History");
        }
        // Non-initial revisions use a taller Historical Information area. This matches the extra
        // space left when the second diagnosis block is dropped from the layout.
        float top = 219F;
        if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) {
            top = 265F;
        }
        _diagHistory = buildTextArea(_pa.getDiagnosis().getHistory(),
                top, 68F, 390F, 574F, 36F, "Historical Information");

        // The Axis III top rises on non-initial revisions for the same reason. The bottom
        // is kept 21 points below the top, for example 347 gives 326.
        top = 301F;
        if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) {
            top = 347F;
        }
        _axisIII = buildTextArea(_pa.getDiagnosis().getDesc3(), top, top - 21F, 71F, 574F, 71F, "Axis III");
    }

    /**
     * This page is always numbered 2.
     */
    public int getPageNumber() {
        return 2;
    }

    public void printBackground() {

        // Only versions 0 and 1 draw the version-specific wording: 0 uses the Axis I–V labels and
        // 1 uses Diagnosis, Medical, Psychosocial Stressors and GAF labels.
        int version = _pa.getDiagnosis().getVersion();
        float y, left;
        // Revisions with ids from APS up to, but not including, NORVU get a title and a Date
        // Completed blank. All other revisions get emergency contact, phone and county blanks.
        // printForeground applies the same range test, so the values land on these blanks.
        if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId()
                && _pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
            setFont(UCASE);
            drawString("OUTPATIENT REQUEST FOR PRIOR AUTHORIZATION", 38F, 736F);
            fillRect(38F, 734F, 339F, 1F);
            setFont(COMMON);
            // drawStringX returns the x just past the drawn label, so each underline starts at the
            // label's end. Its width is the right margin 576 minus that x.
            left = drawStringX("Date Completed:", 377F, 736F);
            fillRect(left, 734F, 576 - left, 0.5F);
        }
        else {
            setFont(COMMON);
            left = drawStringX("Emergency Contact:", 36F, 736F);
            fillRect(left, 734F, 230F - left, 0.5F);
            left = drawStringX("Emergency Phone:", 232F, 736F);
            fillRect(left, 734F, 418F - left, 0.5F);
            left = drawStringX("Residence County:", 420F, 736F);
            fillRect(left, 734F, 576 - left, 0.5F);
        }
        setFont(COMMON);
        left = drawStringX("Client Name:", 36F, 714F);
        fillRect(left, 712F, 576 - left, 0.5F);
        setFont(DETAILS);
        drawString("First", 134F, 702F);
        drawString("MI", 224F, 702F);
        drawString("Last", 321F, 702F);
        drawString("Designation (Sr.,Jr.,III,etc.)", 421F, 702F);

        setFont(COMMON);
        left = drawStringX("Social Security #", 36F, 680F);
        fillRect(left, 678F, 260F - left, 0.5F);
        left = drawStringX("Legal Guardian Name", 263F, 680F);
        fillRect(left, 678F, 576F - left, 0.5F);
        left = drawStringX("Relationship to Client", 263F, 667F);
        fillRect(left, 665F, 576F - left, 0.5F);
        left = drawStringX("Date of Birth:", 36F, 656F);
        fillRect(left, 654F, 160F - left, 0.5F);
        left = drawStringX("Age:", 163F, 656F);
        fillRect(left, 654F, 210F - left, 0.5F);
        left = drawStringX("Sex:", 214F, 656F);
        // Unlike the rules around it, the Sex blank has a fixed width of 72 and does not run to an
        // end x.
        fillRect(left, 654F, 72F, 0.5F);
        
        setFont(DETAILS);
        drawString("MM/DD/YY", 101F, 645F);

        setFont(COMMON);
        drawString("Current Residence: (Check ALL that apply)", 36F, 634F);
        fillRect(229F, 632F, 15F, 0.5F);
        drawString("Systems of Care", 244F, 634F);

        // Each 15-point rule is a checkbox blank. printForeground places its checkMark a few
        // points to the right of the blank's start, for example blank 36 and mark 40, or blank 402
        // and mark 407.
        fillRect(36F, 620F, 15F, 0.5F);
        drawString("Individual Home", 51F, 622F);
        fillRect(134F, 620F, 15F, 0.5F);
        drawString("Residential Care Facility", 149F, 622F);
        fillRect(264F, 620F, 15F, 0.5F);
        left = drawStringX("Group Home (Level", 279F, 622F);
        fillRect(left, 620F, 390F - left, 0.5F);
        drawString(")", 390F, 622F);
        fillRect(402F, 620F, 15F, 0.5F);
        drawString("Nursing Home", 417F, 622F);
        fillRect(485F, 620F, 15F, 0.5F);
        drawString("Shelter", 500F, 622F);

        fillRect(36F, 609F, 15F, 0.5F);
        left = drawStringX("ICF/IID (Admit Date:", 51F, 611F);
        fillRect(left, 609F, 212F - left, 0.5F);
        drawString(")", 212F, 611F);
        fillRect(228F, 609F, 15F, 0.5F);
        drawStringX("Custody Worker:", 245F, 611F);

        fillRect(36F, 598F, 15F, 0.5F);
        left = drawStringX("Foster Care (Placement Date:", 51F, 600F);
        fillRect(left, 598F, 265F - left, 0.5F);
        drawString(")", 265F, 600F);
        fillRect(282F, 598F, 15F, 0.5F);
        drawString("TFC", 297F, 600F);
        fillRect(327F, 598F, 15F, 0.5F);
        left = drawStringX("Multiple Placements in past 2 years (#", 342F, 600F);
        fillRect(left, 598F, 545F - left, 0.5F);
        drawString(")", 545F, 600F);

        // printForeground maps PALevel ids onto these boxes by x position.
        setFont(UCASE);
        drawString("LEVEL", 36F, 585F);
        setFont(COMMON);
        fillRect(80F, 583F, 15F, 0.5F);
        drawString("1", 95F, 585F);
        fillRect(108F, 583F, 15F, 0.5F);
        drawString("2", 123F, 585F);
        fillRect(139F, 583F, 15F, 0.5F);
        drawString("3", 154F, 585F);
        fillRect(169F, 583F, 15F, 0.5F);
        drawString("4", 184F, 585F);
        fillRect(202F, 583F, 15F, 0.5F);
        drawString("Exceptional Case", 217F, 585F);
        fillRect(297F, 583F, 15F, 0.5F);
        drawString("0-36 months", 312F, 585F);
        fillRect(376F, 583F, 15F, 0.5F);
        drawString("ICF/IID", 391F, 585F);
        fillRect(438F, 583F, 15F, 0.5F);
        drawString("RBMS", 453F, 585F);

        setFont(UCASE);
        left = drawStringX("ADMIT DATE TO CURRENT FACILITY:", 36F, 565F);
        fillRect(left, 563F, 108F, 0.5F);
        drawString("TREATMENT HISTORY", 36F, 553F);
        setFont(DETAILS);
        drawString("(Admit/Discharge dates,facility,IP or OP, reason for treatment)", 157F, 553F);

        setFont(UCASE);
        drawString("DSM DIAGNOSES:", 36F, 480F);
        setFont(COMMON);
        if (version == 0) {
            drawString("(Complete ALL five axes)", 134F, 480F);
            // Non-initial revisions ask for code and title on one line. The initial revision asks
            // only for the principal code.
            left = drawStringX((_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? "Axis I (code and title):" : "Principal Axis I (code):"), 36F, 461F);
        }
        else if (version == 1) {
            drawString("(Complete ALL)", 134F, 480F);
            left = drawStringX((_pa.getPARevision() != PriorAuth.PARevision.INITIAL ? "Diagnosis (code & title):" : "Principal Diagnosis (code):"), 36F, 461F);
        }
        // On non-initial revisions the code rules start 6 points further right than the end of the
        // label.
        if (_pa.getPARevision() != PriorAuth.PARevision.INITIAL) {
            left = left + 6F;
        }
        fillRect(left, 459F, 193F - left, 0.5F);
        // center is the x just past "Title:", so each title rule runs from there to 576. The three
        // principal rows at y 459, 437 and 413 lie 2 points below the text rows 461, 439 and 415
        // used by drawCode.
        float center = drawStringX("Title:", 193F, 461F);
        fillRect(center, 459F, 576F - center, 0.5F);
        fillRect(left, 437F, 193F - left, 0.5F);
        fillRect(center, 437F, 576F - center, 0.5F);
        fillRect(left, 413F, 193F - left, 0.5F);
        fillRect(center, 413F, 576F - center, 0.5F);

        // On the initial revision the second diagnosis block takes the rows at 392 and 369, which
        // pushes Axis II down to 346. Without that block, Axis II moves up to 392. The 46-point
        // difference is the two dropped 23-point rows. It is the same shift the constructor
        // applies to the Historical Information and Axis III tops (219 to 265, 301 to 347).
        y = 346F;
        if (_pa.getPARevision() == PriorAuth.PARevision.INITIAL) {
            if (version == 0) {
                drawString("Second Axis I (code):", 36F, 392F);
            }
            else if (version == 1) {
                drawString("2nd Diagnosis (code):", 36F, 392F);
            }
            fillRect(left, 390F, 193F - left, 0.5F);
            fillRect(center, 390F, 576F - center, 0.5F);
            fillRect(left, 367F, 193F - left, 0.5F);
            fillRect(center, 367F, 576F - center, 0.5F);
        }
        else {
            y = 392F;
        }
        if (version == 0) {
            drawString("Axis II (code and title):", 36F, y);
        }
        // The two rules sit 2 points under rows y and y - 23, matching the two drawCode calls for
        // the Axis II codes.
        fillRect(left, y - 2F, 193F - left, 0.5F);
        fillRect(center, y - 2F, 576F - center, 0.5F);
        fillRect(left, y - 23F - 2F, 193F - left, 0.5F);
        fillRect(center, y - 23F - 2F, 576F - center, 0.5F);
        // The Axis III/Medical label is at y - 46, which is 300 on the initial revision and 346
        // otherwise, just under the _axisIII top of 301 or 347.
        if (version == 0) {
            drawString("Axis III:", 36F, y - 46F);
        }
        else if (version == 1) {
            drawString("Medical:", 36F, y - 46F);
        }

        // The stressor checkbox row is 80 points below the Axis II row: 266 on the initial
        // revision, 312 otherwise.
        y = y - 80F;
        if (version == 0) {
            drawString("Axis IV: Problems related to:", 36F, y);
        }
        else if (version == 1) {
            drawString("Psychosocial Stressors:", 36F, y);
        }
        fillRect(162F, y - 2F, 15F, 0.5F);
        drawString("Primary support group", 177F, y);
        fillRect(285F, y - 2F, 15F, 0.5F);
        drawString("Social Relations", 300F, y);
        fillRect(373F, y - 2F, 15F, 0.5F);
        drawString("Education", 388F, y);
        fillRect(433F, y - 2F, 15F, 0.5F);
        drawString("Housing", 448F, y);
        fillRect(487F, y - 2F, 15F, 0.5F);
        drawString("Economic", 502F, y);

        y = y - 12F;
        fillRect(78F, y - 2F, 15F, 0.5F);
        drawString("Occupation", 93F, y);
        fillRect(146F, y - 2F, 15F, 0.5F);
        drawString("Access to health care services", 161F, y);
        fillRect(297F, y - 2F, 15F, 0.5F);
        drawString("Interaction with legal system/crime", 312F, y);
        fillRect(472F, y - 2F, 15F, 0.5F);
        drawString("Other", 487F, y);

        // The GAF row ends up 103 points below the Axis II row (80 + 12 + 11). printForeground
        // reaches the same row with 80 + 11 + 12.
        y = y - 11F;
        if (version == 0) {
            left = drawStringX("Axis V: Current GAF:", 36F, y);
        }
        else if (version == 1) {
            left = drawStringX("GAF: Current Level:", 36F, y);
        }
        fillRect(left, y - 2F, 36F, 0.5F);
        left = drawStringX("Highest Level in the Past Year:", 206F, y);
        fillRect(left, y - 2F, 36F, 0.5F);

        setFont(UCASE);
        // The heading sits 23 points below the GAF row: 220 on the initial revision against an
        // area top of 219, and 266 otherwise against 265.
        drawString("HISTORICAL INFORMATION", 36F, y - 23F);
        setFont(COMMON);
        drawString("(relevant to current diagnosis and treatment):", 182F, y - 23F);
        // The closing rule at 64 lies just below the Historical Information area, whose second
        // coordinate is 68.
        fillRect(36F, 64F, 538F, 1F);
    }

    /**
     * Every value is drawn in the FILL font, row by row, in the same top-to-bottom order as
     * printBackground. Basic1 and Residence may be null, and their fields are skipped in that
     * case. Diagnosis, PALevel and gender are used without null checks.
     */
    public void printForeground() {
        float y, x;
        y = 736F;
        setFont(FILL);
        
        if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId()
                && _pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
            drawString(DateUtils.formatJodaLocalDate(_pa.getCompleted()), 453F, y);
        }
        else {
            if (_pa.getBasic1() != null) {
                drawString(_pa.getBasic1().getEmergName(), 129F, y);
                drawString(_pa.getBasic1().getEmergNumber(), 318F, y);
            }
            if (_pa.getResidence() != null) {
                // Appending "" turns the county value into a string whatever its type.
                drawString(_pa.getResidence().getCountyOfResidence() + "", 506F, y);
            }
        }

        y = 714F;
        drawString(getPatientName(), 96F, y);

        y = 680F;
        drawString(_pa.getSSN(), 112F, y);
        x = 364F;
        if (_pa.getBasic1() != null) {
            drawString(_pa.getBasic1().getGuardianName(), x, y);
            drawString(_pa.getBasic1().getGuardianRel(), x, y - 13F);
        }

        y = 656F;
        x = 99F;
        drawString(DateUtils.formatJodaLocalDate(_pa.getDoB()), x, y);
        // Age is measured up to the completion date. An unfinished request uses today's date
        // instead, so its printed age can change between printings.
        LocalDate end = (_pa.getCompleted() != null ? _pa.getCompleted() : new LocalDate());
        drawString(DateUtils.calcAge(_pa.getDoB(), end) + "", x + 85F, y);
        drawString(_pa.getGender().toString(), x + 135F, y);
        
        if (_pa.getResidence() != null) {
            if (_pa.getResidence().isSystemsOfCare()) {
                checkMark(231F, 634F);
            }

            y = 622F;
            // Current residence ids 1, 6, 7 and 9 mark Individual Home, Residential Care Facility,
            // Nursing Home and Shelter. Group Home and Foster Care come from the restrictive
            // placement ids 5 and 4 instead.
            if (_pa.getResidence().getCurrentResidence().getId() == 1) {
                checkMark(40F, y);
            }
            if (_pa.getResidence().getCurrentResidence().getId() == 6) {
                checkMark(135F, y);
            }
            if (_pa.getResidence().getRestrictivePlacement().getId() == 5) {
                checkMark(268F, y);
                // The level is written at 366, inside the "(Level ... )" blank that ends at 390.
                drawString(_pa.getResidence().getGroupHomeLevel() + "", 366F, y);
            }
            if (_pa.getResidence().getCurrentResidence().getId() == 7) {
                checkMark(407F, y);
            }
            if (_pa.getResidence().getCurrentResidence().getId() == 9) {
                checkMark(490F, y);
            }
            
            y = 611F;
            if (_pa.getResidence().isICFMR()) {
                checkMark(40F, y);
                drawString(DateUtils.formatJodaLocalDate(_pa.getResidence().getICFMRAdmitDate()), 145F, y);
            }
            // The worker area is built for every request but drawn only when a residence exists.
            _worker.draw(_g);
            Residence.CustodyInfo custody = _pa.getResidence().getCustodyInfo();
            // The box is checked from the custody flags alone, whether or not any worker name was
            // recorded.
            if (custody.isDHS() || custody.isOJA() || custody.isIH() || custody.isDOC()) {
                checkMark(234F, y);
            }

            y = 600F;
            if (_pa.getResidence().getRestrictivePlacement().getId() == 4) {
                checkMark(40F, y);
                drawString(DateUtils.formatJodaLocalDate(_pa.getResidence().getFosterAdmitDate()), 181F, y);
            }
            if (_pa.getResidence().getFosterInfo().isTFC()) {
                checkMark(287F, y);
            }
            if (_pa.getResidence().getFosterInfo().isMultiFoster()) {
                checkMark(330F, y);
                drawString(_pa.getResidence().getFosterPlacements() + "", 514F, y);
            }
        }

        y = 585F;
        // Several level ids share one box: 1/25 mark level 1, 2/26 level 2, 3/27 level 3, and
        // 4/16/28/32 level 4. Id 5 or 29 marks 0-36 months, 7 marks Exceptional Case, 9 marks
        // ICF/IID and 6 marks RBMS. Any other id leaves the row blank.
        if (_pa.getPALevel().getId() == 1 || _pa.getPALevel().getId() == 25) {
            checkMark(83F, y);
        }
        if (_pa.getPALevel().getId() == 2 || _pa.getPALevel().getId() == 26) {
            checkMark(112F, y);
        }
        if (_pa.getPALevel().getId() == 3 || _pa.getPALevel().getId() == 27) {
            checkMark(141F, y);
        }
        if (_pa.getPALevel().getId() == 4 || _pa.getPALevel().getId() == 16 || _pa.getPALevel().getId() == 28 || _pa.getPALevel().getId() == 32) {
            checkMark(172F, y);
        }
        if (_pa.getPALevel().getId() == 5 || _pa.getPALevel().getId() == 29) {
            checkMark(301F, y);
        }
        if (_pa.getPALevel().getId() == 7) {
            checkMark(203F, y);
        }
        if (_pa.getPALevel().getId() == 9) {
            checkMark(379F, y);
        }
        if (_pa.getPALevel().getId() == 6) {
            checkMark(439F, y);
        }

        // The admit date is drawn at 566, one point above the label baseline of 565, past the end
        // of the label.
        y = 566F;
        x = 239F;
        drawString(DateUtils.formatJodaLocalDate(_pa.getAdmitDate()), x, y);

        _txHistory.draw(_g);

        Diagnosis diag = _pa.getDiagnosis();

        y = 461F;
        drawCode(diag.getCode1PA(), diag.getDesc1PA(), y);
        drawCode(diag.getCode1PB(), diag.getDesc1PB(), 439F);
        drawCode(diag.getCode1PC(), diag.getDesc1PC(), 415F);

        // This must mirror printBackground. The second-diagnosis rows at 392 and 369 exist only on
        // the initial revision, and Axis II then moves from 392 down to 346.
        if (_pa.getPARevision() == PriorAuth.PARevision.INITIAL) {
            y = 392F;
            drawCode(diag.getCode1SA(), diag.getDesc1SA(), y);
            drawCode(diag.getCode1SB(), diag.getDesc1SB(), y - 23F);
            y = 346F;
        }
        else {
            y = 392F;
        }

        drawCode(diag.getCode2A(), diag.getDesc2A(), y);
        drawCode(diag.getCode2B(), diag.getDesc2B(), y - 23F);

        _axisIII.draw(_g);

        y = y - 80F;
        // The array is indexed by each AxisIV id and must hold an item for every id used below. A
        // box is checked when its impairment is anything other than NONE.
        Diagnosis.AxisIVItem[] probs = _pa.getDiagnosis().getAxisIV();
        if (probs[Diagnosis.AxisIV.PRISUP.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(169F, y);
        }
        if (probs[Diagnosis.AxisIV.SOCIAL.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(292F, y);
        }
        if (probs[Diagnosis.AxisIV.EDU.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(377F, y);
        }
        if (probs[Diagnosis.AxisIV.LIVSIT.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(437F, y);
        }
        if (probs[Diagnosis.AxisIV.ECON.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(490F, y);
        }

        y = y - 11F;
        if (probs[Diagnosis.AxisIV.WORK.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(83F, y);
        }
        if (probs[Diagnosis.AxisIV.HCARE.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(152F, y);
        }
        if (probs[Diagnosis.AxisIV.LEGAL.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(303F, y);
        }
        if (probs[Diagnosis.AxisIV.OTHER.getId()].getValue() != Problem.Impairment.NONE) {
            checkMark(479F, y);
            // Only the Other box carries text: the description goes after the "Other" label, which
            // starts at 487.
            drawString(_pa.getDiagnosis().getDesc4(), 502F, y);
        }

        y = y - 12F;
        int gaf = _pa.getDiagnosis().getGAF();
        // A GAF of zero or below prints "UK" instead of a number. The highest GAF is handled the
        // same way.
        drawString((gaf > 0 ? gaf + "" : "UK"), 131F, y);
        gaf = _pa.getDiagnosis().getGAFHigh();
        drawString((gaf > 0 ? gaf + "" : "UK"), 344F, y);

        _diagHistory.draw(_g);
    }

    /**
     * Builds the title text: the code's label alone, or label, colon and description when desc is
     * non-empty. For example, label "L" with desc "" gives "L", and with desc "d" gives "L: d".
     * desc must be non-null.
     */
    private static String makeDesc(DiagCode code, String desc) {
        StringBuffer buf = new StringBuffer(code.getLabel());
        if (desc.length() > 0) {
            buf.append(": ").append(desc);
        }
        return buf.toString();
    }

    /**
     * A null code leaves its row blank. Otherwise the code goes in the code column at 158 and the
     * label-plus-description text starts at 223.
     */
    private void drawCode(DiagCode code, String desc, float y) {
        if (code == null) {
            return;
        }
        drawString(code.getCode(), 158F, y);
        drawString(makeDesc(code, desc), 223F, y);
    }
}
