/*
 * Patients are reported through PatientReport's screen as the "TPSReport" query, filtered by
 * therapist, facility, payor, program, region, date, name and Milan ID. runQuery fills the boxes
 * and fields from the query's parameters and searches. readScreen writes them back into the same
 * slots, adding the logged-in user's client id.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.milan.data.Facility;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

/**
 * Patients with their facility and admission and discharge dates, for the TPS backup.
 */
public class TPSReport extends PatientReport {

  public TPSReport(ReportsPanel reditor, Session session, MilanIO io) {
    // getQueryType gives null when building the query type throws.
    super(reditor, session, io, getQueryType(session), 0, false);
    defaults();
  }

  private static Query.QueryType getQueryType(Session session) {
    try {
      return new Query.QueryType(new ReportStruct(), "TPSReport");
    } catch(Exception ex) { return null; }
  }

  @Override public boolean runQuery(Query query) {
    clear();
    // Each loop selects every entry whose id matches, so the last match wins; no match leaves the
    // choice clear set.
    for(int i=0; i<_therapist.getItemCount(); i++) if(query.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId()) _therapist.setSelectedIndex(i);
    for(int i=0; i<_facility.getItemCount(); i++) if(query.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId()) _facility.setSelectedIndex(i);
    for(int i=0; i<_payor.getItemCount(); i++) if(query.getIntParam5() == ((Payor)_payor.getItemAt(i)).getId()) _payor.setSelectedIndex(i);
    for(int i=0; i<_program.getItemCount(); i++) if(query.getIntParam6() == ((Program)_program.getItemAt(i)).getId()) _program.setSelectedIndex(i);
    for(int i=0; i<_region.getItemCount(); i++) if(query.getIntParam7() == ((Region)_region.getItemAt(i)).getId()) _region.setSelectedIndex(i);
    // Null date and text params leave the cleared fields as they are.
    if(query.getDateParam1() != null) _date.setDateTime(query.getDateParam1());
    if(query.getStrParam1() != null) _name.setText(query.getStrParam1());
    if(query.getStrParam5() != null) _milanID.setText(query.getStrParam5());
    return search();
  }

  /**
   * Int param 3 is the client id of the logged-in user; the date picks the patients active on it.
   */
  @Override protected Query readScreen() throws Exception {
    // The Milan ID keeps only digits, e.g. "M-00 45" is sent as "0045".
    return new Query(new Query.QueryType(new ReportStruct(), "TPSReport"),
                     0,
                     _therapist.getSelectedItemId(),
                     _session.getUser().getClient().getId(),
                     _facility.getSelectedItemId(),
                     ((Payor)_payor.getSelectedItem()).getId(),
                     ((Program)_program.getSelectedItem()).getId(),
                     ((Region)_region.getSelectedItem()).getId(),
                     0,
                     _date.getDateTime(), null, null, null,
                     _name.getText(), "", "", "",
                     _milanID.getText().replaceAll("\\D+", ""),
                     _session.getTimeZones());
  }
}
