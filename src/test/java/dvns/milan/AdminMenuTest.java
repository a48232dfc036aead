/*
 * Drives the Admin and System menu editors of a running MilanApp the way a user would. Each test
 * clicks a menu item, fills dialog fields by their labels through StandIn and presses buttons. It
 * then checks what was stored by reopening the matching list, or by opening a session through a
 * fresh MilanIO or the session StandIn answers. The static helpers type, refused, ok and list wrap
 * the common steps: typing into a field, expecting an Error dialog, expecting a dialog to close
 * cleanly, and reading a table back as text. Each test runs between its own StandIn.start and
 * StandIn.stop.
 */
package dvns.milan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dvns.gui.LinkBox;
import dvns.milan.data.ACL;
import dvns.milan.data.ClientSetting;
import dvns.milan.data.Facility;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The editors of the Admin and System menus: a record made or changed there is stored by the
 * server and shows in its list afterwards; an empty required field is refused.
 */
public class AdminMenuTest {
    /**
     * The app taken from StandIn right after start; every menu click of the test goes through it.
     */
    private MilanApp _app;

    @Before
    public void start() throws Exception {
        StandIn.start();
        _app = StandIn.app();
    }

    @After
    public void stop() throws Exception {
        // Every window is closed before StandIn.stop, so a dialog left open by a failing test is
        // gone before the next test starts.
        StandIn.closeAll();
        StandIn.stop();
    }

    /**
     * A LinkBox is set through its own setText and anything else is cast to JTextComponent, so a
     * label that names another kind of component fails here with a ClassCastException.
     */
    static void type(Container c, String label, String text) {
        Component field = StandIn.field(c, label);
        if (field instanceof LinkBox) ((LinkBox) field).setText(text);
        else ((JTextComponent) field).setText(text);
    }

    /** The billing panel of the client editor. */
    static Container billing(Container c) {
        // Depth-first walk of the component tree: a child whose border is a TitledBorder titled
        // exactly Billing is the answer, otherwise its own children are searched; null when no
        // panel in the tree has that title.
        for (Component child : c.getComponents()) {
            if (child instanceof JComponent && ((JComponent) child).getBorder() instanceof TitledBorder
                    && "Billing".equals(((TitledBorder) ((JComponent) child).getBorder()).getTitle())) return (Container) child;
            // The subtree is walked once to test for a match and again to return it; both walks
            // reach the same panel.
            if (child instanceof Container && billing((Container) child) != null) return billing((Container) child);
        }
        return null;
    }

    /** Presses the button of the window and waits for the message it shows; closes that and answers its text. */
    static String refused(Window w, String button) throws Exception {
        StandIn.press(StandIn.button(w, button));
        // The Error dialog's labels are read before its OK is pressed, because that press
        // dismisses it.
        Window error = StandIn.window("Error");
        String text = StandIn.labels(error);
        StandIn.press(StandIn.button(error, "OK"));
        // The pause lets the dismissed dialog go before the caller types into the editor again.
        Thread.sleep(300);
        // Trimmed so callers compare only the message, for example First Name may not be blank.
        return text.trim();
    }

    /** Presses OK and waits for the window to close, failing with any error it shows instead. */
    static void ok(Window w) throws Exception {
        StandIn.press(StandIn.button(w, "OK"));
        // Polls up to 100 times at 100 ms, about ten seconds, while the window still shows; any
        // showing Dialog titled Error fails the test at once, with that dialog's labels as the
        // message.
        for (int i = 0; i < 100 && w.isShowing(); i++) {
            Thread.sleep(100);
            for (Window e : Window.getWindows()) {
                if (e.isShowing() && e instanceof Dialog && "Error".equals(((Dialog) e).getTitle())) fail(StandIn.labels(e));
            }
        }
        // Also reached when the polls run out, so a window that never closed fails here.
        assertTrue(!w.isShowing());
    }

