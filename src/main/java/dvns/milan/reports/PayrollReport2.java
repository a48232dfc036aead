package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.joda.time.DateTime;

/**
 * Posted payrolls: for each therapist and pay period, the work days, items and amount. Detailed,
 * or a double click, shows the notes of the selected payroll in the detailed payroll report.
 */
public class PayrollReport2 extends TotalsReport
{
   private LinkBox _therapist;
   private JComboBox _region;
   private DateTimeEditor _start;
   private DateTimeEditor _stop;

   public PayrollReport2(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      super(reditor, session, milanIO, "Payroll", "Detailed");

      // The bogus entry is sorted with the rest, so index 0, which clear() selects, is whichever
      // entry sorts first ignoring case.
      List<Object> therapists = new ArrayList<Object>();
      therapists.add(Therapist.getBogus());
      // Only the therapists of the user are offered.
      therapists.addAll(_session.getUserTherapists());
      Collections.sort(therapists, new OrderByToStringIgnoreCase());
      _therapist = new LinkBox(therapists, true);
      List<Object> regions = new ArrayList<Object>();
      regions.add(Region.getBogusA());
      regions.addAll(_session.getRegions());
      Collections.sort(regions, new OrderByToStringIgnoreCase());
      _region = new JComboBox(regions.toArray());
      _start = new DateTimeEditor(false, "Start");
      _stop = new DateTimeEditor(false, "Stop");

      add(new JLabel("Therapist"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_therapist, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("TherRegion"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_region, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Start"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_start, new GBC(1, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Stop"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_stop, new GBC(3, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      addResults(2);

      defaults();
   }

   /**
    * Puts the query's filters on the screen and runs it; a filter whose id matches nothing keeps
    * its cleared choice.
    */
   public boolean runQuery(Query q)
   {
      clear();
      select(_therapist, q.getIntParam2());
      select(_region, q.getIntParam7());
      // The dates are set even when null, so a query without them searches with empty fields.
      _start.setDateTime(q.getDateParam1());
      _stop.setDateTime(q.getDateParam2());
      _query = q;
      return search();
   }

   /**
    * Int param 2 is the therapist and 7 the therapist region (0 for any); date params 1 and 2
    * bound the pay period.
    */
   protected Query readScreen() throws Exception
   {
      return new Query(_queryType,
            0, _therapist.getSelectedItemId(), 0, 0, 0, 0, ((Region) _region.getSelectedItem()).getId(), 0,
            _start.getDateTime(), _stop.getDateTime(), null, null,
            "", "", "", "", "",
            _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _therapist.setSelectedIndex(0);
      _region.setSelectedIndex(0);
      _start.setDateTime(null);
      _stop.setDateTime(null);
   }

   protected void defaults()
   {
      clear();
      // Only the end of the range defaults to today, and the start stays open.
      _stop.setDateTime(new DateTime());
   }

   /**
    * Runs the detailed payroll report on the selected payroll (column 1) of its therapist (column
    * 0), any status and flags. Shown outside the reports panel, this window is closed after.
    */
   protected void open(int row) throws Exception
   {
      // Column 0 of the row holds the therapist id and column 1 the payroll id. They go to int
      // params 2 and 7 of the detail query.
      int therapist = ((Integer) _tableModel.getValueAt(row, 0)).intValue();
      int payroll = ((Integer) _tableModel.getValueAt(row, 1)).intValue();
      Query q = new Query(new Query.QueryType(new ReportStruct(), "PayrollDetail"),
            0, therapist, 0, 0, 0, 0, payroll, 0, null, null, null, null,
            "0", "0", "", "", "", _session.getTimeZones());
      // The parent is read before runReport, so the choice to close this window rests on where it
      // was shown.
      boolean inPanel = getParent().equals(_reditor);
      _reditor.runReport(ReportStruct.ReportType.PAYROLLDETAILED, q);
      if (!inPanel) _dispose.perform();
   }
}
