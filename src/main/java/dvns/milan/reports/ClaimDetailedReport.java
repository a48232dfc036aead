/*
 * Lists claims, one row per claim, on top of the ClaimItemReport base. It adds payor and facility
 * region filters on grid row 3, and a footer with View Claim and Print Claims beside the totals.
 * readScreen fills the shared query layout with the chosen payor and region, order 0 and included
 * types "0". runQuery restores those choices and searches again. Both buttons are enabled only
 * while the table has rows.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.milan.data.Claim;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ClaimDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Claim listing, one row a claim; a double click shows the claim, Print Claims prints the selected
 * claims on CMS-1500 forms.
 */
public class ClaimDetailedReport extends ClaimItemReport {
  private JComboBox _payor;
  private JComboBox _facRegion;
  private JButton _view;
  private JButton _printClaims;

  public ClaimDetailedReport(ReportsPanel reditor, Session session, MilanIO io) {
    // A yPosition of 1 plus the base's 3 puts the buttons on row 4 and the results on row 5,
    // leaving row 3 for the payor and region boxes.
    super(reditor, session, io, getQueryType(session), 1);
    _payor = createPayorBox();
    _facRegion = createRegionBox();
    add(new JLabel("Payor"), new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(_payor, new GBC(1, 3, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
    add(new JLabel("FacRegion"), new GBC(2, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(_facRegion, new GBC(3, 3, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
    // defaults runs after both boxes exist, because clear resets them.
    defaults();
  }

  private static Query.QueryType getQueryType(Session session) {
    try {
      return new Query.QueryType(new ReportStruct(), "ClaimDetail");
    } catch(Exception ex) { return null; }
  }

  protected void addButtons(JPanel buttons) {
  }

  /**
   * The view and print buttons sit left of the totals; a double click or a middle click views the row too.
   */
  protected void addFooter(JPanel results) {
    // The base constructor calls addFooter, so _view and _printClaims are set before this class's
    // constructor body runs. Those fields have no initializers, so the values survive.
    _table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent me) {
        // A middle click views the row even on a single click.
        if(me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2) view();
      }
    });
    _view = new JButton(new AbstractAction("View Claim") {
      public void actionPerformed(ActionEvent ae) { view(); }
    });
    _view.setMnemonic(KeyEvent.VK_V);
    _printClaims = new JButton(new AbstractAction("Print Claims") {
      public void actionPerformed(ActionEvent ae) { printClaims(); }
    });
    JPanel claimButtons = new JPanel();
    claimButtons.add(_view);
    claimButtons.add(_printClaims);
    // The buttons are anchored west in row 1. addTotals places the totals in the same row,
    // anchored east.
    results.add(claimButtons, new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
    addTotals(results);
  }

  protected void setResults2(List<List<Object>> rows) {
    setTotals(rows);
    // search fills the table before calling setResults2, so the row count here reflects the new
    // results.
    _view.setEnabled(_tableModel.getRowCount() > 0);
    _printClaims.setEnabled(_tableModel.getRowCount() > 0);
  }

  /**
   * Shows the one selected row's claim; column 0 holds its id.
   */
  private void view() {
    // selectedId has already shown a message when there is not exactly one selected row.
    int id = selectedId(0);
    if(id == 0) return;
    try {
      ClaimDialog.show(this, _session, _serviceIO, new Claim(id, _session, _milanIO.getComm()));
    } catch(Exception ex) {
      MsgDlg.showException(this, ex);
    }
  }

  /**
   * Previews the selected rows' claims with their data alone, for pre-printed forms.
   */
  private void printClaims() {
    try {
      List<Claim> claims = new ArrayList<Claim>();
      // Each selected row's claim is loaded by the id in column 0. With nothing selected, the list
      // is empty.
      for (int row : _table.getSelectedRows())
        claims.add(new Claim((Integer)_tableModel.getValueAt(row, 0), _session, _milanIO.getComm()));
      PrintPreview.show(this, _serviceIO.getPrintClaim("", claims));
    } catch(Exception ex) {
      MsgDlg.showException(this, ex);
    }
  }

  public boolean runQuery(Query query) {
    clear();
    restore(query, _payor, _facRegion);
    _query = query;
    return search();
  }

  protected Query readScreen() throws Exception {
    // The order is 0, the included types are "0", and the region id is sent as text, matching the
    // string comparison in restore.
    return createQuery(((Id)_payor.getSelectedItem()).getId(), 0, "0",
                       ((Region)_facRegion.getSelectedItem()).getId() + "");
  }

  protected void clear() {
    super.clear();
    _payor.setSelectedIndex(0);
    // Index 0 is the region " *ANY*", whose leading space sorts it first.
    _facRegion.setSelectedIndex(0);
    // An empty list blanks every total label.
    setTotals(new ArrayList<List<Object>>());
    _view.setEnabled(false);
    _printClaims.setEnabled(false);
  }

  protected void defaults() {
    clear();
  }
}
