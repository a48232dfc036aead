package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Client;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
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
import javax.swing.JTextField;

import org.joda.time.DateTime;

/**
 * Lists the expected payor rates by provider, payor, rate set, service and date; Edit changes the
 * rate of the selected row. The query carries the client id in int param 3, the payor id in int
 * param 4, the rate set id in int param 6, the date in date param 1 and the service text in
 * string param 1.
 */
public class PayorRateReport extends ListReport
{
   private List<Client> _clients;
   private List<Payor> _payors;
   private List<Lookup> _rateSets;

   private JTextField _name;

   private JComboBox _client;
   private JComboBox _payor;
   private JComboBox _rateSet;

   private DateTimeEditor _date;

   public PayorRateReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      super(reditor, session, milanIO, "PayorRates", false);

      _name = createSearchField();
      _date = new DateTimeEditor(false, false, "Date");

      _clients = new ArrayList<>(10);
      _payors = new ArrayList<>(10);
      _rateSets = new ArrayList<>(10);

      // The provider list holds only the user's own client.
      _clients.add(_session.getUser().getClient());
      // The " *ANY*" entries have id 0 and sort first, so index 0 is the "any" choice.
      _payors.add(Payor.getBogus());
      _payors.addAll(_session.getPayors());
      _rateSets.add(Lookup.getBogus());
      _rateSets.addAll(_session.getRateSets());

      Collections.sort(_clients);
      // The sort compares toString ignoring case.
      Collections.sort(_payors, new OrderByToStringIgnoreCase());
      Collections.sort(_rateSets, new OrderByToStringIgnoreCase());

      _client = new JComboBox(_clients.toArray());
      _payor = new JComboBox(_payors.toArray());
      _rateSet = new JComboBox(_rateSets.toArray());

      // The filters take rows 0 and 1 across the seven grid columns handed to addResults.
      add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, 17, 1));
      add(_client, new GBC(1, 0, 2, 1, 1, 0, 17, 1));
      add(new JLabel("Payor"), new GBC(3, 0, 1, 1, 0, 0, 17, 1));
      add(_payor, new GBC(4, 0, 1, 1, 0, 0, 17, 1));
      add(new JLabel("Rate Set"), new GBC(5, 0, 1, 1, 0, 0, 17, 1));
      add(_rateSet, new GBC(6, 0, 1, 1, 0, 0, 17, 1));
      add(new JLabel("Service"), new GBC(0, 1, 1, 1, 0, 0, 17, 1));
      add(_name, new GBC(1, 1, 3, 1, 1, 0, 17, 1));
      add(new JLabel("Date"), new GBC(4, 1, 1, 1, 0, 0, 17, 1));
      add(_date, new GBC(5, 1, 2, 1, 0, 0, 17, 1));
      addResults(7);

      defaults();
   }

   public boolean runQuery(Query q0)
   {
      // This calls clear(), not defaults(), so a query with no date searches with the date left
      // empty rather than today.
      clear();

      // The loops do not stop at a match, so with duplicate ids the last one wins. An id that
      // matches nothing keeps the choice clear() made.
      for (int i = 0; i < _client.getItemCount(); i++)
      {
         if (q0.getIntParam3() == ((Client) _client.getItemAt(i)).getId())
         {
            _client.setSelectedIndex(i);
         }
      }

      for (int i = 0; i < _payor.getItemCount(); i++)
      {
         if (q0.getIntParam4() == ((Payor) _payor.getItemAt(i)).getId())
         {
            _payor.setSelectedIndex(i);
         }
      }

      for (int i = 0; i < _rateSet.getItemCount(); i++)
      {
         if (q0.getIntParam6() == ((Lookup) _rateSet.getItemAt(i)).getId())
         {
            _rateSet.setSelectedIndex(i);
         }
      }

      if (q0.getDateParam1() != null)
      {
         _date.setDateTime(q0.getDateParam1());
      }
      if (q0.getStrParam1() != null)
      {
         _name.setText(q0.getStrParam1());
      }

      return search();
   }

   protected Query readScreen() throws Exception
   {
      int clientid = ((Client) _client.getSelectedItem()).getId();
      int payorid = ((Payor) _payor.getSelectedItem()).getId();
      int ratesetid = ((Lookup) _rateSet.getSelectedItem()).getId();

      // Int params 1, 2, 5, 7 and 8 and date params 2 to 4 are unused and stay 0 or null.
      return new Query(new Query.QueryType(new ReportStruct(), "PayorRates"),
            0, 0, clientid, payorid,
            0, ratesetid, 0, 0,
            _date.getDateTime(), null, null, null,
            _name.getText(), "", "", "", "", _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _client.setSelectedIndex(0);
      _payor.setSelectedIndex(0);
      _rateSet.setSelectedIndex(0);
      // clear() leaves the date empty, and only defaults() fills in today.
      _date.setDateTime(null);
      _name.setText("");

      if (_clients.size() == 2) _client.setSelectedIndex(1);
   }

   protected void defaults()
   {
      clear();
      _date.setDateTime(new DateTime());
   }

   /**
    * Asks for a new rate for the one selected row and stores it with Milan_PutPayorRate: the
    * rate id (RID), payor id (PID) and service id (SID) of the row, then the rate.
    */
   protected void view(int row)
   {
      // Column 12 holds the rate shown in the dialog, column 7 the name in its prompt, and columns
      // 0 to 2 the three ids sent before the rate.
      editRate("Edit Payor Rate", _tableModel, row, 12, 7, "Milan_PutPayorRate", 3);
   }
}
