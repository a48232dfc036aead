package dvns.milan.reports;

import dvns.milan.data.APSName;
import dvns.milan.data.PriorAuth;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * One page of a prior authorization packet on US Letter paper. Page classes give their
 * coordinates in points from the bottom left corner of the paper, as the printed forms are
 * measured; they are turned into graphics coordinates here. printBackground draws the form,
 * printForeground the record's values over it, and text too long for its box goes to the
 * overflow list, printed later on the overflow pages.
 */
public abstract class PriorAuthPage
{
    /**
     * The words printed across a page by printWaterMark.
     */
    public static enum WaterMark
    {
        DRAFT("DRAFT"), TRAINING("TRAINING"), DEFUNCT("DEFUNCT"), SUSPENDED("SUSPENDED"), TERMINATED("TERMINATED");

        private String _text;
        WaterMark(String text) { _text = text; }
        public String toString() { return _text; }
    }

    /**
     * US Letter in points, the frame for every page coordinate.
     */
    protected static final float PAGE_WIDTH = 612f;
    protected static final float PAGE_HEIGHT = 792f;

    protected static final Font UCASE = new Font("SansSerif", Font.BOLD, 9);
    protected static final Font COMMON = new Font("Serif", Font.PLAIN, 9);
    protected static final Font DETAILS = new Font("Serif", Font.PLAIN, 8);
    protected static final Font FILL = new Font("SansSerif", Font.PLAIN, 8);
    private static final Font CHECK = new Font("SansSerif", Font.BOLD, 9);
    private static final Font MARK = new Font("SansSerif", Font.BOLD, 96);

    // Fractional metrics, as the print jobs set them
    protected static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    protected PriorAuth _pa;
    protected List<String> _overflow;
    protected Graphics2D _g;
    protected int _numPages;

    /**
     * With a null overflow list, text that does not fit is dropped.
     */
    protected PriorAuthPage(PriorAuth pa, List<String> overflow)
    {
        _pa = pa;
        _overflow = overflow;
    }

    public abstract int getPageNumber();

    public abstract void printBackground();

    public abstract void printForeground();

    /**
     * Whether a request in this status prints with the DRAFT mark.
     */
    public boolean needsDraft(PriorAuth.PAStatus status)
    {
        return status == PriorAuth.PAStatus.REVIEW || status == PriorAuth.PAStatus.PROPOSED
            || status == PriorAuth.PAStatus.COMPLETED;
    }

    /**
     * Draws the whole page. A translate done by printBackground holds for printForeground too,
     * and is undone before the header and page number.
     */
    public void print(Graphics2D g, int numPages)
    {
        // The helpers draw on _g, so it must be set before printBackground or printForeground run.
        _g = g;
        _numPages = numPages;
        // Transform and font are restored at the end; the color is left black.
        AffineTransform at = g.getTransform();
        Font font = g.getFont();
        g.setColor(Color.BLACK);
        printBackground();
        printForeground();
        // Undoes any translate from the page, so the header and page number sit in plain page
        // coordinates.
        g.setTransform(at);
        printHeader();
        printPageNumber();
        g.setFont(font);
    }

    /**
     * The client, request type and effective date above the form, and the mark of the request's
     * status across it.
     */
    protected void printHeader()
    {
        setFont(DETAILS);
        drawString(getPatientName(), 36, 762);
        String right = (_pa.getPAType() == null ? "" : _pa.getPAType() + " request")
            + (_pa.getEffective() == null ? "" : ", effective " + DateUtils.formatJodaLocalDate(_pa.getEffective().toLocalDate()));
        drawString(right, 574 - stringWidth(right), 762);
        fillRect(36, 758, 538, 0.5f);

        PriorAuth.PAStatus status = _pa.getStatus();
        // Defunct, suspended and terminated are checked before draft; only one mark prints.
        if (status == PriorAuth.PAStatus.DEFUNCT)
            printWaterMark(_g, WaterMark.DEFUNCT);
        else if (status == PriorAuth.PAStatus.SUSPENDED)
            printWaterMark(_g, WaterMark.SUSPENDED);
        else if (status == PriorAuth.PAStatus.TERMINATED)
            printWaterMark(_g, WaterMark.TERMINATED);
        else if (needsDraft(status))
            printWaterMark(_g, WaterMark.DRAFT);
    }

    protected void printPageNumber()
    {
        setFont(DETAILS);
        // A numPages of 0 or less prints "Page n" without " of".
        centerString("Page " + getPageNumber() + (_numPages > 0 ? " of " + _numPages : ""), 52);
    }

    /**
     * Writes the mark in large light grey letters diagonally across the page.
     */
    protected void printWaterMark(Graphics2D g, WaterMark mark)
    {
        AffineTransform at = g.getTransform();
        Font font = g.getFont();
        Color color = g.getColor();
        // Turns the page 45 degrees about its center, so the mark rises from lower left to upper
        // right.
        g.rotate(-Math.PI / 4, PAGE_WIDTH / 2, PAGE_HEIGHT / 2);
        g.setFont(MARK);
        g.setColor(new Color(215, 215, 215));
        float w = (float) MARK.getStringBounds(mark.toString(), FRC).getWidth();
        // Centered across; the baseline 32 points below the middle puts the 96-point capitals
        // about across the center.
        g.drawString(mark.toString(), (PAGE_WIDTH - w) / 2, PAGE_HEIGHT / 2 + 32);
        // The graphics state goes back as it was, so later drawing is not rotated, large or grey.
        g.setTransform(at);
        g.setFont(font);
        g.setColor(color);
    }

