/*
 * The main Swing window of the client: it connects through a shared MilanIO, logs a user in, and
 * then swaps its content pane between a cockpit view, a patient chart with a footer of action
 * buttons, and a reports view. The constructor sets the error-dialog metadata, builds the IO layer
 * with getIO, and then repeats doLogin until a Session exists. doLogin clears the previous state,
 * takes a per-user file lock when working offline, loads the session, the reports and the menu,
 * opens the cockpit and starts the inactivity timer whose tick, warn and exit tasks are inner
 * classes. Before each view switch, cancel(false) or saveOrCancel asks the ChartPanel about
 * unsaved edits, which it signals by throwing. callExit is the single exit path: it can save,
 * stores the session, stops the timer and logs out before calling System.exit.
 */
package dvns.milan;

import dvns.crypt.RSAKey;
import dvns.data.Gender;
import dvns.data.Query;
import dvns.data.Query.QueryType;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.Notice;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Payscale2;
import dvns.milan.data.Program;
import dvns.milan.data.ProgramType;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ReportStruct.ReportType;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.ServiceLocation;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.data.storage.StandardFileManager;
import dvns.milan.editors.AddClientDialog;
import dvns.milan.editors.ChartPanel;
import dvns.milan.editors.ClientSettingDialog;
import dvns.milan.editors.CockpitPanel;
import dvns.milan.editors.FacilityDialog;
import dvns.milan.editors.InvoicesDialog;
import dvns.milan.editors.NoticeDialog;
import dvns.milan.editors.PasswordDialog;
import dvns.milan.editors.PatientDialog;
import dvns.milan.editors.PatientEditor;
import dvns.milan.editors.Payroll2;
import dvns.milan.editors.PriorAuthEditor;
import dvns.milan.editors.ReferralsEditor;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ScannedDocumentsEditor;
import dvns.milan.editors.ScannerRunningException;
import dvns.milan.editors.ServiceDialog;
import dvns.milan.editors.ServiceEditor;
import dvns.milan.editors.ServiceLocationDialog;
import dvns.milan.editors.TherapistDialog;
import dvns.milan.editors.TxPlanDialog;
import dvns.milan.editors.UserDialog;
import dvns.milan.io.MilanIO;
import dvns.milan.io.UploadTransaction;
import dvns.milan.reports.AuthDetailedReport;
import dvns.milan.reports.AuthSummaryReport;
import dvns.milan.reports.BarcodeReport;
import dvns.milan.reports.BillingReport;
import dvns.milan.reports.CDCReport;
import dvns.milan.reports.ClaimDetailedReport;
import dvns.milan.reports.ClaimItemAgingReport;
import dvns.milan.reports.ClaimItemDetailedReport;
import dvns.milan.reports.ClaimItemResultReport;
import dvns.milan.reports.ClaimItemSummaryReport;
import dvns.milan.reports.ClaimSummaryReport;
import dvns.milan.reports.ClientReport;
import dvns.milan.reports.DMHNoteReport;
import dvns.milan.reports.EligibilityReport;
import dvns.milan.reports.FacilityReport;
import dvns.milan.reports.HistoricalDataDetailedReport;
import dvns.milan.reports.HistoricalDataSummaryReport;
import dvns.milan.reports.LOCReport;
import dvns.milan.reports.LOTReport;
import dvns.milan.reports.PATermReport;
import dvns.milan.reports.PatientAgingReport;
import dvns.milan.reports.PatientDetailedReport;
import dvns.milan.reports.PayorRateReport;
import dvns.milan.reports.PayrollDetailedReport;
import dvns.milan.reports.PayrollReport2;
import dvns.milan.reports.PayscaleRateReport;
import dvns.milan.reports.PriorAuthReport;
import dvns.milan.reports.RAReport;
import dvns.milan.reports.Report;
import dvns.milan.reports.RetailRateReport;
import dvns.milan.reports.ServiceDetailedReport;
import dvns.milan.reports.ServiceDoubleBillReport;
import dvns.milan.reports.ServiceLocationReport;
import dvns.milan.reports.ServiceRejectionReport;
import dvns.milan.reports.ServiceSummaryReport;
import dvns.milan.reports.TPSReport;
import dvns.milan.reports.TherapistReport;
import dvns.milan.reports.UserReport;
import dvns.milan.scanning.SignedFaxProcessingWizard;
import dvns.util.BadUserNamePasswordException;
import dvns.util.DateUtils;
import dvns.util.DaylightSavingsTimeCheck;
import dvns.util.GBC;
import dvns.util.InactivityTimer;
import dvns.util.Transaction;
import dvns.util.ValidationException;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The main frame
 */
public class MilanApp extends JFrame implements WindowListener, OpenDialog.Listener {

    /**
     * Held only while working offline, so a second copy of the program for the same user and mode
     * fails to lock. getLock sets it and doLogin releases it, together with its channel, at the
     * start of every login.
     */
    private FileLock             _lock;
    /**
     * Set once in the constructor. Its mode name appears in the window title through getAppName
     * and is part of the lock file name built in getLock.
     */
    private MilanMode             _milanMode;
    /**
     * Replaced as a whole by every buildMenu call; items are never added to an existing bar.
     */
    private JMenuBar             _menuBar;
    /**
     * Process-wide inactivity timer. doLogin starts it with the tick, warn and exit tasks, and
     * re-login and callExit stop it. The warning thread calls blockReset before showing its modal
     * dialog and reset after that dialog closes.
     */
    private final static InactivityTimer _iat = InactivityTimer.getInstance();
    /**
     * Static and created once by getIO in the constructor. Every dialog, report and chart save in
     * this class goes through it, and isOnline on it decides which menus, panels and checks exist.
     */
    private static MilanIO              _io;
    /**
     * Null until getSession succeeds and again at the start of every doLogin. The constructor
     * keeps showing the login dialog while it is null, and getAppName, buildMenu and
     * getBlankCockpit each take a different path when it is null.
     */
    private Session              _session;
    /**
     * These three menu items exist only for online sessions (reports also needs the REPORT
     * permission). Each view switch disables the item of the view now showing and enables the
     * other two, after checking each item for null.
     */
    private JMenuItem            _chartItem;
    private JMenuItem            _cockpitItem;
    private JMenuItem            _reportsItem;
    /**
     * The nullness of these three panels is what getAppMode reads. doLogin and offline set all
     * three to null, and the chart and reports switches set _cockpitPanel to null.
     */
    private ChartPanel           _chartPanel;
    private CockpitPanel         _cockpitPanel;
    private ReportsPanel         _reportsPanel;
    /**
     * Passed to MilanIO in getIO. Being static and final, the same instance serves every login in
     * this process.
     */
    private final static RSAKey _key = new ClientKey ();
    public Client               _client;

