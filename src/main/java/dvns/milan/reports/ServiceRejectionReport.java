/*
 * Swing panel that lists rejected services matching filters for therapist, service code group,
 * facility, patient, program, date type and a start/stop range, and lets the user act on selected
 * rows. search turns the widget values into a "NoteReject" Query whose status is fixed to
 * REJECTED, runs it through MilanIO and loads the rows into a TableListModel; runQuery first
 * copies an incoming Query's parameters into the widgets and then calls search. ServiceOp actions
 * reach the selected rows through SRSource and SRIterator, which read and rewrite fixed column
 * positions of the model. setCallBack must be called before Cancel or the out-of-panel Open Chart
 * path, since both call _dispose.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Program;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ServiceOp;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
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
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.joda.time.DateTime;

public class ServiceRejectionReport extends JPanel implements Report
{
//--------------------------------------------------------------------------------------------------------
//                    Properties Variables
//--------------------------------------------------------------------------------------------------------
    protected Session               _session;
    /**
     * Last query built by readScreen or handed to runQuery; clear resets it to Query.getBogus();
     * print and OpenChart use whatever it holds at that moment.
     */
    protected Query                 _query;
    protected MilanIO               _milanIO;
    /**
     * Loads, edits, saves and deletes services on behalf of the ServiceOp actions via SRSource and
     * SRIterator.
     */
    protected ServiceIO             _serviceIO;

    protected ReportsPanel          _rp;
    /**
     * Null until setCallBack stores it; the Cancel button and OpenChart call perform on it.
     */
    protected CallBack              _dispose;
    /**
     * These lists back the filter widgets; each starts with a placeholder entry and is then
     * sorted, so the widgets show the sorted order.
     */
    protected List<Lookup>          _activities;
    protected List<Therapist>       _therapists;
    protected List<Program>         _programs;
    protected List<Facility>        _facilities;
    protected List<Patient>         _patients;
    /**
     * Row layout relied on elsewhere: column 0 service id, 1 sequence count, 2 facility, 6 code
     * group, 7 status text, 8 start date, 9 blanked once no longer rejected, 10 flag bits as an
     * Integer.
     */
    protected TableListModel        _tableModel;
    protected JTable                _table;

    /**
     * Kept as a field so the code can call it directly with a null event to refresh every op's
     * enabled state after a save or delete.
     */
    protected ListSelectionListener _lsl;

