/*
 * A report panel is built around one query type whose first result fills a table and whose second
 * supplies a row of totals. The constructor makes the table and buttons. A subclass adds its
 * filters, then calls addResults with the next free grid row and then defaults. search asks the
 * subclass for its query through readScreen, runs it through MilanIO and shows both results. clear
 * and defaults reset the shared state. The optional open button and double clicks pass a single
 * selected row to open(int), which the subclass overrides.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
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
 * A report screen whose query answers rows and a row of totals: the filters of the subclass, then
 * Search, Defaults, Clear, Print/Export and Cancel, then the results with the totals below them.
 * Given an open label, a button of that name, or a double click, opens the selected row.
 */
public abstract class TotalsReport extends JPanel implements Report
{
   protected Session _session;
   protected Query _query;
   protected MilanIO _milanIO;
   protected ReportsPanel _reditor;
   protected CallBack _dispose;
   /**
    * Built once from the type name; its R1 layout gives the table's columns and its R2 layout the
    * totals labels.
    */
   protected Query.QueryType _queryType;

   protected TableListModel _tableModel;
   private JTable _table;
   private JButton _search;
   private JButton _defaults;
   private JButton _clear;
   private JButton _print;
   private JButton _cancel;
   private JButton _open;
   private JLabel _totalRows;
   private JLabel[] _totals;

