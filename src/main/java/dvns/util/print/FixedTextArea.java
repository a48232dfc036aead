package dvns.util.print;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Text wrapped into a fixed area of a printed page. The first line starts at its own x (after a
 * label printed on the form), the others at the left edge; all end at the right edge. Lines go
 * down one line height at a time from the top baseline to the bottom baseline; the text that
 * does not fit is kept as the overflow. Coordinates are those of the page graphics (y down).
 */
public class FixedTextArea {
    private Font _font;
    private List<String> _lines = new ArrayList<String>();
    private List<float[]> _origins = new ArrayList<float[]>();
    private String _overflow = "";

    /**
     * @param text the text, '\n' starting a new line
     * @param top baseline of the first line
     * @param bottom lowest baseline a line may have
     * @param firstX where the first line starts
     * @param right where every line ends
     * @param left where the lines after the first start
     */
    public FixedTextArea(String text, Font font, FontRenderContext frc,
                         float top, float bottom, float firstX, float right, float left) {
        _font = font;
        // One height serves every line, measured on a sample that has both an ascender and a
        // descender.
        float lineH = font.getLineMetrics("Xg", frc).getHeight();
        float y = top;
        float x = firstX;
        int start = 0;
        while (start < text.length()) {
            // The tolerance allows for rounding in the summed line heights, so a line whose
            // baseline should land exactly on bottom still prints.
            if (y > bottom + 0.01f) {
                // trim drops the spaces or newline left at the break.
                _overflow = text.substring(start).trim();
                return;
            }
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            // An empty line, from two '\n' in a row, still takes up one line height.
            if (end == start) {
                start++;
            } else {
                AttributedString as = new AttributedString(text.substring(start, end));
                as.addAttribute(TextAttribute.FONT, font);
                // Only the rest of the current line is measured, so a break never crosses a '\n'.
                LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), frc);
                // Taking the max with 1 keeps the width positive when firstX lies at or past
                // right.
                int pos = lbm.nextOffset(Math.max(right - x, 1f));
                addLine(text.substring(start, start + pos).trim(), x, y);
                start += pos;
                // At the end of the segment this steps over the '\n', or past the end of the text.
                if (start == end)
                    start++;
            }
            y += lineH;
            // Only the first line starts at firstX; every later line starts at left, whether it
            // follows a break or a '\n'.
            x = left;
        }
    }

    private void addLine(String line, float x, float y) {
        _lines.add(line);
        _origins.add(new float[] {x, y});
    }

    /**
     * @return the text that did not fit, "" when all of it did
     */
    public String getOverflow() {
        return _overflow;
    }

    public void draw(Graphics2D g) {
        g.setFont(_font);
        for (int i = 0; i < _lines.size(); i++)
            g.drawString(_lines.get(i), _origins.get(i)[0], _origins.get(i)[1]);
    }
}
