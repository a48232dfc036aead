package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Region;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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

/**
 * Historical data: the figures kept for each region on each report date. Detailed, or a double
 * click, shows the patients behind the selected row.
 */
public class HistoricalDataSummaryReport extends JPanel implements Report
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
   private JButton _open;
   private JLabel _totalRows;
   private JLabel[] _totals;

   private JComboBox _region;
   private DateTimeEditor _start;
   private DateTimeEditor _stop;

   public HistoricalDataSummaryReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      _session = session;
      _milanIO = milanIO;
      _reditor = reditor;
      _totalRows = new JLabel("Results: 0");

      List<Object> regions = new ArrayList<Object>();
      regions.add(Region.getBogusA());
      regions.addAll(_session.getRegions());
      Collections.sort(regions, new OrderByToStringIgnoreCase());
      _region = new JComboBox(regions.toArray());
      _start = new DateTimeEditor(false, "Start");
      _stop = new DateTimeEditor(false, "Stop");

      try
      {
         _queryType = new Query.QueryType(new ReportStruct(), "HistoricalSummary");
      }
      catch (Exception e)
      {
      }
      _table = new JTable(_tableModel = new TableListModel(_queryType.getR1Struct()));
      _tableModel.setTable(_table);
      _tableModel.addMouseListenerToHeaderInTable(_table);
      _table.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) open();
         }
      });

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
      _open = new JButton(new AbstractAction("Detailed")
      {
         public void actionPerformed(ActionEvent e)
         {
            open();
         }
      });
      _search.setMnemonic(KeyEvent.VK_S);
      _defaults.setMnemonic(KeyEvent.VK_D);
      _clear.setMnemonic(KeyEvent.VK_C);
      _print.setMnemonic(KeyEvent.VK_P);
      _cancel.setMnemonic(KeyEvent.VK_N);
      _open.setMnemonic(KeyEvent.VK_O);
      _cancel.setVisible(false);

      setLayout(new GridBagLayout());
      add(new JLabel("Region"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_region, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Start"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_start, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Stop"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_stop, new GBC(5, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));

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
      p1.add(_open, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      JPanel p2 = new JPanel();
      for (int i = 0; i < _totals.length; i++)
         p2.add(_totals[i] = new JLabel(""));
      p1.add(p2, new GBC(1, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));

      JPanel results = new JPanel(new GridBagLayout());
      results.setBorder(BorderFactory.createTitledBorder("Results"));
      results.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
      results.add(p1, new GBC(0, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
      add(p0, new GBC(0, 1, 6, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));
      add(results, new GBC(0, 2, 6, 1, 1, 1, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));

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
      select(_region, q.getIntParam1());
      _start.setDateTime(q.getDateParam1());
      _stop.setDateTime(q.getDateParam2());
      _query = q;
      return search();
   }

   /**
    * Int param 1 is the region (0 for all); date params 1 and 2 bound the report date.
    */
   private Query readScreen() throws Exception
   {
      return new Query(_queryType,
            ((Region) _region.getSelectedItem()).getId(), 0, 0, 0, 0, 0, 0, 0,
            _start.getDateTime(), _stop.getDateTime(), null, null,
            "", "", "", "", "",
            _session.getTimeZones());
   }

   private void clear()
   {
      _query = Query.getBogus();
      _region.setSelectedIndex(0);
      _start.setDateTime(null);
      _stop.setDateTime(null);
      _totalRows.setText("Results: 0");
      _tableModel.setValues(new ArrayList<List<Object>>());
      for (JLabel l : _totals)
         l.setText("");
      _open.setEnabled(false);
      _print.setEnabled(false);
   }

   private void defaults()
   {
      clear();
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
      _open.setEnabled(data.size() > 0);
      _print.setEnabled(data.size() > 0);
      return data.size() > 0;
   }

   /**
    * Runs the detailed historical report on the selected row's data (its key column 1), with
    * this search's region and dates.
    */
   private void open()
   {
      int[] rows = _table.getSelectedRows();
      if (rows.length != 1)
      {
         MsgDlg.showError(this, "Single selection required.", "Error");
         return;
      }
      try
      {
         int hdid = ((Integer) _tableModel.getValueAt(rows[0], 1)).intValue();
         Query q = new Query(new Query.QueryType(new ReportStruct(), "HistoricalDetailed"),
               _query.getIntParam1(), hdid, 0, 0, 0, 0, 0, 0,
               _query.getDateParam1(), _query.getDateParam2(), null, null,
               "", "", "", "", "", _session.getTimeZones());
         boolean inPanel = getParent().equals(_reditor);
         _reditor.runReport(ReportStruct.ReportType.HISTORICALDATADETAILED, q);
         if (!inPanel) _dispose.perform();
      }
      catch (Exception e)
      {
         MsgDlg.showException(this, e);
      }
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
