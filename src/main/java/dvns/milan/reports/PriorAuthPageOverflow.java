package dvns.milan.reports;

import dvns.milan.data.PriorAuth;
import dvns.util.print.FixedTextArea;

import java.util.ArrayList;
import java.util.List;

/**
 * Continuation pages: every line that did not fit on the earlier pages, one after another, on
 * as many pages as they need.
 */
public class PriorAuthPageOverflow extends PriorAuthPage
{
    /**
     * Measured from the page bottom like the other pages. FixedTextArea is given PAGE_HEIGHT minus
     * these.
     */
    private static final float TOP = 716, BOTTOM = 72;

    /**
     * The pages for the overflow lines, numbered from startPage; none when there are no lines.
     */
    public static List<PriorAuthPageOverflow> build(PriorAuth pa, int startPage, List<String> overflow)
    {
        List<PriorAuthPageOverflow> pages = new ArrayList<PriorAuthPageOverflow>();
        StringBuilder sb = new StringBuilder();
        // overflow must not be null. Lines are joined with a blank line between them.
        for (String line : overflow)
        {
            if (sb.length() > 0)
                sb.append("\n\n");
            sb.append(line);
        }
        String rest = sb.toString();
        // Each page takes what fits and hands the rest to the next. An empty list makes no pages.
        while (rest.length() > 0)
        {
            FixedTextArea ta = new FixedTextArea(rest, FILL, FRC, PAGE_HEIGHT - TOP, PAGE_HEIGHT - BOTTOM, 36, 574, 36);
            pages.add(new PriorAuthPageOverflow(pa, ta, startPage + pages.size()));
            rest = ta.getOverflow();
        }
        return pages;
    }

    private FixedTextArea _text;
    private int _pageNum;

    private PriorAuthPageOverflow(PriorAuth pa, FixedTextArea text, int pageNum)
    {
        // These pages produce no overflow of their own.
        super(pa, null);
        _text = text;
        _pageNum = pageNum;
    }

    @Override
    public int getPageNumber()
    {
        return _pageNum;
    }

    @Override
    public void printBackground()
    {
        setFont(UCASE);
        centerString("ADDITIONAL INFORMATION", 736);
        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground()
    {
        _text.draw(_g);
    }
}
