/*
 * Draws form 4711's marks with drawMarks on a white 850 by 1100 image, turned and shifted as a fax
 * might arrive, and reads them back with ScannedPage. The first test checks the decoded form id,
 * page number, page count and signature. The second feeds the pages to ScannableNoteUnit and
 * checks its status after each one. Page 2 is read with page 1 as its hint, and it gets a bar in
 * the signature box only when signed.
 */
package dvns.milan.scanning.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Faxed form pages: the code and the signature are read through the dots of a skewed, coarse fax,
 * and a form's pages are collated into complete, missing or duplicate.
 */
public class ScannedPageTest {
    private static final Logger LOG = Logger.getAnonymousLogger();

    @Test(timeout = 60000)
    public void codeAndSignatureAreReadFromASkewedFax() throws Exception {
        ScannedPage first = fax(1, false, null);
        // The decoded id, page 1 and page count 2 match what fax drew, despite the turn, the shift
        // and 100 dpi.
        assertEquals(4711, first.getServiceNoteFormId());
        assertEquals(1, first.getPageNumber());
        assertEquals(2, first.getNumPages());
        assertFalse("only the last page is signed", first.isSigned());
        // The same page 2, read with the same hint, differs only by the drawn bar.
        assertTrue(fax(2, true, first).isSigned());
        assertFalse(fax(2, false, first).isSigned());
    }

    @Test(timeout = 60000)
    public void pagesAreCollatedByTheirCode() throws Exception {
        ScannedPage first = fax(1, false, null);
        // A unit for form 4711 that expects 2 pages.
        ScannableNoteUnit unit = new ScannableNoteUnit(4711, (byte) 2);
        unit.addPage(first);
        assertEquals(ScannableNoteUnitStatus.MissingPages, unit.getStatus());
        unit.addPage(fax(2, true, first));
        assertEquals(ScannableNoteUnitStatus.Valid, unit.getStatus());
        // Adding page 2 a second time makes the unit duplicate instead of leaving it valid.
        unit.addPage(fax(2, true, first));
        assertEquals(ScannableNoteUnitStatus.DuplicatePages, unit.getStatus());
        try {
            // A page of form 4711 added to a unit for form 4712 must throw
            // IllegalArgumentException.
            new ScannableNoteUnit(4712, (byte) 2).addPage(first);
            fail("a page of another form was added");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }

    /** Page number of 2 of form 4711 as a 100 dpi fax, turned by 1.5 degrees and shifted down. */
    private static ScannedPage fax(int number, boolean signed, ScannedPage hint) throws Exception {
        BufferedImage img = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 850, 1100);
        // The turn is about the image's centre (425, 550) and is followed by a 15-pixel shift
        // down; both come before the scale, so they are in pixels, not points.
        g.rotate(Math.toRadians(-1.5), 425, 550);
        g.translate(0, 15);
        // Marks are laid out in points, and 100/72 maps them to 100 dpi; a 612-point width becomes
        // 850 pixels.
        g.scale(100 / 72.0, 100 / 72.0);
        ScannedPage.drawMarks(g, 4711, (byte) number, (byte) 2);
        if (signed)
            g.fillRect(ScannedPage.SIGNATURE.x + 20, ScannedPage.SIGNATURE.y + 15, 100, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new ScannedPage(out.toByteArray(), LOG, hint);
    }
}
