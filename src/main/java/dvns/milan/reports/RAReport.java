package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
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

/**
 * Remittance advices: for each payor run, the amounts claimed, recovered and paid.
 */
public class RAReport extends JPanel implements Report
{
   private Session _session;
   private Query _query;
   private MilanIO _milanIO;
   private ReportsPanel _reditor;
   private CallBack _dispose;
   private Query.QueryType _queryType;

   private TableListModel _tableModel;
   private JTable _table;
   private JButton _search;
   private JButton _defaults;
   private JButton _clear;
   private JButton _print;
   private JButton _cancel;
   private JLabel _totalRows;
   private JLabel[] _totals;

   private JComboBox _payor;
   private LinkBox _facility;
   private DateTimeEditor _start;
   private DateTimeEditor _stop;
   private JTextField _invoice;

   public RAReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      _session = session;
      _milanIO = milanIO;
      _reditor = reditor;
      _totalRows = new JLabel("Results: 0");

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

      try
      {
         _queryType = new Query.QueryType(new ReportStruct(), "RA");
      }
      catch (Exception e)
      {
      }
      _table = new JTable(_tableModel = new TableListModel(_queryType.getR1Struct()));
      _tableModel.setTable(_table);
      _tableModel.addMouseListenerToHeaderInTable(_table);

      _search = new JButton(new AbstractAction("Search")
      {
         public void actionPerformed(ActionEvent e)
         {
            search();
         }
      });
      _defaults = new JButton(new AbstractAction("Defaults")
      {
         public void actionPerformed(ActionEvent e)
         {
            defaults();
         }
      });
      _clear = new JButton(new AbstractAction("Clear")
      {
         public void actionPerformed(ActionEvent e)
         {
            clear();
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
      _search.setMnemonic(KeyEvent.VK_S);
      _defaults.setMnemonic(KeyEvent.VK_D);
      _clear.setMnemonic(KeyEvent.VK_C);
      _print.setMnemonic(KeyEvent.VK_P);
      _cancel.setMnemonic(KeyEvent.VK_N);
      _cancel.setVisible(false);

      setLayout(new GridBagLayout());
      add(new JLabel("Payor"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_payor, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Facility"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_facility, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Invoice"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_invoice, new GBC(5, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Start"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_start, new GBC(1, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Stop"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_stop, new GBC(3, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));

      JPanel p0 = new JPanel(new GridBagLayout());
      p0.add(_search, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p0.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p0.add(_clear, new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p0.add(_totalRows, new GBC(3, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));
      p0.add(_print, new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p0.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

      // The totals of the second result, one label a column of its layout.
      List<String[]> r2 = _queryType.getR2Struct();
      _totals = new JLabel[r2.size()];
      JPanel p1 = new JPanel(new GridBagLayout());
      JPanel p2 = new JPanel();
      for (int i = 0; i < _totals.length; i++)
         p2.add(_totals[i] = new JLabel(""));
      p1.add(p2, new GBC(1, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));

      JPanel results = new JPanel(new GridBagLayout());
      results.setBorder(BorderFactory.createTitledBorder("Results"));
      results.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
      results.add(p1, new GBC(0, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
      add(p0, new GBC(0, 2, 6, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));
      add(results, new GBC(0, 3, 6, 1, 1, 1, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));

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
    * Puts the query's filters on the screen and runs it; a filter whose id matches nothing keeps
    * its cleared choice.
    */
   public boolean runQuery(Query q)
   {
      clear();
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
   private Query readScreen() throws Exception
   {
      return new Query(_queryType,
            0, 0, 0, _facility.getSelectedItemId(), ((Payor) _payor.getSelectedItem()).getId(), 0, 0, 0,
            _start.getDateTime(), _stop.getDateTime(), null, null,
            _invoice.getText().trim(), "", "", "", "",
            _session.getTimeZones());
   }

   private void clear()
   {
      _query = Query.getBogus();
      _payor.setSelectedIndex(0);
      _facility.setSelectedIndex(0);
      if (_facility.getItemCount() == 2) _facility.setSelectedIndex(1);
      _start.setDateTime(null);
      _stop.setDateTime(null);
      _invoice.setText("");
      _totalRows.setText("Results: 0");
      _tableModel.setValues(new ArrayList<List<Object>>());
      for (JLabel l : _totals)
         l.setText("");
      _print.setEnabled(false);
   }

   private void defaults()
   {
      clear();
      _stop.setDateTime(new DateTime());
   }

   /**
    * Runs the query read from the screen and shows its rows and totals. Returns true when rows
    * were found.
    */
   public boolean search()
   {
      List<List<Object>> data = new ArrayList<List<Object>>();
      List<List<Object>> totals = new ArrayList<List<Object>>();
      try
      {
         try
         {
            _query = readScreen();
         }
         catch (Exception e)
         {
            MsgDlg.showError(this, e.getMessage());
            return false;
         }
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         try
         {
            _milanIO.runQuery(_query, false);
         }
         finally
         {
            setCursor(Cursor.getDefaultCursor());
         }
         data = _query.getResult1();
         totals = _query.getResult2();
      }
      catch (Exception e)
      {
         MsgDlg.showException(this, e);
      }
      _totalRows.setText("Results: " + data.size());
      _tableModel.setValues(data);
      List<String[]> r2 = _queryType.getR2Struct();
      for (int i = 0; i < _totals.length; i++)
         _totals[i].setText(totals.size() > 0 ? r2.get(i)[0] + ": " + totals.get(0).get(i) : "");
      _print.setEnabled(data.size() > 0);
      return data.size() > 0;
   }

   private void print()
   {
      String[] selections = {"Export", "Report", "Cancel"};
      int v = JOptionPane.showOptionDialog(this,
            "Export saves the report to a CSV file, Report prints the report.",
            "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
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

   private static void select(JComboBox box, int id)
   {
      for (int i = 0; i < box.getItemCount(); i++)
      {
         if (((Id) box.getItemAt(i)).getId() == id) box.setSelectedIndex(i);
      }
   }
}
