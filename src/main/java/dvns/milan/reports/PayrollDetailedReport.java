/*
 * Screen for a detailed payroll report built on ServiceReport. It adds a payroll-number field and
 * two rows of service-flag checkboxes, one to include and one to exclude, next to the inherited
 * filters, and it shows three totals in the footer. runQuery copies a saved Query onto the
 * controls and then calls search(). readScreen does the reverse and packs the controls into a new
 * "PayrollDetail" Query. The integer slots match between the two: 1 patient, 2 therapist, 3
 * activity, 4 facility, 6 status, 7 payroll and 8 date type; string slots 1 and 2 hold the exclude
 * and include flags as decimal bit masks.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.UIUtils;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class PayrollDetailedReport extends ServiceReport {
  private JLabel _payDur;
  private JLabel _payUnits;
  private JLabel _payAmt;
  private JTextField _payroll;
  /**
   * One checkbox per flag label for flags to exclude; _flagsI mirrors it for flags to include, and
   * VBitSet converts both arrays to and from integer bit masks.
   */
  private JCheckBox[] _flagsE = new JCheckBox[ServiceSequence.Flags.LABELS.length];
  private JCheckBox[] _flagsI = new JCheckBox[ServiceSequence.Flags.LABELS.length];

  public PayrollDetailedReport(ReportsPanel panel, Session session, MilanIO sio) {
    // The query type is built in a static helper before any field exists; if building it throws,
    // null is handed to the superclass.
    super(panel, session, sio, getQueryType(session), 1, false);
    JPanel jpE = new JPanel();
    JPanel jpI = new JPanel();

    jpE.setLayout(new GridBagLayout());
    jpI.setLayout(new GridBagLayout());
    int c = ServiceSequence.Flags.LABELS.length;
    for (int i = 0; i < c; i++) {
      _flagsE[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
      _flagsI[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
      // Because c equals the label count, i%c is just i and i/c is always 0, so every checkbox
      // sits in one row; with 4 labels, for example, they take columns 0 to 3 of row 0.
      jpE.add(_flagsE[i], new GBC(i%c, i/c, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      jpI.add(_flagsI[i], new GBC(i%c, i/c, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
    }

    _payroll = UIUtils.createTextField(0);
    // Row 3 of the inherited grid holds the payroll field and the include and exclude panels; each
    // panel gets weight 0.5, so the two split any extra width evenly.
    int row = 3;
    add(new JLabel("Payroll"), new GBC(0, row, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
    add(_payroll, new GBC(1, row, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
    
    add(new JLabel("Include"), new GBC(2, row, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
    add(jpI, new GBC(3, row, 1, 1, 0.5, 0, GBC.WEST, GBC.HORIZONTAL));
    add(new JLabel("Exclude"), new GBC(4, row, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
    add(jpE, new GBC(5, row, 1, 1, 0.5, 0, GBC.WEST, GBC.HORIZONTAL));
    // Runs after the checkboxes and the payroll field exist, since clear() resets them.
    defaults();
  }

  private static Query.QueryType getQueryType(Session session) {
    Query.QueryType qt = null;
    try {
      ReportStruct reportStruct = new ReportStruct();
      qt = new Query.QueryType(reportStruct, "PayrollDetail");
    } catch (Exception e) {
    }
    return qt;
  }

  /**
   * Each combo loop selects the item whose id equals the matching query parameter; if several
   * items share the id the last one wins, and if none matches the loop leaves the selection as it
   * is.
   */
  public boolean runQuery(Query query) {
    clear();
    for (int i = 0; i < _patient.getItemCount(); i++) {
      if (query.getIntParam1() == (((Patient)_patient.getItemAt(i)).getId()))
        _patient.setSelectedIndex(i);
    }
    for (int i = 0; i < _therapist.getItemCount(); i++) {
      if (query.getIntParam2() == (((Therapist)_therapist.getItemAt(i)).getId()))
        _therapist.setSelectedIndex(i);
    }
    for (int i = 0; i < _activity.getItemCount(); i++) {
      if (query.getIntParam3() == (((Lookup)_activity.getItemAt(i)).getId()))
        _activity.setSelectedIndex(i);
    }
    for (int i = 0; i < _facility.getItemCount(); i++) {
      if (query.getIntParam4() == (((Facility)_facility.getItemAt(i)).getId()))
        _facility.setSelectedIndex(i);
    }
    for (int i = 0; i < _status.getItemCount(); i++) {
      if (query.getIntParam6() == (((ServiceSequence.Status)_status.getItemAt(i)).getId()))
        _status.setSelectedIndex(i);
    }
    for (int i = 0; i < _dateType.getItemCount(); i++) {
      if (query.getIntParam8() == (((Report.DateType)_dateType.getItemAt(i)).getId()))
        _dateType.setSelectedIndex(i);
    }
    // Only a positive payroll number is shown; 0, or the -1 that readScreen stores for a blank
    // field, leaves the field empty.
    if (query.getIntParam7() > 0)
      _payroll.setText(query.getIntParam7()+"");
    if (query.getDateParam3() != null)
      _pStart.setDateTime(query.getDateParam3());
    if (query.getDateParam4() != null)
      _pStop.setDateTime(query.getDateParam4());
    // Both masks default to 0, so no boxes are ticked. If the first string fails to parse, the
    // second is never parsed, so both stay 0.
    int num1 = 0;
    int num2 = 0;
    try {
      num1 = new Integer(query.getStrParam1()).intValue();
      num2 = new Integer(query.getStrParam2()).intValue();
    } catch (Exception e) {
    }
    // String 1 is the exclude mask and string 2 the include mask, matching flags1 and flags2 in
    // readScreen.
    VBitSet v1 = new VBitSet(num1, ServiceSequence.Flags.LABELS.length);
    v1.set(_flagsE);
    VBitSet v2 = new VBitSet(num2, ServiceSequence.Flags.LABELS.length);
    v2.set(_flagsI);

    // Kept because readScreen copies this query's date parameters 1 and 2 and string parameters 3
    // and 4 into the next query.
    _query = query;
    _print.setEnabled(false);
    return search();
  }

  /**
   * Build the footer panel for the report screen
   */
  protected void addFooter(JPanel panel) {
   _payDur = new JLabel("");
   _payUnits = new JLabel("");
   _payAmt = new JLabel("");
   JPanel jpFooter = new JPanel();
   jpFooter.add(_totalRows);
   jpFooter.add(_payDur);
   jpFooter.add(_payUnits);
   jpFooter.add(_payAmt);
   panel.add(jpFooter, new GBC(0, 2, 6, 1, 0, 0, GBC.EAST, GBC.NONE));
  }

  /**
   * Reads the first row of the totals result as duration, units and amount from columns 0, 1 and
   * 2; an empty list leaves all three labels blank.
   */
  protected void setResults2(List<List<Object>> tableList) {
    _payDur.setText("");
    _payUnits.setText("");
    _payAmt.setText("");
    if (tableList.size()>0) {
      _payDur.setText("Duration: "+tableList.get(0).get(0));
      _payUnits.setText("Units: "+tableList.get(0).get(1));
      _payAmt.setText("Amount: "+tableList.get(0).get(2));
    }
  }

  /**
   * Builds a query from the current controls and throws an exception with a user-facing message if
   * the payroll text is not an integer. _query must already be set, since dates 1 and 2 and
   * strings 3 and 4 are carried over from it.
   */
  protected Query readScreen() throws Exception {
    int status = ((ServiceSequence.Status)_status.getSelectedItem()).getId();
    int dateType = ((Report.DateType)_dateType.getSelectedItem()).getId();
    int activity = ((Lookup)_activity.getSelectedItem()).getId();
    int patient = _patient.getSelectedItemId();
    int therapist = _therapist.getSelectedItemId();
    int facility = _facility.getSelectedItemId();
    int rate = 0;
    // A blank payroll field yields -1, and rate is always sent as 0.
    int payroll = -1;
    try {
      String s = _payroll.getText();
      if (s.length() > 0)
        payroll = Integer.parseInt(s);
    } catch (NumberFormatException e) {
      throw new Exception("Payroll must be a number!");
    }
    // Each checkbox array is packed into an integer bit mask and sent as its decimal string.
    String flags1 = new VBitSet(_flagsE).intValue()+"";
    String flags2 = new VBitSet(_flagsI).intValue()+"";
    Query.QueryType qt = new Query.QueryType(new ReportStruct(), "PayrollDetail");
    Query query = new Query(qt, patient, therapist, activity, facility, rate, status, payroll,
                     dateType, _query.getDateParam1(), _query.getDateParam2(), _pStart.getDateTime(), _pStop.getDateTime(),
                     flags1, flags2, _query.getStrParam3(), _query.getStrParam4(),
                     "", _session.getTimeZones() );
    return query;
  }

  public void clear() {
    super.clear();
    _payDur.setText("");
    _payUnits.setText("");
    _payAmt.setText("");
    // A mask of 0 is applied to both arrays, so the flag boxes start unticked.
    VBitSet v1 = new VBitSet(0, ServiceSequence.Flags.LABELS.length);
    v1.set(_flagsE);
    VBitSet v2 = new VBitSet(0, ServiceSequence.Flags.LABELS.length);
    v2.set(_flagsI);
    _payroll.setText("");
  }

  public void defaults() {
    clear();
    _payDur.setText("");
    _payUnits.setText("");
    _payAmt.setText("");

    // Index 5 of the status list is the default selection, and the period end defaults to midnight
    // at the start of today.
    _status.setSelectedIndex(5);
    _pStop.setDateTime(new DateTime(new DateMidnight()));
  }

}
