package dvns.util.gridprint;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A filled box in a PrintContainer cell; one point high it prints as a rule.
 */
public class PrintRectangle implements PrintContainer.Item {
    private float _width;
    private float _height;

    public PrintRectangle(float width, float height) {
        _width = width;
        _height = height;
    }

    public float getWidth() {
        return _width;
    }

    public float getHeight() {
        return _height;
    }

    public void draw(Graphics2D g, float x, float y, float width, float height) {
        // Fills the whole box it is given, so with fill set it stretches over its cells; its own
        // size only counts toward the grid's sizes.
        g.fill(new Rectangle2D.Float(x, y, width, height));
    }
}
