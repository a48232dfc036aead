/*
 * Provides the detailed patient search screen on top of PatientReport: an active-client filter
 * plus three boxes that each pick one extra result column by label. readScreen() turns each chosen
 * label into the name the "Patient" query expects and passes the three names as string params 2 to
 * 4, alongside the inherited filters. runQuery() restores the filters from a saved Query before
 * calling search(). clear() selects fixed positions in the sorted label list, so those positions
 * depend on the full set of labels.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class PatientDetailedReport extends PatientReport {
  private JComboBox _active;
  private JComboBox _extra1;
  private JComboBox _extra2;
  private JComboBox _extra3;

  /**
   * Display labels for the extra columns. A label that readScreen() does not rename is sent as
   * written, so a new label must either match the query's column name or get a mapping in each of
   * the three chains.
   */
  private String _extraFields[] = new String[] { "Record ID", "Alt ID", "Alt ID Type", "Admitted", "Discharged",
                                                 "Post Discharge Contact", "Address (Current only)", "Guardian", "GuardianshipType",
                                                 "SSN", "Phone", "DOB", "Misc", "Flags", "Race", "QATherapist", "Alerts",
                                                 "CDCAlert", "Comments", "Client Rights Updated", "Estimated Discharge Date",
                                                 "Facility", "Primary Diagnosis", "Referral Type", "Email", "Military Status",
                                                 "ACE Score", "Trauma Score", "Service Location", "AllowRehab", "LockUsage"};

  public PatientDetailedReport(ReportsPanel reditor, Session session, MilanIO io) {
    super(reditor, session, io, getQueryType(session), 0, false);

    // The array is sorted in place before the boxes are built, so all three boxes list it in
    // sorted order and the indexes in clear() count from that order. String sorting is
    // case-sensitive, which puts "DOB" before "Discharged".
    Arrays.sort(_extraFields);
    _extra1 = new JComboBox(_extraFields);
    _extra2 = new JComboBox(_extraFields);
    _extra3 = new JComboBox(_extraFields);
    _active = new JComboBox(Lookup.YesNoBoth.values());
    add(new JLabel("Active Client?"), new GBC(2,2,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_active, new GBC(3,2,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

    add(new JLabel("Extra Result 1 "), new GBC(0,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_extra1, new GBC(1,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(new JLabel("Extra Result 2 "), new GBC(2,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_extra2, new GBC(3,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(new JLabel("Extra Result 3 "), new GBC(4,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_extra3, new GBC(5,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

    // Runs last because it selects items in boxes created above.
    defaults();
  }

  private static Query.QueryType getQueryType(Session session) {
    try {
      return new Query.QueryType(new ReportStruct(), "Patient");
    } catch(Exception ex) { return null; }
  }

  @Override public boolean runQuery(Query query) {
    // Clearing first puts the three extra columns at the clear() picks. String params 2 to 4 are
    // not read back, so those picks stay. Each loop keeps the last item with a matching id.
    clear();

    for(int i=0; i<_therapist.getItemCount(); i++) if(query.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId()) _therapist.setSelectedIndex(i);
    for(int i=0; i<_facility.getItemCount(); i++) if(query.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId()) _facility.setSelectedIndex(i);
    for(int i=0; i<_payor.getItemCount(); i++) if(query.getIntParam5() == ((Payor)_payor.getItemAt(i)).getId()) _payor.setSelectedIndex(i);
    for(int i=0; i<_program.getItemCount(); i++) if(query.getIntParam6() == ((Program)_program.getItemAt(i)).getId()) _program.setSelectedIndex(i);
    for(int i=0; i<_region.getItemCount(); i++) if(query.getIntParam7() == ((Region)_region.getItemAt(i)).getId()) _region.setSelectedIndex(i);
    for(int i=0; i<_active.getItemCount(); i++) if(query.getIntParam8() == ((Lookup.YesNoBoth)_active.getItemAt(i)).getId()) _active.setSelectedIndex(i);

    // Date, name and id text come back only when present in the query.
    if(query.getDateParam1() != null) _date.setDateTime(query.getDateParam1());
    if(query.getStrParam1() != null) _name.setText(query.getStrParam1());
    if(query.getStrParam5() != null) _milanID.setText(query.getStrParam5());

    // Old results are emptied and view and print are disabled before search() runs.
    _totalRows.setText("Results: 0");
    _tableModel.setValues(new ArrayList());
    _view.setEnabled(false);
    _print.setEnabled(false);
    return search();
  }

  @Override protected Query readScreen() throws Exception {
    int payor = ((Payor)_payor.getSelectedItem()).getId();
    // Int param 3 is the session user's client id rather than a screen value, and int param 1 is
    // always 0 for this report.
    int user = _session.getUser().getClient().getId();
    int region = ((Region)_region.getSelectedItem()).getId();
    int program = ((Program)_program.getSelectedItem()).getId();
    int therapist = _therapist.getSelectedItemId();
    int facility = _facility.getSelectedItemId();
    int active = ((Lookup.YesNoBoth)_active.getSelectedItem()).getId();
    String extra1;
    String extra2;
    String extra3;
    // Each chain maps a label to its query column name by exact match. For example, "Address
    // (Current only)" becomes "Address", while "DOB" matches no branch and is sent as "DOB".
    if(((String)_extra1.getSelectedItem()).equals("Record ID")) extra1 = "RName";
    else if(((String)_extra1.getSelectedItem()).equals("Alt ID")) extra1 = "Patient1";
    else if(((String)_extra1.getSelectedItem()).equals("Alt ID Type")) extra1 = "Patient2";
    else if(((String)_extra1.getSelectedItem()).equals("Post Discharge Contact")) extra1 = "PostDischarge";
    else if(((String)_extra1.getSelectedItem()).equals("Address (Current only)")) extra1 = "Address";
    else if(((String)_extra1.getSelectedItem()).equals("Client Rights Updated")) extra1 = "Rights";
    else if(((String)_extra1.getSelectedItem()).equals("Estimated Discharge Date")) extra1 = "DisDate";
    else if(((String)_extra1.getSelectedItem()).equals("Primary Diagnosis")) extra1 = "PriDiagnosis";
    else if(((String)_extra1.getSelectedItem()).equals("Referral Type")) extra1 = "ReferralType";
    else if(((String)_extra1.getSelectedItem()).equals("Military Status")) extra1 = "MilitaryStatus";
    else if(((String)_extra1.getSelectedItem()).equals("ACE Score")) extra1 = "ACEScore";
    else if(((String)_extra1.getSelectedItem()).equals("Trauma Score")) extra1 = "TScore";
    else if(((String)_extra1.getSelectedItem()).equals("Service Location")) extra1 = "ServLoc";
    else extra1 = (String)_extra1.getSelectedItem();

    // Same mapping as for the first box. The branch order differs, which does not change the
    // result because each label can match at most one branch.
    if(((String)_extra2.getSelectedItem()).equals("Record ID")) extra2 = "RName";
    else if(((String)_extra2.getSelectedItem()).equals("Alt ID")) extra2 = "Patient1";
    else if(((String)_extra2.getSelectedItem()).equals("Alt ID Type")) extra2 = "Patient2";
    else if(((String)_extra2.getSelectedItem()).equals("Post Discharge Contact")) extra2 = "PostDischarge";
    else if(((String)_extra2.getSelectedItem()).equals("Address (Current only)")) extra2 = "Address";
    else if(((String)_extra2.getSelectedItem()).equals("Client Rights Updated")) extra2 = "Rights";
    else if(((String)_extra2.getSelectedItem()).equals("Estimated Discharge Date")) extra2 = "DisDate";
    else if(((String)_extra2.getSelectedItem()).equals("Primary Diagnosis")) extra2 = "PriDiagnosis";
    else if(((String)_extra2.getSelectedItem()).equals("Referral Type")) extra2 = "ReferralType";
    else if(((String)_extra2.getSelectedItem()).equals("Military Status")) extra2 = "MilitaryStatus";
    else if(((String)_extra2.getSelectedItem()).equals("ACE Score")) extra2 = "ACEScore";
    else if(((String)_extra2.getSelectedItem()).equals("Service Location")) extra2 = "ServLoc";
    else if(((String)_extra2.getSelectedItem()).equals("Trauma Score")) extra2 = "TScore";
    else extra2 = (String)_extra2.getSelectedItem();

    // Same mapping again for the third box; all three chains must be kept in step when a label is
    // added or renamed.
    if(((String)_extra3.getSelectedItem()).equals("Record ID")) extra3 = "RName";
    else if(((String)_extra3.getSelectedItem()).equals("Alt ID")) extra3 = "Patient1";
    else if(((String)_extra3.getSelectedItem()).equals("Alt ID Type")) extra3 = "Patient2";
    else if(((String)_extra3.getSelectedItem()).equals("Post Discharge Contact")) extra3 = "PostDischarge";
    else if(((String)_extra3.getSelectedItem()).equals("Address (Current only)")) extra3 = "Address";
    else if(((String)_extra3.getSelectedItem()).equals("Client Rights Updated")) extra3 = "Rights";
    else if(((String)_extra3.getSelectedItem()).equals("Estimated Discharge Date")) extra3 = "DisDate";
    else if(((String)_extra3.getSelectedItem()).equals("Primary Diagnosis")) extra3 = "PriDiagnosis";
    else if(((String)_extra3.getSelectedItem()).equals("Referral Type")) extra3 = "ReferralType";
    else if(((String)_extra3.getSelectedItem()).equals("Military Status")) extra3 = "MilitaryStatus";
    else if(((String)_extra3.getSelectedItem()).equals("ACE Score")) extra3 = "ACEScore";
    else if(((String)_extra3.getSelectedItem()).equals("Trauma Score")) extra3 = "TScore";
    else if(((String)_extra3.getSelectedItem()).equals("Service Location")) extra3 = "ServLoc";
    else extra3 = (String)_extra3.getSelectedItem();

    // Runs of non-digits are stripped, so "ID 00-42" becomes "0042".
    String milanID = _milanID.getText().replaceAll("\\D+", "");

    // Int param 1 is 0. The name, the three column names and the id digits fill string params 1 to
    // 5 in that order.
    return new Query(new Query.QueryType(new ReportStruct(), "Patient"),
                     0,
                     therapist,
                     user,
                     facility,
                     payor,
                     program,
                     region,
                     active,
                     _date.getDateTime(),
                     null, null, null,
                     _name.getText(),
                     extra1,
                     extra2,
                     extra3,
                     milanID,
                     _session.getTimeZones());
  }

  @Override protected void clear() {
    super.clear();
    _active.setSelectedIndex(0);
    // These indexes point into the sorted list. Because the list is sorted alphabetically, index
    // 25 is "Race", 12 is "Email" and 10 is "DOB".
    _extra1.setSelectedIndex(25);
    // A new label that sorts before one of these picks shifts that pick by one, so these three
    // indexes must be rechecked whenever _extraFields changes.
    _extra2.setSelectedIndex(12);
    _extra3.setSelectedIndex(10);
  }

  @Override protected void defaults() {
    super.defaults();
    // Only the active box is set here, to index 1; the extra-column boxes are not touched.
    _active.setSelectedIndex(1);
  }
}
