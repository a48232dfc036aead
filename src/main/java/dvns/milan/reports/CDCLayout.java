/*
 * Draws the Customer Data Core form in two passes that share one grid. drawBackground paints the
 * title and a six-column grid of labelled cells. drawForeground writes each value into the cell at
 * the same index. Both passes place index i at column i % 6 and row i / 6, so the array built by
 * values must keep the order and length of LABELS. values reads the prior authorization and its
 * optional parts, and leaves a part's cells null when that part is absent. drawForeground skips
 * those null cells and trims long text to the cell width.
 */
package dvns.milan.reports;

import dvns.milan.data.ASI;
import dvns.milan.data.Basic1;
import dvns.milan.data.Basic2;
import dvns.milan.data.CAR;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.util.DateUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The Customer Data Core form, drawn on a landscape page (792 by 612 points, y down): a grid of
 * labelled cells, the labels with the background and the client's values with the foreground.
 */
public class CDCLayout
{
    /**
     * There are 54 labels, giving 9 full rows of 6. The grid ends at 56 + 9 * 50 = 506, inside the
     * 612-point page height. A label's position here is the index that values writes for it.
     */
    private static final String[] LABELS = {
        "Client Name", "Social Security #", "Date of Birth", "Gender", "Member ID", "Payor",
        "Facility", "Provider #", "Therapist", "Transaction", "Transaction Date", "Level of Care",
        "Program", "Client #", "County of Residence", "Zip Code", "Living Situation", "Current Residence",
        "Legal Status", "Incarceration Status", "Marital Status", "Military Status", "Preferred Language", "Highest Grade",
        "Employment Status", "Employment Type", "Annual Income", "Dependents", "Pregnant", "Due Date",
        "Primary Referral", "Primary Referral #", "Secondary Referral", "Secondary Referral #", "Presenting Problem 1", "Presenting Problem 2",
        "Presenting Problem 3", "Drug 1", "Drug 2", "Drug 3", "Tobacco Use", "Self-Help Meetings (30 days)",
        "Arrests (30 days)", "Arrests (12 months)", "Diagnosis", "GAF", "CAR Scores", "ASI / T-ASI Scores",
        "Self-Harm (90 days)", "Restrictive Placement (90 days)", "School Absences (90 days)", "School Suspensions (90 days)", "Day Care Suspensions (90 days)", "Protective Order" };

    private static final int COLS = 6;
    /**
     * The cell width is WIDTH / COLS = 772 / 6, about 128.67 points. The grid runs from x 10 to
     * 782 and leaves a 10-point margin on the 792-point page.
     */
    private static final float LEFT = 10, TOP = 56, WIDTH = 772, ROW = 50;
    private static final Font TITLE = new Font("SansSerif", Font.BOLD, 14);
    private static final Font LABEL = new Font("SansSerif", Font.PLAIN, 7);
    private static final Font VALUE = new Font("SansSerif", Font.BOLD, 9);

    public static void drawBackground(Graphics2D g)
    {
        g.setFont(TITLE);
        // The title's baseline at 36 sits above the first row, which starts at TOP = 56.
        g.drawString("CUSTOMER DATA CORE (CDC)", LEFT, 36);
        g.setFont(LABEL);
        float w = WIDTH / COLS;
        for (int i = 0; i < LABELS.length; i++)
        {
            // For example, i = 13 gives column 1 and row 2, so x = 10 + 128.67 = 138.67 and y = 56
            // + 2 * 50 = 156.
            float x = LEFT + (i % COLS) * w;
            float y = TOP + (i / COLS) * ROW;
            g.draw(new Rectangle2D.Float(x, y, w, ROW));
            // The label is drawn 3 points in from the cell's left edge, with its baseline 9 points
            // below the top, in the small LABEL font.
            g.drawString(LABELS[i], x + 3, y + 9);
        }
    }

    public static void drawForeground(Graphics2D g, Session session, PriorAuth pa, Patient patient)
    {
        // The values are rebuilt on every call, so the foreground always reflects the current
        // state of the objects passed in.
        String[] values = values(session, pa, patient);
        g.setFont(VALUE);
        float w = WIDTH / COLS;
        for (int i = 0; i < values.length; i++)
        {
            // Cells whose part of the request is missing stay null, and str turns null into an
            // empty string, so both cases leave the cell blank.
            if (values[i] == null || values[i].length() == 0)
                continue;
            float x = LEFT + (i % COLS) * w;
            float y = TOP + (i / COLS) * ROW;
            // Long values are cut to what the cell holds
            String v = values[i];
            // The text is measured in the VALUE font that was set on g just above. One character
            // is dropped at a time until the text fits within the cell width less a 3-point margin
            // on each side. At least one character is always kept.
            while (v.length() > 1 && VALUE.getStringBounds(v, g.getFontRenderContext()).getWidth() > w - 6)
                v = v.substring(0, v.length() - 1);
            // The baseline at 30 points below the cell top puts the value under its label.
            g.drawString(v, x + 3, y + 30);
        }
    }

