/*
 * Prints the first foster-care page. The constructor fills nine labelled boxes from the request's
 * TFC record and the treatment plan's interpretive summary. printBackground draws the title, the
 * Status and Outcome blanks and the box labels. printForeground prints status and outcome, then
 * the boxes. join merges contact parts into one line.
 */
package dvns.milan.reports;

import dvns.milan.data.PriorAuth;
import dvns.milan.data.TFC;
import dvns.milan.data.TxPlan;
import dvns.util.print.FixedTextArea;

import java.util.List;

/**
 * First therapeutic foster care page, in place of the CAR pages: the plan's status, school,
 * physician and workers, medications, allowance, crisis plan and the plan's interpretive summary.
 */
public class PriorAuthPageTFC1 extends PriorAuthPage
{
    /**
     * Labels and TOPS pair by index and must stay the same length as the texts array.
     */
    private static final String[] LABELS = { "SCHOOL:", "SPECIAL EDUCATION SERVICES:", "PHYSICIAN:",
        "PRIMARY CASE WORKER SUPERVISOR:", "SECONDARY CASE WORKER:", "MEDICATIONS:", "ALLOWANCE:",
        "CRISIS INTERVENTION PLAN:", "INTERPRETIVE SUMMARY:" };
    private static final float[] TOPS = { 700, 682, 636, 612, 594, 560, 480, 440, 300 };

    private FixedTextArea[] _areas;

    public PriorAuthPageTFC1(PriorAuth pa, TxPlan txPlan, List<String> overflow)
    {
        super(pa, overflow);
        TFC t = pa.getTFC();
        String summary = txPlan == null ? "" : txPlan.getInterpSummary();
        // Without a TFC record every box is blank except the interpretive summary, which comes
        // from the plan.
        String[] texts = (t == null) ? new String[] { "", "", "", "", "", "", "", "", summary }
            : new String[] { t.getSchName(), t.getSpecialEd(),
                join(t.getPhysician(), t.getPhysPhone(), t.getPhysAddr()), t.getWorkerSup(),
                join(t.getWorker2(), t.getWrkr2Phone(), t.getWrkr2Addr())
                    + (text(t.getWrkr2Sup()).length() > 0 ? "; supervisor " + t.getWrkr2Sup() : ""),
                t.getMedications(), t.getAllowance(), t.getCrisisPlan(), summary };
        _areas = buildBoxes(LABELS, TOPS, texts, 72);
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
        centerString("THERAPEUTIC FOSTER CARE SERVICE PLAN", 736);
        setFont(COMMON);
        float x = drawStringX("Status:", 36, 716);
        fillRect(x + 2, 714, 150, 0.5f);
        x = drawStringX("Outcome:", 250, 716);
        fillRect(x + 2, 714, 572 - x - 2, 0.5f);
        drawBoxLabels(LABELS, TOPS);
        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground()
    {
        TFC t = _pa.getTFC();
        setFont(FILL);
        if (t != null)
        {
            drawString(t.getStatus() == null ? "" : t.getStatus().toString(), 70, 716);
            String outcome = t.getOutcome() == null ? "" : t.getOutcome().toString();
            // For an OTHER outcome the free-text explanation follows the outcome's label.
            if (t.getOutcome() == TFC.Outcome.OTHER)
                outcome = outcome + ": " + text(t.getOutOther());
            drawString(outcome, 296, 716);
        }
        drawBoxes(_areas);
    }

    /**
     * The non-empty parts, separated by commas.
     */
    static String join(String... parts)
    {
        // Skips each part whose text() is empty and puts ", " only between kept parts, so there is
        // never a leading or trailing comma.
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
        {
            if (text(p).length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(p);
        }
        return sb.toString();
    }
}
