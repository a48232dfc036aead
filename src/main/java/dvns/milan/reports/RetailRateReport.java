package dvns.milan.reports;

import dvns.data.Query;
import dvns.milan.data.Client;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Lists the retail rates of the provider's services; Edit changes the rate of the selected row.
 * The query carries the client id in int param 3 and the service text in string param 1.
 */
public class RetailRateReport extends ListReport
{
   private List<Client> _clients;

   private JTextField _name;

   private JComboBox _client;

   public RetailRateReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      super(reditor, session, milanIO, "RetailRates", false);

      _name = createSearchField();

      _clients = new ArrayList<>(10);

      // The list holds only the logged-in user's own client.
      _clients.add(_session.getUser().getClient());

      Collections.sort(_clients);

      _client = new JComboBox(_clients.toArray());

      // Anchor 17 and fill 1 are the GridBagConstraints values WEST and BOTH.
      add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, 17, 1));
      add(_client, new GBC(1, 0, 2, 1, 1, 0, 17, 1));
      add(new JLabel("Service"), new GBC(0, 1, 1, 1, 0, 0, 17, 1));
      add(_name, new GBC(1, 1, 5, 1, 1, 0, 17, 1));
      addResults(6);

      defaults();
   }

   public boolean runQuery(Query q0)
   {
      clear();

      for (int i = 0; i < _client.getItemCount(); i++)
      {
         // With no match the cleared choice stays; if ids repeat, the last match wins.
         if (q0.getIntParam3() == ((Client) _client.getItemAt(i)).getId())
         {
            _client.setSelectedIndex(i);
         }
      }

      // A null service text leaves the cleared blank field.
      if (q0.getStrParam1() != null)
      {
         _name.setText(q0.getStrParam1());
      }

      return search();
   }

   protected Query readScreen() throws Exception
   {
      // The selected client's id goes out as int param 3. The service text is sent as typed,
      // without trimming.
      int clientid = ((Client) _client.getSelectedItem()).getId();

      return new Query(new Query.QueryType(new ReportStruct(), "RetailRates"),
            0, 0, clientid, 0,
            0, 0, 0, 0,
            null, null, null, null,
            _name.getText(), "", "", "", "", _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _client.setSelectedIndex(0);
      _name.setText("");

      if (_clients.size() == 2) _client.setSelectedIndex(1);
   }

   protected void defaults()
   {
      clear();
   }

   /**
    * Asks for a new rate for the one selected row and stores it with Milan_PutRetailRate: the
    * client id and code group id (CGID) of the row, then the rate.
    */
   protected void view(int row)
   {
      editRate("Edit Retail Rate", _tableModel, row, 6, 3, "Milan_PutRetailRate", 2);
   }
}
