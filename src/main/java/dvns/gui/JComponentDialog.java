package dvns.gui;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Asks the user to fill in a component under a message, with OK and Cancel.
 */
public class JComponentDialog {

    /**
     * Returns the component after OK, or null when the user cancels or closes the dialog.
     */
    public static JComponent show(String title, String message, JComponent component) {
        // An array message is shown as stacked entries: the text above the component.
        Object[] content = {message, component};
        int result = JOptionPane.showConfirmDialog(null, content, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Closing the window gives CLOSED_OPTION, so it is treated like Cancel.
        return result == JOptionPane.OK_OPTION ? component : null;
    }
}
