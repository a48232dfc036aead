/*
 * Letter-of-termination report screen that adds a therapist filter beside the patient and date
 * filters it inherits. runQuery copies a stored query's parameters onto the filters and searches.
 * readScreen turns the filters back into a LetterOfTerm query. open reruns the report in the
 * reports panel when this screen is shown elsewhere, then opens the selected patient's chart. view
 * shows the selected letter from that patient's chart.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.LOTDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * Report screen for letters of termination: the letters of the patient and therapist chosen,
 * dated within the range.
 */
public class LOTReport extends LOTLOCReport {
  private LinkBox<Therapist> _therapist;

  public LOTReport(ReportsPanel reditor, Session session, MilanIO io) {
    super(reditor, session, io, getQueryType(session), 0);
    List<Therapist> therapists = new ArrayList<Therapist>();
    // The entry from Therapist.getBogus goes first, so index 0, which clear selects, is always
    // this entry.
    therapists.add(Therapist.getBogus());
    therapists.addAll(_session.getTherapists());
    _therapist = new LinkBox<Therapist>(therapists, true);
    add(new JLabel("Therapist"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(_therapist, new GBC(1, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
    // Runs only after _therapist exists, because the overridden clear sets its selected index.
    defaults();
  }

  /**
   * Builds the LetterOfTerm query type for the parent constructor; any exception yields null
   * instead.
   */
  private static Query.QueryType getQueryType(Session session) {
    try {
      return new Query.QueryType(new ReportStruct(), "LetterOfTerm");
    } catch(Exception ex) { return null; }
  }

  public boolean runQuery(Query query) {
    // Clearing first means a filter whose parameter matches no entry keeps its cleared choice.
    clear();
    // Entries are matched by id, not position: int param 1 = 42 selects the patient whose id is
    // 42. If several match, the last one stays selected.
    for(int i = 0; i < _patient.getItemCount(); i++) if(query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId()) _patient.setSelectedIndex(i);
    for(int i = 0; i < _therapist.getItemCount(); i++) if(query.getIntParam2() == _therapist.getItemAt(i).getId()) _therapist.setSelectedIndex(i);
    // A null date leaves the value that clear set.
    if(query.getDateParam1() != null) _startDate.setDateTime(query.getDateParam1());
    if(query.getDateParam2() != null) _endDate.setDateTime(query.getDateParam2());
    _query = query;
    return search();
  }

  /**
   * Patient and therapist go to int params 1 and 2, the date range to date params 1 and 2.
   */
  public Query readScreen() throws Exception {
    return new Query(new Query.QueryType(new ReportStruct(), "LetterOfTerm"),
                     _patient.getSelectedItemId(), _therapist.getSelectedItemId(), 0, 0, 0, 0, 0, 0,
                     _startDate.getDateTime(), _endDate.getDateTime(), null, null,
                     "", "", "", "", "", _session.getTimeZones());
  }

  public void open() {
    int rows[] = _table.getSelectedRows();
    if(rows.length == 1) {
      // Column 0 of the selected row holds the patient id.
      int id = (Integer)_tableModel.getValueAt(rows[0], 0);
      try {
        // When this screen is not directly inside the reports panel, the panel reruns the report
        // with the current query and this window is disposed, so the chart opens from the panel.
        if(!getParent().equals(_reditor)) {
          _reditor.runReport(ReportStruct.ReportType.LOT, _query);
          _dispose.perform();
        }
        _reditor.openChart(_session.getPatient(id));
      } catch(Exception ex) {
        MsgDlg.showException(this, ex);
      }
    } else MsgDlg.showError(this, "Single selection required.");
  }

  public void view() {
    int rows[] = _table.getSelectedRows();
    if(rows.length == 1) {
      int patientID = (Integer)_tableModel.getValueAt(rows[0], 0);
      // Column 1 holds the id of the letter, which is looked up in the patient's chart.
      int id = (Integer)_tableModel.getValueAt(rows[0], 1);
      try {
        Patient patient = _session.getPatient(patientID);
        Chart chart = _session.getChart(_milanIO, patient, false);
        LOTDialog.showDialog(this, _milanIO, _session, patient, chart.getLOT(id));
      } catch(Exception ex) {
        MsgDlg.showException(this, ex);
      }
    } else MsgDlg.showError(this, "Single selection required.");
  }

  protected void clear() {
    super.clear();
    _therapist.setSelectedIndex(0);
  }
}
