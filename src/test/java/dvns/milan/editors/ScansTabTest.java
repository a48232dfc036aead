/*
 * Drives the chart's scanned-documents tab end to end through live Swing components, then checks
 * the stored result with editors built over a new session. A temporary feeder folder of blank page
 * images is named in a system property. The test presses buttons, fills the dialogs it opens and
 * reads the tab's JTable. Every press is followed by an empty invokeAndWait, so each assertion
 * runs only after the event thread has handled the press. Later steps select rows by index, so
 * they rely on the row order the two scans produce.
 */
package dvns.milan.editors;

import static org.junit.Assert.assertEquals;

import dvns.milan.MilanApp;
import dvns.milan.StandIn;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * On Alice's Scans tab a category is added, two documents are scanned in from the scanner
 * stand-in and filed, one is viewed, printed to PDF and moved to Bob's chart, the other deleted
 * and seen again with Show Deleted.
 */
public class ScansTabTest {
    @Before
    public void start() throws Exception {
        // StandIn is started before the test and stopped after it, and JUnit runs the @After
        // method even when the test fails.
        StandIn.start();
    }

    @After
    public void stop() {
        StandIn.stop();
    }

    @Test(timeout = 90000)
    public void documentIsScannedFiledViewedPrintedMovedAndDeleted() throws Exception {
        // Two blank 850 by 1100 PNGs make every scan produce two pages. That is why the viewer
        // expects 2 tabs, the PDF 2 page objects and the moved record a page count of 2.
        File feeder = Files.createTempDirectory("feeder").toFile();
        for (int p = 1; p <= 2; p++) {
            BufferedImage page = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(page, "png", new File(feeder, "page" + p + ".png"));
        }
        // The property is set before the app opens and before the first Scan press.
        System.setProperty("milan.scanner.dir", feeder.getPath());
        MilanApp app = StandIn.app();
        // Selecting index 0 before Open Chart opens the first patient's chart, which is patient 0
        // when the saved data is read back below.
        StandIn.find(app.getContentPane(), JList.class).setSelectedIndex(0);
        click(StandIn.button(app.getContentPane(), "Open Chart"));
        // The same JTable instance is read after each action, so its row count follows the model
        // after every click.
        ScannedDocumentsEditor tab = StandIn.find(app.getContentPane(), ScannedDocumentsEditor.class);
        JTable table = StandIn.find(tab, JTable.class);

        // The category must exist before the first scan. scan chooses the category by the text of
        // a combo-box item, and if no item matches it leaves the selection unchanged.
        click(StandIn.button(tab, "Add Category"));
        Window add = StandIn.window("Add Category");
        StandIn.setText(StandIn.find(add, JTextField.class), "Referrals");
        click(StandIn.button(add, "OK"));
        scan(tab, "Referrals", "Signed consent");
        scan(tab, "Intake", "Old letter");
        // SAVE stores both scanned documents before they are viewed, printed, deleted or moved.
        click(StandIn.button(app.getContentPane(), "SAVE"));

        // Row 0 is the first scan, so the viewer's title is its category and description joined by
        // a colon.
        table.setRowSelectionInterval(0, 0);
        click(StandIn.button(tab, "View"));
        Window view = StandIn.window("Referrals: Signed consent");
        assertEquals(2, StandIn.find(view, JTabbedPane.class).getTabCount());
        view.dispose();

        click(StandIn.button(tab, "Print"));
        // The chooser is changed inside invokeAndWait so the Swing calls run on the event thread;
        // approveSelection acts like pressing the chooser's approve button.
        final JFileChooser chooser = StandIn.find(StandIn.window("Save PDF to File:"), JFileChooser.class);
        final File pdf = new File(Files.createTempDirectory("pdf").toFile(), "consent.pdf");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(pdf);
                chooser.approveSelection();
            }
        });
        // The extra sync lets the event thread finish handling the approval before the file is
        // read.
        sync();
        // Decoding the bytes as ISO-8859-1 maps each byte to exactly one char, so binary PDF
        // content can be searched. [^s] excludes the /Type /Pages tree node, so only leaf page
        // objects match.
        Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1"));
        int count = 0;
        while (pages.find())
            count++;
        assertEquals(2, count);

        // Deleting row 1 hides it from the default view, so the count drops from 2 to 1. Show
        // Deleted brings it back, and column 4 of that row then holds TRUE.
        table.setRowSelectionInterval(1, 1);
        click(StandIn.button(tab, "Delete/Undelete"));
        assertEquals(1, table.getRowCount());
        click(StandIn.button(tab, "Show Deleted"));
        assertEquals(2, table.getRowCount());
        assertEquals(Boolean.TRUE, table.getValueAt(1, 4));

        // Row 0 is still the first document. Moving it to the patient found by the search text,
        // and then confirming, leaves only the deleted document on this chart.
        table.setRowSelectionInterval(0, 0);
        click(StandIn.button(tab, "Move"));
        Window search = StandIn.window("Search");
        StandIn.setText(StandIn.find(search, JTextField.class), "Baker");
        click(StandIn.button(search, "OK"));
        click(StandIn.button(StandIn.window("Move Document"), "Yes"));
        assertEquals(1, table.getRowCount());
        click(StandIn.button(app.getContentPane(), "SAVE"));

        // The editors are built over a session opened from StandIn.io, so the checks read what
        // SAVE stored rather than the running app's open tab.
        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        JTable bobs = StandIn.find(new ScannedDocumentsEditor(session, io, session.getPatients().get(1), null,
                true, true, true, true, true, true), JTable.class);
        // The moved record keeps its category, description and page count of 2 on the second
        // patient's chart.
        assertEquals(1, bobs.getRowCount());
        assertEquals("Referrals", String.valueOf(bobs.getValueAt(0, 1)));
        assertEquals("Signed consent", bobs.getValueAt(0, 2));
        assertEquals(2, bobs.getValueAt(0, 3));
        ScannedDocumentsEditor alices = new ScannedDocumentsEditor(session, io, session.getPatients().get(0), null,
                true, true, true, true, true, true);
        // The first patient's default view is empty because its only remaining document is
        // deleted. doClick is called directly because this editor is never placed in a window.
        assertEquals(0, StandIn.find(alices, JTable.class).getRowCount());
        StandIn.button(alices, "Show Deleted").doClick();
        assertEquals("Old letter", StandIn.find(alices, JTable.class).getValueAt(0, 2));
    }

    /** Scans the feeder in and files its pages under the category and description. */
    private static void scan(Container tab, String category, String description) throws Exception {
        click(StandIn.button(tab, "Scan"));
        Window filing = StandIn.window("Scanned Document");
        JComboBox categories = StandIn.find(filing, JComboBox.class);
        // The last item whose toString equals the category wins, and nothing is selected if none
        // matches.
        for (int i = 0; i < categories.getItemCount(); i++)
            if (categories.getItemAt(i).toString().equals(category))
                categories.setSelectedIndex(i);
        StandIn.setText(StandIn.find(filing, JTextField.class), description);
        click(StandIn.button(filing, "OK"));
    }

    /** Presses the button and waits until the event thread has handled the press. */
    private static void click(AbstractButton b) throws Exception {
        StandIn.press(b);
        // Without this wait, the caller could read the table before the press handlers had run.
        sync();
    }

    /**
     * Posts an empty task and blocks until it runs. Because the event queue is FIFO, every event
     * queued earlier has been dispatched by then. It must not be called on the event thread, where
     * invokeAndWait throws.
     */
    private static void sync() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }
}
