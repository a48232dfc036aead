/*
 * Modal dialog that fills a form from a client, or from defaults for a new one, reads the form
 * back into a new Client and sends it over the session's HTTPComm, along with a newly added
 * primary contact when there is one. show builds the dialog, blocks in setVisible until the dialog
 * is disposed, then returns _saved, which only a fully successful save sets. setClient and
 * getClient mirror each other field by field, and number turns the numeric texts into ints. save
 * validates everything before sending anything. It then sends either the client alone or, for a
 * new contact, the contact, the client and the contact again, in that order.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.JComponentDialog;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.MilanApp;
import dvns.milan.data.Address;
import dvns.milan.data.Client;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Adds a client with its primary contact, or edits an existing client.
 */
public class AddClientDialog extends JDialog {

	/** Shows the primary contact; AddNewUser writes the new contact here. */
	public static JTextField _priContact = UIUtils.createTextField(30);

	private JTextField _label = UIUtils.createTextField(10);
	private JTextField _title = UIUtils.createTextField(20);
	private JTextField _addr1 = UIUtils.createTextField(10);
	private JTextField _addr2 = UIUtils.createTextField(10);
	private LinkBox _city = new LinkBox<>(Address.getCities(), true);
	/**
	 * Built in the constructor from the session's states, and it starts with no selection.
	 */
	private JComboBox _state;
	private JTextField _zip = UIUtils.createTextField(10);
	private JTextField _phone = UIUtils.createTextField(10);
	private JTextField _fax = UIUtils.createTextField(10);
	private JTextField _billTitle = UIUtils.createTextField(20);
	private JTextField _billAddr1 = UIUtils.createTextField(10);
	private JTextField _billAddr2 = UIUtils.createTextField(10);
	private LinkBox _billCity = new LinkBox<>(Address.getCities(), true);
	private JComboBox _billState;
	private JTextField _billZip = UIUtils.createTextField(10);
	private JTextField _billPON = UIUtils.createTextField(10);
	private JTextField _billTerms = UIUtils.createTextField(5);
	private JTextField _billCap = UIUtils.createTextField(5);
	private JTextField _billAdjust = UIUtils.createTextField(5);
	private JTextField _billMin = UIUtils.createTextField(5);
	private JTextField _paCourtesy = UIUtils.createTextField(5);
	private JTextField _warnTime = UIUtils.createTextField(5);
	private JTextField _kickTime = UIUtils.createTextField(5);
	private JTextArea _comments = UIUtils.createTextArea(3, 40);
	/**
	 * Offers seven app types listed by hand. setClient selects the client's type with
	 * setSelectedItem, so a type missing from this list leaves the box as it was.
	 */
	private JComboBox _appType = new JComboBox(new Object[] { ProgramType.AppType.MILAN, ProgramType.AppType.LBHP,
			ProgramType.AppType.EPSDT, ProgramType.AppType.OPBH, ProgramType.AppType.DVSA, ProgramType.AppType.IPBH,
			ProgramType.AppType.HBT });
	private JComboBox _billType = new JComboBox(Client.BillType.values());
	private JComboBox _feeSchedule = new JComboBox(Client.FeeSchedule.values());
	private JComboBox _cockpit = new JComboBox(Client.CockpitLoad.values());
	private JComboBox _paStatusNew = new JComboBox(Client.PAStatusNew.values());
	private JComboBox _paStatusAuto = new JComboBox(Client.PAStatusAuto.values());
	private JComboBox _contact;
	private JCheckBox[] _flags = boxes(new String[] { "Flag 1", "Flag 2", "Flag 3", "Flag 4" });
	/**
	 * Made in the constructor, one box per Client.ValueAdded constant in declared order, each
	 * labelled by the constant's toString.
	 */
	private JCheckBox[] _valueAdded;
	private JCheckBox[] _paConfig = boxes(new String[] { "Note Auto", "Over Auth", "Auto Auth Alloc" });
	private JCheckBox[] _noteConfig = boxes(new String[] { "Note Scan", "Note Sign", "Note Creds", "Must Read",
			"Zero Default Time", "Full Diag", "Service Code", "3-Day" });
	private JCheckBox[] _noteFields = boxes(new String[] { "Total Duration", "Progress", "Mileage", "Next Appt",
			"Setting", "Diag Code", "DOB" });

