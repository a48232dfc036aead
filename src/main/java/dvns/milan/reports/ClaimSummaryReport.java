/*
 * A claim summary panel that adds a payor box and a facility region box on grid row 3 to the
 * filters of its ClaimItemReport base, and puts a totals footer under the results instead of extra
 * buttons. runQuery copies a saved query's payor and region onto the screen and searches, while
 * readScreen turns the two selections back into a query through createQuery; the result rows also
 * feed the totals.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Claim summary: item counts and amounts paid, adjusted and pending, by payor, regions, facility, patient and claim status.
 */
public class ClaimSummaryReport extends ClaimItemReport {
  private JComboBox _payor;
  private JComboBox _facRegion;

  public ClaimSummaryReport(ReportsPanel reditor, Session session, MilanIO io) {
    this(reditor, session, io, "ClaimSummary");
  }

  /**
   * The claim summaries of other report types share these filters and totals.
   */
  protected ClaimSummaryReport(ReportsPanel reditor, Session session, MilanIO io, String type) {
    super(reditor, session, io, getQueryType(type), 1);
    _payor = createPayorBox();
    _facRegion = createRegionBox();
    add(new JLabel("Payor"), new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(_payor, new GBC(1, 3, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
    add(new JLabel("FacRegion"), new GBC(2, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    add(_facRegion, new GBC(3, 3, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
    // Runs only after both boxes exist, because the overridden clear selects index 0 in each of
    // them.
    defaults();
  }

  /**
   * A type name that ReportStruct cannot build yields a null query type instead of an exception
   * from the constructor.
   */
  private static Query.QueryType getQueryType(String type) {
    try {
      return new Query.QueryType(new ReportStruct(), type);
    } catch(Exception ex) { return null; }
  }

  protected void addButtons(JPanel buttons) {
  }

  protected void addFooter(JPanel results) {
    addTotals(results);
  }

  protected void setResults2(List<List<Object>> rows) {
    setTotals(rows);
  }

  public boolean runQuery(Query query) {
    clear();
    restore(query, _payor, _facRegion);
    _query = query;
    return search();
  }

  protected Query readScreen() throws Exception {
    // Both casts expect Id and Region items in the boxes; the region id is passed on as text.
    return createQuery(((Id)_payor.getSelectedItem()).getId(), 0, "0",
                       ((Region)_facRegion.getSelectedItem()).getId() + "");
  }

  protected void clear() {
    super.clear();
    _payor.setSelectedIndex(0);
    _facRegion.setSelectedIndex(0);
    // An empty row list resets the totals, so sums from the last search do not remain after a
    // clear.
    setTotals(new ArrayList<List<Object>>());
  }

  protected void defaults() {
    clear();
  }
}
