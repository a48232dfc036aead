/*
 * Reuses the cover page with a Medicare title and member label, and adds the physician's name on
 * the Admit Date row.
 */
package dvns.milan.reports;

import dvns.milan.data.Chart;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;

import java.util.List;

/**
 * Cover page of the Medicare packet: the Medicare title and number, and the client's physician.
 */
public class PriorAuthPageCover_Medicare extends PriorAuthPageCover
{
    public PriorAuthPageCover_Medicare(Session session, Chart chart, PriorAuth pa, List<String> overflow)
    {
        super(session, chart, pa, overflow);
    }

    @Override
    protected String getTitle()
    {
        return "MEDICARE OUTPATIENT TREATMENT REQUEST";
    }

    @Override
    protected String getMemberLabel()
    {
        return "Medicare #:";
    }

    @Override
    public void printBackground()
    {
        // The base cover draws first. The Physician blank then fills the space at 404 that the
        // Admit Date row leaves, ending at 570.
        super.printBackground();
        setFont(COMMON);
        float x = drawStringX("Physician:", 404, 510) + 2;
        fillRect(x, 508, 570 - x, 0.5f);
    }

    @Override
    public void printForeground()
    {
        super.printForeground();
        setFont(FILL);
        // Without the basic record the Physician blank stays empty.
        if (_pa.getBasic1() != null)
            drawString(_pa.getBasic1().getPhysicianName(), 450, 510);
    }
}
