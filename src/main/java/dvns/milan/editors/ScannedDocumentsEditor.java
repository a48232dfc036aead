/*
 * Lists a patient's scanned documents read from the server and lets the user view, scan in, print,
 * move, delete and categorize them. Each document is a Row whose stored copy holds the values last
 * read from or sent to the server. Table edits, Move and Delete change only the Row; apply() sends
 * each changed Row with put() and then takes a new stored copy. Scanning runs on a background
 * thread and hands the pages back on the event thread, where file() turns them into a new Row that
 * carries its page bytes until applied. Adding a category is sent to the server at once and
 * rebuilds the category cell editor.
 */
package dvns.milan.editors;

import dvns.data.LinkItem;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.SearchDialog;
import dvns.gui.UIUtils;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ScanningCategory;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.scan.Scanner;
import dvns.scan.morena.ImageUtils;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;
import dvns.util.print.PrintableImages;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The Scans tab: the patient's scanned documents, filed under the client's scanning categories.
 * Documents are scanned in, filed, moved to another chart and deleted here and reach the server
 * on apply; categories are added at once.
 */
public class ScannedDocumentsEditor extends JPanel implements Editor
{
	/** A scanned document with the values on screen, not yet applied. */
	private static class Row
	{
		/**
		 * id stays 0 for a document not yet stored; get() uses id 0 to end its list, so stored
		 * documents have nonzero ids.
		 */
		int id, patientId, numPages;
		ScanningCategory category;
		String description;
		DateTime scanned;
		boolean deleted;
		/** Pages scanned in and not yet stored */
		List<byte[]> pages;
		/** The values as stored, null for a document not yet stored */
		Row stored;

		/**
		 * Copies only the values, never pages or stored, so a stored copy holds neither.
		 */
		Row copy()
		{
			Row r = new Row();
			r.id = id;
			r.patientId = patientId;
			r.numPages = numPages;
			r.category = category;
			r.description = description;
			r.scanned = scanned;
			r.deleted = deleted;
			return r;
		}

		boolean changed()
		{
			// A row never stored always counts as changed. The category is compared by reference,
			// so it matches only when it is the same ScanningCategory object. description comes
			// from readUTF, a text field or a table edit.
			return stored == null || patientId != stored.patientId || category != stored.category
					|| !description.equals(stored.description) || deleted != stored.deleted;
		}
	}

	private static final String[] COLUMNS = {"Scanned", "Category", "Description", "Pages", "Deleted"};

	// Width the pages are shown at
	private static final int VIEWWIDTH = 640;

	private Session _session;
	private MilanIO _io;
	private Patient _patient;
	/**
	 * Permission flags passed in by the caller; each one enables its button, and _canEdit also
	 * makes the category and description cells editable.
	 */
	private boolean _canPrint, _canEdit, _canScan, _canMove, _canEditScanCats;
	/**
	 * Set by scan() and cleared in its invokeLater callback; checkValues reads it to block leaving
	 * while a scan is running.
	 */
	private volatile boolean _scanning;
	/**
	 * _rows also keeps deleted rows and rows moved to another patient; _shown is the filtered view
	 * whose indices match the table's rows.
	 */
	private List<Row> _rows = new ArrayList<Row>();
	private List<Row> _shown = new ArrayList<Row>();
	private AbstractTableModel _model;
	private JTable _table;
	private JCheckBox _showDeleted = new JCheckBox("Show Deleted");
	private JButton _scan;

