package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Client;
import dvns.milan.data.ProgramType;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.AddClientDialog;
import dvns.milan.io.ClientsTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Lists the clients by application type and name; Edit opens the client editor. The query
 * carries the application type id in int param 5 (0 for any) and the name text in string param 1.
 */
public class ClientReport extends ListReport
{
   private JTextField _name;

   private JComboBox _app;

   public ClientReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      super(reditor, session, milanIO, "Client", false);

      _name = createSearchField();
      // ANY has id 0 and comes first, so index 0 is the "any application" choice.
      _app = new JComboBox(ProgramType.AppType.values());

      add(new JLabel("App"), new GBC(0, 0, 1, 1, 0, 0, 17, 1));
      add(_app, new GBC(1, 0, 2, 1, 1, 0, 17, 1));
      add(new JLabel("Name"), new GBC(0, 1, 1, 1, 0, 0, 17, 1));
      add(_name, new GBC(1, 1, 5, 1, 1, 0, 17, 1));
      addResults(6);

      defaults();
   }

   /**
    * Only the system user edits clients.
    */
   protected boolean canEdit()
   {
      return _session.isSystem();
   }

   public boolean runQuery(Query q0)
   {
      clear();

      // Selects the application type whose id matches int param 5. With no match, the cleared
      // choice at index 0 (ANY) stays.
      for (int i = 0; i < _app.getItemCount(); i++)
      {
         if (q0.getIntParam5() == ((ProgramType.AppType) _app.getItemAt(i)).getId())
         {
            _app.setSelectedIndex(i);
         }
      }

      // A null name leaves the field empty, as clear set it.
      if (q0.getStrParam1() != null)
      {
         _name.setText(q0.getStrParam1());
      }

      return search();
   }

   protected Query readScreen() throws Exception
   {
      // The application id goes in int param 5 and the name in string param 1, the same slots
      // runQuery reads.
      int appid = ((ProgramType.AppType) _app.getSelectedItem()).getId();

      return new Query(new Query.QueryType(new ReportStruct(), "Client"),
            0, 0, 0, 0,
            appid, 0, 0, 0,
            null, null, null, null,
            _name.getText(), "", "", "", "", _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _app.setSelectedIndex(0);
      _name.setText("");
   }

   protected void defaults()
   {
      clear();
      // Defaults differ from clear only by preselecting the MILAN application instead of ANY.
      _app.setSelectedItem(ProgramType.AppType.MILAN);
   }

   /**
    * Loads the client of the one selected row from the server and opens it in the client editor;
    * column 0 holds the client id.
    */
   protected void view(int row)
   {
      Integer id = (Integer) _tableModel.getValueAt(row, 0);
      try
      {
         // The client is fetched again from the server rather than built from the row's columns.
         Client t = ClientsTransaction.getClient(id.intValue(), _session, _milanIO.getComm());
         Client ret = AddClientDialog.show(_session, _milanIO, t);
         // The list is searched again only when the dialog returns a client.
         if (ret != null)
         {
            search();
         }
      }
      catch (Exception e)
      {
         // Failures in loading or editing the client are shown here and leave the list unchanged.
         MsgDlg.showException(this, e);
      }
   }
}
