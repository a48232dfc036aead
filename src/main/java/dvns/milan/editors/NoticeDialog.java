/*
 * Builds a modal dialog on the fly that shows a notice or lets one be written: subject, message,
 * effective, expiry and lock times. The anonymous OK action checks the fields and stores a new
 * Notice in a one-slot array shared with the enclosing method. That method reads the slot once the
 * modal dialog is disposed. Cancel, Close or the window's close box leave the slot null.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Client;
import dvns.milan.data.Notice;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.joda.time.DateTime;

/**
 * Shows a notice, or edits a new or existing one.
 */
public class NoticeDialog
{
    /**
     * Shows the notice (null for a new one). An editable dialog returns the notice built from the
     * fields, flagged unread again, once OK passes the checks; it returns null when cancelled and
     * always when only viewing.
     */
    public static Notice show(Component parent, final Session session, final Notice notice, boolean editable)
    {
        // The dialog is modal, so the setVisible call at the end blocks until a button or the
        // close box disposes it.
        final JDialog d = UIUtils.createDialog(parent, notice == null ? "New Notice" : notice.getSubject(), true);
        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final JTextField subject = UIUtils.createTextField(40);
        final JTextArea message = UIUtils.createTextArea(12, 40);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        final DateTimeEditor effective = new DateTimeEditor(true, true, "Effective");
        final DateTimeEditor expires = new DateTimeEditor(true, true, "Expires");
        final DateTimeEditor locked = new DateTimeEditor(true, true, "Lock");

        if (notice != null) {
            subject.setText(notice.getSubject());
            message.setText(notice.getMessage());
            message.setCaretPosition(0);
            effective.setDateTime(notice.getEffective());
            expires.setDateTime(notice.getExpires());
            locked.setDateTime(notice.getLocked());
        } else {
            // A new notice runs from now until a month later. Joda's plusMonths keeps to the last
            // day of a shorter month, so 31 January gives the last day of February.
            DateTime now = new DateTime();
            effective.setDateTime(now);
            expires.setDateTime(now.plusMonths(1));
        }
        // Read-only mode disables the date editors and stops typing in the text, so the same
        // layout serves for viewing.
        subject.setEditable(editable);
        message.setEditable(editable);
        effective.setEnabled(editable);
        expires.setEnabled(editable);
        locked.setEnabled(editable);

        Container cp = d.getContentPane();
        cp.setLayout(new GridBagLayout());
        cp.add(new JLabel("Subject"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(subject, new GBC(1, 0, 5, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        cp.add(new JLabel("Effective"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(effective, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(new JLabel("Expires"), new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(expires, new GBC(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        // The lock time is only for those who post notices; readers see the message alone.
        if (editable) {
            cp.add(new JLabel("Lock"), new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            cp.add(locked, new GBC(5, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        cp.add(new JScrollPane(message), new GBC(0, 2, 6, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        // A one-element array, since the anonymous action can only reach final locals; it stays
        // null unless OK passes every check.
        final Notice[] result = new Notice[1];
        JPanel buttons = new JPanel();
        if (editable) {
            JButton ok = new JButton(new AbstractAction("OK") {
                public void actionPerformed(ActionEvent e)
                {
                    try {
                        DateTime eff = effective.getDateTime();
                        DateTime exp = expires.getDateTime();
                        String error = null;
                        // Checks run in screen order and only the first failure is shown, leaving
                        // the dialog open. An effective time equal to the expiry passes, since
                        // only an expiry strictly before it is refused.
                        if (subject.getText().trim().length() == 0) error = "Subject may not be blank";
                        else if (message.getText().trim().length() == 0) error = "Message may not be blank";
                        else if (eff == null) error = "Effective may not be blank";
                        else if (exp == null) error = "Expires may not be blank";
                        else if (exp.isBefore(eff)) error = "Effective must not be after Expires";
                        if (error != null) {
                            MsgDlg.showError(d, error);
                            return;
                        }
                        // A new notice gets id 0 and the logged-in user's client, while an edited
                        // one keeps its own id and client. The subject is trimmed, the message is
                        // stored as typed, and the lock time has no check.
                        Client client = (notice == null) ? session.getUser().getClient() : notice.getClient();
                        result[0] = new Notice(notice == null ? 0 : notice.getId(), client, subject.getText().trim(),
                                               message.getText(), eff, exp, locked.getDateTime(), Notice.Status.UNREAD);
                        d.dispose();
                    } catch (Exception ex) {
                        MsgDlg.showError(d, ex.getMessage());
                    }
                }
            });
            ok.setMnemonic(KeyEvent.VK_O);
            buttons.add(ok);
        }
        JButton close = new JButton(new AbstractAction(editable ? "Cancel" : "Close") {
            public void actionPerformed(ActionEvent e)
            {
                d.dispose();
            }
        });
        close.setMnemonic(KeyEvent.VK_C);
        buttons.add(close);
        cp.add(buttons, new GBC(0, 3, 6, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

        d.pack();
        UIUtils.setLocationRelativeTo(parent, d);
        d.setVisible(true);
        // Null after Cancel, Close or the close box, and in view mode, where there is no OK
        // button.
        return result[0];
    }
}
