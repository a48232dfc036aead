package dvns.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Image helpers for locating printed marks on scanned pages.
 */
public class ImageUtils {

    /**
     * Where a template image matched best inside a larger image, and how many pixels differed.
     */
    public static class BestImageFit {
        private Rectangle _bounds;
        private long _pixelDiff;
        private float _diffPercent;
        private int _pad;

        BestImageFit(Rectangle bounds, long pixelDiff, long pixelCount) {
            _bounds = bounds;
            _pixelDiff = pixelDiff;
            // The cast comes before the division so the fraction is not truncated; for example, 30
            // of 1200 pixels gives 0.025.
            _diffPercent = (float) pixelDiff / pixelCount;
        }

        /**
         * @return the template's placement in the searched image; the rectangle itself, not a copy
         */
        public Rectangle getBounds() {
            return _bounds;
        }

        /**
         * @return the number of pixels that differ between template and image at the bounds
         */
        public long getPixelDiff() {
            return _pixelDiff;
        }

        /**
         * @return the differing pixels as a fraction of the template's pixels
         */
        public float getDiffPercent() {
            return _diffPercent;
        }

        public int getPad() {
            return _pad;
        }

        public void setPad(int pad) {
            _pad = pad;
        }

        public String toString() {
            return "[" + _bounds.x + "," + _bounds.y + " " + _bounds.width + "x" + _bounds.height
                    + " diff=" + _pixelDiff + " (" + _diffPercent + ") pad=" + _pad + "]";
        }
    }

    /**
     * Copies the given area of an image. Parts of the area outside the image are white, so
     * positions in the copy are always relative to the area's origin.
     */
    public static BufferedImage getSubImage(BufferedImage img, Rectangle r) {
        // TYPE_INT_RGB has no alpha, so any area left unpainted would be black; the white fill
        // makes it white.
        BufferedImage sub = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sub.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, r.width, r.height);
        // Drawing at -r.x, -r.y puts the area's origin at 0,0 of the copy.
        g.drawImage(img, -r.x, -r.y, null);
        g.dispose();
        return sub;
    }

    /**
     * Slides the template over every position of the image and compares them as black and white
     * pixels.
     * @param img the image searched
     * @param template the image looked for, no larger than img
     * @param maxDiff the largest number of differing pixels that is still a fit
     * @return the position with the fewest differing pixels, or null when the template does not
     * fit into the image or no position differs by maxDiff pixels or less
     */
    public static BestImageFit findBestFit(BufferedImage img, BufferedImage template, long maxDiff) {
        int tw = template.getWidth();
        int th = template.getHeight();
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (tw > iw || th > ih)
            return null;
        long[][] image = toBits(img);
        long[][] tmpl = toBits(template);
        // Words per row, 64 pixels each, rounded up; for example, a width of 100 gives 2 words.
        int words = (tw + 63) >> 6;
        // Compare the middle rows first: they hold most of a mark, so a poor position is
        // abandoned after a few rows
        int[] rowOrder = new int[th];
        for (int i = 0; i < th; i++)
            rowOrder[i] = th / 2 + ((i % 2 == 0) ? i / 2 : -(i + 1) / 2);

        // Starting one above maxDiff means a position becomes best only when it differs by at most
        // maxDiff pixels.
        long best = maxDiff + 1;
        int bestX = -1;
        int bestY = -1;
        long[] window = new long[words];
        for (int y = 0; y + th <= ih; y++) {
            for (int x = 0; x + tw <= iw; x++) {
                long diff = 0;
                // Once a position is no better than the best so far, its remaining rows are
                // skipped, and the partial diff then fails the test below.
                for (int i = 0; i < th && diff < best; i++) {
                    int row = rowOrder[i];
                    extract(image[y + row], x, tw, window);
                    long[] t = tmpl[row];
                    for (int k = 0; k < words; k++)
                        diff += Long.bitCount(window[k] ^ t[k]);
                }
                // The test is strictly less, so among equal diffs the first position wins,
                // scanning top to bottom and then left to right.
                if (diff < best) {
                    best = diff;
                    bestX = x;
                    bestY = y;
                    // No position can beat zero, so the scan stops here.
                    if (best == 0)
                        return new BestImageFit(new Rectangle(x, y, tw, th), 0, (long) tw * th);
                }
            }
        }
        if (bestX < 0)
            return null;
        return new BestImageFit(new Rectangle(bestX, bestY, tw, th), best, (long) tw * th);
    }

    /**
     * Packs each row into bits, 1 for a dark pixel (luminance below half), 64 pixels a word.
     */
    private static long[][] toBits(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Bits past the width stay 0, so the template's last word compares cleanly with extract's
        // masked window.
        long[][] bits = new long[h][(w + 63) >> 6];
        int[] rgb = new int[w];
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, rgb, 0, w);
            for (int x = 0; x < w; x++) {
                int p = rgb[x];
                // Integer luminance with weights 0.299, 0.587 and 0.114, scaled by 1000, with
                // alpha ignored; for example, pure red 255 gives 76, which counts as dark.
                int lum = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                if (lum < 128)
                    bits[y][x >> 6] |= 1L << (x & 63);
            }
        }
        return bits;
    }

    /**
     * Copies width bits of row, starting at bit x, into out; bits past width are cleared.
     */
    private static void extract(long[] row, int x, int width, long[] out) {
        int shift = x & 63;
        int first = x >> 6;
        for (int k = 0; k < out.length; k++) {
            int w = first + k;
            // The unsigned shift keeps the sign bit from spreading into the window.
            long v = row[w] >>> shift;
            // Shift 0 needs no next word, and in Java 1L << 64 is the same as << 0, which would OR
            // in the whole next word. The row's last word has nothing after it.
            if (shift != 0 && w + 1 < row.length)
                v |= row[w + 1] << (64 - shift);
            int left = width - (k << 6);
            // This clears the pixels past the template's width; for example, a width of 100 keeps
            // 36 bits of the second word.
            if (left < 64)
                v &= (1L << left) - 1;
            out[k] = v;
        }
    }
}
