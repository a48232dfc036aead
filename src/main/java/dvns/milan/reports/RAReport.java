/*
 * Remittance advices are reported with payor, facility, invoice and run date filters on a
 * TotalsReport screen. The constructor builds the boxes and lays out two rows of filters above the
 * shared buttons and results. readScreen puts the filters into fixed query slots, and runQuery
 * reads the same slots back before searching, so the two must agree.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Facility;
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
import javax.swing.JTextField;

import org.joda.time.DateTime;

/**
 * Remittance advices: for each payor run, the amounts claimed, recovered and paid.
 */
public class RAReport extends TotalsReport
{
   private JComboBox _payor;
   private LinkBox _facility;
   private DateTimeEditor _start;
   private DateTimeEditor _stop;
   private JTextField _invoice;

   public RAReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      super(reditor, session, milanIO, "RA", null);

      // Each list starts with the getBogus entry, then the session's entries, all sorted together
      // ignoring case, so where that entry lands depends on its text.
      List<Object> payors = new ArrayList<Object>();
      payors.add(Payor.getBogus());
      payors.addAll(_session.getPayors());
      Collections.sort(payors, new OrderByToStringIgnoreCase());
      _payor = new JComboBox(payors.toArray());
      List<Object> facilities = new ArrayList<Object>();
      facilities.add(Facility.getBogus());
      facilities.addAll(_session.getUserFacilities());
      Collections.sort(facilities, new OrderByToStringIgnoreCase());
      _facility = new LinkBox(facilities, true);
      _start = new DateTimeEditor(false, "Start");
      _stop = new DateTimeEditor(false, "Stop");
      _invoice = UIUtils.createTextField(0);

      add(new JLabel("Payor"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      // Weight 0.5 on each box shares spare width among the boxes of a row.
      add(_payor, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Facility"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_facility, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Invoice"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_invoice, new GBC(5, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Start"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_start, new GBC(1, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Stop"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_stop, new GBC(3, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      // The filters take grid rows 0 and 1, so the buttons go in row 2 and the results in row 3.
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
      // The facility and payor ids are read from int params 4 and 5, where readScreen writes them;
      // an id found in no entry leaves the cleared choice.
      select(_facility, q.getIntParam4());
      select(_payor, q.getIntParam5());
      _start.setDateTime(q.getDateParam1());
      _stop.setDateTime(q.getDateParam2());
      _invoice.setText(q.getStrParam1());
      _query = q;
      return search();
   }

   /**
    * Int params 4 and 5 are the facility and the payor (0 for any); date params 1 and 2 bound the
    * run date; string param 1 is the invoice, blank for any.
    */
   protected Query readScreen() throws Exception
   {
      // Unused slots are sent as 0, null or blank; the invoice is trimmed, so "  123 " is sent as
      // "123".
      return new Query(_queryType,
            0, 0, 0, _facility.getSelectedItemId(), ((Payor) _payor.getSelectedItem()).getId(), 0, 0, 0,
            _start.getDateTime(), _stop.getDateTime(), null, null,
            _invoice.getText().trim(), "", "", "", "",
            _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _payor.setSelectedIndex(0);
      _facility.setSelectedIndex(0);
      // With exactly two entries, the getBogus one and one user facility, index 1 is chosen
      // instead of index 0.
      if (_facility.getItemCount() == 2) _facility.setSelectedIndex(1);
      _start.setDateTime(null);
      _stop.setDateTime(null);
      _invoice.setText("");
   }

   protected void defaults()
   {
      clear();
      // Defaults leave Start empty and set Stop to the current date and time.
      _stop.setDateTime(new DateTime());
   }
}
