/*
 * Prints a note form for the first patient, draws a signature on its last page, and sends the
 * pages as PNGs with fax under the form id read back from the first page. The form is printed a
 * second time, and a letter without dots is faxed as formId + 1, the id the test takes that second
 * form to have. The Post FaxNotes wizard then posts the first form and refuses the letter. The
 * chart is read back to check the stored note and the questionable list. StandIn is restarted
 * around each test, so form ids and stored notes start from the seed.
 */
package dvns.milan.scanning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.milan.MilanApp;
import dvns.milan.StandIn;
import dvns.milan.data.Chart;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.io.ServiceTransaction;
import dvns.milan.reports.PrintServiceForm;
import dvns.milan.scanning.data.ScannedPage;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A note form printed for Alice is filled and signed on its printed image, faxed back through the
 * fax line's stand-in and posted with Actions > Post FaxNotes; a faxed page without the form's
 * dots is refused.
 */
public class FaxPostingTest {
    // Fax resolution, dots per inch
    private static final int DPI = 200;

    @Before
    public void start() throws Exception {
        StandIn.start();
    }

    @After
    public void stop() {
        StandIn.stop();
    }

    @Test(timeout = 120000)
    public void signedFaxIsPostedToItsNoteAndAPageWithoutDotsIsRefused() throws Exception {
        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        // getChart is called again at the end with the same arguments, so the note posted by the
        // wizard is loaded fresh.
        Chart chart = session.getChart(io, session.getPatients().get(0), true);
        List<BufferedImage> form = print(session, chart, io);
        // Only the last page gets the signature.
        sign(form.get(form.size() - 1));
        List<byte[]> signed = new ArrayList<byte[]>();
        for (BufferedImage page : form)
            signed.add(png(page));
        // The form id is decoded from the printed marks of the first page, with no hint, so the
        // test does not need to know how ids are assigned.
        int formId = new ScannedPage(signed.get(0), Logger.getAnonymousLogger(), null).getServiceNoteFormId();
        fax(io.getComm(), formId, signed);
        // This second form is never faxed as itself; its id is used only to send the letter, so
        // the wizard has two forms to post.
        print(session, chart, io);
        // Text without alignment dots, so posting this page must fail.
        BufferedImage letter = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
        fill(letter).drawString("A letter, not a note form", 100, 100);
        fax(io.getComm(), formId + 1, Arrays.asList(png(letter)));

        MilanApp app = StandIn.app();
        StandIn.clickMenu(app, "Actions", "Post FaxNotes");
        // The title counts both faxed forms, and the signed form comes first.
        Window wizard = StandIn.window("Post FaxNote #" + formId + " (1 of 2)");
        // The assert message ties the enabled Post button to the signature being found.
        assertTrue("the signature is found", StandIn.button(wizard, "Post").isEnabled());
        StandIn.press(StandIn.button(wizard, "Post"));
        // Posting the first form moves on to the letter, which fails with an error dialog that
        // names its form id.
        Window refused = StandIn.window("Error Posting FaxNote #" + (formId + 1));
        assertTrue(String.valueOf(StandIn.find(refused, JOptionPane.class).getMessage())
                .contains("does not show the alignment dots of a note form"));
        StandIn.press(StandIn.button(refused, "OK"));
        StandIn.press(StandIn.button(StandIn.window("Finished Posting FaxNotes"), "OK"));

        // Exactly one note must exist, signed, holding every faxed page; its last stored image
        // must equal the signed PNG byte for byte.
        List<Service> notes = ServiceTransaction.get(session, session.getChart(io, chart.getPatient(), true), io.getComm(), 1);
        assertEquals(1, notes.size());
        ServiceSequence note = notes.get(0).getCurrent();
        assertEquals(ServiceSequence.Status.SIGNED, note.getStatus());
        assertEquals(signed.size(), note.getNumberImages());
        assertArrayEquals(signed.get(signed.size() - 1), note.getAllImages().get(signed.size() - 1));
        // The refused letter's id is the only entry in the questionable list.
        assertEquals(Arrays.asList(formId + 1), ServiceForm.getQuestionable(io.getComm()));
    }