    /** The texts of the list the menu item opens, one row a line. */
    String list(String menu, String item) throws Exception {
        StandIn.clickMenu(_app, menu, item);
        // The list window is looked up by the item's title without a trailing s, so Edit Clients
        // gives Edit Client, while an item such as Edit User is used unchanged.
        Window w = StandIn.window(item.replaceAll("s$", ""));
        JTable t = StandIn.find(w, JTable.class);
        String rows = "";
        for (int r = 0; r < t.getRowCount(); r++) {
            // Each cell is followed by a bar, so a row with cells A, B, C becomes A|B|C| and
            // neighbouring values can be matched with contains("|B|C|").
            for (int c = 0; c < t.getColumnCount(); c++) rows += t.getValueAt(r, c) + "|";
            rows += "\n";
        }
        // The list is disposed before returning, so a later lookup of the same title finds a new
        // window.
        w.dispose();
        return rows;
    }

    /**
     * Last Name alone is refused for the blank First Name; once that is typed the dialog closes,
     * and the therapist appears with last and first name as neighbouring columns.
     */
    @Test(timeout = 90000)
    public void newTherapistIsStoredAndListed() throws Exception {
        StandIn.clickMenu(_app, "Admin", "New Therapist");
        Window d = StandIn.window("New Therapist");
        type(d, "Last Name", "Fox");
        assertEquals("First Name may not be blank", refused(d, "OK"));
        type(d, "First Name", "Fay");
        ok(d);
        assertTrue(list("Admin", "Edit Therapist").contains("|Fox|Fay|"));
    }

    /** Opens Admin > New User with the user's names and email filled in, of Tulsa; answers the dialog. */
    static Window newUser(MilanApp app, String first, String last, String login, String email) throws Exception {
        StandIn.clickMenu(app, "Admin", "New User");
        Window d = StandIn.window("Edit User: New User");
        type(d, "First Name", first);
        type(d, "Last Name", last);
        type(d, "User Name", login);
        type(d, "Email", email);
        // Every user made through this helper gets the city Tulsa.
        type(d, "City", "Tulsa");
        return d;
    }

    /** Gives the user being edited in the dialog the temporary password. */
    static void temporaryPassword(Window d, String password) throws Exception {
        StandIn.press(StandIn.button(d, "New Password"));
        Window pass = StandIn.window("Enter New Temporary Password");
        StandIn.find(pass, JTextField.class).setText(password);
        StandIn.press(StandIn.button(pass, "OK"));
        // Setting the password brings up an Information dialog, which is dismissed before the user
        // dialog is used again; the sleep lets it close.
        StandIn.press(StandIn.button(StandIn.window("Information"), "OK"));
        Thread.sleep(300);
    }

    /**
     * OK is refused first because no password was chosen; once one is set, the listed row shows
     * role Therapist and By Facility access for the new user.
     */
    @Test(timeout = 90000)
    public void newUserNeedsAPasswordAndIsListed() throws Exception {
        Window d = newUser(_app, "Gil", "Gray", "ggray", "ggray@example.com");
        assertEquals("Must select a new password", refused(d, "OK"));
        temporaryPassword(d, "secret123");
        ok(d);
        String users = list("Admin", "Edit User");
        assertTrue(users, users.contains("|Gray|Gil|||ggray@example.com|ggray|Therapist|By Facility|"));
        // A new MilanIO against StandIn.port, not the app's own, opens a session as ggray with the
        // password just set.
        new MilanIO("127.0.0.1", StandIn.port, new ClientKey(), null, true).getSession("ggray", "secret123", null);
    }

