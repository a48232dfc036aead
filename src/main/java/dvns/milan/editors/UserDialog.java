/*
 * Runs a dialog that edits one user's profile together with three lists of access rows
 * (facilities, therapists and other roles), then sends the results to the server and updates the
 * session's cached lists. showDialog stacks one panel per concern and wires an OK action that
 * calls every panel's validateData before any save, then calls save in a fixed order with the same
 * freshly built User. The three table panels follow one pattern: load the user's rows from a
 * session list, edit them through a column model, then send them and replace that user's entries
 * in the same session list. Editing rights come from hasMojo and from the ADMIN and NERF
 * permissions, checked again in each panel. The static _io is set on every showDialog call and is
 * read later by listeners and by UserInfo.save.
 */
package dvns.milan.editors;

import dvns.gui.JComponentDialog;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableDateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.ACL;
import dvns.milan.data.Address;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

import org.joda.time.LocalDate;

/**
 * Only the static entry point showDialog and its nested panels are used; the JDialog that is shown
 * comes from UIUtils.createDialog, not from this class.
 */
public class UserDialog extends JDialog{

	/**
	 * Overwritten by each showDialog call and read afterwards by the tablet checkbox listener and
	 * UserInfo.save, so these always use the most recently opened dialog's connection.
	 */
	private static MilanIO _io;

	/**
	 * Returns once setVisible(true) returns, with a User rebuilt from whatever the form fields
	 * hold at that point, whether the dialog closed through OK, Cancel or the window frame; null
	 * is returned only when building that User throws. A null user means a new account: the title
	 * says so and the three tables start empty.
	 */
	public static User showDialog(final Frame frame,final User user,final Session session, final MilanIO io) throws Exception{

		_io = io;
		final HTTPComm comm = _io.getComm();

		final JDialog d = 
			UIUtils.createDialog(
					frame,
					(user == null) ? "Edit User: New User" : "Edit User: " + user.toString(),
							true);

		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// All four panels are built from the same user and session before layout; the table panels
		// read their rows from the session's cached lists at this point, so later cache changes do
		// not show in an open dialog.
		final UserInfo _userInfo       = new UserInfo(user, session);
		final UserFacilityInfo  _userFacilityInfo  = new UserFacilityInfo(user,  session,comm);
		final UserTherapistInfo _userTherapistInfo = new UserTherapistInfo(user, session,comm);
		final UserRoleInfo _userRoleInfo = new UserRoleInfo(user, session,comm);

		final Container contentPane = d.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.add(_userInfo,        new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH));
		contentPane.add(_userFacilityInfo,  new GBC(0, 1, 1, 1, 1.0, 1.0, GBC.NORTH, GBC.BOTH));
		contentPane.add(_userTherapistInfo, new GBC(0, 2, 1, 1, 1.0, 1.0, GBC.NORTH, GBC.BOTH));
		contentPane.add(_userRoleInfo,      new GBC(0, 3, 1, 1, 1.0, 1.0, GBC.NORTH, GBC.BOTH));

		final JPanel p = new JPanel();
		// Without mojo there is no OK button, so nothing in the dialog can be sent; only Close is
		// shown.
		final boolean mojo = hasMojo(session,user);
		if (mojo){
			final JButton ok = new JButton(
					new AbstractAction("OK"){
						public void actionPerformed(ActionEvent e){
							try{
								// Every panel is validated before any panel saves, so a single bad
								// row in any table stops all network writes.
								_userInfo.validateData(session);
								_userFacilityInfo.validateData(session);
								_userTherapistInfo.validateData(session);
								_userRoleInfo.validateData(session);
							} catch (Exception ex) {
								ex.printStackTrace();
								MsgDlg.showException(d, ex);
								return;
							}

							try{
								// dup is a new User built from the current fields; for a new
								// account its id is 0. The same object is passed to all four save
								// calls, and the table panels stamp dup's id onto their rows after
								// UserInfo.save has run.
								final User dup = _userInfo.getUser(session);
								_userInfo.save(dup,session,comm);
								_userFacilityInfo.save(dup,session,comm);
								_userTherapistInfo.save(dup,session,comm);
								_userRoleInfo.save(dup,session,comm);
								// The notice is shown only when an existing account edits itself
								// and the selected Theme differs by reference from the stored one.
								if (user!=null && 
										user.getId() == session.getUser().getId() && 
										user.getTheme() != dup.getTheme())
									MsgDlg.showInfo(d,"Log in again for new theme to take effect.");
								// The dialog closes only after every save returns. If a later save
								// throws, the earlier sends have already gone out and the dialog
								// stays open with the error shown.
								d.dispose();
							} catch (Exception ex) {
								ex.printStackTrace();
								MsgDlg.showException(d, ex);
							}
						}
					});
			ok.setMnemonic(KeyEvent.VK_O);
			p.add(ok);
		}

		// Login, access and main role also need ADMIN without NERF; every other field needs only
		// the hasMojo result.
		_userInfo.setEditable(mojo,session.hasPerm(Session.Perm.ADMIN) && !session.hasPerm(Session.Perm.NERF));

		// The label reflects whether an OK button exists; either way this just disposes the dialog
		// without sending anything.
		final JButton cancel = new JButton(new AbstractAction((mojo) ? "Cancel" : "Close"){
			public void actionPerformed(ActionEvent e){ d.dispose();}
		});
		cancel.setMnemonic(KeyEvent.VK_C);
		p.add(cancel);

		// Row 100 puts the button strip below the four panels in rows 0 to 3, whatever gaps lie
		// between.
		contentPane.add(p, new GBC(0, 100, 1, 1, 1.0, 0.0, GBC.CENTER, GBC.BOTH));

		// Sizing happens before setVisible so that the dialog opens already fitted.
		MilanApp.forceFit(d,false);
		d.setVisible(true);