	public ScannedDocumentsEditor(Session session, MilanIO io, Patient patient, ChartPanel chartPanel,
			boolean canPrint, boolean canEdit, boolean canScan, boolean canMove, boolean canEditScanCats,
			boolean canViewDel) throws Exception
	{
		super(new GridBagLayout());
		_session = session;
		_io = io;
		_patient = patient;
		_canPrint = canPrint;
		_canEdit = canEdit;
		_canScan = canScan;
		_canMove = canMove;
		_canEditScanCats = canEditScanCats;

		_model = new AbstractTableModel() {
			public int getRowCount() { return _shown.size(); }
			public int getColumnCount() { return COLUMNS.length; }
			public String getColumnName(int col) { return COLUMNS[col]; }
			// Declaring Boolean for the Deleted column makes JTable render it as a check box.
			public Class<?> getColumnClass(int col) { return col == 4 ? Boolean.class : Object.class; }
			public boolean isCellEditable(int row, int col) { return _canEdit && (col == 1 || col == 2); }
			public Object getValueAt(int row, int col)
			{
				Row r = _shown.get(row);
				switch (col)
				{
				case 0: return DateUtils.formatJodaDateTime(r.scanned);
				case 1: return r.category;
				case 2: return r.description;
				case 3: return r.numPages;
				default: return r.deleted;
				}
			}
			public void setValueAt(Object value, int row, int col)
			{
				Row r = _shown.get(row);
				// A null category from the editor is ignored, so the row keeps its previous
				// category.
				if (col == 1 && value != null) r.category = (ScanningCategory) value;
				if (col == 2) r.description = value.toString();
			}
		};
		_table = new JTable(_model);
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double click opens the viewer only on a cell that is not editable, so
				// double-clicking to edit a category or description does not also open a page
				// view.
				if (e.getClickCount() == 2 && !_table.isCellEditable(_table.getSelectedRow(), _table.getSelectedColumn())) perform("View");
			}
		});
		// Must run after _table exists; it is run again whenever a category is added.
		setCategoryEditor();
		add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));

		JPanel buttons = new JPanel();
		buttons.add(button("View", true));
		_scan = button("Scan", _canScan);
		buttons.add(_scan);
		buttons.add(button("Print", _canPrint));
		buttons.add(button("Move", _canMove));
		buttons.add(button("Delete/Undelete", _canEdit));
		buttons.add(button("Add Category", _canEditScanCats));
		// Without canViewDel the check box is never shown and stays unselected, so deleted
		// documents stay hidden.
		if (canViewDel) buttons.add(_showDeleted);
		_showDeleted.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});
		add(buttons, new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		// Runs last because refresh() fires events on _model.
		load();
	}

	private JButton button(final String name, boolean enabled)
	{
		JButton b = new JButton(new AbstractAction(name) {
			public void actionPerformed(ActionEvent e)
			{
				perform(name);
			}
		});
		b.setEnabled(enabled);
		return b;
	}

	/**
	 * Any exception from an action is shown in a message dialog; a name that matches nothing falls
	 * through to addCategory.
	 */
	private void perform(String name)
	{
		try
		{
			if (name.equals("View")) view();
			else if (name.equals("Scan")) scan();
			else if (name.equals("Print")) print();
			else if (name.equals("Move")) move();
			else if (name.equals("Delete/Undelete")) remove();
			else addCategory();
		}
		catch (Exception ex)
		{
			MsgDlg.showException(this, ex);
		}
	}

	/**
	 * The combo box is a snapshot of the session's categories at the moment of the call, which is
	 * why addCategory calls this again.
	 */
	private void setCategoryEditor()
	{
		_table.getColumnModel().getColumn(1).setCellEditor(
				new DefaultCellEditor(new JComboBox(_session.getScanningCategories().toArray())));
	}

	/**
	 * Only rows of the current patient are listed, so a moved row leaves the table but stays in
	 * _rows until apply stores its new patient.
	 */
	private void refresh()
	{
		_shown.clear();
		for (Row r : _rows)
			if (r.patientId == _patient.getId() && (!r.deleted || _showDeleted.isSelected())) _shown.add(r);
		_model.fireTableDataChanged();
	}

	private Row selected()
	{
		int row = _table.getSelectedRow();
		if (row < 0) MsgDlg.showError(this, "Single selection required.");
		return row < 0 ? null : _shown.get(row);
	}

	/**
	 * @return the pages of the document as encoded image files
	 */
	private List<byte[]> pages(Row r) throws Exception
	{
		// Pages scanned in and not yet stored come from memory; otherwise they are fetched from
		// the server by document id.
		return r.pages != null ? r.pages : getPages(_io.getComm(), r.id);
	}

	private static List<BufferedImage> decode(List<byte[]> pages) throws Exception
	{
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		for (byte[] data : pages)
			images.add(ImageUtils.obtainBufferedImage(data, 0));
		return images;
	}

	private void view() throws Exception
	{
		Row r = selected();
		if (r == null) return;
		JTabbedPane tabs = new JTabbedPane();
		int n = 1;
		for (BufferedImage img : decode(pages(r)))
		{
			// Scales each page to the view width while keeping its aspect ratio. For example, a
			// 1280x1650 page becomes 640x825, since 1650*640/1280 = 825. The multiplication comes
			// before the division so integer division does not lose precision.
			Image scaled = img.getScaledInstance(VIEWWIDTH, img.getHeight() * VIEWWIDTH / img.getWidth(), Image.SCALE_SMOOTH);
			tabs.addTab("Page " + n++, new JScrollPane(new JLabel(new ImageIcon(scaled))));
		}
		JDialog dlg = UIUtils.createDialog(this, r.category + ": " + r.description, true);
		dlg.getContentPane().add(tabs, BorderLayout.CENTER);
		dlg.setSize(VIEWWIDTH + 60, 760);
		UIUtils.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this), dlg);
		dlg.setVisible(true);
	}

	/**
	 * Scans on a thread of its own; the pages become a new document once the user has filed them.
	 */
	private void scan()
	{
		// The first Scanner the ServiceLoader finds is used. At least one category must exist,
		// because file() makes the user pick one.
		Iterator<Scanner> devices = ServiceLoader.load(Scanner.class).iterator();
		if (!devices.hasNext())
		{
			MsgDlg.showError(this, "No scanner is attached.");
			return;
		}
		if (_session.getScanningCategories().isEmpty())
		{
			MsgDlg.showError(this, "Please add a scanning category first.");
			return;
		}
		final Scanner scanner = devices.next();
		// The flag is set and the Scan button disabled before the thread starts, so a second scan
		// cannot begin until the callback re-enables it.
		_scanning = true;
		_scan.setEnabled(false);
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				List<byte[]> pages = null;
				Exception error = null;
				try
				{
					pages = scanner.scan();
					// The pages are decoded once here only so that an image that cannot be decoded
					// fails now, as a scanning error, and not later in view or print. A null page
					// list also fails here and is reported.
					decode(pages);
				}
				catch (Exception e)
				{
					error = e;
				}
				final List<byte[]> scanned = pages;
				final Exception failed = error;
				// The result is passed back through invokeLater because the button, the dialogs
				// and the table may only be touched on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						_scanning = false;
						_scan.setEnabled(true);
						if (failed != null) MsgDlg.showException(ScannedDocumentsEditor.this, failed, "Scanning failed");
						else file(scanned);
					}
				});
			}
		});
		t.setName("ScannedDocumentsEditor_scan");
		t.start();
	}

	/**
	 * Asks for the category and description of scanned pages and adds them as a document.
	 */
	private void file(List<byte[]> pages)
	{
		// pages is never null here, because a null result fails in decode and is reported as an
		// error; an empty list is rejected.
		if (pages.isEmpty())
		{
			MsgDlg.showError(this, "The scanner returned no pages.");
			return;
		}
		JComboBox category = new JComboBox(_session.getScanningCategories().toArray());
		JTextField description = new JTextField(30);
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(pages.size() + " page(s) scanned."), new GBC(0, 0, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(new JLabel("Category"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(category, new GBC(1, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(new JLabel("Description"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(description, new GBC(1, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		if (JOptionPane.showConfirmDialog(this, p, "Scanned Document", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
		// id 0 and no stored copy make changed() true, so apply sends this row with its pages.
		Row r = new Row();
		r.patientId = _patient.getId();
		r.category = (ScanningCategory) category.getSelectedItem();
		r.description = description.getText();
		r.scanned = new DateTime();
		r.numPages = pages.size();
		r.pages = pages;
		_rows.add(r);
		refresh();
	}

	private void print() throws Exception
	{
		Row r = selected();
		if (r == null) return;
		// A null printer from PrintSetup ends the action without printing.
		PrintRequestAttributeSet props = new HashPrintRequestAttributeSet();
		PrintService printer = PrintSetup.show(this, props);
		if (printer == null) return;
		PrintableImages images = new PrintableImages(decode(pages(r)));
		// A Destination attribute means print-to-file, which is written as a PDF
		if (props.containsKey(Destination.class))
		{
			PrintToPDF.pageablesToPDF(this, Collections.singletonList(images));
		}
		else
		{
			PrinterJob printJob = PrinterJob.getPrinterJob();
			// Every page is set up using the format of the first page.
			printJob.defaultPage(images.getPageFormat(0));
			printJob.setPageable(images);
			printJob.setPrintService(printer);
			printJob.print(props);
		}
	}

	/**
	 * Files the document in another patient's chart.
	 */
	private void move()
	{
		Row r = selected();
		if (r == null) return;
		// The current patient is removed from the choices, so a document cannot be moved to the
		// chart it is already in.
		List<Patient> others = new ArrayList<Patient>(_session.getPatients());
		others.remove(_patient);
		SearchDialog dlg = SearchDialog.show(this, others, "", null, false);
		if (!dlg.haveSelected()) return;
		LinkItem to = dlg.getSelected();
		if (JOptionPane.showConfirmDialog(this, "Move this document to " + to + "?", "Move Document",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			// Only patientId changes; refresh drops the row from this table, and apply stores it
			// under the other patient.
			r.patientId = to.getId();
			refresh();
		}
	}

	private void remove()
	{
		Row r = selected();
		if (r == null) return;
		// A document not yet stored is dropped along with its pages. A stored one toggles its
		// deleted flag, so it can be undeleted when Show Deleted is on.
		if (r.stored == null) _rows.remove(r);
		else r.deleted = !r.deleted;
		refresh();
	}

	/**
	 * The category is stored on the server at once, not on apply, and the id the server returns is
	 * used for the session's copy.
	 */
	private void addCategory() throws Exception
	{
		String name = JOptionPane.showInputDialog(this, "Name of the new scanning category", "Add Category",
				JOptionPane.PLAIN_MESSAGE);
		if (name == null || name.trim().length() == 0) return;
		int id = putCategory(_io.getComm(), name.trim());
		_session.getScanningCategories().add(new ScanningCategory(id, name.trim()));
		setCategoryEditor();
	}

	/**
	 * Reads the patient's documents from the server.
	 */
	private void load() throws Exception
	{
		// Replaces _rows with the server's list, discarding any unapplied rows and pages.
		_rows = get(_io.getComm(), _session, _patient.getId());
		refresh();
	}

	public JComponent getComponent()
	{
		return this;
	}

	public List<JTextComponent> getFields()
	{
		return null;
	}

	public boolean isEditable()
	{
		return _canEdit || _canScan || _canMove;
	}

	public boolean hasChanges() throws Exception
	{
		for (Row r : _rows)
			if (r.changed()) return true;
		return false;
	}

	/**
	 * Stores the new and changed documents.
	 */
	public void apply() throws Exception
	{
		// Ends a cell edit that is still in progress so its typed value reaches the Row before the
		// rows are compared.
		if (_table.isEditing()) _table.getCellEditor().stopCellEditing();
		for (Row r : _rows)
		{
			if (!r.changed()) continue;
			// put returns the server's id, which a new document takes here. The pages are then
			// dropped, so later views fetch them from the server. If put throws, the rows already
			// sent stay stored and the rest remain changed.
			r.id = put(_io.getComm(), r);
			r.pages = null;
			r.stored = r.copy();
		}
		refresh();
	}

	public void revert()
	{
		// The pending cell edit is cancelled, not saved, since load replaces every row anyway.
		if (_table.isEditing()) _table.getCellEditor().cancelCellEditing();
		try
		{
			load();
		}
		catch (Exception e)
		{
			MsgDlg.showException(this, e, "Unable to load the scanned documents");
		}
	}

	public Object checkValues(boolean strict)
	{
		// Returns an exception object, not null, while a scan is running, so the caller can report
		// it.
		return _scanning ? new ScannerRunningException("Scanning into the chart of " + _patient + " has not finished.") : null;
	}

	public boolean clobberCheck(boolean force)
	{
		return true;
	}

	public void changeClient()
	{
	}

	public void runReport(ReportStruct.ReportType type, Query q)
	{
	}

	/**
	 * @return the patient's documents, deleted ones included
	 */
	private static List<Row> get(HTTPComm comm, Session session, int patientId) throws Exception
	{
		// Sends the patient id and reads one record per document until an id of 0. Each category
		// is looked up by id in the session's list, and the scan time is read in the default time
		// zone.
		Transaction.log("Milan_GetScannedDocuments", 1);
		DataOutput out = comm.getOutput("Milan_GetScannedDocuments", 1);
		out.writeInt(patientId);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		List<Row> list = new ArrayList<Row>();
		int id;
		while ((id = in.readInt()) != 0)
		{
			Row r = new Row();
			r.id = id;
			r.patientId = patientId;
			r.category = IdUtils.find(session.getScanningCategories(), in.readInt());
			r.description = in.readUTF();
			r.scanned = DateUtils.UTF2DateTime(in.readUTF(), DateTimeZone.getDefault());
			r.numPages = in.readInt();
			r.deleted = in.readBoolean();
			// Each loaded row gets a stored copy of itself, so it counts as unchanged until
			// edited.
			r.stored = r.copy();
			list.add(r);
		}
		return list;
	}

	/**
	 * @return the pages of a stored document as encoded image files
	 */
	private static List<byte[]> getPages(HTTPComm comm, int id) throws Exception
	{
		// Each page arrives as a length followed by that many bytes; a length of 0 ends the list.
		Transaction.log("Milan_GetScannedPages", 1);
		DataOutput out = comm.getOutput("Milan_GetScannedPages", 1);
		out.writeInt(id);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		List<byte[]> pages = new ArrayList<byte[]>();
		int length;
		while ((length = in.readInt()) != 0)
		{
			byte[] data = new byte[length];
			in.readFully(data);
			pages.add(data);
		}
		return pages;
	}

	/**
	 * Stores a document; the pages are sent only for a new one.
	 * @return the document's id
	 */
	private static int put(HTTPComm comm, Row r) throws Exception
	{
		// Sends id 0 for a new document and category id 0 when there is no category. Then comes
		// the page count, followed by each page's length and bytes; rows already stored have no
		// pages, so they send a count of 0. The id is read from the reply header's detailCode.
		Transaction.log("Milan_PutScannedDocument", 1);
		DataOutput out = comm.getOutput("Milan_PutScannedDocument", 1);
		out.writeInt(r.id);
		out.writeInt(r.patientId);
		out.writeInt(r.category == null ? 0 : r.category.getId());
		out.writeUTF(r.description);
		out.writeUTF(DateUtils.formatSQLDateTime(r.scanned));
		out.writeBoolean(r.deleted);
		List<byte[]> pages = r.pages == null ? new ArrayList<byte[]>() : r.pages;
		out.writeInt(pages.size());
		for (byte[] data : pages)
		{
			out.writeInt(data.length);
			out.write(data);
		}
		return Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
	}

	/**
	 * Stores a new scanning category of the client.
	 * @return its id
	 */
	private static int putCategory(HTTPComm comm, String name) throws Exception
	{
		Transaction.log("Milan_PutScanningCategory", 1);
		DataOutput out = comm.getOutput("Milan_PutScanningCategory", 1);
		// An id of 0 is sent for the new category; the server's id comes back in detailCode.
		out.writeInt(0);
		out.writeUTF(name);
		return Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
	}
}
