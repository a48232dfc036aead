/*
 * Shows a chart's prior-authorization extras (CDCs, letters of collaboration and termination, PA
 * terminations, corrections, INRs) in a sortable single-selection table, with action buttons shown
 * according to the session's permissions. Each action reads the selected row, chooses its
 * behaviour from the row's type and status, and sends the request through APSCDC.perform or
 * LOTLOCTransaction using the MilanIO connection. When the request reports success, the row's
 * status is updated in memory and the table is redrawn. The table edits a copy of the chart's
 * list. hasChanges, revert and apply compare that copy with the original list, reset it, or copy
 * it back.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.TextDialog;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.APSCDC;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PATermination;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.LOTLOCTransaction;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PriorAuthTransaction;
import dvns.milan.reports.PrintPAExtra;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@SuppressWarnings("serial")
public class PAExtraEditor extends JPanel {
	/**
	 * Backed by a separate ArrayList copy, so adding rows in makeNew does not touch _origExtras
	 * until apply is called.
	 */
	private TableObjectModel<PAExtra> _tableModel;
	private JTable _table;
	private MilanIO _milanIO;
	private Chart _chart;
	private Session _session;
	/**
	 * The list object returned by chart.getPAExtras(). It serves as the baseline for hasChanges
	 * and revert, and apply overwrites its contents in place.
	 */
	private List<PAExtra> _origExtras;

	public PAExtraEditor(Session session, MilanIO milanIO, Chart chart) {
		super();
		_chart = chart;
		_milanIO = milanIO;
		_session = session;
		_origExtras = _chart.getPAExtras();
		// The model gets its own copy so that table edits can be compared against, or rolled back
		// to, the baseline.
		List<PAExtra> l = new ArrayList<PAExtra>(_origExtras);
		_tableModel = new TableObjectModel<PAExtra>(PAExtra.class, l);
		_table = new JTable(_tableModel);
		_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_tableModel.enableSorting(_table);
		TableObjectModel.setTableRenderers(_table);
		// A double-click, or any click with the middle button (BUTTON2), opens the same view as
		// the View button.
		_table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
					view();
				}
			}
		});
		setLayout(new GridBagLayout());
		setBorder(new TitledBorder("Treatment Plan Transactions"));
		// The table takes row 0 with both weights set to 1.0, so it absorbs all extra space. The
		// button strip sits at row 2 and keeps its natural size.
		add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		JPanel p = new JPanel(new GridBagLayout());
		JButton btnView = new JButton(new AbstractAction("View") {
			@Override
			public void actionPerformed(ActionEvent e) {
				view();
			}
		});
		p.add(btnView, new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));

		// Each optional button is added only if the session holds its permission. Without
		// CHARTPAPRINT, for example, print() cannot be reached from this panel.
		if(session.hasPerm(Session.Perm.CHARTPAPRINT)){
			JButton btnPrint = new JButton(new AbstractAction("Print") {
				@Override
				public void actionPerformed(ActionEvent e) {
					print();
				}
			});
			p.add(btnPrint, new GBC(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		
		if(session.hasPerm(Session.Perm.CHARTPASUBMIT)){
			JButton btnSubmit = new JButton(new AbstractAction("Submit") {
				@Override
				public void actionPerformed(ActionEvent e) {
					submit();
				}
			});
			p.add(btnSubmit, new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		
		if(session.hasPerm(Session.Perm.CHARTPAFINAL)){
			JButton btnFinal = new JButton(new AbstractAction("Finalize") {
				@Override
				public void actionPerformed(ActionEvent e) {
					makeFinal();
				}
			});
			// Buttons are ordered by gridx, not by the order they are added. Finalize uses gridx
			// 6, so it appears after Hold (4) and LOC History (5).
			p.add(btnFinal, new GBC(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		
		if(session.hasPerm(Session.Perm.CHARTPAEDIT)){
			JButton btnComment = new JButton(new AbstractAction("Add Comment") {
				@Override
				public void actionPerformed(ActionEvent e) {
					addComment();
				}
			});
			p.add(btnComment, new GBC(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		
		if(session.hasPerm(Session.Perm.CHARTPAFINAL)){
			JButton btnHold = new JButton(new AbstractAction("Hold") {
				@Override
				public void actionPerformed(ActionEvent e) {
					hold();
				}
			});
			p.add(btnHold, new GBC(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		
		// LOC History needs the edit permission and at least one LOC on the chart. The button is
		// decided once, at construction, and does not appear later if LOCs are added.
		if(session.hasPerm(Session.Perm.CHARTPAEDIT) && _chart.getLOCs().size() > 0){
			JButton btnShowLOCs = new JButton(new AbstractAction("LOC History") {
				@Override public void actionPerformed(ActionEvent e) { showAllLOCs(); }
			});
			p.add(btnShowLOCs, new GBC(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		
		add(p, new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
	}

	

	/**
	 * Shows a dialog to create a correction or INR.
	 * @param priorAuth the prior authorization the new item depends on
	 * @param bINR true for an INR, false for a correction
	 */
	void makeNew(PriorAuth priorAuth, boolean bINR) {
		// With bINR true the item becomes an INR, otherwise a CORRECTION. The same type value
		// supplies both the dialog title and the dbtype string.
		PAExtra.Type type = PAExtra.Type.CORRECTION;
		if (bINR) type = PAExtra.Type.INR;
		
		String comment = TextDialog.show(this, type.toString());
		// A null result from the dialog means the user cancelled, so nothing is added. An empty
		// comment is still accepted here.
		if (comment == null) return;
		
		// New rows get id 0 and status "Final". They exist only in the table model until apply
		// copies them into the original list.
		PAExtra u = new PAExtra(
				_session,
				0, // id
				priorAuth, // dep on
				null, //dependent
				"Final", //status
				type.toString(), // dbtype
				comment, // comment
				type, // type
				0);
		List<PAExtra> l = _tableModel.getList();
		l.add(u);
		// Only the last row is announced as inserted, because the new item was appended to the end
		// of the model's list.
		_tableModel.fireTableRowsInserted(l.size()-1, l.size()-1);
	}
	
	private void view() {
		if (!hasExtras()) return;
		
		// The selected index is used directly as a position in the model's list. It is -1 when
		// nothing is selected.
		int i = _table.getSelectedRow();
		if (i>=0) {
			PAExtra extra = _tableModel.getList().get(i);
			
			// different actions depending on type
			if (extra.getType() == PAExtra.Type.CDC) {
				
				DateTime d = null;
				try {
					d = APSCDCDialog.show(
							this, 
							_session,
							true, 
							new APSCDC(extra.getId(), _session, _chart, _milanIO.getComm()),
							_milanIO);
				} catch (Exception e) {MsgDlg.showException(this, e);}
				// The CDC dialog returns a date, or null if it failed or was closed without one.
				// The row is updated and redrawn only when that date is non-null and differs from
				// the stored one.
				if (d != null && !d.equals(extra.getDate())) {
					extra.setDateTime(_session, d);
					_tableModel.fireTableDataChanged();
				}
				
			} else if (extra.getType() == PAExtra.Type.LOC) {
				
				LetterOfCollab loc = _chart.getLOC(extra.getId());
				LOCDialog.showDialog(this, _milanIO, _session, _chart.getPatient(), loc, null);
				
			} else if (extra.getType() == PAExtra.Type.LOT) {
				
				LetterOfTerm lot = _chart.getLOT(extra.getId());
				LOTDialog.showDialog(this, _milanIO, _session, _chart.getPatient(), lot);
				
			} else if (extra.getType() == PAExtra.Type.PATERM) {
				
				PATermination pat = _chart.getPAT(extra.getId());
				PATermDialog.showDialog(this, _milanIO, _session, _chart.getPatient(), pat);
				
			} else {
				// Types without their own dialog, such as CORRECTION and INR, show only their
				// comment text, titled with the type.
				TextDialog.show(this, extra.getType().toString(), extra.getComment());
			}
		} else {
			MsgDlg.showError(this, "No item selected.", "Error");
		}

	}
	
	private void print() {
		if (!hasExtras()) {
		    return;
		}
		
		int i = _table.getSelectedRow();
		if (i >= 0) {
		    PAExtra extra = _tableModel.getList().get(i);
		    // Only CDC rows can be printed. Any other type, for example LOT, produces "Action not
		    // supported for LOT.".
		    if (extra.getType() == PAExtra.Type.CDC) {
		        PrintPAExtra.print(this, _session, _milanIO, _chart, extra);
		    } else {
		        MsgDlg.showError(this, "Action not supported for " + extra.getType().toString() + ".");
		    }
		} else {
		    MsgDlg.showError(this, "No item selected.", "Error");
		}
		
	}

	boolean hasChanges() {
		// This relies on List.equals, which compares element by element in order. Re-sorting or
		// adding a row therefore counts as a change.
		return _origExtras.equals(_tableModel.getList()) == false;
	}
	
	void revert() {
		// A fresh copy is used so that later edits in the table cannot alter the baseline list.
		List<PAExtra> l = new ArrayList<PAExtra>(_origExtras);
		_tableModel.setList(l);
	}

	void apply() {
		// The baseline list is cleared and refilled in place, so it keeps its identity as the list
		// obtained from the chart.
		_origExtras.clear();
		_origExtras.addAll(_tableModel.getList());
	}

	/**
	 * Attempts to submit the selected CDC, LOT, LOC or PATerm and sets its status to submitted.
	 * For a CDC a comment is also added to the relevant prior authorization (if found).
	 */
	private void submit() {
		if (!hasExtras()) return;
		
		int i = _table.getSelectedRow();
		if (i < 0) {
			MsgDlg.showError(this, "No item selected.", "Error");
			return;
		}		

		// Values are read by column index: 0 is id, 3 is the type name and 5 is the status. This
		// depends on the column order TableObjectModel derives from PAExtra.
		int id = (Integer) _tableModel.getValueAt(i, 0);
		String type = (String) _tableModel.getValueAt(i, 3);
		String status = (String) _tableModel.getValueAt(i, 5);
		
		// determine the method of submitting based on type
		if (type.equals("CDC") && (status.equals("Draft") || status.equals("CDCUW") || status.equals("Hold"))) {
			// generate the summary string
			String message = "Submitted By " + _session.toString() + " On " + 
					DateUtils.formatSQLDateTime(new DateTime()) + "\n";

			// The branch is chosen by type and status. A CDC in Draft, CDCUW or Hold is
			// resubmitted. A LOT, LOC or PATerm in Draft or DMHRejected is submitted. Anything
			// else, such as a LOC already Submitted, gets the "not supported" error.
			List<APSCDC.PAExtraPerformItem> l = new ArrayList<APSCDC.PAExtraPerformItem>(1);
			l.add(new APSCDC.PAExtraPerformItem(id, APSCDC.PAExtraPerformAction.RESUBMIT, message, 
					PAExtra.Type.CDC));
			try {
				// add the comment to the CDC and its prior authorization
				PAExtra extra = _tableModel.getList().get(i);
				PriorAuth pa = extra.getPriorAuth();
				// When the CDC has a prior authorization, a dated "CDC Resubmitted By" line is
				// prepended to that authorization's existing submit comments. This is sent before
				// APSCDC.perform runs, so it goes out regardless of the perform result.
				if (pa != null) {
					String prefix = "CDC Resubmitted By " + _session.toString() + " On " + 
							DateUtils.JODA_LOCALDATE.print(new LocalDate());
					String comment = prefix + "\n" + pa.getSubmitComments();
					PriorAuthTransaction.addComment(_session, pa, comment, _milanIO);
				}
				// do the action
				if (APSCDC.perform(l, this, _milanIO.getComm())) {
					// The status changes locally only when perform returns true. A false result or
					// an exception leaves the row as it was.
					extra.setStatus("Submitted");
					_tableModel.fireTableDataChanged();
				}
			} catch (Exception e) {MsgDlg.showException(this, e);}
			
		} else if ((type.equals("LOT") || type.equals("LOC") || type.equals("PATerm")) && (status.equals("Draft") || status.equals("DMHRejected"))) {
			// generate the summary string
			String message = "Submitted By " + _session.toString() + " on " + 
					DateUtils.formatSQLDateTime(new DateTime()) + "\n";
			
			if (!_tableModel.getList().get(i).getStatus().equals("Draft") && 
					!_tableModel.getList().get(i).getStatus().equals("DMHRejected")) {
				MsgDlg.showError(this, "Cannot submit in current status.");
				return;
			}
			try {
				// add the comment to the LOC/LOT and submit
				PAExtra extra = _tableModel.getList().get(i);
				// The type string ("LOT", "LOC" or "PATerm") tells LOTLOCTransaction which kind of
				// record the id belongs to.
				if (LOTLOCTransaction.submitLOTLOC(_milanIO.getComm(), type, extra.getId(), message)) {
					extra.setStatus("Submitted");
					_tableModel.fireTableDataChanged();
				}
			} catch (Exception e) {MsgDlg.showException(this, e);}
			
		} else {
			MsgDlg.showError(this, "Action not supported for " + type + ".");
		}
	}

	/**
	 * Makes the selected CDC, LOT, LOC or PATerm final.
	 */
	private void makeFinal() {
		if (!hasExtras()) return;
		
		int i = _table.getSelectedRow();
		if (i < 0) {
			MsgDlg.showError(this, "No CDC selected.", "Error");
			return;
		}

		int id = (Integer) _tableModel.getValueAt(i, 0);
		String type = (String) _tableModel.getValueAt(i, 3);
		
		if (type.equals("CDC")) {
			// A Pending CDC can be finalized only by a system session. Any other user receives an
			// error and no request is sent.
			if (_tableModel.getList().get(i).getStatus().equals("Pending") && _session.isSystem() == false) {
				MsgDlg.showError(this, "Cannot finalize Pending CDC.");
				return;
			}
		
			// generate the summary string
			String fin = _session.getUser().getFName() + " " + _session.getUser().getLName();
			// The message names the user's first and last name and today's date, for example
			// "Finalized By A B on <date>" followed by a newline.
			String message = "Finalized By " + fin + " on " + DateUtils.formatSQLDate(new LocalDate()) + "\n";
			
			// do the action
			List<APSCDC.PAExtraPerformItem> l = new ArrayList<APSCDC.PAExtraPerformItem>(1);
			l.add(new APSCDC.PAExtraPerformItem(id, APSCDC.PAExtraPerformAction.MAKEFINAL, message, 
					PAExtra.Type.CDC));
			// attempt to make it so
			try {
				if (APSCDC.perform(l, this, _milanIO.getComm())) {
					// The row at index i is marked "Final" only when the server action reports
					// success.
					_tableModel.getList().get(i).setStatus("Final");
					_tableModel.fireTableDataChanged();
				}
			} catch (Exception e) {MsgDlg.showException(this, e);}
			
		} else if (type.equals("LOT") || type.equals("LOC") || type.equals("PATerm")) {
			// generate the summary string
			String fin = _session.getUser().getFName() + " " + _session.getUser().getLName();
			String message = "Finalized By " + fin + " on " + DateUtils.formatSQLDate(new LocalDate()) + "\n";
			
			// Letters and terminations in Incoming status are refused before any request is made.
			// Every other status, including Final, is passed on to manualFinalize.
			if (_tableModel.getList().get(i).getStatus().equals("Incoming")) {
				MsgDlg.showError(this, "Cannot finalize Incoming LOC.");
				return;
			}
			try {
				// add the comment to the LOC/LOT and do this action
				PAExtra extra = _tableModel.getList().get(i);
				if (LOTLOCTransaction.manualFinalize(_milanIO.getComm(), type, extra.getId(), message)) {
					extra.setStatus("Final");
					_tableModel.fireTableDataChanged();
				}
			} catch (Exception e) {MsgDlg.showException(this, e);}
			
		} else {
			MsgDlg.showError(this, "Action not supported for " + type + ".");
		}
	}
	
	/**
	 * Attempts to hold a CDC by setting its status to Hold and adding a comment to the CDC.
	 */
	private void hold() {
		if (!hasExtras()) return;
		
		int i = _table.getSelectedRow();
		if (i < 0) {
			MsgDlg.showError(this, "No CDC selected.", "Error");
			return;
		}		

		int id = (Integer) _tableModel.getValueAt(i, 0);
		String type = (String) _tableModel.getValueAt(i, 3);
		
		if (type.equals("CDC")) {
			String fin = _session.getUser().getFName() + " " + _session.getUser().getLName();
			String message = "Placed on hold by " + fin + " on " + DateUtils.formatSQLDate(new LocalDate()) + "\n";
			
			List<APSCDC.PAExtraPerformItem> l = new ArrayList<APSCDC.PAExtraPerformItem>(1);
			l.add(new APSCDC.PAExtraPerformItem(id, APSCDC.PAExtraPerformAction.HOLD, message, 
					PAExtra.Type.CDC));
			try {
				// Hold applies only to CDCs, and whatever the row's current status, it sends the
				// HOLD action. The local status becomes "Hold" only on success, which makes the
				// row eligible for resubmission.
				if (APSCDC.perform(l, this, _milanIO.getComm())) {
					_tableModel.getList().get(i).setStatus("Hold");
					_tableModel.fireTableDataChanged();
				}
			} catch (Exception e) {MsgDlg.showException(this, e);}
			
		} else {
			MsgDlg.showError(this, "Action not supported for " + type + ".");
		}
	}
	
	/**
	 * Attempts to add a comment to the selected CDC.
	 */
	private void addComment() {
		if (!hasExtras()) return;
		
		int i = _table.getSelectedRow();
		if (i < 0) {
			MsgDlg.showError(this, "No CDC selected.", "Error");
			return;
		}
		
		String type = (String) _tableModel.getValueAt(i, 3);
		
		if (type.equals("CDC")) {
			// ask for a comment
			String comment = TextDialog.show(this, "New Comment");
			// Cancelling the dialog (null) and submitting an empty string are treated alike: an
			// error is shown and nothing is sent.
			if (comment == null || comment.isEmpty()) {
				MsgDlg.showError(this, "Comment box is empty; nothing has been added.", "Empty comment");
				return;
			}
			int id = (Integer) _tableModel.getValueAt(i, 0);
			String message = "Comment By " + _session.toString() + " On " + 
					DateUtils.formatSQLDate(new LocalDate()) + ": " + comment + "\n";
			
			List<APSCDC.PAExtraPerformItem> l = new ArrayList<APSCDC.PAExtraPerformItem>(1);
			l.add(new APSCDC.PAExtraPerformItem(id, APSCDC.PAExtraPerformAction.ADDCOMMENT, message, 
					PAExtra.Type.CDC));
			try {
				// Adding a comment does not change the row's status or table contents, so the
				// table is not redrawn. Only a confirmation is shown.
				if (APSCDC.perform(l, this, _milanIO.getComm())) {
					MsgDlg.showInfo(this, "Your comment has been added.", "Successful");
				}
			} catch (Exception e) {MsgDlg.showException(this, e);}
			
		} else {
			MsgDlg.showError(this, "Action not supported for " + type + ".");
		}
	}
	
	/**
	 * Displays a list of LOCs associated with this patient.
	 */
	private void showAllLOCs() {
		// The history covers the whole chart, not the selected row, so no selection is required.
		LOCHistoryDialog.show(this, _milanIO, _session, _chart);
	}
	
	/**
	 * Displays an error and returns false if there are no extras.
	 * @return True if _tableModel is not empty.
	 */
	private boolean hasExtras() {
		boolean rVal = false;
		// Every row action calls this first. With an empty table, the user gets one error message
		// and the action stops before the selection is read.
		if (_tableModel.getList().size() == 0) {
			MsgDlg.showError(this, "No extra transactions present on this chart.", "Error");
		} else {
			rVal = true;
		}
		return rVal;
	}
}
