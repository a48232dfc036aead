/*
 * Shows a modal dialog with one CDC's details, all read-only except the transaction date. The
 * static show method picks a constructor by the parent's type, blocks until the dialog closes, and
 * returns the CDC's transaction date. Pressing Close runs readScreen, which checks and stores a
 * changed date. For transaction types 21 and 27 it also moves the linked prior authorization's
 * effective date to match, records the change in its comments and sends it to the server.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.APSCDC;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class APSCDCDialog extends JDialog {

	protected boolean				_isEditable;
	protected APSCDC				_CDC;
	/**
	 * The only component whose value readScreen reads back.
	 */
	protected DateTimeEditor 		_transDateEditor;
	protected MilanIO 				_mio;
	protected Session 				_session;
	
	/**
	 * Modal, so setVisible blocks until the dialog is disposed; the returned date reflects any
	 * change readScreen stored.
	 */
	public static DateTime show(Component parent, Session session, boolean isEditable, APSCDC thisCDC, MilanIO mio)
	{
		APSCDCDialog dlg;
		if (parent instanceof Dialog)
		{
			dlg = new APSCDCDialog((Dialog)parent,session, thisCDC, mio, isEditable);
		} else if (parent == null || parent instanceof Frame) {
			dlg = new APSCDCDialog((Frame)parent,session, thisCDC, mio, isEditable);
		} else if (parent instanceof JComponent) {
			// Retries with the top-level window; a component not yet in a window yields null,
			// which then takes the Frame branch.
			return APSCDCDialog.show(((JComponent)parent).getTopLevelAncestor(), session, isEditable, thisCDC, mio);
		} else {
			throw new RuntimeException("Invalid parent component");
		}
		
		dlg.pack();
		UIUtils.center(dlg);
		dlg.setVisible(true);
		return thisCDC.getTransDate();
	}

	private APSCDCDialog(Dialog parent, Session session, APSCDC thisCDC, MilanIO mio, boolean isEditable)
	{
		super(parent,"CDC #" + thisCDC.getId() +" Details", true /* is modal*/);
		init(session, thisCDC, mio, isEditable);
	}
	
	private APSCDCDialog(Frame parent, Session session, APSCDC thisCDC, MilanIO mio, boolean isEditable)
	{
		super(parent,"CDC #" + thisCDC.getId() +" Details", true /* is modal*/);
		init(session, thisCDC, mio, isEditable);
	}
	
	private void init(Session session, APSCDC thisCDC, MilanIO mio, boolean isEditable)
	{
		_isEditable = isEditable;
		_session = session;
		_CDC = thisCDC;
		_mio = mio;
		
		_transDateEditor = new DateTimeEditor(thisCDC.getTransDate(),null,null,true,true,true,session.isDifferentTimeZone(),"Date",thisCDC.getTransDateTZ(),session.getFacZones());

		JTextField client = new JTextField(thisCDC.getPatient().getName());
		JTextField transType = new JTextField(thisCDC.getTransType() + "");
		JTextField nppes = new JTextField(thisCDC.getFacility() + "");
		JTextField status = new JTextField(thisCDC.getStatus() + "");
		JTextField payor = new JTextField(thisCDC.getPayor() + "");		
		JTextArea comments = UIUtils.createTextArea(thisCDC.getCDCComments(), 8, 25);
		JScrollPane commentSP = new JScrollPane(comments);
		commentSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);		

		client.setEditable(false);
		transType.setEditable(false);
		nppes.setEditable(false);
		// Date editing needs an editable dialog, ADMIN without NERF, and a status exactly equal to
		// Draft, Hold or CDCUW (case-sensitive).
		_transDateEditor.setEnabled((_isEditable && session.hasPerm(Session.Perm.ADMIN) && !session.hasPerm(Session.Perm.NERF)) && 
				(_CDC.getStatus().equals("Draft") || _CDC.getStatus().equals("Hold") || _CDC.getStatus().equals("CDCUW")));
		
		status.setEditable(false);
		payor.setEditable(false);
		comments.setEditable(false);

		Container cont = getContentPane();
		cont.setLayout(new GridBagLayout());

		JPanel contentPanel = new JPanel(new GridBagLayout());
		JPanel buttonPanel = new JPanel(new GridBagLayout());

		// Disposes only when readScreen succeeds, so a rejected future date leaves the dialog open
		// for correction; an exception is printed and also keeps it open.
		JButton closeBtn = new JButton(new AbstractAction("Close") { 
			public void actionPerformed(ActionEvent whatHappened) { 
				boolean success = false;
				try {
					success = readScreen();
				} catch (Exception oops) {
					oops.printStackTrace();
				}
				if (success)
				{
					dispose();
				}
			} 
		});
			
		buttonPanel.add(closeBtn, 		new GBC(0,0,2,1, 1,1, GBC.CENTER, GBC.NONE));
		
		contentPanel.add(new JLabel("Status"), 				new GBC(0,0,1,1, 0,0, GBC.WEST, GBC.NONE));
		contentPanel.add(status, 							new GBC(1,0,1,1, 1,0, GBC.WEST, GBC.HORIZONTAL));
		contentPanel.add(new JLabel("Facility"), 				new GBC(2,0,1,1, 0,0, GBC.WEST, GBC.NONE));
		contentPanel.add(nppes, 							new GBC(3,0,1,1, 1,0, GBC.WEST, GBC.HORIZONTAL));
		
		contentPanel.add(new JLabel("Patient"), 			new GBC(0,1,1,1, 0,0, GBC.WEST, GBC.NONE));
		contentPanel.add(client, 							new GBC(1,1,1,1, 1,0, GBC.WEST, GBC.HORIZONTAL));
		contentPanel.add(new JLabel("Transaction Type"), new GBC(2,1,1,1, 0,0, GBC.WEST, GBC.NONE));
		contentPanel.add(transType, 						new GBC(3,1,1,1, 1,0, GBC.WEST, GBC.HORIZONTAL));
		
		contentPanel.add(new JLabel("Transaction Date"), new GBC(0,2,1,1, 0,0, GBC.WEST, GBC.NONE));
		contentPanel.add(_transDateEditor, 						new GBC(1,2,1,1, 1,0, GBC.WEST, GBC.HORIZONTAL));
		contentPanel.add(new JLabel("Payor"), 	 	   new GBC(2,2,1,1, 0,0, GBC.WEST, GBC.NONE));
		contentPanel.add(payor, 	 	   new GBC(3,2,1,1, 0,0, GBC.WEST, GBC.HORIZONTAL));
			
		contentPanel.add(new JLabel("Comments"), 			new GBC(0,3,1,1, 0,0, GBC.WEST, GBC.NONE));
		// Spans three columns so the comment area reaches under the right-hand fields.
		contentPanel.add(commentSP, 						new GBC(1,3,3,5, 1,0, GBC.WEST, GBC.HORIZONTAL));

		cont.add(contentPanel, new GBC(0,0,1,1,1,1,GBC.WEST, GBC.BOTH));		
		cont.add(buttonPanel, new GBC(0,5,1,1,0,0,GBC.CENTER,GBC.BOTH));
	}
	
	/**
	 * Returns true when nothing changed or the change was saved; false for a future date or any
	 * exception.
	 */
	private boolean readScreen() throws Exception {
		boolean success = true;
		
		try {
			DateTime dt = _transDateEditor.getDateTime();
			CustomTimeZone ctz = _transDateEditor.getEditorTimeZone();
			// Date and zone are compared separately, so changing only the zone also counts as an
			// edit.
			if(!dt.equals(_CDC.getTransDate())  		|| 
				!ctz.equals(_CDC.getTransDateTZ())){
				if(dt.isAfter(new DateTime())){
					MsgDlg.showError(this,"CDC date cannot be in the future.");
								success = false;
				}
				else{
					// Only a warning: e.g. a date 120 days back still saves, while 30 days back
					// shows nothing.
					if(dt.isBefore(new DateTime().minusDays(90)))
						MsgDlg.showWarning(this, "NOTE: CDC date is more than 90 days in the past (a typical CDC is only 90 days long).");
					
					// Stored before the prior-auth step, so a failure in that step leaves the new
					// date on the CDC even though false is returned.
					_CDC.setTransDate(dt, ctz);
					
					if ((_CDC.getTransType() == 21) || (_CDC.getTransType() == 27)) {
						if (_CDC.getPriorAuth() != null) {													
							// Keeps the old effective date only for the audit line below.
							DateTime tmpEffective = _CDC.getPriorAuth().getEffective();
							
							_CDC.getPriorAuth().setEffective(dt);
							_CDC.getPriorAuth().setEffectiveTZ(ctz);
							
							StringBuffer sb = new StringBuffer();
							
							// Puts a line such as "Effective date changed from <old> to <new> on
							// <today> by <session>" above the existing submit comments, so the
							// newest entry comes first.
							sb.append("Effective date changed from " + DateUtils.formatJodaDateTime(tmpEffective) +
									" to " + DateUtils.formatJodaDateTime(dt) +
									" on " + DateUtils.JODA_LOCALDATE.print(new LocalDate()) +
									" by " + _session.toString() +
									"\n" + _CDC.getPriorAuth().getSubmitComments());								
							
							_CDC.getPriorAuth().setSubmitComments(sb.toString());

							// update Milan server
							_CDC.getPriorAuth().send(_session, _CDC.getPatient().getId(), _mio.getComm());

							sb = new StringBuffer();
							sb.append("Treatment plan #" + _CDC.getPriorAuth().getId() + "'s Effective changed to match\n" +
								"CDC TransDate (save and refresh chart to see changes).");							
							MsgDlg.showInfo(this,sb.toString());									
						}
					}					
				}
			}
		} catch (Exception e) {
			MsgDlg.showError(this,"Error saving chart data.");
			e.printStackTrace();
			success = false;
		}	
		return success;
	}
}
