/*
 * Shows a modal dialog for creating or viewing a contest or courtesy termination request tied to a
 * patient's active prior authorization. showDialog picks a Dialog or Frame owner, and the
 * constructors hand off to init. init loads the patient's chart, calls setPanel to find the active
 * PA and fill the fields, then lays out the form. Save runs save, which checks that an active PA
 * was found, builds a PATermination from the screen and any existing record through readScreen,
 * and stores it through MilanIO. The fields setPanel fills (_priorAuth, _cdcKey, _recipientID,
 * _date) are the ones readScreen later reads.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PATermination;
import dvns.milan.data.PATermination.PATermStatus;
import dvns.milan.data.PATermination.PATermType;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * This dialog is used to submit a termination request.
 */
public class PATermDialog extends JDialog
{
    private JButton
      _save, _cancel;

    private JComboBox
        _type;

    private JLabel
        _dateLabel;

    private JTextArea
        _comments;

    /**
     * Key of the PAExtra record that setPanel finds for the active PA; it stays 0 when none is
     * found, and readScreen uses it only for a new request.
     */
    private int
        _cdcKey;

    private Chart     _chart;
    private LocalDate _date;
    /**
     * The termination being shown, or null when a new request is being created; when present,
     * readScreen takes its id, CDC key, time zone, status and PA from here.
     */
    private PATermination _pat;
    private MilanIO   _io;
    private Patient   _patient;
    /**
     * Set by setPanel, first to the last matching active PA in the chart, then, for an existing
     * termination, replaced by that termination's own PA.
     */
    private PriorAuth _priorAuth;
    private Session   _session;
    /**
     * Account1 of the active PA's PPS, taken from the chart scan; it stays null when no active PA
     * is found.
     */
    private String    _recipientID;

    /**
     * The dialog is modal, so this returns only after it is disposed. A JComponent parent is
     * resolved to its top-level window and the call repeats; a null parent is cast to Frame, which
     * gives an ownerless dialog.
     */
    public static void showDialog(Component parent, MilanIO io, Session session, Patient patient, PATermination pat)
    {
        PATermDialog dlg = null;

        if(parent instanceof Dialog)
        {
            dlg = new PATermDialog((Dialog)parent, io, session, patient, pat);
        }
        else if(parent == null || parent instanceof Frame)
        {
            dlg = new PATermDialog((Frame)parent, io, session, patient, pat);
        }
        else if(parent instanceof JComponent)
        {
            showDialog(((JComponent)parent).getTopLevelAncestor(), io, session, patient, pat);
            return;
        }
        else throw new RuntimeException("Invalid parent component");

        dlg.pack();
        UIUtils.center(dlg);
        dlg.setVisible(true);
    }

    private PATermDialog(Frame parent, MilanIO io, Session session, Patient pat, PATermination p)
    {
        super(parent, "Submit Contest or Courtesy Termination Request", true);
        init(io, session, pat, p);
    }

    private PATermDialog(Dialog parent, MilanIO io, Session session, Patient pat, PATermination p)
    {
        super(parent, "Submit Contest or Courtesy Termination Request", true);
        init(io, session, pat, p);
    }

    private void init(MilanIO io, Session session, Patient pat, PATermination p)
    {
        _io   = io;
        _pat  = p;
        _date = new LocalDate();
        _session = session;
        _patient = pat;

        _comments = UIUtils.createTextArea(10, 6);
        _comments.setLineWrap(true);
        _comments.setWrapStyleWord(true);
        _comments.setEditable(false);

        JScrollPane jsp = new JScrollPane(_comments);
        jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        _type = new JComboBox(PATermType.values());

        // Editing is allowed only when the session lacks the NERF permission and the request is
        // new or still a draft; otherwise Save is left out and Cancel reads Close.
        boolean editable = !_session.hasPerm(Session.Perm.NERF) && (p == null || p.getStatus() == PATermStatus.DRAFT);

        // If the chart load fails, the error is only printed, and setPanel then finds no active
        // PA in the chart.
        try { _chart = _session.getChart(_io, _patient.getId()); } catch(Exception e){e.printStackTrace();}

        // Must run after _type and _comments exist, since it fills them, and before the layout
        // below, since it creates _dateLabel and sets the _priorAuth used for the PA id label.
        setPanel(p);

        _type.setEnabled(editable);

        String
            type = "Select type of transaction to send: ",
            save = "Save",
            cancel = "Cancel",
            copy = "";

        JButton btnSave = new JButton(new AbstractAction(save)
        {
            public void actionPerformed(ActionEvent ae)
            {
                save();
            }
        });
        JButton btnCancel = new JButton(new AbstractAction(editable ? cancel : "Close")
        {
            public void actionPerformed(ActionEvent ae)
            {
                dispose();
            }
        });

        // Shows 0 when no active PA was found.
        int paID = _priorAuth == null ? 0 : _priorAuth.getId();
        JLabel paIDLbl = new JLabel(Integer.toString(paID));

        JPanel btnPnl = new JPanel();
        if(editable)btnPnl.add(btnSave);
        btnPnl.add(btnCancel);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder("Patient Information"));

