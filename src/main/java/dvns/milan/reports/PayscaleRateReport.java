package dvns.milan.reports;

import dvns.data.Id;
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

import org.joda.time.DateTime;

/**
 * Lists the pay scales in the upper table and their rates in the lower one, by provider, pay
 * scale, payor and date; Edit changes the rate of the selected lower row. The query carries the
 * client id in int param 3, the pay scale id in int param 4, the payor id in int param 5 and the
 * date in date param 1.
 */
public class PayscaleRateReport extends ListReport
{
   private List<Client> _clients;
   private List<Payor> _payors;
   private List<Id> _payscales;

   private JComboBox _client;
   private JComboBox _payor;
   private JComboBox _payscale;

   private DateTimeEditor _date;

   public PayscaleRateReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      // With rates, pay scales fill the upper table and their rates the lower one. Edit and a
      // double click act on the lower table.
      super(reditor, session, milanIO, "PayscaleRates", true);

      _date = new DateTimeEditor(false, false, "Date");

      _clients = new ArrayList<>(10);
      _payors = new ArrayList<>(10);
      _payscales = new ArrayList<>(10);

      // The provider list holds only the user's own client.
      _clients.add(_session.getUser().getClient());
      // The " *ANY*" entries have id 0 and sort first, so index 0 is the "any" choice.
      _payors.add(Payor.getBogus());
      _payors.addAll(_session.getPayors());
      _payscales.add(Lookup.getBogus());
      _payscales.addAll(_session.getPayscale2s());

      Collections.sort(_clients);
      Collections.sort(_payors, new OrderByToStringIgnoreCase());
      Collections.sort(_payscales, new OrderByToStringIgnoreCase());

      _client = new JComboBox(_clients.toArray());
      _payor = new JComboBox(_payors.toArray());
      _payscale = new JComboBox(_payscales.toArray());

      add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, 17, 1));
      add(_client, new GBC(1, 0, 2, 1, 1, 0, 17, 1));
      add(new JLabel("Payscale"), new GBC(3, 0, 1, 1, 0, 0, 17, 1));
      add(_payscale, new GBC(4, 0, 1, 1, 0, 0, 17, 1));
      add(new JLabel("Payor"), new GBC(5, 0, 1, 1, 0, 0, 17, 1));
      add(_payor, new GBC(6, 0, 1, 1, 0, 0, 17, 1));
      // Row 1 holds only the date, in columns 4 to 6.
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

      for (int i = 0; i < _payscale.getItemCount(); i++)
      {
         if (q0.getIntParam4() == ((Id) _payscale.getItemAt(i)).getId())
         {
            _payscale.setSelectedIndex(i);
         }
      }

      for (int i = 0; i < _payor.getItemCount(); i++)
      {
         if (q0.getIntParam5() == ((Payor) _payor.getItemAt(i)).getId())
         {
            _payor.setSelectedIndex(i);
         }
      }

      if (q0.getDateParam1() != null)
      {
         _date.setDateTime(q0.getDateParam1());
      }

      return search();
   }

   protected Query readScreen() throws Exception
   {
      int clientid = ((Client) _client.getSelectedItem()).getId();
      int payscaleid = ((Id) _payscale.getSelectedItem()).getId();
      int payorid = ((Payor) _payor.getSelectedItem()).getId();

      // Int params 3 to 5 carry the client, pay scale and payor, and the other int slots stay 0.
      // No service text is sent.
      return new Query(new Query.QueryType(new ReportStruct(), "PayscaleRates"),
            0, 0, clientid, payscaleid,
            payorid, 0, 0, 0,
            _date.getDateTime(), null, null, null,
            "", "", "", "", "", _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _client.setSelectedIndex(0);
      _payor.setSelectedIndex(0);
      _payscale.setSelectedIndex(0);
      // clear() leaves the date empty, and only defaults() fills in today.
      _date.setDateTime(null);

      if (_clients.size() == 2) _client.setSelectedIndex(1);
   }

   protected void defaults()
   {
      clear();
      _date.setDateTime(new DateTime());
   }

   /**
    * Asks for a new rate for the one selected rate row and stores it with Milan_PutPayscaleRate:
    * the pay scale id (PSID), payor id (PID) and service id (SID) of the row, then the rate.
    */
   protected void view(int row)
   {
      // The row indexes the lower table, so the rate model is used. Column 7 holds the rate shown,
      // column 5 the name in the prompt, and columns 0 to 2 the ids sent before the rate.
      editRate("Edit Payscale Rate", _rateModel, row, 7, 5, "Milan_PutPayscaleRate", 3);
   }
}
