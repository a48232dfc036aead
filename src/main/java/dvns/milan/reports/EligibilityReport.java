/*
 * Patient eligibility report that adds an eligibility search type and a payor ID text field to the
 * PatientReport filters. readScreen builds an Eligibility query from the screen, takes the client
 * from the session user rather than the screen, and leaves the patient id at 0. clear resets the
 * two added fields, and defaults then selects search type index 4.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.UIUtils;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

// Eligibility Report
public class EligibilityReport
extends PatientReport
{
 private JComboBox  _eligibility;
 private JTextField _payorID;


 public EligibilityReport(ReportsPanel editor, Session session, MilanIO mio)
 {
  super(editor, session, mio, getQueryType(session), 0, true);
  _eligibility = new JComboBox(PatientReport.Eligibility.getTypes());
  _payorID     = UIUtils.createTextField(0);

  add(new JLabel("SearchType"),   new GBC(2,2,1,1,0,0,GBC.WEST,GBC.BOTH));
  add(_eligibility,               new GBC(3,2,1,1,0,0,GBC.WEST,GBC.BOTH));
  add(new JLabel("PayorID"),      new GBC(0,3,1,1,0,0,GBC.WEST,GBC.BOTH));
  add(_payorID,                   new GBC(1,3,1,1,0,0,GBC.WEST,GBC.BOTH));

  defaults();
 }

 private static Query.QueryType getQueryType(Session session)
 {
  try
  { return new Query.QueryType(new ReportStruct(), "Eligibility"); }
  catch(Exception ex) { return null; }
 }

 /**
  * Ignores the given query and returns false without selecting anything or searching.
  */
 public boolean runQuery(Query qry){return false;}


 protected Query readScreen()
 throws Exception
 {
  int payorId = ((Payor)_payor.getSelectedItem()).getId();
  int clientId= _session.getUser().getClient().getId();
  int regionId= ((Region)_region.getSelectedItem()).getId();
  int progId  = ((Program)_program.getSelectedItem()).getId();
  int therapId= _therapist.getSelectedItemId();
  int facId   = _facility.getSelectedItemId();
  int eligType= ((PatientReport.Eligibility)_eligibility.getSelectedItem()).getType();


  // Non-digit characters are stripped from the Milan ID, so "AB-12 3" becomes "123"; the result
  // goes into the fifth string parameter.
  String sBedID = _milanID.getText().replaceAll("\\D+","");

  // The name and payor ID go into string parameters 1 and 2 as typed, and only the first date
  // parameter is set.
  return new Query(new Query.QueryType(new ReportStruct(), "Eligibility"), 0, therapId, clientId, facId, payorId, progId, regionId, eligType, _date.getDateTime(), null, null, null, _name.getText(), _payorID.getText(),"","", sBedID, _session.getTimeZones());
 }

 protected void clear()
 {
  super.clear();
  _eligibility.setSelectedIndex(0);
  _payorID.setText("");
 }
 
 protected void defaults()
 {
  super.defaults();
  // Runs after super.defaults, so the search type ends at index 4 whatever the parent selected.
  _eligibility.setSelectedIndex(4);
 }
}