//--------------------------------------------------------------------------------------------------------
//                    GUI Objects
//--------------------------------------------------------------------------------------------------------
    protected JButton               _print;
    protected JButton               _clear;
    protected JButton               _defaults;
    protected JButton               _search;
    protected JButton               _cancel;
    protected JLabel                _totalRows;
    
    /**
     * LinkBox widgets return the chosen entity's id through getSelectedItemId, which readScreen
     * reads directly.
     */
    protected LinkBox               _patient;
    protected LinkBox               _therapist;
    protected LinkBox               _facility;

    protected JComboBox             _activity;
    /**
     * Holds the DateType values; the selected id becomes the query's date-type parameter and
     * runQuery matches it against int param 8.
     */
    protected JComboBox             _dateType;
    protected JComboBox             _program;

    /**
     * Start and stop bounds; runQuery fills them from date params 3 and 4, and clear and defaults
     * reset them.
     */
    protected DateTimeEditor        _pStart;
    protected DateTimeEditor        _pStop;

    /**
     * Builds the filter lists from the session, the result table, the buttons and the per-row ops,
     * then lays everything out on a GridBagLayout.
     */
    public ServiceRejectionReport(ReportsPanel rp, Session session, MilanIO milanIO)
    {
        // Its R1 struct supplies the column definitions for the result table built below.
        Query.QueryType queryType = getQueryType(session);

        _rp = rp;
        _session = session;
        _milanIO = milanIO;
        _serviceIO = new ServiceIO(session, milanIO);
        _totalRows = new JLabel("Results: 0");

        _patients = new ArrayList<Patient>(100);
        _programs = new ArrayList<Program>(10);
        _therapists = new ArrayList<Therapist>(10);
        _activities = new ArrayList<Lookup>(10);
        _facilities = new ArrayList<Facility>(10);

        // Each list receives its class's bogus entry before the session's items, so the widgets
        // offer a no-choice option besides the real ones.
        _patients.add(Patient.getBogus());
        _patients.addAll(_session.getPatients());
        _programs.add(Program.getBogus());
        _programs.addAll(_session.getPrograms());
        _therapists.add(Therapist.getBogus());
        _therapists.addAll(_session.getUserTherapists());
        _facilities.add(Facility.getBogus());
        _facilities.addAll(_session.getUserFacilities());
        // Adds an id-0 " *ANY*" code group; if building the Lookup throws, the exception is
        // swallowed and the list simply lacks this entry.
        try
            {
            _activities.add(new Lookup(new Lookup.LookupType("CodeGroup"), 0, " *ANY*", false));
            }
        catch (Exception ignore) { }
        _activities.addAll(_session.getCodeGroups());

        // Sorting compares toString ignoring case, so the placeholder ends up wherever its text
        // sorts and is not guaranteed to stay at index 0.
        Collections.sort(_patients,   new OrderByToStringIgnoreCase());
        Collections.sort(_programs,   new OrderByToStringIgnoreCase());
        Collections.sort(_therapists, new OrderByToStringIgnoreCase());
        Collections.sort(_facilities, new OrderByToStringIgnoreCase());
        Collections.sort(_activities, new OrderByToStringIgnoreCase());

        // setTable links the model to its JTable, and a mouse listener is attached to the table
        // header.
        _tableModel = new TableListModel(queryType.getR1Struct());
        _table = new JTable(_tableModel);
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);
        
        _dateType =     new JComboBox(DateType.values());
        _patient =      new LinkBox(_patients, true);
        _therapist =    new LinkBox(_therapists, true);
        _facility =     new LinkBox(_facilities, true);
        _program =      new JComboBox(_programs.toArray());
        _activity =     new JComboBox(_activities.toArray());
        
        // Both editors take the session's time-zone settings so dates can be shown and entered in
        // the user's custom zone.
        _pStart =       new DateTimeEditor(null, null, null, true, false, false, _session.isDifferentTimeZone(), "Start", _session.getUserCustomTZ(), _session.getFacZones());
        _pStop =        new DateTimeEditor(null, null, null, true, false, false, _session.isDifferentTimeZone(), "Stop", _session.getUserCustomTZ(), _session.getFacZones());
        
        _clear = new JButton(new AbstractAction("Clear")
            {
            public void actionPerformed(ActionEvent ev) { clear(); }
            });
        
        _defaults = new JButton(new AbstractAction("Defaults")
            {
            public void actionPerformed(ActionEvent ev) { defaults(); }
            });
        
        _search = new JButton(new AbstractAction("Search")
            {
            public void actionPerformed(ActionEvent ev) { search(); }
            });
        
        _print = new JButton(new AbstractAction("Print/Export")
            {
            public void actionPerformed(ActionEvent ev) { print(); }
            });
        
        // Disposes the host through the callback; the button stays hidden until setCallBack
        // supplies one.
        _cancel = new JButton(new AbstractAction("Cancel")
            {
            public void actionPerformed(ActionEvent ev) { _dispose.perform(); }
            });
        
        // Cancel uses N because C is already Clear's mnemonic.
        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _print.setMnemonic(KeyEvent.VK_P);
        _cancel.setMnemonic(KeyEvent.VK_N);

        _cancel.setVisible(false);