    /**
     * The login clerk is already taken, so saving warns and stores the user as clerk1; the session
     * opened for clerk1 with the ADMIN main role and ALL access holds both the ADMIN and REPORT
     * permissions.
     */
    @Test(timeout = 90000)
    public void takenLoginIsReplacedAndANewAdminGetsTheAdminPermissions() throws Exception {
        Window d = newUser(_app, "Hal", "Hart", "clerk", "hal@example.com");
        ((JComboBox) StandIn.field(d, "Main Role")).setSelectedItem(User.MainRole.ADMIN);
        ((JComboBox) StandIn.field(d, "Access")).setSelectedItem(User.Access.ALL);
        temporaryPassword(d, "halhart99");
        StandIn.press(StandIn.button(d, "OK"));
        Window taken = StandIn.window("Warning");
        assertEquals("The user name \"clerk\" is already in use.\nThe user name \"clerk1\" will be used instead.\n", StandIn.labels(taken));
        StandIn.press(StandIn.button(taken, "OK"));
        // Unlike ok, no Error dialog is watched for here; the loop only waits up to ten seconds
        // for the user dialog to close after the warning.
        for (int i = 0; i < 100 && d.isShowing(); i++) Thread.sleep(100);
        Session hal = new MilanIO("127.0.0.1", StandIn.port, new ClientKey(), null, true).getSession("clerk1", "halhart99", null);
        assertTrue(hal.hasPerm(Session.Perm.ADMIN));
        assertTrue(hal.hasPerm(Session.Perm.REPORT));
    }

    /** Admin > Edit User, with the clerk's row selected and Edit pressed: the clerk's dialog. */
    private Window editClerk() throws Exception {
        StandIn.clickMenu(_app, "Admin", "Edit User");
        Window w = StandIn.window("Edit User");
        JTable t = StandIn.find(w, JTable.class);
        for (int r = 0; r < t.getRowCount(); r++) {
            // The column is found by its UserName header; if several rows held clerk, the last one
            // found stays selected.
            if ("clerk".equals(t.getValueAt(r, t.getColumnModel().getColumnIndex("UserName")))) t.setRowSelectionInterval(r, r);
        }
        StandIn.press(StandIn.button(w, "Edit"));
        return StandIn.window("Edit User: Clerk, Carl");
    }

    /**
     * Saving the clerk unchanged must not duplicate a facility link: exactly one entry of the
     * session's facility-user list has item B equal to 2.
     */
    @Test(timeout = 90000)
    public void savedUserKeepsOneLinkOfEachRow() throws Exception {
        ok(editClerk());
        Session session = StandIn.session(StandIn.io());
        int links = 0;
        for (ACL a : session.getFacilityUser()) {
            if (a.getItemB() == 2) links++;
        }
        assertEquals(1, links);
    }

