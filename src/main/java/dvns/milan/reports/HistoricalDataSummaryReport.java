package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Historical data: the figures kept for each region on each report date. Detailed, or a double
 * click, shows the patients behind the selected row.
 */
public class HistoricalDataSummaryReport extends TotalsReport
{
   private JComboBox _region;
   private DateTimeEditor _start;
   private DateTimeEditor _stop;

   public HistoricalDataSummaryReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      super(reditor, session, milanIO, "HistoricalSummary", "Detailed");

      List<Object> regions = new ArrayList<Object>();
      // The ALL region has id 0 and sorts first, so index 0, which clear selects, means all
      // regions.
      regions.add(Region.getBogusA());
      regions.addAll(_session.getRegions());
      Collections.sort(regions, new OrderByToStringIgnoreCase());
      _region = new JComboBox(regions.toArray());
      _start = new DateTimeEditor(false, "Start");
      _stop = new DateTimeEditor(false, "Stop");

      add(new JLabel("Region"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_region, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Start"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_start, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Stop"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_stop, new GBC(5, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      addResults(1);

      defaults();
   }

   /**
    * Puts the query's filters on the screen and runs it; a filter whose id matches nothing keeps
    * its cleared choice.
    */
   public boolean runQuery(Query q)
   {
      clear();
      select(_region, q.getIntParam1());
      // Null dates from the query leave the editors empty.
      _start.setDateTime(q.getDateParam1());
      _stop.setDateTime(q.getDateParam2());
      _query = q;
      return search();
   }

   /**
    * Int param 1 is the region (0 for all); date params 1 and 2 bound the report date.
    */
   protected Query readScreen() throws Exception
   {
      return new Query(_queryType,
            ((Region) _region.getSelectedItem()).getId(), 0, 0, 0, 0, 0, 0, 0,
            _start.getDateTime(), _stop.getDateTime(), null, null,
            "", "", "", "", "",
            _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _region.setSelectedIndex(0);
      _start.setDateTime(null);
      _stop.setDateTime(null);
   }

   /**
    * Runs the detailed historical report on the selected row's data (its key column 1), with
    * this search's region and dates.
    */
   protected void open(int row) throws Exception
   {
      // Column 1 must hold an Integer or this cast throws.
      int hdid = ((Integer) _tableModel.getValueAt(row, 1)).intValue();
      // The region and dates come from _query, not from what the screen shows now, so unsearched
      // edits to the filters do not reach the detailed report.
      Query q = new Query(new Query.QueryType(new ReportStruct(), "HistoricalDetailed"),
            _query.getIntParam1(), hdid, 0, 0, 0, 0, 0, 0,
            _query.getDateParam1(), _query.getDateParam2(), null, null,
            "", "", "", "", "", _session.getTimeZones());
      // This is decided before runReport is called. Only a report not hosted directly in the
      // reports panel disposes itself after opening the detailed one.
      boolean inPanel = getParent().equals(_reditor);
      _reditor.runReport(ReportStruct.ReportType.HISTORICALDATADETAILED, q);
      if (!inPanel) _dispose.perform();
   }
}
