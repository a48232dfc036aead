/*
 * Builds one text report from every service the dialog holds and opens it in print preview. A
 * single Lines object gathers all the rows, and only then are they paged into a new Book.
 */
package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.data.Patient;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.editors.ParaDailyDialog;
import dvns.util.DateUtils;

import java.awt.Component;
import java.awt.print.Book;

/**
 * The daily log of the services just entered through the para-professional daily dialog: one
 * entry for each, with its time, client, service, length, staff and note.
 */
public class PrintParaDaily
{
    public static void print(Component parent, ParaDailyDialog pdd) throws Exception
    {
        // With one header row, the title is the first row added and repeats at the top of each
        // page.
        PrintService.Lines lines = new PrintService.Lines(1);
        lines.text(PrintService.Lines.TITLE, "PARAPROFESSIONAL DAILY LOG");
        for (Service service : pdd.getServices())
        {
            // Each entry prints the service's current sequence.
            ServiceSequence seq = service.getCurrent();
            Patient patient = service.getChart().getPatient();
            lines.rule();
            lines.text(PrintService.Lines.BOLD, DateUtils.formatJodaDateTime(seq.getStartDate()) + "    "
                       + patient.getFirstName() + " " + patient.getLastName());
            lines.field("Service", seq.getCodeGroup() == null ? "" : seq.getCodeGroup().getLabel());
            // Integer division by 60, so 2730 prints as 45 and any remainder is dropped.
            lines.field("Duration", seq.getBillDuration() / 60 + " minutes");
            lines.field("Staff", seq.getTherapist() == null ? "" : seq.getTherapist().toString());
            // A null note prints as one blank row. Line breaks in the note start new rows.
            lines.text(PrintService.Lines.PLAIN, seq.getNote());
        }
        Book book = new Book();
        lines.appendTo(book);
        PrintPreview.show(parent, book);
    }
}
