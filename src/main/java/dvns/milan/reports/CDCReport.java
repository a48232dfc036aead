/*
 * Lists CDC transactions in a panel built on PatientReport. The constructor adds a Stop date
 * editor at grid columns 4 and 5 of row 3 and renames the view button. readScreen turns the screen
 * filters into a query, and runQuery puts a saved query's filters back on the screen before
 * searching. view loads one CDC by the ids in the selected row, opens it in its dialog, and
 * searches again when the transaction date changed. clear resets the Stop date along with the
 * inherited filters.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.APSCDC;
import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.APSCDCDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import javax.swing.JLabel;

/**
 * CDC transactions of the patients chosen, dated from Date to Stop. Column 0 holds the patient id
 * and column 1 the CDC's id, which View CDC and a double click show.
 */
public class CDCReport extends PatientReport {
  /**
   * This is the upper bound of the transaction date, sent as date param 2.
   */
  private DateTimeEditor _stop;

  public CDCReport(ReportsPanel reditor, Session session, MilanIO io) {
    super(reditor, session, io, getQueryType(session), 0, false);
    _stop = new DateTimeEditor(false, false, "Stop");
    add(new JLabel("Stop"), new GBC(4,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_stop, new GBC(5,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    _view.setText("View CDC");
    // defaults is called only after _stop exists, because the overridden clear resets it.
    defaults();
  }

  /**
   * Any failure while building the query type yields null. The session argument is not used.
   */
  private static Query.QueryType getQueryType(Session session) {
    try {
      return new Query.QueryType(new ReportStruct(), "CDC");
    } catch(Exception ex) { return null; }
  }

  @Override public boolean runQuery(Query query) {
    clear();
    // Each loop selects the item whose id equals the saved int param, and the last match wins.
    // With no match, the box keeps the selection that clear left. Params 2, 4, 5, 6 and 7 follow
    // the order readScreen writes them. Param 3 is not restored because readScreen always takes it
    // from the session.
    for(int i=0; i<_therapist.getItemCount(); i++) if(query.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId()) _therapist.setSelectedIndex(i);
    for(int i=0; i<_facility.getItemCount(); i++) if(query.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId()) _facility.setSelectedIndex(i);
    for(int i=0; i<_payor.getItemCount(); i++) if(query.getIntParam5() == ((Payor)_payor.getItemAt(i)).getId()) _payor.setSelectedIndex(i);
    for(int i=0; i<_program.getItemCount(); i++) if(query.getIntParam6() == ((Program)_program.getItemAt(i)).getId()) _program.setSelectedIndex(i);
    for(int i=0; i<_region.getItemCount(); i++) if(query.getIntParam7() == ((Region)_region.getItemAt(i)).getId()) _region.setSelectedIndex(i);
    // Null saved dates leave the editors as clear set them.
    if(query.getDateParam1() != null) _date.setDateTime(query.getDateParam1());
    if(query.getDateParam2() != null) _stop.setDateTime(query.getDateParam2());
    if(query.getStrParam1() != null) _name.setText(query.getStrParam1());
    if(query.getStrParam5() != null) _milanID.setText(query.getStrParam5());
    return search();
  }

  /**
   * Int param 3 is the client id of the logged-in user; date params 1 and 2 bound the CDC's
   * transaction date.
   */
  @Override protected Query readScreen() throws Exception {
    // The int params are, in order: 0, therapist, the user's client, facility, payor, program,
    // region, 0. The date params are Date and Stop, then two nulls. The string params are the
    // name, three empties and the id.
    return new Query(new Query.QueryType(new ReportStruct(), "CDC"),
                     0,
                     _therapist.getSelectedItemId(),
                     _session.getUser().getClient().getId(),
                     _facility.getSelectedItemId(),
                     ((Payor)_payor.getSelectedItem()).getId(),
                     ((Program)_program.getSelectedItem()).getId(),
                     ((Region)_region.getSelectedItem()).getId(),
                     0,
                     _date.getDateTime(), _stop.getDateTime(), null, null,
                     _name.getText(), "", "", "",
                     _milanID.getText().replaceAll("\\D+", ""),
                     _session.getTimeZones());
  }

  @Override protected void clear() {
    super.clear();
    // The Stop date is cleared after the base clear.
    _stop.setDateTime(null);
  }

  /**
   * Shows the one selected CDC and searches again when its transaction date changed.
   */
  @Override protected void view() {
    int[] rows = _table.getSelectedRows();
    if (rows.length != 1) {
      MsgDlg.showError(this, "Single selection required.", "Error");
      return;
    }
    try {
      // Column 0 holds the patient id. Its chart is fetched so the CDC can be loaded with it.
      Patient patient = _session.getPatient((Integer)_tableModel.getValueAt(rows[0], 0));
      Chart chart = _session.getChart(_milanIO, patient, false);
      APSCDC cdc = new APSCDC((Integer)_tableModel.getValueAt(rows[0], 1), _session, chart, _milanIO.getComm());
      // The date is captured before the dialog can change it, so the two can be compared
      // afterwards.
      Object before = cdc.getTransDate();
      Object after = APSCDCDialog.show(this, _session, true, cdc, _milanIO);
      // Rows are selected by transaction date, so a changed date can move this CDC into or out of
      // the range. Only a non-null, different result triggers a new search.
      if (after != null && !after.equals(before)) search();
    } catch(Exception e) {
      MsgDlg.showException(this, e);
    }
  }
}
