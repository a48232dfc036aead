package dvns.milan.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.milan.MilanApp;
import dvns.milan.StandIn;
import dvns.milan.data.Chart;
import dvns.milan.data.Referral;
import dvns.milan.data.ReferralExternal;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Charts as the program opens them: Cora's tabs and her details edited through Edit Patient, and
 * on Alice's an external referral added on the Referrals tab and an unsaved one dropped by Discard
 * Changes.
 */
public class ChartTest {
    /**
     * A new program per test, logged in against that test's fresh server.
     */
    private MilanApp _app;

    @Before
    public void start() throws Exception {
        StandIn.start();
        _app = StandIn.app();
    }

    @After
    public void stop() throws Exception {
        Charts.closeAll();
        StandIn.stop();
    }

    @Test(timeout = 60000)
    public void chartOpensWithEveryTabAndEditedDetailsStayAfterRefresh() throws Exception {
        // The finder entry at index 2 is Cora's chart, as the title of the Edit Patient dialog
        // below confirms.
        ChartPanel chart = Charts.open(_app, 2);
        assertEquals(5, chart.getTabCount());
        String[] tabs = {"Patient", "Scans", "Referrals", "TxPlans", "Notes"};
        for (int i = 0; i < tabs.length; i++) assertEquals(tabs[i], chart.getTitleAt(i));

        // Edit Patient opens a modal dialog, so it is pressed without waiting, and the dialog is
        // then found by its title.
        StandIn.press(StandIn.button(_app.getContentPane(), "Edit Patient"));
        Window dialog = StandIn.window("Carter, Cora");
        Charts.type(dialog, "Maiden", "Smith");
        Charts.click(StandIn.button(dialog, "OK"));
        Charts.click(StandIn.button(_app.getContentPane(), "Refresh Chart"));

        // The chart panel is looked up again after the refresh rather than reusing the earlier
        // reference.
        chart = StandIn.find(_app.getContentPane(), ChartPanel.class);
        Container patient = Charts.tab(chart, "Patient");
        assertEquals("Smith", ((JTextField) StandIn.field(patient, "Maiden")).getText());
        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        // The stored maiden name is read back through a new session, with the patient fetched by
        // id 3.
        assertEquals("Smith", session.getPatient(3).getMaidenName());
    }

    @Test(timeout = 60000)
    public void referralIsAddedAndDiscardChangesDropsAnUnsavedOne() throws Exception {
        ChartPanel chart = Charts.open(_app, 0);
        Container referrals = Charts.tab(chart, "Referrals");
        StandIn.press(StandIn.button(referrals, "New"));
        Window form = StandIn.window("External Referral");
        Charts.type(form, "Name", "Dr. Reed");
        // With only a name entered, OK shows an error, and the form is found again after the error
        // is dismissed.
        Charts.click(StandIn.button(form, "OK"));
        Window error = StandIn.window("Error");
        assertEquals("External Referral Source is required\n", StandIn.labels(error));
        Charts.click(StandIn.button(error, "OK"));
        form = StandIn.window("External Referral");
        Charts.pick(form, "Source", "Physician");
        Charts.type(form, "Info", "Family doctor");
        Charts.click(StandIn.button(form, "OK"));
        // SAVE stores the referral on the server. The second referral, added below, is only in the
        // open chart.
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));

        addReferral(referrals, "Dr. Stone", "Not sent");
        Charts.click(StandIn.button(_app.getContentPane(), "Discard Changes"));
        Charts.answer("Confirm Discard Changes", "Yes");
        // The external referrals are in the second table under the Referrals tab, and after the
        // discard only the saved one is left.
        JTable external = table(referrals, 1);
        assertEquals(1, external.getRowCount());
        assertEquals("Dr. Reed", external.getValueAt(0, 2));

        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        // The stored referrals are loaded through a new session for patient 1, so the check does
        // not rely on the open chart.
        List<ReferralExternal> stored = new Chart(session, io.getComm(), session.getPatient(1), true).getExtReferrals();
        assertEquals(1, stored.size());
        assertEquals("Dr. Reed", stored.get(0).getName());
        assertEquals("Family doctor", stored.get(0).getInfo());
        assertEquals(Referral.SourceType.PHYSICIAN, stored.get(0).getSource());
    }

    /**
     * Fills in the name, info and Source, so the form's OK passes the Source check. The referral
     * is not saved.
     */
    private static void addReferral(Container referrals, String name, String info) throws Exception {
        StandIn.press(StandIn.button(referrals, "New"));
        Window form = StandIn.window("External Referral");
        Charts.type(form, "Name", name);
        Charts.type(form, "Info", info);
        Charts.pick(form, "Source", "Self");
        Charts.click(StandIn.button(form, "OK"));
    }

    /** The n-th table below the container. */
    static JTable table(Container c, int n) {
        // Tables are collected depth first in component order, and the assertion fails when there
        // are n or fewer of them.
        java.util.List<JTable> found = new java.util.ArrayList<JTable>();
        collect(c, found);
        assertTrue(found.size() > n);
        return found.get(n);
    }

    private static void collect(Container c, List<JTable> found) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JTable) found.add((JTable) child);
            else if (child instanceof Container) collect((Container) child, found);
        }
    }
}
