/*
 * Provides the patient aging search screen on top of PatientReport, adding an active-client filter
 * and a billable yes/no choice. readScreen() packs the inherited filters, the signed-in user's
 * client id and these two choices into a "PatientAging" Query. runQuery() puts a saved Query back
 * on the controls and calls search(). clear() and defaults() select different starting items for
 * the two added boxes.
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

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class PatientAgingReport extends PatientReport {
  private JComboBox _active;
  private JComboBox _billable;

  public PatientAgingReport(ReportsPanel reditor, Session session, MilanIO io) {
    // Passes the type from getQueryType(), which is null if building it failed. defaults() is
    // called last so that the two boxes created here exist when it selects them.
    super(reditor, session, io, getQueryType(session), 0, false);

    _active = new JComboBox(Lookup.YesNoBoth.values());
    _billable = new JComboBox(Lookup.YesNo.values());

    add(new JLabel("Active Client?"), new GBC(2,2,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_active, new GBC(3,2,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    // The billable prompt is split across two labels, the first right-aligned in column 1 and the
    // rest in column 2, next to the box in column 3.
    add(new JLabel("    Exclude NOBILL"), new GBC(1,3,1,1,0.0,0.0,GBC.EAST,GBC.VERTICAL));
    add(new JLabel("Services and Codes?"), new GBC(2,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_billable, new GBC(3,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

    defaults();
  }

  private static Query.QueryType getQueryType(Session session) {
    try {
      return new Query.QueryType(new ReportStruct(), "PatientAging");
    } catch(Exception ex) { return null; }
  }

  /**
   * Loads a saved query onto the screen and runs it. Only the filters the query carries are
   * restored, and each loop keeps the last item whose id matches. The billable flag is restored from
   * int param 1.
   */
  @Override public boolean runQuery(Query query) {
    // Clearing first lets any filter missing from the query fall back to its cleared selection.
    clear();

    for(int i=0; i<_therapist.getItemCount(); i++) if(query.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId()) _therapist.setSelectedIndex(i);
    for(int i=0; i<_facility.getItemCount(); i++) if(query.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId()) _facility.setSelectedIndex(i);
    for(int i=0; i<_payor.getItemCount(); i++) if(query.getIntParam5() == ((Payor)_payor.getItemAt(i)).getId()) _payor.setSelectedIndex(i);
    for(int i=0; i<_program.getItemCount(); i++) if(query.getIntParam6() == ((Program)_program.getItemAt(i)).getId()) _program.setSelectedIndex(i);
    for(int i=0; i<_region.getItemCount(); i++) if(query.getIntParam7() == ((Region)_region.getItemAt(i)).getId()) _region.setSelectedIndex(i);
    for(int i=0; i<_active.getItemCount(); i++) if(query.getIntParam8() == ((Lookup.YesNoBoth)_active.getItemAt(i)).getId()) _active.setSelectedIndex(i);
    for(int i=0; i<_billable.getItemCount(); i++) if(query.getIntParam1() == ((Lookup.YesNo)_billable.getItemAt(i)).getId()) _billable.setSelectedIndex(i);

    // Date, name and id text are restored only when the query carries them.
    if(query.getDateParam1() != null) _date.setDateTime(query.getDateParam1());
    if(query.getStrParam1() != null) _name.setText(query.getStrParam1());
    if(query.getStrParam5() != null) _milanID.setText(query.getStrParam5());

    // The previous results are emptied and view and print are disabled before search() runs, so no
    // stale rows stay on screen.
    _totalRows.setText("Results: 0");
    _tableModel.setValues(new ArrayList());
    _view.setEnabled(false);
    _print.setEnabled(false);
    return search();
  }

  @Override protected Query readScreen() throws Exception {
    int payor = ((Payor)_payor.getSelectedItem()).getId();
    // Int param 3 is the signed-in user's client id taken from the session, not from a control, so
    // runQuery() does not restore it.
    int user = _session.getUser().getClient().getId();
    int region = ((Region)_region.getSelectedItem()).getId();
    int program = ((Program)_program.getSelectedItem()).getId();
    int therapist = _therapist.getSelectedItemId();
    int facility = _facility.getSelectedItemId();
    int active = ((Lookup.YesNoBoth)_active.getSelectedItem()).getId();
    int billable = ((Lookup.YesNo)_billable.getSelectedItem()).getId();

    // Every run of non-digits is removed, so "M-12 34" is sent as "1234". The digits go in string
    // param 5 and the name in string param 1.
    String milanID = _milanID.getText().replaceAll("\\D+", "");

    return new Query(new Query.QueryType(new ReportStruct(), "PatientAging"),
                     billable,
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
                     "",
                     "",
                     "",
                     milanID,
                     _session.getTimeZones());
  }

  @Override protected void clear() {
    super.clear();
    // clear() and defaults() pick opposite indexes for both boxes: billable gets 1 and 0, and
    // active gets 0 and 1.
    _active.setSelectedIndex(0);
    _billable.setSelectedIndex(1);
  }

  @Override protected void defaults() {
    super.defaults();
    _active.setSelectedIndex(1);
    _billable.setSelectedIndex(0);
  }
}
