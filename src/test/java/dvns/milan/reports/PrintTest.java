/*
 * Builds records through the program's own chart, preauth and dialog code, prints each kind of
 * document, saves the output as a PDF and checks its text with PdfTextExtractor. Prints that open
 * a preview or dialog run on a worker thread, leaving the test thread free to find the windows by
 * title and press their buttons. In savePreview, the preview's Print... leads to a file chooser,
 * where a fresh temp path is approved. chart drops cached charts so each load reads stored data,
 * and chartWithRequest returns early once a chart holds a prior authorization, so later calls for
 * the same patient reuse the first request.
 */
package dvns.milan.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import dvns.data.VBitSet;
import dvns.milan.StandIn;
import dvns.milan.data.Address;
import dvns.milan.data.Basic1;
import dvns.milan.data.Chart;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.Objective;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Residence;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.TxDetail;
import dvns.milan.data.TxPlan;
import dvns.milan.editors.ParaDailyDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ServiceFormDialog;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PriorAuthTransaction;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each printed kind saved as PDF the way the program saves it where no printer is installed,
 * from records saved through the program's own chart code, and read back from the PDF.
 */
public class PrintTest {
    private static MilanIO _io;
    private static Session _session;

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
        _io = StandIn.io();
        _session = StandIn.session(_io);
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    /** The text of every page of the PDF. */
    protected String text(File pdf) throws Exception {
        // PdfReader pages are numbered from 1, hence the inclusive loop; the newline keeps text
        // from adjacent pages apart.
        PdfReader reader = new PdfReader(pdf.getPath());
        PdfTextExtractor ex = new PdfTextExtractor(reader);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            sb.append(ex.getTextFromPage(i)).append('\n');
        reader.close();
        return sb.toString();
    }

    protected File pdf(String name) throws Exception {
        // Deleting the reserved file is what gives savePreview's existence poll its meaning;
        // without it, the poll would pass at once. deleteOnExit removes whatever the save later
        // writes.
        File f = File.createTempFile(name, ".pdf");
        f.delete();
        f.deleteOnExit();
        return f;
    }

