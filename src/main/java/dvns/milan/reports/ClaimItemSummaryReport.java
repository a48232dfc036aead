package dvns.milan.reports;

import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

/**
 * Claim item summary: item counts, units and amounts paid, adjusted and pending, by payor, region, facility, therapist, patient, service and claim status.
 */
public class ClaimItemSummaryReport extends ClaimSummaryReport {
  public ClaimItemSummaryReport(ReportsPanel reditor, Session session, MilanIO io) {
    // Reuses the claim summary's payor and region filters and its totals; only the query type name
    // differs.
    super(reditor, session, io, "ClaimItemSummary");
  }
}
