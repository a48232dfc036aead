package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Payor;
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

import org.joda.time.DateTime;

/**
 * Billing batches: for each payor and batch date, the batch, its items and the amount still due.
 */
public class BillingReport extends TotalsReport
{
   private JComboBox _payor;
   private DateTimeEditor _start;
   private DateTimeEditor _stop;

   public BillingReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      // No open-button text is given for this report.
      super(reditor, session, milanIO, "Billing", null);

      List<Object> payors = new ArrayList<Object>();
      payors.add(Payor.getBogus());
      payors.addAll(_session.getPayors());
      Collections.sort(payors, new OrderByToStringIgnoreCase());
      _payor = new JComboBox(payors.toArray());
      _start = new DateTimeEditor(false, "Start");
      _stop = new DateTimeEditor(false, "Stop");

      add(new JLabel("Payor"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_payor, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Start"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_start, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Stop"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_stop, new GBC(5, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      // The filters take row 0, so the results start on row 1.
      addResults(1);

      // This runs last because clear and defaults touch every field built above.
      defaults();
   }

   /**
    * Puts the query's filters on the screen and runs it; a filter whose id matches nothing keeps
    * its cleared choice.
    */
   public boolean runQuery(Query q)
   {
      clear();
      // Int param 5 is the payor. The other int params are unused here.
      select(_payor, q.getIntParam5());
      // Date params 1 and 2 bound the batch date, matching readScreen.
      _start.setDateTime(q.getDateParam1());
      _stop.setDateTime(q.getDateParam2());
      _query = q;
      return search();
   }

   /**
    * Int param 5 is the payor (0 for any); date params 1 and 2 bound the batch date.
    */
   protected Query readScreen() throws Exception
   {
      return new Query(_queryType,
            0, 0, 0, 0, ((Payor) _payor.getSelectedItem()).getId(), 0, 0, 0,
            _start.getDateTime(), _stop.getDateTime(), null, null,
            "", "", "", "", "",
            _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _payor.setSelectedIndex(0);
      _start.setDateTime(null);
      _stop.setDateTime(null);
   }

   protected void defaults()
   {
      clear();
      // Stop defaults to now. Start stays open.
      _stop.setDateTime(new DateTime());
   }
}
