/*
 * Drives the Swing chart editors end to end as the clerk user, then reads the stored chart back to
 * check what the clicks saved. Before each test a StandIn environment and app are started; after
 * it, every chart is closed and StandIn stopped. UI steps go through StandIn and Charts helpers
 * that find buttons, fields and windows by label or title. After the UI work, a fresh Session and
 * Chart built from StandIn.io() check the persisted services and flags.
 */
package dvns.milan.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.milan.MilanApp;
import dvns.milan.StandIn;
import dvns.milan.data.Chart;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A progress note on Bob's Notes tab, written by the clerk, who is therapist Dana Davis's user:
 * the partial treatment plan the program asks for first, the note, its signature, and the
 * signed note found again after Refresh Chart.
 */
public class NoteTest {
    /**
     * Application under test, built anew for each test once StandIn.start has run.
     */
    private MilanApp _app;

    @Before
    public void start() throws Exception {
        StandIn.start();
        _app = StandIn.app("clerk", "clerk");
    }

    @After
    public void stop() throws Exception {
        // Charts are closed before StandIn.stop, so no chart window is left open when the
        // environment is torn down.
        Charts.closeAll();
        StandIn.stop();
    }

    /**
     * The 120000 ms (two minute) limit covers the plan, note, sign, save and refresh round trips.
     */
    @Test(timeout = 120000)
    public void noteIsWrittenSignedSavedAndFoundAgain() throws Exception {
        ChartPanel chart = Charts.open(_app, 1);
        Container notes = Charts.tab(chart, "Notes");
        // On this chart the first New asks for a partial treatment plan; answering Yes opens the
        // plan editor instead of a note.
        StandIn.press(StandIn.button(notes, "New"));
        Charts.answer("Enter Partial TxPlan Now?", "Yes");
        Window plan = StandIn.window("TxPlan for");
        ChartPanel tabs = StandIn.find(plan, ChartPanel.class);
        Container residence = Charts.tab(tabs, "Residence");
        // County takes its last choice while the other residence combos take their first; pickLast
        // and pickFirst skip any label the form lacks.
        pickLast(residence, "*COUNTY OF RESIDENCE");
        pickFirst(residence, "*RESIDENCE TYPE");
        pickFirst(residence, "*LIVING SITUATION");
        Charts.type(residence, "*ADDRESS", "12 Elm St");
        Charts.type(residence, "*CITY", "Tulsa");
        Charts.type(residence, "*ZIP CODE", "74103");
        Container diagnosis = Charts.tab(tabs, "Diagnosis");
        Charts.type(diagnosis, "Diagnosis 1", "F32.9");
        // The diagnosis code is looked up with Search, and its result dialog is acknowledged
        // before the plan's OK.
        StandIn.press(StandIn.button(diagnosis, "Search"));
        Charts.answer("Search", "OK");
        Charts.click(StandIn.button(plan, "OK"));
        // The plan is saved before New is pressed again; the second press is expected to open the
        // Progress Note editor.
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));

        StandIn.press(StandIn.button(notes, "New"));
        Window note = StandIn.window("Progress Note");
        for (String label : new String[] {"Therapist", "Facility", "Service", "Setting"}) pickFirst(note, label);
        Charts.type(note, "Minutes", "45");
        Charts.type(note, "Field 1", "Sleep diary reviewed");
        JRootPane root = ((JDialog) note).getRootPane();
        Container form = root.getContentPane();
        // The note body is found by position, as the second-to-last component of the dialog's
        // content pane (index 8 when the pane holds 10 components); reordering that pane breaks
        // this cast.
        JScrollPane text = (JScrollPane) form.getComponent(form.getComponentCount() - 2);
        ((JTextArea) text.getViewport().getView()).setText("Talked through the sleep diary.");
        Charts.click(StandIn.button(note, "OK"));
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));

        JTable table = StandIn.find(notes, JTable.class);
        // Exactly one note row after saving; row 0 is selected because Sign works on the selected
        // note.
        assertEquals(1, table.getRowCount());
        table.setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(notes, "Sign"));
        Charts.answer("Sign Note", "Sign");
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));

        Charts.click(StandIn.button(_app.getContentPane(), "Refresh Chart"));
        // The ChartPanel and Notes table are looked up again after Refresh Chart instead of
        // reusing the earlier references, so the assertions read what the refreshed view shows.
        chart = StandIn.find(_app.getContentPane(), ChartPanel.class);
        table = StandIn.find(Charts.tab(chart, "Notes"), JTable.class);
        assertEquals(1, table.getRowCount());
        // The Status column is found by its header name, so the column order does not matter.
        assertEquals("Signed", String.valueOf(table.getValueAt(0, table.getColumnModel().getColumnIndex("Status"))));

        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        // Read back outside the UI; getPatient takes 2 here, one above the index 1 given to
        // Charts.open, the same offset every read-back in this document uses.
        Service stored = new Chart(session, io.getComm(), session.getPatient(2), true).getServices().get(0);
        assertEquals("Talked through the sleep diary.", stored.getCurrent().getNote());
        assertTrue(stored.getCurrent().getFlag(ServiceSequence.Flags.SIGNED.getId()));
    }

    /** New Note on the main window for Cora, whom the Self Pay payor covers at the facility. */
    @Test(timeout = 60000)
    public void selfPayNoteIsWrittenFromNewNote() throws Exception {
        // Selects the third entry of the JList StandIn.find returns, and New Note then writes a
        // note for that entry.
        StandIn.find(_app.getContentPane(), javax.swing.JList.class).setSelectedIndex(2);
        StandIn.press(StandIn.button(_app.getContentPane(), "New Note"));
        Window note = StandIn.window("Progress Note");
        for (String label : new String[] {"Therapist", "Facility", "Service", "Setting"}) pickFirst(note, label);
        Charts.type(note, "Minutes", "60");
        Charts.type(note, "Field 1", "Budget");
        Container form = ((JDialog) note).getRootPane().getContentPane();
        JScrollPane text = (JScrollPane) form.getComponent(form.getComponentCount() - 2);
        ((JTextArea) text.getViewport().getView()).setText("Reviewed the budget plan.");
        Charts.click(StandIn.button(note, "OK"));
        // Waits up to 50 × 100 ms = 5 s for the note dialog to close, then runs Charts.sync before
        // the store is read.
        for (int i = 0; i < 50 && note.isShowing(); i++) Thread.sleep(100);
        Charts.sync();

        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        // One stored service for the patient read through getPatient(3).
        assertEquals(1, new Chart(session, io.getComm(), session.getPatient(3), true).getServices().size());
    }

    /** The clinic allows the Office setting alone, so a new note offers only that. */
    @Test(timeout = 60000)
    public void newNoteOffersTheAllowedSettingsOnly() throws Exception {
        StandIn.find(_app.getContentPane(), javax.swing.JList.class).setSelectedIndex(2);
        StandIn.press(StandIn.button(_app.getContentPane(), "New Note"));
        Window note = StandIn.window("Progress Note");
        JComboBox setting = (JComboBox) StandIn.field(note, "Setting");
        // The Setting combo must hold exactly one item, and that item must be Office.
        assertEquals(1, setting.getItemCount());
        assertEquals("Office", String.valueOf(setting.getItemAt(0)));
        StandIn.press(StandIn.button(note, "Cancel"));
    }

    /**
     * Dale's seeded note is flagged Must Read: New shows it before the new note, and once read it
     * is read for good.
     */
    @Test(timeout = 120000)
    public void mustReadNoteIsShownBeforeANewNote() throws Exception {
        ChartPanel chart = Charts.open(_app, 3);
        Container notes = Charts.tab(chart, "Notes");
        StandIn.press(StandIn.button(notes, "New"));
        // A partial plan is entered and saved first; the second New then raises the must-read
        // dialog.
        Charts.enterPartialPlan("305 Cedar Ln", "74106");
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));

        StandIn.press(StandIn.button(notes, "New"));
        Window must = StandIn.window("Notes MUST be read");
        // The labels text is passed as the failure message, so a failed check shows what the
        // dialog actually said.
        assertTrue(StandIn.labels(must), StandIn.labels(must).contains("There are 1 note(s) that must be reviewed"));
        StandIn.press(StandIn.button(must, "Review Notes"));
        Window read = StandIn.window("Progress Note");
        Container form = ((JDialog) read).getRootPane().getContentPane();
        JScrollPane text = (JScrollPane) form.getComponent(form.getComponentCount() - 2);
        assertEquals("Seen; read before the next session.", ((JTextArea) text.getViewport().getView()).getText());
        StandIn.press(StandIn.button(read, "Cancel"));
        // Waits up to 5 s for the read note to close; the Progress Note window found next must be
        // a different dialog, the one for the new note.
        for (int i = 0; i < 50 && read.isShowing(); i++) Thread.sleep(100);
        Window note = StandIn.window("Progress Note");
        assertTrue(note != read);
        StandIn.press(StandIn.button(note, "Cancel"));

        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        Service stored = new Chart(session, io.getComm(), session.getPatient(4), true).getServices().get(0);
        // The stored service's MustRead flag is cleared once the note has been reviewed.
        assertTrue(!stored.getCurrent().getFlag(ServiceSequence.Flags.MustRead.getId()));
    }

    /**
     * Selects index 0 of the combo after the label and skips a missing field; on an empty combo,
     * setSelectedIndex(0) throws IllegalArgumentException.
     */
    private static void pickFirst(Container c, String label) {
        JComboBox box = (JComboBox) StandIn.field(c, label);
        if (box != null) box.setSelectedIndex(0);
    }

    /**
     * Selects the last item; on an empty combo the index is -1, which clears the selection.
     */
    private static void pickLast(Container c, String label) {
        JComboBox box = (JComboBox) StandIn.field(c, label);
        if (box != null) box.setSelectedIndex(box.getItemCount() - 1);
    }
}
