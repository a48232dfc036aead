/*
 * Shows claim item results filtered by facility region, payor and item type checkboxes on top of
 * the filters inherited from ClaimItemReport, and lets the user inspect one selected row.
 * readScreen turns the screen into a ClaimItemResult query, and runQuery does the reverse by
 * selecting each combo entry whose id matches a query parameter before calling search. After a
 * search, setResults2 enables the View Details and View Item buttons and shows the total amount.
 * The footer widgets created in addFooter must exist before clear or defaults run, since both use
 * them.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ClaimItemDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

// Claim Item Result Report
public class ClaimItemResultReport
extends ClaimItemReport
{
 protected JButton _view;
 protected JButton _viewCI;
 protected JLabel  _totalAmt;

 private JComboBox _facRegion;
 private JComboBox _payor;
 private ListSelectionListener _lsl;

 /**
  * One checkbox per ClaimItem.TYPE_LABELS entry, in the same order; that array order is what
  * VBitSet packs into the integer flags and unpacks from them.
  */
 private JCheckBox[] _include = new JCheckBox[ClaimItem.TYPE_LABELS.length];

 public ClaimItemResultReport(ReportsPanel editor, Session session, MilanIO mio)
 {
  super(editor, session, mio, getQueryType(session), 1);

  List list = new ArrayList();
  // Region id 0 is the *ANY* entry, so readScreen sends "0" as the region text when it is
  // selected.
  list.add(new Region(0, " *ANY*", null, null));
  list.addAll(session.getRegions());
  // The extra entry is sorted along with the rest, so its position depends on how the entries
  // render as text.
  Collections.sort(list, new OrderByToStringIgnoreCase());
  _facRegion = new JComboBox(list.toArray());

  list = new ArrayList();
  // Payor.getBogus supplies the extra payor entry; readScreen sends its id when it is selected.
  list.add(Payor.getBogus());
  list.addAll(session.getPayors());
  Collections.sort(list, new OrderByToStringIgnoreCase());
  _payor = new JComboBox(list.toArray());

  JPanel pn = new JPanel();
  pn.setLayout(new GridBagLayout());
  int n = ClaimItem.TYPE_LABELS.length;
  for ( int i=0; i<n; ++i )
  {
   _include[i] = new JCheckBox(ClaimItem.TYPE_LABELS[i]);
   pn.add(_include[i], new GBC(i,0,1,1,0,0,GBC.WEST,GBC.NONE));
  }

  // Places the extra filters on grid row 3 in six columns: the region label and combo, the include
  // label and checkbox panel, then the payor label and combo.
  int y = 3;
  add(new JLabel("FacRegion"),    new GBC(0,y,1,1,0,0,GBC.WEST,GBC.BOTH));
  add(_facRegion,                 new GBC(1,y,1,1,1,0,GBC.WEST,GBC.BOTH));
  add(new JLabel("Include"),      new GBC(2,y,1,1,0,0,GBC.WEST,GBC.BOTH));
  add(pn,                         new GBC(3,y,1,1,1,0,GBC.WEST,GBC.BOTH));
  add(new JLabel("Payor"),        new GBC(4,y,1,1,0,0,GBC.WEST,GBC.BOTH));
  add(_payor,                     new GBC(5,y,1,1,1,0,GBC.WEST,GBC.BOTH));

  defaults();
 }

 private static Query.QueryType getQueryType(Session session)
 {
  // Returns null when ReportStruct or the query type cannot be built, and that null is passed on
  // to the superclass constructor.
  try
  { return new Query.QueryType(new ReportStruct(), "ClaimItemResult"); }
  catch(Exception ex) { return null; }
 }

 /**
  * Left empty so that no buttons are added here; this report's buttons are created in addFooter
  * instead.
  */
 protected void addButtons(JPanel pn)
 {
 }

 protected void setResults2(List<List<Object>> results)
 {
  // Buttons and total are reset first, so a search with no rows leaves them disabled and blank.
  _view.setEnabled(false);
  _viewCI.setEnabled(false);
  _totalAmt.setText("");
  // The buttons follow the main result list held by _query, while the total shows only the first
  // cell of the first row passed in; a result of [[1234.50]] displays "Total Amount: 1234.50".
  if ( _query.getResult1().size() > 0 )
  {
   _view.setEnabled(true);
   _viewCI.setEnabled(true);
  }
  if ( results.size() > 0 )
  { // show total amount
   _totalAmt.setText("Total Amount: "+((List)results.get(0)).get(0));
  }
 }

 protected void addFooter(JPanel pn)
 {
  _table.addMouseListener(new MouseAdapter()
  {
   public void mouseClicked(MouseEvent me)
   {
    // A double click or a middle-button click opens the same details view as the View Details
    // button.
    if ( me.getClickCount() == 2 ||
         me.getButton() == MouseEvent.BUTTON2 ) view();
   }
  });
  _view = new JButton(new AbstractAction("View Details")
  {
   public void actionPerformed(ActionEvent ae) { view(); }
  });
  _view.setMnemonic(KeyEvent.VK_E);
  _viewCI = new JButton(new AbstractAction("View Item")
  {
   public void actionPerformed(ActionEvent ae) { viewCI(); }
  });
  _viewCI.setMnemonic(KeyEvent.VK_I);

  JPanel pt = new JPanel(new GridBagLayout());
  pt.add(_view,  new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));
  pt.add(_viewCI,new GBC(1,0,1,1,0,0,GBC.WEST,GBC.NONE));
  _totalAmt = new JLabel("");
  JPanel pl = new JPanel();
  pl.add(_totalRows);
  pl.add(_totalAmt);

  // Both panels share grid cell (0,1); the WEST and EAST anchors put the buttons on the left and
  // the row count and total on the right.
  pn.add(pt, new GBC(0,1,1,1,0,0,GBC.WEST, GBC.NONE));
  pn.add(pl, new GBC(0,1,1,1,0,0,GBC.EAST, GBC.NONE));
 }

 public boolean runQuery(Query qry)
 {
  // clear runs first, so a combo with no entry matching its parameter keeps its cleared selection;
  // if several entries match, the last one stays selected.
  clear();
  int n;
  // Integer parameters map as follows: 1 patient, 2 therapist, 3 activity, 4 facility, 5 payor, 6
  // status, 8 date type. readScreen writes them in the same positions.
  for ( int i=0; i<_patient.getItemCount(); ++i )
  {
   n = qry.getIntParam1();
   if ( n == ((Patient)_patient.getItemAt(i)).getId() )
    _patient.setSelectedIndex(i);
  }
  for ( int i=0; i<_therapist.getItemCount(); ++i )
  {
   n = qry.getIntParam2();
   if ( n == ((Therapist)_therapist.getItemAt(i)).getId() )
    _therapist.setSelectedIndex(i);
  }
  for ( int i=0; i<_activity.getItemCount(); ++i )
  {
   n = qry.getIntParam3();
   if ( n == ((Code)_activity.getItemAt(i)).getId() )
    _activity.setSelectedIndex(i);
  }
  for ( int i=0; i<_facility.getItemCount(); ++i )
  {
   n = qry.getIntParam4();
   if ( n == ((Facility)_facility.getItemAt(i)).getId() )
    _facility.setSelectedIndex(i);
  }
  for ( int i=0; i<_payor.getItemCount(); ++i )
  {
   n = qry.getIntParam5();
   if ( n == ((Id)_payor.getItemAt(i)).getId() )
    _payor.setSelectedIndex(i);
  }
  for ( int i=0; i<_status.getItemCount(); ++i )
  {
   // String entries in the status list carry no id and are skipped; readScreen sends status 0 for
   // them.
   if ( _status.getItemAt(i) instanceof Claim.ClaimStatus )
   {
    n = qry.getIntParam6();
    if ( n == ((Claim.ClaimStatus)_status.getItemAt(i)).getId() )
     _status.setSelectedIndex(i);
   }
  }
  for ( int i=0; i<_dateType.getItemCount(); ++i )
  {
   n = qry.getIntParam8();
   if ( n == ((Report.DateType)_dateType.getItemAt(i)).getId() )
    _dateType.setSelectedIndex(i);
  }
  // A missing or non-numeric include string leaves n at 0, which unchecks every type box.
  n = 0;
  try { n = Integer.parseInt(qry.getStrParam1()); }
  catch(Exception ex) {}
  new VBitSet(n, ClaimItem.TYPE_LABELS.length).set(_include);

  // the region id is stored as a string in the query
  for ( int i=0; i<_facRegion.getItemCount(); ++i )
  {
   if ( qry.getStrParam4().equals(((Region)_facRegion.getItemAt(i)).getId()+"") )
    _facRegion.setSelectedIndex(i);
  }

  // Only the period dates are restored here; date parameters 1 and 2 pass through _query into
  // readScreen instead.
  if ( qry.getDateParam3() != null )
   _pStart.setDateTime(qry.getDateParam3());
  if ( qry.getDateParam4() != null )
   _pStop.setDateTime(qry.getDateParam4());

  // The query is stored before search so that readScreen can copy the parameters this screen does
  // not show.
  _query = qry;
  _print.setEnabled(false);
  _results.setEnabled(false);

  return search();
 }

 public Query readScreen()
 throws Exception
 {
  int clientId = ((Code)_activity.getSelectedItem()).getId();
  int patientId= _patient.getSelectedItemId();
  int facilId  = _facility.getSelectedItemId();
  int therapId = _therapist.getSelectedItemId();
  int payorId  = ((Id)_payor.getSelectedItem()).getId();
  int dateType = ((Report.DateType)_dateType.getSelectedItem()).getId();
  // Status stays 0 when the selected entry is a String.
  int statusId = 0;
  if ( !(_status.getSelectedItem() instanceof String) )
   statusId = ((Claim.ClaimStatus)_status.getSelectedItem()).getId();

  // Checkbox states are packed into one integer and sent as its decimal text in string parameter
  // 1, which runQuery parses back.
  VBitSet bs = new VBitSet(_include);
  int flags = bs.intValue();
  String sInclude = flags+"";

  String sfacRegion = ((Region)_facRegion.getSelectedItem()).getId()+"";

  // Integer parameter 7, date parameters 1 and 2 and string parameter 2 are not on this screen and
  // are copied from the current _query, so _query must already be set.
  return new Query(new Query.QueryType(new ReportStruct(), "ClaimItemResult"),
                   patientId, therapId, clientId, facilId, payorId, statusId, _query.getIntParam7(), dateType,
                   _query.getDateParam1(), _query.getDateParam2(), _pStart.getDateTime(), _pStop.getDateTime(), sInclude, _query.getStrParam2(), _query.getStrParam2(), sfacRegion, "", _session.getTimeZones());
 }

 public void clear()
 {
  super.clear();
  // The count checks let clear run on empty combos; index 0 is whichever entry sorted first.
  if ( _payor.getItemCount() > 0 )
   _payor.setSelectedIndex(0);
  if ( _facRegion.getItemCount() > 0 )
   _facRegion.setSelectedIndex(0);
  // A bit set of zero unchecks every include box.
  new VBitSet(0, ClaimItem.TYPE_LABELS.length).set(_include);
  _view.setEnabled(false);
  _viewCI.setEnabled(false);
  _totalAmt.setText("");
 }

 public void defaults()
 {
  clear();
  // Index 4 is the Final claim status, after the String entry and four statuses.
  _status.setSelectedIndex(4);
  _totalAmt.setText("");
 }

 // action methods

 private void view()
 {
  // Exactly one selected row is required; column 0 holds the claim item id and column 10 the index
  // of the result within that item.
  int[] rows = _table.getSelectedRows();
  if ( rows.length == 1 )
  {
   Integer ci = (Integer)_tableModel.getValueAt(rows[0],0);
   try
   {
    // The claim item is loaded anew through _milanIO's comm on each view, and a null from
    // getResult leads to the "No Details" error.
    ClaimItem citm = new ClaimItem(ci, _session, _milanIO.getComm());
    Integer row= (Integer)_tableModel.getValueAt(rows[0],10);
    ClaimItem.Result rslt = citm.getResult(row);
    if ( rslt != null )
     MsgDlg.showInfo(this, rslt.getDetail(), "Details");
    else
     MsgDlg.showError(this, "No Details to display.");
   }
   catch(Exception ex) { MsgDlg.showException(this, ex); }
  }
  else
   MsgDlg.showError(this, "Single selection required.");
 }

 private void viewCI()
 {
  int[] rows = _table.getSelectedRows();
  if ( rows.length == 1 )
  {
   Integer ci = (Integer)_tableModel.getValueAt(rows[0],0);
   try
   {
    // Opens the claim item editor for the selected row's item, loaded the same way as in view.
    ClaimItem citm = new ClaimItem(ci.intValue(), _session, _milanIO.getComm());
    ClaimItemDialog.show(this, _session, _serviceIO, citm);
   }
   catch(Exception ex) { MsgDlg.showException(this, ex); }
  }
  else
   MsgDlg.showError(this, "Single selection required.");
 }
}