//--------------------------------------------------------------------------------------------------------
//                    Layout
//--------------------------------------------------------------------------------------------------------
        int y = 0;
        setLayout(new GridBagLayout());

                                    add(new JLabel("Therapist"),    new GBC(0, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(_therapist,                 new GBC(1, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(new JLabel("Service"),      new GBC(2, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(_activity,                  new GBC(3, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                     
        y++;                        add(new JLabel("Facility"),     new GBC(0, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(_facility,                  new GBC(1, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(new JLabel("Patient"),      new GBC(2, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(_patient,                   new GBC(3, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                     
        // y goes back to 0 to fill columns 4 and 5 of the first two rows; after this block y
        // reaches 1, the date row makes it 2, the button bar 3, and the results panel is added at
        // ++y, row 4.
        y = 0;                      add(new JLabel("Program"),      new GBC(4, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(_program,                   new GBC(5, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                     
        y++;                        add(new JLabel("DateType"),     new GBC(4, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(_dateType,                  new GBC(5, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                     
        y++;                        add(new JLabel("Start"),        new GBC(2, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(_pStart,                    new GBC(3, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(new JLabel("Stop"),         new GBC(4, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
                                    add(_pStop,                     new GBC(5, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
         

                                        
        // The button bar spans all six columns on row 3.
        y++;   JPanel southPanel = new JPanel(new GridBagLayout());

                                    southPanel.add(_search,       new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
                                    southPanel.add(_defaults,     new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
                                    southPanel.add(_clear,        new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
                                    // Print alone gets weightx 1.0 with an EAST anchor, so spare
                                    // width pushes it toward the right of the bar.
                                    southPanel.add(_print,        new GBC(3, 0, 1, 1, 1.0, 0.0, GBC.EAST, GBC.NONE));
                                    southPanel.add(_cancel,       new GBC(4, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));

                                    add(southPanel,             new GBC(0, y, 6, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));

//--------------------------------------------------------------------------------------------------------
//                    Build results panel from table
//--------------------------------------------------------------------------------------------------------
        JPanel resultsPanel = new JPanel(new GridBagLayout());
        resultsPanel.setBorder(BorderFactory.createTitledBorder("Results"));

                                    resultsPanel.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
                                    
        // Open Chart comes first, then the standard ops; each op gets its own SRSource, whose
        // iterator reads the table selection at the time the op runs.
        final ArrayList<ServiceOp> ops0 = new ArrayList<ServiceOp>();
        ops0.add(new OpenChart(new SRSource()));
        ServiceOp[]                      ops = ServiceOp.getOps(new SRSource(), false);
        for (ServiceOp op : ops)
            ops0.add(op);
        
        // One button per op, in ops0 order, placed under the table.
        final JPanel           opsPanel = new JPanel(new GridBagLayout());
        for (ServiceOp op : ops0)
            opsPanel.add(new JButton(op));
        
        resultsPanel.add(opsPanel, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));

        // On any selection change each op recomputes its enabled state; exceptions are printed
        // rather than passed back to Swing.
        _lsl = new ListSelectionListener()
            {
            public void valueChanged(ListSelectionEvent ev)
                {
                try
                    {
                    for (ServiceOp op : ops0) op.setEnabled();
                    }
                catch (Exception e)
                    {
                    e.printStackTrace();
                    }
                }
            };
        _table.getSelectionModel().addListSelectionListener(_lsl);
        _table.setColumnSelectionAllowed(false);
        // A double click or a middle-button click runs the op whose label is exactly "View/Edit",
        // through view, which reports an error when that op is disabled.
        _table.addMouseListener(new MouseAdapter()
            {
            public void mouseClicked(MouseEvent evt)
                {
                if ((evt.getClickCount() == 2) || (evt.getButton() == MouseEvent.BUTTON2))
                    {
                    for (ServiceOp op : ops0)
                        {
                        if (op.toString().equals("View/Edit"))
                            view(op);
                        }
                    }
                }
            });

        
        // Called once with a null event so the buttons start in the right state while the table is
        // still empty; the listener ignores its event argument.
        _lsl.valueChanged(null);
        addFooter(resultsPanel);
//--------------------------------------------------------------------------------------------------------
//                    Add Results Panel to Screen
//--------------------------------------------------------------------------------------------------------
        
                                    add(resultsPanel, new GBC(0, ++y, 6, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));
        }

    /**
     * Puts the results-count label into the results panel at grid row 4, below the table at row 0
     * and the ops bar at row 1.
     */
    protected void addFooter(JPanel resultsPanel)
        {
        JPanel footerPanel = new JPanel();
        footerPanel.add(_totalRows);

                                      resultsPanel.add(footerPanel, new GBC(0, 4, 6, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
        }

    /**
     * Updates the count label only for a non-empty list; search sets the label again right
     * afterwards for every result size.
     */
    protected void setResults2(List<List<Object>> results)
        {
        if (results.size() > 0)
            {
            _totalRows.setText("Results: " + results.size());
            }
        }
    
    /**
     * Clears every filter, then sets only the stop bound to the current time in the user's custom
     * zone, leaving start empty.
     */
    protected void defaults()
        {
    	clear();
        DateTime today = new DateTime(_session.getUserCustomTZ().getZone());
        _pStop.setDateTime(today);
        }
    /**
     * Op that opens the patient chart for each selected row; enabled whenever a ReportsPanel was
     * supplied, whatever the selection.
     */
    class OpenChart extends ServiceOp
        {
        OpenChart(Source source)
            {
            super(source, true);
            putValue(NAME, "Open Chart");
            }
        public boolean isEnabled(Session session, ServiceInfo info) { return _rp != null; }
        public void    perform() throws Exception
            {
            // True when this panel's Swing parent is not _rp, meaning the report is hosted
            // elsewhere and must hand over to the ReportsPanel.
            boolean runDetailed = !ServiceRejectionReport.this.getParent().equals(_rp);
            for (ServiceInfo info : _source)
                {
                // When the report is hosted outside the ReportsPanel, the same query is first
                // rerun once inside the panel and this host is disposed. That path relies on _dispose
                // having been set through setCallBack.
                if (runDetailed)
                    {
                    _rp.runReport(ReportStruct.ReportType.NOTEREJECT, _query);
                    _dispose.perform();
                    runDetailed = false;
                    }
                // Each iteration loads the service fresh through getService and opens the chart of
                // the patient that owns it.
                _rp.openChart(info.getService().getChart().getPatient());
                }
            }
        }

    /**
     * Takes a snapshot of the selected view rows when constructed; each next() returns a
     * ServiceInfo bound to one snapshot row and reading the model live on every call.
     */
    class SRIterator implements Iterator<ServiceOp.ServiceInfo>
        {
        int[] _rows;
        int   _idx = 0;
        SRIterator()
            {
            _rows = _table.getSelectedRows();
            }
        public boolean                   hasNext() { return _idx < _rows.length; }
        public ServiceOp.ServiceInfo     next()
            {
            // Captured as a final local so each ServiceInfo keeps its own row after _idx moves on;
            // for selected rows {2, 5}, the first info reads row 2 and the second row 5.
            final int i = _idx++;
            return new ServiceOp.ServiceInfo()
                {
                public ServiceSequence.Status getCurrentStatus()
                    {
                    // Maps the column-7 text back to a Status by comparing toString values; text
                    // matching no constant throws NoSuchElementException.
                    String val = _tableModel.getValueAt(_rows[i], 7).toString();
                    for (ServiceSequence.Status s : ServiceSequence.Status.values())
                        {
                        if (s.toString().equals(val))
                            return s; 
                        }
                    throw new NoSuchElementException("Status " + val + " not found!");
                    }

                public VBitSet getCurrentFlags()
                    {
                    // Rebuilds the flag set from the Integer in column 10, sized to the number of
                    // flag labels.
                    return new VBitSet((Integer)_tableModel.getValueAt(_rows[i], 10), ServiceSequence.Flags.LABELS.length); 
                    }

                public int             getNumSequences() { return ((Integer) _tableModel.getValueAt(_rows[i], 1)).intValue(); }
                public int             getServiceId()    { return ((Integer) _tableModel.getValueAt(_rows[i], 0)).intValue(); }
                public Service         getService() throws Exception
                                                         {
                                                         // Reads the id from column 0 and loads the full
                                                         // service through ServiceIO on each call, so callers
                                                         // get a fresh copy rather than table data.
                                                         int id = ((Integer) _tableModel.getValueAt(_rows[i], 0)).intValue();
                                                         return _serviceIO.loadService(id);
                                                         }
                public void            addDetail(Service service, ServiceEvent detail) throws Exception
                                                         {
                                                         // The event is appended first so the save can pass
                                                         // the index of the last sequence; with three
                                                         // sequences, size() - 1 gives index 2.
                                                         service.addEvent(detail);
                                                         detail.save(service.getId(), service.getSequences().size() - 1, _milanIO.getComm());
                                                         }
                // Refreshes this row's cells from the service's current sequence and fires an
                // update for just that row so the table repaints it.
                public void            changed(Service service)
                    {
                    List<Object>    values   = _tableModel.getValues().get(_rows[i]);
                    ServiceSequence sequence = service.getCurrent();

                    // Column 1 becomes the sequence count, then the facility, code group, status
                    // text and start date cells follow.
                    values.set(1, new Integer(service.getSequences().size()));
                    values.set(2, sequence.getFacility().toString());
                    values.set(6, sequence.getCodeGroup().toString());
                    values.set(7, sequence.getStatus().toString());
                    values.set(8, sequence.getStartDate());
                    // Column 9 is blanked only when the current status is no longer REJECTED; a
                    // still-rejected row keeps its value.
                    if (sequence.getStatus() != ServiceSequence.Status.REJECTED)
                        values.set(9, "");

                    _tableModel.fireTableRowsUpdated(_rows[i], _rows[i]);
                    }

                public void            changeStatus(ServiceSequence.Status status)
                    {
                    List<Object>    values   = _tableModel.getValues().get(_rows[i]);

                    // column 7 holds the status text (see getCurrentStatus)
                    values.set(7, status.toString());

                    _tableModel.fireTableRowsUpdated(_rows[i], _rows[i]);
                    // Passes the row's service id, read from column 0, to the session's
                    // clearChartByService after the table has been updated.
                    _session.clearChartByService(getServiceId());
                    }
                };
            }
        /**
         * Selected rows cannot be removed through this iterator; calling remove always throws.
         */
        public void            remove() { throw new UnsupportedOperationException("Remove not implemented."); }
        }

    /**
     * Adapter through which every ServiceOp reaches this report's session, IO, service editor and
     * print services; each iterator() call takes a new selection snapshot.
     */
    class SRSource implements ServiceOp.Source
        {
        public Iterator<ServiceOp.ServiceInfo> iterator()                      { return new SRIterator(); }
        public Session               getSession()                              { return _session; }
        public MilanIO               getIO()                                   { return _milanIO; }
        public Component             getParent()                               { return ServiceRejectionReport.this; }
        public Service               edit(Service service)                     { return _serviceIO.edit(ServiceRejectionReport.this, service); }
        public PrintService          getPrintService(Service service) throws Exception              { return _serviceIO.getPrintService(service); }
        public PrintService          getPrintService(Service service, int printRange) throws Exception  { return _serviceIO.getPrintService(service, printRange); }
        /**
         * Saves through ServiceIO and refreshes op states; on failure it still refreshes, prints
         * the stack trace and shows the error to the user.
         */
        public void                  changed()
                                            {
                                            try
                                                {
                                                _serviceIO.save(false);
                                                _lsl.valueChanged(null);
                                                }
                                            catch (Exception e) { _lsl.valueChanged(null); e.printStackTrace(); MsgDlg.showError(ServiceRejectionReport.this, e); }
                                            }
        /**
         * A false result from ServiceIO.delete is reported as partial failure; an exception is
         * printed and shown instead.
         */
        public void                  delete(List<Service> services, String reason)
                                            {
                                            try
                                                {
                                                boolean r = _serviceIO.delete(services, reason);
                                                _lsl.valueChanged(null);
                                                if (!r)
                                                    MsgDlg.showError(ServiceRejectionReport.this, "Some deletes failed");
                                                }
                                            catch (Exception e) { _lsl.valueChanged(null); e.printStackTrace(); MsgDlg.showError(ServiceRejectionReport.this, e); }
                                            }
        }
//--------------------------------------------------------------------------------------------------------
//                    Database Connector Section
//--------------------------------------------------------------------------------------------------------
    private static Query.QueryType getQueryType(Session session)
        {
        // The session argument is not used; a new ReportStruct is wrapped under the "NoteReject"
        // name, and on any exception the message is printed and null is returned.
        try
            {
            return (new Query.QueryType(new ReportStruct(), "NoteReject"));
            }
        catch (Exception e)
            {
            System.out.println(e.getMessage());
            return (null);
            }
        }

//--------------------------------------------------------------------------------------------------------
//               Required Methods from Report interface
//--------------------------------------------------------------------------------------------------------
    public boolean runQuery(Query q)
        {
        // clear runs first, so any widget with no matching id keeps its cleared selection; when
        // several items share an id, the last match wins because the loop never stops early.
        clear();
        for (int i = 0; i < _patient.getItemCount(); i++)
            if (q.getIntParam1() == ((Patient) _patient.getItemAt(i)).getId())
                _patient.setSelectedIndex(i);
        for (int i = 0; i < _therapist.getItemCount(); i++)
            if (q.getIntParam2() == ((Therapist) _therapist.getItemAt(i)).getId())
                _therapist.setSelectedIndex(i);
        for (int i = 0; i < _program.getItemCount(); i++)
            if (q.getIntParam5() == ((Program) _program.getItemAt(i)).getId())
                _program.setSelectedIndex(i);
        for (int i = 0; i < _activity.getItemCount(); i++)
            if (q.getIntParam3() == ((Lookup) _activity.getItemAt(i)).getId())
                _activity.setSelectedIndex(i);
        for (int i = 0; i < _facility.getItemCount(); i++)
            if (q.getIntParam4() == ((Facility) _facility.getItemAt(i)).getId())
                _facility.setSelectedIndex(i);
        for (int i = 0; i < _dateType.getItemCount(); i++)
            if (q.getIntParam8() == ((DateType) _dateType.getItemAt(i)).getId())
                _dateType.setSelectedIndex(i);
        // A null date parameter leaves the corresponding editor empty, as clear left it.
        if (q.getDateParam3() != null) _pStart.setDateTime(q.getDateParam3());
        if (q.getDateParam4() != null) _pStop.setDateTime(q.getDateParam4());

        // search replaces this with readScreen's result, so the query actually run is rebuilt from
        // the widget values just set.
        _query = q;

        // search enables Print again only when the query returns at least one row.
        _print.setEnabled(false);
        
        return search();
        }

    /**
     * Collects the selected ids and dates into a new Query; the status argument is always
     * REJECTED's id, so only rejected services are requested.
     */
    protected Query readScreen() throws Exception
        {
        int                 dateType = ((DateType)  _dateType.getSelectedItem()).getId();
        int                 activity = ((Lookup)    _activity.getSelectedItem()).getId();
        int                 patientId = _patient.getSelectedItemId();
        int                 therapistId = _therapist.getSelectedItemId();
        int                 facilityId = _facility.getSelectedItemId();
        int                 programId = ((Program)  _program.getSelectedItem()).getId();
        Query.QueryType     queryType = getQueryType(_session);

        return (new Query(queryType, patientId, therapistId, activity, facilityId, programId, ServiceSequence.Status.REJECTED.getId(),  0, dateType, null, null, _pStart.getDateTime(), _pStop.getDateTime(), "", "", "", "", "", _session.getTimeZones()));
        }
        
    public JComponent getComponent() { return (this); }
    /**
     * Stores the dispose callback and reveals Cancel, which is hidden until a callback exists.
     */
    public void       setCallBack(CallBack dispose)
        {
        _dispose = dispose;
        _cancel.setVisible(true);
        }
    
    /**
     * Resets the query, selects the first sorted entry in each widget, empties both dates, the
     * table and the count, and disables Print.
     */
    protected void clear()
        {
        _query = Query.getBogus();
        
        _dateType.setSelectedIndex(0);

        _patient.setSelectedIndex(0);
        _program.setSelectedIndex(0);
        _therapist.setSelectedIndex(0);
        _facility.setSelectedIndex(0);
        _activity.setSelectedIndex(0);

        // With exactly two entries, the bogus one plus a single real one, index 1 is chosen; which
        // of the two lands there depends on the case-insensitive sort.
        if (_facilities.size() == 2)
            _facility.setSelectedIndex(1);
        if (_programs.size() == 2)
            _program.setSelectedIndex(1);

        _pStart.setDate(null);
        _pStop.setDate(null);

        _totalRows.setText("Results: 0");
        // Replacing the model's rows with an empty list empties the table.
        _tableModel.setValues(new ArrayList<List<Object>>());
        _print.setEnabled(false);
        }

    /**
     * Returns true only when the query yields at least one row; a readScreen failure shows its
     * message and returns false before touching the table.
     */
    public boolean search()
        {
        List<List<Object>> results = new ArrayList<List<Object>>();
        try
            {
            try
                {
                _query = readScreen();
                }
            catch (Exception e)
                {
                e.printStackTrace();
                MsgDlg.showError(this, e.getMessage());
                return (false);
                }

            // The wait cursor covers only the database call; the default cursor is restored once
            // runQuery returns.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _milanIO.runQuery(_query, false);
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            
            // If runQuery throws, this assignment is skipped and results stays the empty list, so
            // the table is emptied and the count reads 0.
            results      = _query.getResult1();
            }
        catch (Exception e)
            {
            e.printStackTrace();
            MsgDlg.showException(this, e);
            }

        // The count label is set here for every outcome, including zero rows, and Print is enabled
        // only for a non-empty result.
        setResults2(results);
        _print.setEnabled(false);
        _totalRows.setText("Results: " + results.size());
        _tableModel.setValues(results);
        if (results.size() > 0)
            {
            _print.setEnabled(true);
            return true;
            }
        return false;
        }

    /**
     * Runs the action only when it reports itself enabled; otherwise an error dialog asks for a
     * single selected row.
     */
    private void view(Action action)
        {
        if (action.isEnabled())
            action.actionPerformed(null);
        else
            {
            MsgDlg.showError(this, "Single selection required.");
            }
        }

    /**
     * Option 0 exports the table rows through saveMe and option 1 prints them through the query;
     * Cancel or closing the dialog does nothing.
     */
    private void print()
        {
        int rpt = JOptionPane.showOptionDialog(
                this,
                "Export saves the report to a CSV file and Report prints the report.\nUse the Print button at the bottom of the screen to print the actual progress notes.", 
                "Print/Export Options", 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.QUESTION_MESSAGE,
                null, 
                new String[] {"Export", "Report", "Cancel"}, 
                "Report");
        if (rpt == 0)
            _query.saveMe(_tableModel.getValues());
        else if (rpt == 1)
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
