/*
 * Provides a Swing report panel for service locations. The user filters by provider, facility
 * type, name/city text and date, runs a "ServiceLocation" report query through MilanIO, and sees
 * the rows in a table. The constructor fills the combo boxes from the session, connects each
 * button to clear, defaults, search, view or print, and then applies defaults. search() builds a
 * Query from the controls with readScreen(), runs it and keeps it in _query, so print() exports or
 * prints the table rows against that same query. runQuery() loads a given query's parameters back
 * into the controls and searches at once.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableMenuCopy;
import dvns.gui.table.TablePopupMenu;
import dvns.milan.data.Client;
import dvns.milan.data.Lookup;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceLocation;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ServiceLocationDialog;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.joda.time.DateTime;

public class ServiceLocationReport extends JPanel implements Report
{
   private Session _session;
   /**
    * Starts as Query.getBogus() after clear() and is replaced each time readScreen() succeeds in
    * search(); print() uses whatever query it holds at that moment.
    */
   private Query _query;
   private MilanIO _milanIO;


   /**
    * In the shown code this holds only the logged-in user's own client, so the Provider combo
    * offers that one entry.
    */
   private List<Client> _clients;
   /**
    * Holds an "*ANY*" lookup with id 0, followed by the session's facility types minus types 11
    * and 12, sorted case-insensitively by their string form.
    */
   private List<Lookup> _types;

   private ReportsPanel _reditor;
   /**
    * Assigned only through setCallBack(); the Cancel button that invokes it stays hidden until
    * then.
    */
   private CallBack _dispose;

   /**
    * Columns come from the R1 struct of the ServiceLocation query type; view() expects column 0 to
    * hold the row's Integer id.
    */
   private TableListModel _tableModel;

   private JTable _table;
   private JButton _view;
   private JButton _print;
   private JButton _clear;
   private JButton _defaults;
   private JButton _search;
   private JButton _cancel;

   private JLabel _totalRows;

   private JTextField _name;

   private JComboBox _client;
   private JComboBox _type;

   private DateTimeEditor _date;
   private LinkBox _user;

   public ServiceLocationReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      _session = session;
      _milanIO = milanIO;
      _reditor = reditor;

      _totalRows = new JLabel("Results: 0");
      _name = UIUtils.createTextField(0);
      _date = new DateTimeEditor(false, false, "Date");

      _clients = new ArrayList<>(10);
      _types = new ArrayList<>(10);

      _clients.add(_session.getUser().getClient());

      try
      {
         // The id 0 of this entry is what readScreen() sends as the sixth int parameter when
         // "*ANY*" is chosen; if building the lookup throws, the list simply lacks this entry.
         _types.add(new Lookup(new Lookup.LookupType("FacilityType"), 0, " *ANY*",
               false));
      }
      catch (Exception e)
      {
      }
      _types.addAll(_session.getFacilityTypes());
      // remove() matches by equals, so a type that is absent leaves the list unchanged.
      _types.remove(session.getFacilityType(11));
      _types.remove(session.getFacilityType(12));

      Collections.sort(_clients);
      Collections.sort(_types, new OrderByToStringIgnoreCase());

      // The combos get arrays copied from the lists at this point, so later list changes would not
      // reach them.
      _client = new JComboBox(_clients.toArray());
      _type = new JComboBox(_types.toArray());

      _name.addActionListener(new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            search();
         }
      });

      Query.QueryType qt = null;

      try
      {
         qt = new Query.QueryType(new ReportStruct(), "ServiceLocation");
      }
      catch (Exception e)
      {
      }

      // The table takes its columns from the R1 struct of the ServiceLocation query type.
      _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
      _tableModel.setTable(_table);

      _tableModel.addMouseListenerToHeaderInTable(_table);
      TablePopupMenu.addMenuItem(_table, new TableMenuCopy());

      _table.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            // Only admins can open the editor from the table, by a double-click or a middle-button
            // click.
            if (_session.hasPerm(Session.Perm.ADMIN) &&
                  (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2))
            {
               view();
            }
         }
      });

      JScrollPane scroll = new JScrollPane(_table);

      _clear = new JButton(new AbstractAction("Clear")
      {
         public void actionPerformed(ActionEvent e)
         {
            clear();
         }
      });
      _defaults = new JButton(new AbstractAction("Defaults")
      {
         public void actionPerformed(ActionEvent e)
         {
            defaults();
         }
      });
      _search = new JButton(new AbstractAction("Search")
      {
         public void actionPerformed(ActionEvent e)
         {
            search();
         }
      });
      _view = new JButton(new AbstractAction("Edit")
      {
         public void actionPerformed(ActionEvent e)
         {
            view();
         }
      });
      _print = new JButton(new AbstractAction("Print/Export")
      {
         public void actionPerformed(ActionEvent e)
         {
            print();
         }
      });
      _cancel = new JButton(new AbstractAction("Cancel")
      {
         public void actionPerformed(ActionEvent e)
         {
            _dispose.perform();
         }
      });

      _clear.setMnemonic(KeyEvent.VK_C);
      _defaults.setMnemonic(KeyEvent.VK_D);
      _search.setMnemonic(KeyEvent.VK_S);
      _print.setMnemonic(KeyEvent.VK_P);
      _view.setMnemonic(KeyEvent.VK_V);
      _cancel.setMnemonic(KeyEvent.VK_N);

      // Hidden by default; setCallBack() shows it once a dispose callback exists.
      _cancel.setVisible(false);

      setLayout(new GridBagLayout());
      add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, 17, 1));
      add(_client, new GBC(1, 0, 2, 1, 1, 0, 17, 1));
      add(new JLabel("Type"), new GBC(3, 0, 1, 1, 0, 0, 17, 1));
      add(_type, new GBC(4, 0, 2, 1, 0, 0, 17, 1));
      add(new JLabel("Name/City"), new GBC(0, 1, 1, 1, 0, 0, 17, 1));
      add(_name, new GBC(1, 1, 3, 1, 1, 0, 17, 1));
      add(new JLabel("Date"), new GBC(4, 1, 1, 1, 0, 0, 17, 1));
      add(_date, new GBC(5, 1, 1, 1, 0, 0, 17, 1));

      JPanel p0 = new JPanel(new GridBagLayout());
      p0.add(_search, new GBC(0, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_clear, new GBC(2, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_totalRows, new GBC(3, 0, 1, 1, 1, 0, 13, 0));
      p0.add(_print, new GBC(4, 0, 1, 1, 0, 0, 13, 0));
      p0.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, 17, 0));

      JPanel p1 = new JPanel(new GridBagLayout());
      // Non-admins never get the Edit button, so together with the admin check in the mouse
      // handler, view() is reachable only by admins.
      if (_session.hasPerm(Session.Perm.ADMIN))
      {
         p1.add(_view, new GBC(0, 0, 1, 1, 0, 0, 17, 0));
      }

      add(p0, new GBC(0, 3, 6, 1, 1, 0, 17, 2, new Insets(0, 0, 0, 0)));
      add(scroll, new GBC(0, 4, 6, 1, 1, .5, 17, 1, new Insets(0, 0, 0, 0)));
      add(p1, new GBC(0, 5, 6, 1, 1, 0, 17, 0, new Insets(0, 0, 0, 0)));

      // Initial state matches the Defaults button: fields cleared and the date set to now.
      defaults();
   }

   public JComponent getComponent()
   {
      return this;
   }

   public void setCallBack(CallBack dispose)
   {
      _dispose = dispose;
      _cancel.setVisible(true);
   }

   /**
    * Returns search()'s result, so true means the loaded query found at least one row.
    */
   public boolean runQuery(Query q0)
   {
      // Resetting first means a client or type id with no matching combo entry leaves the
      // selection that clear() chose.
      clear();

      for (int i = 0; i < _client.getItemCount(); i++)
      {
         // The query's third int parameter carries the client id and the sixth the facility type
         // id, matching the positions readScreen() writes.
         if (q0.getIntParam3() == ((Client)_client.getItemAt(i)).getId())
         {
            _client.setSelectedIndex(i);
         }
      }

      for (int i = 0; i < _type.getItemCount(); i++)
      {
         if (q0.getIntParam6() == ((Lookup)_type.getItemAt(i)).getId())
         {
            _type.setSelectedIndex(i);
         }
      }

      // Date and name are only overwritten when the query carries them, so a null keeps the
      // cleared values.
      if (q0.getDateParam1() != null)
      {
         _date.setDateTime(q0.getDateParam1());
      }
      if (q0.getStrParam1() != null)
      {
         _name.setText(q0.getStrParam1());
      }

      _totalRows.setText("Results: 0");
      _tableModel.setValues(new ArrayList<>());

      _view.setEnabled(false);
      _print.setEnabled(false);

      return search();
   }

   /**
    * The date may be null after clear(), in which case the query carries no date.
    */
   private Query readScreen() throws Exception
   {
      int clientid = ((Client) _client.getSelectedItem()).getId();
      int stypeid = ((Lookup) _type.getSelectedItem()).getId();

      // Argument positions matter: clientid is the third int and stypeid the sixth, matching what
      // runQuery() reads back as int params 3 and 6.
      return new Query(new Query.QueryType(new ReportStruct(), "ServiceLocation"),
            0, 0, clientid, 0,
            0, stypeid, 0, 0,
            _date.getDateTime(), null, null, null,
            _name.getText(), "", "", "", "", _session.getTimeZones());
   }

   /**
    * Resets the filters, empties the table and disables Edit and Print, since there are no rows to
    * act on.
    */
   private void clear()
   {
      _query = Query.getBogus();
      _client.setSelectedIndex(0);
      _type.setSelectedIndex(0);
      _date.setDateTime(null);
      _name.setText("");

      _totalRows.setText("Results: 0");
      _tableModel.setValues(new ArrayList<>());

      // With exactly two entries, index 1 is preselected. For example, if _types holds "*ANY*" and
      // one real type, and "*ANY*" sorts first, that one real type becomes the default filter.
      if (_clients.size() == 2) _client.setSelectedIndex(1);
      if (_types.size() == 2) _type.setSelectedIndex(1);

      _view.setEnabled(false);
      _print.setEnabled(false);
   }

   /**
    * Differs from clear() only in the date: Clear leaves it empty, while Defaults restricts the
    * search to the current time.
    */
   private void defaults()
   {
      clear();
      _date.setDateTime(new DateTime());
   }

   /**
    * Returns true only when rows came back; on any failure it shows an error and leaves the table
    * empty.
    */
   public boolean search()
   {
      // These start empty, so if the query run throws, the label shows "Results: 0" and the table
      // is cleared rather than keeping old rows.
      List data = new ArrayList();
      List total = new ArrayList(1);

      try
      {
         try
         {
            _query = readScreen();
         }
         catch (Exception e)
         {
            MsgDlg.showError(this, e.getMessage());
            // A bad screen read stops here, before the cursor changes and before _query is
            // replaced.
            return false;
         }

         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         _milanIO.runQuery(_query, false);

         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

         data = _query.getResult1();
         total = _query.getResult2();
      }
      catch (Exception e)
      {
         dvns.gui.MsgDlg.showException(this, e);
      }

      _totalRows.setText("Results: " + data.size());
      _tableModel.setValues(data);

      // Edit and Print are disabled first and re-enabled only when data is non-empty. For example,
      // 3 rows give "Results: 3", both buttons enabled and a return of true.
      _view.setEnabled(false);
      _print.setEnabled(false);

      if (data.size() > 0)
      {
         _tableModel.setValues(data);

         _view.setEnabled(true);
         _print.setEnabled(true);
         return true;
      }

      return false;
   }

   private void view()
   {
      int[] r = _table.getSelectedRows();

      // The editor needs exactly one selected row; zero or several selected rows show an error.
      if (r.length == 1)
      {
         List ls = _session.getUserServiceLocations();

         Integer id = (Integer) _tableModel.getValueAt(r[0], 0);

         // The id from column 0 is looked up among the session user's service locations; if none
         // matches, the method returns without any message.
         for (int i = 0; i < ls.size(); i++)
         {
            ServiceLocation s = (ServiceLocation) ls.get(i);

            if (s.getId() == id.intValue())
            {
               ServiceLocation ret = null;
               try
               {
                  // Exceptions from the dialog are swallowed, which leaves ret null, so no refresh
                  // follows.
                  ret = ServiceLocationDialog.showDialog(null, s, _session, _milanIO);

               }
               catch (Exception e)
               {
               }
               // The table is refreshed only when the dialog returns a location that is not equal
               // to the one it was given.
               if (ret != null && !ret.equals(s))
               {
                  search();
               }
               return;
            }
         }
      }
      else
      {
         dvns.gui.MsgDlg.showError(this, "Single selection required.", "Error");
      }
   }

   private void print()
   {
      String[] selections = {"Export", "Report", "Cancel"};

      // The returned index follows the selections array: 0 is Export, 1 is Report, and 2 (Cancel)
      // or -1 (dialog closed) does nothing.
      int v = JOptionPane.showOptionDialog(this,
            "Export saves the report to a CSV file, Report prints the report.",
            "Print/Export Options",
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, selections, "Report");

      if (v == 0)
      {
         _query.saveMe(_tableModel.getValues());
      }
      else if (v == 1)
      {
         try
         {
            _query.print(_tableModel.getValues());
         }
         catch (Exception e)
         {
            MsgDlg.showException(this, e);
         }
      }
   }
}
