/*
 * Edits or creates a facility through a RecordForm: showDialog passes in a FacilityInfo panel,
 * which fills its fields from the facility, builds a Facility from them in getRecord and stores it
 * in save. A new facility may be given to any client that the "Client" query lists. Changing that
 * client refills the Contact list with the client's users. An existing facility keeps its client.
 * save sends the record, then updates the session's facility list and facility time zones only
 * when the facility belongs to the user's own client.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Client;
import dvns.milan.data.Address;
import dvns.milan.data.Lookup;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.User;
import dvns.milan.data.Facility;
import dvns.milan.io.ClientsTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class FacilityDialog extends JDialog
{
  /**
   * Edits the facility (null for a new one) and stores it on OK. Returns the facility built
   * from the fields when the dialog closes, or null when they do not make one.
   */
  public static Facility showDialog(Frame parent, Facility t, final Session session, MilanIO milanio) throws Exception
  {
    // The title is "New Facility" for a null facility, else its label. The form and RecordForm get
    // the same session and MilanIO.
    return RecordForm.showDialog(parent, t == null ? "New Facility" : t.getLabel(), new FacilityInfo(t, session, milanio), session,
        milanio);
  }

  /**
   * Form panel for the facility's own fields. It keeps the facility it was opened with, so a save
   * keeps that id and client.
   */
  private static class FacilityInfo extends RecordForm<Facility>
  {
    final JTextField _name = UIUtils.createTextField(10);
    final JTextField _addr1 = UIUtils.createTextField(10);
    final JTextField _addr2 = UIUtils.createTextField(10);
    /**
     * The city box offers the known cities. Its text is set and read like a text field.
     */
    final LinkBox _city = new LinkBox<>(Address.getCities(), true);
    final JTextField _zip = UIUtils.createTextField(10);
    final JTextField _phone = UIUtils.createTextField(10);
    final JTextField _fax = UIUtils.createTextField(10);
    final DateTimeEditor _effective = new DateTimeEditor(true, "Effective");
    final DateTimeEditor _expires = new DateTimeEditor(true, "Expires");
    final JComboBox _type;
    final JComboBox _region;
    final JComboBox _user;
    final JComboBox _state;
    final JComboBox _timeZone;
    /**
     * Filled by the constructor: for a new facility, the user's own client then the others the
     * query finds; for an existing one, only its client.
     */
    final JComboBox _client = new JComboBox();

    /**
     * Null for a new facility. getRecord takes the id from it and setEditable locks the client
     * when it is set.
     */
    Facility _facility;
    Session _session;

    public FacilityInfo(Facility f, Session session, MilanIO milanio) throws Exception
    {
      _session = session;
      _facility = f;
      // Each combo list is the session's list at construction time.
      _type = new JComboBox(session.getFacilityTypes().toArray());
      _region = new JComboBox(session.getRegions().toArray());
      _user = new JComboBox(session.getUsers().toArray());
      _state = new JComboBox(session.getStates().toArray());
      _timeZone = new JComboBox(session.getTimeZones().toArray());

      setBorder(new TitledBorder("Facility Information"));

      add(new JLabel("Name"), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_name, new GBC(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Phone"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_phone, new GBC(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Fax"), new GBC(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_fax, new GBC(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("Address"), new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_addr1, new GBC(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Address 2"), new GBC(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_addr2, new GBC(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Contact"), new GBC(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_user, new GBC(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("City"), new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_city, new GBC(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("State"), new GBC(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_state, new GBC(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Zip"), new GBC(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_zip, new GBC(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("Type"), new GBC(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_type, new GBC(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Region"), new GBC(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_region, new GBC(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Time Zone"), new GBC(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_timeZone, new GBC(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("Effective"), new GBC(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_effective, new GBC(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Expires"), new GBC(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_expires, new GBC(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Client"), new GBC(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_client, new GBC(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      // A new facility starts with no type, region, contact or zone chosen, so each is picked.
      _type.setSelectedIndex(-1);
      _region.setSelectedIndex(-1);
      _user.setSelectedIndex(-1);
      _timeZone.setSelectedIndex(-1);
      // The dates start at the widest range DateUtils defines, and an existing facility's dates
      // replace them below.
      _effective.setLocalDate(DateUtils.LOCALTIMEBEGINS);
      _expires.setLocalDate(DateUtils.LOCALTIMEENDS);
      if (f == null)
      {
        // Until another client is chosen, the Contact list still holds the session's users.
        addClients(milanio);
      }
      else
      {
        // Listing only its own client keeps an existing facility with that client.
        _client.addItem(f.getClient());
        _name.setText(f.getLabel());
        _addr1.setText(f.getAddr1());
        _addr2.setText(f.getAddr2());
        _city.setText(f.getCity());
        _zip.setText(f.getZipCode());
        _phone.setText(f.getPhone());
        _fax.setText(f.getFax());
        // Type and time zone are selected by equality with the list entries.
        _type.setSelectedItem(f.getType());
        _timeZone.setSelectedItem(f.getTimeZone());
        // Region, contact and state are matched by id or code, since the lists hold other copies.
        for (int i = 0; i < _region.getItemCount(); i++)
        {
          if (f.getRegion() != null && ((Region) _region.getItemAt(i)).getId() == f.getRegion().getId())
          {
            _region.setSelectedIndex(i);
          }
        }
        for (int i = 0; i < _user.getItemCount(); i++)
        {
          if (f.getUser() != null && ((User) _user.getItemAt(i)).getId() == f.getUser().getId())
          {
            _user.setSelectedIndex(i);
          }
        }
        // The state is matched by code, ignoring case. When no code matches, the state selected
        // before, the list's first entry, stays.
        for (int i = 0; i < _state.getItemCount(); i++)
        {
          if (((State) _state.getItemAt(i)).getCode().equalsIgnoreCase(f.getState()))
          {
            _state.setSelectedIndex(i);
          }
        }
        // These replace the default dates set above.
        _effective.setLocalDate(f.getEffective());
        _expires.setLocalDate(f.getExpires());
      }
    }

    /**
     * A new facility's client is one of those Edit Clients lists, the user's own first; the
     * Contact list holds the chosen client's users.
     */
    private void addClients(MilanIO milanio) throws Exception
    {
      // The own client goes in first, so it is the first item and the default choice.
      Client own = _session.getUser().getClient();
      _client.addItem(own);
      // Runs the "Client" query once. Column 0 of each result row is read as a client id.
      Query q = new Query(new Query.QueryType(new ReportStruct(), "Client"), 0, 0, 0, 0, 1, 0, 0, 0, new DateTime(new DateMidnight()), null, null, null, "", "", "", "", "", _session.getTimeZones());
      milanio.runQuery(q, false);
      for (List<Object> row : q.getResult1())
      {
        int id = ((Integer) row.get(0)).intValue();
        // The own client is already listed, so it is skipped here to avoid listing it twice.
        if (id != own.getId())
        {
          // Each other client is loaded with its own call, so loading takes longer as the list
          // grows.
          _client.addItem(ClientsTransaction.getClient(id, _session, milanio.getComm()));
        }
      }
      // The listener is added after the items, so filling the list does not replace the Contact
      // list.
      _client.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The Contact list becomes the chosen client's users with none selected, so a contact
          // from the previous client cannot be kept.
          _user.setModel(new DefaultComboBoxModel(((Client) _client.getSelectedItem()).getUsers().toArray()));
          _user.setSelectedIndex(-1);
        }
      });
    }

    /**
     * Builds the facility from the fields, id 0 for a new one; it throws when a date does not
     * parse.
     */
    protected Facility getRecord() throws Exception
    {
      // Any combo with nothing selected gives null. A null state becomes the code "".
      Client client = (Client) _client.getSelectedItem();
      State state = (State) _state.getSelectedItem();
      // Text fields are trimmed, and a new facility gets id 0.
      return new Facility(_facility == null ? 0 : _facility.getId(), client, (Lookup) _type.getSelectedItem(),
          (Region) _region.getSelectedItem(), (User) _user.getSelectedItem(), _name.getText().trim(),
          _addr1.getText().trim(), _addr2.getText().trim(), _city.getText().trim(),
          state == null ? "" : state.getCode(), _zip.getText().trim(), _phone.getText().trim(),
          _fax.getText().trim(), _effective.getDate(), _expires.getDate(),
          (CustomTimeZone) _timeZone.getSelectedItem(), true);
    }

    protected void save(Facility th, Session session, HTTPComm comm) throws Exception
    {
      // The facility is sent first, so if sending throws, the session's lists are not changed.
      th.send(comm);
      // A facility made for another client is not one of the session's.
      if (th.getClient().getId() != session.getUser().getClient().getId())
      {
        return;
      }
      // Puts the saved facility into the session's facility list through RecordForm's replace.
      replace(session.getFacilities(), th);
      // A time zone is added only when the session does not already hold it, which keeps the zone
      // list free of repeats.
      if (!session.getFacZones().contains(th.getTimeZone()))
      {
        session.addFacilityTimeZone(th.getTimeZone());
      }
    }

    protected void setEditable(boolean editable)
    {
      // Text fields become read-only while the combo boxes, city box and date editors are
      // disabled.
      _name.setEditable(editable);
      _addr1.setEditable(editable);
      _addr2.setEditable(editable);
      _city.setEnabled(editable);
      _zip.setEditable(editable);
      _phone.setEditable(editable);
      _fax.setEditable(editable);
      _type.setEnabled(editable);
      _region.setEnabled(editable);
      _user.setEnabled(editable);
      _state.setEnabled(editable);
      _timeZone.setEnabled(editable);
      // The client can be chosen only for a new facility, and only when the form is editable.
      _client.setEnabled(editable && _facility == null);
      _effective.setEnabled(editable);
      _expires.setEnabled(editable);
    }
  }
}
