/*
 * Base of the admin list screens. The constructor builds a result table from the named query
 * type's first result structure and, when rates are wanted, a rates table from its second. It also
 * wires the Clear, Defaults, Search, Edit, Print/Export and Cancel buttons. Subclasses put their
 * filters in grid rows 0 to 2, call addResults, and supply readScreen, clear, defaults and
 * view(row). search reads the screen into _query, runs it through MilanIO and fills both tables.
 * Edit, the click handler and editRate act on the rates table when there is one, otherwise on the
 * results.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableMenuCopy;
import dvns.gui.table.TablePopupMenu;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * An admin list: the filters of the subclass, then Search, Defaults, Clear, Print/Export and
 * Cancel, the results, and Edit for those allowed to edit, which a double click on a row also
 * runs. Given rates, a second table below the results lists the query's second result, and Edit
 * acts on its rows; Print/Export give it after the results.
 */
public abstract class ListReport extends JPanel implements Report
{
   protected Session _session;
   /**
    * Query last read or run; clear replaces it with Query.getBogus, and print exports or prints
    * through it.
    */
   protected Query _query;
   protected MilanIO _milanIO;
   protected ReportsPanel _reditor;
   /**
    * Set by setCallBack; Cancel calls it.
    */
   protected CallBack _dispose;

   protected TableListModel _tableModel;
   /**
    * Built only when the constructor is given rates; otherwise null.
    */
   protected TableListModel _rateModel;

   private JTable _table;
   /**
    * Null unless built with rates; every step that touches rates checks this first.
    */
   private JTable _rates;
   private JButton _view;
   private JButton _print;
   private JButton _clear;
   private JButton _defaults;
   private JButton _search;
   private JButton _cancel;

   private JLabel _totalRows;

