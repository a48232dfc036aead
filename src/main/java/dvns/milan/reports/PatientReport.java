/*
 * A base Swing panel for patient search reports. The constructor builds filter controls, a results
 * table and action buttons, all laid out on a GridBagLayout. Subclasses implement readScreen to
 * turn the filters into a Query. search() sends that query through MilanIO, loads getResult1 into
 * the table model and enables the result buttons only when rows come back. view, open and check
 * act on the selected rows, reading the patient id from model column 0. setCallBack supplies the
 * callback that Cancel and open invoke.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.PatientDialog;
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
import java.util.Iterator;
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

public abstract class PatientReport extends JPanel implements Report
{
    protected Session              _session;
    /**
     * Holds the query last read from the screen; clear() resets it to Query.getBogus(), and
     * print() and open() reuse it, so print exports whatever search last produced.
     */
    protected Query                _query;
    protected MilanIO              _milanIO;
    /**
     * Supplies the table's column structure through getR1Struct, and open() matches its toString
     * against ReportStruct.ReportType names.
     */
    protected Query.QueryType      _queryType;
    /**
     * Each filter list starts with a getBogus placeholder followed by the session's entries;
     * clear() relies on a size of 2 meaning a placeholder plus exactly one real entry.
     */
    protected List<Payor>          _payors;
    protected List<Region>         _regions;
    protected List<Program>        _programs;
    protected List<Facility>       _facilities;
    protected List<Therapist>      _therapists;
    protected ReportsPanel         _reditor;
    /**
     * Stays null until setCallBack is called; both the Cancel button and open() invoke it.
     */
    protected CallBack             _dispose;
    protected TableListModel       _tableModel;
    protected JTable               _table;
    protected JComboBox            _payor;
    protected JComboBox            _region;
    protected JComboBox            _program;
    protected LinkBox              _therapist;
    protected LinkBox              _facility;
    protected JButton              _view;
    protected JButton              _print;
    protected JButton              _clear;
    protected JButton              _defaults;
    protected JButton              _open;
    protected JButton              _search;
    protected JButton              _cancel;
    protected JButton              _check;
    protected JLabel               _totalRows;
    protected JTextField           _name;
    protected JTextField           _milanID;
    protected DateTimeEditor       _date;

    /**
     * offset reserves extra empty grid rows between the filter rows and the button row so
     * subclasses can add their own controls there, and check decides whether the Check button is
     * placed.
     */
    public PatientReport(ReportsPanel reui, Session sess, MilanIO milanIO, Query.QueryType type, int offset, boolean check)
    {
          super();

          int irow;

          JPanel pane;

          _session   = sess;
          _milanIO   = milanIO;
          _reditor   = reui;
          _queryType = type;

          _totalRows = new JLabel("Results: 0");

          _name      = UIUtils.createTextField(0);
          _milanID   = UIUtils.createTextField(0);

          _payors         = new ArrayList<>(10);
          _regions        = new ArrayList<>(10);
          _programs       = new ArrayList<>(10);
          _facilities     = new ArrayList<>(10);
          _therapists     = new ArrayList<>(10);

          // The placeholder is added before the session entries so every combo and link box has a
          // "no choice" item alongside the real values.
          _payors.add(Payor.getBogus());
          _payors.addAll(sess.getPayors());

          _regions.add(Region.getBogusA());
          _regions.addAll(_session.getRegions());

          _programs.add(Program.getBogus());
          _programs.addAll(_session.getPrograms());

          _facilities.add(Facility.getBogus());
          _facilities.addAll(_session.getUserFacilities());

          _therapists.add(Therapist.getBogus());
          _therapists.addAll(_session.getUserTherapists());

          // Payors, regions and programs are ordered by case-insensitive toString, while
          // facilities and therapists use their own natural ordering.
          Collections.sort(_payors,new OrderByToStringIgnoreCase());
          Collections.sort(_regions,new OrderByToStringIgnoreCase());
          Collections.sort(_programs,new OrderByToStringIgnoreCase());
          Collections.sort(_facilities);
          Collections.sort(_therapists);

          _payor     = new JComboBox(_payors.toArray());
          _region    = new JComboBox(_regions.toArray());
          _program   = new JComboBox(_programs.toArray());
          _date      = new DateTimeEditor(false,false,"Date");
          _facility  = new LinkBox<>(_facilities,true);
          _therapist = new LinkBox<>(_therapists,true);

          // Pressing Enter in the Name or Milan ID field runs the same search as the Search
          // button.
          _name.addActionListener(new AbstractAction()
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  search();
              }
          });

          _milanID.addActionListener(new AbstractAction()
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  search();
              }
          });



          // The table model is built from the query type's result structure, and is then given the
          // table and a header mouse listener.
          _table = new JTable(_tableModel = new TableListModel(type.getR1Struct()));

          _tableModel.setTable(_table);
          _tableModel.addMouseListenerToHeaderInTable(_table);

          _table.addMouseListener(new MouseAdapter()
          {
              @Override
              public void mouseClicked(MouseEvent me)
              {
                  // Double-clicking a row, or clicking it with the middle button, opens the
                  // patient only for users with EDITPATIENT; other users must use the View Patient
                  // button.
                  if (_session.hasPerm(Session.Perm.EDITPATIENT))
                  {
                      if (me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2)
                      {
                          view();
                      }
                  }
              }
          });

          new JScrollPane(_table);

          _clear = new JButton(new AbstractAction("Clear")
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  clear();
              }
          });

          _defaults = new JButton(new AbstractAction("Defaults")
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  defaults();
              }
          });

          _search = new JButton(new AbstractAction("Search")
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  search();
              }
          });

          // Only the button label depends on EDITPATIENT; both variants call view().
          if (_session.hasPerm(Session.Perm.EDITPATIENT))
          {
              _view = new JButton(new AbstractAction("Edit Patient")
              {
                  @Override
                  public void actionPerformed(ActionEvent ae)
                  {
                      view();
                  }
              });
          }
          else
          {
              _view = new JButton(new AbstractAction("View Patient")
              {
                  @Override
                  public void actionPerformed(ActionEvent ae)
                  {
                      view();
                  }
              });
          }

          _print = new JButton(new AbstractAction("Print/Export")
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  print();
              }
          });

          _cancel = new JButton(new AbstractAction("Cancel")
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  _dispose.perform();
              }
          });

          _check = new JButton(new AbstractAction("Check")
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  check();
              }
          });


          _open = new JButton(new AbstractAction("Open Chart")
          {
              @Override
              public void actionPerformed(ActionEvent ae)
              {
                  open();
              }
          });

          _clear.setMnemonic(KeyEvent.VK_C);
          _defaults.setMnemonic(KeyEvent.VK_D);
          _search.setMnemonic(KeyEvent.VK_S);
          _print.setMnemonic(KeyEvent.VK_P);
          _view.setMnemonic(KeyEvent.VK_E);
          _cancel.setMnemonic(KeyEvent.VK_N);
          _check.setMnemonic(KeyEvent.VK_K);
          _open.setMnemonic(KeyEvent.VK_O);

          // Cancel stays hidden until setCallBack provides a callback for it to run.
          _cancel.setVisible(false);

          setLayout(new GridBagLayout());

          irow = 0;

          add(new JLabel("Payor"),   new GBC(0,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(_payor,                new GBC(1,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(new JLabel("Milan ID"),new GBC(2,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(_milanID,              new GBC(3,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(new JLabel("Program"), new GBC(4,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(_program,              new GBC(5,irow,1,1,0,0,GBC.WEST,GBC.BOTH));

          irow++;

          add(new JLabel("Region"),  new GBC(0,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(_region,               new GBC(1,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(new JLabel("Facility"),new GBC(2,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(_facility,             new GBC(3,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(new JLabel("Therapist"),new GBC(4,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(_therapist,            new GBC(5,irow,1,1,0,0,GBC.WEST,GBC.BOTH));

          irow++;

          add(new JLabel("Name"),    new GBC(0,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(_name,                 new GBC(1,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(new JLabel("Date"),    new GBC(4,irow,1,1,0,0,GBC.WEST,GBC.BOTH));
          add(_date,                 new GBC(5,irow,1,1,0,0,GBC.WEST,GBC.BOTH));

          irow++;

          // Three filter rows use grid rows 0 to 2 and irow reaches 3; adding 1 + offset puts the
          // buttons at row 4 + offset. With offset 0, buttons land on row 4, results on row 5, and
          // row 3 is left free.
          irow += 1 + offset;

          pane = new JPanel(new GridBagLayout());

          pane.add(_search,     new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));
          pane.add(_defaults,   new GBC(1,0,1,1,0,0,GBC.WEST,GBC.NONE));
          pane.add(_clear,      new GBC(2,0,1,1,0,0,GBC.WEST,GBC.NONE));
          // The label is the only cell with horizontal weight, so it takes the spare width and
          // pushes Print/Export and Cancel to the right.
          pane.add(_totalRows,  new GBC(3,0,1,1,1,0,GBC.EAST,GBC.NONE));
          pane.add(_print,      new GBC(4,0,1,1,0,0,GBC.WEST,GBC.NONE));
          pane.add(_cancel,     new GBC(5,0,1,1,0,0,GBC.WEST,GBC.NONE));

          add(pane,new GBC(0,irow++,6,1,1,0,GBC.WEST,GBC.HORIZONTAL,new Insets(0,0,0,0)));

          JPanel rPanel = new JPanel(new GridBagLayout());

          rPanel.setBorder(BorderFactory.createTitledBorder("Results"));

          // Only the results panel gets vertical weight, so the table grows with the window while
          // the filters keep their size.
          rPanel.add(new JScrollPane(_table),new GBC(0,0,1,1,1,1,GBC.WEST,GBC.BOTH));


          pane = new JPanel(new GridBagLayout());

          pane.add(_view,  new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));

          // Open Chart is added only with CHARTVIEW permission, but clear() and search() still
          // enable and disable the button either way.
          if (_session.hasPerm(Session.Perm.CHARTVIEW)) pane.add(_open,  new GBC(1,0,1,1,0,0,GBC.WEST,GBC.NONE));

          if (check) pane.add(_check,  new GBC(2,0,1,1,0,0,GBC.WEST,GBC.NONE));

          rPanel.add(pane,new GBC(0,1,1,1,0,0,GBC.WEST,GBC.NONE));

          add(rPanel,new GBC(0,irow++,6,1,1,1,GBC.WEST,GBC.BOTH,new Insets(0,0,0,0)));

    }

    @Override
    public abstract boolean runQuery(Query q);

    /**
     * Does the same as clear() unless a subclass overrides it with its own default filter values.
     */
    protected void defaults()
    {
        clear();
    }

    /**
     * An exception thrown here is treated as invalid input: search() shows its message and stops
     * before running any query.
     */
    protected abstract Query readScreen() throws Exception;



    @Override
    public JComponent getComponent()
    {
        return this;
    }

    /**
     * Registers the close action and reveals Cancel, so the panel can be shown outside the reports
     * panel and closed from inside.
     */
    @Override
    public void setCallBack(CallBack dispose)
    {
        _dispose = dispose;
        _cancel.setVisible(true);
    }

    /**
     * Resets every filter to index 0 and empties the table, then preselects the single real entry
     * of any list that has exactly one, and disables the result buttons because no rows remain.
     */
    protected void clear()
    {
        _query = Query.getBogus();

        _payor.setSelectedIndex(0);
        _region.setSelectedIndex(0);
        _program.setSelectedIndex(0);
        _facility.setSelectedIndex(0);
        _therapist.setSelectedIndex(0);

        _name.setText("");
        _milanID.setText("");
        _date.setDateTime(null);

        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList());

        // With two entries, such as the placeholder plus one region, index 1 is the only real
        // value, so it is chosen for the user.
        if (_regions.size() == 2 ) _region.setSelectedIndex(1);
        if (_programs.size() == 2 ) _program.setSelectedIndex(1);
        if (_therapists.size() == 2 ) _therapist.setSelectedIndex(1);
        if (_facilities.size() == 2 ) _facility.setSelectedIndex(1);

        _view.setEnabled(false);
        _open.setEnabled(false);
        _check.setEnabled(false);
        _print.setEnabled(false);
    }

    /**
     * Returns true only when rows were found. If readScreen fails, the table is left untouched; if
     * the query itself fails, list stays empty, so the table is cleared and "Results: 0" is shown.
     */
    public boolean search()
    {
        List list = new ArrayList();

        try
        {
            try
            {
                _query = readScreen();
            }
            catch(Exception e)
            {
                MsgDlg.showError(this, e.getMessage());
                return false;
            }

            // The wait cursor is shown only around the database call; the result handling below
            // runs after the default cursor is restored.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _milanIO.runQuery(_query,false);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            list    = _query.getResult1();
            _query.getResult2();

        }
        catch(Exception e)
        {
            MsgDlg.showException(this,e);
        }

        _totalRows.setText("Results: " + list.size());

        _tableModel.setValues(list);

        // All result buttons are disabled first, then re-enabled only when there is at least one
        // row to act on.
        _view.setEnabled(false);
        _open.setEnabled(false);
        _check.setEnabled(false);
        _print.setEnabled(false);

        if (list.size() > 0)
        {
            _tableModel.setValues(list);

            _view.setEnabled(true);
            _open.setEnabled(true);
            _check.setEnabled(true);
            _print.setEnabled(true);

            return true;
        }
        else
        {
            return false;
        }


    }

    /**
     * Needs exactly one selected row. It finds the matching session patient by the id in column 0
     * and opens PatientDialog; if the dialog returns a patient that is not equal to the original,
     * the search is re-run so the table shows the change.
     */
    protected void view()
    {
        Integer id;
        List    list;
        Patient patient;

        int[] rows = _table.getSelectedRows();

        if (rows.length == 1)
        {
            list = _session.getPatients();

            id   = (Integer)_tableModel.getValueAt(rows[0],0);

            for(Iterator i = list.iterator();i.hasNext();)
            {
                patient = (Patient)i.next();

                if (patient.getId() == id)
                {
                    Patient dum = null;
                    // If the dialog throws, dum stays null and no refresh is made.
                    try
                    {
                        dum = PatientDialog.showDialog(null, patient, _session,_milanIO);
                    }catch(Exception e)
                    {

                    }
                    if (dum != null && !dum.equals(patient)) search();
                    break;
                }
            }
        }
        else MsgDlg.showError(this,"Single selection required.","Error");
    }

    /**
     * Needs exactly one selected row. When this panel is not placed directly in the reports panel,
     * the current query is first re-run there as the matching report type and the close callback
     * is called; the chart is then opened in the reports panel.
     */
    protected void open()
    {
        Integer id;
        List    list;
        Patient patient;

        int[] rows = _table.getSelectedRows();

        if (rows.length == 1)
        {
            list = _session.getPatients();

            id   = (Integer)_tableModel.getValueAt(rows[0],0);

            for(Iterator i = list.iterator();i.hasNext();)
            {
                // Each failure is reported inside the loop, so an error on one patient does not
                // stop the scan of the rest.
                try
                {

                    patient = (Patient)i.next();

                    if (patient.getId() == id)
                    {
                        if (!getParent().equals(_reditor))
                        {
                            ReportStruct.ReportType rt = null;

                            // The loop does not break, so if several report types share a name,
                            // the last one wins.
                            for(ReportStruct.ReportType t : ReportStruct.ReportType.values())
                            {
                                // Matching is by exact toString equality, so a query type whose
                                // name has no ReportType counterpart leads to the "Unknown query
                                // type!" error.
                                if (t.toString().equals(_queryType.toString())) rt = t;
                            }

                            if (rt != null) _reditor.runReport(rt,_query);
                            else MsgDlg.showError(this,"Unknown query type!");
                            _dispose.perform();
                        }
                        _reditor.openChart(patient);
                    }
                }catch(Exception e)
                {
                    MsgDlg.showException(this,e);
                }
            }
        }
        else MsgDlg.showError(this,"Single selection required.","Error");
    }

    /**
     * The option index maps onto the dialog constants: Export is 0, which equals YES_OPTION, and
     * Report is 1, which equals NO_OPTION. Cancel (2) or closing the dialog (-1) does nothing, and
     * Report is the default button.
     */
    protected void print()
    {
        String[] options = {"Export","Report","Cancel"};

        int ichoice = JOptionPane.showOptionDialog(this,
                "Export saves the report to a CSV file, Report prints the report.",
                "Print/Export Options",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]);

        if (ichoice == JOptionPane.YES_OPTION)
        {
            _query.saveMe(_tableModel.getValues());
        }
        else if (ichoice == JOptionPane.NO_OPTION)
        {
            try
            {
                _query.print(_tableModel.getValues());
            }catch(Exception e)
            {
                MsgDlg.showException(this,e);
            }
        }
    }

    /**
     * Collects the column 0 ids of every selected row and passes them to checkEligibility in one
     * call, then re-runs the search even if the check failed, so the table shows the current
     * status.
     */
    protected void check()
    {
        int[] rows = _table.getSelectedRows();

        if (rows.length > 0)
        {
            try
            {
                List<Integer> list = new ArrayList();

                for(int i=0;i < rows.length;i++)
                {
                    Integer id = (Integer)_tableModel.getValueAt(rows[i],0);

                    list.add(id);
                }

                _milanIO.checkEligibility(list);
            }catch(Exception e)
            {
                MsgDlg.showException(this,e);
            }

            search();
        }
        else MsgDlg.showError(this,"Selection required.");
    }


    /**
     * Stores an eligibility search choice as an index into desc, where index 0 is "*ANY*";
     * toString and the String constructor convert between the index and its label.
     */
    public static class Eligibility
    {
        private static final String[] desc = {"*ANY*","Eligible","Ineligible","Active Eligible","Active Ineligible","Discharged Eligible","Discharged Ineligible"};

        private int _type;

        public Eligibility(int type) throws Exception
        {
            // Valid types are 0 to desc.length - 1, so 0 to 6; any other value is rejected with an
            // exception.
            if (type >= 0 && type <  desc.length) _type = type;
            else throw new Exception("Unknown Eligibility Search Type");
        }

        /**
         * The text must equal a label exactly, including case; for example, "Active Eligible"
         * gives type 3.
         */
        public Eligibility(String text) throws Exception
        {
            _type = -1;

            for(int i=0;i < desc.length;i++)
            {
                if (text.equals(desc[i])) _type = i;
            }

            if (_type < 0) throw new Exception("Unknown Eligibility Search Type");
        }

        public int getType()
        {
            return _type;
        }

        @Override
        public String toString()
        {
            return desc[_type];
        }

        /**
         * Builds one Eligibility per label, in label order, for use as selectable choices. Each
         * index passed is in range, so the constructor's exception cannot occur here.
         */
        public static Eligibility[] getTypes()
        {
            Eligibility[] list = new Eligibility[desc.length];

            try
            {
                for(int i=0;i < desc.length;i++)
                {
                    list[i] = new Eligibility(i);
                }
            }catch(Exception e)
            {

            }

            return list;
        }
    }
}
