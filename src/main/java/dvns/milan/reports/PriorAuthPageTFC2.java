/*
 * Prints the second foster-care page: thirteen labelled boxes filled from the TFC record's skill,
 * activity and provider fields, in label order. printBackground draws the title and labels, and
 * printForeground draws the boxes built in the constructor.
 */
package dvns.milan.reports;

import dvns.milan.data.PriorAuth;
import dvns.milan.data.TFC;
import dvns.util.print.FixedTextArea;

import java.util.List;

/**
 * Second therapeutic foster care page: the skills the placement works on, the activities in
 * the home and who provides them.
 */
public class PriorAuthPageTFC2 extends PriorAuthPage
{
    private static final String[] LABELS = { "SUBSTANCE ABUSE EDUCATION/PREVENTION/THERAPY:",
        "SUBSTANCE ABUSE PROVIDED BY:", "BASIC LIVING SKILLS ISSUES:", "BASIC LIVING SKILLS ACTIVITIES:",
        "BASIC LIVING SKILLS PROVIDED BY:", "SOCIAL SKILLS ISSUES:", "SOCIAL SKILLS ACTIVITIES:",
        "SOCIAL SKILLS PROVIDED BY:", "INDEPENDENT LIVING SKILLS:", "INDEPENDENT LIVING ACTIVITIES:",
        "INDEPENDENT LIVING PROVIDED BY:", "RECREATIONAL ACTIVITIES:", "RECREATION PROVIDED BY:" };
    /**
     * Each top pairs by index with LABELS, and the last box runs down to the 72 passed to
     * buildBoxes.
     */
    private static final float[] TOPS = { 716, 650, 630, 580, 530, 510, 460, 410, 390, 340, 290, 270, 110 };

    private FixedTextArea[] _areas;

    public PriorAuthPageTFC2(PriorAuth pa, List<String> overflow)
    {
        super(pa, overflow);
        TFC t = pa.getTFC();
        // Without a TFC record the boxes get an array of thirteen nulls.
        String[] texts = (t == null) ? new String[LABELS.length]
            : new String[] { t.getSubsActs(), t.getSubsProvider(), t.getBasicIssues(), t.getBasicActs(),
                t.getBasicProvider(), t.getSocialIssues(), t.getSocialActs(), t.getSocialProvider(),
                t.getIndSkills(), t.getIndActs(), t.getIndProvider(), t.getRecPlan(), t.getRecProvider() };
        _areas = buildBoxes(LABELS, TOPS, texts, 72);
    }

    @Override
    public int getPageNumber()
    {
        return 4;
    }

    @Override
    public void printBackground()
    {
        setFont(UCASE);
        centerString("THERAPEUTIC FOSTER CARE SKILLS AND ACTIVITIES", 736);
        drawBoxLabels(LABELS, TOPS);
        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground()
    {
        drawBoxes(_areas);
    }
}