    /**
     * Create the cockpit.
     *
     * @param host The network host to connect to
     * @param port The port on the network host to connect to
     * @param user The user to login as
     * @param password The password to use when logging in as the user
     * @param milanMode The mode to run in
     * @param purge purge the offline cache?
     */
    public MilanApp (String host, int port, String user, String password,
                     MilanMode milanMode, boolean purge, String offlineDir) 
    {
        // The MsgDlg fields are filled in before anything else so that an error dialog raised
        // during startup already carries the application name and version. With no session yet,
        // getAppName gives only the base name plus the mode name.
        this._milanMode = milanMode;
        MsgDlg.APPNAME = getAppName ();
        MsgDlg.APPVERSION = getAppVer () + getRevNums ();
        MsgDlg.BUGNOTE = "Including an email address or phone number<br>greatly increases the likelihood of a response.";
        MsgDlg.BUGEMAIL = "support@clinic-app.example";
        MsgDlg.USERNAME = user;

        setTitle (getAppName ());
        // With DO_NOTHING_ON_CLOSE the window does not close by itself. windowClosing asks for
        // confirmation and then goes through callExit, so unsaved chart edits are still checked
        // before the process ends.
        setDefaultCloseOperation (JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener (this);
        // The icon comes from the classpath. If it is missing, only a console line is printed and
        // the window keeps the platform default icon.
        URL url = getClass ().getClassLoader ().getResource (getIconURL ());
        if (url == null) {
            System.out.println ("Unable to load application icon.");
        } else {
            ImageIcon icon = new ImageIcon (url, getAppName ());
            setIconImage (icon.getImage ());
        }
        try {
            // getIO may show a confirmation dialog that clears the offline cache when purge is
            // true, and it decides online or offline mode before any login.
            _io = getIO (host, port, user, password, purge, offlineDir);

            // Open it up for business
            setExtendedState (MAXIMIZED_BOTH);
            setMinimumSize (new Dimension (1024, 768));
            // UIUtils.forceFit is tried first, and the window is centred only when that reports it
            // did not fit it.
            if (!UIUtils.forceFit (this)) UIUtils.center (this);
            // doLogin catches its own exceptions, so a bad password from the command line leaves
            // _session null. The loop below then shows the login dialog again until a login works
            // or the user cancels, which exits with code 1 without asking about saving.
            if (user != null) doLogin (user, password);
            while (_session == null) {
                if (!doLogin ()) callExit (1);
            }
            // The MsgDlg user fields are overwritten only after login, because only then are the
            // client, login, email and phone of the real user known.
            checkForUnreadNotices ();
            MsgDlg.USERORG = _session.getUser ().getClient ().toString ();
            MsgDlg.USERNAME = _session.getUser ().getLogin ();
            MsgDlg.USEREMAIL = _session.getUser ().getEmail ();
            MsgDlg.USERPHONE = _session.getUser ().getPhone ();
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
            callExit (2);
        }
    }

    public MilanMode getMode ()
    {
        return _milanMode;
    }

    /**
     * Run by the inactivity timer when the kick time is reached. Code 3 makes callExit save the
     * open chart silently before it stores the session and exits.
     */
    public class TimerExit extends TimerTask
    {

        @Override
        public void run ()
        {
            callExit (3);
        }
    }

    /**
     * Run by the inactivity timer when the warning time is reached. It shows its modal warning on
     * a separate thread so the timer thread is not held up while the dialog waits for OK.
     */
    public class TimerWarn extends TimerTask
    {
        private Thread warnThread;

        @Override
        public void run ()
        {
            // A new warning thread starts only if there is none or the last one has ended, so a
            // second timer firing while the dialog is still open shows no second dialog.
            if ((warnThread == null) || !warnThread.isAlive ()) {
                warnThread = new Thread () {

                    @Override
                    public void run ()
                    {
                        // blockReset is called before the modal dialog and reset only after the
                        // user clicks OK, so it is the click on OK, not any other activity, that
                        // restarts the countdown.
                        _iat.blockReset ();
                        System.out.println ("Performing warning action at " + new DateTime ());
                        MsgDlg.showWarning (MilanApp.this, "Click OK or you will be logged out\nof " + getAppName () + " Milan Medical!");
                        _iat.reset ();
                    }
                };
                // The priority is lowered by one step, unless it is already 1
                // (Thread.MIN_PRIORITY), so the warning thread does not compete with the event
                // thread.
                int curState = warnThread.getPriority ();
                if (curState > 1) warnThread.setPriority (curState - 1);
                warnThread.setName ("Milan_TimerWarn_TimerTask");
                warnThread.start ();
            }
        }
    }

    /**
     * Periodic check run by the inactivity timer. When the loaded session reports it is locked,
     * the program exits with code 3, which also saves the open chart.
     */
    public class TimerTick extends TimerTask
    {

        @Override
        public void run ()
        {
            // Exit when the session has been locked
            if ((_session != null) && _session.isLocked ()) {
                callExit (3);
            }
        }
    }

    /**
     * Sizes a dialog with fixed minimums. After pack, parFlag replaces the packed size with the
     * parent's size minus 28 pixels of height and raises the height to at least 740. The width is
     * always raised to at least 1024. For example, a parent of 1280x800 gives 1280x772, and
     * without parFlag a packed 600x500 dialog becomes 1024x500.
     */
    public static void forceFit (JDialog jd, boolean parFlag)
    {
        jd.pack ();
        int width = (int) jd.getBounds ().getWidth (),
            height = (int) jd.getBounds ().getHeight ();
        if (parFlag) {
            if (jd.getParent () != null) {
                width = (int) jd.getParent ().getBounds ().getWidth ();
                height = (int) jd.getParent ().getBounds ().getHeight () - 28;
            }
            if (height < 740) height = 740;
        }
        if (width < 1024) width = 1024;
        jd.setSize (width, height);
        jd.repaint ();
        // Placement falls back to centring on the screen, or to centring on the parent, only when
        // UIUtils.forceFit reports it did not place the dialog.
        if (!UIUtils.forceFit (jd)) {
            if (jd.getParent () == null) {
                UIUtils.center (jd);
            } else {
                jd.setLocationRelativeTo (jd.getParent ());
            }
        }
    }

    /**
     * Returns false only when the login dialog was cancelled (null), which makes the constructor
     * exit. A result with fewer than two entries returns true without a login attempt, so the
     * constructor loop simply shows the dialog again.
     */
    private boolean doLogin ()
    {
        List logins = MilanLoginDialog.showLogin (this, getAppName ());
        if (logins == null) return false;
        if (logins.size () > 1) doLogin ((String) logins.get (0), (String) logins.get (1));
        return true;
    }

    /**
     * Reached from the Login Again menu on a background thread. The timer is stopped and the
     * current IO session is logged out only once the user has entered new credentials, so
     * cancelling leaves the current login running. Errors from the logout are only logged, because
     * doLogin repeats both steps anyway.
     */
    private void doLoginAgain ()
    {
        List logins = MilanLoginDialog.showLogin (this, getAppName ());
        if (logins == null) return;
        if (logins.size () > 1) {
            try {
                _iat.stop ();
                _io.logOut ();
            } catch (Exception ec) {
                Logger.getLogger (MilanApp.class.getName ()).log (Level.SEVERE, null, ec);
            }
            doLogin ((String) logins.get (0), (String) logins.get (1));
        }
    }

    /**
     * Fixed help text shown by the Contact Info menu item; it has no dependence on the session.
     */
    public static String getContactHelp ()
    {
        return "Please direct questions, comments,\n" + "feature requests, bug reports, and\n" + "concerns to:\n\n" + "(555) 555-0100\n" + "http://www.clinic-app.example\n" + "support@clinic-app.example\n\n" + "Phone support is available during standard business\n" + "hours (M-F 8-5 except holidays).";
    }

    /**
     * Builds the ".release.minor" version suffix from a classpath text file. It joins all lines
     * with no separator, removes ASCII letters, splits on ':' and uses fields 2 and 3. For
     * example, the lines "Major: 1", "Release: 12" and "Minor: 34" become ": 1: 12: 34", which
     * splits into "", " 1", " 12", " 34" and gives ".12.34". Fewer than four fields throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getRevNums ()
    {
        String rtnVal = "";
        URL url = getClass ().getClassLoader ().getResource (getVersionURL ());
        StringBuffer strBuffer = new StringBuffer ();
        String line;
        // A missing file gives an empty suffix, so the version shown is just getAppVer.
        if (url == null) {
            System.out.println ("Unable to load revision history.");
            return "";
        }
        try {
            InputStream is = url.openStream ();
            BufferedReader br = new BufferedReader (new InputStreamReader (is));
            while ((line = br.readLine ()) != null) {
                strBuffer.append (line + "");
            }
            is.close ();
        } catch (IOException ioe) {
            System.out.println ("IO Exception = " + ioe);
        }
        String tmp = strBuffer.toString ();
        tmp = tmp.replaceAll ("[A-Za-z]", "");
        String[] split = null;
        split = tmp.split (":");
        String minor = split[3];
        String release = split[2];

        return "." + release.trim () + "." + minor.trim ();
    }

    /**
     * Text for Help > About. It calls getRevNums again, so the version shown is read from the
     * resource each time.
     */
    private String getAboutHelp ()
    {
        return getAppName () + "\nVersion " + getAppVer () + getRevNums () + "\n" + "http://www.clinic-app.example/ \n" + "\n" + "Copyright (C) 1999-2015\n" + "Example Software, Inc.\n" + "http://www.example-software.example\n" + "\n" + "Acknowledgements:\n" + "   Barbecue (http://barbecue.sourceforge.net)\n" + "   Batik (http://xmlgraphics.apache.org/batik/)\n" + "   iText (http://www.lowagie.com/iText/)\n" + "   Jazzy (http://jazzy.sourceforge.net)\n" + "   Java (http://java.sun.com/)\n" + "   Joda (http://joda-time.sourceforge.net)\n" + "   PDF Renderer (http://pdf-renderer.dev.java.net/)\n" + "   Xerces (http://xerces.apache.org/xerces-j/)\n" + "   XStream (http://xstream.codehaus.org/)\n" + "\n";
    }

    /**
     * Handle logging in
     *
     * @param user The user ID
     * @param pw The password
     */
    private void doLogin (String user, String pw)
    {
        // The monitor's range is 0 to 3. It is advanced after the session loads and again after
        // the menu is built, and its cancel button is checked between steps, with cancel leading
        // to callExit(0).
        IncrementingProgressMonitor ipm = new IncrementingProgressMonitor (this, "Loading data for " + user, "HI", 0, 3);

        try {

            System.out.println ("Free Memory: " + Runtime.getRuntime ().freeMemory ());
            System.out.println ("Hello " + user + "!");
            MsgDlg.USERNAME = user;
            // State from any earlier login is dropped first, so that if this login fails the
            // window shows a menu without a session and a blank cockpit, not the previous user's
            // data.
            _session = null;
            _chartPanel = null;
            _reportsPanel = null;
            _cockpitPanel = null;
            // Stopping the timer and logging out the previous IO session comes before the new
            // login. Logout errors are ignored, because on the first login there is nothing to log
            // out.
            _iat.stop ();
            try {
                _io.logOut ();
            } catch (Exception ec1) {
            }
            // The previous lock is released and its channel closed so that this login, possibly
            // for a different user, can create or lock its own file.
            if (_lock != null) {
                _lock.release ();
                _lock.channel ().close ();
            }
            // The single-instance lock applies only offline. Failing to get it exits at once
            // through System.exit, without callExit, since nothing has been loaded yet.
            if (!_io.isOnline ()) {
                if (!getLock (user)) {
                    MsgDlg.showError (this, "You appear to be running Milan already.");
                    System.exit (0);
                }
            }
            // getSession throws BadUserNamePasswordException or ValidationException for rejected
            // logins. These are caught at the bottom of this method, which leaves _session null.
            _session = getSession (user, pw, ipm);
            if (ipm.isCanceled ()) callExit (0);
            ipm.increment ();
            // The reports panel and its map of allowed reports are built only online. buildMenu,
            // runReport and the edit-by-report methods depend on it being non-null.
            if (_io.isOnline ()) {
                ipm.setNote ("Loading reports");
                _reportsPanel = new ReportsPanel (this);
                _reportsPanel.setPanel (getReports (_reportsPanel));
            }
            // buildMenu has to run after the session and the reports panel exist, because it reads
            // the user's permissions and adds the menu supplied by the reports panel.
            buildMenu ();
            if (ipm.isCanceled ()) callExit (0);
            ipm.increment ();
            ipm.setNote ("Loading cockpit");
            openCockpit ();

            // Set up the inactivity Timer
            int warnTime = _session.getUser ().getClient ().getWarnTime () * 60;
            int kickTime = _session.getUser ().getClient ().getKickTime () * 60;
            // The client's warn and kick times are in minutes and are turned into seconds. They
            // are swapped if given in the wrong order, then raised to at least 600 and 900
            // seconds. For example, warn 5 and kick 20 give 300 and 1200, the warn time is raised
            // to 600, and the call becomes start(60, 600, 1200). Warn 30 and kick 10 are first
            // swapped to 600 and 1800, giving start(60, 1200, 1800).
            if (kickTime < warnTime) {
                int foo = kickTime;
                kickTime = warnTime;
                warnTime = foo;
            }
            if (warnTime < 600) warnTime = 600;
            if (kickTime < 900) kickTime = 900;
            _iat.start (60, kickTime - warnTime, kickTime, new TimerTick (), new TimerWarn (), new TimerExit ());
            if (ipm.isCanceled ()) callExit (0);
            ipm.close ();
            // A password flagged as bad must be replaced before the session is used. Declining
            // exits with code 2. Otherwise the new password is sent to the server and also given
            // to the IO layer through setUserPass.
            if (_session.getUser ().badPassword ()) {
                String newPw = PasswordDialog.showDialog (this, true);
                if (newPw == null) {
                    MsgDlg.showError (this, "A new password was not selected!");
                    callExit (2);
                } else {
                    User user1 = _session.getUser ();
                    user1.setGoodPassword (newPw);
                    user1.send (_io.getComm ());
                    _session.setUser (user1);
                    _io.setUserPass (user1.getLogin (), newPw);
                }
            }
            String winOn = null;
            String winOff = null;
            // The look and feel is chosen from the user's theme. "Custom" uses the system look and
            // feel when the os.name property contains "WIN" and the cross-platform one otherwise,
            // "Original" always uses cross-platform, and "Motif" uses the Motif class. Each change
            // is pushed to the existing component tree.
            String lf = UIManager.getSystemLookAndFeelClassName ();
            String Inslf = UIManager.getCrossPlatformLookAndFeelClassName ();
            String motlf = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
            String sys = "WIN";
            String os = System.getProperty ("os.name").toUpperCase ();
            User.Theme theme = _session.getUser ().getTheme ();
            if (theme.toString () == "Custom") {
                if (os.contains (sys) == true) {
                    UIManager.setLookAndFeel (lf);
                    SwingUtilities.updateComponentTreeUI (this);
                } else {
                    UIManager.setLookAndFeel (Inslf);
                    SwingUtilities.updateComponentTreeUI (this);
                }
            }
            if (theme.toString () == "Original") {
                UIManager.setLookAndFeel (Inslf);
                SwingUtilities.updateComponentTreeUI (this);
            }
            if (theme.toString () == "Motif") {
                UIManager.setLookAndFeel (motlf);
                SwingUtilities.updateComponentTreeUI (this);
            }
            // The window is shown only after the look and feel has been applied, so it is first
            // painted in the chosen theme.
            setVisible (true);
            try {
                // A strict InternetAddress parse is used only as a validity check on the stored
                // email. A failure gives a warning and does not stop the login.
                new InternetAddress (_session.getUser ().getEmail (), true);
            } catch (Exception email) {
                MsgDlg.showWarning (this, "Your email address appears to be invalid.\n" + "Please go to Actions -> Edit Login and\n" + "enter a valid email address.");
            }

            if (_io.isOnline ()) {   // only for online mode

                // The online-only notes are joined into one warning. A part added after another
                // one starts with a newline, so when only a later part applies the text begins
                // with an empty line.
                String message = "";
                if (_session.hasUnreadNotice ()) message += "You have unread notices!";
                if (_session.getDatabase () == Session.Database.TRAINING) message += "\nYou have logged into the Training database, so any changes\n" + "you make while logged in here will eventually be discarded!";
                if (_session.getUser ().getClient ().getCockpit () == Client.CockpitLoad.REFRESH) {
                    message += "\nAutomatic loading of cockpit values has been temporarily\n" + "disabled. All reports and charts are still available.\n" + "Click the Refresh button to load the cockpit.";
                } else if (_session.getUser ().getClient ().getCockpit () == Client.CockpitLoad.NONE) {
                    message += "\nLoading of the cockpit values has been temporarily\n" + "disabled. All reports and charts are still available.";
                }

                if (!message.equals ("")) MsgDlg.showWarning (this, message);

                // Make sure that the time changes as expected
                if (!DaylightSavingsTimeCheck.validTimeChange ()) MsgDlg.showError (this, "Your computer does not appear to handle daylight\n" + "savings time as expected. Please make sure that\n" + "your computer is set to automatically adjust your\n" + "clock for daylight savings time. If you still get\n" + "this message then please update your Java to the\n" + "latest version. If you still get this\n" + "message or have any questions please contact\n" + "Example Software at (555) 555-0100.");

                // A session that is locked when it loads ends the program with code 0. That code
                // goes through saveOrCancel, which finds nothing to save because no chart is open
                // yet.
                if (_session.isLocked ()) {
                    MsgDlg.showError (this, "The system is currently unavailable due to\n" + "system maintenance. Please try again later.");
                    callExit (0);
                }
            }     //close if on-line
            // The count of failed attempts since the last good login comes from the IO layer. The
            // singular "attempt" is used only when the count is exactly 1, so 3 gives "3
            // unsuccessful login attempts".
            int failed = _io.getAttempts ();
            if (failed != 0) {
                String time = (failed == 1) ? "attempt" : "attempts";
                MsgDlg.showWarning (null, "NOTICE: Your account has had " + failed + " unsuccessful login " + time + " since your previous successful login.");
            }
        } catch (BadUserNamePasswordException ibe) {
            // Every failure path still builds the menu, opens the cockpit and shows the window
            // before reporting the error. If getSession threw, _session is still null, so this is
            // the menu without a session and the blank cockpit, and the constructor loop asks for
            // a login again.
            buildMenu ();
            openCockpit ();
            setVisible (true);
            ipm.close ();
            MsgDlg.showError (this, "Login credential error:\n" + ibe.getMessage ());
        } catch (ValidationException ve) {
            buildMenu ();
            openCockpit ();
            setVisible (true);
            ipm.close ();
            MsgDlg.showError (this, ve.getMessage ());
        } catch (Exception ec) {
            buildMenu ();
            openCockpit ();
            setVisible (true);
            ipm.close ();
            MsgDlg.showException (this, ec);
        }
    }

    /**
     * Takes an exclusive lock on a file in the system temp directory named from the mode and the
     * login, with "@" replaced by "_SUAT_", so "a@b" gives "milan_M_<mode>.a_SUAT_b.lok". tryLock
     * returns null when another process holds the lock, and OverlappingFileLockException means
     * this JVM already holds it. Both cases return false.
     */
    private boolean getLock (String user) throws Exception
    {
        String surrogate = user.replace ("@", "_SUAT_");
        File lockingFile = new File (System.getProperty ("java.io.tmpdir"), "milan_M_" + _milanMode + "." + surrogate + "." + "lok");
        System.out.println ("Using locking file: " + lockingFile);
        RandomAccessFile raf = new RandomAccessFile (lockingFile, "rw");
        FileChannel fc = raf.getChannel ();
        try {
            _lock = fc.tryLock ();
        } catch (OverlappingFileLockException e) {
            // Return false down below
        }
        return (_lock != null && _lock.isValid ());
    }

    /**
     * Add the footer that contains the action buttons to the
     * specified container.
     *
     * @param c The container to add the footer to
     */
    private void addFooter (Container c)
    {
        // Builds the button row that goes under an open chart, on row 1 of the chart's GridBag.
        // Which buttons appear depends on permissions: NERF hides Save, Edit Patient and Refresh,
        // and Open Chart needs CHARTVIEW. Discard Changes is always present.
        GridBagConstraints gbc = null;
        JPanel panel = new JPanel ();

        if (!_session.hasPerm (Session.Perm.NERF)) {
            JButton applyButton = new JButton (new AbstractAction ("SAVE") {

                @Override
                public void actionPerformed (ActionEvent ae)
                {
                    apply ();
                }
            });
            applyButton.setMnemonic ('S');
            panel.add (applyButton);
            if (_io.isOnline () && _session.hasPerm (Session.Perm.EDITPATIENT)) {
                JButton editPatientButton = new JButton (new AbstractAction ("Edit Patient") {

                    @Override
                    public void actionPerformed (ActionEvent ae)
                    {
                        // Edit Patient first resolves unsaved edits and confirms the chart is
                        // saved. After the patient dialog reports a change, it drops the panel and
                        // the cached chart and reopens the chart from the session's copy of the
                        // patient, so the tabs show the edited data.
                        if (saveOrCancel ()) {
                            if (!_chartPanel.checkSaved ()) return;
                            Patient p = _chartPanel.getChart ().getPatient ();
                            if (openPatient (p)) {
                                _chartPanel = null;
                                clearChart (p.getId ());
                                openChart (_session.getPatient (p.getId ()));
                            }
                        }
                    }
                });
                editPatientButton.setMnemonic ('E');
                panel.add (editPatientButton);
            }
            JButton refreshButton = new JButton (new AbstractAction ("Refresh Chart") {

                @Override
                public void actionPerformed (ActionEvent ae)
                {
                    // Refresh does the same reload as Edit Patient but without the dialog. Setting
                    // _chartPanel to null first matters, because openChart reuses the existing
                    // panel when the patient object is the same.
                    if (saveOrCancel ()) {
                        Patient p = _chartPanel.getChart ().getPatient ();
                        _chartPanel = null;
                        clearChart (p.getId ());
                        openChart (_session.getPatient (p.getId ()));
                    }
                }
            });
            refreshButton.setMnemonic ('F');
            panel.add (refreshButton);
        }
        if (_session.hasPerm (Session.Perm.CHARTVIEW)) {
            JButton openButton = new JButton (new AbstractAction ("Open Chart") {

                @Override
                public void actionPerformed (ActionEvent ae)
                {
                    // Passing true always shows the patient selector, even when a chart is already
                    // open.
                    openChart (true);
                }
            });
            openButton.setMnemonic ('T');
            panel.add (openButton);
        }
        JButton cancelButton = new JButton (new AbstractAction ("Discard Changes") {

            @Override
            public void actionPerformed (ActionEvent ae)
            {
                // Passing true makes cancel say so when there were no unsaved changes.
                cancel (true);
            }
        });
        cancelButton.setMnemonic ('D');
        panel.add (cancelButton);
        c.add (panel, new GridBagConstraints (0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (4, 0, 2, 0), 0, 0));
    }

    /**
     * Entry point for running a report from elsewhere, for example the cockpit. It does nothing
     * without a session or reports panel (offline or before login) or when the user keeps unsaved
     * edits. openReports repeats the unsaved-changes check, which returns true at once when
     * nothing is pending.
     */
    public void runReport (ReportType type, Query q)
    {
        if (_session == null || _reportsPanel == null) return;
        if (!cancel (false)) return; // Bail if the user left unsaved stuff around
        try {
            openReports ();
            _reportsPanel.runReport (type, q);
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    /**
     * Open up the reports tab
     */
    private void openReports ()
    {
        // The view only switches for users with the REPORT permission, but the wait cursor is
        // reset in every case. _chartPanel is kept, so returning to the chart reuses it.
        if (!cancel (false)) return; // Bail if the user left unsaved stuff around
        setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
        if (_session != null && _session.hasPerm (Session.Perm.REPORT)) {
            setTitle (getAppName () + " : " + _session.getUser ().getClient ().toString () + " : " + _session.getUser () + ": Reports");
            _reportsPanel.setOpaque (true);
            setContentPane (_reportsPanel);
            if (_chartItem != null) {
                _chartItem.setEnabled (true);
            }
            if (_cockpitItem != null) {
                _cockpitItem.setEnabled (true);
            }
            if (_reportsItem != null) {
                _reportsItem.setEnabled (false);
            }
            validate ();
            _cockpitPanel = null;
        }
        setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
    }

    /**
     * Open up the cockpit panel.
     */
    private void openCockpit ()
    {
        try {
            if (!cancel (false)) return; // Bail if the user left unsaved stuff around
            // Before a successful login, or after a failed one, only a placeholder cockpit is
            // shown and the menu items are left unchanged.
            if (_session == null) {
                setTitle (getAppName () + " : Cockpit");
                setContentPane (getBlankCockpit ());
                validate ();
                setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
            } else {
                Patient patient = null;
                Facility fac = null;
                Therapist thr = null;
                JPanel panel = new JPanel (new GridBagLayout ());
                // Users who can view or edit charts get the patient selector on the right, and
                // this frame is passed as the listener so selecting a patient opens the chart. For
                // other users the listener is null and no selector is added.
                boolean isChart = (_session.hasPerm (Session.Perm.CHARTVIEW) ||
                                   _session.hasPerm (Session.Perm.EDITPATIENT));
                setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                MilanApp listener = (isChart ? this : null);
                // A live CockpitPanel is built only online with VIEWCOCKPIT. Otherwise the
                // placeholder takes the left cell with weight 0.7 in place of 0.9.
                if (_io.isOnline () && _session.hasPerm (Session.Perm.VIEWCOCKPIT)) {
                    _cockpitPanel = new CockpitPanel (_io, _session, _reportsPanel, listener);
                    if (_cockpitPanel != null) panel.add (_cockpitPanel, new GBC (0, 0, 1, 1, 0.9f, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
                }
                if (_cockpitPanel == null) panel.add (getBlankCockpit (), new GBC (0, 0, 1, 1, 0.7f, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
                // The selector is preset to the patient of the chart still held in memory, if
                // there is one.
                if (_chartPanel != null && _chartPanel.getChart () != null) patient = _chartPanel.getChart ().getPatient ();
                if (isChart) panel.add (new OpenDialog (this, _session, patient, fac, thr, listener, _io.isOnline ()), new GBC (1, 0, 1, 1, 0.1f, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
                setTitle (getAppName () + " : " + _session.getUser ().getClient ().toString () + " : " + _session.getUser () + ": Cockpit");
                panel.setOpaque (true);
                setContentPane (panel);
                if (_chartItem != null) {
                    _chartItem.setEnabled (true);
                }
                if (_cockpitItem != null) {
                    _cockpitItem.setEnabled (false);
                }
                if (_reportsItem != null) {
                    _reportsItem.setEnabled (true);
                }
                validate ();
                setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
            }
        } catch (Exception e) {
            setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
            MsgDlg.showException (this, e);
        }
    }

    /**
     * Open up the chart for selection
     */
    private void openChart (boolean choose)
    {
        // Opens the selector when no chart is held or when choose is true. Otherwise it reopens
        // the held patient's chart directly. The facility and therapist preselections are always
        // null here.
        if (!cancel (false)) return; // Bail if the user left unsaved stuff around
        Patient patient = null;
        Facility fac = null;
        Therapist thr = null;
        if (_chartPanel != null) patient = _chartPanel.getChart ().getPatient ();
        if (patient == null || choose) OpenDialog.showOpen (this, _session, patient, fac, thr, this, _io.isOnline ()); else openChart (patient);
    }

    /**
     * Open up the chart for this patient.
     *
     * @param patient The patient to open the chart for
     */
    @Override
    public void openChart (Patient patient)
    {
        try {
            GridBagConstraints gbc = null;
            JPanel panel = new JPanel ();
            panel.setLayout (new GridBagLayout ());
            // A new ChartPanel is built only when none is held or the held one belongs to a
            // different Patient object. The comparison is by reference, so a reloaded copy of the
            // same patient also gets a new panel.
            if (_chartPanel == null || _chartPanel.getChart ().getPatient () != patient) {
                _chartPanel = getChartPanel (patient);
            }
            panel.add (_chartPanel, new GridBagConstraints (0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets (0, 0, 0, 0), 0, 0));
            addFooter (panel);
            setContentPane (panel);

            // The title shows only the first letter of the first name, for example "Doe, J. :
            // Milan ID 42". An empty first name throws inside the try and is reported as a failure
            // to open the chart.
            setTitle (getAppName () + " : " + _session.getUser ().getClient ().toString () + " : " + _session.getUser () + ": Chart : " + patient.getLastName () + ", " + patient.getFirstName ().substring (0, 1) + ". : Milan ID " + patient.getId ());
            if (_chartItem != null) {
                _chartItem.setEnabled (false);
            }
            if (_cockpitItem != null) {
                _cockpitItem.setEnabled (true);
            }
            if (_reportsItem != null) {
                _reportsItem.setEnabled (true);
            }
            validate ();
            _cockpitPanel = null;
        } catch (Exception ec) {
            MsgDlg.showException (this, ec, "Couldn't open chart \"" + patient + "\": " + ec);
        }
    }

    /**
     * Add a new patient or edit an existing one
     *
     * @param patient The patient to edit
     * @return true if the patient was edited
     */
    @Override
    public boolean openPatient (Patient patient)
    {
        // Returns true only when PatientDialog returns a non-null result. A null patient, as
        // passed by the New Patient menu, opens the dialog for a new record. The cockpit is
        // rebuilt only if it is the view showing, so its lists include the change.
        boolean bl = false;
        try {
            if (PatientDialog.showDialog (this, patient, _session, _io) != null) {
                bl = true;
            }
            if (bl && _cockpitPanel != null) {
                openCockpit ();
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec, "Unable to view Patient");
        }
        return bl;
    }

    public void openPatient ()
    {
        try {
            // The edit-by-report methods all share this pattern: a Query named after the record
            // type, with zero numeric filters, today's midnight and empty strings, is run through
            // the matching report. A modal report window is shown only when the query finds rows,
            // and an error dialog otherwise. They rely on _reportsPanel, which exists only online,
            // the only mode in which their menu items appear.
            Query q = new Query (new QueryType (new ReportStruct (), "Patient"), 0, 0, 0, 0, 0, 0, 0, 0, new DateTime (new DateMidnight ()), null, null, null, "", "", "", "", "", _session.getTimeZones ());
            PatientDetailedReport rpt = new PatientDetailedReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit Patient", rpt);
            } else {
                MsgDlg.showError (this, "No patients found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    /**
     * Add a new therapist or edit an existing one
     *
     * @param therapist The therapist to edit
     */
    @Override
    public void openTherapist (Therapist therapist)
    {
        try {
            // The cockpit is rebuilt after the dialog closes, whatever the dialog returned, but
            // only if the cockpit is the view showing.
            TherapistDialog.showDialog (this, therapist, _session, _io);
            if (_cockpitPanel != null) openCockpit ();
        } catch (Exception ec) {
            MsgDlg.showException (this, ec, "Unable to view Therapist");
        }
    }

    public void openTherapist ()
    {
        try {
            Query q = new Query (new QueryType (new ReportStruct (), "Therapist"), 0, 0, 0, 0, 0, 0, 0, 0, new DateTime (new DateMidnight ()), null, null, null, "", "", "", "", "", _session.getTimeZones ());
            TherapistReport rpt = new TherapistReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit Therapist", rpt);
            } else {
                MsgDlg.showError (this, "No Therapists found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    /**
     * Add a new user or edit an existing one
     *
     * @param user The user to edit
     */
    public void openUser (User user)
    {
        try {
            // Unlike patients and therapists, editing a user does not refresh the cockpit.
            UserDialog.showDialog (this, user, _session, _io);
        } catch (Exception ec) {
            MsgDlg.showException (this, ec, "Unable to view User");
        }
    }

    public void openUser ()
    {
        try {
            Query q = new Query (new QueryType (new ReportStruct (), "User"), 0, 0, 0, 0, 0, 0, 0, 0, new DateTime (new DateMidnight ()), null, null, null, "", "", "", "", "", _session.getTimeZones ());
            UserReport rpt = new UserReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit User", rpt);
            } else {
                MsgDlg.showError (this, "No Users found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    /**
     * Open a facility for editing
     *
     * @param fac The facility to edit
     */
    public void openFacility (Facility fac)
    {
        try {
            // A null facility, as passed by the System menu's New Facility item, opens the dialog
            // for a new record, and the cockpit is refreshed if showing.
            FacilityDialog.showDialog (this, fac, _session, _io);
            if (_cockpitPanel != null) openCockpit ();
        } catch (Exception ec) {
            MsgDlg.showException (this, ec, "Unable to view Facility");
        }
    }

    public void openFacility ()
    {
        try {
            Query q = new Query (new QueryType (new ReportStruct (), "Facility"), 0, 0, 0, 0, 0, 0, 0, 0, new DateTime (new DateMidnight ()), null, null, null, "", "", "", "", "", _session.getTimeZones ());
            FacilityReport rpt = new FacilityReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit Facility", rpt);
            } else {
                MsgDlg.showError (this, "No Facilities found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    /**
     * Add a new service location or edit an existing one
     *
     * @param sloc The service location to edit
     */
    public void openServiceLocation (ServiceLocation sloc)
    {
        try {
            // A null location is passed by the New Service Location menu item, and no view is
            // refreshed afterwards.
            ServiceLocationDialog.showDialog (this, sloc, _session, _io);
        } catch (Exception ec) {
            MsgDlg.showException (this, ec, "Unable to view Service Locations");
        }
    }

    public void openServiceLocation ()
    {
        try {
            Query q = new Query (new QueryType (new ReportStruct (), "ServiceLocation"), 0, 0, 0, 0, 0, 0, 0, 0, new DateTime (new DateMidnight ()), null, null, null, "", "", "", "", "", _session.getTimeZones ());
            ServiceLocationReport rpt = new ServiceLocationReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit Service Location", rpt);
            } else {
                MsgDlg.showError (this, "No Service Locations found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    public void openPayorRates ()
    {
        try {
            Query q = new Query (new QueryType (new ReportStruct (), "PayorRates"), 0, 0, 0, 0, 0, 0, 0, 0, new DateTime (new DateMidnight ()), null, null, null, "", "", "", "", "", _session.getTimeZones ());
            PayorRateReport rpt = new PayorRateReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit Payor Rates", rpt);
            } else {
                MsgDlg.showError (this, "No Payor Rates Found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    public void openRetailRates ()
    {
        try {
            // Unlike the other edit-by-report queries, this one passes null where the others pass
            // today's midnight date.
            Query q = new Query (new QueryType (new ReportStruct (), "RetailRates"), 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, "", "", "", "", "", _session.getTimeZones ());
            RetailRateReport rpt = new RetailRateReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit Retail Rates", rpt);
            } else {
                MsgDlg.showError (this, "No Retail Rates Found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    public void openPayscaleRates ()
    {
        try {
            Query q = new Query (new QueryType (new ReportStruct (), "PayscaleRates"), 0, 0, 0, 0, 0, 0, 0, 0, new DateTime (new DateMidnight ()), null, null, null, "", "", "", "", "", _session.getTimeZones ());
            PayscaleRateReport rpt = new PayscaleRateReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit Payscale Rates", rpt);
            } else {
                MsgDlg.showError (this, "No Payscale Rates Found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    private void openPayroll ()
    {
        // Unsaved chart edits must be resolved before payroll posting starts.
        if (!cancel (false)) return; // Bail if the user left unsaved stuff around
        new Payroll2 (_io, _session).printNew (this, "Post Payroll");
    }

    /**
     * Open the patient invoices dialog.
     */
    private void openPatientInvoice ()
    {
        // Unsaved chart edits must be resolved before the invoices dialog opens.
        if (!cancel (false)) return; // Bail if the user left unsaved stuff around
        InvoicesDialog.show (this, _io, _session);
    }

    /**
     * Add a new Client
     */
    public void addClient ()
    {
        try {
            // AddClientDialog receives no parent frame, and any failure is shown over this window.
            AddClientDialog.show (_session, _io);
        } catch (Exception ec) {
            MsgDlg.showException (this, ec, "Unable to view Facility");
        }
    }

    public void openClient ()
    {
        try {
            // Same query pattern as the other edit-by-report methods, except that the fifth
            // numeric argument is 1 rather than 0.
            Query q = new Query (new QueryType (new ReportStruct (), "Client"), 0, 0, 0, 0, 1, 0, 0, 0, new DateTime (new DateMidnight ()), null, null, null, "", "", "", "", "", _session.getTimeZones ());
            ClientReport rpt = new ClientReport (_reportsPanel, _session, _io);
            if (rpt.runQuery (q)) {
                ReportsPanel.doModalRpt (this, "Edit Client", rpt);
            } else {
                MsgDlg.showError (this, "No Clients found!");
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec);
        }
    }

    /**
     * Classpath resource path used by the constructor to load the window icon.
     */
    private String getIconURL ()
    {
        return "dvns/milan/milan.gif";
    }

    /**
     * Classpath resource path read by getRevNums for the release and minor numbers.
     */
    private String getVersionURL ()
    {
        return "dvns/data/version_info.txt";
    }

    /**
     * Fixed major version, followed by the getRevNums suffix wherever the version is shown.
     */
    private String getAppVer ()
    {
        return "1.6";
    }

    private String getAppName ()
    {
        // The name grows with what is known. Before login it is "Milan Medical " plus the mode
        // name. After login the client's app type is inserted, so app type X and mode name M give
        // "Milan Medical X M", and an empty mode name leaves a trailing space.
        String rtnVal = "Milan Medical ";
        if (_session != null) {
            rtnVal += _session.getUser ().getClient ().getAppType () + " ";
        }
        if (getMode ().getModeName ().length () > 0) {
            rtnVal += getMode ().getModeName ();
        }
        return rtnVal;
    }

    /**
     * Store the session
     */
    private void putSession () throws Exception
    {
        // Saves the session through the IO layer. callExit and offline call it so the session
        // outlives the process.
        _io.putSession (_session, this);
    }

    /**
     * Get the manager
     *
     * @param host The host to get the manager for
     * @param port The host port to get the manager for
     * @param user The user to login as
     * @param pw The password
     * @param purge Whether to offer clearing the offline data cache
     * @return The manager
     */
    private MilanIO getIO (String host, int port, String user, String pw, boolean purge, String offlineDir) throws Exception
    {
        // The file manager gets the credentials and server address. Its isOffline answer, decided
        // before any login, fixes whether MilanIO runs online.
        StandardFileManager fileManager = new StandardFileManager (user, pw, host, port, "Milan", offlineDir);
        if (purge) {
            // Only an explicit Yes clears the cache. No, Cancel or closing the dialog keep the
            // offline data.
            if (JOptionPane.showConfirmDialog (this, "Are you absolutly sure that you want to clear your data cache?\n" + "Any offline notes for '" + user + "' that have not been uploaded will be deleted!", "Confirm deletion of Offline Data", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
                fileManager.clearDataCache ();
            }
        }
        boolean onl = true;
        if (fileManager.isOffline ()) {
            onl = false;
        }
        System.out.println ("FileManager in Online Mode: " + onl);
        return new MilanIO (host, port, _key, fileManager, onl);
    }

    /**
     * Actually get the session
     */
    private Session getSession (String user, String pw, IncrementingProgressMonitor ipm) throws Exception
    {
        // Delegates to MilanIO, which reports progress on the monitor doLogin created.
        return _io.getSession (user, pw, ipm);
    }

    /**
     * Clear a chart so it isn't in memory
     *
     * @param patientID The id of the patient to clear the chart for
     */
    private void clearChart (int patientID)
    {
        // Drops the session's cached chart so that the next getChart for this patient loads it
        // again, as the Refresh and Edit Patient buttons need.
        _session.clearChart (patientID);
    }

    /**
     * Get the chart for a particular patient
     *
     * @param patient The patient
     * @param set true if the chart should be attached with the patient and set for loading.
     */
    private Chart getChart (Patient patient, boolean set) throws Exception
    {
        // Delegates to the session. loadCharts calls it with the reload flag to fill the session
        // before going offline.
        return _session.getChart (_io, patient, set);
    }

    /**
     * Just create a new service for a patient
     *
     * @param patient The patient to create the service for
     */
    @Override
    public void newService (Patient patient)
    {
        try {
            // The dialog edits a blank Service on an empty ServiceSequence. A null result means it
            // was cancelled and nothing is saved.
            Chart chart = _session.getChart (_io, patient, true);
            Service service = new Service (chart, new ServiceSequence (null, null, null));
            if ((service = ServiceDialog.show (this, _session, chart, service, _io)) != null) {
                // The held panel is dropped so the next openChart builds a fresh panel that
                // includes the new service.
                _chartPanel = null;
                // The new service gets a negative ID below every existing ID that is -1 or lower.
                // Each ID at or below the current candidate pushes the candidate one below it. For
                // IDs 5, -1, -3 the candidate goes from -1 to -2 (at -1) and then to -4 (at -3),
                // while the positive 5 is never considered.
                int newId = -1;
                for (Service s : chart.getServices ()) {
                    if (s.getId () <= newId) newId = s.getId () - 1;
                }
                Service newServ = new Service (chart, newId, service.getCurrent ());
                chart.getServices ().add (newServ);
                this.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                // Only the data of the new service is passed on: the dialog's current values are
                // copied into a fresh Service with the chosen ID, which is added to the chart
                // before saving with false.
                chart.save (_session, _io, false); //commit changes to db
                this.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
            }
        } catch (Exception e) {
            this.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
            MsgDlg.showException (this, e, "Error creating new note for " + patient);
        }
    }

    /**
     * Create the reports the current user may run
     *
     * @param rptPanel ReportsPanel the reports belong to
     * @return HashMap of the available reports by report type
     */
    private HashMap<ReportType, Report> getReports (ReportsPanel rptPanel)
    {
        // Builds the report map offered by the reports panel, keyed by report type, from the
        // user's permissions and the client's paid options. The TPS backup report needs ADMIN and
        // the TPSBACKUP option even without REPORT. Every other report needs REPORT plus its own
        // condition: billing needs FINANCIAL and ALL access, RA is withheld from THERAPIST access,
        // and the payroll pair needs a payroll setup, REPORTPAYROLL and the TIMESHEETS option.
        HashMap<ReportType, Report> tmp = new HashMap<ReportType, Report> ();
        if (_session.getUser ().getClient ().hasValueAdded (Client.ValueAdded.TPSBACKUP) && _session.hasPerm (Session.Perm.ADMIN)) tmp.put (ReportType.TPSREPORT, new TPSReport (rptPanel, _session, _io));
        if (_session.hasPerm (Session.Perm.REPORT)) {
            tmp.put (ReportType.PATIENT, new PatientDetailedReport (rptPanel, _session, _io));
            tmp.put (ReportType.PATIENTAGING, new PatientAgingReport (rptPanel, _session, _io));
            tmp.put (ReportType.ELIGIBILITY, new EligibilityReport (rptPanel, _session, _io));
            if (_session.hasPerm (Session.Perm.REPORTPA)) {
                tmp.put (ReportType.CDC, new CDCReport (rptPanel, _session, _io));
                tmp.put (ReportType.PRIORAUTH, new PriorAuthReport (rptPanel, _session, _io));
                tmp.put (ReportType.AUTHDETAILED, new AuthDetailedReport (rptPanel, _session, _io));
                tmp.put (ReportType.AUTHSUMMARY, new AuthSummaryReport (rptPanel, _session, _io));
            }
            if (_session.hasPerm (Session.Perm.CHARTNOTEVIEW)) {
                tmp.put (ReportType.DOUBLEBILL, new ServiceDoubleBillReport (rptPanel, _session, _io));
                tmp.put (ReportType.NOTEDETAILED, new ServiceDetailedReport (rptPanel, _session, _io, true));
                tmp.put (ReportType.NOTEREJECT, new ServiceRejectionReport (rptPanel, _session, _io));
            }
            if (_session.hasPerm (Session.Perm.REPORTBARCODE)) tmp.put (ReportType.NOTEBARCODE, new BarcodeReport (rptPanel, _session, _io));
            if (_session.hasPerm (Session.Perm.REPORTSUMMARY)) tmp.put (ReportType.NOTESUMMARY, new ServiceSummaryReport (rptPanel, _session, _io));
            // The historical data, LOT, LOC, DMH note and PA term reports also require the IO
            // layer to be online, beyond their permissions.
            if ((_session != null) && _io.isOnline () && !_session.hasPerm (Session.Perm.NERF) && _session.hasPerm (Session.Perm.ADMIN)) {
                tmp.put (ReportType.HISTORICALDATASUMMARY, new HistoricalDataSummaryReport (rptPanel, _session, _io));
                tmp.put (ReportType.HISTORICALDATADETAILED, new HistoricalDataDetailedReport (rptPanel, _session, _io));
            }
            if (_session != null && _io.isOnline () && (_session.hasPerm (Session.Perm.ADMIN) || _session.hasPerm (Session.Perm.LOTLOC))) {
                tmp.put (ReportType.LOT, new LOTReport (rptPanel, _session, _io));
                tmp.put (ReportType.LOC, new LOCReport (rptPanel, _session, _io));
                tmp.put (ReportType.DMHNOTE, new DMHNoteReport (rptPanel, _session, _io));
                tmp.put (ReportType.PATERM, new PATermReport (rptPanel, _session, _io));
            }
            if (_session.hasPerm (Session.Perm.REPORTMANBILL)) {
                tmp.put (ReportType.CLAIMDETAILED, new ClaimDetailedReport (rptPanel, _session, _io));
                tmp.put (ReportType.CLAIMSUMMARY, new ClaimSummaryReport (rptPanel, _session, _io));
                tmp.put (ReportType.CIAGING, new ClaimItemAgingReport (rptPanel, _session, _io));
                tmp.put (ReportType.CIDETAILED, new ClaimItemDetailedReport (rptPanel, _session, _io));
                tmp.put (ReportType.CLAIMITEMRESULT, new ClaimItemResultReport (rptPanel, _session, _io));
                tmp.put (ReportType.CISUMMARY, new ClaimItemSummaryReport (rptPanel, _session, _io));
            }
            if (_session.hasPerm (Session.Perm.FINANCIAL) && (_session.getUser ().getAccess () == User.Access.ALL)) tmp.put (ReportType.BILLING, new BillingReport (rptPanel, _session, _io));
            if (_session.hasPerm (Session.Perm.REPORTRA) && (_session.getUser ().getAccess () != User.Access.THERAPIST)) tmp.put (ReportType.RA, new RAReport (rptPanel, _session, _io));
            if (Payscale2.hasPayroll (_session) && _session.hasPerm (Session.Perm.REPORTPAYROLL) && _session.getUser ().getClient ().hasValueAdded (Client.ValueAdded.TIMESHEETS)) {
                tmp.put (ReportType.PAYROLL2, new PayrollReport2 (rptPanel, _session, _io));
                tmp.put (ReportType.PAYROLLDETAILED, new PayrollDetailedReport (rptPanel, _session, _io));
            }
        }
        return tmp;
    }

    /**
     * Get the chart editing panel for the specified patient
     *
     * @param patient The patient panel to edit
     * @return The ChartPanel
     */
    private ChartPanel getChartPanel (Patient patient) throws Exception
    {
        // Builds the tabbed chart editor. Without CHARTVIEW the ChartPanel is returned empty. The
        // five tab names are fixed, but only the tabs that got an editor in the views map are
        // filled: Patient and Referrals always, TxPlans and Notes by their view permissions, and
        // Scans only online with SCANNINGVIEW and the SCANS option.
        ChartPanel chPanel = new ChartPanel ();
        if (_session.hasPerm (Session.Perm.CHARTVIEW) == true) {
            String tabNames[] = new String[]{"Patient", "Scans", "Referrals", "TxPlans",
                                             "Notes"};
            Chart chart = _session.getChart (_io, patient, true);
            HashMap views = new HashMap ();
            boolean bl = false;
            views.put ("Patient", new PatientEditor (_session, _io, chart.getPatient ()));
            views.put ("Referrals", new ReferralsEditor (chPanel, _session, chart, _io.isOnline ()));
            if (_session.hasPerm (Session.Perm.CHARTPAVIEW)) views.put ("TxPlans", new PriorAuthEditor (chPanel, _session, _io, chart));
            if (_session.hasPerm (Session.Perm.CHARTNOTEVIEW)) views.put ("Notes", new ServiceEditor (chPanel, _session, _io, chart, true));
            if (_session.isOnline () && _session.hasPerm (Session.Perm.SCANNINGVIEW) && _session.getUser ().getClient ().hasValueAdded (Client.ValueAdded.SCANS)) {
                // The scanned-documents editor gets each scanning permission as a separate flag
                // rather than the session's permission check.
                boolean canPrint = _session.hasPerm (Session.Perm.SCANNINGPRINT),
                        canEdit = _session.hasPerm (Session.Perm.SCANNINGEDIT),
                        canScan = _session.hasPerm (Session.Perm.SCANNINGSCAN),
                        canMove = _session.hasPerm (Session.Perm.SCANNINGMOVE),
                        canEditScanCats = _session.hasPerm (Session.Perm.EDITSCANCATS),
                        canViewDel = _session.hasPerm (Session.Perm.SCANSVIEWDEL);
                views.put ("Scans", new ScannedDocumentsEditor (_session, _io, //
                    patient, chPanel, //
                    canPrint, //
                    canEdit, //
                    canScan, //
                    canMove, //
                    canEditScanCats, //
                    canViewDel));
            }
            chPanel.setPanel (chart, views, tabNames);           // Initialize with the chart info

            // Online only, an unknown gender gives an advisory warning, and the chart still opens.
            if (_io.isOnline () && patient.getGender () == Gender.UNKNOWN) MsgDlg.showWarning (this, "Current gender is 'unknown': you will be unable to complete the treatment plan unless this is fixed.", "Gender unknown");

            // A partial plan is needed if any program the patient is in today has the PREAUTH
            // flag. The prompt appears only online, when the chart has no partial plan, and when
            // the user may edit charts and is not NERF.
            for (Program program : _session.getPatientPrograms (patient.getId (), new LocalDate ()))
                if (program.getProgramType ().getFlag (ProgramType.Flags.PREAUTH.getId ())) bl = true;
            if (bl && _io.isOnline () && !chart.hasPartial () && !_session.hasPerm (Session.Perm.NERF) && _session.hasPerm (Session.Perm.CHARTEDIT)) {
                if (JOptionPane.showConfirmDialog (this, "A partial treatment plan must be entered in\n" + "order to enter progress notes. Would you like\n" + "to enter a partial treatment plan now?", "Enter Partial TxPlan Now?", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
                    TxPlanDialog.show (this, _session, _io, chPanel, //
                                       null, true, true, false, null);
                    // After the plan dialog the cached chart is dropped and the panel rebuilt by a
                    // recursive call. If the plan is still missing, the same prompt appears again,
                    // until the user declines or a partial plan exists.
                    clearChart (patient.getId ());
                    chPanel = getChartPanel (patient);
                }
            }
        }
        return chPanel;
    }

    /**
     * Handle all unprocessed signed and faxed form.
     */
    private void openFaxNotes ()
    {
        // Runs on its own thread, started from the Post FaxNotes menu item. It first resolves
        // unsaved chart edits.
        if (!cancel (false)) return; // Bail if the user left unsaved stuff around
        List<Integer> fids = new ArrayList<Integer> ();
        try {
            // If loading the IDs fails, the error is shown and the list stays empty, so the user
            // also sees the "no FaxNotes to post" message.
            fids = ServiceForm.getQuestionable (_io.getComm ());
        } catch (Exception e) {
            MsgDlg.showException (this, e, "Error loading FaxNote id numbers");
        }
        if (fids.size () > 0) {
            List<ServiceForm> forms = new ArrayList<ServiceForm> ();
            ProgressMonitor pm = new ProgressMonitor (this, "Loading FaxNotes...", "HI", 1, fids.size ());
            // A form that fails to load is reported and skipped. Progress follows the number
            // loaded, so with 5 IDs and one failure the bar ends at 4 of 5.
            for (int id : fids) {
                pm.setNote ("Loading FaxNote #" + id);
                try {
                    forms.add (new ServiceForm (id, _session, _io.getComm ()));
                } catch (Exception e) {
                    MsgDlg.showException (this, e, "Error loading FaxNote #" + id);
                }
                pm.setProgress (forms.size ());
            }
            pm.close ();
            if (forms.size () < 1) {
                MsgDlg.showWarning (this, "Unable to load any of the FaxNotes for posting!", "No FaxNotes Available for Posting");
                return;
            }
            // Forms are handed to the wizard one at a time with their position, for example 2 of
            // 4. A true result from the wizard ends posting at once and skips the final message.
            // An exception on one form is reported and the next form follows.
            for (int i = 0; i < forms.size (); i++) {
                ServiceForm form = forms.get (i);
                try {
                    if (SignedFaxProcessingWizard.processSignedFax (form, _session, _io, (i + 1), forms.size ())) return;
                } catch (Exception e) {
                    MsgDlg.showException (this, e, "Error Posting FaxNote #" + form.getId ());
                }
            }
            MsgDlg.showInfo (this, "All FaxNotes have been posted.", "Finished Posting FaxNotes");
        } else {
            MsgDlg.showInfo (this, "There are no FaxNotes to post.", "No FaxNotes to Post");
        }
    }

    /**
     * Save the chart information
     */
    private void save () throws Exception
    {
        // The panel's pending edits are applied to the chart before the chart is saved, and
        // checkValues runs after the save. The session is stored even when no chart is open.
        if (_chartPanel != null) {
            _chartPanel.apply ();
            _chartPanel.getChart ().save (_session, _io, false);
            _chartPanel.checkValues ();
        }
        _io.putSession (_session, this);
    }

    /**
     * Save the data
     */
    private void apply ()
    {
        // Sorts save failures into three messages: a running scanner gives a wait warning, a
        // validation error shows its text alone, and any other exception gets the full exception
        // dialog.
        try {
            save ();
        } catch (ScannerRunningException sre) {
            MsgDlg.showWarning (this, "The scanning process is still running,\n" + sre.getMessage (), "Wait until scanner stops");
        } catch (ValidationException ve) {      //data validation error
            MsgDlg.showError (this, ve.getMessage ());
        } catch (Exception e) {
            MsgDlg.showException (this, e);
        }
    }

    /**
     * Cancel changes (unless the user says not to)
     *
     * @param showNo Whether to show a "no changes" dialog when there are no changes
     */
    private boolean cancel (boolean showNo)
    {
        // Returns true when leaving the current view is allowed. hasChanges reports unsaved edits
        // by throwing, and the exception's message is then used as the question. A running scanner
        // always blocks. Any other exception asks whether to discard: Yes reverts the panel,
        // ignoring errors from checkValues, and returns true, while No returns false.
        try {
            if (_chartPanel != null) {
                _chartPanel.hasChanges ();
            }
            if (showNo) {
                MsgDlg.showInfo (this, "No unapplied changes found.");
            }
            return true;
        } catch (ScannerRunningException sre) {
            MsgDlg.showWarning (this, "The Image Scanning System is still active.\n" + sre.getMessage (), "Finish Scanning First!");
            return false;
        } catch (Exception e) {
            if (JOptionPane.showConfirmDialog (this, e.getMessage () + " Discard Changes ?", "Confirm Discard Changes", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                if (_chartPanel != null) {
                    _chartPanel.revert ();
                    try {
                        _chartPanel.checkValues ();
                    } catch (Exception e1) {
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Call this to exit from a button
     *
     * @param rv The value to exit with
     */
    public void callExit (final int rv)
    {
        // A positive code is a forced exit (cancelled login 1, startup error 2, timer or lock 3)
        // and skips the save-or-cancel prompt. Code 0 comes from the user and stops here if the
        // prompt is cancelled. Only codes above 2 save the open chart first, and errors from that
        // save are ignored so the exit still happens.
        if ((rv > 0) || saveOrCancel ()) {
            try {
                if (rv > 2) {
                    if (_io != null) {
                        save ();
                    }
                }
            } catch (Exception e) {
            }
            // The session is stored before logout, since putSession goes through the live IO
            // layer. A failure is shown but does not stop the exit.
            if (_io != null) {
                try {
                    if (_session != null) {
                        putSession ();
                    }
                } catch (Exception ec1) {
                    MsgDlg.showException (this, ec1);
                }
            }
            if (_iat != null) {
                _iat.stop ();
            }
            if (_io != null) {
                try { _io.logOut (); } catch (Exception e) { }
            }
            final Thread sde_shutdown = null;
            if (sde_shutdown != null) {
                Thread waiter = new Thread () {
                    @Override
                    public void run ()
                    {
                        Thread.State ts = sde_shutdown.getState ();
                        if (ts == Thread.State.NEW) {
                            System.out.println ("sde_shutdown_thread ready to start");
                            sde_shutdown.start ();
                        } else System.err.println ("sde_shutdown_thread already started: " + ts);
                        while (sde_shutdown.isAlive ()) {
                            System.out.println ("sde_shutdown_thread is alive..." + sde_shutdown.getState ());
                            try {
                                sde_shutdown.join (1000);
                            } catch (InterruptedException ex) {
                            }
                        }
                        SwingUtilities.invokeLater (new Runnable () {
                            @Override
                            public void run () { MilanApp.this.setVisible (false);
                                               System.exit (rv);
                            }
                        });
                    }
                };
                try {
                        waiter.setPriority (Thread.MIN_PRIORITY);
                } catch (Exception e) { }
                waiter.setName ("MilanApp_callExit_sdeshutdownwait");
                waiter.start ();
            } else {          // no sde_shutdown thread needed to wait
                // Hides the window and ends the JVM with the given code.
                setVisible (false);
                System.exit (rv);
            }
        }
    }

    /**
     * This is called when the user wants to exit; if the save is successful,
     * true is returned.
     */
    public boolean saveOrCancel ()
    {
        // Same exception-as-signal check as cancel, but offering Save, Discard or Cancel. Save
        // returns true only if the save succeeds. Discard reverts and returns true. Cancel, or
        // closing the dialog (-1), returns false. _chartPanel is non-null in the catch, because
        // only its hasChanges call can throw in the try.
        try {
            if (_chartPanel != null) {
                _chartPanel.hasChanges ();
            }
            return true;
        } catch (ScannerRunningException sre) {
            MsgDlg.showError (this, "The Scanner Process is still going,\n" + sre.getMessage (), "Please wait for scanner to finish");
            return false;
        } catch (Exception e) {
            System.err.println ("MilanApp::saveOrExit() on " + _chartPanel + " obtained exception.  This is expected program flow if unsaved changes " + " exist, but perhaps is a real exception...FIX MY DOC MODEL");
            e.printStackTrace ();
            String[] opts = {"Save", "Discard", "Cancel"};
            int rv = JOptionPane.showOptionDialog (this, e.getMessage (), "Confirm Exit", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, opts, opts[0]);
            switch (rv) {
                case 0:
                    try {
                        save ();
                        return true;
                    } catch (ValidationException ve) {
                        MsgDlg.showError (this, ve.getMessage ());
                    } catch (Exception ec) {
                        MsgDlg.showException (this, ec);
                    }
                    return false;
                case 1:
                    _chartPanel.revert ();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Return a placeholder panel shown when no cockpit is available.
     */
    private JPanel getBlankCockpit ()
    {
        // The default text is used before login or when online. The offline text, which tells
        // users that an empty patient list means they did not use Go Offline, appears only when
        // there is a session and the IO layer is offline.
        JPanel panel = new JPanel (new GridBagLayout ());
        String pw = "<html><font size=5>No cockpit information is available</font></html>";
        if ((_session != null) && (_io != null) && !_io.isOnline ()) {
            pw = "<html><font size=7>You are offline</font><br><font size=5>If your patient list is empty then you<br>" + "probably did not use \"Go Offline\" to<br>" + "download your patient information</font></html>";
        }
        panel.add (new JLabel (pw, JLabel.CENTER), new GBC (0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        return panel;
    }

    /**
     * Load in the charts. Unless otherwise specified patients are only
     * loaded if they are not yet discharged and are currently assigned to
     * one of the user's therapists.
     *
     * @param allPatients Whether to load all patients in
     * @param reload Whether to reload already loaded charts
     */
    private void loadCharts (boolean allPatients, boolean reload)
    {
        // Fills the session with charts before going offline. A patient is included when
        // allPatients is true, or when the discharge date is after today and at least one
        // therapist assignment matches one of the user's therapists by ID and is effective today.
        int pcCount = 0;
        LocalDate tDate = new LocalDate ();
        int limit = 0;
        List<Patient> patients = new ArrayList<Patient> ();
        List<Therapist> thrs = _session.getUserTherapists ();
        for (Patient patient : _session.getPatients ()) {
            boolean bl = allPatients;
            List<PatientTherapist> pts = _session.getPatientTherapist ().get (new Integer (patient.getId ()));
            if (!bl) {
                if (patient.getDischarged ().isAfter (new LocalDate ()) && (pts != null)) {
                    for (PatientTherapist pt : pts) {
                        for (Therapist thr : thrs) {
                            if ((pt.getTherapist () != null) && (pt.getTherapist ().getId () == thr.getId ()) && DateUtils.between (tDate, pt.getEffective (), pt.getExpires ())) bl = true;
                        }
                    }
                }
            }
            if (bl) patients.add (patient);
        }
        // Patients are loaded in their natural sort order, so the cap below keeps the first ones
        // in that order.
        if (patients.size () > 0) Collections.sort (patients);
        ProgressMonitor pm = new ProgressMonitor (this, "Loading Charts", "HI", 1, patients.size ());
        try {
        loop:
            for (Patient patient : patients) {
                if (pm.isCanceled ()) break;
                // The check comes before the count is incremented, so after the 61st load pcCount
                // is 61 and the loop stops: at most 61 charts are loaded. An exception ends the
                // loop early, and cancelling the monitor also stops it.
                if (pcCount > 60) break loop;
                pcCount++;
                pm.setProgress (pcCount);
                pm.setNote (patient.toString ());
                getChart (patient, reload);
            }
        } catch (Exception e) {
            e.printStackTrace ();
            MsgDlg.showException (this, e, "Chart Load Error");
        }
        pm.close ();
        // With nothing loaded (for example, an empty patient list) the user is warned. A count
        // below the selected list size, from the cap, cancel or an error, gives the "not all
        // loaded" warning.
        if (pcCount == 0) MsgDlg.showWarning (this, "No charts loaded!", "Chart Load Error");
        else if (pcCount != patients.size ()) MsgDlg.showWarning (this, "Not all charts loaded!", "Chart Load Error");
    }

    private String lookupOfflineDataKey () throws Exception
    {
        // Sends a one-argument "Milan_LookupEscrowKey" request on the IO connection, checks the
        // reply header and returns the single UTF string that follows.
        _io.getComm ().getOutput ("Milan_LookupEscrowKey", 1);
        DataInput dis = _io.getComm ().getInput ();
        Transaction.processReturnHeader (dis, 1);
        return dis.readUTF ();
    }

    private void offline ()
    {
        try {
            // The escrow key is looked up only while online and given to the IO layer before any
            // chart is saved for offline use. A failure is reported, but the switch to offline
            // still continues.
            if ((_io != null) && _io.isOnline ()) {
                _io.setOfflineEscrowKey (lookupOfflineDataKey ());
            }
        } catch (Exception ec) {
            MsgDlg.showException (this, ec, "Unable to obtain offline secret key");
        }
        // Sequence for going offline: resolve unsaved edits, load the user's charts, save, mark
        // the session offline, store it and log out. Whatever succeeded, all panels are then
        // dropped and the menu and cockpit rebuilt, so the window shows the state the session is
        // now in.
        if (saveOrCancel ()) {
            try {
                loadCharts (false, false);
                if (_io != null) {
                    save ();
                }
                if (_session != null) {
                    _session.setOffline (_io);
                    putSession ();
                }
                if (_io != null) {
                    try {
                        _io.logOut ();
                    } catch (Exception ec1) {
                    }
                }
            } catch (Exception ec) {
                MsgDlg.showException (this, ec);
            }
            _chartPanel = null;
            _cockpitPanel = null;
            _reportsPanel = null;
            buildMenu ();
            openCockpit ();
        }
    }

    /**
     * Figures out whether the application is in cockpit, chart, or report mode.
     *
     * @return The value of getAppMode ()
     */
    public AppMode getAppMode ()
    {
        // Checks in a fixed order and returns the first non-null panel: cockpit, then reports,
        // then chart. It returns null when all three are null, as after a failed login.
        if (_cockpitPanel != null) {
            return AppMode.COCKPIT;
        } else if (_reportsPanel != null) {
            return AppMode.REPORTS;
        } else if (_chartPanel != null) {
            return AppMode.CHART;
        }
        return null;
    }

    /**
     * Build the menu (possibly without a session)
     */
    private void buildMenu ()
    {
        // Rebuilds the whole menu bar from the current session. Actions and Help always exist.
        // Without a session, Actions holds only Exit. Most Actions items, the System menu, the
        // Admin menu, the reports menu, Upload File and Remote Assistance appear only for online
        // sessions, gated further by permissions. Login Again is added for any session, online or
        // offline.
        JMenuBar mb = new JMenuBar ();
        JMenu actions = new JMenu ("Actions"); //needed even if session is null
        actions.setMnemonic (KeyEvent.VK_A);
        actions.getAccessibleContext ().setAccessibleDescription ("Actions");
        mb.add (actions);
        if (_session != null) {
            Client client = _session.getUser ().getClient ();
            if (_io.isOnline ()) {
                _chartItem = new JMenuItem (new AbstractAction ("Open Chart") {

                    @Override
                    public void actionPerformed (ActionEvent e)
                    {
                        openChart (false);
                    }
                });
                _chartItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_T, ActionEvent.CTRL_MASK));
                _chartItem.getAccessibleContext ().setAccessibleDescription ("Open Chart");
                _chartItem.setEnabled (true);
                actions.add (_chartItem);
                _cockpitItem = new JMenuItem (new AbstractAction ("Open Cockpit") {

                    @Override
                    public void actionPerformed (ActionEvent e)
                    {
                        openCockpit ();
                    }
                });
                _cockpitItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_C, ActionEvent.CTRL_MASK));
                _cockpitItem.getAccessibleContext ().setAccessibleDescription ("Open Cockpit");
                _cockpitItem.setEnabled (true);
                actions.add (_cockpitItem);
                if (_session.hasPerm (Session.Perm.REPORT)) {
                    _reportsItem = new JMenuItem (new AbstractAction ("Open Reports") {

                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            openReports ();
                        }
                    });
                    _reportsItem.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_R, ActionEvent.CTRL_MASK));
                    _reportsItem.getAccessibleContext ().setAccessibleDescription ("Run reports");
                    _reportsItem.setEnabled (true);
                    actions.add (_reportsItem);
                }
                if (!_session.hasPerm (Session.Perm.NERF)) {
                    actions.add (new JSeparator ());
                    JMenuItem edit = new JMenuItem (new AbstractAction ("Edit Login") {

                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            try {
                                // The user is read back by ID after the dialog closes and stored
                                // in the session, so the session does not keep the copy that was
                                // there before the edit.
                                User user = _session.getUser (_session.getUser ().getId ());
                                UserDialog.showDialog (MilanApp.this, user, _session, _io);
                                user = _session.getUser (_session.getUser ().getId ()); // Make sure we aren't editing a stale copy
                                _session.setUser (user);
                            } catch (Exception ec) {
                                MsgDlg.showException (MilanApp.this, ec, "Unable to edit login information");
                            }
                        }
                    });
                    edit.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_L, ActionEvent.CTRL_MASK));
                    edit.getAccessibleContext ().setAccessibleDescription ("Edit login information");
                    edit.setEnabled (true);
                    actions.add (edit);
                }
                if (Payscale2.hasPayroll (_session) && _session.hasPerm (Session.Perm.PAYROLLPOST) && client.hasValueAdded (Client.ValueAdded.TIMESHEETS) && !_session.hasPerm (Session.Perm.NERF)) {
                    JMenuItem payroll = new JMenuItem (new AbstractAction ("Post Payroll") {

                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            openPayroll ();
                        }
                    });
                    payroll.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_P, ActionEvent.CTRL_MASK));
                    payroll.getAccessibleContext ().setAccessibleDescription ("Post new payroll");
                    payroll.setEnabled (true);
                    actions.add (payroll);
                }
                if (client.hasNoteScan () && _session.hasPerm (Session.Perm.NOTEFAXPROC) && !_session.hasPerm (Session.Perm.NERF)) {
                    JMenuItem notes = new JMenuItem (new AbstractAction ("Post FaxNotes") {

                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            // Fax posting runs off the event thread at a slightly lower priority,
                            // and its modal dialogs come from the wizard.
                            Thread fn = new Thread () {

                                @Override
                                public void run ()
                                {
                                    openFaxNotes ();
                                }
                            };
                            int curState = fn.getPriority ();
                            if (curState > 1) fn.setPriority (curState - 1);
                            fn.setName ("MilanApp_PostFaxNotesMenu_openFaxNotes");
                            fn.start ();
                        }
                    });
                    notes.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_N, ActionEvent.CTRL_MASK));
                    notes.getAccessibleContext ().setAccessibleDescription ("Post faxable progress notes");
                    notes.setEnabled (true);
                    actions.add (notes);
                }
                if (client.hasValueAdded (Client.ValueAdded.CASHPAY) && _session.hasPerm (Session.Perm.INVOICEPATIENT) && !_session.hasPerm (Session.Perm.NERF)) {
                    JMenuItem invoices = new JMenuItem (new AbstractAction ("Patient Invoices") {

                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            openPatientInvoice ();
                        }
                    });
                    invoices.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_I, ActionEvent.CTRL_MASK));
                    invoices.getAccessibleContext ().setAccessibleDescription ("View and post patient invoices");
                    invoices.setEnabled (true);
                    actions.add (invoices);
                }
                actions.add (new JMenuItem (new AbstractAction ("Go Offline") {

                    @Override
                    public void actionPerformed (ActionEvent e)
                    {
                        offline ();
                    }
                }));
                actions.add (new JSeparator ());
            }      //end of "if online" section of "actions" menu
            JMenuItem loginAgain = new JMenuItem (new AbstractAction ("Login Again") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    // Unsaved edits are resolved on the event thread before the new login starts
                    // on its own thread, where doLoginAgain shows the login dialog.
                    if (!saveOrCancel ()) return;
                    Thread fn = new Thread () {

                        @Override
                        public void run ()
                        {
                            doLoginAgain ();
                        }
                    };
                    int curState = fn.getPriority ();
                    if (curState > 1) fn.setPriority (curState - 1);
                    fn.setName ("MilanApp_LoginAgainMenu_doLogin");
                    fn.start ();
                }
            });
            loginAgain.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_O, ActionEvent.CTRL_MASK));
            loginAgain.getAccessibleContext ().setAccessibleDescription ("Login again");
            actions.add (loginAgain);
        }  //end of normal session section of "actions" menu
        JMenuItem exit = new JMenuItem (new AbstractAction ("Exit") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                callExit (0);
            }
        });
        exit.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        exit.getAccessibleContext ().setAccessibleDescription ("Exit the application");
        actions.add (exit);
        // The System menu is only for system sessions while online, and holds client creation,
        // client editing and new facilities.
        if ((_session != null) && _session.isSystem () && _session.isOnline ()) {
            JMenu system = new JMenu ("System");
            system.setMnemonic (KeyEvent.VK_Y);
            system.getAccessibleContext ().setAccessibleDescription ("System Actions");
            JMenuItem addClient = new JMenuItem (new AbstractAction ("Add Client") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    addClient ();
                }
            });
            addClient.getAccessibleContext ().setAccessibleDescription ("Add new Client");
            addClient.setEnabled (true);
            system.add (addClient);
            JMenuItem editClient = new JMenuItem (new AbstractAction ("Edit Clients") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openClient ();
                }
            });
            editClient.getAccessibleContext ().setAccessibleDescription ("Edit an existing client");
            editClient.setEnabled (true);
            system.add (editClient);
            JMenuItem newFacility = new JMenuItem (new AbstractAction ("New Facility") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openFacility (null);
                }
            });
            newFacility.getAccessibleContext ().setAccessibleDescription ("Add a new facility");
            newFacility.setEnabled (true);
            system.add (newFacility);
            mb.add (system);
        }

        // The Admin menu requires an online session with ADMIN and without NERF. User items
        // additionally need a system session or the absence of ADMINNERF. Rate items need ALL
        // access, and payscale rates also need a payroll setup and PAYROLL.
        if ((_session != null) && _io.isOnline () && !_session.hasPerm (Session.Perm.NERF) && _session.hasPerm (Session.Perm.ADMIN)) {
            JMenu admin = new JMenu ("Admin");
            admin.setMnemonic (KeyEvent.VK_M);
            admin.getAccessibleContext ().setAccessibleDescription ("Admin Options");
            mb.add (admin);
            JMenuItem newPatient = new JMenuItem (new AbstractAction ("New Patient") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openPatient (null);
                }
            });
            newPatient.getAccessibleContext ().setAccessibleDescription ("Add a new patient");
            newPatient.setEnabled (true);
            admin.add (newPatient);
            JMenuItem editPatient = new JMenuItem (new AbstractAction ("Edit Patient") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openPatient ();
                }
            });
            editPatient.getAccessibleContext ().setAccessibleDescription ("Edit an existing patient");
            editPatient.setEnabled (true);
            admin.add (editPatient);
            JMenuItem newTherapist = new JMenuItem (new AbstractAction ("New Therapist") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openTherapist (null);
                }
            });
            newTherapist.getAccessibleContext ().setAccessibleDescription ("Add a new therapist");
            newTherapist.setEnabled (true);
            admin.add (newTherapist);
            JMenuItem editTherapist = new JMenuItem (new AbstractAction ("Edit Therapist") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openTherapist ();
                }
            });
            editTherapist.getAccessibleContext ().setAccessibleDescription ("Edit an existing therapist");
            editTherapist.setEnabled (true);
            admin.add (editTherapist);
            if (_session.isSystem () || !_session.hasPerm (Session.Perm.ADMINNERF)) {
                JMenuItem newUser = new JMenuItem (new AbstractAction ("New User") {

                    @Override
                    public void actionPerformed (ActionEvent e)
                    {
                        openUser (null);
                    }
                });
                newUser.getAccessibleContext ().setAccessibleDescription ("Add a new user");
                newUser.setEnabled (true);
                admin.add (newUser);
                JMenuItem editUser = new JMenuItem (new AbstractAction ("Edit User") {

                    @Override
                    public void actionPerformed (ActionEvent e)
                    {
                        openUser ();
                    }
                });
                editUser.getAccessibleContext ().setAccessibleDescription ("Edit an existing user");
                editUser.setEnabled (true);
                admin.add (editUser);
            }
            JMenuItem editFacility = new JMenuItem (new AbstractAction ("Edit Facility") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openFacility ();
                }
            });
            editFacility.getAccessibleContext ().setAccessibleDescription ("Edit an existing facility");
            editFacility.setEnabled (true);
            admin.add (editFacility);
            JMenuItem newSLoc = new JMenuItem (new AbstractAction ("New Service Location") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openServiceLocation (null);
                }
            });
            newSLoc.getAccessibleContext ().setAccessibleDescription ("Add a new service location");
            newSLoc.setEnabled (true);
            admin.add (newSLoc);
            JMenuItem editSLoc = new JMenuItem (new AbstractAction ("Edit Service Location") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    openServiceLocation ();
                }
            });
            editSLoc.getAccessibleContext ().setAccessibleDescription ("Edit Service Location");
            editSLoc.setEnabled (true);
            admin.add (editSLoc);

            JMenuItem editSettings = new JMenuItem (new AbstractAction ("Edit Settings") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    try {
                        ClientSettingDialog.showDialog (MilanApp.this, _session, _io);
                    } catch (Exception ec) {
                        ec.printStackTrace ();
                    }
                }
            });
            editSettings.getAccessibleContext ().setAccessibleDescription ("Edit Client Settings");
            editSettings.setEnabled (true);
            admin.add (editSettings);

            if (_session.getUser ().getAccess () == User.Access.ALL) {
                admin.add (new JSeparator ());
                JMenuItem retail = new JMenuItem (new AbstractAction ("Edit Retail Rates") {

                    @Override
                    public void actionPerformed (ActionEvent e)
                    {
                        openRetailRates ();
                    }
                });
                retail.getAccessibleContext ().setAccessibleDescription ("Edit retail rates");
                retail.setEnabled (true);
                admin.add (retail);
                JMenuItem payor = new JMenuItem (new AbstractAction ("Edit Payor Rates") {

                    @Override
                    public void actionPerformed (ActionEvent e)
                    {
                        openPayorRates ();
                    }
                });
                payor.getAccessibleContext ().setAccessibleDescription ("Edit expected payor rates");
                payor.setEnabled (true);
                admin.add (payor);
                if (Payscale2.hasPayroll (_session) && _session.hasPerm (Session.Perm.PAYROLL) && !_session.hasPerm (Session.Perm.NERF)) {
                    JMenuItem pay = new JMenuItem (new AbstractAction ("Edit Payscale Rates") {

                        @Override
                        public void actionPerformed (ActionEvent e)
                        {
                            openPayscaleRates ();
                        }
                    });
                    pay.getAccessibleContext ().setAccessibleDescription ("Edit rates paid to therapists");
                    pay.setEnabled (true);
                    admin.add (pay);
                }
            }
        }  // end of admin menu section

