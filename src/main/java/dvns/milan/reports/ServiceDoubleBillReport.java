/*
 * Drives a report of services billed twice, filtered by patient, therapist, activity, facility,
 * status, date type and a date period. runQuery restores these filters from a saved query and
 * searches. readScreen validates the period and builds a fresh query, passing the order, flag and
 * client-setting values of the last query through unchanged. The footer shows only a minute total
 * taken from the first result row.
 */
package dvns.milan.reports;

import dvns.data.Query;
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

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class ServiceDoubleBillReport extends ServiceReport {
  private JLabel _totalMinutes;

  public ServiceDoubleBillReport(ReportsPanel reditor, Session session,
      MilanIO io) {
    // The query type may be null if building it failed, since getQueryType swallows the exception.
    super(reditor, session, io, getQueryType(), 0, false);
    defaults();
    return;
  }

  protected void addFooter(JPanel jp) {
    _totalMinutes = new JLabel("");
    JPanel p = new JPanel();
    p.add(_totalRows);
    p.add(_totalMinutes);
    jp.add(p, new GBC(0, 2, 6, 1, 0, 0, GBC.EAST, GBC.NONE));
    return;
  }

  protected void setResults2(List<List<Object>> rows) {
    _totalMinutes.setText("");
    if (rows.size() > 0) {
      _totalMinutes.setText("Minutes: " + rows.get(0).get(0));
    }
    return;
  }

  private static Query.QueryType getQueryType() {
    Query.QueryType qt = null;
    try {
      qt = new Query.QueryType(new ReportStruct(), "NoteDoubleBill");
    } catch (Exception ex) {
    }
    return qt;
  }
  /**
   * Copies each saved parameter onto the control whose item id matches, after clear() resets the
   * screen. The last match wins, and a missing period date keeps the cleared value.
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
    n = _activity.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam3();
      if (val == ((Lookup)_activity.getItemAt(i)).getId()) {
        _activity.setSelectedIndex(i);
      }
    }
    n = _facility.getItemCount();
    Facility f;
    for (i = 0; i < n; i++) {
      f = (Facility)_facility.getItemAt(i);
      val = q.getIntParam4();
      if (val == f.getId()) {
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
    n = _dateType.getItemCount();
    for (i = 0; i < n; i++) {
      val = q.getIntParam8();
      if (val == ((Report.DateType)_dateType.getItemAt(i)).getId()) {
        _dateType.setSelectedIndex(i);
      }
    }
    if (q.getDateParam3() != null) {
      _pStart.setDateTime(q.getDateParam3());
    }
    if (q.getDateParam4() != null) {
      _pStop.setDateTime(q.getDateParam4());
    }
    _query = q;
    _print.setEnabled(false);
    return search();
  }
  
  /**
   * The default period is the month up to now: stop is set to the current time, then start is
   * moved back one month from that same instant.
   */
  protected void defaults() {
    clear();
    _totalMinutes.setText("");
    _status.setSelectedIndex(0);
    MutableDateTime pStart = new MutableDateTime();
    _pStop.setDateTime(pStart.toDateTime());
    pStart.addMonths(-1);
    _pStart.setDateTime(pStart.toDateTime());
    return;
  }

  protected Query readScreen() throws Exception {
    int future = ((ServiceSequence.Status)_status.getSelectedItem()).getId();
    int dateType = ((Report.DateType)_dateType.getSelectedItem()).getId();
    int service = ((Lookup)_activity.getSelectedItem()).getId();
    int patient = _patient.getSelectedItemId();
    int facility = _facility.getSelectedItemId();
    int therapist = _therapist.getSelectedItemId();
    // The period must be complete and run forward. Equal start and stop are rejected.
    if (_pStart.getDateTime() == null) {
      throw new Exception("Please enter a start date");
    } else if(_pStop.getDateTime() == null) {
      throw new Exception("Please enter a stop date");
    } else if (_pStop.getDateTime().compareTo(_pStart.getDateTime()) <= 0) {
      throw new Exception("Stop date must be after start date");
    }
    // Stop must be strictly before start plus three months. For example, a start of 15 January
    // accepts a stop of 14 April but rejects 15 April.
    MutableDateTime pStartMDT = new MutableDateTime(_pStart.getDateTime());
    pStartMDT.addMonths(3);
    DateTime pStartDT = pStartMDT.toDateTime();
    if (_pStop.getDateTime().compareTo(pStartDT) >= 0 ) {
      throw new Exception("Stop date must be within 3 months of start date");
    }
    // Program and order are fixed at 0. All five string parameters come from _query, so _query
    // must already hold a query.
    return new Query(new Query.QueryType(new ReportStruct(), "NoteDoubleBill"), 
      patient, therapist, service, facility, 0, future, 0, dateType, 
      _query.getDateParam1(), _query.getDateParam2(), _pStart.getDateTime(), 
      _pStop.getDateTime(), _query.getStrParam1(), _query.getStrParam2(), 
      _query.getStrParam3(), _query.getStrParam4(), _query.getStrParam5(),
      _session.getTimeZones());
  }
}