		// This reads the fields of the panel after the dialog has closed, so pending edits are
		// returned even when nothing was saved.
		try{
			return _userInfo.getUser(session);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True when the session has ADMIN and lacks NERF, or when the edited user has the session
	 * user's id. For example, a non-admin opening their own account gets true, while a non-admin
	 * creating a new user (null) gets false.
	 */
	private static boolean hasMojo(Session session, User user) {
		boolean mojo = (session.hasPerm(Session.Perm.NERF) == false) &&
				(session.hasPerm(Session.Perm.ADMIN) == true);
		if (!mojo && user != null && user.getId() == session.getUser().getId())
			mojo = true;
		return mojo;
	}

	/**
	 * Holds the profile fields plus pending password changes that live only in this panel until
	 * save runs; getUser turns the widgets into a User on each call.
	 */
	private static class UserInfo extends JPanel{
		/**
		 * Null while creating an account. save replaces it with the sent copy, so a second getUser
		 * keeps that copy's id.
		 */
		User _user;
		/**
		 * Empty means no password change. validateData requires it for a new account, and getUser
		 * always passes it into the built User.
		 */
		String _newPass = "";
		/**
		 * Pending tablet password, set by the Tablet Password button and sent and then cleared by
		 * save.
		 */
		String _tabPass = "";
		/**
		 * Forced-expiry flag: loaded by setUser from badPassword, set by the Force Password and
		 * New Password buttons, and passed into every built User.
		 */
		boolean _badPass = false;
		List<State> _states = new ArrayList<State>();


		JScrollPane _comSP;
		JTextField _fName = UIUtils.createTextField(10);
		JTextField _mName = UIUtils.createTextField(10);
		JTextField _lName = UIUtils.createTextField(10);
		JTextField _phone = UIUtils.createTextField(10);
		JTextField _email = UIUtils.createTextField(10);
		JTextField _login = UIUtils.createTextField(10);
		JTextField _addr1 = UIUtils.createTextField(10);
		JTextField _addr2 = UIUtils.createTextField(10);
		/**
		 * Offers the known city names from Address.getCities; setUser and getUser treat it as free
		 * text through setText and getText.
		 */
		final LinkBox _city = new LinkBox<>(Address.getCities(), true);
		JTextField _zip = UIUtils.createTextField(10);
		DateTimeEditor _effective = new DateTimeEditor(true,"Effective");
		DateTimeEditor _expires = new DateTimeEditor(true,"Expires");
		JCheckBox _3Day = new JCheckBox("3-day Auto Reject?",false);
		JCheckBox _tprFlag = new JCheckBox("Receive TPR Email?",false);
		JCheckBox _tabletEnabled = new JCheckBox("Tablet Enabled?",false);
		JComboBox _state;
		JComboBox _mainRole;
		JComboBox _access;
		JComboBox _lookAndFeel;
		JTextArea _comments;

		public UserInfo(final User user, final Session session){

			super(new GridBagLayout());

			// the listeners below keep the user this panel was opened with
			final User _user = user;

			// Three rows of word-wrapped text inside a vertical-only scroll pane, so long comments
			// never widen the form.
			_comments = UIUtils.createTextArea(3,20);
			_comments.setLineWrap(true);
			_comments.setWrapStyleWord(true);
			_comSP = new JScrollPane(_comments,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
					);

			// Index 37 needs at least 38 states from the session, or JComboBox.setSelectedIndex
			// throws IllegalArgumentException; setUser later selects the same index again.
			_states.addAll(session.getStates());
			_state = new JComboBox(_states.toArray());
			_state.setSelectedIndex(37);

			// Values with id 0 are left out of the choices and the rest are sorted
			// case-insensitively by toString, so the fixed indexes used in setUser refer to this
			// sorted order.
			final ArrayList l = new ArrayList();
			for( final User.MainRole mr: User.MainRole.values()) {
				if( mr.getId() != 0){
					l.add(mr);
				}
			}
			Collections.sort(l,new OrderByToStringIgnoreCase());
			_mainRole = new JComboBox(l.toArray());

			// Built the same way as the main role list: id 0 is excluded and the rest are sorted
			// by toString, ignoring case.
			final ArrayList ll = new ArrayList();
			for( final User.Access acc: User.Access.values()) {
				if( acc.getId() != 0){
					ll.add(acc);
				}
			}
			Collections.sort(ll,new OrderByToStringIgnoreCase());
			_access = new JComboBox(ll.toArray());

			// Theme choices follow the same rule; setUser selects index 0, the first theme in
			// sorted order, for a new account.
			final ArrayList lll = new ArrayList();
			for( final User.Theme t: User.Theme.values()) {
				if( t.getId() != 0){
					lll.add(t);
				}
			}
			Collections.sort(lll,new OrderByToStringIgnoreCase());
			_lookAndFeel = new JComboBox(lll.toArray());

			this.setBorder(new TitledBorder("User"));
			// Columns 0 to 5 hold label and field pairs, and column 6, two cells wide, holds the
			// checkboxes and the password buttons added below.
			this.add(new JLabel("First Name"),  new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_fName,             new GBC(1, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Middle Name"), new GBC(2, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_mName,             new GBC(3, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Last Name"),   new GBC(4, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_lName,             new GBC(5, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

			this.add(new JLabel("User Name"),  new GBC(0, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_login,             new GBC(1, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Phone"),   new GBC(2, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_phone,             new GBC(3, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Address1"),    new GBC(4, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_addr1,             new GBC(5, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

			this.add(new JLabel("Email"),       new GBC(0, 2, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_email,             new GBC(1, 2, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Main Role"),   new GBC(2, 2, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_mainRole,	         new GBC(3, 2, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Address2"),    new GBC(4, 2, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_addr2,             new GBC(5, 2, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(_3Day,             new GBC(6, 2, 2, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));

			this.add(new JLabel("City"),        new GBC(0, 3, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_city,              new GBC(1, 3, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("State"),       new GBC(2, 3, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_state,             new GBC(3, 3, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Zip"),         new GBC(4, 3, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_zip,               new GBC(5, 3, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(_tprFlag,           new GBC(6, 3, 2 , 1, 1.0, 1.0, GBC.WEST, GBC.NONE));

			this.add(new JLabel("Effective"),   new GBC(0, 4, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_effective,         new GBC(1, 4, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Expires"),     new GBC(2, 4, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_expires,           new GBC(3, 4, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(new JLabel("Access"),         new GBC(4, 4, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_access,	         new GBC(5, 4, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			this.add(_tabletEnabled,         new GBC(6, 4, 2, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));

			this.add(new JLabel("Theme"),        new GBC(0, 5, 2, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_lookAndFeel,	         new GBC(1, 5, 2, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));

			this.add(new JLabel("Comments"),   new GBC(0, 6, 1, 1, 1.0, 1.0, GBC.WEST, GBC.NONE));
			this.add(_comSP,   new GBC(1, 6, 5, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

			// Filling the fields runs before the buttons are created and before their visibility
			// is set, because those checks read _badPass and the tablet checkbox, which setUser
			// loads.
			this.setUser(user);

			_3Day.setToolTipText("<html> If checked, notes will reject when more than 72 hours between Start Date and Signing.<BR>If the entire agency is set up for 3 day rejection, this will not change the user experience.<html>");
			// Only flips _badPass in this panel; the server sees it when OK sends the User built
			// by getUser.
			final JButton _forcep = new JButton(new AbstractAction("Force Password"){
				public void actionPerformed(ActionEvent e){
					if (_badPass) {
						MsgDlg.showInfo(UserInfo.this,"Password is already expired.");
					} else {
						if (JOptionPane.showConfirmDialog(UserInfo.this,
								"Really force user to change password?",
								"Confirm Expire Password",JOptionPane.YES_NO_OPTION)
									== JOptionPane.YES_OPTION)
							_badPass = true;
					}
				}});

			this.add(_forcep, new GBC(6, 1, 2, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

			// Admins type a temporary password into a plain text field; other users go through
			// PasswordDialog. Nothing is sent here, since _newPass is applied only by OK.
			final JButton _newp = new JButton(new AbstractAction("New Password"){
				public void actionPerformed(ActionEvent e){
					String pass = "";
					// Cancelling the admin prompt leaves pass as "", which the length check below
					// also turns into null. For example, "abc123" is 6 characters and is rejected.
					if (session.hasPerm(Session.Perm.ADMIN)) {
						JTextField jpass = new JTextField(30);
						if (JComponentDialog.show(
								"Enter New Temporary Password",
								"New password (minimum 8 characters):",
								jpass)!=null)
							pass=jpass.getText();
						if (pass.length() < 8)
							pass = null;
					} else {
						pass = PasswordDialog.showDialog(UserInfo.this,false);
					}
					// A password set for someone else marks it expired and disables forcing, since
					// it is already forced; for one's own account both are undone, so no change is
					// demanded at next login.
					if(pass!=null) {
						_badPass = true;
						_forcep.setEnabled(false);
						String notice = "\n\nThis change will be applied once 'OK' is clicked on the main Edit User screen."; 
						if (_user != null && _user.getId() == session.getUser().getId()) {
							_badPass = false;
							_forcep.setEnabled(true);
							MsgDlg.showInfo(UserInfo.this,"The new password is: " + pass + notice);
						} else {
							MsgDlg.showInfo(UserInfo.this,"The new temporary password is: " + pass + notice);
						}
						_newPass = pass;
					} else {
						MsgDlg.showWarning(UserInfo.this,
								"Password was not updated." + 
										"\nEither password was too short or dialogue cancelled.");
					}
				}
			});

			this.add(_newp, new GBC(6, 0, 2, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

			_newp.setVisible(UserDialog.hasMojo(session, user));

			// Checks only length; a cancelled prompt leaves "" and is rejected, and an 8-character
			// entry such as "Abcdef1!" passes because the test is greater than 7.
			final JButton _tabletPass = new JButton(new AbstractAction("Tablet Password"){
				public void actionPerformed(ActionEvent e){
					String pass = "";
					JTextField jpass = new JTextField(30);
					MsgDlg.showWarning(UserInfo.this,
							"Because this desktop may contain HIPAA data (if you save or export any reports),\n" +
							"we STRONGLY recommend that you NOT store the password on your tablet\n" + 
							"and that you use a strong password.");
					if (JComponentDialog.show(
							"Enter New Tablet Password",
							"Password must be 8 characters or more and should include\n"+ 
							"Numbers, UPPER and lower case, and special characters.",
							jpass)!=null)
						pass=jpass.getText();
					if(pass!=null && pass.length()>7) {
						MsgDlg.showInfo(UserInfo.this,"The new password " + pass + " will be applied once 'OK' is clicked on the main Edit User screen.");
						_tabPass = pass;
					} else {
						MsgDlg.showWarning(UserInfo.this,
								"Password was not updated." + 
										"\nDialogue cancelled or password not at least eight characters.");
					}
				}
			});

			this.add(_tabletPass, new GBC(6, 5, 2, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

			// Unlike the other fields, this box is not touched by setEditable, so only ADMIN
			// without NERF can change it, even when editing oneself.
			_3Day.setEnabled(!session.hasPerm(Session.Perm.NERF) && session.hasPerm(Session.Perm.ADMIN));

			// The checkbox is shown only when the editor has mojo and the session user's client
			// has the TABLET value-added option; it can be changed only by ADMIN without NERF.
			this._tabletEnabled.setVisible( UserDialog.hasMojo(session, user) &&
											session.getUser().getClient().hasValueAdded(Client.ValueAdded.TABLET));
			this._tabletEnabled.setEnabled(!session.hasPerm(Session.Perm.NERF) &&
											session.hasPerm(Session.Perm.ADMIN));
			// The password button follows the checkbox at start; the listener below keeps the two
			// in step afterwards.
			_tabletPass.setVisible(_tabletEnabled.isSelected());

			// Hidden for a new account, for one's own account and for an already expired password;
			// New Password later toggles only its enabled state.
			_forcep.setVisible(UserDialog.hasMojo(session, user) &&
							   !_badPass && _user != null && _user.getId() != session.getUser().getId());
			_forcep.setEnabled(!_badPass);
			
			// For an existing user, unchecking acts on the server at once by sending "disable"
			// through _io, outside the OK flow, and declining the prompt ticks the box again.
			// Checking it opens the Tablet Password prompt. For a new user only the button
			// visibility changes.
			_tabletEnabled.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(_user != null){
						if(!_tabletEnabled.isSelected()) {
							try{
								int ok = JOptionPane.showConfirmDialog(
										UserInfo.this, 
										"Click OK to immediately deactivate this tablet account."
										, "Deactivate Tablet Account?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
								if(ok == JOptionPane.OK_OPTION) {
									_user.sendTablet(UserDialog._io.getComm(),"disable");
								} else {
									_tabletEnabled.setSelected(true);
								}
							} catch (Exception ex) {
								MsgDlg.showException(UserInfo.this,ex);
							}
						} else {
							_tabletPass.doClick();
						}
					}
					// Runs after any re-selection above, so the button matches the checkbox's
					// final state.
					_tabletPass.setVisible(_tabletEnabled.isSelected());
				}
			});

		}



		/**
		 * Resets every field to its default, then overlays the given user's values. With null, the
		 * form stays at the defaults used for a new account.
		 */
		private void setUser(final User user){

			_user = user;

			_fName.setText("");
			_mName.setText("");
			_lName.setText("");
			_phone.setText("");
			_email.setText("");
			_login.setText("");
			_addr1.setText("");
			_addr2.setText("");
			_city.setText("");
			_zip.setText("");
			// Dates are cleared first, so if setting the default range throws, the exception is
			// swallowed and the editors stay empty instead of keeping stale values.
			_effective.setLocalDate(null);
			_expires.setLocalDate(null);
			_state.setSelectedIndex(37);
			// Indexes refer to the sorted lists built in the constructor: access index 1 and main
			// role index 5 need at least 2 and 6 entries respectively.
			_access.setSelectedIndex(1);
			_mainRole.setSelectedIndex(5);
			_lookAndFeel.setSelectedIndex(0);
			_tprFlag.setSelected(true);
			_comments.setText("");
			try{
				_effective.setLocalDate(DateUtils.LOCALTIMEBEGINS);
				_expires.setLocalDate(DateUtils.LOCALTIMEENDS);
			}catch (Exception e){}

			if (user != null){
				_fName.setText(user.getFName());
				_mName.setText(user.getMName());
				_lName.setText(user.getLName());
				_phone.setText(user.getPhone());
				_email.setText(user.getEmail());
				_login.setText(user.getLogin());
				this._badPass = user.badPassword();
				_addr1.setText(user.getAddr1());
				_addr2.setText(user.getAddr2());
				_city.setText(user.getCity());
				// On these non-editable combo boxes, an item that is not among the choices (for
				// example a value with id 0, which the constructor left out) does not change the
				// selection, so the default chosen above stays.
				_state.setSelectedItem(user.getState());
				_access.setSelectedItem(user.getAccess());
				_mainRole.setSelectedItem(user.getMainRole());
				_lookAndFeel.setSelectedItem(user.getTheme());
				_zip.setText(user.getZip());
				_3Day.setSelected(user.get3DayFlag());
				_tprFlag.setSelected(user.getTPRFlag());
				_tabletEnabled.setSelected(user.getTabletEnabled());
				_effective.setLocalDate(user.getEffective());
				_expires.setLocalDate(user.getExpires());
				_comments.setText(user.getComments());
			}
		}

		/**
		 * Checks in order: a password for a new account, a strict parse of the email, then
		 * User.validate. The first failure throws and blocks every save in showDialog.
		 */
		protected void validateData(final Session session) throws Exception{
			if (_user == null && _newPass.length()==0)
				throw new Exception("Must select a new password");
			final User user = getUser(session);
			// The strict InternetAddress parse fails on malformed text, and any exception it
			// throws becomes the single message below.
			try{
				new InternetAddress(user.getEmail(), true);
			} catch (Exception e) {
				throw new Exception("Email missing or invalid");
			}
			// validate returns null when the user is acceptable; an Exception is rethrown as it
			// is, and any other object becomes an Exception carrying its toString.
			final Object err = user.validate();
			if (err != null) {
				if ((err instanceof Exception))
					throw (Exception) err;
				else
					throw new Exception(err.toString());
			}
		}

		/**
		 * Builds a new User from the widgets on each call; the id comes from _user, or is 0 for a
		 * new account, and the client is always the session user's client.
		 */
		protected User getUser(final Session session) throws Exception{
			return new User(
					(_user == null) ? 0 : _user.getId(),
							(State) _state.getSelectedItem(),
							_fName.getText(),
							_mName.getText(),
							_lName.getText(),
							_phone.getText(),
							_email.getText(),
							_login.getText(),
							_newPass,
							_addr1.getText(),
							_addr2.getText(),
							_city.getText(),
							_zip.getText(),
							_comments.getText(),
							_effective.getDate(),
							_expires.getDate(),
							(User.MainRole) _mainRole.getSelectedItem(),
							(User.Access) _access.getSelectedItem(),
							(User.Theme) _lookAndFeel.getSelectedItem(),
							_3Day.isSelected(),
							_tprFlag.isSelected(),
							_tabletEnabled.isSelected(),
							session.getUser().getClient(),
							_badPass,
							true);
		}

		/**
		 * Sends the profile, then the tablet state, then updates local copies. The check here is
		 * on the built user, so for a new account (id 0) it comes down to ADMIN without NERF.
		 */
		protected void save(final User user, final Session session, final HTTPComm comm) throws Exception {
			if (!UserDialog.hasMojo(session, user)) return;
			user.send(comm);
			// A pending tablet password is sent and cleared; otherwise an enabled tablet account
			// gets the "rename" command on every save.
			if (_tabPass != "") {
				user.sendTablet(comm, _tabPass);
				_tabPass = "";
			} else if (_tabletEnabled.isSelected()) {
				user.sendTablet(comm, "rename");
			}
			// Only one's own new password is also handed to _io.setUserPass, along with the login
			// just sent.
			if (user.getId() == session.getUser().getId() && _newPass.length()>0) {
				_io.setUserPass(user.getLogin(), _newPass);
			}
			_user = user;
			// Any session entries with this id are removed before the new copy is added and the
			// list re-sorted, so the list keeps one entry per saved user.
			final List users = session.getUsers();
			for( final Iterator it = users.iterator(); it.hasNext(); )
				if (((User)it.next()).getId() == user.getId())
					it.remove();
			users.add(user);
			Collections.sort(users);
		}

		/**
		 * mojo gates every field listed here, and login, access and main role also need admin. The
		 * date editors and the 3-day and tablet boxes are left as the constructor set them.
		 */
		protected void setEditable(final boolean mojo, final boolean admin){
			_fName.setEditable(mojo);
			_mName.setEditable(mojo);
			_lName.setEditable(mojo);
			_phone.setEditable(mojo);
			_email.setEditable(mojo);
			_login.setEditable(mojo && admin);
			_addr1.setEditable(mojo);
			_addr2.setEditable(mojo);
			_city.setEnabled(mojo);
			_state.setEnabled(mojo);
			_access.setEnabled(mojo && admin);
			_mainRole.setEnabled(mojo && admin);
			_zip.setEditable(mojo);
			_comments.setEditable(mojo);
			_lookAndFeel.setEnabled(mojo);
			_tprFlag.setEnabled(mojo);
			return;
		}
	}

	/**
	 * A table of the user's facility rows with Add and Remove buttons; validateData and save
	 * return early under the same ADMIN-without-NERF test that hides the buttons.
	 */
	private static class UserFacilityInfo extends JPanel{
		JTable _uptable;
		UserFacilityColumnModel _upcm;

		public UserFacilityInfo(final User user, final Session session, HTTPComm comm) throws Exception{

			super(new GridBagLayout());


			this.setBorder(new TitledBorder("User Facilities"));

			// Rows are copies of the session's cached entries, so table edits leave the cache
			// alone until save replaces it.
			final List list = UserFacility.load(user,session,comm);

			_upcm = new UserFacilityColumnModel(session, list);
			_uptable = _upcm.createTable();
			_uptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			final JScrollPane sp = new JScrollPane(_uptable);
			final Dimension psize = sp.getPreferredSize();
			// The scroll pane keeps its preferred width but is fixed at 120 pixels high, so each
			// of the three tables starts at the same height.
			final Dimension simple = new Dimension(psize.width,120);
			sp.setPreferredSize(simple);
			sp.setSize(simple);

			this.add(sp, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			// Users without rights see the table with no buttons; the column model also makes its
			// cells read-only for them.
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) {

			} else {
				final JPanel bpanel = new JPanel(new GridBagLayout());
				bpanel.add(new JButton(new AbstractAction("Add"){
					public void actionPerformed(final ActionEvent e){
						addFacility(session);
					}
				}), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
				bpanel.add(new JButton(new AbstractAction("Remove"){
					public void actionPerformed(final ActionEvent e){
						delFacility(session);
					}
				}), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

				this.add(bpanel, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.NORTHWEST, GBC.NONE));
			}
		}

		/**
		 * New rows have facility 0, which validate rejects until a facility is chosen, and they
		 * span DateUtils' full begin-to-end range.
		 */
		private void addFacility(final Session session) {
			try{
				_upcm.getList().add(
						new UserFacility(
								new ACL.ACLType(1),0,0,
								DateUtils.LOCALTIMEBEGINS,
								DateUtils.LOCALTIMEENDS));
				_upcm.fireTableDataChanged();
			} catch (Exception e){e.printStackTrace();}
		}

		/**
		 * getSelectedRow returns -1 when nothing is selected, which is reported instead of
		 * removed.
		 */
		private void delFacility(final Session session) {
			final int rows = _uptable.getSelectedRow();
			if (rows == -1){
				MsgDlg.showError(this,
						"You need to select a facility to delete",
						"No Facility Selected");
				return;
			}
			// Any open edit is stopped first, so its value is written into the row before that row
			// leaves the list and its index is reused.
			if (_uptable.isEditing()){
				final TableCellEditor editor = _uptable.getCellEditor();
				if (editor != null) editor.stopCellEditing();
			}
			_upcm.getList().remove(rows);
			_upcm.fireTableDataChanged();
		}

		/**
		 * Stopping an open edit first makes a value still being typed count; the first invalid row
		 * throws with its message.
		 */
		protected void validateData(final Session session) throws Exception {
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) return;

			if (_uptable.isEditing()){
				final TableCellEditor editor = _uptable.getCellEditor();
				if (editor != null) editor.stopCellEditing();
			}
			for( final Iterator it = _upcm.getList().iterator(); it.hasNext(); ) {
				final UserFacility uf = (UserFacility) it.next();
				final Object err = uf.validate();

				if (err != null)
					throw new Exception(err.toString());

			}
		}

		/**
		 * All rows are sent, and the session's cached entries for this user are then replaced by
		 * them. An empty table sends nothing and leaves the cache for this user as it is.
		 */
		protected void save(final User user, final Session session, final HTTPComm comm) throws Exception{
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) return;

			// send stamps the user's id on every row in this list, so the rows added to the cache
			// below carry it too.
			final List list = _upcm.getList();
			UserFacility.send(user, list,comm);
			// Milan_PutACL clears a user's rows only along with one it stores, so with none sent the
			// server keeps them, and so does the cache.
			if (list.isEmpty()) return;
			// Every cached facility entry whose itemB equals this user's id is dropped, then every
			// row from the table is appended.
			final List facilityUser = session.getFacilityUser();
			for (final Iterator i = facilityUser.iterator(); i.hasNext(); )
				if (((ACL)i.next()).getItemB() == user.getId())
					i.remove();

			for (final Iterator i = list.iterator(); i.hasNext(); )
				facilityUser.add(i.next());
		}

	}

	/**
	 * Same flow as the facility panel, over therapist rows loaded from session.getTherapistUser
	 * and saved back into that list.
	 */
	private static class UserTherapistInfo extends JPanel{
		JTable _uttable;
		UserTherapistColumnModel _utcm;

		public UserTherapistInfo(final User user,final Session session, final HTTPComm comm) throws Exception{

			super(new GridBagLayout());


			this.setBorder(new TitledBorder("User Therapists"));

			final List list = UserTherapist.load(user, session,comm);

			_utcm = new UserTherapistColumnModel(session, list);
			_uttable = _utcm.createTable();
			_uttable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			final JScrollPane sp = new JScrollPane(_uttable);
			final Dimension psize = sp.getPreferredSize();
			final Dimension simple = new Dimension(psize.width,120);
			sp.setPreferredSize(simple);
			sp.setSize(simple);

			this.add(sp, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) {

			} else {
				final JPanel bpanel = new JPanel(new GridBagLayout());
				bpanel.add(new JButton(new AbstractAction("Add"){
					public void actionPerformed(final ActionEvent e){
						addTherapist(session);
					}
				}), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
				bpanel.add(new JButton(new AbstractAction("Remove"){
					public void actionPerformed(final ActionEvent e){
						delTherapist(session);
					}
				}), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

				this.add(bpanel, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.NORTHWEST, GBC.NONE));
			}
		}

		/**
		 * New therapist rows use ACLType 5 and therapist 0, so validate rejects them until a
		 * therapist is chosen.
		 */
		private void addTherapist(final Session session) {
			try{
				_utcm.getList().add(
						new UserTherapist(
								new ACL.ACLType(5),0,0,
								DateUtils.LOCALTIMEBEGINS,
								DateUtils.LOCALTIMEENDS));
				_utcm.fireTableDataChanged();
			} catch (Exception e){e.printStackTrace();}
		}

		/**
		 * As in delFacility: -1 means nothing is selected, and any open edit is stopped before the
		 * row is removed.
		 */
		private void delTherapist(final Session session) {
			final int rows = _uttable.getSelectedRow();
			if (rows == -1){
				MsgDlg.showError(this,
						"You need to select a therapist to delete",
						"No Therapist Selected");
				return;
			}
			if (_uttable.isEditing()){
				final TableCellEditor editor = _uttable.getCellEditor();
				if (editor != null) editor.stopCellEditing();
			}
			_utcm.getList().remove(rows);
			_utcm.fireTableDataChanged();
		}

		/**
		 * Same early return, edit stop and first-error rule as the facility panel.
		 */
		protected void validateData(final Session session) throws Exception {
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) return;
			if (_uttable.isEditing()){
				final TableCellEditor editor = _uttable.getCellEditor();
				if (editor != null) editor.stopCellEditing();
			}
			for( final Iterator it = _utcm.getList().iterator(); it.hasNext(); ) {
				final UserTherapist ut = (UserTherapist) it.next();
				final Object err = ut.validate();
				if (err != null)
					throw new Exception(err.toString());
			}
		}

		/**
		 * Sends the rows, then replaces this user's entries in the session's therapist list with
		 * them, unless the table is empty.
		 */
		protected void save(final User user, final Session session, final HTTPComm comm) throws Exception{
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) return;
			final List list = _utcm.getList();
			UserTherapist.send(user, list,comm);
			// Milan_PutACL clears a user's rows only along with one it stores, so with none sent the
			// server keeps them, and so does the cache.
			if (list.isEmpty()) return;
			final List therapistUser = session.getTherapistUser();
			for (final Iterator i = therapistUser.iterator(); i.hasNext(); )
				if (((ACL)i.next()).getItemB() == user.getId())
					i.remove();
			for (final Iterator i = list.iterator(); i.hasNext(); )
				therapistUser.add(i.next());
		}

	}

	/**
	 * Same flow as the facility panel, over role rows from session.getRoleUser.
	 */
	private static class UserRoleInfo extends JPanel{
		JTable _urtable;
		UserRoleColumnModel _urcm;

		public UserRoleInfo(final User user,final Session session, final HTTPComm comm) throws Exception{

			super(new GridBagLayout());


			this.setBorder(new TitledBorder("Other User Roles"));

			final List list = UserRole.load(user, session,comm);

			_urcm = new UserRoleColumnModel(session, list);
			_urtable = _urcm.createTable();
			_urtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			final JScrollPane sp = new JScrollPane(_urtable);
			final Dimension psize = sp.getPreferredSize();
			final Dimension simple = new Dimension(psize.width,120);
			sp.setPreferredSize(simple);
			sp.setSize(simple);

			this.add(sp, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) {

			} else {
				final JPanel bpanel = new JPanel(new GridBagLayout());
				bpanel.add(new JButton(new AbstractAction("Add"){
					public void actionPerformed(final ActionEvent e){
						addRole(session);
					}
				}), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
				bpanel.add(new JButton(new AbstractAction("Remove"){
					public void actionPerformed(final ActionEvent e){
						delRole(session);
					}
				}), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

				this.add(bpanel, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.NORTHWEST, GBC.NONE));
			}
		}

		/**
		 * New role rows use ACLType 6 and role 0, so validate rejects them until a role is chosen.
		 */
		private void addRole(final Session session) {
			try{
				_urcm.getList().add(
						new UserRole(
								new ACL.ACLType(6),0,0,
								DateUtils.LOCALTIMEBEGINS,
								DateUtils.LOCALTIMEENDS));
				_urcm.fireTableDataChanged();
			} catch (Exception e){e.printStackTrace();}
		}

		private void delRole(final Session session) {
			final int rows = _urtable.getSelectedRow();
			if (rows == -1){
				MsgDlg.showError(this,
						"You need to select a role to delete",
						"No Role Selected");
				return;
			}
			if (_urtable.isEditing()){
				final TableCellEditor editor = _urtable.getCellEditor();
				if (editor != null) editor.stopCellEditing();
			}
			_urcm.getList().remove(rows);
			_urcm.fireTableDataChanged();
		}

		protected void validateData(final Session session) throws Exception {
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) return;
			if (_urtable.isEditing()){
				final TableCellEditor editor = _urtable.getCellEditor();
				if (editor != null) editor.stopCellEditing();
			}
			for( final Iterator it = _urcm.getList().iterator(); it.hasNext(); ) {
				final UserRole ur = (UserRole) it.next();
				final Object err = ur.validate();
				if (err != null)
					throw new Exception(err.toString());
			}
		}

		/**
		 * Sends the rows, then replaces this user's entries in the session's role list, unless the
		 * table is empty.
		 */
		protected void save(final User user, final Session session, final HTTPComm comm) throws Exception{
			if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN)) return;
			final List list = _urcm.getList();
			UserRole.send(user, list,comm);
			// Milan_PutACL clears a user's rows only along with one it stores, so with none sent the
			// server keeps them, and so does the cache.
			if (list.isEmpty()) return;
			final List roleUser = session.getRoleUser();
			for (final Iterator i = roleUser.iterator(); i.hasNext(); )
				if (((ACL)i.next()).getItemB() == user.getId())
					i.remove();
			for (final Iterator i = list.iterator(); i.hasNext(); )
				roleUser.add(i.next());
		}

	}

	/**
	 * An ACL row where itemA holds the facility id and itemB the user id.
	 */
	private static class UserFacility extends ACL{

		/**
		 * Copies a cached ACL field by field, with itemC set to 0, so the table row can change
		 * without touching the cached entry.
		 */
		public UserFacility(ACL acl){
			super(	acl.getType(),
					acl.getItemA(),
					acl.getItemB(),
					0,
					acl.getEffective(),
					acl.getExpires(),
					acl.getLabel(),
					false);
		}
		/**
		 * Used for rows added in the table: empty label, and the user id is filled in later by
		 * send.
		 */
		public UserFacility(
				ACL.ACLType type,
				int itemA, int itemB,
				LocalDate effective, LocalDate expires
				){
			super(type,itemA,itemB,0,effective,expires,"",true);
		}
		public int getFacility() { return getItemA();}
		public int getUser(){ return getItemB();}
		public void setUser(int id){setItemB(id);}
		public void setFacility(int id){ setItemA(id);}
		/**
		 * Returns the first failing rule as a message, or null. Dates are compared with compareTo,
		 * so equal effective and expire dates pass; for example 2 March to 1 March fails.
		 */
		public Object validate(){
			if (getFacility() == 0) 		return "Must select a Facility";
			if (getEffective() == null)		return "Must provide an Effective Date";
			if   (getExpires() == null)		return "Must provide an Expire Date";
			if (getEffective().compareTo(getExpires()) > 0)
				return "Effective Date cannot be after Expire Date";
			return null;
		}
		/**
		 * A null user (new account) yields an empty list; otherwise every cached entry whose itemB
		 * matches the user's id is copied in.
		 */
		public static List<UserFacility> load(final User user, final Session session, final HTTPComm comm) throws Exception{
			final List list = new ArrayList();
			if (user != null)
				for (final Iterator it = session.getFacilityUser().iterator(); it.hasNext();) {
					final ACL a = (ACL) it.next();
					if (a.getItemB() == user.getId())
						list.add(new UserFacility(a));
				}
			return list;
		}

		/**
		 * Stamps the user id on every row before the duplicate check, so equality is tested on
		 * finished rows; duplicates are judged by ACL's equals and hashCode.
		 */
		public static void send(User user, List<UserFacility> list,HTTPComm comm) throws Exception {

			Set test = new HashSet(list.size());
			List unique = new ArrayList(list.size());

			for(UserFacility uf : list){
				uf.setUser(user.getId());
				if(test.contains(uf)){
					continue;
				}
				test.add(uf);
				unique.add(uf);
			}

			// Only the first unique row is sent with 1, the rest with 0. For rows A, B, A this
			// sends A with 1 and B with 0; an empty list sends nothing.
			boolean all = true;
			for(ACL a: (ArrayList<ACL>)unique){
				a.send(all ? 1 : 0, comm);
				all=false;
			}
		}
	}

	/**
	 * An ACL row where itemA holds the therapist id and itemB the user id; it is loaded, validated
	 * and sent the same way as the facility rows.
	 */
	private static class UserTherapist extends ACL{

		public UserTherapist(ACL acl){
			super(	acl.getType(),
					acl.getItemA(),
					acl.getItemB(),
					0,
					acl.getEffective(),
					acl.getExpires(),
					acl.getLabel(),
					false);
		}
		public UserTherapist(
				ACL.ACLType type,
				int itemA, int itemB,
				LocalDate effective, LocalDate expires
				){
			super(type,itemA,itemB,0,effective,expires,"",true);
		}
		public int getTherapist() { return getItemA();}
		public int getUser(){ return getItemB();}
		public void setUser(int id){setItemB(id);}
		public void setTherapist(int id){ setItemA(id);}
		/**
		 * Same rule order as the facility check, starting with a therapist id of 0.
		 */
		public Object validate(){
			if (getTherapist() == 0) 		return "Must select a Therapist";
			if (getEffective() == null)		return "Must provide an Effective Date";
			if(getExpires() == null)		return "Must provide an Expire Date";
			if (getEffective().compareTo(getExpires()) > 0)
				return "Effective Date cannot be after Expire Date";
			return null;
		}
		public static List<UserTherapist> load(final User user, final Session session, HTTPComm comm) throws Exception{
			final List list = new ArrayList();
			if (user != null)
				for (final Iterator it = session.getTherapistUser().iterator(); it.hasNext();) {
					final ACL a = (ACL) it.next();
					if (a.getItemB() == user.getId())
						list.add(new UserTherapist(a));
				}
			return list;
		}
		/**
		 * Same stamping, de-duplication and first-row flag as the facility send.
		 */
		public static void send(User user, List<UserTherapist> list,HTTPComm comm) throws Exception {

			Set test = new HashSet(list.size());
			List unique = new ArrayList(list.size());

			for(UserTherapist uf : list){
				uf.setUser(user.getId());
				if(test.contains(uf)){
					continue;
				}
				test.add(uf);
				unique.add(uf);
			}

			boolean all = true;
			for(ACL a: (ArrayList<ACL>)unique){
				a.send(all ? 1 : 0, comm);
				all=false;
			}

		}
	}

	/**
	 * An ACL row where itemA holds the role id and itemB the user id; unlike the other two row
	 * types, its copy constructor keeps the source's itemC.
	 */
	private static class UserRole extends ACL{

		public UserRole(ACL acl){
			super(	acl.getType(),
					acl.getItemA(),
					acl.getItemB(),
					acl.getItemC(),
					acl.getEffective(),
					acl.getExpires(),
					acl.getLabel(),
					false);
		}
		public UserRole(
				ACL.ACLType type,
				int itemA, int itemB,
				LocalDate effective, LocalDate expires
				){
			super(type,itemA,itemB,0,effective,expires,"",true);
		}
		public int getRole() { return getItemA();}
		public int getUser(){ return getItemB();}
		public void setRole(int id){setItemA(id);}
		public void setUser(int id){ setItemB(id);}
		/**
		 * Same rule order as the facility check, starting with a role id of 0.
		 */
		public Object validate(){
			if (getRole() == 0) 		return "Must select a Role";
			if (getEffective() == null)		return "Must provide an Effective Date";
			if (getExpires() == null)		return "Must provide an Expire Date";
			if (getEffective().compareTo(getExpires()) > 0)
				return "Effective Date cannot be after Expire Date";
			return null;
		}
		public static List<UserRole> load(final User user, final Session session, HTTPComm comm) throws Exception{
			final List list = new ArrayList();
			if (user != null)
				for (final Iterator it = session.getRoleUser().iterator(); it.hasNext();) {
					final ACL a = (ACL) it.next();
					if (a.getItemB() == user.getId())
						list.add(new UserRole(a));
				}
			return list;
		}
		/**
		 * Same stamping, de-duplication and first-row flag as the facility send.
		 */
		public static void send(User user, List<UserRole> list,HTTPComm comm) throws Exception {

			Set test = new HashSet(list.size());
			List unique = new ArrayList(list.size());

			for(UserRole uf : list){
				uf.setUser(user.getId());
				if(test.contains(uf)){
					continue;
				}
				test.add(uf);
				unique.add(uf);
			}

			boolean all = true;
			for(ACL a: (ArrayList<ACL>)unique){
				a.send(all ? 1 : 0, comm);
				all=false;
			}
		}
	}


	/**
	 * Table model for facility rows: column 0 shows the Facility object looked up from the row's
	 * id, and columns 1 and 2 show the dates.
	 */
	private static class UserFacilityColumnModel
		extends AbstractColumnModel<UserFacility>{

		private Session _session;

		public UserFacilityColumnModel(final Session session, final List<UserFacility> list){
			super(list);
			_session = session;
		}
		/**
		 * Every cell follows the same rule as the panel's buttons: editable only for ADMIN without
		 * NERF.
		 */
		public boolean isCellEditable(int row, UserFacility sample){
			return (_session.hasPerm(Session.Perm.NERF) == false) &&
					(_session.hasPerm(Session.Perm.ADMIN) == true);
		}
		public int getNumCols(){ return 3; }
		public Object getColValue(int col, UserFacility sample){
			switch (col){
			case 0: return _session.getFacility(sample.getFacility());
			case 1: return sample.getEffective();
			case 2: return sample.getExpires();
			default: return null;
			}
		}
		/**
		 * These classes pick the renderer and editor registered below: Facility gets the combo
		 * box, and LocalDate gets the date renderer and editor.
		 */
		public Class getClass(int col){
			switch (col){
			case 0: return Facility.class;
			case 1: 
			case 2: return LocalDate.class;
			default: return Object.class;
			}
		}

		public void setTableRenderers(JTable table) {
			super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer() );
		}
		/**
		 * The combo box offers the session's user facilities in their natural sort order.
		 */
		public void setTableEditors(JTable table){
			super.setTableEditors(table);
			// The capacity of 1 is only a starting size; addAll grows the list as needed.
			final List list = new ArrayList(1);
			list.addAll(_session.getUserFacilities());
			Collections.sort(list);
			table.setDefaultEditor(Facility.class,
					new DefaultCellEditor(new JComboBox(list.toArray())));
			table.setDefaultEditor(LocalDate.class, new TableDateTimeEditor());
		}
		/**
		 * Values of the wrong type, such as a null from the combo box, are ignored, so the row
		 * keeps its previous id or date.
		 */
		public void setValueAt(Object value, int row, int col){
			UserFacility sample = getRow(row);
			switch (col){
			case 0: if (value instanceof Facility)
					sample.setFacility(((Facility)value).getId());
				break;
			case 1: if (value instanceof LocalDate)
					sample.setEffective((LocalDate) value);
				break;
			case 2: if (value instanceof LocalDate)
					sample.setExpires((LocalDate) value);
				break;
			}
		}
		public String getTableName(){ return "User Facilities"; }
		public String getTitle(int col){
			switch (col){
			case 0: return "Facility";
			case 1: return "Effective";
			case 2: return "Expires";
			}
			return "";
		}
		/**
		 * Relative widths: the name column gets 22, the date columns 16 each, and any other column
		 * 9.
		 */
		public int getWidth(int col){
			switch (col){
			case 0: return 22;
			case 1: return 16;
			case 2: return 16;
			default: return 9;
			}
		}
	}

	/**
	 * Same layout as the facility model, with column 0 resolved through session.getTherapist and
	 * edited with a combo box of the session's user therapists.
	 */
	private static class UserTherapistColumnModel
		extends AbstractColumnModel<UserTherapist>{

		private Session _session;

		public UserTherapistColumnModel(final Session session, final List<UserTherapist> list){
			super(list);
			_session = session;
		}
		public boolean isCellEditable(int row, UserTherapist sample){
			return (_session.hasPerm(Session.Perm.NERF) == false) &&
					(_session.hasPerm(Session.Perm.ADMIN) == true);
		}
		public int getNumCols(){ return 3; }
		public Object getColValue(int col, UserTherapist sample){
			switch (col){
			case 0: return _session.getTherapist(sample.getTherapist());
			case 1: return sample.getEffective();
			case 2: return sample.getExpires();
			default: return null;
			}
		}
		public Class getClass(int col){
			switch (col){
			case 0: return Therapist.class;
			case 1:
			case 2: return LocalDate.class;
			default: return Object.class;
			}
		}

		public void setTableRenderers(JTable table) {
			super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer() );
		}

		/**
		 * The therapist combo box lists the session's user therapists in their natural sort order.
		 */
		public void setTableEditors(JTable table){
			super.setTableEditors(table);
			final List list = new ArrayList(_session.getUserTherapists());
			Collections.sort(list);
			table.setDefaultEditor(Therapist.class,
					new DefaultCellEditor(new JComboBox(list.toArray())));
			table.setDefaultEditor(LocalDate.class, new TableDateTimeEditor());
		}
		public void setValueAt(Object value, int row, int col){
			UserTherapist sample = getRow(row);
			switch (col){
			case 0: if (value instanceof Therapist)
					sample.setTherapist(((Therapist)value).getId());
				break;
			case 1: if (value instanceof LocalDate)
					sample.setEffective((LocalDate) value);
				break;
			case 2: if (value instanceof LocalDate)
					sample.setExpires((LocalDate) value);
				break;
			}
		}
		public String getTableName(){ return "User Therapists"; }
		public String getTitle(int col){
			switch (col){
			case 0: return "Therapist";
			case 1: return "Effective";
			case 2: return "Expires";
			}
			return "";
		}
		public int getWidth(int col){
			switch (col){
			case 0: return 22;
			case 1: return 16;
			case 2: return 16;
			default: return 9;
			}
		}
	}

	/**
	 * Same layout as the facility model, with column 0 resolved through session.getRole as a
	 * Lookup.
	 */
	private static class UserRoleColumnModel
	extends AbstractColumnModel<UserRole>{

		private Session _session;

		public UserRoleColumnModel(final Session session, final List<UserRole> list){
			super(list);
			_session = session;
		}
		public boolean isCellEditable(int row, UserRole sample){
			return (_session.hasPerm(Session.Perm.NERF) == false) &&
					(_session.hasPerm(Session.Perm.ADMIN) == true);
		}
		public int getNumCols(){ return 3; }
		public Object getColValue(int col, UserRole sample){
			switch (col){
			case 0: return _session.getRole(sample.getRole());
			case 1: return sample.getEffective();
			case 2: return sample.getExpires();
			default: return null;
			}
		}
		/**
		 * Column 0 is typed as Lookup, so it gets the role combo box registered in
		 * setTableEditors.
		 */
		public Class getClass(int col){
			switch (col){
			case 0: return Lookup.class;
			case 1:
			case 2: return LocalDate.class;
			default: return Object.class;
			}
		}

		public void setTableRenderers(JTable table) {
			super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer() );
		}

		/**
		 * The role combo box lists every role from session.getRoles in its natural sort order.
		 */
		public void setTableEditors(JTable table){
			super.setTableEditors(table);
			final List list = new ArrayList(_session.getRoles());
			Collections.sort(list);
			table.setDefaultEditor(Lookup.class,
					new DefaultCellEditor(new JComboBox(list.toArray())));
			table.setDefaultEditor(LocalDate.class, new TableDateTimeEditor());
		}
		/**
		 * Only a Lookup changes the role id, so any other value in column 0 leaves the row as it
		 * was.
		 */
		public void setValueAt(Object value, int row, int col){
			UserRole sample = getRow(row);
			switch (col){
			case 0: 
				if (value instanceof Lookup)
					sample.setRole(((Lookup)value).getId());
				break;
			case 1: if (value instanceof LocalDate)
					sample.setEffective((LocalDate) value);
				break;
			case 2: if (value instanceof LocalDate)
					sample.setExpires((LocalDate) value);
				break;
			}
		}
		public String getTableName(){ return "User Roles"; }
		public String getTitle(int col){
			switch (col){
			case 0: return "Role";
			case 1: return "Effective";
			case 2: return "Expires";
			}
			return "";
		}
		public int getWidth(int col){
			switch (col){
			case 0: return 22;
			case 1: return 16;
			case 2: return 16;
			default: return 9;
			}
		}
	}

}