    /** Prints one form for Alice's therapy through the program's FaxNote printing; its pages as faxed images. */
    private static List<BufferedImage> print(Session session, Chart chart, MilanIO io) throws Exception {
        // A prior auth for the patient ending three months from today, with the first PA type;
        // every other argument is zero, null or false.
        PriorAuth pa = new PriorAuth(0, 0, 0, 0, 0, null, null, null, null, null, null, null, null, new LocalDate().plusMonths(3),
                null, null, null, null, null, null, null, PriorAuth.PAType.values()[0], null, null, null, null, null,
                null, null, null, false, false, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, chart.getPatient(), false, 0);
        // createForm answers a list of books, and the first one is the form.
        Book book = PrintServiceForm.createForm(new LocalDate(), session.getTherapist(1), session.getFacilities().get(0),
                session.getCodeGroup(1), 0, 1, pa, null, session, chart, io, null, null).get(0);
        List<BufferedImage> pages = new ArrayList<BufferedImage>();
        for (int p = 0; p < book.getNumberOfPages(); p++) {
            PageFormat pf = book.getPageFormat(p);
            // PageFormat sizes are in points, 72 to the inch, so the image holds the page at DPI.
            // For example, a 612-point width gives 612 * 200 / 72 = 1700 pixels.
            BufferedImage img = new BufferedImage((int) (pf.getWidth() * DPI / 72), (int) (pf.getHeight() * DPI / 72),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = fill(img);
            // The same ratio is applied to the graphics, so the Printable draws in points onto the
            // DPI-sized image.
            g.scale(DPI / 72.0, DPI / 72.0);
            // Each page is printed with its own format and index, as a print job would print it.
            book.getPrintable(p).print(g, pf, p);
            pages.add(img);
        }
        return pages;
    }

    /** Signs the page in the form's signature box. */
    private static void sign(BufferedImage page) {
        Graphics2D g = page.createGraphics();
        // SIGNATURE is in points like the printed form, so it gets the same scaling as print.
        g.scale(DPI / 72.0, DPI / 72.0);
        g.setColor(Color.black);
        g.setStroke(new BasicStroke(3));
        int x = ScannedPage.SIGNATURE.x, y = ScannedPage.SIGNATURE.y;
        // A zigzag of five strokes, 30 points apart, running from 10 to 160 points right of the
        // box's corner and between 8 and 32 points below it, drawn with a 3-point pen.
        g.drawPolyline(new int[] {x + 10, x + 40, x + 70, x + 100, x + 130, x + 160},
                new int[] {y + 30, y + 8, y + 32, y + 10, y + 30, y + 12}, 6);
    }

    /**
     * Paints the whole image white and leaves the pen black for the drawing that follows.
     */
    private static Graphics2D fill(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.black);
        return g;
    }

    /**
     * These PNG bytes are both what is faxed and what the final assert compares against the stored
     * image.
     */
    private static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The fax line's stand-in: the pages received for the form. */
    private static void fax(HTTPComm comm, int formId, List<byte[]> pages) throws Exception {
        // The Milan_PutServiceFormPages request holds the form id, the page count, and then each
        // page's length followed by its bytes; 1 is passed to both getOutput and
        // processReturnHeader.
        DataOutput out = comm.getOutput("Milan_PutServiceFormPages", 1);
        out.writeInt(formId);
        out.writeInt(pages.size());
        for (byte[] data : pages) {
            out.writeInt(data.length);
            out.write(data);
        }
        // The return header is read only after every page has been written, so the whole request
        // is sent before its answer is taken.
        Transaction.processReturnHeader(comm.getInput(), 1);
    }
}
