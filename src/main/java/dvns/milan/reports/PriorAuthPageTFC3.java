/*
 * Prints the family-contact page for foster care: parents' and siblings' visit plans, phone and
 * mail restrictions, and worker comments. Thirteen boxes are filled from the TFC record in label
 * order. printBackground adds the A, B and C subheadings above their groups of labels.
 */
package dvns.milan.reports;

import dvns.milan.data.PriorAuth;
import dvns.milan.data.TFC;
import dvns.util.print.FixedTextArea;

import java.util.List;

/**
 * Third therapeutic foster care page: the plan for visits and contacts with the biological
 * parents and siblings, phone and mail restrictions, and the DHS worker's comments.
 */
public class PriorAuthPageTFC3 extends PriorAuthPage
{
    private static final String[] LABELS = { "PARENTS - FREQUENCY:", "PARENTS - LENGTH:", "PARENTS - LOCATION:",
        "PARENTS - PARTICIPANTS:", "PARENTS - RESPONSIBILITIES:", "SIBLINGS - FREQUENCY:", "SIBLINGS - LENGTH:",
        "SIBLINGS - LOCATION:", "SIBLINGS - PARTICIPANTS:", "SIBLINGS - RESPONSIBILITIES:",
        "PHONE RESTRICTIONS:", "MAIL RESTRICTIONS:", "DHS WORKER COMMENTS:" };
    /**
     * Tops by index with LABELS. The gaps at 556 and 386 leave room for the B and C subheadings.
     */
    private static final float[] TOPS = { 700, 680, 660, 640, 610, 540, 520, 500, 480, 450, 370, 330, 290 };

    private FixedTextArea[] _areas;

    public PriorAuthPageTFC3(PriorAuth pa, List<String> overflow)
    {
        super(pa, overflow);
        TFC t = pa.getTFC();
        // Without a TFC record the boxes get thirteen nulls.
        String[] texts = (t == null) ? new String[LABELS.length]
            : new String[] { t.getPFrequency(), t.getPLength(), t.getPLocation(), t.getPParts(), t.getPResps(),
                t.getSFrequency(), t.getSLength(), t.getSLocation(), t.getSParts(), t.getSResps(),
                t.getPRes(), t.getMRes(), t.getDHSComments() };
        _areas = buildBoxes(LABELS, TOPS, texts, 72);
    }

    @Override
    public int getPageNumber()
    {
        return 5;
    }

    @Override
    public void printBackground()
    {
        setFont(UCASE);
        centerString("PLAN FOR FAMILY VISITS OR CONTACTS", 736);
        setFont(COMMON);
        // Each subheading sits 16 points above its group's first label: 716 over 700, 556 over
        // 540, 386 over 370.
        drawString("A. With biological parents", 36, 716);
        drawString("B. With biological siblings", 36, 556);
        drawString("C. Phone or mail restrictions (explained where there are any)", 36, 386);
        drawBoxLabels(LABELS, TOPS);
        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground()
    {
        drawBoxes(_areas);
    }
}
