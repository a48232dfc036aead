package dvns.util.print;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves printable pages to a PDF file that the user chooses; each page keeps its own size.
 */
public class PrintToPDF {
    /** Where Debian's fonts-dejavu-core puts the DejaVu fonts. */
    private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVu";

    /**
     * Maps a font that has no PDF font of its own to the DejaVu font of its kind, embedded with
     * Unicode encoding, so that characters the standard PDF fonts lack (such as ballot boxes) keep
     * their glyphs; without DejaVu the standard PDF fonts stand in.
     */
    private static class UnicodeFontMapper extends DefaultFontMapper {
        public BaseFont awtToPdf(Font font) {
            String name = font.getName();
            // Only the family and the bold flag select the file; italic is not used. Example: bold
            // "Monospaced" maps to DEJAVU + "SansMono-Bold.ttf", and "Dialog" maps to "Sans.ttf".
            String kind = name.equalsIgnoreCase("DialogInput") || name.equalsIgnoreCase("Monospaced")
                    || name.equalsIgnoreCase("Courier") ? "SansMono"
                    : name.equalsIgnoreCase("Serif") || name.equalsIgnoreCase("TimesRoman") ? "Serif" : "Sans";
            File file = new File(DEJAVU + kind + (font.isBold() ? "-Bold" : "") + ".ttf");
            // A font the mapper already has parameters for keeps them, and DejaVu is used only
            // where its file is present.
            if (getBaseFontParameters(font.getFontName()) == null && file.isFile()) {
                try {
                    // IDENTITY_H with EMBEDDED puts the glyphs in the PDF and addresses them by
                    // Unicode. If loading fails, the trace is printed and the default mapping
                    // below is used.
                    return BaseFont.createFont(file.getPath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return super.awtToPdf(font);
        }
    }

    public static void bookToPDF(Component parent, Book book) throws Exception {
        pageablesToPDF(parent, Collections.singletonList(book));
    }

    /**
     * Asks for a file and writes the pages of every Pageable in the list to it, in order.
     * Nothing is written when the user cancels.
     */
    public static void pageablesToPDF(Component parent, List<?> pageables) throws Exception {
        JFileChooser jfc = new JFileChooser();
        jfc.setDialogTitle("Save PDF to File:");
        jfc.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
        if (jfc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return;
        File file = jfc.getSelectedFile();
        // The check ignores case, so "report.PDF" is kept as it is and "report" becomes
        // "report.pdf". The overwrite check below runs on this final name.
        if (!file.getName().toLowerCase().endsWith(".pdf"))
            file = new File(file.getPath() + ".pdf");
        if (file.exists()
                && JOptionPane.showConfirmDialog(parent, "Overwrite existing file?", "Confirm Overwrite",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        pageablesToPDF(pageables, file);
    }

    /**
     * Writes the pages of every Pageable in the list to the file, in order.
     */
    public static void pageablesToPDF(List<?> pageables, File file) throws Exception {
        // The stream is closed even when writing throws. Any pages written up to the failure are
        // left in the file.
        OutputStream out = new FileOutputStream(file);
        try {
            write(pageables, out);
        } finally {
            out.close();
        }
    }

    /**
     * Draws every page through a PDF graphics of the page's size.
     */
    static void write(List<?> pageables, OutputStream out) throws Exception {
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        DefaultFontMapper mapper = new UnicodeFontMapper();
        boolean first = true;
        for (Object o : pageables) {
            // A list element that is not a Pageable ends the write with a ClassCastException.
            Pageable pageable = (Pageable) o;
            for (int i = 0; i < pageable.getNumberOfPages(); i++) {
                PageFormat pf = pageable.getPageFormat(i);
                // The page size applies to the next page opened, so it must be set before open or
                // newPage. This lets each page keep its own size.
                doc.setPageSize(new Rectangle((float) pf.getWidth(), (float) pf.getHeight()));
                // open starts the first page, and newPage starts each later one. Calling newPage
                // before open would not start the first page.
                if (first)
                    doc.open();
                else
                    doc.newPage();
                first = false;
                // The graphics covers the whole page with Java2D's top-left origin. dispose puts
                // what was drawn into the page, so it runs even when print throws.
                Graphics2D g2d = writer.getDirectContent().createGraphics((float) pf.getWidth(),
                        (float) pf.getHeight(), mapper);
                try {
                    pageable.getPrintable(i).print(g2d, pf, i);
                } finally {
                    g2d.dispose();
                }
            }
        }
        // An empty list, or pageables with no pages, leaves the document unopened. The method
        // throws here rather than closing a document that was never opened.
        if (first)
            throw new IllegalArgumentException("No pages to save");
        doc.close();
    }
}