   protected TotalsReport(ReportsPanel reditor, Session session, MilanIO milanIO, String type, String open)
   {
      _session = session;
      _milanIO = milanIO;
      _reditor = reditor;
      _totalRows = new JLabel("Results: 0");

      try
      {
         _queryType = new Query.QueryType(new ReportStruct(), type);
      }
      catch (Exception e)
      {
      }
      // The model takes its columns from the first result's layout; it is linked back to the table
      // and adds a mouse listener to the table's header.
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
            // Runs the dispose action that setCallBack supplies; the button stays hidden until
            // then.
            _dispose.perform();
         }
      });
      _search.setMnemonic(KeyEvent.VK_S);
      _defaults.setMnemonic(KeyEvent.VK_D);
      _clear.setMnemonic(KeyEvent.VK_C);
      _print.setMnemonic(KeyEvent.VK_P);
      _cancel.setMnemonic(KeyEvent.VK_N);
      _cancel.setVisible(false);

      // Without an open label there is no open button, and clicks on the table open nothing.
      if (open != null)
      {
         _table.addMouseListener(new MouseAdapter()
         {
            public void mouseClicked(MouseEvent e)
            {
               // A double click or a middle-button click opens the selected row.
               if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) open();
            }
         });
         _open = new JButton(new AbstractAction(open)
         {
            public void actionPerformed(ActionEvent e)
            {
               open();
            }
         });
         _open.setMnemonic(KeyEvent.VK_O);
      }

      setLayout(new GridBagLayout());
   }

   /**
    * Adds the buttons at the given grid row, below the filters, and the results under them.
    */
   protected void addResults(int row)
   {
      JPanel p0 = new JPanel(new GridBagLayout());
      p0.add(_search, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p0.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p0.add(_clear, new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p0.add(_totalRows, new GBC(3, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));
      p0.add(_print, new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p0.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

      // The totals of the second result, one label a column of its layout.
      List<String[]> r2 = _queryType.getR2Struct();
      // One label per R2 entry. _totals is null until this runs, so addResults must be called
      // before clear, defaults or search.
      _totals = new JLabel[r2.size()];
      JPanel p1 = new JPanel(new GridBagLayout());
      if (_open != null) p1.add(_open, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      JPanel p2 = new JPanel();
      for (int i = 0; i < _totals.length; i++)
         p2.add(_totals[i] = new JLabel(""));
      p1.add(p2, new GBC(1, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));

      JPanel results = new JPanel(new GridBagLayout());
      results.setBorder(BorderFactory.createTitledBorder("Results"));
      results.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
      results.add(p1, new GBC(0, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
      // The buttons span six grid columns at the given row, and the results fill the row below and
      // take all spare height.
      add(p0, new GBC(0, row, 6, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));
      add(results, new GBC(0, row + 1, 6, 1, 1, 1, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));
   }

   public JComponent getComponent()
   {
      return this;
   }

   public void setCallBack(CallBack dispose)
   {
      _dispose = dispose;
      // Cancel can only work with a dispose action, so it becomes visible here.
      _cancel.setVisible(true);
   }

   /**
    * The query of the filters on the screen.
    */
   protected abstract Query readScreen() throws Exception;

   /**
    * Empties the results; subclasses clear their filters too.
    */
   protected void clear()
   {
      // Resetting to Query.getBogus() drops the previous query.
      _query = Query.getBogus();
      _totalRows.setText("Results: 0");
      _tableModel.setValues(new ArrayList<List<Object>>());
      for (JLabel l : _totals)
         l.setText("");
      if (_open != null) _open.setEnabled(false);
      // Print, like Open, stays disabled until a search finds rows.
      _print.setEnabled(false);
   }

   protected void defaults()
   {
      clear();
   }

   /**
    * Runs the query read from the screen and shows its rows and totals. Returns true when rows
    * were found.
    */
   public boolean search()
   {
      // Both lists start empty, so a failed run ends with "Results: 0", an empty table and blank
      // totals.
      List<List<Object>> data = new ArrayList<List<Object>>();
      List<List<Object>> totals = new ArrayList<List<Object>>();
      try
      {
         try
         {
            // If the screen cannot be read, the exception's message is shown and false returned
            // before the table or totals change.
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
            // The wait cursor is restored in finally even when the query throws.
            setCursor(Cursor.getDefaultCursor());
         }
         data = _query.getResult1();
         totals = _query.getResult2();
      }
      catch (Exception e)
      {
         // After the failure is shown, the empty lists replace the old results.
         MsgDlg.showException(this, e);
      }
      _totalRows.setText("Results: " + data.size());
      _tableModel.setValues(data);
      List<String[]> r2 = _queryType.getR2Struct();
      for (int i = 0; i < _totals.length; i++)
         _totals[i].setText(totals.size() > 0 ? r2.get(i)[0] + ": " + totals.get(0).get(i) : "");
      if (_open != null) _open.setEnabled(data.size() > 0);
      _print.setEnabled(data.size() > 0);
      return data.size() > 0;
   }

   private void open()
   {
      int[] rows = _table.getSelectedRows();
      // Exactly one row must be selected; otherwise an error is shown and nothing opens.
      if (rows.length != 1)
      {
         MsgDlg.showError(this, "Single selection required.", "Error");
         return;
      }
      try
      {
         // The subclass's open(int) does the work, and any exception it throws is shown in a
         // dialog.
         open(rows[0]);
      }
      catch (Exception e)
      {
         MsgDlg.showException(this, e);
      }
   }

   /**
    * Opens what the given row of the results stands for. Only reports given an open label in the
    * constructor have the button that calls it, and they override it.
    */
   protected void open(int row) throws Exception
   {
      // Reached when a subclass with an open label does not override this; open() shows the
      // exception.
      throw new UnsupportedOperationException();
   }

   private void print()
   {
      String[] selections = {"Export", "Report", "Cancel"};
      int v = JOptionPane.showOptionDialog(this,
            "Export saves the report to a CSV file, Report prints the report.",
            "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, selections, "Report");
      // showOptionDialog returns the button index: 0 (Export) saves the table's rows through the
      // query, 1 (Report) prints them, and Cancel (2) or closing the dialog (-1) does nothing.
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

   /**
    * Selects the entry of the box whose id is the given one; if ids repeat the last wins, and if
    * none matches the choice stays.
    */
   protected static void select(JComboBox box, int id)
   {
      for (int i = 0; i < box.getItemCount(); i++)
      {
         // Every entry must be an Id, or the cast fails.
         if (((Id) box.getItemAt(i)).getId() == id) box.setSelectedIndex(i);
      }
   }
}
