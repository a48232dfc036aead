/*
 * Drives a detailed service report screen whose filters include a sort order, a client setting and
 * two rows of service flag checkboxes, one to include and one to exclude. Saved queries flow in
 * through runQuery, which copies each parameter back onto the controls and then searches. Screen
 * state flows out through readScreen, which packs the controls into a new Query using the same
 * parameter positions runQuery reads. The shared _query field carries values the screen cannot
 * edit from one query to the next. The footer shows minute, unit and payment totals, with the
 * payment totals only for users holding the financial permission.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.milan.data.ClientSetting;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Program;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.DateTime;

public class ServiceDetailedReport extends ServiceReport {
  private JComboBox _order;
  private LinkBox _clientSetting;
  /**
   * Exclude flags, one checkbox per flag label; shown beside the "Exclude" label and packed into
   * the first string parameter of the query.
   */
  private JCheckBox[] _flagsE = new JCheckBox[ServiceSequence.Flags.LABELS.length];
  /**
   * Include flags, parallel to _flagsE; shown beside the "Include" label and packed into the
   * second string parameter.
   */
  private JCheckBox[] _flagsI = new JCheckBox[ServiceSequence.Flags.LABELS.length];
  private JLabel _totalMinutes, _totalUnits, _totalPaid, _totalUnpaid;
  private List<ClientSetting> _clientSettings;
  
  public ServiceDetailedReport(ReportsPanel reditor, Session session, MilanIO io, boolean bulk) {
    super(reditor, session, io, getQueryType(session), 2, bulk);
    JPanel p1 = new JPanel();
    JPanel p2 = new JPanel();
    p1.setLayout(new GridBagLayout());
    p2.setLayout(new GridBagLayout());
    // Because i < n, x equals i and y is always 0, so every flag checkbox sits on a single row.
    for (int i = 0, y, x, n = ServiceSequence.Flags.LABELS.length; i < n; i++) {
      x = i % n;
      y = i / n;
      _flagsE[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
      _flagsI[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
      p1.add(_flagsE[i], new GBC(x, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      p2.add(_flagsI[i], new GBC(x, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
    }
    _clientSettings = new ArrayList<ClientSetting>(_session.getClientSettings().size());
    // The bogus setting gives the list an entry besides the real settings; it is sorted along with
    // them, so it need not end up first.
    _clientSettings.add(ClientSetting.getBogus());
    _clientSettings.addAll(_session.getClientSettings());
    Collections.sort(_clientSettings, new OrderByToStringIgnoreCase());
    _order = new JComboBox(DetailedOrder.getItems());
    int row = 3;
    _clientSetting = new LinkBox<ClientSetting>(_clientSettings, true);
    add(new JLabel("Order"), new GBC(0, row, 1, 1, 0, 0, GBC.WEST,
      GBC.BOTH));
    add(_order, new GBC(1, row, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(new JLabel("Setting"), new GBC(2, row, 1, 1, 0, 0, GBC.WEST, 
      GBC.BOTH));
    add(_clientSetting, new GBC(3, row, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(new JLabel("Include"), new GBC(0, row + 1, 1, 1, 0, 0, GBC.WEST, 
      GBC.BOTH));
    add(p2, new GBC(1, row + 1, 1, 1, .5, 0, GBC.WEST, GBC.BOTH));
    add(new JLabel("Exclude"), new GBC(2, row + 1, 1, 1, 0, 0, GBC.WEST, 
      GBC.BOTH));
    add(p1, new GBC(3, row + 1, 1, 1, .5, 0, GBC.WEST, GBC.BOTH));
    defaults();
  }
  
  protected void addFooter(JPanel jp) {
    _totalMinutes = new JLabel("");
    _totalUnits = new JLabel("");
    _totalPaid = new JLabel("");
    _totalUnpaid = new JLabel("");
    JPanel p = new JPanel();
    p.add(_totalRows);
    p.add(_totalMinutes);
    p.add(_totalUnits);
    // Paid and unpaid labels join the footer only with the financial permission, matching
    // setResults2, which fills them only under the same check.
    if (_session.hasPerm(Session.Perm.FINANCIAL)) {
      p.add(_totalPaid);
      p.add(_totalUnpaid);
    }
    jp.add(p, new GBC(0, 4, 6, 1, 0, 0, GBC.EAST, GBC.NONE));
    return;
  }

  /**
   * Totals come from the first result row: column 0 is minutes and 1 is units; columns 2 and 3
   * (paid, unpaid) are read only for financial users, whose query type is the admin variant. An
   * empty result leaves all four labels blank.
   */
  protected void setResults2(List<List<Object>> rows) {
    _totalMinutes.setText("");
    _totalUnits.setText("");
    _totalPaid.setText("");
    _totalUnpaid.setText("");
    if (rows.size() > 0) {
      _totalMinutes.setText("Minutes: " + rows.get(0).get(0));
      _totalUnits.setText("Units: " + rows.get(0).get(1));
      if (_session.hasPerm(Session.Perm.FINANCIAL)) {
        _totalPaid.setText("Paid: " + rows.get(0).get(2));
        _totalUnpaid.setText("Unpaid: " + rows.get(0).get(3));
      }
    }
    return;
  }

  /**
   * Picks the admin query variant for financial users and the plain one otherwise. Any
   * construction failure is printed and null is returned.
   */
  private static Query.QueryType getQueryType(Session session) {
    Query.QueryType qt = null;
    try {
      String qtStr;
      if (session.hasPerm(Session.Perm.FINANCIAL)) {
        qtStr = "NoteDetailAdmin";
      } else {
        qtStr = "NoteDetail";
      }
      qt = new Query.QueryType(new ReportStruct(), qtStr);
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
    return qt;
  }

  /**
   * Restores the screen from q and then searches. clear() runs first, so a control whose id
   * matches no item keeps its cleared selection. If several items share the id, the last one is
   * selected.
   */
  public boolean runQuery(Query q) {
    int i, n, val;
    clear();
    n = _patient.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam1();
      if (val == ((Patient)_patient.getItemAt(i)).getId()) {
        _patient.setSelectedIndex(i);
      }
    }
    n = _therapist.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam2();
      if (val == ((Therapist)_therapist.getItemAt(i)).getId()) {
        _therapist.setSelectedIndex(i);
      }
    }
    n = _program.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam5();
      if (val == ((Program)_program.getItemAt(i)).getId()) {
        _program.setSelectedIndex(i);
      }
    }
    n = _activity.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam3();
      if (val == ((Lookup)_activity.getItemAt(i)).getId()) {
        _activity.setSelectedIndex(i);
      }
    }
    n = _facility.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam4();
      if (val == ((Facility)_facility.getItemAt(i)).getId()) {
        _facility.setSelectedIndex(i);
      }
    }
    n = _status.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam6();
      if (val == ((ServiceSequence.Status)_status.getItemAt(i)).getId()) {
        _status.setSelectedIndex(i);
      }
    }
    n = _order.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam7();
      if (val == ((DetailedOrder)_order.getItemAt(i)).getId()) {
        _order.setSelectedIndex(i);
      }
    }
    n = _dateType.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam8();
      if (val == ((Report.DateType)_dateType.getItemAt(i)).getId()) {
        _dateType.setSelectedIndex(i);
      }
    }
    // The client setting is stored as a string, so it is compared with each setting id turned into
    // text.
    n = _clientSetting.getItemCount();
    for (i = 0; i < n; i++) {
      if (q.getStrParam5().equals(
        ((ClientSetting)_clientSetting.getItemAt(i))
        .getId() + "")) {
        _clientSetting.setSelectedIndex(i);
      }
    }
    if (q.getDateParam3() != null) {
      _pStart.setDateTime(q.getDateParam3());
    }
    if (q.getDateParam4() != null) {
      _pStop.setDateTime(q.getDateParam4());
    }
    // An unparsable or missing flag string leaves its mask at 0, so every checkbox in that row
    // stays unchecked. If the first string parses and the second fails, only the exclude row is
    // restored.
    int f = 0, l = 0;
    try {
      f = (new Integer(q.getStrParam1())).intValue();
      l = (new Integer(q.getStrParam2())).intValue();
    } catch (Exception ex) {
      // Do nothing
    }
    (new VBitSet(f, ServiceSequence.Flags.LABELS.length)).set(_flagsE);
    (new VBitSet(l, ServiceSequence.Flags.LABELS.length)).set(_flagsI);
    // Stored so readScreen can carry over the date and string parameters that this screen does not
    // edit.
    _query = q;
    _print.setEnabled(false);
    return search();
  }
  
  /**
   * Builds the query from the controls. The first two date parameters and string parameters 3 and
   * 4 are copied from _query, so _query must already hold a query. The flag masks and the client
   * setting id travel as decimal strings, which runQuery parses back.
   */
  protected Query readScreen() throws Exception {
    int future = ((ServiceSequence.Status)_status.getSelectedItem()).getId();
    int dateType = ((Report.DateType)_dateType.getSelectedItem()).getId();
    int orderBy = ((DetailedOrder)_order.getSelectedItem()).getId();
    int service = ((Lookup)_activity.getSelectedItem()).getId();
    int patient = _patient.getSelectedItemId();
    int therapist = _therapist.getSelectedItemId();
    int facility = _facility.getSelectedItemId();
    int program = ((Program)_program.getSelectedItem()).getId();
    String flagsE = (new VBitSet(_flagsE)).intValue() + "";
    String flagsI = (new VBitSet(_flagsI)).intValue() + "";
    String clientSetting = _clientSetting.getSelectedItemId() + "";
    Query.QueryType qt = getQueryType(_session);
    return new Query(qt, patient, therapist, service, facility, program, future, 
      orderBy, dateType, _query.getDateParam1(), _query.getDateParam2(), 
      _pStart.getDateTime(), _pStop.getDateTime(), flagsE, flagsI, 
      _query.getStrParam3(), _query.getStrParam4(), clientSetting,
      _session.getTimeZones());
  }
  
  protected void clear() {
    super.clear();
    _clientSetting.setSelectedIndex(0);
    _totalMinutes.setText("");
    _totalUnits.setText("");
    _totalPaid.setText("");
    _totalUnpaid.setText("");
    // the flags clearing is in here
    (new VBitSet(0, ServiceSequence.Flags.LABELS.length)).set(_flagsE);
    (new VBitSet(0, ServiceSequence.Flags.LABELS.length)).set(_flagsI);
    // Index 6 is "Start" in DetailedOrder's list, because getItems builds the items in the order
    // of desc.
    _order.setSelectedIndex(6);
    return;
  }
  
  protected void defaults() {
    clear();
    // Applies clear() and then overrides the status. The stop date is set to now in the user's
    // custom time zone.
    _status.setSelectedIndex(5);
    DateTime pStop = new DateTime(_session.getUserCustomTZ().getZone());
    _pStop.setDateTime(pStop);
    return;
  }

  /**
   * A sort choice whose id is its index into desc. Because getItems creates one item per index in
   * order, a combo box index equals the item's id.
   */
  public static class DetailedOrder {
    private final static String[] desc = new String[]{
      "Changed", "Facility", "Id", "Minutes", "Program", "Service", "Start",
      "Status", "Therapist",
    };
    private int _type;

    public DetailedOrder(int type) throws Exception {
      if (type < 0 || type >= desc.length) {
        throw new Exception("Unknown Order");
      }
      _type = type;
      return;
    }

    /**
     * Looks the name up exactly, with case counting; an unmatched name throws.
     */
    public DetailedOrder(String name) throws Exception {
      _type = -1;
      for (int i = 0; i < desc.length; i++) {
        if (name.equals(desc[i])) {
          _type = i;
        }
      }
      if (_type < 0) {
        throw new Exception("Unknown Order");
      }
      return;
    }

    public int getId() {
      return _type;
    }

    public String toString() {
      return desc[_type];
    }

    /**
     * The catch cannot fire here, since every index passed is within range.
     */
    public static DetailedOrder[] getItems() {
      DetailedOrder[] oa = new DetailedOrder[desc.length];
      try {
        for (int i = 0; i < desc.length; i++) {
          oa[i] = new DetailedOrder(i);
        }
      } catch (Exception ex) {
        // Do nothing
      }
      return oa;
    }
  }
}