    /**
     * The values in the order of LABELS; a part the request does not hold leaves its cells empty.
     */
    private static String[] values(Session session, PriorAuth pa, Patient patient)
    {
        // The array has the length of LABELS so that indexes line up. Slots that no branch assigns
        // stay null and are not drawn.
        String[] v = new String[LABELS.length];
        // pa is dereferenced without a check, so it must not be null. patient, in contrast, may be
        // null.
        v[0] = pa.getPatientName() == null ? "" : pa.getPatientName().toString();
        v[1] = pa.getSSN();
        v[2] = DateUtils.formatJodaLocalDate(pa.getDoB());
        v[3] = str(pa.getGender());
        v[4] = pa.getPPS() == null ? "" : pa.getPPS().getAccount1();
        v[5] = pa.getMainPayor() == null ? "" : pa.getMainPayor().getName();
        v[6] = pa.getFacility() == null ? "" : pa.getFacility().getLabel();
        v[7] = pa.getFPS() == null ? "" : pa.getFPS().getAccount1();
        v[9] = str(pa.getPAType());
        // The effective value is converted with toLocalDate before formatting, the same conversion
        // used for the therapist signature below.
        v[10] = pa.getEffective() == null ? "" : DateUtils.formatJodaLocalDate(pa.getEffective().toLocalDate());
        v[12] = str(pa.getProgramType());
        // Concatenating the id with "" makes it text. A null patient leaves the Client # cell
        // empty.
        v[13] = patient == null ? "" : patient.getId() + "";
        Basic1 b1 = pa.getBasic1();
        if (b1 != null)
        {
            // The therapist's signature is taken for the session at the effective date, so it
            // needs both the therapist and that date. Without either one, v[8] stays null.
            if (b1.getTherapist() != null && pa.getEffective() != null)
                v[8] = b1.getTherapist().getSignature(session, pa.getEffective().toLocalDate());
            v[20] = str(b1.getMarital());
            v[21] = str(b1.getMilitaryStatus());
            v[22] = str(b1.getLanguage());
            // Concatenating with "" never produces an empty string, so cells filled this way are
            // always drawn, unlike cells filled through str.
            v[23] = b1.getHighestGrade() + "";
            v[30] = str(b1.getCDCPrimary());
            v[31] = b1.getCDCPrimaryNumber();
            v[32] = str(b1.getCDCSecondary());
            v[33] = b1.getCDCSecondaryNumber();
        }
        Basic2 b2 = pa.getBasic2();
        if (b2 != null)
        {
            // Level of Care is at index 11 but comes from Basic2, so it is blank when Basic2 is
            // absent even though its neighbours come from pa itself.
            v[11] = str(b2.getLevelCare());
            v[24] = str(b2.getEmployment());
            v[25] = str(b2.getEmploymentType());
            v[26] = b2.getAnnualIncome() + "";
            v[27] = b2.getDependents() + "";
            v[28] = str(b2.getPregnant());
            v[29] = DateUtils.formatJodaLocalDate(b2.getDueDate());
            v[34] = str(b2.getProblem1());
            v[35] = str(b2.getProblem2());
            v[36] = str(b2.getProblem3());
            v[37] = drug(b2.getDrug1());
            v[38] = drug(b2.getDrug2());
            v[39] = drug(b2.getDrug3());
            v[40] = b2.getTabaccoUse() + "";
            v[41] = b2.getSelfHelp30Day() + "";
            v[42] = b2.getArrest30Days() + "";
            v[43] = b2.getArrest12Months() + "";
            v[48] = b2.getSelfHarm90Day() + "";
            v[49] = b2.getRestrictivePlacement90Day() + "";
            v[50] = b2.getSchoolAbsent90Day() + "";
            v[51] = b2.getSchoolSuspend90Day() + "";
            v[52] = b2.getDayCareSuspend90Day() + "";
            v[53] = str(b2.getProtectiveOrder());
        }
        Residence res = pa.getResidence();
        if (res != null)
        {
            v[14] = str(res.getCountyOfResidence());
            v[15] = res.getZipOfResidence();
            v[16] = str(res.getLivingSituation());
            v[17] = str(res.getCurrentResidence());
            v[18] = str(res.getLegalStatus());
            v[19] = str(res.getIncarcerationStatus());
        }
        Diagnosis diag = pa.getDiagnosis();
        if (diag != null)
        {
            // The cell shows the first diagnosis code and its label, separated by one space.
            v[44] = diag.getCode1PA() == null ? "" : diag.getCode1PA().getCode() + " " + diag.getCode1PA().getLabel();
            // A GAF of zero or less is shown as "UK" instead of the number.
            v[45] = diag.getGAF() > 0 ? diag.getGAF() + "" : "UK";
        }
        CAR car = pa.getCAR();
        if (car != null)
        {
            // The nine CAR scores are joined by single spaces in a fixed order, feelings through
            // self-care.
            v[46] = car.getFeelingsScore() + " " + car.getThinkingScore() + " " + car.getDrugScore() + " "
                + car.getMedicalScore() + " " + car.getFamilyScore() + " " + car.getInterpersonalScore() + " "
                + car.getRoleScore() + " " + car.getSocioLegalScore() + " " + car.getSelfCareScore();
        }
        ASI asi = pa.getASI();
        if (asi != null)
        {
            // The six ASI scores come first, then " / ", then the seven T-ASI scores, all
            // space-separated.
            v[47] = asi.getASIMedical() + " " + asi.getASIEmploy() + " " + asi.getASIAlcoholUse() + " "
                + asi.getASIDrugUse() + " " + asi.getASILegalStatus() + " " + asi.getASIPsychStatus() + " / "
                + asi.getTASIChemical() + " " + asi.getTASISchool() + " " + asi.getTASIEmpSup() + " "
                + asi.getTASIFamily() + " " + asi.getTASIPeerSoc() + " " + asi.getTASILegal() + " "
                + asi.getTASIPsychiatric();
        }
        return v;
    }

    /**
     * Returns "drug, frequency", or just the drug when the frequency is null. It returns an empty
     * string when there is no drug entry or no drug used.
     */
    private static String drug(Basic2.CDCDrug d)
    {
        if (d == null || d.getDrugUsed() == null)
            return "";
        return d.getDrugUsed() + (d.getDrugFrequency() == null ? "" : ", " + d.getDrugFrequency());
    }

    /**
     * A null becomes "", which drawForeground treats as an empty cell.
     */
    private static String str(Object o)
    {
        return o == null ? "" : o.toString();
    }
}
