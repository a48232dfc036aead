package dvns.milan.reports;

import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.milan.io.MilanIO;
import dvns.milan.scanning.data.ScannedPage;
import dvns.util.DateUtils;
import dvns.util.gridprint.TextItem;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;

import org.joda.time.LocalDate;

/**
 * FaxNote forms: paper progress notes for the sessions an authorization grants, filled in ahead
 * with the client, therapist, facility, service and the plan's objectives, to be completed by
 * hand and faxed back. Each form is registered with the server, and every page carries the
 * form's alignment dots and code, so that the faxed pages find their form.
 */
public class PrintServiceForm
{
    // The page margin, and the tops of the areas kept clear for the marks and the signature box
    private static final float MARGIN = 36, MARKS = 80, SIGNATURE = 700;

    /**
     * One form for each session the granted units make, each a Pageable, each registered with
     * the server under a new form id.
     */
    public static List<Book> createForm(LocalDate effective, Therapist therapist, Facility facility, Lookup unitGroup,
                                        int txPlanId, int granted, PriorAuth pa, TxService txService, Session session,
                                        Chart chart, MilanIO io, javax.print.PrintService ps, PrintRequestAttributeSet aset) throws Exception
    {
        // Without a TxService each granted unit makes one form.
        int forms = txService == null ? granted : txService.getSessions(granted);
        List<Book> list = new ArrayList<Book>();
        for (int i = 1; i <= forms; i++)
        {
            // Each form is registered before it is built; an exception ends the loop and no forms
            // are returned.
            int formId = ServiceForm.send(chart.getPatient().getId(), therapist == null ? 0 : therapist.getId(),
                                          facility == null ? 0 : facility.getId(), unitGroup.getId(), pa.getId(),
                                          effective, io.getComm());
            // Forms are numbered from 1, so the title reads "1 OF n" through "n OF n".
            list.add(marked(form(effective, therapist, facility, unitGroup, chart.getTxPlan(txPlanId), pa, session, chart, i, forms),
                            formId));
        }
        return list;
    }

    /**
     * Sends the forms to the chosen printer.
     */
    public static void printForms(LocalDate effective, Therapist therapist, Facility facility, Lookup unitGroup,
                                  int txPlanId, int granted, PriorAuth pa, TxService txService, Session session,
                                  Chart chart, MilanIO io, javax.print.PrintService ps, PrintRequestAttributeSet aset) throws Exception
    {
        for (Book book : createForm(effective, therapist, facility, unitGroup, txPlanId, granted, pa, txService,
                                    session, chart, io, ps, aset))
        {
            // One print job for each form, so each form prints as its own document.
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(ps);
            job.setPageable(book);
            job.print(aset);
        }
    }

    /**
     * One FaxNote form, laid out with Lines; the marks are added later by marked.
     */
    private static Book form(LocalDate effective, Therapist therapist, Facility facility, Lookup unitGroup, TxPlan txp,
                             PriorAuth pa, Session session, Chart chart, int num, int forms)
    {
        Patient patient = chart.getPatient();
        // Blank header lines keep the top of every page clear for the marks
        int clear = (int) Math.ceil((MARKS - MARGIN) / blankHeight());
        // The blank rows, title and client line are all header rows, so the marks area stays clear
        // on every page.
        PrintService.Lines lines = new PrintService.Lines(clear + 2);
        for (int i = 0; i < clear; i++)
            lines.text(PrintService.Lines.PLAIN, "");
        lines.text(PrintService.Lines.TITLE, "PROGRESS NOTE (FAXNOTE " + num + " OF " + forms + ")");
        lines.text(PrintService.Lines.BOLD, patient.getFirstName() + " " + patient.getLastName() + "    DOB "
                   + DateUtils.formatJodaLocalDate(patient.getDoB()) + "    Client #" + patient.getId());
        lines.rule();
        lines.field("Therapist", therapist == null ? "" : therapist.getSignature(session, effective));
        lines.field("Facility", facility == null ? "" : facility.getLabel());
        lines.field("Service", unitGroup.getLabel());
        lines.field("Authorization", pa.getPAType() + ", effective " + DateUtils.formatJodaDateTimeNoTime(pa.getEffective())
                    + " through " + DateUtils.formatJodaLocalDate(pa.getExpires()));
        lines.text(PrintService.Lines.PLAIN, "");
        lines.text(PrintService.Lines.PLAIN, "Date: ______________    Start time: __________    End time: __________    Location: ______________________");
        lines.rule();
        if (txp != null)
        {
            lines.text(PrintService.Lines.BOLD, "OBJECTIVES ADDRESSED (check each one worked on)");
            int n = 1;
            for (Problem p : txp.getProblems())
            {
                char c = 'a';
                for (Objective o : p.getObjectives())
                {
                    // Retroactive problems and objectives are not listed, but n and c still count
                    // them, so the numbers follow the plan's.
                    if (!p.isRetroactive() && !o.isRetroactive())
                        lines.text(PrintService.Lines.PLAIN, "[  ]  " + n + c + ": " + o.getName());
                    c++;
                }
                n++;
            }
            lines.rule();
        }
        lines.text(PrintService.Lines.BOLD, "NOTE");
        // Fourteen ruled lines to write the note on.
        for (int i = 0; i < 14; i++)
        {
            lines.text(PrintService.Lines.PLAIN, "");
            lines.rule();
        }
        lines.text(PrintService.Lines.PLAIN, "");
        lines.text(PrintService.Lines.PLAIN, "Therapist: sign in the Signature box at the bottom of the last page.    Date: ______________");
        // Blank lines at the end keep the signature box clear: they fit above it on the last
        // page, or they run onto a last page of their own
        for (float h = 0; h < 792 - MARGIN - SIGNATURE; h += blankHeight())
            lines.text(PrintService.Lines.PLAIN, "");
        Book book = new Book();
        lines.appendTo(book);
        return book;
    }

    private static float blankHeight()
    {
        // The height of one blank row, measured as Lines measures it.
        return new TextItem(PrintService.Lines.PLAIN, PrintService.Lines.FRC, " ").getHeight();
    }

    /**
     * The form's pages, each with the form's alignment dots and code, the last with the
     * signature box.
     */
    private static Book marked(Book book, final int formId)
    {
        Book marked = new Book();
        // Page number and page count go into the marks as bytes.
        final int pages = book.getNumberOfPages();
        for (int p = 0; p < pages; p++)
        {
            final Printable page = book.getPrintable(p);
            final byte number = (byte) (p + 1);
            // Each page keeps its own PageFormat; only its drawing is wrapped.
            marked.append(new Printable() {
                public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
                {
                    // The page is drawn first and the marks over it; its result passes back
                    // unchanged, so the end of the pages still shows.
                    int result = page.print(g, pf, pageIndex);
                    ScannedPage.drawMarks((Graphics2D) g, formId, number, (byte) pages);
                    return result;
                }
            }, book.getPageFormat(p));
        }
        return marked;
    }
}