        // The reports menu comes from the reports panel, which doLogin builds only online, hence
        // the same online check here.
        if ((_session != null) && _io.isOnline () && _session.hasPerm (Session.Perm.REPORT)) mb.add (_reportsPanel.getMenu (this));
        JMenu help = new JMenu ("Help");
        help.setMnemonic (KeyEvent.VK_H);
        help.getAccessibleContext ().setAccessibleDescription ("Help");
        mb.add (help);
        JMenuItem about = new JMenuItem (new AbstractAction ("About") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                MsgDlg.showInfo (MilanApp.this, getAboutHelp (), "About");
            }
        });
        about.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_B, ActionEvent.CTRL_MASK));
        about.getAccessibleContext ().setAccessibleDescription ("Display About");
        help.add (about);
        JMenuItem contact = new JMenuItem (new AbstractAction ("Contact Info") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                MsgDlg.showInfo (MilanApp.this, getContactHelp (), "Contact Info");
            }
        });
        contact.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_U, ActionEvent.CTRL_MASK));
        contact.getAccessibleContext ().setAccessibleDescription ("Display Contact Info");
        help.add (contact);
        JMenuItem email = new JMenuItem (new AbstractAction ("Email Support") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                MsgDlg.sendEmail (MilanApp.this, "Email Support");
            }
        });
        email.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_E, ActionEvent.CTRL_MASK));
        email.getAccessibleContext ().setAccessibleDescription ("Email Us");
        help.add (email);

        JMenuItem upload = new JMenuItem (new AbstractAction ("Upload File") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                // Uploads one user-chosen file. Files over 10,000,000 bytes are refused before the
                // existence and read checks. The stored name keeps only ASCII letters, digits and
                // dots, so "my file (1).pdf" becomes "myfile1.pdf".
                JFileChooser fc = new JFileChooser ();
                fc.setDialogType (JFileChooser.OPEN_DIALOG);
                fc.setDialogTitle ("Upload a file");
                fc.setMultiSelectionEnabled (false);
                fc.setFileSelectionMode (JFileChooser.FILES_ONLY);
                if (fc.showOpenDialog (MilanApp.this) == JFileChooser.APPROVE_OPTION) {
                    File selFile = fc.getSelectedFile ();
                    if (selFile.length () > 10000000L) { //if larger than 10 MB
                        MsgDlg.showInfo (MilanApp.this, "Cannot upload a file over 10 MB in size!");
                        return;
                    }
                    String fname = selFile.getName ();
                    fname = fname.replaceAll ("[^0-9A-Za-z\\.]", "");
                    if (!selFile.exists ()) {
                        MsgDlg.showInfo (MilanApp.this, "Cannot find file!");
                        return;
                    }
                    if (!selFile.canRead ()) {
                        MsgDlg.showInfo (MilanApp.this, "File cannot be read!");
                        return;
                    }
                    try {
                        FileInputStream fis = new FileInputStream (selFile);
                        byte[] data = new byte[(int) selFile.length ()];
                        // The read loop repeats until the array is full or end of file, since one
                        // read call may return fewer bytes than asked. The whole file is held in
                        // memory, which the size limit keeps bounded.
                        int offset = 0;
                        int numRead;
                        int len = data.length;
                        while ((offset < len) && ((numRead = fis.read (data, offset, len - offset)) >= 0)) offset += numRead;
                        fis.close ();
                        UploadTransaction.uploadFile (data, fname, _io.getComm ());
                        MsgDlg.showInfo (MilanApp.this, "File successfully uploaded!");
                        // After a successful upload, a report naming the user, client, original
                        // file name and stored name is sent through MsgDlg.reportBug.
                        String user = _session.getUser ().toString ();
                        String client = _session.getUser ().getClient ().toString ();
                        MsgDlg.reportBug ("User " + user + " from " + client + " has uploaded the file\n " + selFile.getName () + " as /var/tmp/" + fname);
                    } catch (Exception ec) {
                        MsgDlg.showException (MilanApp.this, ec);
                    }
                }
            }; });
        upload.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_F, ActionEvent.CTRL_MASK));
        upload.getAccessibleContext ().setAccessibleDescription ("Upload File");
        // Upload File and Remote Assistance are added only for online sessions. Without a session
        // or offline, the upload item is created but never put in the Help menu.
        if ((_session != null) && _io.isOnline ()) {  // in normal mode, put this item in
            help.add (upload);
            JMenuItem desktop = new JMenuItem (new AbstractAction ("Remote Assistance") {

                @Override
                public void actionPerformed (ActionEvent e)
                {
                    // Browsing is attempted only when the platform Desktop supports BROWSE.
                    // Otherwise the item does nothing, and an IOException is only printed.
                    if (Desktop.isDesktopSupported () && Desktop.getDesktop ().isSupported (Desktop.Action.BROWSE)) {
                        try {
                            Desktop.getDesktop ().browse (URI.create ("http://showmypc.com/mac/java-client.html?ci=CLIENT_ID&pl=2&keepThis=true&TB_iframe=true&height=300&width=600"));
                        } catch (IOException ex) {
                            ex.printStackTrace ();
                        }
                    }
                }; });
            desktop.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_R, ActionEvent.CTRL_MASK));
            desktop.getAccessibleContext ().setAccessibleDescription ("Remote Assistance");
            help.add (desktop);
        }
        JMenuItem helpWebsite = new JMenuItem (new AbstractAction ("Help Website") {

            @Override
            public void actionPerformed (ActionEvent e)
            {
                if (Desktop.isDesktopSupported () && Desktop.getDesktop ().isSupported (Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop ().browse (URI.create ("http://clinic-app.example/support.php"));
                    } catch (IOException ex) {
                        ex.printStackTrace ();
                    }}}; });
        helpWebsite.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_W, ActionEvent.CTRL_MASK));
        helpWebsite.getAccessibleContext ().setAccessibleDescription ("Help Website");
        help.add (helpWebsite);
        _menuBar = mb;
        this.setJMenuBar (_menuBar);
        _menuBar.revalidate ();
    }

    /**
     * Shows the first unread notice, marks it read on the server and reloads the session's
     * notices. If more than one unread notice remains in the reloaded list, the cockpit is focused
     * on its Notices tab, otherwise on its Cockpit tab. Focus errors are ignored, including a null
     * cockpit panel when working offline.
     */
    private void checkForUnreadNotices ()
    {
        /**
         * Check for unread notices
         */
        if (_session.hasUnreadNotice ()) {
            // The notice dialog is shown before the status change, so a failure to mark the notice
            // read still happens after the user has seen it.
            NoticeDialog.show (this, _session, _session.getUnreadNotices ().get (0), false);
            try {
                _session.getUnreadNotices ().get (0).setStatus (_io.getComm (), Notice.Status.READ);
                _session.setNotices (Notice.load (_session, _io.getComm ()));
            } catch (Exception ec) {
                MsgDlg.showError (this, "Unable to mark notice as read!");
            }
            if (_session.getUnreadNotices ().size () > 1) {
                try {
                    _cockpitPanel.setFocus ("Notices");
                } catch (Exception ec) {
                }
            }
        } else {
            try {
                _cockpitPanel.setFocus ("Cockpit");
            } catch (Exception ec) {
            }
        }
    }

    /**
     * Modes the application can be in
     */
    public static enum AppMode
    {
        /**
         * Each mode has a numeric ID and a display text. toString returns the text, for example
         * "Reports".
         */
        COCKPIT(1, "Cockpit"),
        CHART(2, "Chart"),
        REPORTS(3, "Reports");
        private int    _id;
        private String _desc;

        AppMode (int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        /**
         * Get the Id
         *
         * @return The value of getId ()
         */
        public int getId ()
        {
            return _id;
        }

        /**
         * Override toString ()
         */
        @Override
        public String toString ()
        {
            return _desc;
        }
    }

    @Override
    public void windowClosing (WindowEvent e)
    {
        // Closing the window asks for confirmation and then uses code 0, so unsaved chart edits
        // can still stop the exit through saveOrCancel.
        if (JOptionPane.showConfirmDialog (this, "Do you want to EXIT Milan?", "Are you sure? ", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            callExit (0);
        }
    }

    @Override
    public void windowClosed (WindowEvent e) { }

    @Override
    public void windowOpened (WindowEvent e) { }

    @Override
    public void windowIconified (WindowEvent e) { }

    @Override
    public void windowDeiconified (WindowEvent e) { }

    @Override
    public void windowActivated (WindowEvent e) { }

    @Override
    public void windowDeactivated (WindowEvent e) { }

    public static void main (String args[]) throws Exception
    {
        // The usage text lists every MilanMode name joined by " | ". A separator is added only
        // once the text so far is longer than one character.
        String mainTxt = "Usage " + MilanApp.class + " server=servername port=serverport [mode=";
        String modes = "";
        for (MilanMode milanMode : MilanMode.values ()) {
            if(modes.length() > 1) modes += " | ";
            modes += milanMode.getModeName();
        }
        modes = mainTxt + modes + "]";

        // At least two arguments are required. server= and port= must each be present, in any
        // order. mode= is optional, and a later argument with the same prefix replaces an earlier
        // one.
        if ((args.length < 2)) {
            System.out.println (modes);
            System.exit (1);
        }

        String serverArg = null, portArg = null, modeArg = null;

        for (String arg : args) {
            if (arg.startsWith ("server=")) serverArg = arg;
            if (arg.startsWith ("port=")) portArg = arg;
            if (arg.startsWith ("mode=")) modeArg = arg;
        }

        if (serverArg == null) {
            System.out.println (modes);
            System.exit (1);
        }
        if (portArg == null) {
            System.out.println (modes);
            System.exit (1);
        }
        String strMode = null;
        // Only the text after the first "=" is used, so "port=8080" gives 8080. A port that is not
        // a number makes parseInt throw out of main.
        if (modeArg != null) strMode = modeArg.split ("=")[1];

        String server = serverArg.split ("=")[1];
        int port = Integer.parseInt (portArg.split ("=")[1]);

        // Credentials are collected before the frame exists. A third entry equal to "Purge" asks
        // getIO to offer clearing the offline cache. Fewer than two entries, or a cancelled
        // dialog, exits with code 0.
        List logins = MilanLoginDialog.showLogin (null, "Milan Medical");
        if ((logins == null) || (logins.size () < 2)) {
            System.out.println ("User canceled login");
            System.exit (0);
        }

        try {
            // The frame runs on its own after construction, so the local variable is not used
            // again. The offline directory is passed as null, and any Throwable from startup is
            // shown in a dialog with no parent.
            MilanApp milanApp = new MilanApp (server, port, logins.get (0).toString (), logins.get (1).toString (), MilanMode.find (strMode), logins.size () >= 3 ? logins.get (2).toString ().equals ("Purge") : false, null);
        } catch (Throwable t) {
            MsgDlg.showException (null, t, "Error occured: " + t.getMessage ());
        }
    }
}
