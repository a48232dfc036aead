/*
 * Lists DMH notices for a patient over a date range and lets the user open the patient's chart or
 * view one notice. readScreen builds a DMHNotices query from the patient and the two dates only,
 * filling every other parameter with zero, null or empty text. runQuery restores those same three
 * values and then calls search. Table column 0 holds the patient id and column 1 the note id; open
 * and view read these from the single selected row.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.LOTLOCNote;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.LOTLOCNoteDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

// DMH Note Report
public class DMHNoteReport
extends LOTLOCReport
{

 public DMHNoteReport(ReportsPanel editor, Session session, MilanIO mio)
 {
  super(editor, session, mio, getQueryType(session), 0);
  defaults();
 }

 private static Query.QueryType getQueryType(Session session)
 {
  try
  { return new Query.QueryType(new ReportStruct(), "DMHNotices"); }
  catch(Exception ex) { return null; }
 }

 public boolean runQuery(Query qry)
 {
  // clear runs first, so a patient id with no matching entry leaves the cleared selection in
  // place.
  clear();
  for ( int i=0; i<_patient.getItemCount(); ++i )
  {
   int n = qry.getIntParam1();
   if ( n == ((Patient)_patient.getItemAt(i)).getId() )
    _patient.setSelectedIndex(i);
  }

  if ( qry.getDateParam1() != null )
   _startDate.setDateTime(qry.getDateParam1());
  if ( qry.getDateParam2() != null )
   _endDate.setDateTime(qry.getDateParam2());

  _query = qry;
  return search();
 }

 public Query readScreen()
 throws Exception
 {
  int patId = _patient.getSelectedItemId();
  return new Query(new Query.QueryType(new ReportStruct(), "DMHNotices"),
                   patId, 0, 0, 0, 0, 0, 0, 0, _startDate.getDateTime(),   _endDate.getDateTime(), null, null, "", "", "", "", "", _session.getTimeZones());
 }

 public void open()
 {
  int[] rows = _table.getSelectedRows();
  if ( rows.length == 1 )
  {
   int patId = ((Integer)_tableModel.getValueAt(rows[0], 0)).intValue();
   try
   {
    // When the panel is not hosted directly by the report editor, the report is rerun in the
    // editor with the current query and this copy is disposed before the chart opens.
    if ( !getParent().equals(_reditor) )
    {
     _reditor.runReport(ReportStruct.ReportType.DMHNOTE, _query);
     _dispose.perform();
    }
    _reditor.openChart(_session.getPatient(patId));
   }
   catch(Exception ex) { MsgDlg.showException(this, ex); }
  }
  else
   MsgDlg.showError(this, "Single selection required.");
 }

 public void view()
 {
  int[] rows = _table.getSelectedRows();
  if ( rows.length == 1 )
  {
   int notId = ((Integer)_tableModel.getValueAt(rows[0], 1)).intValue();
   int patId = ((Integer)_tableModel.getValueAt(rows[0], 0)).intValue();
   try
   {
    Patient patient = _session.getPatient(patId);
    // The note is looked up by id in the patient's chart, and a null result shows the error
    // message instead of the dialog.
    LOTLOCNote note = _session.getChart(_milanIO, patient, false).getLOTLOCNote(notId);
    if ( note != null )
     LOTLOCNoteDialog.showDialog(this, note);
    else
     MsgDlg.showError(this, "Failed to retrieve any meaningful notification data for\nnote "+notId+" (patient likely discharged at time of notification).");
   }
   catch(Exception ex) { MsgDlg.showException(this, ex); }
  }
  else
   MsgDlg.showError(this, "Single selection required.");
 }
}
