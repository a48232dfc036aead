package dvns.milan;

import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import milanserver.MilanServer;

/**
 * What the tests share: the server stand-in started in-process on a free port, a login through
 * the program's own MilanIO or MilanApp, and finding and pressing things in its windows.
 */
public class StandIn {
    /**
     * Set by start() to the free port the server took.
     */
    public static int port;
    /** The offline folder of the program app() started last. */
    public static File offlineDir;

    public static int start() throws Exception {
        // Port 0 makes the server take a free port; every start loads the seed afresh.
        port = MilanServer.start(0, "stubs/milan-server/seed.txt");
        return port;
    }

    public static void stop() {
        MilanServer.stop();
    }

    public static MilanIO io() throws Exception {
        return new MilanIO("127.0.0.1", port, new ClientKey(), null, true);
    }

    public static Session session(MilanIO io) throws Exception {
        return io.getSession("admin", "milan", null);
    }

    /**
     * The program as MilanApp's main starts it, logged in as the seeded system user. Each one
     * keeps its login lock file in a folder of its own, so that several can run in one test run.
     */
    public static MilanApp app() throws Exception {
        return app("admin", "milan");
    }

    /** The program logged in as the seeded user with the login and password. */
    public static MilanApp app(final String login, final String password) throws Exception {
        // The offline folder doubles as java.io.tmpdir, which is where the program keeps its login
        // lock file.
        final File offline = offlineDir = Files.createTempDirectory("milan-offline").toFile();
        System.setProperty("java.io.tmpdir", offline.getPath());
        final MilanApp[] app = new MilanApp[1];
        // Builds and shows the program on the event thread and returns only once it is visible.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                app[0] = new MilanApp("127.0.0.1", port, login, password, MilanMode.find(null), false, offline.getPath());
                app[0].setVisible(true);
            }
        });
        return app[0];
    }

    /** Clicks the menu item at the path (menu text, item text) later on the event thread. */
    public static void clickMenu(MilanApp app, String menu, String item) {
        JMenuBar bar = app.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            if (m == null || !menu.equals(m.getText())) continue;
            for (Component c : m.getMenuComponents()) {
                if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
                    press((JMenuItem) c);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    /** Presses the button later on the event thread, so a modal dialog it opens does not block. */
    public static void press(final AbstractButton b) {
        // invokeLater returns at once, so a modal dialog the click opens does not block the test
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { b.doClick(); }
        });
    }

    /** Closes every window the test left open, on the event thread. */
    public static void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Disposes every window of the JVM, including hidden ones and those left by
                // earlier tests.
                for (Window w : Window.getWindows()) w.dispose();
            }
        });
    }

    /** Sets a field's text on the event thread, where its listeners expect to run. */
    public static void setText(final javax.swing.text.JTextComponent field, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { field.setText(text); }
        });
    }

    /**
     * Waits up to ten seconds for a showing window whose title is the text, or else contains it;
     * of several, the one opened last.
     */
    public static Window window(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Window found = null;
            for (Window w : Window.getWindows()) {
                // A window whose title is exactly the text is kept once found. Until then each
                // later partial match replaces the one before.
                if (w.isShowing() && titleOf(w).contains(title) && (found == null || !titleOf(found).equals(title))) found = w;
            }
            if (found != null) return found;
            Thread.sleep(100);
        }
        throw new AssertionError("no window titled " + title);
    }

    private static String titleOf(Window w) {
        // A null title reads as "null". A window that is neither a Dialog nor a Frame has no title
        // and never matches.
        if (w instanceof java.awt.Dialog) return String.valueOf(((java.awt.Dialog) w).getTitle());
        if (w instanceof java.awt.Frame) return String.valueOf(((java.awt.Frame) w).getTitle());
        return "";
    }

    /** The first component of the type below the container, depth first. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            // Checks a child before searching inside it, then moves on to the next sibling.
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The component that follows the label with the text in its panel, as a form lays them out. */
    public static Component field(Container c, String label) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            // The label must have a following sibling in the same container; that sibling is what
            // is answered.
            if (children[i] instanceof JLabel && label.equals(((JLabel) children[i]).getText()) && i + 1 < children.length) return children[i + 1];
            if (children[i] instanceof Container) {
                Component f = field((Container) children[i], label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The texts of the labels below the container, one a line: what a message dialog says. */
    public static String labels(Container c) {
        String text = "";
        for (Component child : c.getComponents()) {
            // A JLabel is itself a Container, so labels nested in one are gathered too; a label
            // with null text adds nothing.
            if (child instanceof JLabel && ((JLabel) child).getText() != null) text += ((JLabel) child).getText() + "\n";
            if (child instanceof Container) text += labels((Container) child);
        }
        return text;
    }

    /** The button with the text below the container. */
    public static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) return b;
            }
        }
        // null when no button below the container has the text.
        return null;
    }
}
