/*
 * Defines the Swing actions that work on a set of services (notes) supplied by a Source:
 * view/edit, sign, print, delete, undelete, approve, flag, reject, unreject and comment.
 * setEnabled runs isEnabled over every ServiceInfo in the source. The base isEnabled checks the
 * session and then looks up the note's current status in the _validStatuses table, which maps each
 * allowed status to the permissions that unlock it. A click goes through actionPerformed to
 * perform. perform changes the current sequence of each service, may record a ServiceEvent through
 * addDetail, and reports each edited service with info.changed. Most ops then call source.changed
 * once for the batch.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.gui.TextDialog;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.ServiceSequence.Flags;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.io.MilanIO;
import dvns.scan.morena.ImageUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.Transaction;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;
import dvns.util.print.PrintableImages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Base for every op. Subclasses that keep the inherited isEnabled must fill _validStatuses in
 * their constructor, because getStatusEntry reads it without a null check.
 */
public abstract class ServiceOp extends AbstractAction {
	//
	// Fields
	//
	protected ValidStatus      _validStatuses[];
	/**
	 * Supplies the services to act on, the session, the IO link and the parent component for
	 * dialogs; every op reads it and none replaces it.
	 */
	protected Source           _source;
	//
	// Constructor
	//
	ServiceOp(Source source) {
		// Package-level shortcut that allows any number of items in the source.
		this(source, false);
	}
	public ServiceOp(Source source, boolean singleSelection) {
		super();
		// Takes the text after the first '$' of the runtime class name, so ServiceOp$Approve gets
		// the label "Approve". This only works for nested classes: a top-level subclass has no
		// '$', and index 1 would be out of range. Subclasses may overwrite the label afterwards.
		putValue(NAME, getClass().getName().split("\\$")[1]);
		_source           = source;
		_singleSelection  = singleSelection;
	}
	//
	// Method toString
	//
	@Override
	public String toString() {
		// Returns the action label, so lists and combo boxes holding ops show that label.
		return (String)getValue(NAME);
	}
	//
	// Method getStatusEntry
	//
	protected ValidStatus getStatusEntry(ServiceSequence.Status status) {
		// Linear scan that compares statuses by identity. It returns null when the status is not
		// in the table, and callers treat null as disabled.
		for (int i = 0; i < _validStatuses.length; i++)
			if (_validStatuses[i]._status == status)
				return _validStatuses[i];
		return null;
	}
	//
	// Method isEnabled
	//
	public boolean isEnabled(Session session, ServiceInfo info) throws Exception {
		// The checks run in a fixed order, from the session through the status table to the VOID
		// flag. The first failure disables the op, and any single listed permission is enough to
		// enable it.
		if (!session.isOnline())           return false;
		if ( session.hasPerm(Perm.NERF))   return false;
		if (!session.hasPerm(Perm.CHARTVIEW)) return false;
		ValidStatus validStatus = getStatusEntry(info.getCurrentStatus());
		if (validStatus == null)  return false;
		if (info.getCurrentFlags().get(Flags.VOID.getId())) return false;
		// An entry with a null permission array disables the op for that status.
		if (validStatus._perms  == null)   return false;
		for (int i = 0; i < validStatus._perms.length; i++)
			if (session.hasPerm(validStatus._perms[i]))    return true;
		return false;
	}
	//
	// Method setEnabled
	//
	public void setEnabled() throws Exception {
		// The op is enabled only if at least one item exists and every item passes isEnabled. For
		// a single-selection op such as View, two items give false on the second pass because
		// count is already 1. An empty source leaves count at 0, so the op is disabled.
		Session  session = _source.getSession();
		int      count = 0;
		for (ServiceInfo info: _source) {
			if (_singleSelection && count > 0 || 
				!isEnabled(session, info)) {
				setEnabled(false);
				return;
			}
			++count;
		}
		setEnabled(count > 0);
	}
	//
	// Method actionPerformed
	//
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Shows any exception from perform in a dialog over the source's parent instead of letting
		// it reach the Swing event thread.
		try {
			perform();
		} catch (Exception e) {
			MsgDlg.showException(_source.getParent(), e);
		}
	}
	public void perform() throws Exception {
		// Fallback for ops that do not override perform; it only reports that the op is not
		// implemented.
		MsgDlg.showError(_source.getParent(), "Not implemented.");
	}
	//
	// Method getOps
	//
	public static ServiceOp[] getOps(Source source) { return getOps(source, false); }
	/**
	 * The order of the array is the order in which callers receive the ops. bulk swaps Approve for
	 * BulkApprove, which sends the whole batch to the server in one request. Sign is included only
	 * when the user's client has note signing.
	 */
	public static ServiceOp[] getOps(Source source, boolean bulk) {
		if (source.getSession().getUser().getClient().hasNoteSign())
			return new ServiceOp[]{
				new View(source),
				new Sign(source),
				new Print(source),
				new Delete(source),
				new Undelete(source),
				bulk ? new BulkApprove(source) : new Approve(source),
				new Flag(source),
				new Reject(source),
				new Unreject(source),
				new Comment(source),
				};
		else
			return new ServiceOp[]{
				new View(source),
				new Print(source),
				new Delete(source),
				new Undelete(source),
				bulk ? new BulkApprove(source) : new Approve(source),
				new Flag(source),
				new Reject(source),
				new Unreject(source),
				new Comment(source),
				};
	}
	//
	// Interface Source
	//
	public interface Source extends Iterable<ServiceInfo> {
		/**
		 * Iterated once or more by each op; BulkApprove relies on two passes giving the same
		 * order.
		 */
		Iterator<ServiceInfo> iterator();
		Session getSession();
		MilanIO getIO() throws Exception;
		Component getParent();

		/**
		 * View treats a null result as nothing to report and passes a non-null result to
		 * info.changed.
		 */
		Service             edit(Service service);
		/**
		 * Print uses the returned report as a Pageable; Sign calls it without keeping the result.
		 */
		dvns.milan.reports.PrintService getPrintService(Service service) throws Exception;
		dvns.milan.reports.PrintService getPrintService(Service service, int seqno) throws Exception;
		/**
		 * Called after a batch has been processed, once the per-item changed calls are done.
		 */
		void                changed();
		/**
		 * Receives the services that passed the permission check, together with the reason text
		 * that was entered.
		 */
		void                delete(List<Service> deleted, String reason);
	}
	//
	// Class ValidStatus
	//
	protected static class ValidStatus {
		/**
		 * The status for which this entry applies.
		 */
		public ServiceSequence.Status  _status;
		/**
		 * The session needs any one of these; a null array disables the op.
		 */
		public Session.Perm[]          _perms;
		public ValidStatus(ServiceSequence.Status status, Session.Perm[] perms) {
			_status    = status;
			_perms     = perms;
		}
		@Override
		public boolean equals(Object ob) {
			// Equal only to the very Status object this entry holds. The argument is cast, so it
			// must be a ServiceSequence.Status.
			return (_status == (ServiceSequence.Status)ob);
		}
	}
	//
	// Only a single selected service allowed
	//
	private boolean _singleSelection;
	//
	// Base class ServiceInfo
	//
	public static abstract class ServiceInfo {
		public ServiceInfo() { }
		/**
		 * Can return null for a service that has not been saved; most ops skip such items with a
		 * message.
		 */
		public abstract Service            getService() throws Exception;
		public abstract VBitSet            getCurrentFlags();
		public abstract int                getNumSequences();
		public abstract ServiceSequence.Status getCurrentStatus();
		/**
		 * Needs getService to return a non-null service.
		 */
		public int getServiceId() throws Exception { return getService().getId(); }
		public abstract void               addDetail(Service si, ServiceEvent detail) throws Exception;
		public abstract void               changed(Service si);
		/**
		 * Sets the status on the current sequence only and reports through changed(service). No
		 * event is recorded here.
		 */
		public void changeStatus(ServiceSequence.Status status) throws Exception {
			Service   service   = getService();
			ServiceSequence  sequence  = service.getCurrent();
			sequence.setStatus(status);
			changed(service);
		}
	}
	//
	// Classe View
	//
	public static class View extends ServiceOp {
		/**
		 * Single selection, so setEnabled turns View off whenever more than one item is present.
		 */
		View(Source source) {
			super(source, true);
			putValue(NAME, "View/Edit");
		}
		@Override
		public boolean isEnabled(Session session, ServiceInfo info) {
			// Needs only CHARTVIEW; the online, NERF and status checks of the base class do not
			// apply.
			return session.hasPerm(Perm.CHARTVIEW);
		}
		@Override
		public void perform() throws Exception {
			// Each item is opened in the editor in turn, and only edited results are reported
			// back.
			for (ServiceInfo info: _source) {
				Service service = info.getService();
				if ((service = _source.edit(service)) != null) info.changed(service);
			}
			_source.changed();
		}
	}
	//
	// Classe Sign
	//
	public static class Sign extends ServiceOp {
		Sign(Source source) {
			super(source);
		}
		@Override
		public boolean isEnabled(Session session, ServiceInfo info) throws Exception {
			// Signing is offered only for DRAFT notes, for an online, non-system session with
			// CHARTVIEW and without NERF.
			return (session.isOnline() &&
					!session.hasPerm(Perm.NERF) &&
					 session.hasPerm(Perm.CHARTVIEW) &&
					!session.isSystem() &&
					 info.getCurrentStatus() == ServiceSequence.Status.DRAFT);
		}
		@Override
		public void perform() throws Exception {
			Session  session  = _source.getSession();
			// Passed to sign, along with the user, the signature and the ids.
			boolean      autoCreate  = session.hasPerm(Perm.NOTEAUTO);
			String      signature = SignDialog.showDialog(_source.getParent(), session.toString());
			
			// A cancelled dialog or an empty signature leaves every note untouched.
			if (signature != null && signature.length() > 0) {
				String errors = "";
				boolean isMine = false;
				boolean hasTherapistSign = false;
				for (ServiceInfo info: _source) {
					
					Service service = info.getService();
					if (service == null) {
						MsgDlg.showError(_source.getParent(), "Please save chart first.");
						continue;
					}
					try {
						ServiceSequence current = service.getCurrent();
						//
						// Check, if report should be drawn
						//
						int   numberImages  = current.getNumberImages();
						// When the current sequence has no scanned images, the source's print
						// service is requested for the note before signing.
						if (numberImages == 0) {
							_source.getPrintService(service);
						}
						
						// Set for every saved note that gets this far, whether or not the user may
						// sign it. After the loop it means that at least one note reached the
						// authorization check.
						hasTherapistSign = true;
						// Only ADMIN, or the note's therapist on the sequence start date, may
						// sign.
						if (session.hasPerm(Perm.ADMIN) ||
							session.hasTherapist(current.getTherapist(), current.getStartDate().toLocalDate())) {
							isMine = true;
							int  serviceId = service.getId();
							int     patientId = service.getChart().getPatient().getId();
							current.sign(session.getUser(), signature, 
										 autoCreate, patientId, serviceId, session.getUserCustomTZ());
							info.changed(service);
						}
					} catch (Exception e) {
						// A failure on one note is collected and the loop goes on with the next.
						e.printStackTrace();
						errors += "\nSign error for note " + service.getId() + ": "+e.getMessage();
					}
				}
				_source.changed();
				if (!errors.equals(""))
					MsgDlg.showError(_source.getParent(), errors);
				// The messages are chosen after the loop. If nothing was signed but some note
				// reached the check, "not authorized" is shown. If every note was unsaved, both
				// flags stay false and errors stays empty, so "Signing failed" follows the
				// per-note messages.
				if (!isMine) {
					if (hasTherapistSign)
						MsgDlg.showError(_source.getParent(), "You are not authorized to sign the selected note(s).");
					else if (errors.equals(""))
						MsgDlg.showError(_source.getParent(), "Signing failed. Have you saved the progress note(s)?");
				}
			}
		}
	}
	//
	// Class Print
	//
	static class Print extends ServiceOp {
		Print(Source source) {
			super(source);
		}
		@Override
		public boolean isEnabled(Session session, ServiceInfo info) throws Exception {
			// Printing needs an online session with CHARTVIEW. A REJECTED note also needs
			// NOTEPRINTREJ and, when the client signs notes, the SIGNED flag.
			boolean isEnabled = session.isOnline() &&
							   session.hasPerm(Perm.CHARTVIEW);
			boolean hasNoteSign = _source.getSession().getUser().getClient().hasNoteSign(); 	

			if (isEnabled &&
				info.getCurrentStatus() == ServiceSequence.Status.REJECTED) {
				if (!session.hasPerm(Perm.NOTEPRINTREJ))
					isEnabled = false;
				if (!info.getCurrentFlags().get(Flags.SIGNED.getId()) && hasNoteSign)
					isEnabled = false;
			}
			return isEnabled;
		}
		@Override
		public void perform() throws Exception {
			Session session = _source.getSession();
			boolean  autoCreate  = session.hasPerm(Perm.NOTEAUTO);
			// Collects the Pageables of all notes when the output goes to PDF; they are written as
			// one file after the loop.
			List section = new ArrayList();
			//
			// Get the print parameters
			//
			try {
				PrintRequestAttributeSet props = new HashPrintRequestAttributeSet();
				// PrintSetup fills props. A Destination entry in it means the output goes to a PDF
				// rather than to the printer.
				PrintService     printer =  PrintSetup.show(_source.getParent(), props);
				boolean          pdf     =  false;
				if (props.containsKey(Destination.class))
					pdf = true;
				
				// With no printer returned, no note is processed.
				if (printer != null) {
					//
					// Print service information
					//
					for (ServiceInfo info: _source) {
						//
						// Get the data for the current sequence
						//
						Service           service   = info.getService();
						if (service == null) {
							MsgDlg.showError(_source.getParent(), "Please save chart first.");
							continue;
						}

						// Index of the last sequence; for example, a note with 3 sequences gives
						// 2.
						int seqno = info.getNumSequences() - 1;
						// Built for every note but added only on the scanned-image path and the
						// direct report-print path. Report pages sent to PDF or to the preview get
						// no PRINTED event.
						ServiceEvent event = new ServiceEvent(
								seqno,
								new DateTime(),
								session,
								ServiceEvent.Type.PRINTED,
								"");
						ServiceSequence sequence = service.getSequences().get(seqno);
						// Only NOTEMOJOLOW holders or the note's therapist may print it; other
						// notes are skipped without a message.
						if (session.hasPerm(Perm.NOTEMOJOLOW) ||
							session.hasTherapist(sequence.getTherapist(), sequence.getStartDate().toLocalDate())) {
							// Scanned images are printed instead of the report
							if (sequence.getNumberImages() > 0) {
								//
								// Scan Pages
								//
								List       allImages   = sequence.getAllImages();
								List       pages       = new ArrayList();
								for (Iterator k = allImages.iterator(); k.hasNext(); )
									pages.add(ImageUtils.obtainBufferedImage((byte[])k.next(), 0));
								PrintableImages images = new PrintableImages(pages);

								// props is shared by all notes, so once ONE_SIDED is added it
								// stays for the later notes too.
								if (images.getNumberOfPages() == 1) {
									props.add(Sides.ONE_SIDED);
								}
								if (!pdf) {
									PrinterJob printJob = PrinterJob.getPrinterJob();
									printJob.defaultPage(images.getPageFormat(0));
									printJob.setPageable(images);
									// A failure to set the printer is shown, and printing is still
									// attempted with the job's default service.
									try {
										printJob.setPrintService(printer);
									} catch (Exception e) { 
										MsgDlg.showException(_source.getParent(), e, "Set printer failed!"); 
									} 
									printJob.print(props);
								}
								else {
									section.add(images);
								}
								// When the client has no note signing, printing marks the current
								// sequence signed, using the autoCreate setting.
								if(!(session.getUser().getClient().hasNoteSign()))
									service.getCurrent().setSigned(autoCreate);
								info.addDetail(service, event);
								info.changed(service);
							}
							else {
								dvns.milan.reports.PrintService report = _source.getPrintService(service, seqno);
								// A report in debug mode is only shown in a preview; it is neither
								// printed nor recorded.
								if (report.getDebug()) {
									PrintPreview.show(null, report);
								}
								else if (!pdf) {
									//
									// Set props: if there is only one page, then print only front side
									//
									if (report.getNumberOfPages() == 1) {
										props.add(Sides.ONE_SIDED);
									}
									//
									// Print report, set signature, and add printed event
									//
									PrinterJob printJob = PrinterJob.getPrinterJob();
									printJob.defaultPage(report.getPageFormat(0));
									printJob.setPageable(report);
									try {
										printJob.setPrintService(printer);
									} catch (Exception e) { 
										MsgDlg.showException(_source.getParent(), e, "Set printer failed!"); 
									} 
									printJob.print(props);
									if(!(session.getUser().getClient().hasNoteSign())) 
										service.getCurrent().setSigned(autoCreate);
									info.addDetail(service, event);
									info.changed(service);
								}
								else {
									section.add(report);
								}
							}
						}
					} // for - services
				} // if - printer
				
				//
				// Save to PDF file
				//
				if (pdf) {
					// Writes every collected Pageable into a single PDF.
					PrintToPDF.pageablesToPDF(_source.getParent(), section);
				}
			} catch (Exception e) {
				MsgDlg.showException(_source.getParent(), e);
			} finally {
				// Refreshes the source even after an error or a cancelled setup.
				_source.changed();
			}
		}
	}
	//
	// Class ChangeStatus
	//
	static class ChangeStatus extends ServiceOp {
		/**
		 * The status that perform sets on each item.
		 */
		ServiceSequence.Status   _toStatus;
		protected ChangeStatus(Source source, ServiceSequence.Status toStatus) {
			super(source);
			_toStatus = toStatus;
		}
		@Override
		public void perform() throws Exception {
			// Needs getService to return a non-null service for every item.
			for (ServiceInfo info: _source) {
				info.changeStatus(_toStatus);
			}
			_source.changed();
		}
	}
	//
	// Class Approve
	//
	public static class Approve extends ChangeStatus {
		Approve(Source source) {
			super(source, ServiceSequence.Status.APPROVED);
			// Notes in DRAFT, SIGNED or REJECTED can be approved with NOTEMOJOLOW; other statuses
			// leave the op disabled.
			_validStatuses = new ValidStatus[]{
				new ValidStatus(
					ServiceSequence.Status.DRAFT,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.SIGNED,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.REJECTED,
					new Perm[] { Perm.NOTEMOJOLOW, }),
			};
		}
		@Override
		public void perform() throws Exception {
			// Unsaved notes are skipped without a message, unlike most other ops.
			for (ServiceInfo info: _source) {
				Service service = info.getService();
				if (service != null) {
					service.getCurrent().setStatus(_toStatus);
					info.changed(service);
				}
			}
			_source.changed();
		}
		@Override
		public boolean isEnabled(Session session, ServiceInfo info) throws Exception {
			// The SIGNED flag is checked before the status table, so an unsigned note is never
			// approvable.
			return ((info.getCurrentFlags().get(Flags.SIGNED.getId())) &&
					super.isEnabled(session, info));
		}
	}
	//
	// Class BulkApprove
	//
	public static class BulkApprove extends Approve {
		BulkApprove(Source source) {
			super(source);
			// Replaces the class-derived label "BulkApprove" so the menu text matches Approve.
			putValue(NAME, "Approve");
		}
		@Override
		public void perform() throws Exception {
			// Sends the batch as pairs of service id and last sequence index, ending with a single
			// 0. For example, ids 15 and 22 with 3 and 1 sequences send 15, 2, 22, 0, 0. A service
			// id of 0 would therefore end the list early.
			HTTPComm       comm   = _source.getIO().getComm();
			Transaction.log("CMH_ApproveServices", 1, "Send");
			DataOutputStream   out   = comm.getOutput("CMH_ApproveServices", 1);
			for (ServiceInfo info: _source) {
				out.writeInt(info.getServiceId());
				out.writeInt(info.getNumSequences() - 1);
			}
			out.writeInt(0);
			// Read the results
			DataInputStream    in    = comm.getInput();
			// Reads the server's return header before the per-service results.
			Transaction.ReturnHeader header = Transaction.processReturnHeader(in, 1);
			boolean      rejected = false;
			// One boolean is read per service, in the order sent, so the source must iterate in
			// the same order on both passes.
			for (ServiceInfo info: _source) {
				boolean approve = in.readBoolean();
				// Applies the server's verdict locally: true gives APPROVED and false gives
				// REJECTED.
				info.changeStatus(approve ?
								  ServiceSequence.Status.APPROVED : 
								  ServiceSequence.Status.REJECTED);
				if (!approve && !rejected) rejected = true;
			}
			// Shows the first header message once if any service was rejected.
			if (rejected)
				MsgDlg.showInfo(_source.getParent(), header.messages[0]);
		}
	}
	//
	// Class Flag
	//
	static class Flag extends ServiceOp {
		Flag(Source source) {
			super(source);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(
					ServiceSequence.Status.REJECTED,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.DRAFT,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.SIGNED,
					new Perm[] { Perm.NOTEMOJOLOW, }),
			};
		}
		@Override
		public void perform() throws Exception {
		
			// Builds one checkbox per flag, indexed by flag id, so every id must lie below
			// LABELS.length. Column k % len and row k / len put all boxes on row 0.
			JPanel panel = new JPanel(new GridBagLayout());
			int                len   = Flags.LABELS.length;
			JCheckBox[]        boxs  = new JCheckBox[len];

			for (Flags flag: Flags.values()) {
				int k = flag.getId();
				boxs[k] = new JCheckBox(flag.toString());
				panel.add(boxs[k], new GBC(k % len, k / len, 1, 1,
										   0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
				// Only FORCE and RCVD can be edited; the other boxes are shown disabled.
				if(flag == Flags.FORCE || flag == Flags.RCVD)
					boxs[k].setEnabled(true);
				else
					boxs[k].setEnabled(false);
			}
			// A cancelled dialog returns null and nothing changes. The boxes start unticked, so
			// confirming clears any FORCE or RCVD flag that is not ticked.
			if ((panel =  (JPanel)JComponentDialog.show("Select Flags", "Please select flags to check or uncheck:", panel)) == null) return;

			for (ServiceInfo info: _source) {
				Service service = info.getService();
				if (service == null) {
					MsgDlg.showError(_source.getParent(), "Please save chart first.");
					continue;
				}
				ServiceSequence    current   = service.getCurrent();
				ServiceSequence.Status status    = current.getStatus();
				
				// A REJECTED note gets its status back from its flags before they are updated
				// below. RCVD wins over SIGNED, and SIGNED wins over DRAFT, so SIGNED plus RCVD
				// gives APPROVED.
				if (current.getStatus() == ServiceSequence.Status.REJECTED) {
					status = ServiceSequence.Status.DRAFT;
					if (current.getFlags().get(Flags.SIGNED.getId()))
						status = ServiceSequence.Status.SIGNED;
					if (current.getFlags().get(Flags.RCVD.getId()))
						status = ServiceSequence.Status.APPROVED;
				}
				current.setStatus(status);
				current.getFlags().set(Flags.FORCE.getId(), boxs[Flags.FORCE.getId()].isSelected());
				current.getFlags().set(Flags.RCVD.getId(), boxs[Flags.RCVD.getId()].isSelected());
				info.changed(service);
			}
			_source.changed();
		}
	}
	//
	// Class Reject
	//
	static class Reject extends ChangeStatus {
		/**
		 * FINAL notes need NOTEMOJOHIGH to be rejected; the other listed statuses need
		 * NOTEMOJOLOW.
		 */
		Reject(Source source) {
			super(source, ServiceSequence.Status.REJECTED);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(
					ServiceSequence.Status.DRAFT,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.SIGNED,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.APPROVED,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.FINAL,
					new Perm[] { Perm.NOTEMOJOHIGH, }),
			};
		}
		@Override
		public void perform() throws Exception {
			// A cancelled dialog returns null and leaves every note untouched.
			String    text = TextDialog.show(_source.getParent(), "Rejection Reason");
			if (text == null) return;
			for (ServiceInfo info: _source) {
				Service    service = info.getService();
				if (service == null) {
					MsgDlg.showError(_source.getParent(), "Please save chart first.");
					continue;
				}
				// The REJECTED event is attached to the last sequence, which holds the entered
				// reason.
				int numSequences = service.getSequences().size();
				ServiceEvent event = new ServiceEvent(numSequences - 1, new DateTime(), _source.getSession(), ServiceEvent.Type.REJECTED, text);
				service.getCurrent().setStatus(_toStatus);
				info.addDetail(service, event);
				info.changed(service);
			}
			_source.changed();
		}
	}
	//
	// Class Unreject
	//
	static class Unreject extends ServiceOp {
		Unreject(Source source) {
			super(source);
		}
		@Override
		public boolean isEnabled(Session session, ServiceInfo info) throws Exception {
			// A REJECTED note can be unrejected either with NOTEMOJOLOW or, without it, only while
			// it is not signed.
			if (!session.isOnline()) return false;
			if ( session.hasPerm(Perm.NERF)) return false;
			if (!session.hasPerm(Perm.CHARTVIEW)) return false;
			return (info.getCurrentStatus().equals(ServiceSequence.Status.REJECTED) &&
					(session.hasPerm(Perm.NOTEMOJOLOW) ||
					 !info.getCurrentFlags().get(Flags.SIGNED.getId())));
		}
		@Override
		public void perform() throws Exception {
			Session session = _source.getSession();

			for (ServiceInfo info: _source) {
				Service service = info.getService();
				if (service != null) {
					ServiceSequence sequence = service.getCurrent();
					//
					// Restore the status from the flags
					//
					if (session.hasPerm(Perm.NOTEMOJOLOW) ||
						_source.getSession().hasTherapist(sequence.getTherapist(), 
														  sequence.getStartDate().toLocalDate())) {
						// Same rule as in Flag: RCVD gives APPROVED, SIGNED gives SIGNED, and
						// otherwise DRAFT. Notes failing the permission check are skipped without
						// a message.
						ServiceSequence.Status status =
							ServiceSequence.Status.DRAFT;
						if (sequence.getFlags().get(Flags.SIGNED.getId()))
							status = ServiceSequence.Status.SIGNED;
						if (sequence.getFlags().get(Flags.RCVD.getId()))
							status = ServiceSequence.Status.APPROVED;
						sequence.setStatus(status);
						info.changed(service);
					}
				}
			}
			_source.changed();
		}
	}
	//
	// Class Comment
	//
	static class Comment extends ServiceOp {
		Comment(Source source) {
			super(source);
		}
		@Override
		public boolean isEnabled(Session session, ServiceInfo info) throws Exception {
			// Comments are allowed on any note that is not DELETED, for an online session with
			// CHARTVIEW and without NERF.
			if (info.getCurrentStatus() == ServiceSequence.Status.DELETED ||
				!session.isOnline() ||
				 session.hasPerm(Perm.NERF) ||
				!session.hasPerm(Perm.CHARTVIEW)) return false;
			return true;
		}
		@Override
		public void perform() throws Exception {
			String text = TextDialog.show(_source.getParent(), "New Comment");
			if (text == null) return;
			for (ServiceInfo info: _source) {
				Service  service = info.getService();
				if (service == null) {
					MsgDlg.showError(_source.getParent(), "Please save chart first.");
					continue;
				}
				// The comment is attached to the last sequence of each saved note.
				int      seqno   = service.getSequences().size() - 1;
				info.addDetail(
					service,
					new ServiceEvent(
						seqno,
						new DateTime(),
						_source.getSession(),
						ServiceEvent.Type.COMMENT,
						text));
			}
		}
	}
	//
	// Class Delete
	//
	static class Delete extends ServiceOp {
		Delete(Source source) {
			super(source);
			// APPROVED and FINAL notes need NOTEMOJOWO; earlier statuses need NOTEMOJOLOW.
			_validStatuses = new ValidStatus[]{
				new ValidStatus(
					ServiceSequence.Status.REJECTED,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.DRAFT,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.SIGNED,
					new Perm[] { Perm.NOTEMOJOLOW, }),
				new ValidStatus(
					ServiceSequence.Status.APPROVED,
					new Perm[] { Perm.NOTEMOJOWO, }),
				new ValidStatus(
					ServiceSequence.Status.FINAL,
					new Perm[] { Perm.NOTEMOJOWO, }),
			};
		}
		@Override
		public boolean isEnabled(Session session, ServiceInfo info) throws Exception {
			// If the status table refuses, a note can still be deleted when it is DRAFT or
			// REJECTED and carries none of the VOID, RCVD or SIGNED flags.
			if (super.isEnabled(session, info)) return true;
			if (!session.isOnline()) return false;
			if ( session.hasPerm(Perm.NERF)) return false;
			if (!session.hasPerm(Perm.CHARTVIEW)) return false;

			VBitSet             flags = info.getCurrentFlags();
			ServiceSequence.Status status = info.getCurrentStatus();
									   
			if (flags.get(Flags.VOID.getId())) return false;
			if (flags.get(Flags.RCVD.getId())) return false;
			if (flags.get(Flags.SIGNED.getId())) return false;
	
			if (status == ServiceSequence.Status.DRAFT ||
				status == ServiceSequence.Status.REJECTED) return true;
	
			return false;
		}
		@Override
		public void perform() throws Exception {
			Session session = _source.getSession();
			String text = TextDialog.show(_source.getParent(), "Deletion Reason");
			
			if (text == null) return;
			List     deleted  = new ArrayList();
			for (ServiceInfo info: _source) {
				Service  service  = info.getService();
				if (service == null) {
					MsgDlg.showError(_source.getParent(), "Please save chart first.");
					continue;
				}
				ServiceSequence   sequence = service.getCurrent();
				// Only NOTEMOJOLOW holders or the note's therapist may delete a note; the others
				// are left out of the list.
				if (session.hasPerm(Perm.NOTEMOJOLOW) ||
					_source.getSession().hasTherapist(sequence.getTherapist(), 
													  sequence.getStartDate().toLocalDate())) {
					deleted.add(service);
				}
			}
			// Called even when the list is empty.
			_source.delete(deleted, text);
			// Second pass over the source that reports, through info.changed, each note that
			// passes the same permission check.
			for (ServiceInfo info: _source) {
				Service   service = info.getService();
				if (service == null) continue;
				ServiceSequence  sequence = service.getCurrent();
				if (session.hasPerm(Perm.NOTEMOJOLOW) ||
					_source.getSession().hasTherapist(sequence.getTherapist(), 
													  sequence.getStartDate().toLocalDate())) {
					int      seqno   = service.getSequences().size() - 1;
					ServiceEvent event = new ServiceEvent(
						seqno,
						new DateTime(),
						_source.getSession(),
						ServiceEvent.Type.DELETED,
						text);
					info.changed(service);
				}
			}
		}
	}
	
	//
	// Class Undelete
	//
	static class Undelete extends ServiceOp {
		Undelete(Source source) {
			super(source);
		}
		@Override
		public boolean isEnabled(Session session, ServiceInfo info) throws Exception {
			if (!session.isOnline()) return false;
			if ( session.hasPerm(Perm.NERF)) return false;
			if (!session.hasPerm(Perm.CHARTVIEW)) return false;
			
			ServiceSequence.Status status     = info.getCurrentStatus();
			boolean      isVoided   = info.getCurrentFlags().get(Flags.VOID.getId());
			
			switch (status) {
				case APPROVED:
					return (isVoided &&
							!session.hasPerm(Perm.NERF) &&
							session.hasPerm(Perm.NOTEMOJOWO));
				case DELETED:
					return (!session.hasPerm(Perm.NERF) &&
							(session.hasPerm(Perm.NOTEMOJOWO) ||
							 (session.hasPerm(Perm.NOTEEDIT) &&
							!isVoided)));
				default:
					return false;
			}
		}
		@Override
		public void perform() throws Exception {
			Session session = _source.getSession();
			for (ServiceInfo info: _source) {
				Service service = info.getService();
				if (service == null) continue;

				ServiceSequence sequence = service.getCurrent();
				// Unsaved notes, and notes the user may not handle, are skipped without a message.
				if (session.hasPerm(Perm.NOTEMOJOLOW) ||
					_source.getSession().hasTherapist(sequence.getTherapist(), 
													  new LocalDate(sequence.getStartDate()))) {
					// Clears VOID and resets the note to DRAFT whatever its earlier status, then
					// records an UNDELETE event with empty text.
					sequence.getFlags().set(Flags.VOID.getId(), false);
					sequence.setStatus(ServiceSequence.Status.DRAFT);
			
					int  seqno = service.getSequences().size() - 1;
					info.addDetail( service, 
						      new ServiceEvent(
									seqno,
									new DateTime(),
									_source.getSession(),
									ServiceEvent.Type.UNDELETE,
									""));
					info.changed(service);
				}
			}
			_source.changed();
		}
	}
}
