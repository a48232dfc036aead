/*
 * An abstract Swing panel for searching services: it builds filter controls from the session's
 * patients, programs, therapists, facilities and code groups, a results table, and buttons for the
 * operations that act on selected rows. Search asks the subclass to turn the controls into a
 * Query, runs it through MilanIO, and loads the first result set into the table and the second
 * into the subclass. Row operations reach the selection through SRSource and SRIterator, which
 * read and write table columns by fixed position. The dispose callback from setCallBack must be
 * set before Cancel or the detailed-report path of Open Chart is used.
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
import dvns.milan.data.ServiceSequence.Flags;
import dvns.milan.data.ServiceSequence.Status;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ServiceOp;
import dvns.milan.editors.ServiceOp.ServiceInfo;
import dvns.milan.editors.ServiceOp.Source;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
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

public abstract class ServiceReport extends JPanel implements Report
{
	protected Session _session;
	/**
	 * Last query read from the screen (or the placeholder from clear); print and Open Chart reuse
	 * it, so they act on the most recent search.
	 */
	protected Query _query;
	protected MilanIO _milanIO;
	protected ServiceIO _serviceIO;
	protected ReportsPanel _rp;

	/**
	 * Set only by setCallBack; both Cancel and Open Chart call it without a null check.
	 */
	protected CallBack _dispose;

	protected List<Lookup> _activities;
	protected List<Therapist> _therapists;
	protected List<Program> _programs;
	protected List<Facility> _facilities;
	protected List<Patient> _patients;

	protected TableListModel _tableModel;
	protected JTable _table;
	/**
	 * Kept as a field so SRSource can re-run it after a save or delete, refreshing which operation
	 * buttons are enabled.
	 */
	protected ListSelectionListener _lsl;

	protected JButton _print;
	protected JButton _clear;
	protected JButton _defaults;
	protected JButton _search;
	protected JButton _cancel;
	protected JLabel _totalRows;

	protected LinkBox _patient;
	protected LinkBox _therapist;
	protected LinkBox _facility;
	protected JComboBox _activity;
	protected JComboBox _status;

	protected JComboBox _dateType;
	protected JComboBox _program;
	protected DateTimeEditor _pStart;
	protected DateTimeEditor _pStop;

	/**
	 * Called from this class's constructor, so a subclass override runs before the subclass's own
	 * field initializers and constructor body.
	 */
	abstract protected void addFooter(JPanel jpanel);

	abstract protected void defaults();

	/**
	 * Builds the Query from the filter controls; if it throws, search shows only the exception
	 * message and leaves the table untouched.
	 */
	abstract protected Query readScreen() throws Exception;

	/**
	 * Receives the query's second result set, or an empty list when the query failed.
	 */
	abstract protected void setResults2(List<List<Object>> matrix);

	abstract public boolean runQuery(Query query);

	public ServiceReport(ReportsPanel rp, Session session, MilanIO milanIO, Query.QueryType qt,
			int yPosition, boolean bulk)
	{
		_rp = rp;
		_session = session;
		_milanIO = milanIO;
		_serviceIO = new ServiceIO(session, milanIO);
		_totalRows = new JLabel("Results: 0");

		_patients = new ArrayList(100);
		_programs = new ArrayList(10);
		_therapists = new ArrayList(10);
		_activities = new ArrayList(10);
		_facilities = new ArrayList(10);

		// Each selection list starts with the class's getBogus entry before the session's items
		// are added, and the whole list is then sorted.
		_patients.add(Patient.getBogus());
		_patients.addAll(_session.getPatients());
		_programs.add(Program.getBogus());
		_programs.addAll(_session.getPrograms());
		_therapists.add(Therapist.getBogus());
		_therapists.addAll(_session.getUserTherapists());
		_facilities.add(Facility.getBogus());
		_facilities.addAll(_session.getUserFacilities());
		// If this Lookup cannot be built, the exception is swallowed and the activity list simply
		// has no " *ANY*" entry.
		try
		{
			_activities.add(new Lookup(new Lookup.LookupType("CodeGroup"), 0, " *ANY*", false));
		}
		catch (Exception e)
		{
		}
		_activities.addAll(_session.getCodeGroups());

		Collections.sort(_patients, new OrderByToStringIgnoreCase());
		Collections.sort(_programs, new OrderByToStringIgnoreCase());
		Collections.sort(_therapists, new OrderByToStringIgnoreCase());
		Collections.sort(_facilities, new OrderByToStringIgnoreCase());
		Collections.sort(_activities, new OrderByToStringIgnoreCase());

		// The table's columns come from the query type's R1 structure; SRIterator below depends on
		// the flag, id, count and status columns being at positions 0, 1, 2, 7 and 8.
		_tableModel = new TableListModel(qt.getR1Struct());
		_table = new JTable(_tableModel);
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);
		_dateType = new JComboBox(Report.DateType.values());
		_patient = new LinkBox(_patients, true);
		_therapist = new LinkBox(_therapists, true);
		_facility = new LinkBox(_facilities, true);
		_program = new JComboBox(_programs.toArray());
		_activity = new JComboBox(_activities.toArray());
		_status = new JComboBox(ServiceSequence.Status.values());

		_pStart = new DateTimeEditor(null, null, null, true, false, false,
				_session.isDifferentTimeZone(), "Start", _session.getUserCustomTZ(),
				_session.getFacZones());
		_pStop = new DateTimeEditor(null, null, null, true, false, false,
				_session.isDifferentTimeZone(), "Stop", _session.getUserCustomTZ(),
				_session.getFacZones());

		_clear = new JButton(new AbstractAction("Clear")
		{
			public void actionPerformed(ActionEvent ae)
			{
				clear();
			}
		});

		_defaults = new JButton(new AbstractAction("Defaults")
		{
			public void actionPerformed(ActionEvent ae)
			{
				defaults();
			}
		});

		_search = new JButton(new AbstractAction("Search")
		{
			public void actionPerformed(ActionEvent ae)
			{
				search();
			}
		});

		_print = new JButton(new AbstractAction("Print/Export")
		{
			public void actionPerformed(ActionEvent ae)
			{
				print();
			}
		});

		_cancel = new JButton(new AbstractAction("Cancel")
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				_dispose.perform();
			}
		});

		_clear.setMnemonic(KeyEvent.VK_C);
		_defaults.setMnemonic(KeyEvent.VK_D);
		_search.setMnemonic(KeyEvent.VK_S);
		_print.setMnemonic(KeyEvent.VK_P);
		_cancel.setMnemonic(KeyEvent.VK_N);
		// Hidden until setCallBack supplies the callback Cancel invokes.
		_cancel.setVisible(false);

		setLayout(new GridBagLayout());
		add(new JLabel("Therapist"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_therapist, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JLabel("Service"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_activity, new GBC(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JLabel("Facility"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_facility, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JLabel("Patient"), new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_patient, new GBC(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JLabel("Program"), new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_program, new GBC(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JLabel("DateType"), new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_dateType, new GBC(5, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JLabel("Status"), new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_status, new GBC(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JLabel("Start"), new GBC(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_pStart, new GBC(3, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JLabel("Stop"), new GBC(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(_pStop, new GBC(5, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		// The filters fill grid rows 0 to 2, so with a yPosition of 0 the buttons go on row 3 and
		// the results panel on row 4.
		yPosition += 3;

		JPanel jp = new JPanel(new GridBagLayout());
		jp.add(_search, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		jp.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE));
		jp.add(_clear, new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		// Weight x of 1 with EAST anchoring pushes Print/Export and Cancel to the right of the
		// row.
		jp.add(_print, new GBC(3, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
		jp.add(_cancel, new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE));
		add(jp, new GBC(0, yPosition++, 6, 1, 1.0f, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0)));

		JPanel jpl = new JPanel(new GridBagLayout());
		jpl.setBorder(BorderFactory.createTitledBorder("Results"));
		jpl.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));

		// Open Chart is always first, followed by the operations ServiceOp.getOps returns for this
		// source and bulk flag; every operation gets its own button.
		final ArrayList<ServiceOp> opList = new ArrayList<ServiceOp>();
		opList.add(new OpenChart(new SRSource()));
		ServiceOp[] opArray = ServiceOp.getOps(new SRSource(), bulk);

		for (ServiceOp op : opArray)
		{
			opList.add(op);
		}

		JPanel jpop = new JPanel(new GridBagLayout());
		for (ServiceOp op : opList)
		{
			jpop.add(new JButton(op));
		}
		jpl.add(jpop, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		_lsl = new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lse)
			{
				// Any selection change asks every operation to re-evaluate whether its button is
				// enabled; failures are only printed so a bad row cannot break selection.
				try
				{
					for (ServiceOp op : opList)
						op.setEnabled();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};
		_table.getSelectionModel().addListSelectionListener(_lsl);
		_table.setColumnSelectionAllowed(false);
		_table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double click or a middle-button click runs the operation whose name is
				// "View/Edit", through view, which checks that it is enabled first.
				if (e.getClickCount() == 2 || e.getButton() == e.BUTTON2)
				{
					for (ServiceOp op : opList)
					{
						if (op.toString().equals("View/Edit"))
							view(op);
					}
				}
			}
		});
		// Called once with no event so the buttons start with the correct enabled state for an
		// empty selection.
		_lsl.valueChanged(null);
		addFooter(jpl);
		add(jpl, new GBC(0, yPosition++, 6, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0)));
	}

	/**
	 * Operation that opens the patient chart of each selected service in the reports panel.
	 */
	class OpenChart extends ServiceOp
	{
		OpenChart(Source source)
		{
			super(source, true);
			putValue(NAME, "Open Chart");
		}

		/**
		 * Enabled whenever a reports panel exists, regardless of how many rows are selected.
		 */
		public boolean isEnabled(Session session, ServiceInfo si)
		{
			return _rp != null;
		}

		public void perform() throws Exception
		{
			boolean runDetailed = !ServiceReport.this.getParent().equals(_rp);
			// Each iteration loads the row's service by id before reaching its patient, so one
			// service load runs per selected row.
			for (ServiceInfo si : _source)
			{	
				// When the report is not placed directly in the reports panel, a detailed note
				// report is run once on the current query and this report is closed through the
				// callback before the chart opens. The callback is set only by setCallBack, so it
				// must have been set for this path.
				if(runDetailed)
				{
					_rp.runReport(ReportStruct.ReportType.NOTEDETAILED, _query);
					_dispose.perform();
					// Cleared so the detailed report and dispose run at most once, even when
					// several rows are selected.
					runDetailed = false;
				}
				_rp.openChart(si.getService().getChart().getPatient());
			}
		}
	}

	/**
	 * Snapshots the selected rows when created; each next returns a ServiceInfo bound to one of
	 * those row positions, so later selection changes do not move it.
	 */
	class SRIterator implements Iterator<ServiceInfo>
	{
		int[] _rows = _table.getSelectedRows();
		int _idx = 0;

		public boolean hasNext()
		{
			return _idx < _rows.length;
		}

		public ServiceInfo next()
		{
			final int index = _idx++;
			return new ServiceInfo()
			{
				public Status getCurrentStatus()
				{
					// status is looked up in column 8, then column 7
					String statusString = _tableModel.getValueAt(_rows[index], 8).toString();
					for (Status s : Status.values())
					{
						if (s.toString().equals(statusString))
							return s;
					}
					statusString = _tableModel.getValueAt(_rows[index], 7).toString();
					for (Status s : Status.values())
					{
						if (s.toString().equals(statusString))
							return s;
					}
					// statusString now holds the column 7 text, so the message names that value
					// rather than the column 8 one.
					NoSuchElementException exc = new NoSuchElementException("Status "
							+ statusString + " not found!");
					throw exc;
				}

				public VBitSet getCurrentFlags()
				{
					Integer flags = (Integer) _tableModel.getValueAt(_rows[index], 0);
					// The integer in column 0 becomes a bit set as wide as the number of flag
					// labels.
					return new VBitSet(flags.intValue(), Flags.LABELS.length);
				}

				public int getNumSequences()
				{
					return ((Integer) _tableModel.getValueAt(_rows[index], 2)).intValue();
				}

				public int getServiceId()
				{
					return ((Integer) _tableModel.getValueAt(_rows[index], 1)).intValue();
				}

				public Service getService() throws Exception
				{
					int serviceId = ((Integer) _tableModel.getValueAt(_rows[index], 1)).intValue();
					// Loads a fresh Service from storage by the id in column 1 each call; nothing
					// is cached between calls.
					return _serviceIO.loadService(serviceId);
				}

				public void addDetail(Service service, ServiceEvent detail) throws Exception
				{
					service.addEvent(detail);
					// The event is saved against the last sequence index at the time of saving;
					// for example, with three sequences it is index 2.
					detail.save(service.getId(), service.getSequences().size() - 1,
							_milanIO.getComm());
				}

				public void changed(Service service)
				{
					// Edits the row's own value list in place, then fires an update for just that
					// row so the table repaints it.
					List<Object> record = _tableModel.getValues().get(_rows[index]);
					ServiceSequence ss = service.getCurrent();
					record.set(0, ss.getFlags().intValue());
					record.set(2, new Integer(service.getSequences().size()));
					record.set(3, ss.getFacility().toString());
					record.set(7, ss.getCodeGroup().toString());
					record.set(8, ss.getStatus().toString());
					record.set(9, ss.getStartDate());
					record.set(10, ss.getNextAppt());
					record.set(11, ss.getRptFlags());
					_tableModel.fireTableRowsUpdated(_rows[index], _rows[index]);
				}

				public void changeStatus(ServiceSequence.Status status)
				{
					List<Object> record = _tableModel.getValues().get(_rows[index]);
					// Only the status column changes here; the session's cached chart for this
					// service is then cleared by service id.
					record.set(8, status.toString());
					_tableModel.fireTableRowsUpdated(_rows[index], _rows[index]);
					_session.clearChartByService(getServiceId());
				}
			};
		}

		public void remove()
		{
			// Removal is unsupported; operations only walk the selection.
			throw new UnsupportedOperationException("Remove not implemented.");
		}
	}

	/**
	 * Gives the operations the session, IO, parent component and selected rows, and routes edits,
	 * printing, saves and deletes to ServiceIO.
	 */
	class SRSource implements Source
	{
		public Iterator<ServiceInfo> iterator()
		{

			return new SRIterator();
		}

		public Session getSession()
		{
			return _session;
		}

		public MilanIO getIO()
		{
			return _milanIO;
		}

		public Component getParent()
		{
			return ServiceReport.this;
		}

		public Service edit(Service service)
		{
			return _serviceIO.edit(ServiceReport.this, service);
		}

		public PrintService getPrintService(Service service) throws Exception
		{
			return _serviceIO.getPrintService(service);
		}

		public PrintService getPrintService(Service service, int seqno) throws Exception
		{
			return _serviceIO.getPrintService(service, seqno);
		}

		public void changed()
		{
			try
			{
				// Button states are refreshed on both success and failure; a failed save is also
				// shown to the user.
				_serviceIO.save(false);
				_lsl.valueChanged(null);
			}
			catch (Exception e)
			{
				_lsl.valueChanged(null);
				e.printStackTrace();
				MsgDlg.showError(ServiceReport.this, e);
			}
		}

		public void delete(List<Service> list, String reason)
		{
			try
			{
				boolean result = _serviceIO.delete(list, reason);
				_lsl.valueChanged(null);
				// False from ServiceIO.delete means some services were not deleted; the user gets
				// one generic message, not a per-service list.
				if (!result)
					MsgDlg.showError(ServiceReport.this, "Some deletes failed");
			}
			catch (Exception e)
			{
				_lsl.valueChanged(null);
				e.printStackTrace();
				MsgDlg.showError(ServiceReport.this, e);
			}
		}
	}

	public JComponent getComponent()
	{
		return this;
	}

	public void setCallBack(CallBack cb)
	{
		_dispose = cb;
		// Supplying a callback also makes Cancel usable, since Cancel only performs this callback.
		_cancel.setVisible(true);
	}

	protected void clear()
	{
		_query = Query.getBogus();
		_dateType.setSelectedIndex(0);
		_patient.setSelectedIndex(0);
		_program.setSelectedIndex(0);
		_therapist.setSelectedIndex(0);
		_facility.setSelectedIndex(0);
		_status.setSelectedIndex(0);
		_activity.setSelectedIndex(0);
		// A size of 2 means the session supplied exactly one facility besides the placeholder, so
		// index 1 is chosen instead of index 0; programs follow the same rule.
		if (_facilities.size() == 2)
			_facility.setSelectedIndex(1);
		if (_programs.size() == 2)
			_program.setSelectedIndex(1);
		_pStart.setDate(null);
		_pStop.setDate(null);
		_totalRows.setText("Results: 0");
		// Empties the table and disables Print/Export, matching the state of a search that found
		// nothing.
		_tableModel.setValues(new ArrayList<List<Object>>());
		_print.setEnabled(false);
	}

	public boolean search()
	{
		// Start as empty lists so that a failed query still clears the table, sets the count to 0
		// and passes an empty second result to the subclass.
		List<List<Object>> results = new ArrayList();
		List<List<Object>> results2 = new ArrayList();

		try
		{

			try
			{
				_query = readScreen();
			}
			catch (Exception ex)
			{
				MsgDlg.showError(this, ex.getMessage());
				return false;
			}

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try
			{
				// This is MilanIO's runQuery, not the abstract runQuery declared above; the
				// finally restores the cursor even when it throws.
				_milanIO.runQuery(_query, false);
			}
			finally
			{
				setCursor(Cursor.getDefaultCursor());
			}

			results = _query.getResult1();
			results2 = _query.getResult2();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MsgDlg.showException(this, e);
		}

		setResults2(results2);
		_print.setEnabled(false);
		_totalRows.setText("Results: " + results.size());
		_tableModel.setValues(results);

		// Returns true only when at least one row came back; Print/Export is enabled only in that
		// case.
		if (results.size() > 0)
		{
			_print.setEnabled(true);
			return true;
		}
		else
			return false;
	}

	private void view(Action op)
	{

		// A disabled operation gets the "Single selection required." message and is not run.
		if (op.isEnabled())
			op.actionPerformed(null);
		else
			MsgDlg.showError(this, "Single selection required.");
	}

	private void print()
	{
		int choice = JOptionPane
				.showOptionDialog(
						this,
						"Export saves the report to a CSV file and Report prints the report.\nUse the Print button at the bottom of the screen to print the actual progress notes.",
						"Print/Export Options", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, new String[]
						{ "Export", "Report", "Cancel" }, "Report");
		// showOptionDialog returns the index of the chosen button: 0 exports the table values, 1
		// prints them, and 2 (Cancel) or -1 (dialog closed) does nothing.
		if (choice == 0)
		{
			_query.saveMe(_tableModel.getValues());
		}
		else if (choice == 1)
		{
			try
			{
				_query.print(_tableModel.getValues());
			}
			catch (Exception ex)
			{
				MsgDlg.showException(this, ex);
			}
		}
	}

}
