package dvns.milan.reports;

import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

/**
 * Claim item aging: the amounts still due on claim items by payor, facility region and facility, split by the item's age (30, 60, 90, 120 and more days) on the Stop date, or today without one.
 */
public class ClaimItemAgingReport extends ClaimSummaryReport {
  public ClaimItemAgingReport(ReportsPanel reditor, Session session, MilanIO io) {
    // Everything but the query type name, ClaimItemAging, comes from ClaimSummaryReport.
    super(reditor, session, io, "ClaimItemAging");
  }
}
