package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableMenuCopy;
import dvns.gui.table.TablePopupMenu;
import dvns.milan.data.Client;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Payscale2;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.Transaction;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.DataOutput;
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

/**
 * Lists the pay scales in the upper table and their rates in the lower one, by provider, pay
 * scale, payor and date; Edit changes the rate of the selected lower row. The query carries the
 * client id in int param 3, the pay scale id in int param 4, the payor id in int param 5 and the
 * date in date param 1.
 */
public class PayscaleRateReport extends JPanel implements Report
{
   private Session _session;
   private Query _query;
   private MilanIO _milanIO;

   private List<Client> _clients;
   private List<Payor> _payors;
   private List<Id> _payscales;

   private ReportsPanel _reditor;
   private CallBack _dispose;

   private TableListModel _tableModel;
   private TableListModel _rateModel;

   private JTable _table;
   private JTable _rates;
   private JButton _view;
   private JButton _print;
   private JButton _clear;
   private JButton _defaults;
   private JButton _search;
   private JButton _cancel;

   private JLabel _totalRows;

   private JComboBox _client;
   private JComboBox _payor;
   private JComboBox _payscale;

   private DateTimeEditor _date;

   public PayscaleRateReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      _session = session;
      _milanIO = milanIO;
      _reditor = reditor;

      _totalRows = new JLabel("Results: 0");
      _date = new DateTimeEditor(false, false, "Date");

      _clients = new ArrayList<>(10);
      _payors = new ArrayList<>(10);
      _payscales = new ArrayList<>(10);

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

      Query.QueryType qt = null;

      try
      {
         qt = new Query.QueryType(new ReportStruct(), "PayscaleRates");
      }
      catch (Exception e)
      {
      }

      _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
      _tableModel.setTable(_table);

      _tableModel.addMouseListenerToHeaderInTable(_table);
      TablePopupMenu.addMenuItem(_table, new TableMenuCopy());

      _rates = new JTable(_rateModel = new TableListModel(qt.getR2Struct()));
      _rateModel.setTable(_rates);
      _rateModel.addMouseListenerToHeaderInTable(_rates);

      _rates.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            if (_session.hasPerm(Session.Perm.ADMIN) &&
                  (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2))
            {
               view();
            }
         }
      });

      JScrollPane scroll = new JScrollPane(_table);
      JScrollPane rateScroll = new JScrollPane(_rates);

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

      _cancel.setVisible(false);

      setLayout(new GridBagLayout());
      add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, 17, 1));
      add(_client, new GBC(1, 0, 2, 1, 1, 0, 17, 1));
      add(new JLabel("Payscale"), new GBC(3, 0, 1, 1, 0, 0, 17, 1));
      add(_payscale, new GBC(4, 0, 1, 1, 0, 0, 17, 1));
      add(new JLabel("Payor"), new GBC(5, 0, 1, 1, 0, 0, 17, 1));
      add(_payor, new GBC(6, 0, 1, 1, 0, 0, 17, 1));
      add(new JLabel("Date"), new GBC(4, 1, 1, 1, 0, 0, 17, 1));
      add(_date, new GBC(5, 1, 2, 1, 0, 0, 17, 1));

      JPanel p0 = new JPanel(new GridBagLayout());
      p0.add(_search, new GBC(0, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_clear, new GBC(2, 0, 1, 1, 0, 0, 17, 0));
      p0.add(_totalRows, new GBC(3, 0, 1, 1, 1, 0, 13, 0));
      p0.add(_print, new GBC(4, 0, 1, 1, 0, 0, 13, 0));
      p0.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, 17, 0));

      JPanel p1 = new JPanel(new GridBagLayout());
      if (_session.hasPerm(Session.Perm.ADMIN))
      {
         p1.add(_view, new GBC(0, 0, 1, 1, 0, 0, 17, 0));
      }

      add(p0, new GBC(0, 3, 7, 1, 1, 0, 17, 2, new Insets(0, 0, 0, 0)));
      add(scroll, new GBC(0, 4, 7, 1, 1, .5, 17, 1, new Insets(0, 0, 0, 0)));
      add(rateScroll, new GBC(0, 5, 7, 1, 1, .5, 17, 1, new Insets(0, 0, 0, 0)));
      add(p1, new GBC(0, 6, 7, 1, 1, 0, 17, 0, new Insets(0, 0, 0, 0)));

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

   public boolean runQuery(Query q0)
   {
      clear();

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

   private Query readScreen() throws Exception
   {
      int clientid = ((Client) _client.getSelectedItem()).getId();
      int payscaleid = ((Id) _payscale.getSelectedItem()).getId();
      int payorid = ((Payor) _payor.getSelectedItem()).getId();

      return new Query(new Query.QueryType(new ReportStruct(), "PayscaleRates"),
            0, 0, clientid, payscaleid,
            payorid, 0, 0, 0,
            _date.getDateTime(), null, null, null,
            "", "", "", "", "", _session.getTimeZones());
   }

   private void clear()
   {
      _query = Query.getBogus();
      _client.setSelectedIndex(0);
      _payor.setSelectedIndex(0);
      _payscale.setSelectedIndex(0);
      _date.setDateTime(null);

      _totalRows.setText("Results: 0");
      _tableModel.setValues(new ArrayList<>());
      _rateModel.setValues(new ArrayList<>());

      if (_clients.size() == 2) _client.setSelectedIndex(1);

      _view.setEnabled(false);
      _print.setEnabled(false);
   }

   private void defaults()
   {
      clear();
      _date.setDateTime(new DateTime());
   }

   /**
    * Runs the query built from the screen and fills the table; true when rows came back.
    */
   public boolean search()
   {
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
            MsgDlg.showError(this, e.getMessage());
            return false;
         }

         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         _milanIO.runQuery(_query, false);
         data = _query.getResult1();
         rates = _query.getResult2();
      }
      catch (Exception e)
      {
         MsgDlg.showException(this, e);
      }
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      _totalRows.setText("Results: " + data.size());
      _tableModel.setValues(data);
      _rateModel.setValues(rates);

      _view.setEnabled(rates.size() > 0);
      _print.setEnabled(data.size() > 0);

      return data.size() > 0;
   }

   /**
    * Asks for a new rate for the one selected rate row and stores it with Milan_PutPayscaleRate:
    * the pay scale id (PSID), payor id (PID) and service id (SID) of the row, then the rate.
    */
   private void view()
   {
      int[] r = _rates.getSelectedRows();

      if (r.length != 1)
      {
         MsgDlg.showError(this, "Single selection required.", "Error");
         return;
      }
      JTextField rate = new JTextField(_rateModel.getValueAt(r[0], 7).toString(), 10);
      if (JComponentDialog.show("Edit Payscale Rate", "Rate for " + _rateModel.getValueAt(r[0], 5) + ":", rate) == null)
      {
         return;
      }
      try
      {
         float value = Float.parseFloat(rate.getText().trim());
         HTTPComm comm = _milanIO.getComm();
         Transaction.log("Milan_PutPayscaleRate", 1, "Send");
         DataOutput out = comm.getOutput("Milan_PutPayscaleRate", 1);
         out.writeInt(((Integer) _rateModel.getValueAt(r[0], 0)).intValue());
         out.writeInt(((Integer) _rateModel.getValueAt(r[0], 1)).intValue());
         out.writeInt(((Integer) _rateModel.getValueAt(r[0], 2)).intValue());
         out.writeFloat(value);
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
      String[] selections = {"Export", "Report", "Cancel"};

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