    /**
     * Removing the only facility row in the dialog and saving leaves the stored link, so the
     * reopened editor still shows one row.
     */
    @Test(timeout = 90000)
    public void userWhoseLastFacilityIsRemovedKeepsWhatTheServerKeeps() throws Exception {
        Window d = editClerk();
        JTable links = StandIn.find(d, JTable.class);
        assertEquals(1, links.getRowCount());
        links.setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(d, "Remove"));
        // Waits up to five seconds for the removal to empty the table.
        for (int t = 0; t < 50 && links.getRowCount() > 0; t++) Thread.sleep(100);
        ok(d);
        // ok closes only the user dialog; the Edit User list behind it is disposed so that
        // editClerk opens a new one.
        StandIn.window("Edit User").dispose();
        // Milan_PutACL has no request that clears a user's last row, so the link stays
        assertEquals(1, StandIn.find(editClerk(), JTable.class).getRowCount());
    }

    /**
     * Force Password, once confirmed and saved, marks the clerk, so a session opened afterwards
     * reports badPassword on its user.
     */
    @Test(timeout = 90000)
    public void forcedPasswordIsToBeChosenAtTheNextLogin() throws Exception {
        Window d = editClerk();
        assertTrue(StandIn.button(d, "Force Password").isShowing());
        StandIn.press(StandIn.button(d, "Force Password"));
        StandIn.press(StandIn.button(StandIn.window("Confirm Expire Password"), "Yes"));
        // Gives the confirmation dialog time to close before OK is pressed on the user dialog.
        Thread.sleep(300);
        ok(d);
        assertTrue(StandIn.io().getSession("clerk", "clerk", null).getUser().badPassword());
    }

    /**
     * The blank name is refused first; the facility filled by fillFacility then appears in the
     * Edit Facility list.
     */
    @Test(timeout = 90000)
    public void newFacilityIsStoredAndListed() throws Exception {
        StandIn.clickMenu(_app, "System", "New Facility");
        Window d = StandIn.window("New Facility");
        assertEquals("Name may not be blank", refused(d, "OK"));
        fillFacility(d);
        assertTrue(list("Admin", "Edit Facility").contains("|Broken Arrow Office|"));
    }

    /** Fills the New Facility dialog for an office in Broken Arrow and stores it. */
    private static void fillFacility(Window d) throws Exception {
        type(d, "Name", "Broken Arrow Office");
        type(d, "Address", "1 Elm St");
        type(d, "Phone", "918-555-0150");
        type(d, "City", "Broken Arrow");
        type(d, "Zip", "74012");
        // The first entry of each of these four combo boxes is selected, whatever that entry is.
        for (String combo : new String[] {"Contact", "Type", "Region", "Time Zone"}) ((JComboBox) StandIn.field(d, combo)).setSelectedIndex(0);
        ok(d);
    }

    /**
     * With a second facility made, the clerk is given two facility rows, one for each of the first
     * two facilities the row editor offers, and both links are stored.
     */
    @Test(timeout = 90000)
    public void userKeepsBothOfItsFacilityLinks() throws Exception {
        StandIn.clickMenu(_app, "System", "New Facility");
        fillFacility(StandIn.window("New Facility"));
        Window d = editClerk();
        // The first table of the dialog is its User Facilities
        JTable links = StandIn.find(d, JTable.class);
        // The combo box behind the table's Facility cell editor lists the facilities a row can
        // take; its first two items are written into rows 0 and 1.
        JComboBox facilities = (JComboBox) ((DefaultCellEditor) links.getDefaultEditor(Facility.class)).getComponent();
        // Two links, whatever the clerk had: one to each facility
        while (links.getRowCount() < 2) {
            int rows = links.getRowCount();
            StandIn.press(StandIn.button(d, "Add"));
            // After each Add, waits up to five seconds for the row count to change, so Add is not
            // pressed again before the new row appears.
            for (int t = 0; t < 50 && links.getRowCount() == rows; t++) Thread.sleep(100);
        }
        // Column 0 holds the facility of each row.
        for (int i = 0; i < 2; i++) links.setValueAt(facilities.getItemAt(i), i, 0);
        ok(d);
        StandIn.window("Edit User").dispose();
        int kept = 0;
        for (ACL a : StandIn.session(StandIn.io()).getFacilityUser()) if (a.getItemB() == 2) kept++;
        assertEquals(2, kept);
    }

    /**
     * A blank name is refused; the first listed location, Tulsa Main Office, is then renamed and
     * shows in the list next to its city, Tulsa.
     */
    @Test(timeout = 90000)
    public void serviceLocationNeedsANameAndAnEditIsListed() throws Exception {
        StandIn.clickMenu(_app, "Admin", "New Service Location");
        Window d = StandIn.window("New Service Location");
        assertEquals("Name may not be blank", refused(d, "OK"));
        // The refused dialog stays open, so it is disposed before the edit list is opened.
        d.dispose();
        StandIn.clickMenu(_app, "Admin", "Edit Service Location");
        Window w = StandIn.window("Edit Service Location");
        StandIn.find(w, JTable.class).setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(w, "Edit"));
        Window e = StandIn.window("Tulsa Main Office");
        type(e, "Name", "Tulsa South Office");
        ok(e);
        w.dispose();
        assertTrue(list("Admin", "Edit Service Location").contains("|Tulsa South Office|Tulsa|"));
    }

    @Test(timeout = 90000)
    public void addedClientIsStoredAndListed() throws Exception {
        addLakeside();
        assertTrue(list("System", "Edit Clients").contains("|Lakeside|Lakeside Counseling|"));
    }

    /** Adds the client Lakeside through System > Add Client, its contact llane / lakeside1. */
    private void addLakeside() throws Exception {
        StandIn.clickMenu(_app, "System", "Add Client");
        Window d = StandIn.window("Add Client");
        // Any non-empty refusal of the empty form is accepted, unlike the other editors, whose
        // exact message is checked.
        String refusal = refused(d, "OK");
        assertTrue(refusal, refusal.length() > 0);
        type(d, "Name", "Lakeside");
        type(d, "Title", "Lakeside Counseling");
        type(d, "Address", "3 Lake Rd");
        type(d, "City", "Tulsa");
        ((JComboBox) StandIn.field(d, "State")).setSelectedIndex(37);
        // State is chosen by its position in the combo box, and the billing panel below is given
        // the same position.
        type(d, "Zip", "74104");
        type(d, "Phone", "918-555-0170");
        // The billing fields share labels such as Address and City with the main form, so they are
        // looked up only inside the Billing panel.
        Container bill = billing(d);
        type(bill, "Bill Title", "Lakeside Counseling");
        type(bill, "Address", "3 Lake Rd");
        type(bill, "City", "Tulsa");
        ((JComboBox) StandIn.field(bill, "State")).setSelectedIndex(37);
        type(bill, "Zip", "74104");
        StandIn.press(StandIn.button(d, "New Contact"));
        Window contact = StandIn.window("New User");
        type(contact, "First Name", "Lee");
        type(contact, "Last Name", "Lane");
        type(contact, "User Name", "llane");
        // The contact dialog labels this field in lower case.
        type(contact, "email", "llane@example.com");
        StandIn.press(StandIn.button(contact, "OK"));
        // OK on the client asks for the contact's temporary password, answered with lakeside1; the
        // client dialog is then given up to ten seconds to close.
        StandIn.press(StandIn.button(d, "OK"));
        Window pass = StandIn.window("Enter New Temporary Password");
        StandIn.find(pass, JTextField.class).setText("lakeside1");
        StandIn.press(StandIn.button(pass, "OK"));
        for (int i = 0; i < 100 && d.isShowing(); i++) Thread.sleep(100);
    }

    /**
     * A setting sent for Lakeside's client, effective 2024-01-01, is what that client loads, while
     * the seeded client still loads its own single setting, effective 2020-01-01.
     */
    @Test(timeout = 90000)
    public void eachClientKeepsItsOwnSettings() throws Exception {
        addLakeside();
        MilanIO io = StandIn.io();
        Session lee = io.getSession("llane", "lakeside1", null);
        // Sent for the client of llane's user, through the same io on which llane's session was
        // opened.
        new ClientSetting(lee.getUser().getClient(), 1, "Office", new LocalDate(2024, 1, 1), new LocalDate(2099, 12, 31), false).send(io.getComm());
        assertEquals(new LocalDate(2024, 1, 1), ClientSetting.load(lee, io.getComm()).get(0).getEffective());
        // A second StandIn.io gives a connection for the seeded session, apart from the one logged
        // in as llane.
        MilanIO admin = StandIn.io();
        List<ClientSetting> own = ClientSetting.load(StandIn.session(admin), admin.getComm());
        assertEquals(1, own.size());
        assertEquals(new LocalDate(2020, 1, 1), own.get(0).getEffective());
    }

    /**
     * Adding one setting and saving brings the loaded count to two; then, with StandIn stopped
     * before OK, saving a removal fails with Error saving settings and the dialog stays open.
     */
    @Test(timeout = 90000)
    public void addedSettingIsStoredAndOneTheServerDoesNotTakeIsAnError() throws Exception {
        StandIn.clickMenu(_app, "Admin", "Edit Settings");
        Window d = StandIn.window("Edit Allowed Settings");
        StandIn.press(StandIn.button(d, "Add"));
        ok(d);
        MilanIO io = StandIn.io();
        assertEquals(2, ClientSetting.load(StandIn.session(io), io.getComm()).size());

        StandIn.clickMenu(_app, "Admin", "Edit Settings");
        d = StandIn.window("Edit Allowed Settings");
        StandIn.find(d, JList.class).setSelectedIndex(0);
        StandIn.press(StandIn.button(d, "Remove"));
        StandIn.stop();
        assertEquals("Error saving settings.", refused(d, "OK"));
        assertTrue(d.isShowing());
    }

    @Test(timeout = 90000)
    public void facilityMadeForAnAddedClientIsItsContactsFacility() throws Exception {
        addLakeside();
        StandIn.clickMenu(_app, "System", "New Facility");
        Window d = StandIn.window("New Facility");
        ((JComboBox) StandIn.field(d, "Client")).setSelectedIndex(1);
        // The Client was set above to index 1, the client addLakeside added, so the facility is
        // stored for Lakeside and Lakeside's contact sees it as its first facility.
        fillFacility(d);
        Session lakeside = StandIn.io().getSession("llane", "lakeside1", null);
        Facility made = lakeside.getFacilities().get(0);
        assertEquals("Broken Arrow Office", made.getLabel());
        assertEquals("Lane, Lee", made.getUser().toString().trim());
        // and the programs and pay scale its patients and therapists are made with
        assertEquals(2, lakeside.getPrograms().size());
        assertEquals(1, lakeside.getPayscale2s().size());
    }

    /** Opens the seeded client from System > Edit Clients; answers its list and editor. */
    private Window[] editSeededClient() throws Exception {
        StandIn.clickMenu(_app, "System", "Edit Clients");
        Window w = StandIn.window("Edit Client");
        // Row 0 is the seeded client, whose editor is titled Sample Clinic.
        StandIn.find(w, JTable.class).setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(w, "Edit"));
        // The list is returned as well, so the caller can dispose it after the editor closes.
        return new Window[] {w, StandIn.window("Edit Client: Sample Clinic")};
    }

    /**
     * The seeded client's contact starts as Admin, Ada; after it is switched to Clerk, Carl and
     * saved, the reopened editor shows Clerk, Carl.
     */
    @Test(timeout = 90000)
    public void editedClientKeepsItsContact() throws Exception {
        Window[] w = editSeededClient();
        JComboBox contact = (JComboBox) StandIn.field(w[1], "Primary Contact");
        assertEquals("Admin, Ada", String.valueOf(contact.getSelectedItem()).trim());
        // Entries are matched by the start of their text, and if several match, the last one stays
        // selected.
        for (int i = 0; i < contact.getItemCount(); i++) if (contact.getItemAt(i).toString().startsWith("Clerk, Carl")) contact.setSelectedIndex(i);
        ok(w[1]);
        w[0].dispose();
        w = editSeededClient();
        assertEquals("Clerk, Carl", String.valueOf(((JComboBox) StandIn.field(w[1], "Primary Contact")).getSelectedItem()).trim());
        ok(w[1]);
    }

    /**
     * Renaming the first listed therapist to Dawson must reach the OpenDialog in the app's content
     * pane: its Therapist filter shows Dawson at index 1, lists that therapist's patients and
     * opens the renamed record from Edit Therapist.
     */
    @Test(timeout = 90000)
    public void therapistEditedFromTheListIsWhatTheOpenPanelEditsAndFiltersBy() throws Exception {
        StandIn.clickMenu(_app, "Admin", "Edit Therapist");
        Window w = StandIn.window("Edit Therapist");
        StandIn.find(w, JTable.class).setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(w, "Edit"));
        Window e = StandIn.window("Davis, Dana M");
        type(e, "Last Name", "Dawson");
        ok(e);
        w.dispose();
        OpenDialog open = null;
        // Polls for up to five seconds, looking up the OpenDialog afresh each time, until its
        // second therapist entry starts with Dawson.
        for (int i = 0; i < 50 && (open == null || !((JComboBox) StandIn.field(open, "Therapist")).getItemAt(1).toString().startsWith("Dawson")); i++) {
            Thread.sleep(100);
            open = StandIn.find(_app.getContentPane(), OpenDialog.class);
        }
        ((JComboBox) StandIn.field(open, "Therapist")).setSelectedIndex(1);
        // The filter lists the edited therapist's four seeded patients
        assertEquals(4, StandIn.find(open, JList.class).getModel().getSize());
        StandIn.press(StandIn.button(open, "Edit Therapist"));
        Window again = StandIn.window("Dawson, Dana M");
        assertEquals("Dawson", ((JTextComponent) StandIn.field(again, "Last Name")).getText());
        // Closed before the stand-in stops, with the cockpit it refreshes
        StandIn.press(StandIn.button(again, "Cancel"));
        // Waits up to five seconds while the content pane still holds the same OpenDialog
        // instance.
        for (int i = 0; i < 50 && StandIn.find(_app.getContentPane(), OpenDialog.class) == open; i++) Thread.sleep(100);
    }

    @Test(timeout = 90000)
    public void editedPayorRateIsStoredAndListed() throws Exception {
        StandIn.clickMenu(_app, "Admin", "Edit Payor Rates");
        Window w = StandIn.window("Edit Payor Rates");
        StandIn.find(w, JTable.class).setRowSelectionInterval(0, 0);
        StandIn.press(StandIn.button(w, "Edit"));
        // rate starts as the list window, so the loop keeps looking, for up to ten seconds, until
        // a window other than the list comes back as the rate editor.
        Window rate = w;
        for (int i = 0; i < 100 && rate == w; i++) {
            Thread.sleep(100);
            rate = StandIn.window("Edit Payor Rate");
        }
        // The editor's first text field takes the rate 42.5, which the list then shows as a cell
        // of its own.
        StandIn.find(rate, JTextField.class).setText("42.5");
        ok(rate);
        w.dispose();
        String rates = list("Admin", "Edit Payor Rates");
        assertTrue(rates, rates.contains("|42.5|"));
    }

    /**
     * Export asks for two files in turn in the Export to File chooser, scales.csv and then
     * rates.csv, both in a new temporary directory; the rates file must list the Medicaid
     * individual therapy rate.
     */
    @Test(timeout = 90000)
    public void payscaleRatesExportTheRates() throws Exception {
        StandIn.clickMenu(_app, "Admin", "Edit Payscale Rates");
        Window w = StandIn.window("Edit Payscale Rates");
        StandIn.press(StandIn.button(w, "Print/Export"));
        StandIn.press(StandIn.button(StandIn.window("Print/Export Options"), "Export"));
        File dir = Files.createTempDirectory("milan-rates").toFile();
        File[] csv = {new File(dir, "scales.csv"), new File(dir, "rates.csv")};
        for (final File f : csv) {
            final JFileChooser chooser = StandIn.find(StandIn.window("Export to File"), JFileChooser.class);
            // The chooser is approved on the event thread, while this thread polls for the file it
            // writes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    chooser.setSelectedFile(f);
                    chooser.approveSelection();
                }
            });
            // Up to ten seconds for the file to appear, then a further pause before the next
            // chooser is looked up or the file is read.
            for (int i = 0; i < 100 && !f.exists(); i++) Thread.sleep(100);
            Thread.sleep(300);
        }
        String rates = new String(Files.readAllBytes(csv[1].toPath()), "UTF-8");
        assertTrue(rates, rates.contains("Oklahoma Medicaid, Individual Therapy, H0004"));
        w.dispose();
    }
}
