package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Program;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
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

import org.joda.time.DateTime;

/**
 * Note summary: notes, hours, units and amounts paid and unpaid, by facility, therapist, patient,
 * service, date, setting and status. Detailed, or a double click, lists the notes of this search in
 * the detailed note report.
 */
public class ServiceSummaryReport extends JPanel implements Report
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

   private LinkBox _patient;
   private LinkBox _therapist;
   private LinkBox _facility;
   private JComboBox _activity;
   private JComboBox _program;
   private JComboBox _status;
   private JComboBox _dateType;
   private DateTimeEditor _pStart;
   private DateTimeEditor _pStop;

   public ServiceSummaryReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      _session = session;
      _milanIO = milanIO;
      _reditor = reditor;
      _totalRows = new JLabel("Results: 0");

      List<Object> patients = new ArrayList<Object>();
      patients.add(Patient.getBogus());
      patients.addAll(_session.getPatients());
      Collections.sort(patients, new OrderByToStringIgnoreCase());
      _patient = new LinkBox(patients, true);
      List<Object> therapists = new ArrayList<Object>();
      therapists.add(Therapist.getBogus());
      therapists.addAll(_session.getUserTherapists());
      Collections.sort(therapists, new OrderByToStringIgnoreCase());
      _therapist = new LinkBox(therapists, true);
      List<Object> facilities = new ArrayList<Object>();
      facilities.add(Facility.getBogus());
      facilities.addAll(_session.getUserFacilities());
      Collections.sort(facilities, new OrderByToStringIgnoreCase());
      _facility = new LinkBox(facilities, true);
      List<Object> activities = new ArrayList<Object>();
      activities.add(Lookup.getBogus());
      activities.addAll(_session.getCodeGroups());
      Collections.sort(activities, new OrderByToStringIgnoreCase());
      _activity = new JComboBox(activities.toArray());
      List<Object> programs = new ArrayList<Object>();
      programs.add(Program.getBogus());
      programs.addAll(_session.getPrograms());
      Collections.sort(programs, new OrderByToStringIgnoreCase());
      _program = new JComboBox(programs.toArray());
      _status = new JComboBox(ServiceSequence.Status.values());
      _dateType = new JComboBox(Report.DateType.values());
      _pStart = new DateTimeEditor(false, "Start");
      _pStop = new DateTimeEditor(false, "Stop");

      try
      {
         _queryType = new Query.QueryType(new ReportStruct(), "NoteSummary");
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
      add(new JLabel("Therapist"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_therapist, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Service"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_activity, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Program"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_program, new GBC(5, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Facility"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_facility, new GBC(1, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Patient"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_patient, new GBC(3, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("DateType"), new GBC(4, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_dateType, new GBC(5, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Status"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_status, new GBC(1, 2, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Start"), new GBC(2, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_pStart, new GBC(3, 2, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Stop"), new GBC(4, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_pStop, new GBC(5, 2, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));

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
      add(p0, new GBC(0, 3, 6, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));
      add(results, new GBC(0, 4, 6, 1, 1, 1, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));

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
      select(_patient, q.getIntParam1());
      select(_therapist, q.getIntParam2());
      select(_activity, q.getIntParam3());
      select(_facility, q.getIntParam4());
      select(_program, q.getIntParam5());
      for (int i = 0; i < _status.getItemCount(); i++)
      {
         if (((ServiceSequence.Status) _status.getItemAt(i)).getId() == q.getIntParam6()) _status.setSelectedIndex(i);
      }
      for (int i = 0; i < _dateType.getItemCount(); i++)
      {
         if (((Report.DateType) _dateType.getItemAt(i)).getId() == q.getIntParam8()) _dateType.setSelectedIndex(i);
      }
      _pStart.setDateTime(q.getDateParam3());
      _pStop.setDateTime(q.getDateParam4());
      _query = q;
      return search();
   }

   /**
    * The layout of the detailed note report: int params patient, therapist, service, facility,
    * program, status, order (Start, for the detailed report) and date type; date params 3 and 4 bound that date; string
    * params 1 and 2 the flags excluded and included (none) and 5 the setting (any).
    */
   private Query readScreen() throws Exception
   {
      return new Query(_queryType,
            _patient.getSelectedItemId(), _therapist.getSelectedItemId(), ((Lookup) _activity.getSelectedItem()).getId(),
            _facility.getSelectedItemId(), ((Program) _program.getSelectedItem()).getId(),
            ((ServiceSequence.Status) _status.getSelectedItem()).getId(), 6,
            ((Report.DateType) _dateType.getSelectedItem()).getId(),
            null, null, _pStart.getDateTime(), _pStop.getDateTime(),
            "0", "0", "", "", "0",
            _session.getTimeZones());
   }

   private void clear()
   {
      _query = Query.getBogus();
      _patient.setSelectedIndex(0);
      _therapist.setSelectedIndex(0);
      _facility.setSelectedIndex(0);
      _activity.setSelectedIndex(0);
      _program.setSelectedIndex(0);
      _status.setSelectedIndex(0);
      _dateType.setSelectedIndex(0);
      if (_facility.getItemCount() == 2) _facility.setSelectedIndex(1);
      if (_program.getItemCount() == 2) _program.setSelectedIndex(1);
      _pStart.setDateTime(null);
      _pStop.setDateTime(null);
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
      _status.setSelectedIndex(5);
      _pStop.setDateTime(new DateTime());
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
    * Runs the detailed note report on this search. Shown outside the reports panel, this window
    * is closed after.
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
         boolean inPanel = getParent().equals(_reditor);
         _reditor.runReport(ReportStruct.ReportType.NOTEDETAILED, _query);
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
