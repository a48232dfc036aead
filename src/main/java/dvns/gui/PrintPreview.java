/*
 * Shows a modal dialog that draws each page of a Pageable as an image and displays one page at a
 * time, with buttons to step through the pages, print or close. The static show method finds the
 * owning window, builds the dialog, sizes and places it, and returns once the dialog is closed.
 * The constructor lays out the controls and then calls showPage(0). Each later page change also
 * goes through showPage, which keeps _index, the button states and the page label in step, and
 * calls render for the picture. Printing asks PrintSetup for a service and attributes, then either
 * prints the same Pageable or passes it to PrintToPDF.
 */
package dvns.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Collections;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;

/**
 * Shows the pages of a Pageable one at a time, as they would print, and can send them to a
 * printer or save them as PDF.
 */
public class PrintPreview extends JDialog {
    /** Screen pixels per printer point. */
    private static final double SCALE = 1.25;

    private final Pageable _doc;
    /**
     * The page count is read once, when the dialog is built; showPage uses it for the button
     * states and for the page label.
     */
    private final int _pages;
    private final JLabel _page = new JLabel();
    private final JLabel _pageNo = new JLabel();
    private final JButton _prev;
    private final JButton _next;
    /**
     * Zero-based index of the page shown. Previous and Next pass one less or one more to showPage,
     * which disables each button at its end of the range.
     */
    private int _index;

    private PrintPreview(Window owner, Pageable doc) {
        super(owner, "Print Preview", Dialog.ModalityType.APPLICATION_MODAL);
        _doc = doc;
        _pages = doc.getNumberOfPages();
        _page.setHorizontalAlignment(SwingConstants.CENTER);
        _prev = new JButton(new AbstractAction("< Previous") {
            public void actionPerformed(ActionEvent e) {
                showPage(_index - 1);
            }
        });
        _next = new JButton(new AbstractAction("Next >") {
            public void actionPerformed(ActionEvent e) {
                showPage(_index + 1);
            }
        });
        JButton print = new JButton(new AbstractAction("Print...") {
            public void actionPerformed(ActionEvent e) {
                print();
            }
        });
        JButton close = new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(_prev);
        buttons.add(_pageNo);
        buttons.add(_next);
        buttons.add(print);
        buttons.add(close);
        JScrollPane scroll = new JScrollPane(_page);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.setPreferredSize(new Dimension(820, 700));
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Draws the first page, or the "Nothing to print" text when the document has no pages,
        // before show calls pack.
        showPage(0);
    }

    /**
     * Opens the preview of doc over parent and returns when the user closes it.
     */
    public static void show(Component parent, Pageable doc) {
        // A null parent gives a null owner, and any other component that is not a window is
        // replaced by the window that holds it.
        Window owner = (parent == null || parent instanceof Window) ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        PrintPreview preview = new PrintPreview(owner, doc);
        preview.pack();
        // forceFit returns true only after it has shrunk the dialog to the usable screen area and
        // moved it to that area's top left corner. In that case the usual placement is skipped, so
        // the dialog is not moved again.
        if (!UIUtils.forceFit(preview)) {
            UIUtils.setLocationRelativeTo(owner, preview);
        }
        preview.setVisible(true);
    }

    private void showPage(int index) {
        _index = index;
        // With no pages, _pages - 1 is -1, so both buttons are disabled. Example: with 3 pages at
        // index 2, only Previous is enabled and the label reads "Page 3 of 3".
        _prev.setEnabled(index > 0);
        _next.setEnabled(index < _pages - 1);
        _pageNo.setText("Page " + (_pages == 0 ? 0 : index + 1) + " of " + _pages);
        if (_pages == 0) {
            _page.setIcon(null);
            _page.setText("Nothing to print");
            return;
        }
        // Any exception from the document's page format or printable is shown in place of the page
        // and printed, so one bad page does not stop the dialog from opening or paging.
        try {
            _page.setIcon(new ImageIcon(render(index)));
            _page.setText(null);
        } catch (Exception e) {
            _page.setIcon(null);
            _page.setText("Unable to draw page " + (index + 1) + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Draws one page on white paper at SCALE, clipped to the page's imageable area as a printer
     * would clip it.
     */
    private BufferedImage render(int index) throws Exception {
        PageFormat pf = _doc.getPageFormat(index);
        Printable printable = _doc.getPrintable(index);
        // The image covers the whole paper at SCALE: a 612 x 792 point page gives a 765 x 990
        // pixel image.
        BufferedImage img = new BufferedImage((int) Math.ceil(pf.getWidth() * SCALE),
                (int) Math.ceil(pf.getHeight() * SCALE), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Scaling before clipping lets both the clip and the printable's drawing use page points,
        // the units that PageFormat reports.
        g.scale(SCALE, SCALE);
        // The origin is truncated to whole points and the size is rounded up. For example, an
        // imageable x of 72.5 clips from 72.
        g.clipRect((int) pf.getImageableX(), (int) pf.getImageableY(),
                (int) Math.ceil(pf.getImageableWidth()), (int) Math.ceil(pf.getImageableHeight()));
        g.setColor(Color.BLACK);
        printable.print(g, pf, index);
        g.dispose();
        return img;
    }

    /**
     * Sends the pages to the printer chosen in the print setup, or saves them as a PDF file
     * when printing to a file was chosen.
     */
    private void print() {
        // A Destination attribute means the user chose output to a file, so the document goes to
        // PDF instead of a printer. When there is no service and no Destination, nothing is
        // printed.
        try {
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            PrintService ps = PrintSetup.show(this, aset);
            if (aset.containsKey(Destination.class)) {
                PrintToPDF.pageablesToPDF(this, Collections.singletonList(_doc));
            } else if (ps != null) {
                PrinterJob job = PrinterJob.getPrinterJob();
                job.setPageable(_doc);
                job.setPrintService(ps);
                job.print(aset);
            }
        } catch (Exception e) {
            // Any failure in setup, PDF output or printing is reported in a message over the
            // preview, and the preview stays open.
            MsgDlg.showException(this, e, "Print failed");
        }
    }
}