    /**
     * Runs a print that opens the preview, then saves it as the user does: Print..., which with
     * no printer installed asks for the PDF file.
     */
    private File savePreview(String name, final Callable<?> print) throws Exception {
        // An exception from the print thread is kept here and rethrown after the join, so it fails
        // the test instead of being lost on the worker.
        final Exception[] failed = new Exception[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try { print.call(); } catch (Exception e) { failed[0] = e; }
            }
        });
        t.start();
        Window preview = StandIn.window("Print Preview");
        StandIn.press(StandIn.button(preview, "Print..."));
        final JFileChooser chooser = StandIn.find(StandIn.window("Save PDF to File:"), JFileChooser.class);
        final File file = pdf(name);
        // The chooser is set and approved on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        // Waits up to about ten seconds for the PDF to appear before the preview is closed.
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(100);
        StandIn.press(StandIn.button(preview, "Close"));
        // Waits at most ten seconds for the print call to return; if it hasn't, the test goes on
        // anyway.
        t.join(10000);
        if (failed[0] != null) throw failed[0];
        return file;
    }

    /** The client's chart loaded afresh, as opening it does. */
    private static Chart chart(int patient) throws Exception {
        // Every cached chart of the patient is removed first, iterating over a copy so removal
        // can't disturb the loop; getChart then builds the chart from stored data.
        for (Chart ch : new ArrayList<Chart>(_session.getCharts()))
            if (ch.getPatient().getId() == patient) _session.getCharts().remove(ch);
        return _session.getChart(_io, _session.getPatient(patient), true);
    }

    /**
     * The client's chart once its basic, residence, diagnosis and treatment plan and a preauth
     * request made from them (as Make PreAuth does) are saved, loaded afresh.
     */
    private static Chart chartWithRequest(int patient) throws Exception {
        Chart ch = chart(patient);
        // A chart that already holds a prior authorization is returned as it is, so tests calling
        // this for the same patient share the first request.
        if (!ch.getPAs().isEmpty()) return ch;
        Payor payor = ch.getPayor();
        ch.getBasic1s().add(new Basic1(payor, true, null, new LocalDate(), "", "", "Gina Guardian", "Mother", "",
                "Ed Emergency", "918-555-0199", _session.getTherapist(1), null, null, null, null, 0, null, null, null,
                0, 0, 0, 0, 0, null, "", null, "", null, null, null, null, null, "Dr Phil", -1, -1, null));
        // The state is picked by its code; if none matches, ok stays null and is passed on as is.
        State ok = null;
        for (State st : _session.getStates())
            if (st.getCode().equals("OK")) ok = st;
        Address addr = new Address("12 Elm St", "", "Tulsa", ok, "74103", "918-555-0111", "",
                new Address.AddrType(2), payor, "");
        // The address is stored for the patient on the session and then reused by the residence
        // below.
        _session.setPatientAddresses(patient, new ArrayList<Address>(Collections.singletonList(addr)));
        ch.getResidences().add(new Residence(payor, addr, _session.getCounty(1), ok, "74103",
                _session.getLegalStatuses().get(0), null, new Residence.CustodyInfo(), new Residence.FosterInfo(),
                _session.getCurrentResidences().get(0), _session.getPlacements().get(0),
                _session.getIncarcerationStatuses().get(0), _session.getLivingSituations().get(0), false, 0, false, null,
                "", "", "", "", "", "", "", "", "", "", "", "", null, 0, false));
        // One Axis IV item for each enum value, in enum order, each rated mild.
        Diagnosis.AxisIVItem[] axis4 = new Diagnosis.AxisIVItem[Diagnosis.AxisIV.values().length];
        for (int i = 0; i < axis4.length; i++)
            axis4[i] = new Diagnosis.AxisIVItem(Diagnosis.AxisIV.values()[i], Problem.Impairment.MILD);
        ch.getDiagnoses().add(new Diagnosis(payor, null, null, null, null, null, null, null, 55, 60, 1, 0,
                new LocalDate(), "", "", "", "", "", "", "", "Job loss stress", "", "", axis4));
        // The same objective list backs both problems.
        List<Objective> objectives = new ArrayList<Objective>();
        objectives.add(new Objective("Sleep seven hours nightly", "Sleep hygiene coaching", "", new LocalDate(),
                new LocalDate().plusMonths(3), _session.getTxService(1), _session.getTxMethod(1), false));
        List<Problem> problems = new ArrayList<Problem>();
        problems.add(new Problem("Feel rested", "Insomnia", null, Problem.Impairment.MILD, false, objectives));
        problems.add(new Problem("Keep calm", "", _session.getSkillAreas().get(0), Problem.Impairment.MILD, false, objectives));
        ch.getTxPlans().add(new TxPlan(0, payor, new LocalDate(), "", "", problems, new ArrayList<TxDetail>(), true));
        // save returns null on success. The chart is reloaded afterwards so the preauth is built
        // from saved records with their ids, such as the plan id used below.
        assertEquals(null, ch.save(_session, _io, true));

        ch = chart(patient);
        // A preauth is built from the reloaded records, as Make PreAuth does, then given a program
        // type, level and the saved plan's id before it is added and saved.
        PriorAuth pa = PriorAuthTransaction.getLatest(payor, _session, ch, 1, PriorAuth.PAType.PREAUTH, 21,
                "Request for " + ch.getPatient().getFirstName(), _io);
        pa.setProgramType(_session.getProgramType(1));
        pa.setLevel(_session.getPALevel(1));
        pa.setTxPlanAuth(ch.getTxPlans().get(0).getId());
        pa.setManualPreAuth();
        ch.getPAs().add(pa);
        assertEquals(null, ch.save(_session, _io, true));
        // Reloaded once more, so the caller gets the request as stored.
        return chart(patient);
    }

    @Test(timeout = 60000)
    public void treatmentPlanPrintsItsProblems() throws Exception {
        // Prints the request's treatment plan; the text must show the patient, a problem, an
        // objective and the diagnosis note.
        final Chart ch = chartWithRequest(1);
        String text = text(savePreview("plan", new Callable<Object>() {
            public Object call() throws Exception {
                PrintPriorAuth.print(null, _session, ch, ch.getPAs().get(0));
                return null;
            }
        }));
        assertTrue(text, text.contains("Alice Arnold"));
        assertTrue(text, text.contains("Insomnia"));
        assertTrue(text, text.contains("Sleep seven hours nightly"));
        assertTrue(text, text.contains("Job loss stress"));
    }

    @Test(timeout = 60000)
    public void treatmentPlanSummaryPrintsItsProblems() throws Exception {
        // The summary numbers its problems, and the second problem's heading is checked as
        // printed.
        final Chart ch = chartWithRequest(1);
        String text = text(savePreview("summary", new Callable<Object>() {
            public Object call() throws Exception {
                PrintTxPlanSummary.print(null, _session, ch, ch.getPAs().get(0), false);
                return null;
            }
        }));
        assertTrue(text, text.contains("TREATMENT PLAN SUMMARY"));
        assertTrue(text, text.contains("Insomnia"));
        assertTrue(text, text.contains("Feel rested"));
        assertTrue(text, text.contains("PROBLEM 2: Coping"));
    }

    /** Payor 101 is one of those that take the Medicare forms; 200 (Medicaid) takes the others. */
    @Test(timeout = 90000)
    public void requestPrintsOnItsPayorFamilysForm() throws Exception {
        // Patient 1 expects forms[0] and must not show forms[1], and patient 2 the reverse; ids
        // pairs each patient with the identifier its form shows.
        String[] forms = {"REQUEST FOR PRIOR AUTHORIZATION", "MEDICARE OUTPATIENT TREATMENT REQUEST"};
        String[] ids = {"M1234567", "1EG4TE5MK73"};
        for (int patient = 1; patient <= 2; patient++) {
            final Chart ch = chartWithRequest(patient);
            String text = text(savePreview("request", new Callable<Object>() {
                public Object call() throws Exception {
                    PrintRequest.print(null, _session, ch, ch.getPAs().get(0));
                    return null;
                }
            }));
            assertTrue(text, text.contains(forms[patient - 1]));
            assertTrue(text, !text.contains(forms[2 - patient]));
            assertTrue(text, text.contains(ids[patient - 1]));
            // chartWithRequest built this text from the patient's first name.
            assertTrue(text, text.contains("Request for " + ch.getPatient().getFirstName()));
        }
    }

    @Test(timeout = 60000)
    public void signedNotePrintsItsTextAndSignature() throws Exception {
        // A draft note is saved with the chart, then loaded again, signed as the second therapist
        // and sent; a further reload confirms the stored status is SIGNED.
        Chart ch = chart(2);
        ServiceSequence seq = new ServiceSequence(null, 3600, 3600, null, 1, "", "Discussed coping plan", 
                new LocalDate().toDateTimeAtStartOfDay().plusHours(9), null, ServiceSequence.Status.DRAFT,
                _session.getTherapist(2), _session.getFacility(1), _session.getCodeGroup(1),
                ServiceSequence.Progress.NOCHANGE, null, null, null, true, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                null, null, null);
        ch.getServices().add(new Service(ch, seq));
        ch.save(_session, _io, true);
        // The service comes from a fresh chart, so it carries the stored id that sign is given.
        Service service = chart(2).getServices().get(0);
        service.getCurrent().sign(_session.getUser(), "Evan Evans", false, 2, service.getId(), null);
        service.send(_io, _session);

        service = chart(2).getServices().get(0);
        assertEquals(ServiceSequence.Status.SIGNED, service.getCurrent().getStatus());
        File file = pdf("note");
        // As ServiceOp's Print does when the print setup asks for a file
        HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        // PrintSetup.show fills aset. A Destination attribute means output goes to a file, and the
        // PDF is written only in that case.
        PrintSetup.show(null, aset);
        assertTrue(aset.containsKey(Destination.class));
        // The last sequence, at index size - 1, is the signed revision that gets printed.
        PrintToPDF.pageablesToPDF(Collections.singletonList(new ServiceIO(_session, _io).getPrintService(service,
                service.getSequences().size() - 1)), file);
        String text = text(file);
        assertTrue(text, text.contains("Bob Baker"));
        assertTrue(text, text.contains("Discussed coping plan"));
        assertTrue(text, text.contains("Evan Evans"));
    }

    @Test(timeout = 60000)
    public void paraDailyPrintsTheServicesEntered() throws Exception {
        final Chart ch = chart(2);
        final ParaDailyDialog[] dlg = new ParaDailyDialog[1];
        // showDialog runs on a worker thread and hands back the dialog once Save and Print closes
        // it, which the join below waits for.
        Thread t = new Thread(new Runnable() {
            public void run() {
                dlg[0] = ParaDailyDialog.showDialog(null, _session, ch,
                        new HashSet<dvns.milan.data.Therapist>(_session.getTherapists()));
            }
        });
        t.start();
        final Window w = StandIn.window("Paraprofessional Daily Log");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                List<JTextField> fields = new ArrayList<JTextField>();
                collect(w, JTextField.class, fields);
                List<JComboBox> boxes = new ArrayList<JComboBox>();
                collect(w, JComboBox.class, boxes);
                // the first row: time, minutes, service, note
                int first = fields.size() - 8 * 3;
                fields.get(first).setText("09:30 AM");
                fields.get(first + 1).setText("45");
                fields.get(first + 2).setText("Practiced budgeting");
                // Combo 0 gets the therapist and combo 3 the code group, chosen by their position
                // in the component tree.
                boxes.get(0).setSelectedItem(_session.getTherapist(1));
                boxes.get(3).setSelectedItem(_session.getCodeGroup(1));
            }
        });
        StandIn.press(StandIn.button(w, "Save and Print"));
        t.join(10000);
        // getServices is set once the dialog has saved, and the print then runs from that dialog.
        assertTrue(dlg[0].getServices() != null);
        String text = text(savePreview("paradaily", new Callable<Object>() {
            public Object call() throws Exception {
                PrintParaDaily.print(null, dlg[0]);
                return null;
            }
        }));
        assertTrue(text, text.contains("Bob Baker"));
        assertTrue(text, text.contains("Practiced budgeting"));
        assertTrue(text, text.contains("45 minutes"));
    }

    /**
     * Walks depth first. A match is added without searching inside it, and other containers are
     * walked, so matches come out in tree order, which the index arithmetic above relies on.
     */
    private static <T> void collect(java.awt.Container c, Class<T> type, List<T> out) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            else if (child instanceof java.awt.Container) collect((java.awt.Container) child, type, out);
        }
    }

    @Test(timeout = 60000)
    public void serviceFormsPrintOnePerSession() throws Exception {
        Chart ch = chartWithRequest(1);
        PriorAuth pa = ch.getPAs().get(0);
        // Two forms are asked for; each is its own pageable, printed as N OF 2.
        List<?> forms = PrintServiceForm.createForm(new LocalDate(), _session.getTherapist(1), _session.getFacility(1),
                _session.getCodeGroup(1), pa.getTxPlanAuth(), 2, pa, null, _session, ch, _io, null, null);
        assertEquals(2, forms.size());
        File file = pdf("forms");
        PrintToPDF.pageablesToPDF(forms, file);
        String text = text(file);
        assertTrue(text, text.contains("FAXNOTE 2 OF 2"));
        assertTrue(text, text.contains("Alice Arnold"));
        assertTrue(text, text.contains("Sleep seven hours nightly"));
    }

    /** FaxNotes of Dora, under the seed's approved authorization of her therapy. */
    @Test(timeout = 60000)
    public void faxNotesPrintUnderTheApprovedAuthorization() throws Exception {
        final Chart ch = chart(5);
        // The dialog runs on its own thread; its Print goes straight to the file chooser, with no
        // preview.
        new Thread() {
            public void run() { ServiceFormDialog.show(null, _session, ch, _io); }
        }.start();
        StandIn.press(StandIn.button(StandIn.window("FaxNotes"), "Print"));
        final JFileChooser chooser = StandIn.find(StandIn.window("Save PDF to File:"), JFileChooser.class);
        final File file = pdf("faxnotes");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(100);
        // A file can exist before its writer has finished, so a short pause comes before it is
        // read.
        Thread.sleep(300);
        String text = text(file);
        assertTrue(text, text.contains("Dora Dunn"));
        assertTrue(text, text.contains("Use two coping skills daily"));
    }

    @Test(timeout = 60000)
    public void letterOfTerminationPrintsTheReasons() throws Exception {
        Chart ch = chartWithRequest(1);
        // the first of the letter's eight reasons
        VBitSet reasons = new VBitSet(1, 8);
        // The letter is saved on its own, and the chart is then reloaded so getLOTs holds it.
        new LetterOfTerm(ch.getPAs().get(0), _session.getFacility(1), _session.getTherapist(2), ch.getPayor(), 0,
                _session.getUserCustomTZ(), new org.joda.time.DateTime(), reasons, "").save(_io);
        final Chart saved = chart(1);
        // A visible frame is the parent for this print, and it is disposed in finally whether or
        // not the asserts pass.
        final JFrame frame = new JFrame("Letters");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { frame.setVisible(true); }
        });
        try {
            String text = text(savePreview("lot", new Callable<Object>() {
                public Object call() throws Exception {
                    return PrintLOT.print(frame, _session, saved, saved.getLOTs().get(0));
                }
            }));
            assertTrue(text, text.contains("LETTER OF TERMINATION"));
            assertTrue(text, text.contains("Alice Arnold"));
            assertTrue(text, text.contains("M1234567"));
            // the NPI of its clinician, Evan Evans, for Medicaid
            assertTrue(text, text.contains("T200"));
            // ticked and unticked boxes keep their glyphs
            assertTrue(text, text.contains("\u2611   Inconvenient location/hours"));
            assertTrue(text, text.contains("\u2610   Concerns about the quality"));
        } finally {
            frame.dispose();
        }
    }

    @Test(timeout = 60000)
    public void claimPrintsItsItems() throws Exception {
        // Search, selection and the click run on the event thread inside the print callable, so
        // the preview they open is the one savePreview waits for.
        final ClaimDetailedReport report = new ClaimDetailedReport(new ReportsPanel(null), _session, _io);
        String text = text(savePreview("claim", new Callable<Object>() {
            public Object call() throws Exception {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        report.search();
                        // the seeded claim 1, Alice's, of the two the report lists
                        for (int i = 0; i < report._table.getRowCount(); i++)
                            if (report._tableModel.getValueAt(i, 0).equals(1)) report._table.setRowSelectionInterval(i, i);
                        StandIn.button(report, "Print Claims").doClick();
                    }
                });
                return null;
            }
        }));
        assertTrue(text, text.contains("M1234567"));
        assertTrue(text, text.contains("Arnold, Alice"));
        // the street of Alice's last stored address
        List<Address> addresses = _session.getPatientAddresses(1);
        assertTrue(text, text.contains(addresses.get(addresses.size() - 1).getAddr1()));
        assertTrue(text, text.contains("F32.9"));
        assertTrue(text, text.contains("H0004"));
        // Only the selected claim prints, so the other patient's name must be absent.
        assertTrue(text, !text.contains("Baker"));
    }
}
