package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Client;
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
import javax.swing.JTextField;

import org.joda.time.DateTime;

/**
 * Lists the therapists by provider, region, name and date; Edit opens the therapist editor.
 * The query carries the client id in int param 3, the region id in int param 6, the date in date
 * param 1 and the name text in string param 1.
 */
public class TherapistReport extends ListReport
{
   private List<Client> _clients;
   private List<Region> _regions;

   private JTextField _name;

   private JComboBox _client;
   private JComboBox _region;

   private DateTimeEditor _date;

   public TherapistReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      super(reditor, session, milanIO, "Therapist", false);

      _name = createSearchField();
      _date = new DateTimeEditor(false, false, "Date");

      _clients = new ArrayList<>(10);
      _regions = new ArrayList<>(10);

      // The provider list holds only the logged-in user's own client.
      _clients.add(_session.getUser().getClient());
      // The " *ALL*" region has id 0 and sorts first, so index 0 is the "any region" choice.
      _regions.add(Region.getBogusA());
      _regions.addAll(_session.getRegions());

      Collections.sort(_clients);
      // Region names are sorted ignoring case.
      Collections.sort(_regions, new OrderByToStringIgnoreCase());

      _client = new JComboBox(_clients.toArray());
      _region = new JComboBox(_regions.toArray());

      add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, 17, 1));
      add(_client, new GBC(1, 0, 2, 1, 1, 0, 17, 1));
      add(new JLabel("Region"), new GBC(3, 0, 1, 1, 0, 0, 17, 1));
      add(_region, new GBC(4, 0, 2, 1, 0, 0, 17, 1));
      add(new JLabel("Name"), new GBC(0, 1, 1, 1, 0, 0, 17, 1));
      add(_name, new GBC(1, 1, 3, 1, 1, 0, 17, 1));
      add(new JLabel("Date"), new GBC(4, 1, 1, 1, 0, 0, 17, 1));
      add(_date, new GBC(5, 1, 1, 1, 0, 0, 17, 1));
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

      for (int i = 0; i < _region.getItemCount(); i++)
      {
         if (q0.getIntParam6() == ((Region) _region.getItemAt(i)).getId())
         {
            _region.setSelectedIndex(i);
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
      // Region 0 means any region.
      int regionid = ((Region) _region.getSelectedItem()).getId();

      return new Query(new Query.QueryType(new ReportStruct(), "Therapist"),
            0, 0, clientid, 0,
            0, regionid, 0, 0,
            _date.getDateTime(), null, null, null,
            _name.getText(), "", "", "", "", _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _client.setSelectedIndex(0);
      _region.setSelectedIndex(0);
      _date.setDateTime(null);
      _name.setText("");

      if (_clients.size() == 2) _client.setSelectedIndex(1);
   }

   protected void defaults()
   {
      clear();
      // Defaults set the date to today, so the list shows therapists as of now.
      _date.setDateTime(new DateTime());
   }

   /**
    * Opens the therapist editor for the one selected row; column 0 holds the therapist id.
    */
   protected void view(int row)
   {
      // Column 0 must hold an Integer therapist id.
      Integer id = (Integer) _tableModel.getValueAt(row, 0);
      Therapist t = _session.getTherapist(id.intValue());
      // A null means the session holds no therapist with this id for this user.
      if (t == null)
      {
         MsgDlg.showError(this, "Therapist " + id + " is not available to you.");
         return;
      }
      // The main window edits it, so its Open panel shows the stored copy too.
      _reditor.openTherapist(t);
      // The session holds a different object once the therapist is saved, so the list is searched
      // again to show the change. If nothing changed, no search runs.
      if (_session.getTherapist(id.intValue()) != t)
      {
         search();
      }
   }
}
