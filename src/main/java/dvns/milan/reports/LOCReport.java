/*
 * Builds a search screen for letters of collaboration. Controls for patient, source, therapist,
 * status, dates and two sets of service checkboxes feed readScreen(), which packs them into a
 * Query; runQuery() unpacks a saved Query back onto the same controls and then calls search(). The
 * service choices travel as integer masks converted with VBitSet, one mask for this agency and one
 * for the other agency. From the results table, open() jumps to the patient's chart and view()
 * opens the letter itself in LOCDialog. clear() resets the filters, and defaults() sets the
 * starting selections; the constructor applies defaults() last.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.LOCDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LOCReport extends LOTLOCReport {
  private JComboBox _status;
  private JComboBox _source;
  private LinkBox<Therapist> _therapist;
  /**
   * Choices for the therapist box: the getBogus() entry sits at index 0, ahead of the session's
   * therapists, and both clear() and defaults() select it.
   */
  private List<Therapist> _therapists;

  /**
   * Labels for the service checkboxes. Position i names checkbox i in both _home and _away, and
   * saved masks are written and read through VBitSet against those arrays, so changing this order
   * changes which boxes a saved query restores.
   */
  private String SERVICES[] = {"IndividualPsych", "GroupPsych", "FamilyPsych", "IndividualRehab", "GroupRehab", "CaseManagement"};
  private JCheckBox[] _home = new JCheckBox[SERVICES.length];
  private JCheckBox[] _away = new JCheckBox[SERVICES.length];

  public LOCReport(ReportsPanel reditor, Session session, MilanIO io) {
    super(reditor, session, io, getQueryType(session), 2);

    _therapists = new ArrayList<>();
    _therapists.add(Therapist.getBogus());
    _therapists.addAll(_session.getTherapists());
    // The label order gives source codes 0, 1 and 2, which readScreen() and runQuery() both depend
    // on.
    String sources[] = {"*ANY*", "Internal", "External"};
    _source = new JComboBox<>(sources);
    _status = new JComboBox<>(LetterOfCollab.LOCStatus.values());
    _therapist = new LinkBox<>(_therapists, true);

    JPanel home = new JPanel();
    JPanel away = new JPanel();
    home.setLayout(new GridBagLayout());
    away.setLayout(new GridBagLayout());
    int len = SERVICES.length;
    // Each service gets one checkbox in the home panel and one in the away panel, placed at column
    // i of row 0 of its own panel.
    for(int i=0; i<len; i++) {
      _home[i] = new JCheckBox(SERVICES[i]);
      _away[i] = new JCheckBox(SERVICES[i]);
      home.add(_home[i], new GBC(i, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      away.add(_away[i], new GBC(i, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }

    add(new JLabel("Source"), new GBC(0,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    add(_source, new GBC(1,1,1,1,0.5,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    add(new JLabel("Therapist"), new GBC(2,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    add(_therapist, new GBC(3,1,1,1,0.5,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    add(new JLabel("Status"), new GBC(4,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    add(_status, new GBC(5,1,1,1,0.5,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

    add(new JLabel("Services (This Agency)"), new GBC(0,2,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    // The service panels span five columns, starting at column 1, so they cover the same columns
    // as the filter row above.
    add(home, new GBC(1,2,5,1,0.5,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    add(new JLabel("Services (Other Agency)"), new GBC(0,3,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
    add(away, new GBC(1,3,5,1,0.5,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

    // Runs last because defaults() sets selections on the boxes created above.
    defaults();
  }

  /**
   * Any exception while building the type yields null, which the constructor then passes to the
   * superclass.
   */
  private static Query.QueryType getQueryType(Session session) {
    try {
      return new Query.QueryType(new ReportStruct(), "LetterOfCollab");
    } catch(Exception ex) { return null; }
  }

  public boolean runQuery(Query query) {
    // Clearing first means a filter the query does not set falls back to its cleared value instead
    // of keeping the previous run's choice. Each loop keeps the last item whose id matches, or
    // leaves the cleared selection if none matches.
    clear();

    for(int i = 0; i < _patient.getItemCount(); i++) if(query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId()) _patient.setSelectedIndex(i);
    for(int i = 0; i < _therapist.getItemCount(); i++) if(query.getIntParam2() == _therapist.getItemAt(i).getId()) _therapist.setSelectedIndex(i);
    for(int i = 0; i < _status.getItemCount(); i++) if(query.getIntParam3() == ((LetterOfCollab.LOCStatus)_status.getItemAt(i)).getId()) _status.setSelectedIndex(i);
    // The source is saved as the int param 4 and not as text; its value is the index of its label.
    for(int i = 0; i < _source.getItemCount(); i++) if(query.getIntParam4() == i) _source.setSelectedIndex(i);

    int homeServices = 0, awayServices = 0;
    // Both parses share one try. If the first fails, both masks stay 0; if only the second fails,
    // the home mask keeps its value. For example, string params "5" and null give home 5 and away
    // 0.
    try {
      homeServices = new Integer(query.getStrParam1());
      awayServices = new Integer(query.getStrParam2());
    } catch(Exception ex) { }
    new VBitSet(homeServices, SERVICES.length).set(_home);
    new VBitSet(awayServices, SERVICES.length).set(_away);

    // Dates are restored only when present; a null date leaves what clear() set.
    if(query.getDateParam1() != null) _startDate.setDateTime(query.getDateParam1());
    if(query.getDateParam2() != null) _endDate.setDateTime(query.getDateParam2());

    // Kept so that open() can rerun this same query in the reports editor.
    _query = query;

    return search();
  }

  /**
   * Builds a query from the controls. Patient, therapist, status and source go to the int params 1
   * to 4. The service masks travel as decimal strings in string params 1 and 2.
   */
  public Query readScreen() throws Exception {
    int patient = _patient.getSelectedItemId();
    int therapistID = ((Therapist)_therapist.getSelectedItem()).getId();
    int status = ((LetterOfCollab.LOCStatus)_status.getSelectedItem()).getId();
    // Any label other than the two named sources, that is "*ANY*", maps to 0, matching the combo
    // index that runQuery() uses.
    int source = 0;
    String str = (String)_source.getSelectedItem();
    if(str.equals("Internal")) source = 1;
    else if(str.equals("External")) source = 2;
    // Each mask is sent as the decimal string of VBitSet's integer value, which runQuery() parses
    // back with new Integer.
    String homeServices = new VBitSet(_home).intValue() + "";
    String awayServices = new VBitSet(_away).intValue() + "";

    // Int params 5 to 8 are zero, date params 3 and 4 are null, and string params 3 to 5 are
    // empty.
    return new Query(new Query.QueryType(new ReportStruct(), "LetterOfCollab"),
                     patient,
                     therapistID,
                     status,
                     source,
                     0, 0, 0, 0,
                     _startDate.getDateTime(),
                     _endDate.getDateTime(),
                     null, null,
                     homeServices,
                     awayServices,
                     "", "", "", _session.getTimeZones());
  }

  public void open() {
    // Column 0 of the selected row holds the patient id. When this panel's parent is not the
    // reports editor, the saved query is rerun there and the _dispose action is performed before
    // the chart opens. Any exception is shown in a dialog.
    int rows[] = _table.getSelectedRows();
    if(rows.length == 1) {
      int id = (Integer)_tableModel.getValueAt(rows[0], 0);
      try {
        if(!getParent().equals(_reditor)) {
          _reditor.runReport(ReportStruct.ReportType.LOC, _query);
          _dispose.perform();
        }
        Patient patient = _session.getPatient(id);
        _reditor.openChart(patient);
      } catch(Exception ex) {
        MsgDlg.showException(this, ex);
      }
    } else MsgDlg.showError(this, "Single selection required.");
  }

  public void view() {
    int rows[] = _table.getSelectedRows();
    if(rows.length == 1) {
      // Column 1 holds the letter's id and column 0 the patient id; the letter is looked up by
      // that id in the patient's chart.
      int id = (Integer)_tableModel.getValueAt(rows[0], 1);
      int patientID = (Integer)_tableModel.getValueAt(rows[0], 0);
      try {
        Patient patient = _session.getPatient(patientID);
        Chart chart = _session.getChart(_milanIO, patient, false);
        LOCDialog.showDialog(this, _milanIO, _session, patient, chart.getLOC(id), null);
      } catch(Exception ex) {
        MsgDlg.showException(this, ex);
      }
    } else MsgDlg.showError(this, "Single selection required.");
  }

  protected void clear() {
    super.clear();
    // Source, therapist and status go back to their first items, and a zero mask unchecks every
    // service box.
    _source.setSelectedIndex(0);
    _therapist.setSelectedIndex(0);
    _status.setSelectedIndex(0);
    new VBitSet(0, SERVICES.length).set(_home);
    new VBitSet(0, SERVICES.length).set(_away);
  }

  protected void defaults() {
    super.defaults();
    _source.setSelectedIndex(0);
    // Unlike clear(), this picks the status at index 2 of LOCStatus.values() and leaves the
    // service boxes alone.
    _status.setSelectedIndex(2);
    _therapist.setSelectedIndex(0);
  }
}
