package dvns.milan.reports;

import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

/**
 * Note summary: notes, hours, units and amounts paid and unpaid, by facility, therapist, patient,
 * service, date, setting and status, on the note filters of the bar code report. Detailed, or a
 * double click, lists the notes of this search in the detailed note report.
 */
public class ServiceSummaryReport extends BarcodeReport
{
   public ServiceSummaryReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      // NoteSummary is the query type, and Detailed labels the button that opens the detailed
      // report.
      super(reditor, session, milanIO, "NoteSummary", "Detailed", 6);
   }

   protected void defaults()
   {
      super.defaults();
      // The summary's defaults choose status entry 5 over the one the bar code report picks.
      _status.setSelectedIndex(5);
   }

   /**
    * Runs the detailed note report on this search. Shown outside the reports panel, this window
    * is closed after.
    */
   protected void open(int row) throws Exception
   {
      // The row is ignored: the whole search goes to the detailed report. Where this screen sits
      // is read before that report runs.
      boolean inPanel = getParent().equals(_reditor);
      _reditor.runReport(ReportStruct.ReportType.NOTEDETAILED, _query);
      if (!inPanel) _dispose.perform();
   }
}
