package dvns.util.gridprint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out on printed pages in a grid, the way GridBagLayout lays out components: a
 * column is as wide and a row as tall as the largest item in it, an item spanning several cells
 * widens them evenly when they are too narrow, and the width left on the page goes to the
 * columns by their weightx; a grid wider than the page is scaled down to the page's width. Rows
 * run down onto as many pages as they need; the header rows are printed again at the top of every
 * page.
 */
public class PrintContainer {

    /**
     * Something placed in the grid: its own size, drawn into the box it is given.
     */
    public interface Item {
        float getWidth();
        float getHeight();
        void draw(Graphics2D g, float x, float y, float width, float height);
    }

    // Space kept after each item so that neighbouring columns do not touch
    private static final float GAP = 4;

    private int _headerRows;
    private List<Item> _items = new ArrayList<Item>();
    private List<PrintGBC> _gbcs = new ArrayList<PrintGBC>();

    public PrintContainer() {
        this(0);
    }

    /**
     * @param headerRows the rows above this one are repeated at the top of every page
     */
    public PrintContainer(int headerRows) {
        _headerRows = headerRows;
    }

    public void add(Item item, PrintGBC gbc) {
        _items.add(item);
        _gbcs.add(gbc);
    }

    /**
     * Lays the items out in the imageable area of pf and appends one page to the book for each
     * page they fill.
     */
    public void appendToBook(Book book, PageFormat pf) {
        // The grid runs to the furthest cell any item reaches, and has at least the header rows
        // even when none of them holds an item.
        int cols = 0;
        int rows = _headerRows;
        for (PrintGBC c : _gbcs) {
            cols = Math.max(cols, c.gridx + c.gridwidth);
            rows = Math.max(rows, c.gridy + c.gridheight);
        }
        // gridx, gridy and the spans are used as plain indexes, so each must be an explicit,
        // non-negative value.
        final float[] colW = sizes(true, cols);
        final float[] rowH = sizes(false, rows);

        double[] weight = new double[cols];
        double total = 0;
        for (PrintGBC c : _gbcs)
            for (int i = c.gridx; i < c.gridx + c.gridwidth; i++)
                weight[i] = Math.max(weight[i], c.weightx);
        float used = 0;
        for (int i = 0; i < cols; i++) {
            total += weight[i];
            used += colW[i];
        }
        // For example, a page 500 wide with columns of 300 and 100 weighted 1 and 3 leaves 100
        // extra, giving 325 and 175.
        float extra = (float) pf.getImageableWidth() - used;
        if (extra > 0 && total > 0)
            for (int i = 0; i < cols; i++)
                colW[i] += (float) (extra * weight[i] / total);
        // Text and rules shrink with the grid, and no extra width is added then; for example, a
        // grid 600 wide on a page 450 wide gives a scale of 0.75.
        final float scale = extra < 0 ? (float) pf.getImageableWidth() / used : 1;
        final float[] colX = new float[cols + 1];
        for (int i = 0; i < cols; i++)
            colX[i + 1] = colX[i] + colW[i];

        // Row tops: header rows from the top of the page, each page's rows below the header
        final float[] rowY = new float[rows + 1];
        // Header rows have the same tops on every page, and body rows are placed below them.
        float header = 0;
        for (int r = 0; r < _headerRows; r++) {
            rowY[r] = header;
            header += rowH[r];
        }
        List<int[]> pages = new ArrayList<int[]>();
        int start = _headerRows;
        float y = header;
        for (int r = _headerRows; r < rows; r++) {
            // Row heights are unscaled, so the page height is divided by the scale. The r > start
            // test puts at least one row on each page, even a row taller than the page.
            if (r > start && y + rowH[r] > pf.getImageableHeight() / scale) {
                pages.add(new int[] {start, r});
                start = r;
                y = header;
            }
            rowY[r] = y;
            y += rowH[r];
        }
        // The last range is always added, so a grid with no body rows still prints one page with
        // the header.
        pages.add(new int[] {start, rows});

        for (final int[] page : pages) {
            book.append(new Printable() {
                public int print(Graphics g, PageFormat format, int pageIndex) {
                    // Drawing on a copy keeps the translate and scale from carrying into the rest
                    // of the printing.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.translate(format.getImageableX(), format.getImageableY());
                    g2.scale(scale, scale);
                    g2.setColor(Color.black);
                    for (int i = 0; i < _items.size(); i++) {
                        PrintGBC c = _gbcs.get(i);
                        // Header items print on every page, and any other item prints on the page
                        // holding its first row, with the height of all the rows it spans.
                        if (c.gridy < _headerRows || (c.gridy >= page[0] && c.gridy < page[1]))
                            drawItem(g2, _items.get(i), c, colX[c.gridx], rowY[c.gridy],
                                     colX[c.gridx + c.gridwidth] - colX[c.gridx],
                                     span(rowH, c.gridy, c.gridheight));
                    }
                    g2.dispose();
                    // The Book holds one Printable per page, so every index it asks for exists.
                    return PAGE_EXISTS;
                }
            }, pf);
        }
    }

