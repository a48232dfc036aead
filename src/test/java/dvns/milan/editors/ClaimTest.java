/*
 * Exercises claim item 1 of the seed through report panels built on their own, with an admin
 * session that @Before opens against a fresh server. The first test opens the item from the claim
 * item report, marks it paid from its claim in the claim report, and then reloads item 1 from the
 * server. The second test calls ClaimItem.perform directly. It then checks the item's paid and due
 * amounts and the claim report's Paid, Adjust and Pend columns. Here search runs a report's Search
 * and waits for it, and row finds a row by the id in its first column.
 */
package dvns.milan.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.data.VBitSet;
import dvns.milan.StandIn;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.ClaimDetailedReport;
import dvns.milan.reports.ClaimItemDetailedReport;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice's billed claim item of the seed, opened from the claim item report and marked paid
 * from its claim, opened from the claim report; a partial payment and a write-off of the rest.
 */
public class ClaimTest {
    private MilanIO _io;
    private Session _session;

    @Before
    public void start() throws Exception {
        StandIn.start();
        _io = StandIn.io();
        _session = StandIn.session(_io);
    }

    @After
    public void stop() throws Exception {
        Charts.closeAll();
        StandIn.stop();
    }

    @Test(timeout = 60000)
    public void claimItemIsOpenedAndMarkedPaid() throws Exception {
        // The report is built outside the program's main window, on the session opened in @Before.
        ClaimItemDetailedReport items = new ClaimItemDetailedReport(new ReportsPanel(null), _session, _io);
        JTable rows = search(items);
        rows.setRowSelectionInterval(row(rows, 1), row(rows, 1));
        // View Item opens a modal dialog, so the press is queued rather than waited for.
        StandIn.press(StandIn.button(items, "View Item"));
        Window item = StandIn.window("Claim Item 1");
        assertTrue(StandIn.labels(item), StandIn.labels(item).contains("Billed"));
        Charts.click(StandIn.button(item, "Close"));

        ClaimDetailedReport claims = new ClaimDetailedReport(new ReportsPanel(null), _session, _io);
        rows = search(claims);
        rows.setRowSelectionInterval(row(rows, 1), row(rows, 1));
        StandIn.press(StandIn.button(claims, "View Claim"));
        Window claim = StandIn.window("Claim");
        // The claim's items are in the second table of the claim dialog, and the seed gives this
        // claim one item.
        JTable claimItems = ChartTest.table(claim, 1);
        assertEquals(1, claimItems.getRowCount());
        claimItems.setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(claim, "Paid"));
        // The window is matched on part of its title, so the title given here only has to appear
        // within the full one.
        Window paid = StandIn.window("ClaimItem 1 ");
        Charts.type(paid, "Payor ID", "EOB-77");
        Charts.click(StandIn.button(paid, "OK"));
        Charts.click(StandIn.button(claim, "Close"));

        ClaimItem stored = new ClaimItem(1, _session, _io.getComm());
        // Marking the item paid moves its claim status to FINAL on the server.
        assertEquals(Claim.ClaimStatus.FINAL, stored.getClaimStatus());
    }

    @Test(timeout = 60000)
    public void partialPaymentAndWriteOffMovePaidAndDue() throws Exception {
        List<ClaimItem.PerformItem> partial = new ArrayList<ClaimItem.PerformItem>();
        partial.add(new ClaimItem.PerformItem(1, ClaimItem.PerformAction.PARTIAL, "EOB-70", 70f));
        ClaimItem.perform(partial, null, _io.getComm());
        ClaimItem item = new ClaimItem(1, _session, _io.getComm());
        // The partial payment of 70 leaves the item with 70 paid and 120 due.
        assertEquals(70f, item.getPaid(), 0.001f);
        assertEquals(120f, item.getDue(), 0.001f);
        // The first result row holds the payor ID in field 7.
        assertEquals("EOB-70", item.getResults().get(0).getTableField(7));
        // In the claim report, 70 is paid, nothing is adjusted, and 50 is pending.
        assertEquals("70.0|0.0|50.0", amounts());

        // Holds one flag per entry of ADJUST_LABELS, with only flag 2 set.
        VBitSet writeOff = new VBitSet(0, ClaimItem.PerformItem.ADJUST_LABELS.length);
        writeOff.set(2, true);
        List<ClaimItem.PerformItem> adjust = new ArrayList<ClaimItem.PerformItem>();
        // The adjustment of 50 is passed as the third amount, and every other amount is zero.
        adjust.add(new ClaimItem.PerformItem(1, ClaimItem.PerformAction.ADJUST, "WO-50", 0f, 0f, 50f, 0f, 0f, 0f, 0f, 0f, writeOff));
        ClaimItem.perform(adjust, null, _io.getComm());
        item = new ClaimItem(1, _session, _io.getComm());
        assertEquals(70f, item.getPaid(), 0.001f);
        // The adjustment leaves paid at 70 and lowers due from 120 to 70.
        assertEquals(70f, item.getDue(), 0.001f);
        // The adjustment is the second result row, with its amount of 50 in field 5.
        assertEquals(50f, (Float) item.getResults().get(1).getTableField(5), 0.001f);
        assertEquals("70.0|50.0|0.0", amounts());
    }

    /** Paid, Adjust and Pend of Alice's claim in the claim report. */
    private String amounts() throws Exception {
        // A new report is searched on each call, so the amounts reflect the server after the
        // latest perform.
        JTable rows = search(new ClaimDetailedReport(new ReportsPanel(null), _session, _io));
        int r = row(rows, 1);
        String cells = "";
        // Columns are looked up by header name through the column model, so their position in the
        // table does not matter. The values are joined with "|", for example "70.0|0.0|50.0".
        for (String column : new String[] {"Paid", "Adjust", "Pend"})
            cells += (cells.length() > 0 ? "|" : "") + rows.getValueAt(r, rows.getColumnModel().getColumnIndex(column));
        return cells;
    }

    /** Presses Search on the event thread and gives the rows shown. */
    private static JTable search(final Container report) throws Exception {
        // The click is made with invokeAndWait, so the event thread has handled Search before the
        // table is read.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { StandIn.button(report, "Search").doClick(); }
        });
        return StandIn.find(report, JTable.class);
    }

    /** The row whose first column holds the id. */
    private static int row(JTable t, int id) {
        // Both sides are compared as strings, so the id cell matches whether it holds a number or
        // text.
        for (int i = 0; i < t.getRowCount(); i++)
            if (String.valueOf(t.getValueAt(i, 0)).equals(String.valueOf(id))) return i;
        throw new AssertionError("no row " + id);
    }
}
