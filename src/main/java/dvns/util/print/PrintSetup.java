package dvns.util.print;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;

/**
 * The print dialog: choose a printer and its settings. Ticking "Print to file" leaves a
 * Destination attribute in the set, which the callers take as a request for a PDF file. Where
 * no printer is installed, the pages can only be saved: the set gets that Destination at once.
 */
public class PrintSetup {

    /**
     * @param parent the dialog is centred on it, or on the screen when it is null or not shown
     * @param aset receives the chosen settings
     * @return the chosen printer, null when the dialog was cancelled
     */
    public static PrintService show(Component parent, PrintRequestAttributeSet aset) throws PrinterException {
        // Pageable output is what the callers hand to the printer, so only printers accepting it
        // are offered.
        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
        PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor, null);
        if (services.length == 0) {
            // Without a printer, any stream service that takes a Pageable is used: its output goes
            // to a throwaway buffer, and the Destination added below makes the callers write a PDF
            // instead.
            StreamPrintServiceFactory[] files = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(flavor, null);
            if (files.length == 0)
                throw new PrinterException("No printer found");
            aset.add(new Destination(new File("out.pdf").toURI()));
            return files[0].getPrintService(new ByteArrayOutputStream());
        }
        PrintService chosen = null;
        PrintService def = PrintServiceLookup.lookupDefaultPrintService();
        // chosen stays null when there is no default printer or it is not among the listed
        // services.
        for (PrintService s : services)
            if (s.equals(def))
                chosen = def;
        Point p;
        if (parent != null && parent.isShowing()) {
            p = parent.getLocationOnScreen();
            // getLocationOnScreen answers a new Point, so translating it moves nothing else.
            p.translate(parent.getWidth() / 2 - 200, parent.getHeight() / 2 - 200);
        } else {
            p = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
            p.translate(-200, -200);
        }
        // The dialog writes the user's choices into aset and answers null on cancel.
        return ServiceUI.printDialog(null, p.x, p.y, services, chosen, flavor, aset);
    }
}