    /**
     * Places the item in its cells by the anchor, stretched where fill asks for it.
     */
    private static void drawItem(Graphics2D g, Item item, PrintGBC c, float x, float y, float w, float h) {
        // Without fill the item keeps its own size, which can be larger than its cells.
        boolean fillW = c.fill == GridBagConstraints.HORIZONTAL || c.fill == GridBagConstraints.BOTH;
        boolean fillH = c.fill == GridBagConstraints.VERTICAL || c.fill == GridBagConstraints.BOTH;
        float iw = fillW ? w : item.getWidth();
        float ih = fillH ? h : item.getHeight();
        int a = c.anchor;
        // LINE_END and the other right-side anchors always mean the right, whatever the component
        // orientation.
        if (in(a, GridBagConstraints.EAST, GridBagConstraints.NORTHEAST, GridBagConstraints.SOUTHEAST,
               GridBagConstraints.LINE_END, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.LAST_LINE_END))
            x += w - iw;
        else if (!in(a, GridBagConstraints.WEST, GridBagConstraints.NORTHWEST, GridBagConstraints.SOUTHWEST,
                     GridBagConstraints.LINE_START, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.LAST_LINE_START))
            x += (w - iw) / 2;
        if (in(a, GridBagConstraints.SOUTH, GridBagConstraints.SOUTHWEST, GridBagConstraints.SOUTHEAST,
               GridBagConstraints.PAGE_END, GridBagConstraints.LAST_LINE_START, GridBagConstraints.LAST_LINE_END))
            y += h - ih;
        else if (!in(a, GridBagConstraints.NORTH, GridBagConstraints.NORTHWEST, GridBagConstraints.NORTHEAST,
                     GridBagConstraints.PAGE_START, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.FIRST_LINE_END))
            y += (h - ih) / 2;
        item.draw(g, x, y, iw, ih);
    }

    /**
     * Column widths (or row heights): single cells first, then wider spans, each widening its
     * cells evenly by what they still lack.
     */
    private float[] sizes(boolean horizontal, int n) {
        float[] size = new float[n];
        int maxSpan = 1;
        // maxSpan grows during the first pass, so there is one pass per span length up to the
        // widest span. Shorter spans settle first, so a wide item only adds what its cells still
        // lack.
        for (int span = 1; span <= maxSpan; span++) {
            for (int i = 0; i < _items.size(); i++) {
                PrintGBC c = _gbcs.get(i);
                int first = horizontal ? c.gridx : c.gridy;
                int cells = horizontal ? c.gridwidth : c.gridheight;
                maxSpan = Math.max(maxSpan, cells);
                if (cells != span)
                    continue;
                // GAP is added to widths only; rows get no extra space.
                float need = horizontal ? _items.get(i).getWidth() + GAP : _items.get(i).getHeight();
                float have = span(size, first, cells);
                if (need > have)
                    for (int k = first; k < first + cells; k++)
                        size[k] += (need - have) / cells;
            }
        }
        return size;
    }

    private static boolean in(int value, int... values) {
        for (int v : values)
            if (v == value)
                return true;
        return false;
    }

    private static float span(float[] size, int first, int cells) {
        float s = 0;
        for (int i = first; i < first + cells; i++)
            s += size[i];
        return s;
    }
}
