/*
 * Shows a modal editor for one service-location payor set, where a user with admin permission can
 * change its NPI and its effective and expiry dates. The static show method picks the JDialog
 * constructor that fits the parent. Both constructors lead into init to build the controls, and
 * show then blocks on setVisible until the dialog is dismissed. The outcome passes through the
 * static _result holder, which the OK and Cancel actions write and show reads afterwards, so only
 * one of these dialogs should be open at a time.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.ServiceLocationPayorSet;
import dvns.milan.data.Session;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.joda.time.LocalDate;

public class ServiceLocationPayorSetDialog extends JDialog {
	
	//------------------------------------------------------------------------------------------
	// OUT DATA
	//------------------------------------------------------------------------------------------
	class Result {
		
		/**
		 * Starts as the record passed to show, and is replaced by a newly built record on OK or by
		 * null on Cancel.
		 */
		private ServiceLocationPayorSet _slps = null;
		
		public Result () {
			_slps = null;
		}
		
		public Result (ServiceLocationPayorSet s) {
			_slps = s;
		}
		
		public void setResult (ServiceLocationPayorSet s) {
			_slps = s;
		}
		
		public ServiceLocationPayorSet getResult () {
			return _slps;
		}
	}	
	
	//------------------------------------------------------------------------------------------
	// LINKED WITH ACTIONS
	//------------------------------------------------------------------------------------------
	private static Result _result;
	/**
	 * These are static so that the anonymous actions and the static show method share them, and
	 * each init call overwrites both.
	 */
	private static Session _session;	
	
	//------------------------------------------------------------------------------------------
	/// SHOW
	//------------------------------------------------------------------------------------------
	public static ServiceLocationPayorSet show (Component parent,
												Session session,
												ServiceLocationPayorSet slps) {
		
		 new ServiceLocationPayorSetDialog();
		
		ServiceLocationPayorSetDialog dlg;	
		
		// A Dialog or Frame owner is used directly, and null goes through the Frame constructor to
		// give an unowned dialog. Any other JComponent is retried with its top-level window; if
		// the component is not yet in a window that ancestor is null, and the retry lands in the
		// null branch. Any other component raises a RuntimeException.
		if (parent instanceof Dialog)
			dlg = new ServiceLocationPayorSetDialog((Dialog)parent, session, slps);
		else 
			if (parent == null || parent instanceof Frame)
				dlg = new ServiceLocationPayorSetDialog((Frame)parent, session, slps);
			else 
				if (parent instanceof JComponent)
					return show(((JComponent)parent).getTopLevelAncestor(), session, slps);
				else
					throw new RuntimeException ("Invalid parent component");
		
		MilanApp.forceFit(dlg, false);
		// The dialog is modal, so this returns only after an action disposes it or the user closes
		// the window; a plain close leaves _result holding the record passed in, so it comes back
		// unchanged.
		dlg.setVisible(true);
		
		// This is null after Cancel or Close, and the newly built record after a successful OK.
		return _result.getResult();
	}
	
	//------------------------------------------------------------------------------------------
	/// C'TOR
	//------------------------------------------------------------------------------------------
	// default c'tor
	
	private ServiceLocationPayorSetDialog () {
		
	}
	
	// c'tor targeted at a Dialog parent
	
	private ServiceLocationPayorSetDialog (Dialog parent, Session session, ServiceLocationPayorSet slps) {
		
		super (parent, "Edit Service Location", true);
		init(session, slps);
	}
	
	// c'tor targeted at a Frame parent
	
	private ServiceLocationPayorSetDialog (Frame parent, Session session, ServiceLocationPayorSet slps) {
		
		super (parent, "Edit Service Location", true);
		init(session, slps);
	}
	
	//------------------------------------------------------------------------------------------
	/// INIT
	//------------------------------------------------------------------------------------------

	   private void init (Session session, ServiceLocationPayorSet slps) {
		   
			_session = session;					// save session globally for actions, below
			
			// Seeding the holder with the incoming record lets the OK action copy that record's
			// set, client and service location ids into the new one.
			_result = new Result(slps);
			
			// collect the user's service locations, sorted by name
			
			List sl = new ArrayList<>(10);
			sl.addAll(_session.getUserServiceLocations());	
			Collections.sort(sl, new OrderByToStringIgnoreCase());
						
			// define panels
			
			JPanel top 			= new JPanel(new GridBagLayout());
			JPanel bot 			= new JPanel();
			
			// our local controls
			
			JTextField _npi				= UIUtils.createTextField(0);
			DateTimeEditor _effective 	= new DateTimeEditor(true, "Effective");
			DateTimeEditor _expires		= new DateTimeEditor(true, "Expires");

			// construct top panel
			
			JPanel p = new JPanel();
			p.setLayout(new GridBagLayout());

			// The controls form a single row of three label and field pairs in columns 0 to 5;
			// labels have zero horizontal weight and fields 1.0, so resizing widens only the
			// fields.
			top.add(new JLabel("NPI"), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			top.add(_npi, new GBC(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

			top.add(new JLabel("Effective"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			top.add(_effective, new GBC(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

			top.add(new JLabel("Expires"), new GBC(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			top.add(_expires, new GBC(5, 0, 1, 1, 1.000, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

			// initialize screen data
			
			if (slps != null) {
				// This runs only for an existing record; with a null slps the editors keep their
				// initial values.
				_effective.setLocalDate(slps.getEffective());
				_expires.setLocalDate(slps.getExpires());
				_npi.setText(slps.getNPI());
			}
			
			// user permissions apply to who can edit/save records

			boolean canEdit = _session.isOnline() && _session.hasPerm(Session.Perm.ADMIN);
			// Editing needs both an online session and ADMIN permission, otherwise all three
			// fields are read-only.
			_effective.setEnabled(canEdit);
			_expires.setEnabled(canEdit);
			_npi.setEditable(canEdit);

			// OK and cancel buttons

			JButton okButton = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent event) {
					
					/// OK - APPLY ACTION
				
					int _set = _result.getResult().getSet();
					int _client = _result.getResult().getClient();
					int _serviceLocation = _result.getResult().getServiceLocation();
					LocalDate expires = null, effective = null;		
					Object error = null;
				
					// A date editor that cannot parse its input throws; its message becomes the
					// error, and validate is then skipped.
					try {
						expires = _expires.getDate();
						effective = _effective.getDate();
						
					} catch (Exception e) {
						error = e.getMessage();
					}

					ServiceLocationPayorSet slps = new ServiceLocationPayorSet(_serviceLocation, _client, _set, _npi.getText(),
							effective, expires, false);
					
					if (null == error) error = slps.validate();
					// On success the new record is stored and the dialog closes, while any error
					// shows a message box and leaves the dialog open for correction.
					if (null == error) {
						_result.setResult(slps);
						dispose();
					}
					else
						MsgDlg.showError(ServiceLocationPayorSetDialog.this, error);
				}
			});
			okButton.setMnemonic(KeyEvent.VK_S);

			// note: read-only dialogs only require a Close button

			if (canEdit)
				bot.add(okButton);

			// In read-only mode this is the only button and reads Close; in either mode it sets
			// the result to null.
			JButton _cancel = new JButton(new AbstractAction(canEdit ? "Cancel" : "Close") {
				public void actionPerformed(ActionEvent e) {
					_result.setResult(null);
					dispose();
			  }
			});
			_cancel.setMnemonic(KeyEvent.VK_C);

			bot.add(_cancel);
			// Cancel is the default button, so pressing Enter discards the edit rather than saving
			// it.
			getRootPane().setDefaultButton(_cancel);

			Container content = getContentPane();
			content.setLayout(new GridBagLayout());

			// add to the main dialog 
			
			content.add(top, new GBC(0, 0, 1, 1, 1.000, 0.000, GridBagConstraints.WEST, GridBagConstraints.BOTH));
			content.add(bot, new GBC(0, 2, 1, 1, 0.000, 0.000, GridBagConstraints.WEST, GridBagConstraints.BOTH));
	   }
}
