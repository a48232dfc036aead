package dvns.gui;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Message dialogs, and mail to support: bug reports and user messages go by SMTP to BUGEMAIL
 * through the host and port in the system properties mail.smtp.host and mail.smtp.port
 * (default localhost 25). The static fields describe the application and the logged-in user
 * and head every message sent.
 */
public class MsgDlg {
    /**
     * These stay empty until the application sets them; empty values still appear in each mail's
     * header lines.
     */
    public static String USERNAME = "";
    public static String USERORG = "";
    public static String USEREMAIL = "";
    public static String USERPHONE = "";
    public static String APPNAME = "";
    public static String APPVERSION = "";
    /** HTML shown on the bug report form under the contact field. */
    public static String BUGNOTE = "";
    /**
     * This must be set before any mail is sent: it is the recipient, and the sender when none is
     * given.
     */
    public static String BUGEMAIL = "";

    public static void showError(Component parent, Object message) {
        showError(parent, message, "Error");
    }

    public static void showError(Component parent, Object message, String title) {
        JOptionPane.showMessageDialog(parent, text(message), title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(Component parent, Object message) {
        showWarning(parent, message, "Warning");
    }

    public static void showWarning(Component parent, Object message, String title) {
        JOptionPane.showMessageDialog(parent, text(message), title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component parent, Object message) {
        showInfo(parent, message, "Information");
    }

    public static void showInfo(Component parent, Object message, String title) {
        JOptionPane.showMessageDialog(parent, text(message), title,
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showException(Component parent, Throwable e) {
        showException(parent, e, "Error");
    }

    /**
     * Shows the exception's message and lets the user send it, with the stack trace and a
     * description, to support.
     */
    public static void showException(Component parent, Throwable e, String title) {
        // The trace goes to stderr even when the user does not report it.
        e.printStackTrace();
        Object[] options = {"OK", "Report Bug"};
        int choice = JOptionPane.showOptionDialog(parent, text(e), title,
                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
        // Only "Report Bug" (index 1) goes on; OK and closing the dialog (-1) return here.
        if (choice != 1) {
            return;
        }
        JTextArea description = new JTextArea(6, 40);
        description.setLineWrap(true);
        JTextField contact = new JTextField(join(USEREMAIL, USERPHONE), 40);
        Object[] form = {"What were you doing when this happened?", new JScrollPane(description),
                new JLabel("<html>Your email address or phone number:<br>" + BUGNOTE + "</html>"),
                contact};
        if (JOptionPane.showConfirmDialog(parent, form, "Report Bug",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        try {
            // The mail is sent from USEREMAIL, not from the contact field; the contact text goes
            // only in the body.
            mail(USEREMAIL, APPNAME + " bug report",
                    description.getText() + "\n\nContact: " + contact.getText() + "\n\n" + trace);
            showInfo(parent, "Thank you; your report has been sent.", "Report Bug");
        } catch (MessagingException me) {
            showError(parent, "Unable to send the report: " + text(me), "Report Bug");
        }
    }

    /**
     * Sends message to support without asking the user. A failure is only logged, since the
     * user's own work has already been done.
     */
    public static void reportBug(String message) {
        try {
            // This runs on the caller's thread and blocks until the SMTP send ends or fails.
            mail(USEREMAIL, APPNAME + " report", message);
        } catch (MessagingException e) {
            System.err.println("Unable to send report to " + BUGEMAIL + ": " + e);
        }
    }

    /**
     * Lets the user write a message to support and sends it.
     */
    public static void sendEmail(Component parent, String title) {
        JTextField from = new JTextField(USEREMAIL, 40);
        JTextField subject = new JTextField(40);
        JTextArea body = new JTextArea(10, 40);
        body.setLineWrap(true);
        body.setWrapStyleWord(true);
        Object[] form = {"To: " + BUGEMAIL, "Your email address:", from, "Subject:", subject,
                "Message:", new JScrollPane(body)};
        if (JOptionPane.showConfirmDialog(parent, form, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // The address is trimmed, and a blank one makes mail use BUGEMAIL as the sender.
            mail(from.getText().trim(), subject.getText(), body.getText());
            showInfo(parent, "Your message has been sent.", title);
        } catch (MessagingException e) {
            showError(parent, "Unable to send the message: " + text(e), title);
        }
    }

    /**
     * Sends body, headed by the application and user details, from the given address (BUGEMAIL
     * when it is blank) to BUGEMAIL.
     */
    private static void mail(String from, String subject, String body) throws MessagingException {
        Properties props = new Properties();
        // System properties are read on every send, so changes made at run time take effect on the
        // next mail.
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        // A new session is built for each mail instead of sharing the default one.
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(new InternetAddress(from == null || from.trim().isEmpty() ? BUGEMAIL : from));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(BUGEMAIL));
        msg.setSubject(subject);
        // The user details head every body, so support sees them even on messages the user writes.
        msg.setText("Application: " + APPNAME + " " + APPVERSION + "\nUser: " + USERNAME
                + "\nOrganization: " + USERORG + "\nEmail: " + USEREMAIL + "\nPhone: " + USERPHONE
                + "\n\n" + body);
        Transport.send(msg);
    }

    private static String join(String a, String b) {
        a = a == null ? "" : a.trim();
        b = b == null ? "" : b.trim();
        // For example, join("x", " y ") gives "x y"; when either part is blank, only the other is
        // returned.
        return a.isEmpty() || b.isEmpty() ? a + b : a + " " + b;
    }

    /**
     * An exception shows as its message (its class name when it has none); anything else as
     * its text.
     */
    private static String text(Object message) {
        if (message instanceof Throwable) {
            Throwable t = (Throwable) message;
            return t.getMessage() != null ? t.getMessage() : t.toString();
        }
        return String.valueOf(message);
    }
}