   protected ListReport(ReportsPanel reditor, Session session, MilanIO milanIO, String type, boolean rates)
   {
      _session = session;
      _milanIO = milanIO;
      _reditor = reditor;

      _totalRows = new JLabel("Results: 0");

      Query.QueryType qt = null;

      try
      {
         // The query type named by type; its first and second result structures define the columns
         // of the two tables.
         qt = new Query.QueryType(new ReportStruct(), type);
      }
      catch (Exception e)
      {
      }

      _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
      _tableModel.setTable(_table);

      _tableModel.addMouseListenerToHeaderInTable(_table);
      TablePopupMenu.addMenuItem(_table, new TableMenuCopy());

      if (rates)
      {
         _rates = new JTable(_rateModel = new TableListModel(qt.getR2Struct()));
         _rateModel.setTable(_rates);
         _rateModel.addMouseListenerToHeaderInTable(_rates);
      }

      // The listener goes on the table Edit acts on. When canEdit allows, a double click or any
      // middle-button click runs view.
      editTable().addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            if (canEdit() &&
                  (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2))
            {
               view();
            }
         }
      });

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
      // Edit takes V and Cancel takes N, because C is already Clear's.
      _view.setMnemonic(KeyEvent.VK_V);
      _cancel.setMnemonic(KeyEvent.VK_N);

      // Stays hidden until setCallBack supplies the dispose callback that Cancel calls.
      _cancel.setVisible(false);

      setLayout(new GridBagLayout());
   }

   /**
    * A text filter that runs the search on Enter.
    */
   protected JTextField createSearchField()
   {
      JTextField field = UIUtils.createTextField(0);
      field.addActionListener(new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            search();
         }
      });
      return field;
   }

   /**
    * Adds the buttons, the results and Edit below the filters, which take rows 0 to 2 of the given
    * number of grid columns.
    */
   protected void addResults(int width)
   {
      JPanel p0 = new JPanel(new GridBagLayout());
      // 17 and 13 are the GridBagConstraints WEST and EAST values. The row count takes weight 1,
      // which pushes Print/Export and Cancel to the right.
      p0.add(_search, new GBC(0, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_clear, new GBC(2, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_totalRows, new GBC(3, 0, 1, 1, 1, 0, 13, 0));
      p0.add(_print, new GBC(4, 0, 1, 1, 0, 0, 13, 0));
      p0.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, 17, 0));

      JPanel p1 = new JPanel(new GridBagLayout());
      // Only users that canEdit allows get the Edit button; others get an empty bottom panel.
      if (canEdit())
      {
         p1.add(_view, new GBC(0, 0, 1, 1, 0, 0, 17, 0));
      }

      // The results go in row 4. If there is a rates table it takes row 5, which moves the Edit
      // panel to row 6. Both tables have a vertical weight of .5, so they share the spare height.
      int row = 5;
      add(p0, new GBC(0, 3, width, 1, 1, 0, 17, 2, new Insets(0, 0, 0, 0)));
      add(new JScrollPane(_table), new GBC(0, 4, width, 1, 1, .5, 17, 1, new Insets(0, 0, 0, 0)));
      if (_rates != null)
      {
         add(new JScrollPane(_rates), new GBC(0, row++, width, 1, 1, .5, 17, 1, new Insets(0, 0, 0, 0)));
      }
      add(p1, new GBC(0, row, width, 1, 1, 0, 17, 0, new Insets(0, 0, 0, 0)));
   }

   public JComponent getComponent()
   {
      return this;
   }

   public void setCallBack(CallBack dispose)
   {
      _dispose = dispose;
      // Cancel can only be shown once there is a callback to call.
      _cancel.setVisible(true);
   }

   /**
    * Whether this user may edit the rows: admins.
    */
   protected boolean canEdit()
   {
      return _session.hasPerm(Session.Perm.ADMIN);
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
      // Drops the last query along with its results.
      _query = Query.getBogus();

      _totalRows.setText("Results: 0");
      _tableModel.setValues(new ArrayList<>());
      if (_rates != null) _rateModel.setValues(new ArrayList<>());

      // Edit and Print stay off until a search returns rows.
      _view.setEnabled(false);
      _print.setEnabled(false);
   }

   protected abstract void defaults();

   /**
    * Runs the query built from the screen and fills the table; true when rows came back.
    */
   public boolean search()
   {
      // Empty lists mean a failed run still leaves empty tables and a count of 0.
      List data = new ArrayList();
      List rates = new ArrayList();

      try
      {
         try
         {
            _query = readScreen();
         }
         catch (Exception e)
         {
            // If readScreen throws, its message is shown as an error and false is returned with
            // the tables untouched; the wait cursor is never set on this path.
            MsgDlg.showError(this, e.getMessage());
            return false;
         }

         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         _milanIO.runQuery(_query, false);
         // The results are read back from _query after MilanIO has run it.
         data = _query.getResult1();
         if (_rates != null) rates = _query.getResult2();
      }
      catch (Exception e)
      {
         // After any other failure, the tables are still filled from whatever lists were read
         // before the exception, or left empty.
         MsgDlg.showException(this, e);
      }
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      _totalRows.setText("Results: " + data.size());
      _tableModel.setValues(data);
      if (_rates != null) _rateModel.setValues(rates);

      // Edit depends on the table it acts on, and Print only on the main results. With 3 pay
      // scales and no rate rows, Print is on and Edit is off.
      _view.setEnabled((_rates != null ? rates : data).size() > 0);
      _print.setEnabled(data.size() > 0);

      return data.size() > 0;
   }

   private JTable editTable()
   {
      return _rates != null ? _rates : _table;
   }

   private void view()
   {
      int[] r = editTable().getSelectedRows();

      // Exactly one row must be selected; none or several only shows the error.
      if (r.length != 1)
      {
         MsgDlg.showError(this, "Single selection required.", "Error");
         return;
      }
      view(r[0]);
   }

   /**
    * Edits the given row of the table that Edit acts on.
    */
   protected abstract void view(int row);

   /**
    * Asks for a new rate for the given row of the model, showing the one in its rate column, and
    * stores it with the given transaction: the row's first ids columns, each an int, then the
    * rate. The results are searched again after.
    */
   protected void editRate(String title, TableListModel model, int row, int rateColumn, int nameColumn,
         String transaction, int ids)
   {
      // The field starts with the current rate as text. A null from the dialog means it was
      // cancelled, and nothing is sent.
      JTextField rate = new JTextField(model.getValueAt(row, rateColumn).toString(), 10);
      if (JComponentDialog.show(title, "Rate for " + model.getValueAt(row, nameColumn) + ":", rate) == null)
      {
         return;
      }
      try
      {
         // The text is parsed before anything is sent, so input such as "12,5" ends in the number
         // message and nothing is written.
         float value = Float.parseFloat(rate.getText().trim());
         HTTPComm comm = _milanIO.getComm();
         Transaction.log(transaction, 1, "Send");
         DataOutput out = comm.getOutput(transaction, 1);
         // The first ids columns of the row must each hold an Integer. With ids 3, columns 0, 1
         // and 2 are written, then the float.
         for (int i = 0; i < ids; i++)
         {
            out.writeInt(((Integer) model.getValueAt(row, i)).intValue());
         }
         out.writeFloat(value);
         // The reply header is processed before searching again, so the refresh happens only when
         // that step returns without an exception.
         Transaction.processReturnHeader(comm.getInput(), 1);
         search();
      }
      catch (NumberFormatException e)
      {
         MsgDlg.showError(this, "Rate must be a number!");
      }
      catch (Exception e)
      {
         MsgDlg.showException(this, e);
      }
   }

   private void print()
   {
      // Option 0 is Export and 1 is Report; Cancel (2) or closing the dialog (-1) does nothing.
      String[] selections = {"Export", "Report", "Cancel"};

      int v = JOptionPane.showOptionDialog(this,
            "Export saves the report to a CSV file, Report prints the report.",
            "Print/Export Options",
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, selections, "Report");

      if (v == 0)
      {
         _query.saveMe(_tableModel.getValues());
         // The rates are saved after the results, with their own model's table format.
         if (_rates != null) _query.saveMe(_rateModel.getTableFormat(), _rateModel.getValues());
      }
      else if (v == 1)
      {
         try
         {
            _query.print(_tableModel.getValues());
            if (_rates != null) _query.print(_rateModel.getTableFormat(), _rateModel.getValues());
         }
         catch (Exception e)
         {
            MsgDlg.showException(this, e);
         }
      }
   }
}
