/*
 * Presents a list of images as a Pageable whose pages are all printed by this same object.
 * getPageFormat builds a default Paper with an 18-point margin on every side and turns it
 * landscape for a wide image. print scales the image by the smaller of the two width and height
 * ratios so that it fits the imageable area, then centres it there.
 */
package dvns.util.print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.List;

/**
 * Images printed one to a page, each scaled to fit the page and centred on it. A page is
 * landscape when its image is wider than it is tall.
 */
public class PrintableImages implements Pageable, Printable {
    // Margin around the image, in points
    private static final double MARGIN = 18;

    private List<BufferedImage> _pages;

    public PrintableImages(List<BufferedImage> pages) {
        _pages = pages;
    }

    public int getNumberOfPages() {
        return _pages.size();
    }

    public PageFormat getPageFormat(int pageIndex) {
        BufferedImage img = _pages.get(pageIndex);
        Paper paper = new Paper();
        paper.setImageableArea(MARGIN, MARGIN, paper.getWidth() - 2 * MARGIN, paper.getHeight() - 2 * MARGIN);
        PageFormat pf = new PageFormat();
        pf.setPaper(paper);
        // An image whose width equals its height stays portrait.
        pf.setOrientation(img.getWidth() > img.getHeight() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        return pf;
    }

    public Printable getPrintable(int pageIndex) {
        return this;
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        // Out-of-range indices answer NO_SUCH_PAGE, while getPageFormat would throw for them.
        if (pageIndex < 0 || pageIndex >= _pages.size())
            return NO_SUCH_PAGE;
        BufferedImage img = _pages.get(pageIndex);
        // For example, a 1000 by 500 image in a 720 by 540 area gives min(0.72, 1.08) = 0.72, so
        // it is drawn 720 by 360 and sits 90 points lower. Small images are scaled up the same
        // way.
        double scale = Math.min(pf.getImageableWidth() / img.getWidth(), pf.getImageableHeight() / img.getHeight());
        // The int cast truncates, so the drawn size never exceeds the area.
        int w = (int) (img.getWidth() * scale);
        int h = (int) (img.getHeight() * scale);
        int x = (int) (pf.getImageableX() + (pf.getImageableWidth() - w) / 2);
        int y = (int) (pf.getImageableY() + (pf.getImageableHeight() - h) / 2);
        Graphics2D g2 = (Graphics2D) g;
        // Bilinear interpolation smooths the scaled image.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(img, x, y, w, h, null);
        return PAGE_EXISTS;
    }
}
