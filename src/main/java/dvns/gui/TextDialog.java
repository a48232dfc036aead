package dvns.gui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog around a text area, for entering or reading a comment.
 */
public class TextDialog {

    /**
     * Asks for new text; returns it, or null when cancelled.
     */
    public static String show(Component parent, String title) {
        // Asking for new text starts from an empty, editable area.
        return show(parent, title, "", true);
    }

    /**
     * Shows text read-only; returns it once the user closes the dialog.
     */
    public static String show(Component parent, String title, String text) {
        return show(parent, title, text, false);
    }

    /**
     * With editable set, the user edits text and the result is the edited text, or null when
     * cancelled.
     */
    public static String show(Component parent, String title, String text, boolean editable) {
        JTextArea area = UIUtils.createTextArea(text, 10, 50);
        area.setEditable(editable);
        // The caret is put at the start so long text opens scrolled to the top.
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        if (!editable) {
            JOptionPane.showMessageDialog(parent, scroll, title, JOptionPane.PLAIN_MESSAGE);
            // Read-only use always returns the text passed in, unchanged.
            return text;
        }
        int result = JOptionPane.showConfirmDialog(parent, scroll, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Closing the window gives CLOSED_OPTION, which is treated like Cancel and returns null.
        return result == JOptionPane.OK_OPTION ? area.getText() : null;
    }
}
