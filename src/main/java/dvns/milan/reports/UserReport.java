/*
 * A search panel over the user list. The constructor lays out provider, main role, access, name
 * and date filters in a grid and fills them with defaults. runQuery copies a stored query into
 * those filters and searches. readScreen turns the filters back into a query, so the two must
 * agree on which parameter slot holds which filter. view opens the user editor for a result row
 * and reloads the list when the user comes back changed.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Client;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.UserDialog;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.joda.time.DateTime;

/**
 * Lists the users by provider, main role, access, name and date; Edit opens the user editor.
 * The query carries the client id in int param 3, the main role id in int param 6, the access id
 * in int param 7, the date in date param 1 and the name text in string param 1.
 */
public class UserReport extends ListReport
{
   private List<Client> _clients;

   private JTextField _name;

   private JComboBox _client;
   private JComboBox _role;
   private JComboBox _access;

   private DateTimeEditor _date;

   public UserReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      super(reditor, session, milanIO, "User", false);

      _name = createSearchField();
      _date = new DateTimeEditor(false, false, "Date");

      _clients = new ArrayList<>(10);

      // The provider choices start from the session user's own client and are sorted by Client's
      // natural order.
      _clients.add(_session.getUser().getClient());

      Collections.sort(_clients);

      _client = new JComboBox(_clients.toArray());
      // The *ANY* values have id 0 and come first, so index 0 is the "any" choice.
      _role = new JComboBox(User.MainRole.values());
      _access = new JComboBox(User.Access.values());

      add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, 17, 1));
      add(_client, new GBC(1, 0, 2, 1, 1, 0, 17, 1));
      add(new JLabel("Main Role"), new GBC(3, 0, 1, 1, 0, 0, 17, 1));
      add(_role, new GBC(4, 0, 1, 1, 0, 0, 17, 1));
      add(new JLabel("Access"), new GBC(5, 0, 1, 1, 0, 0, 17, 1));
      add(_access, new GBC(6, 0, 1, 1, 0, 0, 17, 1));
      add(new JLabel("Name"), new GBC(0, 1, 1, 1, 0, 0, 17, 1));
      add(_name, new GBC(1, 1, 3, 1, 1, 0, 17, 1));
      add(new JLabel("Date"), new GBC(4, 1, 1, 1, 0, 0, 17, 1));
      add(_date, new GBC(5, 1, 2, 1, 0, 0, 17, 1));
      // The filter rows use grid columns 0 to 6, seven columns in all.
      addResults(7);

      defaults();
   }

   public boolean runQuery(Query q0)
   {
      // Clearing first means any filter the query does not match keeps its reset value: index 0,
      // an empty name or no date.
      clear();

      // Each loop compares the query's id with every entry and selects the last match; with no
      // match, the selection set by clear stays.
      for (int i = 0; i < _client.getItemCount(); i++)
      {
         if (q0.getIntParam3() == ((Client) _client.getItemAt(i)).getId())
         {
            _client.setSelectedIndex(i);
         }
      }

      for (int i = 0; i < _role.getItemCount(); i++)
      {
         if (q0.getIntParam6() == ((User.MainRole) _role.getItemAt(i)).getId())
         {
            _role.setSelectedIndex(i);
         }
      }

      for (int i = 0; i < _access.getItemCount(); i++)
      {
         if (q0.getIntParam7() == ((User.Access) _access.getItemAt(i)).getId())
         {
            _access.setSelectedIndex(i);
         }
      }

      // A null date or name leaves the cleared value in place.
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
      int roleid = ((User.MainRole) _role.getSelectedItem()).getId();
      int accessid = ((User.Access) _access.getSelectedItem()).getId();

      // Only int slots 3, 6 and 7, the first date slot and the first string slot carry filter
      // values; the rest are 0, null or empty, matching the slots runQuery reads back.
      return new Query(new Query.QueryType(new ReportStruct(), "User"),
            0, 0, clientid, 0,
            0, roleid, accessid, 0,
            _date.getDateTime(), null, null, null,
            _name.getText(), "", "", "", "", _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _client.setSelectedIndex(0);
      _role.setSelectedIndex(0);
      _access.setSelectedIndex(0);
      _date.setDateTime(null);
      _name.setText("");

      // With exactly two providers, the second is chosen in place of the first.
      if (_clients.size() == 2) _client.setSelectedIndex(1);
   }

   protected void defaults()
   {
      clear();
      // clear empties the date, but defaults sets it to the current moment.
      _date.setDateTime(new DateTime());
   }

   /**
    * Opens the user editor for the one selected row; column 0 holds the user id.
    */
   protected void view(int row)
   {
      Integer id = (Integer) _tableModel.getValueAt(row, 0);
      User t = _session.getUser(id.intValue());
      // A null from the session means the id is not among the users this session can reach, so an
      // error is shown instead of the editor.
      if (t == null)
      {
         MsgDlg.showError(this, "User " + id + " is not available to you.");
         return;
      }
      try
      {
         User ret = UserDialog.showDialog(null, t, _session, _milanIO);
         // The list is searched again only when the dialog returns a user that differs from the
         // one opened, so an unchanged edit costs no reload.
         if (ret != null && !ret.equals(t))
         {
            search();
         }
      }
      catch (Exception e)
      {
         // Any failure while editing is shown to the user rather than thrown out of view.
         MsgDlg.showException(this, e);
      }
   }
}
