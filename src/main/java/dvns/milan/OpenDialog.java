/*
 * A patient finder panel: two combo boxes and a text field narrow the session's patient list, and
 * any change to them rebuilds the list while keeping the current selection if it survives. Each
 * action reads the selected patient or therapist, closes the dialog when the panel was shown
 * through showOpen, and then hands the choice to the Listener. Which actions are enabled depends
 * on a listener being present, the session's permissions and the online flag; openChart checks
 * again because double click and Enter bypass the buttons.
 */
package dvns.milan;

import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.joda.time.LocalDate;

/**
 * The finder: narrows the session's patients by facility, therapist and name or Milan ID, and
 * opens the chosen patient's chart, a new note or the patient's or therapist's editor through its
 * listener. It sits beside the cockpit, or shows as a dialog of its own through showOpen.
 */
public class OpenDialog extends JPanel
{
    /**
     * What the finder asks the main window to open.
     */
    public interface Listener
    {
        public void openChart (Patient patient);

        /** @return true if the patient was edited */
        public boolean openPatient (Patient patient);

        public void openTherapist (Therapist therapist);

        public void newService (Patient patient);
    }

    /**
     * Sentinel first entry of both combo boxes; filter narrows only when a real Facility or
     * Therapist is selected, so this entry means no narrowing.
     */
    private static final String ANY = "*ANY*";

    private Session          _session;
    private Listener         _listener;
    private JComboBox        _facility;
    private JComboBox        _therapist;
    private JTextField       _name;
    private DefaultListModel _model;
    private JList            _patients;
    /**
     * Set only by showOpen; null when the panel is embedded, and then close does nothing.
     */
    private JDialog          _dialog;

