/*
 * Builds and runs a modal editor for one service location and the NPI date ranges attached to it,
 * then returns the saved location. showDialog stacks two panels: ServiceLocationInfo holds the
 * address, type, time zone and date fields, and ServiceLocationPayorInfo holds a table of
 * ServiceLocationPayorSet rows. The rows are shown through ServiceLocationPayorColumnModel. On OK
 * both panels are validated first, then the location is sent, then its NPI rows are sent under the
 * location's id. The OK button and the NPI edit buttons appear only for a session that has ADMIN
 * and lacks NERF; other sessions get a read-only view with a Close button.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.RenderLocalDate;
import dvns.milan.MilanApp;
import dvns.milan.data.Address;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ServiceLocation;
import dvns.milan.data.ServiceLocationPayorSet;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

import org.joda.time.LocalDate;

public class ServiceLocationDialog extends JDialog
{
  // -----------------------------------------------------------
  // Setup

  public static ServiceLocation showDialog(Frame parent, ServiceLocation sl, final Session session, MilanIO milanio) throws Exception
  {
    // The same HTTPComm is passed to both panels and to both save calls, so every request made by
    // the dialog goes through this one connection.
    final HTTPComm comm = milanio.getComm();
    final JDialog d = UIUtils.createDialog(parent, sl == null ? "New Service Location" : sl.getName(), true);
    d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    final ServiceLocationInfo _servicelocationInfo = new ServiceLocationInfo(sl, session);
    // The NPI panel reads its initial rows from the session at construction, so it shows the
    // stored sets for sl, or whatever the session returns for a null location.
    final ServiceLocationPayorInfo _servicelocationPayorInfo = new ServiceLocationPayorInfo(sl, session, comm);

    Container contentPane = d.getContentPane();
    contentPane.setLayout(new GridBagLayout());
    contentPane.add(_servicelocationInfo, new GBC(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    contentPane.add(_servicelocationPayorInfo, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));

    JPanel panel = new JPanel();

    // The same ADMIN-without-NERF test is repeated inside ServiceLocationInfo.validateData and
    // save, so those methods do nothing for any other session.
    boolean editable = !session.hasPerm(Session.Perm.NERF) && session.hasPerm(Session.Perm.ADMIN);
    // A one-element array lets the anonymous OK action hand its result back to this method, and it
    // stays null unless a save completes.
    final ServiceLocation[] saved = new ServiceLocation[1];
    if (editable)
    {
      JButton b1 = new JButton(new AbstractAction("OK")
      {
        public void actionPerformed(ActionEvent evt)
        {
          try
          {
            // Validation runs on both panels before anything is sent, so a bad NPI row stops the
            // location itself from being saved; the dialog stays open after showing the error.
            _servicelocationInfo.validateData(session);
            _servicelocationPayorInfo.validateData();
          }
          catch (Exception e)
          {
            MsgDlg.showError(d, e);
            return;
          }

          try
          {
            // getServiceLocation builds a fresh object from the fields, separate from the one
            // validateData checked, but from the same field values.
            ServiceLocation s = _servicelocationInfo.getServiceLocation();
            // The location is sent before the payor sets because the payor save copies s.getId()
            // into each row. If the payor save then fails, the location has already been sent and
            // the dialog stays open.
            _servicelocationInfo.save(session, s, comm);
            _servicelocationPayorInfo.save(s, session, comm);
            saved[0] = s;
            d.dispose();
          }
          catch (Exception e)
          {
            MsgDlg.showException(d, e);
          }
        }
      });
      b1.setMnemonic('O');
      panel.add(b1);
    }

    // Called after the constructor has filled the fields, so setEditable can lock the type combo
    // when an existing name is present.
    _servicelocationInfo.setEditable(editable, session.hasPerm(Session.Perm.ADMIN));

    JButton b2 = new JButton(new AbstractAction(editable ? "Cancel" : "Close")
    {
      public void actionPerformed(ActionEvent evt)
      {
        d.dispose();
      }
    });
    b2.setMnemonic('C');
    panel.add(b2);

    contentPane.add(panel, new GBC(0, 100, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));

    // Show
    d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // setVisible blocks on this modal dialog until OK or Cancel disposes it, so saved[0] is read
    // only after the user is done.
    MilanApp.forceFit(d, false);
    d.setVisible(true);
    return saved[0];
  }

  private static class ServiceLocationInfo extends JPanel
  {
    /**
     * Panel of location fields. setServiceLocation loads it, getServiceLocation reads it back into
     * a new ServiceLocation, and save sends that object and updates the session's cached list.
     */
    final JTextField _name = UIUtils.createTextField(10);
    final JTextField _address1 = UIUtils.createTextField(10);
    final JTextField _phone = UIUtils.createTextField(10);
    final JTextField _fax = UIUtils.createTextField(10);
    @SuppressWarnings("rawtypes")
	final LinkBox _city = new LinkBox<>(Address.getCities(), true);
    final JTextField _zip = UIUtils.createTextField(10);
    final DateTimeEditor _effective = new DateTimeEditor(true, "Effective");
    final DateTimeEditor _expires = new DateTimeEditor(true, "Expires");
    @SuppressWarnings("rawtypes")
	JComboBox _type;
    @SuppressWarnings("rawtypes")
	JComboBox _timeZone;
    @SuppressWarnings("rawtypes")
	JComboBox _state;

    ServiceLocation _servicelocation;
    Session _session;

    List<State> _states = new ArrayList<State>();

    @SuppressWarnings("unchecked")
	public ServiceLocationInfo(ServiceLocation osl, Session session)
    {
      super(new GridBagLayout());
      _session = session;

      // Works on a copy so the session's list keeps every facility type; the copy is sorted and
      // three specific types are then removed from the choices.
      List<Lookup> serviceLocationTypes = new ArrayList<Lookup>(session.getFacilityTypes());
      Collections.sort(serviceLocationTypes);
      serviceLocationTypes.remove(session.getFacilityType(9999));
      serviceLocationTypes.remove(session.getFacilityType(11));
      serviceLocationTypes.remove(session.getFacilityType(12));
      _type = new JComboBox(serviceLocationTypes.toArray());
      _timeZone = new JComboBox(_session.getTimeZones().toArray());

      _states.addAll(session.getStates());
      _state = new JComboBox(_states.toArray());
      // The state list comes from the session in its own order, so index 37 selects whatever state
      // sits at that position in that list.
      _state.setSelectedIndex(37);

      setBorder(new TitledBorder("Service Location Information"));

      add(new JLabel("Name"), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_name, new GBC(1, 0, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Phone"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_phone, new GBC(3, 0, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("Address"), new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_address1, new GBC(1, 1, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Fax"), new GBC(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_fax, new GBC(3, 1, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("City"), new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_city, new GBC(1, 2, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("State"), new GBC(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(_state, new GBC(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(new JLabel("Zip"), new GBC(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(_zip, new GBC(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));

      add(new JLabel("Type"), new GBC(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_type, new GBC(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("Effective"), new GBC(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_effective, new GBC(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Time Zone"), new GBC(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_timeZone, new GBC(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Expires"), new GBC(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_expires, new GBC(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      setServiceLocation(osl);
    }

    private void setServiceLocation(ServiceLocation osl)
    {
      _servicelocation = osl;

      // Every field is reset first, so a null osl leaves a blank form with a state at index 37, no
      // type or time zone, and the full LOCALTIMEBEGINS to LOCALTIMEENDS range.
      _name.setText("");
      _address1.setText("");
      _phone.setText("");
      _fax.setText("");
      _city.setText("");
      _state.setSelectedIndex(37);
      _zip.setText("");
      _timeZone.setSelectedIndex(-1);
      _type.setSelectedIndex(-1);
      // Any exception from setting the default dates is ignored. The setLocalDate calls for an
      // existing location below are not guarded, so their failures propagate out of the
      // constructor and showDialog.
      try
      {
        _effective.setLocalDate(DateUtils.LOCALTIMEBEGINS);
        _expires.setLocalDate(DateUtils.LOCALTIMEENDS);
      }
      catch (Exception ex)
      {
      }

      if (osl != null)
      {
        _name.setText(osl.getName());
        _address1.setText(osl.getAddr1());
        _phone.setText(osl.getPhone());
        _fax.setText(osl.getFax());
        _city.setText(osl.getCity());
        _state.setSelectedItem(osl.getState());
        _zip.setText(osl.getZipCode());
        _type.setSelectedItem(osl.getType());
        _effective.setLocalDate(osl.getEffective());
        _expires.setLocalDate(osl.getExpires());
        _timeZone.setSelectedItem(osl.getTimeZone());
      }
    }

    protected void validateData(Session session) throws Exception
    {
      // Returns without checking when the session may not edit.
      if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN))
      {
        return;
      }

      ServiceLocation sl = getServiceLocation();
      // validate returns null when the location is acceptable. An Exception result is rethrown as
      // is, and any other object becomes the message of a new Exception.
      Object o = sl.validate();
      if (o != null)
      {
        if (o instanceof Exception)
        {
          throw (Exception) o;
        }
        throw new Exception(o.toString());
      }

      // Registers a time zone the session has not yet seen for service locations. This happens
      // during validation, so it takes effect even if the later send fails.
      if (!session.getSLZones().contains(sl.getTimeZone()))
      {
        session.addServiceLocationTimeZone(sl.getTimeZone());
      }
    }

    protected ServiceLocation getServiceLocation() throws Exception
    {
      // The id is 0 for a new location, otherwise the edited location's id. The client is always
      // taken from the session's current user.
      ServiceLocation sl = new ServiceLocation(

      _servicelocation == null ? 0 : _servicelocation.getId(), _session.getUser().getClient(),
          (Lookup) _type.getSelectedItem(), _name.getText(), _address1.getText(), _city.getText(),
          (State) _state.getSelectedItem(), _zip.getText(), _phone.getText(), _fax.getText(),
          _effective.getDate(), _expires.getDate(), (CustomTimeZone)_timeZone.getSelectedItem(), true);
      return sl;
    }

    protected void save(Session session, ServiceLocation s, HTTPComm comm) throws Exception
    {
      if (session.hasPerm(Session.Perm.NERF) || !session.hasPerm(Session.Perm.ADMIN))
      {
        return;
      }

      // After the send, the session's cached list is updated: any entry with the same id is
      // dropped, the new object is appended, and the list is re-sorted. This keeps one entry per
      // id.
      s.send(comm);

      List<ServiceLocation> offices = session.getServiceLocations();
      for (Iterator<ServiceLocation> iter = offices.iterator(); iter.hasNext();)
      {
        ServiceLocation sl = iter.next();
        if (sl.getId() == s.getId())
        {
          iter.remove();
        }
      }
      offices.add(s);
      Collections.sort(offices);
    }

    protected void setEditable(boolean editable, boolean admin)
    {
      // Only ADMIN controls whether the name can be typed, independent of the broader editable
      // flag. The state combo is made non-editable, which still leaves selection from its list.
      _name.setEditable(admin);
      _address1.setEditable(editable);
      _phone.setEditable(editable);
      _fax.setEditable(editable);
      _city.setEnabled(editable);
      _state.setEditable(false);
      _zip.setEditable(editable);
      // A non-empty name means an existing location was loaded, and its type is then fixed.
      if (!(_name.getText().equals("")))
      {
        _type.setEnabled(false);
      }
      _effective.setEnabled(editable);
      _expires.setEnabled(editable);
    }

  }

  /**
   * Panel listing the location's NPI sets. Edit, Add and Remove change only the table's list and
   * set _dirty; nothing is sent until save runs from the OK action.
   */
  private static class ServiceLocationPayorInfo extends JPanel
  {
    Session _session;
    ServiceLocation _servicelocation;
    ServiceLocationPayorColumnModel _slpcm;
    JTable _slptable;

    public ServiceLocationPayorInfo(ServiceLocation serviceLocation, Session s, HTTPComm c) throws Exception
    {
      super(new GridBagLayout());

      _session = s;
      _servicelocation = serviceLocation;
      _dirty = false;

      setBorder(new TitledBorder("Service Location NPI's"));

      List<ServiceLocationPayorSet> npis = s.getSLPSs(serviceLocation);
      _slpcm = new ServiceLocationPayorColumnModel(s, npis);
      _slptable = _slpcm.createTable();
      _slptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      _slptable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
      JScrollPane scroll = new JScrollPane(_slptable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

      // Double click or middle button will launch the edit dialog
      _slptable.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent me)
        {
          if (me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2)
          {
            editPayor(_session);
          }
        }
      });

      Dimension pref = scroll.getPreferredSize();
      Dimension size = new Dimension(pref.width, 120);
      scroll.setPreferredSize(size);
      scroll.setSize(size);
      add(scroll, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      // Without these buttons a read-only user can still double-click a row. That opens the edit
      // dialog and may change the local list, but the OK button needed to save it is absent.
      if (!_session.hasPerm(Session.Perm.NERF) && _session.hasPerm(Session.Perm.ADMIN))
      {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        JButton edit = new JButton(new AbstractAction("Edit")
        {
          public void actionPerformed(ActionEvent e)
          {
            editPayor(_session);
          }
        });
        JButton add = new JButton(new AbstractAction("Add")
        {
          public void actionPerformed(ActionEvent e)
          {
            addPayor(_session);
          }
        });
        JButton del = new JButton(new AbstractAction("Remove")
        {
          public void actionPerformed(ActionEvent e)
          {
            delPayor();
          }
        });

        buttonPanel.add(edit, new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        buttonPanel.add(add, new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        buttonPanel.add(del, new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

        add(buttonPanel, new GBC(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));

      }
    }

    /**
     * True once any row has been edited, added or removed. It lets save skip all requests when the
     * list is unchanged.
     */
    boolean _dirty;

    private void editPayor(Session session)
    {
      // Exactly one selected row is required; with zero or several rows selected, an error is
      // shown instead.
      if (_slptable.getSelectedRowCount() != 1)
      {
        MsgDlg.showError(this, "Please select a payor to edit", "No Payor Selected");
        return;
      }
      int sel = _slptable.getSelectedRow();
      ServiceLocationPayorSet slp = _slpcm.getRow(sel);
      ServiceLocationPayorSet ps2 = ServiceLocationPayorSetDialog.show(_slptable, session, slp);
      // The edited copy replaces the original at the same index, so row order is kept. A null
      // result (cancelled) or an equal result leaves the list and _dirty untouched.
      if (ps2 != null && !ps2.equals(slp))
      {
        _slpcm.getList().remove(sel);
        _slpcm.getList().add(sel, ps2);
        _slpcm.fireTableDataChanged();
        _dirty = true;
      }
    }

    private void addPayor(Session session)
    {
      try
      {
        Payor payor = null;
        for (Payor p : _session.getPayors())
        {
          if (p.getBillType() == Payor.BillType.NOPAY)
          {
            payor = p;
          }
        }
        int client = _session.getUser().getClient().getId();
        Patient.FullChart fullchart = Patient.FullChart.REQUIRED;
        // A new row starts with the location's id, or 0 for an unsaved location, the user's client
        // id and the widest date range. It is added only if the dialog returns a non-null set, and
        // any exception is only printed.
        int serviceLocationid = _servicelocation == null ? 0 : _servicelocation.getId();
        ServiceLocationPayorSet set = new ServiceLocationPayorSet(serviceLocationid, client, 0, "", DateUtils.LOCALTIMEBEGINS,
            DateUtils.LOCALTIMEENDS, true);
        set = ServiceLocationPayorSetDialog.show(_slptable, session, set);
        if (set != null)
        {
          _slpcm.getList().add(set);
          _slpcm.fireTableDataChanged();
          _dirty = true;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    private void delPayor()
    {
      int sel = _slptable.getSelectedRow();
      if (sel == -1)
      {
        MsgDlg.showError(this, "You must select a NPI to delete", "No NPI Selected");
        return;
      }
      // Removal stops at one remaining row. For example, with two rows one can be removed, but the
      // last one cannot, which matches the at-least-one rule in validateData.
      if (_slpcm.getList().size() < 2)
      {
        MsgDlg.showError(this, "You need to have at least one NPI", "Too Few NPI's");
        return;
      }
      _slpcm.getList().remove(sel);
      _slpcm.fireTableDataChanged();
      _dirty = true;
    }

    @SuppressWarnings("unused")
	protected void validateData() throws Exception
    {
      List<ServiceLocationPayorSet> slpss = _slpcm.getList();
      if (slpss.size() < 1)
      {
        throw new Exception("You must have at least one NPI!");
      }

      for (ServiceLocationPayorSet slps : slpss)
      {
        Object o = slps.validate();
        if (o != null)
          throw new Exception(o.toString());
      }

      // Every pair is compared, including each row with itself. A row's own pair has equal NPIs
      // and is skipped, so only two rows with different NPIs and intersecting effective/expires
      // ranges raise the error. Rows sharing an NPI may overlap.
      for (ServiceLocationPayorSet slps1 : slpss)
      {
        for (ServiceLocationPayorSet slps2 : slpss)
        {
          if (!Objects.equals(slps1.getNPI(), slps2.getNPI())
              && DateUtils.intersects(slps1.getEffective(), slps1.getExpires(), slps2.getEffective(), slps2.getExpires()))
          {
            throw new Exception("NPI dates cannot overlap. Please check the dates and try again.");
          }
        }
      }
    }

    protected void save(ServiceLocation s, Session session, HTTPComm comm) throws Exception
    {
      if (!_dirty)
      {
        return;
      }

      // The first row is sent with set 0, and each later row is sent with the set number read back
      // from the previous copy via getSet. This ties the rows sent in one save to the value
      // returned after the first send.
      int set = 0;
      List<ServiceLocationPayorSet> newslpss = new ArrayList<ServiceLocationPayorSet>();
      for (ServiceLocationPayorSet slps : _slpcm.getList())
      {
        // The location id is written into the table's own row before copying, so rows added while
        // the location was new (id 0) carry the id assigned by the location save.
        slps.setServiceLocation(s.getId());
        ServiceLocationPayorSet nslps = new ServiceLocationPayorSet(slps, set);
        nslps.send(set, comm);
        set = nslps.getSet();
        newslpss.add(nslps);
      }
      if (newslpss.size() > 0)
      {
        // The new copies are appended to the session's list; existing entries in that list are not
        // removed here.
        session.getSLPSs().addAll(newslpss);
      }

    }

  }

  /**
   * Read-only three-column view (NPI, Effective, Expires) over the list it is given. The panel
   * edits that same list through getList and then fires a data change.
   */
  private static class ServiceLocationPayorColumnModel extends AbstractColumnModel<ServiceLocationPayorSet>
  {
    private Session _session;

    public ServiceLocationPayorColumnModel(Session session, List<ServiceLocationPayorSet> slps)
    {
      super(slps);
      _session = session;
    }

    @Override
    public boolean isCellEditable(int column, ServiceLocationPayorSet slp)
    {
      // No cell is editable in place; every change goes through ServiceLocationPayorSetDialog.
      return false;
    }

    public int getNumCols()
    {
      return 3;
    }

    public Object getColValue(int column, ServiceLocationPayorSet slp)
    {
      switch (column)
      {
      case 0:
        return slp.getNPI();
      case 1:
        return slp.getEffective();
      case 2:
        return slp.getExpires();
      default:
        return null;
      }
    }

    public String getTableName()
    {
      return "Service Location Payors";
    }

    public String getTitle(int column)
    {
      switch (column)
      {
      case 0:
        return "NPI";
      case 1:
        return "Effective";
      case 2:
        return "Expires";
      default:
        return "";
      }
    }

    public int getWidth(int column)
    {
      switch (column)
      {
      case 0:
        return 24;
      case 1:
      case 2:
        return 21;
      default:
        return 9;
      }
    }

    /**
     * Reporting LocalDate for the two date columns makes JTable pick the LocalDate renderer
     * registered in setTableRenderers.
     */
    public Class<?> getClass(int column)
    {
      switch (column)
      {
      case 0:
        return String.class;
      case 1:
      case 2:
        return LocalDate.class;
      default:
        return Object.class;
      }
    }

    @Override
    public void setTableRenderers(JTable table)
    {
      super.setTableRenderers(table);
      // Registered after the superclass call, so this renderer replaces any LocalDate renderer the
      // base class may have set.
      table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());
    }
  }

}
