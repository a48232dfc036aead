package dvns.milan.reports;

import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;

import java.awt.print.Book;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;

import org.joda.time.LocalDate;

/**
 * FaxNote forms: paper progress notes for the sessions an authorization grants, filled in ahead
 * with the client, therapist, facility, service and the plan's objectives, to be completed by
 * hand and faxed back.
 */
public class PrintServiceForm
{
    /**
     * One form for each session the granted units make, each a Pageable.
     */
    public static List<Book> createForm(LocalDate effective, Therapist therapist, Facility facility, Lookup unitGroup,
                                        int txPlanId, int granted, PriorAuth pa, TxService txService, Session session,
                                        Chart chart, MilanIO io, javax.print.PrintService ps, PrintRequestAttributeSet aset)
    {
        int forms = txService == null ? granted : txService.getSessions(granted);
        List<Book> list = new ArrayList<Book>();
        for (int i = 1; i <= forms; i++)
            list.add(form(effective, therapist, facility, unitGroup, chart.getTxPlan(txPlanId), pa, session, chart, i, forms));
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
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(ps);
            job.setPageable(book);
            job.print(aset);
        }
    }

    private static Book form(LocalDate effective, Therapist therapist, Facility facility, Lookup unitGroup, TxPlan txp,
                             PriorAuth pa, Session session, Chart chart, int num, int forms)
    {
        Patient patient = chart.getPatient();
        PrintService.Lines lines = new PrintService.Lines(2);
        lines.text(PrintService.Lines.TITLE, "PROGRESS NOTE (FAXNOTE " + num + " OF " + forms + ")");
        lines.text(PrintService.Lines.BOLD, patient.getFirstName() + " " + patient.getLastName() + "    DOB "
                   + DateUtils.formatJodaLocalDate(patient.getDoB()) + "    Client #" + patient.getId());
        lines.rule();
        lines.field("Therapist", therapist == null ? "" : therapist.getSignature(session, effective));
        lines.field("Facility", facility == null ? "" : facility.getLabel());
        lines.field("Service", unitGroup.getLabel());
        lines.field("Authorization", pa.getPAType() + ", effective " + DateUtils.formatJodaLocalDate(effective)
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
                    if (!p.isRetroactive() && !o.isRetroactive())
                        lines.text(PrintService.Lines.PLAIN, "[  ]  " + n + c + ": " + o.getName());
                    c++;
                }
                n++;
            }
            lines.rule();
        }
        lines.text(PrintService.Lines.BOLD, "NOTE");
        for (int i = 0; i < 14; i++)
        {
            lines.text(PrintService.Lines.PLAIN, "");
            lines.rule();
        }
        lines.text(PrintService.Lines.PLAIN, "");
        lines.text(PrintService.Lines.PLAIN, "Therapist signature: ______________________________________    Date: ______________");
        Book book = new Book();
        lines.appendTo(book);
        return book;
    }
}