    /**
     * @param parent The window the finder belongs to
     * @param patient The patient to select at first, or null
     * @param fac The facility to narrow to at first, or null for any
     * @param thr The therapist to narrow to at first, or null for any
     * @param listener Opens what is chosen; with null nothing can be opened
     * @param online Editing patients and therapists needs the server
     */
    public OpenDialog (Component parent, Session session, Patient patient, Facility fac, Therapist thr,
                       Listener listener, boolean online)
    {
        _session = session;
        _listener = listener;

        List<Object> facs = new ArrayList<Object> ();
        facs.add (ANY);
        facs.addAll (session.getUserFacilities ());
        _facility = new JComboBox (facs.toArray ());
        // Selecting happens before the listeners are attached, so it does not filter yet; a
        // facility not among the session's user facilities leaves *ANY* selected, since the combo
        // box is not editable.
        if (fac != null) _facility.setSelectedItem (fac);
        List<Object> thrs = new ArrayList<Object> ();
        thrs.add (ANY);
        thrs.addAll (session.getUserTherapists ());
        _therapist = new JComboBox (thrs.toArray ());
        if (thr != null) _therapist.setSelectedItem (thr);
        _name = new JTextField (12);

        _model = new DefaultListModel ();
        _patients = new JList (_model);
        // Single selection, so getPatient reads at most one patient.
        _patients.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        _patients.addMouseListener (new MouseAdapter () {

            @Override
            public void mouseClicked (MouseEvent e)
            {
                if (e.getClickCount () == 2) openChart ();
            }
        });

        ActionListener refilter = new ActionListener () {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                filter ();
            }
        };
        _facility.addActionListener (refilter);
        _therapist.addActionListener (refilter);
        // Every keystroke or deletion refilters the list.
        _name.getDocument ().addDocumentListener (new DocumentListener () {

            @Override
            public void insertUpdate (DocumentEvent e) { filter (); }

            @Override
            public void removeUpdate (DocumentEvent e) { filter (); }

            @Override
            public void changedUpdate (DocumentEvent e) { filter (); }
        });
        // Enter opens the chart when the typed name or id leaves a single patient.
        _name.addActionListener (new ActionListener () {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                // Enter acts only when exactly one patient is left, selecting it first because
                // openChart reads the selection.
                if (_model.size () == 1) {
                    _patients.setSelectedIndex (0);
                    openChart ();
                }
            }
        });

        JButton chart = new JButton (new AbstractAction ("Open Chart") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                openChart ();
            }
        });
        JButton note = new JButton (new AbstractAction ("New Note") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                Patient p = getPatient ();
                if (p != null) {
                    // The dialog is disposed before the listener runs, so the modal finder no
                    // longer blocks the window the listener works in.
                    close ();
                    _listener.newService (p);
                }
            }
        });
        JButton editPatient = new JButton (new AbstractAction ("Edit Patient") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                Patient p = getPatient ();
                if (p != null) {
                    close ();
                    // The listener's result, whether the patient was edited, is not used here.
                    _listener.openPatient (p);
                }
            }
        });
        JButton editTherapist = new JButton (new AbstractAction ("Edit Therapist") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                // Acts only when a real therapist, not *ANY*, is selected in the combo box.
                if (_therapist.getSelectedItem () instanceof Therapist) {
                    close ();
                    _listener.openTherapist ((Therapist) _therapist.getSelectedItem ());
                }
            }
        });
        // With no listener every action stays disabled; otherwise Chart needs CHARTVIEW, New Note
        // needs CHARTVIEW and NOTEEDIT, and the two edit buttons need the server online plus
        // EDITPATIENT or ADMIN respectively; all but Chart are disabled under the NERF permission.
        boolean canOpen = (listener != null);
        boolean canEdit = canOpen && !session.hasPerm (Session.Perm.NERF);
        chart.setEnabled (canOpen && session.hasPerm (Session.Perm.CHARTVIEW));
        note.setEnabled (canEdit && session.hasPerm (Session.Perm.CHARTVIEW) && session.hasPerm (Session.Perm.NOTEEDIT));
        editPatient.setEnabled (canEdit && online && session.hasPerm (Session.Perm.EDITPATIENT));
        editTherapist.setEnabled (canEdit && online && session.hasPerm (Session.Perm.ADMIN));

        setLayout (new GridBagLayout ());
        setBorder (BorderFactory.createTitledBorder ("Open"));
        Insets in = new Insets (2, 4, 2, 4);
        int y = 0;
        // One column of rows: y counts down the grid, each label sitting above its control.
        add (new JLabel ("Facility"), new GBC (0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
        add (_facility, new GBC (0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, in, 0, 0));
        add (new JLabel ("Therapist"), new GBC (0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
        add (_therapist, new GBC (0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, in, 0, 0));
        add (new JLabel ("Name or Milan ID"), new GBC (0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
        add (_name, new GBC (0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, in, 0, 0));
        // Only the list has vertical weight and fills both ways, so it takes all extra height when
        // the finder is resized.
        add (new JScrollPane (_patients), new GBC (0, y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, in, 0, 0));
        JPanel buttons = new JPanel (new GridBagLayout ());
        // Buttons sit in a two by two grid with equal horizontal weight.
        buttons.add (chart, new GBC (0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        buttons.add (note, new GBC (1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        buttons.add (editPatient, new GBC (0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        buttons.add (editTherapist, new GBC (1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        add (buttons, new GBC (0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, in, 0, 0));

        // The first fill runs once all controls exist; the given patient is selected and scrolled
        // to only if it passed that filter.
        filter ();
        if (patient != null) _patients.setSelectedValue (patient, true);
    }

    /**
     * Shows the finder as a modal dialog; it closes when something is opened.
     */
    public static void showOpen (Component parent, Session session, Patient patient, Facility fac, Therapist thr,
                                 Listener listener, boolean online)
    {
        OpenDialog od = new OpenDialog (parent, session, patient, fac, thr, listener, online);
        Window owner = (parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor (parent);
        // Application modal: setVisible below blocks until close disposes the dialog or the user
        // closes it, and the program's other windows are blocked meanwhile.
        od._dialog = new JDialog (owner, "Open Chart", Dialog.ModalityType.APPLICATION_MODAL);
        od._dialog.setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
        od._dialog.getContentPane ().add (od);
        od._dialog.setSize (400, 560);
        od._dialog.setLocationRelativeTo (parent);
        od._name.requestFocusInWindow ();
        od._dialog.setVisible (true);
    }

    /**
     * Lists the session's patients that are linked today to the chosen facility and therapist
     * and whose name holds the typed text, or whose Milan ID is the typed number.
     */
    private void filter ()
    {
        // Links are checked as of today's date in the default time zone, so a patient no longer
        // linked to the chosen facility or therapist drops out.
        LocalDate today = new LocalDate ();
        Object fac = _facility.getSelectedItem ();
        Object thr = _therapist.getSelectedItem ();
        String text = _name.getText ().trim ().toLowerCase ();
        // Kept so the same patient can be selected again after the model is rebuilt.
        Object selected = _patients.getSelectedValue ();
        List<Patient> found = new ArrayList<Patient> ();
        for (Patient p : _session.getPatients ()) {
            // Text matches when it is inside the patient's display text, ignoring case, or equals
            // the id in full: typing 12 matches id 12 but not id 123, unless 12 also appears in
            // the name. Empty text lets every patient through.
            if (text.length () > 0 && !p.toString ().toLowerCase ().contains (text) && !String.valueOf (p.getId ()).equals (text)) continue;
            if (fac instanceof Facility && !_session.getPatientFacilities (p.getId (), today).contains (fac)) continue;
            if (thr instanceof Therapist && !_session.getPatientTherapists (p.getId (), today).contains (thr)) continue;
            found.add (p);
        }
        // Patients are listed in their natural order, whatever order the session returns them in.
        Collections.sort (found);
        _model.clear ();
        for (Patient p : found) _model.addElement (p);
        // If the previous patient was filtered out, nothing is selected.
        if (selected != null) _patients.setSelectedValue (selected, true);
    }

    private Patient getPatient ()
    {
        // Null when nothing is selected.
        return (Patient) _patients.getSelectedValue ();
    }

    private void openChart ()
    {
        Patient p = getPatient ();
        // Rechecked here because double click and Enter reach this without the Chart button's
        // enabling rules.
        if (p != null && _listener != null && _session.hasPerm (Session.Perm.CHARTVIEW)) {
            close ();
            _listener.openChart (p);
        }
    }

    /** Closes the dialog, when the finder is shown as one, before something is opened. */
    private void close ()
    {
        if (_dialog != null) _dialog.dispose ();
    }
}
