package dvns.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.joda.time.DateTime;

/**
 * Factories for the common text components and dialogs, and window placement on the screen.
 */
public class UIUtils {

    public static JTextField createTextField(int columns) {
        return new JTextField(columns);
    }

    /**
     * Text areas wrap at word boundaries, so long entries stay inside their columns.
     */
    public static JTextArea createTextArea(int rows, int columns) {
        return createTextArea("", rows, columns);
    }

    public static JTextArea createTextArea(String text, int rows, int columns) {
        JTextArea area = new JTextArea(text, rows, columns);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        return area;
    }

    public static JDialog createDialog(Component parent, boolean modal) {
        return createDialog(parent, "", modal);
    }

    /**
     * The dialog is owned by the window that holds parent (or parent itself when it is a window).
     */
    public static JDialog createDialog(Component parent, String title, boolean modal) {
        Window owner = (parent == null || parent instanceof Window) ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        // modal maps to APPLICATION_MODAL, otherwise the dialog is modeless.
        return new JDialog(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL
                : Dialog.ModalityType.MODELESS);
    }

    /**
     * A chooser of the given dialog type (JFileChooser.OPEN_DIALOG or SAVE_DIALOG) that shows
     * files ending in ext and proposes prefix + the current date and time + ext, for example
     * Export-20240131-154500.csv.
     */
    public static JFileChooser JFC(String prefix, String title, String ext, int dialogType) {
        JFileChooser jfc = new JFileChooser();
        jfc.setDialogTitle(title);
        jfc.setDialogType(dialogType);
        // The filter wants the extension without its leading dot, so ".csv" becomes "csv" with the
        // description "*.csv". An ext with no dot is kept as is.
        jfc.setFileFilter(new FileNameExtensionFilter("*" + ext, ext.replaceFirst("^\\.", "")));
        // The proposed name is in the chooser's current directory and is stamped to the second.
        jfc.setSelectedFile(new File(jfc.getCurrentDirectory(),
                prefix + new DateTime().toString("yyyyMMdd-HHmmss") + ext));
        return jfc;
    }

    /**
     * Centres the window on the usable area of its screen.
     */
    public static void center(Component c) {
        Rectangle screen = getScreenBounds(c);
        // Math.max(0, ...) keeps a window larger than the area at its top or left edge rather than
        // off screen. Example: an 801-wide window on a 1920-wide area gets x offset 559 by integer
        // division.
        c.setLocation(screen.x + Math.max(0, (screen.width - c.getWidth()) / 2),
                screen.y + Math.max(0, (screen.height - c.getHeight()) / 2));
    }

    /**
     * Shrinks a window that is wider or taller than the usable screen area to that area and
     * places it at its top left corner. Returns false, leaving the window as it was, when it
     * already fits.
     */
    public static boolean forceFit(Component c) {
        Rectangle screen = getScreenBounds(c);
        // Each dimension is tested on its own. A window too large in one dimension keeps its size
        // in the other.
        if (c.getWidth() <= screen.width && c.getHeight() <= screen.height) {
            return false;
        }
        c.setBounds(screen.x, screen.y, Math.min(c.getWidth(), screen.width),
                Math.min(c.getHeight(), screen.height));
        return true;
    }

    /**
     * Places the window over parent, or centres it on the screen when there is no parent.
     */
    public static void setLocationRelativeTo(Component parent, Window w) {
        if (parent == null) {
            center(w);
        } else {
            w.setLocationRelativeTo(parent);
        }
    }

    private static Rectangle getScreenBounds(Component c) {
        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        Toolkit tk = Toolkit.getDefaultToolkit();
        // With no graphics configuration, the whole default screen size is used, taskbars
        // included.
        if (gc == null) {
            return new Rectangle(tk.getScreenSize());
        }
        Rectangle bounds = gc.getBounds();
        // Screen insets remove taskbars and menu bars. For example, 1920 x 1080 with a 40-pixel
        // bottom inset leaves 1920 x 1040.
        Insets in = tk.getScreenInsets(gc);
        return new Rectangle(bounds.x + in.left, bounds.y + in.top,
                bounds.width - in.left - in.right, bounds.height - in.top - in.bottom);
    }
}