    /**
     * "First Middle Last Suffix" of the client as the request holds the name.
     */
    protected String getPatientName()
    {
        APSName name = _pa.getPatientName();
        if (name == null)
            return "";
        StringBuilder sb = new StringBuilder(text(name.getFirst()));
        // Middle name and suffix are added only when not empty; the trim drops the leading space
        // when the first name is empty.
        if (text(name.getMiddle()).length() > 0)
            sb.append(' ').append(name.getMiddle());
        sb.append(' ').append(text(name.getLast()));
        if (text(name.getSuffixStr()).length() > 0)
            sb.append(' ').append(name.getSuffixStr());
        return sb.toString().trim();
    }

    /**
     * A box of text in the FILL font: first baseline at top, none below bottom, the first line
     * from firstX and the others from left, all to right. What does not fit goes to the overflow
     * list under the label.
     */
    protected FixedTextArea buildTextArea(String text, float top, float bottom, float firstX, float right, float left, String label)
    {
        // Tops and bottoms are turned from page coordinates into graphics y.
        FixedTextArea ta = new FixedTextArea(text(text), FILL, FRC, PAGE_HEIGHT - top, PAGE_HEIGHT - bottom, firstX, right, left);
        // The rest prints later as "label (continued): rest".
        if (ta.getOverflow().length() > 0 && _overflow != null)
            _overflow.add(label + " (continued): " + ta.getOverflow());
        return ta;
    }

    /**
     * A box under each label: the text starts after the label, at its baseline in tops, and runs
     * down to 10 points above the next label, the last one to end. The overflow goes under the
     * label.
     */
    protected FixedTextArea[] buildBoxes(String[] labels, float[] tops, String[] texts, float end)
    {
        FixedTextArea[] areas = new FixedTextArea[labels.length];
        for (int i = 0; i < labels.length; i++)
        {
            // Tops run down the page: with tops {700, 640} and end 500, the first box ends at 650
            // and the second at 500.
            float bottom = (i + 1 < tops.length ? tops[i + 1] + 10 : end);
            // The first line starts 6 points after the label; the next lines start at the left
            // margin, 36.
            float firstX = 36 + (float) UCASE.getStringBounds(labels[i], FRC).getWidth() + 6;
            // The overflow heading drops colons: "Notes:" becomes "Notes".
            areas[i] = buildTextArea(texts[i], tops[i], bottom, firstX, 574, 36, labels[i].replace(":", ""));
        }
        return areas;
    }

    protected void drawBoxLabels(String[] labels, float[] tops)
    {
        setFont(UCASE);
        for (int i = 0; i < labels.length; i++)
            drawString(labels[i], 36, tops[i]);
    }

    protected void drawBoxes(FixedTextArea[] areas)
    {
        for (FixedTextArea ta : areas)
            ta.draw(_g);
    }

    /**
     * Draws text wrapped in the current font; what does not fit is left out.
     */
    protected void wrapText(String text, float top, float bottom, float firstX, float right, float left)
    {
        // Unlike buildTextArea, nothing is added to the overflow list.
        new FixedTextArea(text(text), _g.getFont(), FRC, PAGE_HEIGHT - top, PAGE_HEIGHT - bottom, firstX, right, left).draw(_g);
    }

    protected void setFont(Font font)
    {
        _g.setFont(font);
    }

    protected void translate(float x, float y)
    {
        _g.translate(x, y);
    }

    protected void drawString(String s, float x, float y)
    {
        // Null or empty strings draw nothing; y is turned into graphics y.
        if (s != null && s.length() > 0)
            _g.drawString(s, x, PAGE_HEIGHT - y);
    }

    /**
     * Draws the string and returns the x where it ends.
     */
    protected float drawStringX(String s, float x, float y)
    {
        drawString(s, x, y);
        return x + stringWidth(s);
    }

    protected void centerString(String s, float y)
    {
        drawString(s, (PAGE_WIDTH - stringWidth(s)) / 2, y);
    }

    protected float stringWidth(String s)
    {
        return (float) _g.getFont().getStringBounds(text(s), FRC).getWidth();
    }

    /**
     * A filled rectangle whose bottom edge is at y; thin ones are the form's lines.
     */
    protected void fillRect(float x, float y, float width, float height)
    {
        // With y 758 and height 0.5 the rectangle's graphics top is 792 - 758 - 0.5 = 33.5.
        _g.fill(new Rectangle2D.Float(x, PAGE_HEIGHT - y - height, width, height));
    }

    /**
     * An empty check box whose left edge is at x, sitting on the baseline y.
     */
    protected void drawBox(float x, float y)
    {
        _g.setStroke(new BasicStroke(0.5f));
        // An 8-point square with its bottom edge on y.
        _g.draw(new Rectangle2D.Float(x, PAGE_HEIGHT - y - 8, 8, 8));
    }

    /**
     * A check box just left of x and its label from x; returns where the label ends.
     */
    protected float drawCheckable(String label, float x, float y)
    {
        // The box sits 1 point under the baseline and ends 2 points short of the label.
        drawBox(x - 10, y - 1);
        return drawStringX(label, x, y);
    }

    /**
     * The mark of a ticked box, starting at x on the baseline y.
     */
    protected void checkMark(float x, float y)
    {
        Font font = _g.getFont();
        // The mark is drawn in CHECK; the caller's font is restored after.
        _g.setFont(CHECK);
        drawString("X", x, y);
        _g.setFont(font);
    }

    protected static String text(String s)
    {
        return s == null ? "" : s;
    }
}
