package dvns.milan.editors;

import dvns.milan.MilanApp;
import dvns.milan.StandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** What the chart tests share: opening a patient's chart in the program and working its forms. */
public class Charts {
    /** Opens the chart of the patient at the index of the finder's list (0 Alice, 1 Bob). */
    public static ChartPanel open(MilanApp app, int patient) throws Exception {
        StandIn.find(app.getContentPane(), JList.class).setSelectedIndex(patient);
        click(StandIn.button(app.getContentPane(), "Open Chart"));
        return StandIn.find(app.getContentPane(), ChartPanel.class);
    }

    /** Shows the tab of the tabbed pane and answers its editor. */
    public static Container tab(JTabbedPane pane, String name) throws Exception {
        final JTabbedPane p = pane;
        // indexOfTab gives -1 for a missing title, so that case is reported by name rather than as
        // an index error.
        final int i = pane.indexOfTab(name);
        if (i < 0) throw new AssertionError("no tab " + name);
        // The tab is selected on the event thread, and this waits, so its editor is showing before
        // fields are touched.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { p.setSelectedIndex(i); }
        });
        return (Container) pane.getComponentAt(i);
    }

    /** Presses the button and waits until the event thread has handled the press. */
    public static void click(AbstractButton b) throws Exception {
        if (b == null) throw new AssertionError("no such button");
        StandIn.press(b);
        // Without this wait, the next step could run before the press's handler has run.
        sync();
    }

    /** Presses the button of the window with the title, once it shows. */
    public static void answer(String title, String button) throws Exception {
        click(StandIn.button(StandIn.window(title), button));
    }

    /**
     * Answers Yes to the partial plan that a new note asks for, enters its address in Tulsa and
     * diagnosis F32.9, and presses OK.
     */
    public static void enterPartialPlan(String address, String zip) throws Exception {
        // This must follow a New press that asks for a partial plan. It answers that question
        // first.
        answer("Enter Partial TxPlan Now?", "Yes");
        Window plan = StandIn.window("TxPlan for");
        ChartPanel tabs = StandIn.find(plan, ChartPanel.class);
        Container residence = tab(tabs, "Residence");
        type(residence, "*ADDRESS", address);
        type(residence, "*CITY", "Tulsa");
        type(residence, "*ZIP CODE", zip);
        Container diagnosis = tab(tabs, "Diagnosis");
        type(diagnosis, "Diagnosis 1", "F32.9");
        // This is a press rather than a click, because the search opens a dialog that is answered
        // next.
        StandIn.press(StandIn.button(diagnosis, "Search"));
        answer("Search", "OK");
        click(StandIn.button(plan, "OK"));
    }

    /**
     * An empty task given to invokeAndWait returns only after every event queued before it has
     * run. It must not be called on the event thread, where invokeAndWait throws.
     */
    static void sync() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /** Types the text into the text field that follows the label. */
    public static void type(Container c, String label, String text) {
        Component f = StandIn.field(c, label);
        // A labelled field may be a container such as a scroll pane. In that case, the first text
        // component inside it is used.
        if (f instanceof Container && !(f instanceof JTextComponent)) f = StandIn.find((Container) f, JTextComponent.class);
        if (f == null) throw new AssertionError("no field " + label);
        ((JTextComponent) f).setText(text);
    }

    /** Types the text into the component that stands the given number of places after the label's field. */
    static void next(Container c, String label, int places, String text) {
        // The field must exist and be followed by at least the given number of siblings in its
        // parent's component order. For example, with places 1 the very next sibling gets the
        // text.
        Component f = StandIn.field(c, label);
        Component[] all = f.getParent().getComponents();
        for (int i = 0; i < all.length; i++)
            if (all[i] == f) ((JTextComponent) all[i + places]).setText(text);
    }

    /** Picks the item whose text is the one given in the combo box that follows the label. */
    public static void pick(Container c, String label, String item) {
        Component f = StandIn.field(c, label);
        // The combo box is either the field itself or the first one inside it.
        pick(f instanceof JComboBox ? (JComboBox) f : StandIn.find((Container) f, JComboBox.class), item);
    }

    static void pick(JComboBox box, String item) {
        for (int i = 0; i < box.getItemCount(); i++) {
            // Items are compared by their display text, so non-string items match on their string
            // form.
            if (String.valueOf(box.getItemAt(i)).equals(item)) {
                box.setSelectedIndex(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Closes the windows a test leaves open. */
    static void closeAll() throws Exception {
        StandIn.closeAll();
    }
}
