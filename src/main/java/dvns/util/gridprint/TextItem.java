/*
 * Measures one string once, in a given font and render context, and gives that width and the
 * font's line height as its cell size.
 */
package dvns.util.gridprint;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/**
 * One line of text in a PrintContainer cell.
 */
public class TextItem implements PrintContainer.Item {
    private Font _font;
    private String _text;
    private float _width;
    private float _height;
    private float _ascent;

    /**
     * @return the context that printed text is measured in: no transform, antialiased,
     * fractional metrics
     */
    public static FontRenderContext createFontRenderContext() {
        return new FontRenderContext(null, true, true);
    }

    public TextItem(Font font, FontRenderContext frc, String text) {
        _font = font;
        _text = text;
        _width = (float) font.getStringBounds(text, frc).getWidth();
        LineMetrics lm = font.getLineMetrics(text, frc);
        _height = lm.getHeight();
        _ascent = lm.getAscent();
    }

    public float getWidth() {
        return _width;
    }

    public float getHeight() {
        return _height;
    }

    public void draw(Graphics2D g, float x, float y, float width, float height) {
        g.setFont(_font);
        // drawString puts the baseline at y, so adding the ascent puts the top of the text at the
        // top of the box; the box's width and height are not used.
        g.drawString(_text, x, y + _ascent);
    }
}