        panel.add(new JLabel("Patient:"),  new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        panel.add(new JLabel(_patient.toString()), new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

        panel.add(new JLabel("Prior Auth:"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        panel.add(paIDLbl, new GBC(1, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

        panel.add(new JLabel("Date:"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        panel.add(_dateLabel, new GBC(1, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        panel.add(new JLabel(type), new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        panel.add(_type, new GBC(1, 3, 2, 1, 0, 0, GBC.WEST, GBC.BOTH));
        panel.add(new JLabel("System Comments:"), new GBC(0, 4, 6, 1, 0, 0, GBC.WEST, GBC.BOTH));
        panel.add(jsp, new GBC(0, 5, 6, 3, 0, 1, GBC.WEST, GBC.BOTH));

        setLayout(new GridBagLayout());
        add(new JScrollPane(panel), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
        add(btnPnl, new GBC(0, 4, 12, 1, 1, 0, GBC.CENTER, GBC.NONE));
    }

    private void setPanel(PATermination p)
    {
        // d is the date used to pick the PA: today for a new request, or the termination's own
        // date.
        LocalDate d = p == null ? new LocalDate() : p.getDate().toLocalDate();

        // Scans every PA in the chart; an INITIAL, MODIFICATION or EXTENSION PA with both dates
        // set counts when DateUtils.betweenClosed accepts d for its range. When several match, the
        // last one in list order wins because each match overwrites _priorAuth.
        if(_chart != null) for(PriorAuth pa : _chart.getPAs())
        {
            if( (pa.getPAType() == PriorAuth.PAType.INITIAL ||
                 pa.getPAType() == PriorAuth.PAType.MODIFICATION ||
                 pa.getPAType() == PriorAuth.PAType.EXTENSION) &&
                 pa.getEffective() != null && pa.getExpires() != null &&
                 DateUtils.betweenClosed(d, pa.getEffective().toLocalDate(), pa.getExpires()))
            {
                _priorAuth = pa;
            }
        }

        PAExtra pae = null;

        if(_priorAuth != null)
        {
            // The CDC extra record and recipient ID come from the scanned PA, even if an existing
            // termination later replaces _priorAuth with its own PA.
            pae = _chart.getPAExtraCDCFromPA(_priorAuth.getId());
            _recipientID = _priorAuth.getPPS().getAccount1();
        }

        if(pae != null) _cdcKey = pae.getKey();

        // An existing termination fills date, type, comments and PA, and its own PA takes
        // precedence over the one found by date; with none, the type combo is set to no selection,
        // so readScreen rejects a save until the user picks a type.
        if(p != null)
        {
            _date = p.getDate().toLocalDate();
            _type.setSelectedItem(p.getType());
            _comments.setText(p.getSubmitComments());
            _priorAuth = p.getPriorAuth();

            if(p.getStatus() != PATermStatus.DRAFT)
            {
                _type.setEditable(false);
            }
        }
        else _type.setSelectedIndex(-1);

        // Built here, after _date is settled, so the label shows the termination's date or today.
        _dateLabel = new JLabel(DateUtils.JODA_LOCALDATE.print(_date));
    }

    private void save()
    {
        // Without a PA nothing is built or saved and the dialog stays open.
        if(_priorAuth == null)
        {
            MsgDlg.showError(this, "Could not find a valid active PA (cannot file a contest/courtesy termination without one).");
            return;
        }

        // readScreen returns null when no type is selected, after showing its own error.
        PATermination p = readScreen();

        if(p != null)
        {

            // The type with id 1 only adds the instructions below; the save then proceeds the same
            // way.
            if(p.getType().getId() == 1)
            {
                MsgDlg.showInfo(this,
                                "To complete contesting a PA Termination, you must email PICIS (support@helpdesk.example).\n"+
                                "The email should contain the patient's contact information and a short"+
                                " description of why you are contesting the termination.\n"+
                                "You will need to manually Finalize this Treatment Plan Transaction after refreshing the chart.");
            }
            // The dialog closes only after p.save returns; an exception is printed and leaves the
            // dialog open.
            try
            {
                p.save(_io);
                dispose();
            }
            catch(Exception e) { e.printStackTrace(); }
        }
    }

    private PATermination readScreen()
    {
        // A new request gets id 0.
        int
            id        = _pat == null ? 0 : _pat.getId();

        int
            cdcKey = _pat == null ? _cdcKey : _pat.getCDCKey();

        CustomTimeZone
            tz = null;

        // The time zone comes from the existing termination, else from the active PA's effective
        // date; with neither, the user is warned but the request is still built with a null zone.
        if(_pat != null)
        {
            tz = _pat.getDateTZ();
        }
        // otherwise use the time zone of the active PA's effective date
        else if(_priorAuth != null)
        {
            tz = _priorAuth.getEffectiveTZ();
        }
        else MsgDlg.showWarning(this, "Unable to find PA; this request may fail.", "Warning!");

        PATermType
            type = null;

        if(_type.getSelectedItem() == null)
        {
            MsgDlg.showError(this, "You must select a transaction type.");
            return null;
        }

        // Midnight at the start of _date in Joda's default time zone.
        DateTime
            date = _date.toDateTimeAtStartOfDay();

        PATermStatus
            status = _pat == null ? PATermStatus.DRAFT : _pat.getStatus();

        type =
            (PATermType)_type.getSelectedItem();

        PriorAuth
            pa = _pat == null ? _priorAuth : _pat.getPriorAuth();

        // A new request gets a generated note of the form "<type> created by <session> on
        // <today>"; an existing one keeps the text loaded into the read-only comments area.
        String
            comments = _pat == null ?
                type.toString() + " created by " + _session.toString() + " on " + new LocalDate() :
                _comments.getText();

        return new PATermination(id, cdcKey, tz, date, _patient, status, type, pa, comments, _recipientID);
    }
}
