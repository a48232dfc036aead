/*
 * Report screen for prior authorization terminations. It adds type and status boxes, each filled
 * from its values() list, beside the patient and date filters it inherits. runQuery copies a
 * stored query's int params 1 to 3 and its dates onto the filters, then searches. readScreen turns
 * the filters back into a PATermination query. open reruns the report in the reports panel when
 * this screen is shown elsewhere and opens the selected patient's chart. view shows the selected
 * termination from that chart.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.PATermination;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.PATermDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Report screen for prior authorization terminations, by patient, type, status and date.
 */
public class PATermReport extends LOTLOCReport {
  private JComboBox _type;
  private JComboBox _status;

  public PATermReport(ReportsPanel reditor, Session session, MilanIO io) {
    super(reditor, session, io, getQueryType(session), 0);
    // Index 0 of each box is the first value listed, and clear selects it.
    _type = new JComboBox(PATermination.PATermType.values());
    _status = new JComboBox(PATermination.PATermStatus.values());
    add(new JLabel("Type"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(_type, new GBC(1, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
    add(new JLabel("Status"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(_status, new GBC(3, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
    // Runs only after both boxes exist, because the overridden clear sets their indexes.
    defaults();
  }

  /**
   * Builds the PATermination query type for the parent constructor; any exception yields null
   * instead.
   */
  private static Query.QueryType getQueryType(Session session) {
    try {
      return new Query.QueryType(new ReportStruct(), "PATermination");
    } catch(Exception ex) { return null; }
  }

  public boolean runQuery(Query query) {
    // Clearing first means a filter whose parameter matches nothing keeps its cleared choice.
    clear();
    for(int i = 0; i < _patient.getItemCount(); i++) if(query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId()) _patient.setSelectedIndex(i);
    // Entries are matched by getId, not position: int param 2 = 3 selects the type whose id is 3,
    // wherever it sits in the box.
    for(int i = 0; i < _type.getItemCount(); i++) if(query.getIntParam2() == ((PATermination.PATermType)_type.getItemAt(i)).getId()) _type.setSelectedIndex(i);
    for(int i = 0; i < _status.getItemCount(); i++) if(query.getIntParam3() == ((PATermination.PATermStatus)_status.getItemAt(i)).getId()) _status.setSelectedIndex(i);
    // A null date leaves the value that clear set.
    if(query.getDateParam1() != null) _startDate.setDateTime(query.getDateParam1());
    if(query.getDateParam2() != null) _endDate.setDateTime(query.getDateParam2());
    _query = query;
    return search();
  }

  /**
   * Patient, type and status (0 for any) go to int params 1 to 3, the date range to date params 1
   * and 2.
   */
  public Query readScreen() throws Exception {
    return new Query(new Query.QueryType(new ReportStruct(), "PATermination"),
                     _patient.getSelectedItemId(),
                     ((PATermination.PATermType)_type.getSelectedItem()).getId(),
                     ((PATermination.PATermStatus)_status.getSelectedItem()).getId(),
                     0, 0, 0, 0, 0,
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
          _reditor.runReport(ReportStruct.ReportType.PATERM, _query);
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
      // Column 1 holds the id of the termination, which getPAT finds in the patient's chart.
      int id = (Integer)_tableModel.getValueAt(rows[0], 1);
      try {
        Patient patient = _session.getPatient(patientID);
        Chart chart = _session.getChart(_milanIO, patient, false);
        PATermDialog.showDialog(this, _milanIO, _session, patient, chart.getPAT(id));
      } catch(Exception ex) {
        MsgDlg.showException(this, ex);
      }
    } else MsgDlg.showError(this, "Single selection required.");
  }

  /**
   * The parent clears the patient, dates and results; then both boxes go back to index 0.
   */
  protected void clear() {
    super.clear();
    _type.setSelectedIndex(0);
    _status.setSelectedIndex(0);
  }
}