	private Session _session;
	private HTTPComm _comm;
	/**
	 * Null for a new client. Once save has sent a new client, this holds that client, so a retry
	 * reuses its id.
	 */
	private Client _client;
	/**
	 * While set, save takes the contact-first path and ignores whatever the contact combo shows.
	 */
	private User _newContact;
	/**
	 * Set only when save has sent everything. show returns it, so it stays null after Cancel or
	 * closing the window.
	 */
	private Client _saved;

	public static void show(Session session, MilanIO io) throws Exception {
		// Same dialog, with the stored client dropped.
		show(session, io, null);
	}

	/**
	 * Edits the client (null for a new one) and stores it on OK; returns the stored client, or null
	 * when cancelled.
	 */
	public static Client show(Session session, MilanIO io, Client client) throws Exception {
		AddClientDialog d = new AddClientDialog(session, io.getComm(), client);
		MilanApp.forceFit(d, false);
		// Blocks here, since the dialog is modal, until save or Cancel disposes it.
		d.setVisible(true);
		return d._saved;
	}

	private AddClientDialog(Session session, HTTPComm comm, Client client) {
		// Modal with no owner. An edited client's title uses its toString.
		super((JDialog) null, client == null ? "Add Client" : "Edit Client: " + client, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		_session = session;
		_comm = comm;
		_client = client;
		_newContact = null;
		// _priContact is static and shared by every dialog, so each new dialog clears it and makes
		// it read-only.
		_priContact.setText("");
		_priContact.setEditable(false);
		// Two boxes over the same session states, each unselected at first so that stateCode gives
		// an empty code until a state is picked.
		_state = new JComboBox(session.getStates().toArray());
		_billState = new JComboBox(session.getStates().toArray());
		_state.setSelectedIndex(-1);
		_billState.setSelectedIndex(-1);
		String[] va = new String[Client.ValueAdded.values().length];
		for (int i = 0; i < va.length; i++)
			va[i] = Client.ValueAdded.values()[i].toString();
		_valueAdded = boxes(va);
		// A new client, or one without users, gets an empty contact list, so its contact can only
		// come from New Contact.
		List<User> users = (client == null || client.getUsers() == null) ? new ArrayList<User>() : client.getUsers();
		_contact = new JComboBox(users.toArray());
		_contact.setSelectedIndex(-1);
		_comments.setLineWrap(true);
		_comments.setWrapStyleWord(true);

		JPanel info = new JPanel(new GridBagLayout());
		info.setBorder(new TitledBorder("Client Information"));
		row(info, 0, "Name", _label, "Title", _title, "App", _appType);
		row(info, 1, "Address", _addr1, "Address 2", _addr2, "Phone", _phone);
		row(info, 2, "City", _city, "State", _state, "Zip", _zip);
		row(info, 3, "Fax", _fax, "Cockpit", _cockpit, "Fee Schedule", _feeSchedule);
		row(info, 4, "Warn (min)", _warnTime, "Logout (min)", _kickTime, "Courtesy PA", _paCourtesy);
		row(info, 5, "New PA Status", _paStatusNew, "Auto PA Status", _paStatusAuto, "Primary Contact", _contact);
		info.add(_priContact, new GBC(1, 6, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		info.add(new JButton(new AbstractAction("New Contact") {
			public void actionPerformed(ActionEvent e) {
				try {
					AddNewUser.u = null;
					User u = AddNewUser.show_user();
					// A null result keeps any earlier new contact. A user replaces it and clears
					// the combo, so the form shows no listed contact.
					if (u != null) {
						_newContact = u;
						_contact.setSelectedIndex(-1);
					}
				} catch (Exception ex) {
					MsgDlg.showException(AddClientDialog.this, ex);
				}
			}
		}), new GBC(4, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

		JPanel bill = new JPanel(new GridBagLayout());
		bill.setBorder(new TitledBorder("Billing"));
		row(bill, 0, "Bill Title", _billTitle, "Address", _billAddr1, "Address 2", _billAddr2);
		row(bill, 1, "City", _billCity, "State", _billState, "Zip", _billZip);
		row(bill, 2, "PO Number", _billPON, "Bill Type", _billType, "Terms", _billTerms);
		row(bill, 3, "Monthly Cap", _billCap, "Monthly Fee", _billAdjust, "Minimum", _billMin);

		getContentPane().setLayout(new GridBagLayout());
		add(info, new GBC(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(bill, new GBC(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(boxPanel("Value Added", _valueAdded), new GBC(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(boxPanel("Note Configuration", _noteConfig), new GBC(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(boxPanel("Note Fields", _noteFields), new GBC(0, 4, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(boxPanel("PA Configuration", _paConfig), new GBC(0, 5, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(boxPanel("Flags", _flags), new GBC(1, 5, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(new JLabel("Comments"), new GBC(0, 6, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(new JScrollPane(_comments), new GBC(0, 7, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				// save disposes only after every send succeeds. On any error the dialog stays open
				// for another try.
				save();
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				// Leaves _saved null, so show returns null.
				dispose();
			}
		}));
		add(buttons, new GBC(0, 8, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

		// Runs last, once every box it fills exists, including the contact combo it selects from.
		setClient(client);
	}

	private static JCheckBox[] boxes(String[] labels) {
		JCheckBox[] boxes = new JCheckBox[labels.length];
		for (int i = 0; i < labels.length; i++)
			boxes[i] = new JCheckBox(labels[i]);
		return boxes;
	}

	/**
	 * Six boxes per row: box i goes to column i % 6 and row i / 6. The eight note-configuration
	 * boxes therefore fill row 0 and two places of row 1.
	 */
	private static JPanel boxPanel(String title, JCheckBox[] boxes) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new TitledBorder(title));
		for (int i = 0; i < boxes.length; i++)
			p.add(boxes[i], new GBC(i % 6, i / 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		return p;
	}

	/**
	 * Three label-and-field pairs across six columns. Only the field columns take extra width
	 * (weightx 1).
	 */
	private static void row(JPanel p, int y, String l1, JComponent c1, String l2, JComponent c2, String l3, JComponent c3) {
		p.add(new JLabel(l1), new GBC(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		p.add(c1, new GBC(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		p.add(new JLabel(l2), new GBC(2, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		p.add(c2, new GBC(3, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		p.add(new JLabel(l3), new GBC(4, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		p.add(c3, new GBC(5, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
	}

	/**
	 * Compares codes ignoring case and keeps scanning, so with duplicate codes the last match
	 * wins. No match, or a null code, leaves the selection as it was, which is none from the
	 * constructor.
	 */
	private static void selectState(JComboBox box, String code) {
		for (int i = 0; i < box.getItemCount(); i++)
			if (((State) box.getItemAt(i)).getCode().equalsIgnoreCase(code))
				box.setSelectedIndex(i);
	}

	/**
	 * Returns an empty string, not null, when no state is selected.
	 */
	private static String stateCode(JComboBox box) {
		State s = (State) box.getSelectedItem();
		return s == null ? "" : s.getCode();
	}

	/**
	 * Trims first, so " 12 " gives 12. An empty field, or a value like 1.5, becomes an exception
	 * whose message names the field, and save shows that message as is.
	 */
	private static int number(JTextField field, String name) throws Exception {
		try {
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			throw new Exception(name + " must be a number!");
		}
	}

	/**
	 * A new client starts with the defaults of the record: 10 and 15 minutes before the warning and
	 * the logout, and no terms, cap, fee, minimum or courtesy PAs.
	 */
	private void setClient(Client c) {
		// The seven defaults are set before the null check so a new client shows them, while an
		// existing client's values overwrite all of them.
		_billTerms.setText("0");
		_billCap.setText("0");
		_billAdjust.setText("0");
		_billMin.setText("0");
		_paCourtesy.setText("0");
		_warnTime.setText("10");
		_kickTime.setText("15");
		if (c == null)
			return;
		_label.setText(c.getLabel());
		_title.setText(c.getTitle());
		_addr1.setText(c.getAddr1());
		_addr2.setText(c.getAddr2());
		_city.setText(c.getCity());
		selectState(_state, c.getState());
		_zip.setText(c.getZipCode());
		_phone.setText(c.getPhone());
		_fax.setText(c.getFax());
		_billTitle.setText(c.getBillTitle());
		_billAddr1.setText(c.getBillAddr1());
		_billAddr2.setText(c.getBillAddr2());
		_billCity.setText(c.getBillCity());
		selectState(_billState, c.getBillState());
		_billZip.setText(c.getBillZip());
		_billPON.setText(c.getBillPON());
		_billTerms.setText("" + c.getBillTerms());
		_billCap.setText("" + c.getMonthlyCap());
		_billAdjust.setText("" + c.getMonthlyFee());
		_billMin.setText("" + c.getBillMin());
		_paCourtesy.setText("" + c.getCourtesyPA());
		_warnTime.setText("" + c.getWarnTime());
		_kickTime.setText("" + c.getKickTime());
		_comments.setText(c.getComments());
		_appType.setSelectedItem(c.getAppType());
		_billType.setSelectedItem(c.getInvoiceType());
		_feeSchedule.setSelectedItem(c.getFeeSchedule());
		_cockpit.setSelectedItem(c.getCockpit());
		_paStatusNew.setSelectedItem(c.getNewStatusPA());
		_paStatusAuto.setSelectedItem(c.getAutoStatusPA());
		c.getFlags().set(_flags);
		c.getValueAdded().set(_valueAdded);
		c.getPAConfig().set(_paConfig);
		c.getNoteConfig().set(_noteConfig);
		c.getNoteFields().set(_noteFields);
		// Selects the listed user whose id equals the client's user id. With no match the combo
		// stays unselected.
		for (int i = 0; i < _contact.getItemCount(); i++)
			if (((User) _contact.getItemAt(i)).getId() == c.getUser())
				_contact.setSelectedIndex(i);
	}

	/**
	 * Arguments are evaluated left to right, so when several numbers are bad the first one
	 * reported follows the order Terms, Monthly Cap, Monthly Fee, Courtesy PA, Minimum, Warn,
	 * Logout. Every text except the comments is trimmed.
	 */
	private Client getClient(int id, int user) throws Exception {
		return new Client(id, (ProgramType.AppType) _appType.getSelectedItem(), user,
				(Client.PAStatusNew) _paStatusNew.getSelectedItem(), (Client.PAStatusAuto) _paStatusAuto.getSelectedItem(),
				(Client.BillType) _billType.getSelectedItem(), number(_billTerms, "Terms"), number(_billCap, "Monthly Cap"),
				number(_billAdjust, "Monthly Fee"), (Client.FeeSchedule) _feeSchedule.getSelectedItem(),
				number(_paCourtesy, "Courtesy PA"), _label.getText().trim(), _title.getText().trim(), _addr1.getText().trim(),
				_addr2.getText().trim(), _city.getText().trim(), stateCode(_state), _zip.getText().trim(),
				_phone.getText().trim(), _fax.getText().trim(), (Client.CockpitLoad) _cockpit.getSelectedItem(),
				new VBitSet(_flags), new VBitSet(_valueAdded), new VBitSet(_paConfig), new VBitSet(_noteConfig),
				new VBitSet(_noteFields), _billTitle.getText().trim(), _billAddr1.getText().trim(),
				_billAddr2.getText().trim(), _billCity.getText().trim(), stateCode(_billState), _billZip.getText().trim(),
				_billPON.getText().trim(), number(_billMin, "Minimum"), _comments.getText(),
				number(_warnTime, "Warn"), number(_kickTime, "Logout"), true);
	}

	/**
	 * The new primary contact as a full user of the client: an administrator with all access who
	 * must change the temporary password at the first login.
	 */
	private User getContact(int id, Client client, String password) {
		// Needs _newContact set. The name, phone, email and login come from it, the state comes
		// from the client form's state box, and the address comes from the given client.
		User u = _newContact;
		return new User(id, (State) _state.getSelectedItem(), u.getFName(), u.getMName(), u.getLName(), u.getPhone(),
				u.getEmail(), u.getLogin(), password, client.getAddr1(), client.getAddr2(), client.getCity(),
				client.getZipCode(), "", DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS, User.MainRole.ADMIN,
				User.Access.ALL, User.Theme.METAL, false, false, false, client, true, true);
	}

	/**
	 * A new contact is stored first, as the client names its user by id; once the client has its
	 * id, the contact is stored again as the client's user.
	 */
	private void save() {
		Client c;
		try {
			User contact = (User) _contact.getSelectedItem();
			// A contact still to be stored counts as chosen while the client is checked.
			int user = (_newContact != null) ? -1 : (contact == null ? 0 : contact.getId());
			// Id 0 for a new client. This same c is what gets sent when no contact is new.
			c = getClient(_client == null ? 0 : _client.getId(), user);
			Object o = c.validate();
			// The new contact is checked too, with id 0 and an empty password, so a bad contact
			// stops the save before the password prompt and before anything is sent.
			if (o == null && _newContact != null)
				o = getContact(0, c, "").validate();
			// validate returns null when valid; anything else is shown through its toString.
			if (o != null)
				throw new Exception(o.toString());
		} catch (Exception e) {
			// Also catches number's messages. Nothing has been sent at this point.
			MsgDlg.showError(this, e.getMessage());
			return;
		}
		try {
			if (_newContact != null) {
				JTextField jpass = new JTextField(30);
				String pass = "";
				// A cancelled prompt leaves pass empty, so it fails the length check below just
				// like a short entry.
				if (JComponentDialog.show("Enter New Temporary Password",
						"New password for " + _newContact.getLogin() + " (minimum 8 characters):", jpass) != null)
					pass = jpass.getText();
				// A password of fewer than 8 characters, for example 7, aborts here with nothing
				// sent and the dialog still open.
				if (pass.length() < 8) {
					MsgDlg.showWarning(this, "The client was not saved." +
							"\nEither password was too short or dialogue cancelled.");
					return;
				}
				// Sent linked to Client.getBogus(), since the client itself is not stored yet. The
				// u.getId() read after this send is the contact id used below.
				User u = getContact(_newContact.getId(), Client.getBogus(), pass);
				u.send(_comm);
				// Kept with its id, so a retry after a failure below updates this user.
				_newContact = new User(u.getId(), u.getFName(), u.getMName(), u.getLName(), u.getPhone(), u.getEmail(),
						u.getLogin());
				// Rebuilt with the stored contact's id, keeping c's id, which is 0 for a new
				// client.
				c = getClient(c.getId(), u.getId());
				c.send(_comm);
				// Holding the sent client here means that if the final send fails and OK is
				// pressed again, the client is rebuilt with this id rather than 0.
				_client = c;
				// Sent again, now linked to the stored client, with an empty password.
				getContact(u.getId(), c, "").send(_comm);
				// Cleared only after all three sends, so a failure in an earlier send leaves the
				// contact path in place for the retry.
				_newContact = null;
			} else {
				c.send(_comm);
			}
			// Reached only when every send succeeded.
			_saved = c;
			dispose();
		} catch (Exception e) {
			// Whatever was sent before the failure stays sent, and the dialog stays open.
			MsgDlg.showException(this, e);
		}
	}
}
