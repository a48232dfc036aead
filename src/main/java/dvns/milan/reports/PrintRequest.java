package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.data.Chart;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;

import java.awt.Component;

/**
 * The request alone: its cover page and the signature page, without the clinical and plan pages.
 */
public class PrintRequest
{
    public static void print(Component parent, Session session, Chart chart, PriorAuth pa) throws Exception
    {
        // The argument 1 picks the request alone, as this class prints it; the PrintPriorAuth is
        // previewed directly.
        PrintPreview.show(parent, new PrintPriorAuth(session, chart, pa, 1));
    }
}
