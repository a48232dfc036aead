/*
 * Exercises the prior-authorisation workflow on the TxPlans tab end to end. A request is started
 * from its dialog, the treatment plan's tabs are filled through the ChartPanel in the plan window,
 * and the plan's OK is checked for the error it shows or for closing. Saved data is checked in two
 * ways: through Refresh Chart and reopening the plan, and through a Chart read straight from
 * StandIn.io(). The fill helpers are layered: fillCommonTabs runs fillPartialTabs first and
 * addProblem last, and fillMedicaidBasic adds the Basic answers that only some payors ask for.
 * Many helpers look a field up first and skip it when the payor's form lacks it.
 */
package dvns.milan.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dvns.milan.MilanApp;
import dvns.milan.StandIn;
import dvns.milan.data.APSCDC;
import dvns.milan.data.Chart;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.CDCReport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Prior authorisations on the TxPlans tab: one started for Alice (Medicaid) and one for Bob
 * (Medicare), each treatment plan tab filled, saved, reviewed and submitted as the code allows,
 * and one for Alice's Therapeutic Foster Care with its TFC tab.
 */
public class PriorAuthTest {
    /**
     * Application under test, built anew for each test once StandIn.start has run.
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

    /** Starts an initial request on the TxPlans tab and saves the chart. */
    private JTable startRequest(ChartPanel chart, String payor, String program) throws Exception {
        Container plans = Charts.tab(chart, "TxPlans");
        StandIn.press(StandIn.button(plans, "Initial"));
        Window request = StandIn.window("Treatment Plan Request");
        Charts.pick(request, "Payor", payor);
        Charts.pick(request, "Program Type", program);
        Charts.pick(request, "Facility", "Tulsa Main Office");
        Charts.pick(request, "Level", "Level 1");
        Charts.click(StandIn.button(request, "OK"));
        // The chart is saved right after OK, so callers can count or select the new request row in
        // the returned table.
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));
        return StandIn.find(plans, JTable.class);
    }

    @Test(timeout = 120000)
    public void medicaidRequestIsFilledSavedAndSubmitted() throws Exception {
        ChartPanel chart = Charts.open(_app, 0);
        // One row, the request just started.
        assertEquals(1, startRequest(chart, "Oklahoma Medicaid", "Outpatient").getRowCount());
        ChartPanel tabs = editPlan(chart);
        Window plan = SwingUtilities.getWindowAncestor(tabs);
        // The Medicaid outpatient plan has 9 tabs; the Medicare and foster care plans below have
        // 7.
        assertEquals(9, tabs.getTabCount());
        fillCommonTabs(tabs);
        fillMedicaidBasic(Charts.tab(tabs, "Basic"));
        Container cdc = Charts.tab(tabs, "BasicCDC");
        Charts.pick(cdc, "Level of Care", "Outpatient");
        Charts.pick(cdc, "Pregnancy", "No");
        Charts.pick(cdc, "Primary", "Depression");
        Charts.pick(cdc, "Employment", "Employed");
        Charts.pick(cdc, "Employment Type", "Full Time");
        pickFirst(cdc, "Protective Order");
        // The drug answers sit in a Basic2Editor.DrugPanel inside BasicCDC; the panel's first
        // JComboBox takes the drug.
        Container drugs = StandIn.find(cdc, Basic2Editor.DrugPanel.class);
        Charts.pick(StandIn.find(drugs, JComboBox.class), "Alcohol");
        Charts.pick(drugs, "Route", "Oral");
        Charts.pick(drugs, "Frequency Last 30 Days", "Daily");
        Container asi = Charts.tab(tabs, "ASI");
        Charts.type(asi, "Medical", "2");
        // Stage of Change takes the text of its item at index 1, whatever that text is.
        Charts.pick(asi, "Stage of Change", String.valueOf(((JComboBox) StandIn.field(asi, "Stage of Change")).getItemAt(1)));
        // The first OK must fail with exactly this text, HTML wrapper and trailing newline
        // included, while harmful intent is unset; after it is set to N/A, the second OK closes
        // the plan and returns null.
        assertEquals("<html>Basic: Harmful Intent required for all patients.</html>\n", ok(plan));
        Charts.pick(Charts.tab(tabs, "Basic"), "*HARMFUL INTENT", "N/A");
        assertEquals(null, ok(plan));

        // After Refresh Chart the plan is reopened from the new ChartPanel, so checkCommonTabs and
        // the next two asserts read saved values.
        Charts.click(StandIn.button(_app.getContentPane(), "Refresh Chart"));
        tabs = editPlan(StandIn.find(_app.getContentPane(), ChartPanel.class));
        checkCommonTabs(tabs);
        assertEquals("Employed", String.valueOf(((JComboBox) StandIn.field(Charts.tab(tabs, "BasicCDC"), "Employment")).getSelectedItem()));
        assertEquals("2", ((JTextField) StandIn.field(Charts.tab(tabs, "ASI"), "Medical")).getText());
        // Patient 1 for the read-back is one above the index 0 this chart was opened with.
        submit(tabs, "Submit", 1, PriorAuth.PAStatus.SUBMITTED);

        // A preapproval cancelled at its request leaves the submitted services ungranted
        Container plans = Charts.tab(StandIn.find(_app.getContentPane(), ChartPanel.class), "TxPlans");
        StandIn.find(plans, JTable.class).setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(plans, "Preapprove"));
        Charts.answer("Treatment Plan Request", "Cancel");
        StandIn.press(StandIn.button(plans, "View Request"));
        Window request = StandIn.window("Treatment Plan Request");
        // Column 2 of the first requested-service row reads 0 after the cancelled preapproval.
        assertEquals("0", String.valueOf(StandIn.find(request, JTable.class).getValueAt(0, 2)));
        Charts.click(StandIn.button(request, "Close"));
    }

    @Test(timeout = 120000)
    public void medicareRequestIsFilledSavedAndPreapproved() throws Exception {
        ChartPanel chart = Charts.open(_app, 1);
        startRequest(chart, "Medicare", "Outpatient");
        ChartPanel tabs = editPlan(chart);
        // The Medicare plan has 7 tabs, and the common tabs alone let OK close it.
        assertEquals(7, tabs.getTabCount());
        fillCommonTabs(tabs);
        assertEquals(null, ok(SwingUtilities.getWindowAncestor(tabs)));

        Charts.click(StandIn.button(_app.getContentPane(), "Refresh Chart"));
        tabs = editPlan(StandIn.find(_app.getContentPane(), ChartPanel.class));
        checkCommonTabs(tabs);
        // Medicare takes Preapprove where Medicaid took Submit; for this status, submit also
        // accepts the preapproval dialog.
        submit(tabs, "Preapprove", 2, PriorAuth.PAStatus.PREAPPROVED);
    }

    @Test(timeout = 120000)
    public void medicarePlanImportsAStoredGoalForItsDiagnosis() throws Exception {
        ChartPanel chart = Charts.open(_app, 1);
        startRequest(chart, "Medicare", "Outpatient");
        ChartPanel tabs = editPlan(chart);
        fillCommonTabs(tabs);
        assertEquals(null, ok(SwingUtilities.getWindowAncestor(tabs)));

        // The plan is reopened from the same chart, without a refresh, after OK closed it.
        tabs = editPlan(StandIn.find(_app.getContentPane(), ChartPanel.class));
        ProblemDialog.ProblemEditor problems = StandIn.find(Charts.tab(tabs, "Goals"), ProblemDialog.ProblemEditor.class);
        StandIn.press(StandIn.button(problems, "Import"));
        Charts.answer("Diagnosis Codes", "OK");
        Window library = StandIn.window("Import Goals");
        JList goals = StandIn.find(library, JList.class);
        // Selects each goal whose text contains the phrase; each match replaces the selection, so
        // with several matches the last one wins.
        for (int i = 0; i < goals.getModel().getSize(); i++)
            if (String.valueOf(goals.getModel().getElementAt(i)).contains("Sleep through the night")) goals.setSelectedIndex(i);
        Charts.click(StandIn.button(library, "Import"));
        JTable table = StandIn.find(problems, JTable.class);
        // Two rows: at row 0 the problem that addProblem created during fillCommonTabs, at row 1
        // the imported goal.
        assertEquals(2, table.getRowCount());
        assertEquals("Sleep through the night", String.valueOf(table.getValueAt(1, 1)));
    }

    /** Bob's draft plan given only a treatment detail keeps it once the chart is saved. */
    @Test(timeout = 120000)
    public void medicareDraftPlanWithOnlyATreatmentDetailIsSaved() throws Exception {
        ChartPanel chart = Charts.open(_app, 1);
        // Draft TxPlan goes straight to the plan window; no request dialog comes first.
        StandIn.press(StandIn.button(Charts.tab(chart, "TxPlans"), "Draft TxPlan"));
        ChartPanel tabs = StandIn.find(StandIn.window("TxPlan for"), ChartPanel.class);
        StandIn.press(StandIn.button(StandIn.find(Charts.tab(tabs, "Goals"), TxDetailEditor.class), "New"));
        Window detail = StandIn.window("Treatment Detail");
        Charts.type(detail, "Code", "90834");
        Charts.type(detail, "Duration", "45 minutes");
        Charts.type(detail, "Frequency", "weekly");
        Charts.click(StandIn.button(detail, "OK"));
        // A lone treatment detail is enough for OK to close the draft.
        assertEquals(null, ok(SwingUtilities.getWindowAncestor(tabs)));
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));

        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        Chart stored = new Chart(session, io.getComm(), session.getPatient(2), true);
        // One stored plan holding one detail, read through getPatient(2).
        assertEquals(1, stored.getTxPlans().size());
        assertEquals(1, stored.getTxPlans().get(0).getTxDetails().size());
    }

    /**
     * Reviews the plan open in its dialog, completes its request with a service asked for, then
     * takes the action that this payor's request goes on with, and reads the request back.
     */
    private void submit(ChartPanel tabs, String action, int patient, PriorAuth.PAStatus status) throws Exception {
        Window plan = SwingUtilities.getWindowAncestor(tabs);
        // Review is pressed on the plan dialog and the chart saved; the request row must then read
        // Proposed in column 3.
        Charts.click(StandIn.button(plan, "Review"));
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));
        ChartPanel chart = StandIn.find(_app.getContentPane(), ChartPanel.class);
        Container plans = Charts.tab(chart, "TxPlans");
        JTable table = StandIn.find(plans, JTable.class);
        table.setRowSelectionInterval(0, 0);
        assertEquals("Proposed", String.valueOf(table.getValueAt(0, 3)));
        StandIn.press(StandIn.button(plans, "Complete"));
        Window request = StandIn.window("Treatment Plan Request");
        StandIn.press(StandIn.button(request, "Add Service"));
        Window service = StandIn.window("Requested Service");
        JComboBox codes = (JComboBox) StandIn.field(service, "Code");
        // Selects a code that starts with Case Management; the loop does not stop at a match, so
        // the last such code stays selected.
        for (int i = 0; i < codes.getItemCount(); i++)
            if (codes.getItemAt(i).toString().startsWith("Case Management")) codes.setSelectedIndex(i);
        Charts.click(StandIn.button(service, "OK"));
        Charts.click(StandIn.button(request, "OK"));
        // The table reference from before the dialog is read again; column 3 moves from Proposed
        // to Completed.
        assertEquals("Completed", String.valueOf(table.getValueAt(0, 3)));
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));
        // Row 0 is selected again before the action button is pressed.
        table.setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(plans, action));
        // A preapproval shows the request, with its services granted, to be accepted
        if (status == PriorAuth.PAStatus.PREAPPROVED) Charts.answer("Treatment Plan Request", "OK");
        // Charts.sync and SAVE follow the action, before the store is read back.
        Charts.sync();
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));
        MilanIO io = StandIn.io();
        Session session = StandIn.session(io);
        // The patient's first prior authorisation must carry the expected status and exactly one
        // authorisation.
        PriorAuth stored = new Chart(session, io.getComm(), session.getPatient(patient), true).getPAs().get(0);
        assertEquals(status, stored.getStatus());
        assertEquals(1, stored.getAuths().size());
    }

    @Test(timeout = 120000)
    public void tfcRequestShowsItsTabWhoseEntriesStayAfterRefresh() throws Exception {
        ChartPanel chart = Charts.open(_app, 0);
        startRequest(chart, "Oklahoma Medicaid", "Therapeutic Foster Care");
        ChartPanel tabs = editPlan(chart);
        // The foster care plan has 7 tabs, TFC among them.
        assertEquals(7, tabs.getTabCount());
        // Only the partial tabs, the Medicaid Basic answers, harmful intent and one problem are
        // filled; OK still closes with no CAR, Addendum or Testing answers.
        fillPartialTabs(tabs);
        fillMedicaidBasic(Charts.tab(tabs, "Basic"));
        Charts.pick(Charts.tab(tabs, "Basic"), "*HARMFUL INTENT", "N/A");
        addProblem(Charts.tab(tabs, "Goals"));
        Container tfc = Charts.tab(tabs, "TFC");
        Charts.type(tfc, "School Name", "Lincoln Elementary");
        Charts.type(tfc, "Physician Name", "Dr. Reed");
        assertEquals(null, ok(SwingUtilities.getWindowAncestor(tabs)));

        Charts.click(StandIn.button(_app.getContentPane(), "Refresh Chart"));
        tfc = Charts.tab(editPlan(StandIn.find(_app.getContentPane(), ChartPanel.class)), "TFC");
        assertEquals("Lincoln Elementary", ((JTextField) StandIn.field(tfc, "School Name")).getText());
        assertEquals("Dr. Reed", ((JTextField) StandIn.field(tfc, "Physician Name")).getText());
    }

    /** Dale has Medicaid and Medicare: starting a request asks which payor's plan it is. */
    @Test(timeout = 60000)
    public void secondPayorIsChosenBeforeARequestStarts() throws Exception {
        ChartPanel chart = Charts.open(_app, 3);
        StandIn.press(StandIn.button(Charts.tab(chart, "TxPlans"), "Initial"));
        Window choice = StandIn.window("Select payor");
        // The payor is picked by selecting its button in the choice dialog before OK.
        StandIn.button(choice, "Oklahoma Medicaid").setSelected(true);
        Charts.click(StandIn.button(choice, "OK"));
        // No assertion follows; the test rests on the request window being found after the choice.
        StandIn.window("Treatment Plan Request");
    }

    /**
     * Special CDCs > Create CDC-Only for Alice once her draft plan's Basic tab takes the service
     * focus that such a request needs, and the CDC it sends, which its Resubmit action makes
     * Pending.
     */
    @Test(timeout = 120000)
    public void cdcOnlyRequestIsCreatedFromTheDraftPlanAndResubmitted() throws Exception {
        ChartPanel chart = Charts.open(_app, 0);
        Container plans = Charts.tab(chart, "TxPlans");
        StandIn.press(StandIn.button(plans, "Draft TxPlan"));
        ChartPanel tabs = StandIn.find(StandIn.window("TxPlan for"), ChartPanel.class);
        fillPartialTabs(tabs);
        fillMedicaidBasic(Charts.tab(tabs, "Basic"));
        // Replaces the first Service Focus item that fillPartialTabs chose with the focus a
        // CDC-only request needs.
        Charts.pick(Charts.tab(tabs, "Basic"), "*SERVICE FOCUS", "Non-ODMHSAS/OHCA funded");
        assertEquals(null, ok(SwingUtilities.getWindowAncestor(tabs)));
        Charts.click(StandIn.button(_app.getContentPane(), "SAVE"));

        createCdcOnly(plans);
        Window done = StandIn.window("Information");
        assertEquals("CDC-only request created (visible on chart refresh).", String.valueOf(StandIn.find(done, javax.swing.JOptionPane.class).getMessage()));
        Charts.click(StandIn.button(done, "OK"));
        MilanIO io = StandIn.io();
        // A CDCReport built on its own, with a ReportsPanel given null, lists the stored CDCs.
        final CDCReport cdcs = new CDCReport(new ReportsPanel(null), StandIn.session(io), io);
        // invokeAndWait returns only once the Search click has run on the event dispatch thread;
        // the table is read after that.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { StandIn.button(cdcs, "Search").doClick(); }
        });
        JTable t = StandIn.find(cdcs, JTable.class);
        // after Dora's seeded CDC
        assertEquals(2, t.getRowCount());
        // Row 1 is the new CDC, carrying this chart's last name; columns are found by their
        // headers.
        assertEquals("Arnold", String.valueOf(t.getValueAt(1, t.getColumnModel().getColumnIndex("Last Name"))));
        // The Id cell is cast to Integer to build the resubmit item.
        int id = (Integer) t.getValueAt(1, t.getColumnModel().getColumnIndex("Id"));
        // Resubmits through APSCDC.perform with a one-item list, outside the UI.
        APSCDC.perform(Collections.singletonList(new APSCDC.PAExtraPerformItem(id, APSCDC.PAExtraPerformAction.RESUBMIT, "", PAExtra.Type.CDC)), null, io.getComm());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { StandIn.button(cdcs, "Search").doClick(); }
        });
        // The same JTable t is read after the second search; the row must now read Pending.
        assertEquals("Pending", String.valueOf(t.getValueAt(1, t.getColumnModel().getColumnIndex("Status"))));
    }

    /** Alice's chart has no Basic tab saved: a CDC-only request has nothing to be built from. */
    @Test(timeout = 60000)
    public void cdcOnlyRequestWithoutABasicTabShowsWhatIsMissing() throws Exception {
        createCdcOnly(Charts.tab(Charts.open(_app, 0), "TxPlans"));
        Window error = StandIn.window("Error");
        assertEquals("Could not generate CDC; have you completed the Basic and Residence tabs?",
                String.valueOf(StandIn.find(error, javax.swing.JOptionPane.class).getMessage()).trim());
        Charts.click(StandIn.button(error, "OK"));
    }

    /** Special CDCs > Create CDC-Only for DMH contract compliance > Create Initial. */
    private static void createCdcOnly(Container plans) throws Exception {
        // The four prompts are answered in this order: Yes to create, OK to the type choice, then
        // Create Initial.
        StandIn.press(StandIn.button(plans, "Special CDCs"));
        Charts.answer("Create special CDC?", "Yes");
        Charts.answer("Select desired CDC type", "OK");
        Charts.answer("Create CDC-Only Request?", "Create Initial");
    }

    /** What a Medicaid payor's Basic tab asks beyond the others'. */
    private static void fillMedicaidBasic(Container basic) {
        Charts.pick(basic, "Guardian Type", "None");
        ((JSpinner) StandIn.field(basic, "ACE Score")).setValue(2);
        Charts.pick(basic, "*PRIMARY", "Physician");
        Charts.pick(basic, "*SECONDARY", "Self");
        pickFirst(basic, "*MENTAL HEALTH");
        pickFirst(basic, "*SUBSTANCE");
        pickFirst(basic, "*TRAUMA");
        StandIn.button(basic, "White").setSelected(true);
    }

    /** Opens the plan of the request selected first in the TxPlans tab; answers its tabs. */
    private static ChartPanel editPlan(ChartPanel chart) throws Exception {
        Container plans = Charts.tab(chart, "TxPlans");
        // Row 0 is always the plan opened; callers keep the request they want in the first row.
        StandIn.find(plans, JTable.class).setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(plans, "Edit TxPlan"));
        return StandIn.find(StandIn.window("TxPlan for"), ChartPanel.class);
    }

    /** What fillCommonTabs entered, as the reloaded plan shows it. */
    private static void checkCommonTabs(ChartPanel tabs) throws Exception {
        Container basic = Charts.tab(tabs, "Basic");
        // Each check mirrors a value that fillPartialTabs or fillCommonTabs entered.
        assertEquals("Carl Arnold", ((JTextField) StandIn.field(basic, "Emergency Contact")).getText());
        Container residence = Charts.tab(tabs, "Residence");
        assertEquals("12 Elm St", ((JTextField) StandIn.field(residence, "*ADDRESS")).getText());
        Container diagnosis = Charts.tab(tabs, "Diagnosis");
        assertEquals("F32.9", ((JTextField) StandIn.field(diagnosis, "Diagnosis 1")).getText());
        Container car = Charts.tab(tabs, "CAR");
        if (StandIn.find(car, DrugEditor.class) != null)
            assertEquals("Alcohol", String.valueOf(StandIn.find(StandIn.find(car, DrugEditor.class), JTable.class).getValueAt(0, 0)));
        assertEquals("Sertraline", String.valueOf(StandIn.find(StandIn.find(car, MedicationEditor.class), JTable.class).getValueAt(0, 0)));
        // The scores and the other CAR answers that are not asserted are set again, the same way
        // fillCommonTabs set them.
        scores(car);
        if (StandIn.field(car, "Oriented x") != null) ((JSpinner) StandIn.field(car, "Oriented x")).setValue(3);
        pickFirst(car, "Resides with");
        pickFirst(car, "Role");
        describe(car);

        Container addendum = Charts.tab(tabs, "Addendum");
        // Strengths and Reason are containers; the JTextArea inside each holds the text.
        assertEquals("Supportive family", StandIn.find((Container) StandIn.field(addendum, "Strengths"), JTextArea.class).getText());
        Container testing = Charts.tab(tabs, "Testing");
        assertEquals("Rule out a learning disorder", StandIn.find((Container) StandIn.field(testing, "Reason"), JTextArea.class).getText());
        Container goals = Charts.tab(tabs, "Goals");
        ProblemDialog.ProblemEditor editor = StandIn.find(goals, ProblemDialog.ProblemEditor.class);
        JTable problems = StandIn.find(editor, JTable.class);
        assertEquals(1, problems.getRowCount());
        assertEquals("Sleep through the night", String.valueOf(problems.getValueAt(0, 1)));
        // View then OK keeps the named problem as it was
        problems.setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(editor, "View"));
        Charts.click(StandIn.button(StandIn.window("Problem Dialog"), "OK"));
        // Column 0 holds the problem name, Insomnia from addProblem; column 1 holds the goal.
        assertEquals("Insomnia", String.valueOf(problems.getValueAt(0, 0)));
    }

    /** The tabs every payor has: Basic, Residence, Diagnosis, CAR, Testing, Addendum and Goals. */
    private static void fillCommonTabs(ChartPanel tabs) throws Exception {
        // The partial tabs come first, then CAR, Addendum, Testing and Goals.
        fillPartialTabs(tabs);

        Container car = Charts.tab(tabs, "CAR");
        // Only some CAR tabs have a DrugEditor; without one the substance entry is skipped here,
        // and checkCommonTabs skips its check too.
        if (StandIn.find(car, DrugEditor.class) != null) {
            StandIn.press(StandIn.button(StandIn.find(car, DrugEditor.class), "New"));
            Window drug = StandIn.window("Substance Use");
            Charts.pick(drug, "Drug", "Alcohol");
            Charts.type(drug, "Dose", "2 drinks");
            Charts.pick(drug, "First Use", "Age");
            Charts.next(drug, "First Use", 1, "19");
            Charts.next(drug, "Last Use", 1, "last week");
            Charts.click(StandIn.button(drug, "OK"));
        }
        StandIn.press(StandIn.button(StandIn.find(car, MedicationEditor.class), "New"));
        Window med = StandIn.window("Medication");
        Charts.type(med, "Medication", "Sertraline");
        Charts.type(med, "Dose", "50 mg");
        Charts.type(med, "Frequency", "daily");
        Charts.type(med, "Reason", "depression");
        Charts.click(StandIn.button(med, "OK"));

        scores(car);
        // Oriented x is set to 3 only where the field exists.
        if (StandIn.field(car, "Oriented x") != null) ((JSpinner) StandIn.field(car, "Oriented x")).setValue(3);
        pickFirst(car, "Resides with");
        pickFirst(car, "Role");
        describe(car);

        Container addendum = Charts.tab(tabs, "Addendum");
        // Each addendum area is filled only where this payor's form shows it; Strengths and
        // Post-Discharge Contact are not guarded.
        for (String area : new String[] {"Abilities", "Liabilities", "Needs", "Gains Achieved", "Discharge Criteria",
                "Discharge Aftercare", "Client Preferences", "Community Integration", "School Collaboration",
                "Community Service Refs", "Caregiver Resources"})
            if (StandIn.field(addendum, area) != null) Charts.type(addendum, area, "Reviewed with the patient");
        Charts.type(addendum, "Strengths", "Supportive family");
        pickFirst(addendum, "Post-Discharge Contact");

        Container testing = Charts.tab(tabs, "Testing");
        Charts.type(testing, "Reason", "Rule out a learning disorder");
        Charts.type(testing, "Treatment History", "Outpatient counselling in 2020");

        Container goals = Charts.tab(tabs, "Goals");
        if (StandIn.field(goals, "Interpretive Summary") != null) Charts.type(goals, "Interpretive Summary", "Depressed mood with poor sleep");
        // A treatment detail is added only where the Goals tab has a TxDetailEditor; the problem
        // always follows.
        if (StandIn.find(goals, TxDetailEditor.class) != null) {
            StandIn.press(StandIn.button(StandIn.find(goals, TxDetailEditor.class), "New"));
            Window detail = StandIn.window("Treatment Detail");
            Charts.type(detail, "Code", "90834");
            Charts.type(detail, "Duration", "45 minutes");
            Charts.type(detail, "Frequency", "weekly");
            Charts.click(StandIn.button(detail, "OK"));
        }
        addProblem(goals);
    }

    /** The tabs of a partial plan: Basic, Residence and Diagnosis. */
    private static void fillPartialTabs(ChartPanel tabs) throws Exception {
        Container basic = Charts.tab(tabs, "Basic");
        Charts.type(basic, "Emergency Contact", "Carl Arnold");
        Charts.type(basic, "Emergency Number", "918-555-0199");
        pickFirst(basic, "Marital Status");
        pickFirst(basic, "TX Years");
        pickLast(basic, "Military Status");
        // Service Focus gets its first item here; the CDC-only test overrides it afterwards.
        pickFirst(basic, "*SERVICE FOCUS");
        pickFirst(basic, "Preferred Lang");

        Container residence = Charts.tab(tabs, "Residence");
        pickLast(residence, "*COUNTY OF RESIDENCE");
        pickFirst(residence, "*RESIDENCE TYPE");
        pickFirst(residence, "*LIVING SITUATION");
        Charts.type(residence, "*ADDRESS", "12 Elm St");
        Charts.type(residence, "*CITY", "Tulsa");
        Charts.type(residence, "*ZIP CODE", "74103");

        Container diagnosis = Charts.tab(tabs, "Diagnosis");
        Charts.type(diagnosis, "Diagnosis 1", "F32.9");
        StandIn.press(StandIn.button(diagnosis, "Search"));
        Charts.answer("Search", "OK");
        Charts.type(diagnosis, "Medical Notes", "No known allergies");
        // Economic and Principal Axis take their last items.
        pickLast(diagnosis, "Economic");
        pickLast(diagnosis, "Principal Axis");
    }

    /** Adds a problem with its goal and an objective on the Goals tab. */
    private static void addProblem(Container goals) throws Exception {
        StandIn.press(StandIn.button(StandIn.find(goals, ProblemDialog.ProblemEditor.class), "New"));
        Window problem = StandIn.window("Problem Dialog");
        // A new problem opens on the area whose problem is named in the Other field
        assertTrue(StandIn.find((Container) StandIn.field(problem, "Other"), JTextArea.class).isEnabled());
        // OK is pressed before any name is given, so the Error dialog must carry exactly this
        // text; once it is dismissed, the same problem dialog is filled in.
        StandIn.press(StandIn.button(problem, "OK"));
        assertEquals("Problem name must be given.", StandIn.labels(StandIn.window("Error")).trim());
        Charts.answer("Error", "OK");
        Charts.type(problem, "Other", "Insomnia");
        Charts.type(problem, "Goal", "Sleep through the night");
        // New inside the problem dialog adds an objective, which is closed before the problem's
        // own OK.
        StandIn.press(StandIn.button(problem, "New"));
        Window objective = StandIn.window("Objective");
        Charts.type(objective, "Objective", "Keep a sleep diary");
        Charts.type(objective, "Intervention", "Weekly review");
        Charts.pick(objective, "Service", "Case Management");
        pickFirst(objective, "Method");
        Charts.click(StandIn.button(objective, "OK"));
        Charts.click(StandIn.button(problem, "OK"));
    }

    /** Gives every CAR score a middle value. */
    private static void scores(Container c) {
        Component[] all = c.getComponents();
        // A spinner counts as a score when it directly follows a JLabel reading Score among the
        // same parent's children; for children [Score label, spinner, other], index 1 is set to
        // 20. The bound i + 1 < length keeps all[i + 1] in range.
        for (int i = 0; i + 1 < all.length; i++)
            if (all[i] instanceof JLabel && "Score".equals(((JLabel) all[i]).getText()) && all[i + 1] instanceof JSpinner)
                ((JSpinner) all[i + 1]).setValue(20);
        // Recurses into every child container, so scores nested at any depth are reached.
        for (Component child : all)
            if (child instanceof Container) scores((Container) child);
    }

    /** Writes a description into each of the form's empty text areas. */
    private static void describe(Container c) {
        for (Component child : c.getComponents()) {
            // Only empty areas are written, so text entered earlier stays.
            if (child instanceof JTextArea && ((JTextArea) child).getText().isEmpty()) ((JTextArea) child).setText("Stable");
            else if (child instanceof Container) describe((Container) child);
        }
    }

    /** Picks the first item of the combo box after the label, where the payor's form has one. */
    private static void pickFirst(Container c, String label) {
        // Selects index 0 and skips a missing field; on an empty combo, setSelectedIndex(0) throws
        // IllegalArgumentException.
        JComboBox box = (JComboBox) StandIn.field(c, label);
        if (box != null) box.setSelectedIndex(0);
    }

    private static void pickLast(Container c, String label) {
        // Selects the last item; on an empty combo the index is -1, which clears the selection.
        JComboBox box = (JComboBox) StandIn.field(c, label);
        if (box != null) box.setSelectedIndex(box.getItemCount() - 1);
    }

    /** Presses OK on the plan: null when it closes, else what the error it shows says. */
    private static String ok(Window plan) throws Exception {
        StandIn.press(StandIn.button(plan, "OK"));
        // Polls up to 50 × 100 ms = 5 s while the plan shows, looking for another showing dialog
        // whose title starts with Error.
        for (int i = 0; i < 50 && plan.isShowing(); i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w != plan && w instanceof java.awt.Dialog && ((java.awt.Dialog) w).getTitle().startsWith("Error")) {
                    // The error's label text is read before OK dismisses the dialog, and that text
                    // is returned.
                    String text = StandIn.labels(w);
                    Charts.click(StandIn.button(w, "OK"));
                    return text;
                }
            }
            Thread.sleep(100);
        }
        // After the wait, a plan still showing gives the literal text still open, and a closed
        // plan gives null.
        return plan.isShowing() ? "still open" : null;
    }
}

