package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.MilanApp;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ReportStruct.ReportType;
import dvns.milan.data.Therapist;
import dvns.milan.reports.Report;
import dvns.util.CallBack;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The reports view of the main window. It holds the reports the user may run and shows one at a
 * time; the report's component is a direct child of this panel, which is how a report tells
 * whether it is shown here or in a dialog of its own.
 */
public class ReportsPanel extends JPanel {
    private MilanApp _app;
    private HashMap<ReportType, Report> _reports;
    private JLabel _title;

    public ReportsPanel(MilanApp app) {
        super(new BorderLayout());
        _app = app;
        _reports = new HashMap<ReportType, Report>();
        _title = new JLabel("Choose a report from the Reports menu.", JLabel.CENTER);
        add(_title, BorderLayout.NORTH);
    }

    /** Sets the reports this panel offers, by report type. */
    public void setPanel(HashMap<ReportType, Report> reports) {
        // A menu from getMenu lists the reports held when it was built; setting a new map later
        // does not change it.
        _reports = reports;
    }

    /**
     * The Reports menu: one item for each report held, in the display order of the report types.
     * An item switches the main window to this view and shows the report.
     */
    public JMenu getMenu(final MilanApp app) {
        JMenu menu = new JMenu("Reports");
        menu.setMnemonic(KeyEvent.VK_R);
        menu.getAccessibleContext().setAccessibleDescription("Reports");
        for (final ReportType type : ReportStruct.getRunnable()) {
            // Types with no report held, for this user, get no menu item.
            if (_reports.get(type) == null) continue;
            JMenuItem item = new JMenuItem(new AbstractAction(type.toString()) {
                public void actionPerformed(ActionEvent e) {
                    // This goes through the main window, so the window switches to this view
                    // before the report is shown.
                    app.runReport(type, null);
                }
            });
            menu.add(item);
        }
        return menu;
    }

    /**
     * Shows the report of this type and, when a query is given, runs it there.
     * @throws Exception if the user may not run this report
     */
    public void runReport(ReportType type, Query q) throws Exception {
        Report rpt = _reports.get(type);
        if (rpt == null) throw new Exception("The " + type + " report is not available.");
        // removeAll also drops the title label, so it is added back.
        removeAll();
        _title.setText(type.toString());
        add(_title, BorderLayout.NORTH);
        add(rpt.getComponent(), BorderLayout.CENTER);
        // Children changed on a panel that may already be visible, so layout and paint have to be
        // redone.
        revalidate();
        repaint();
        // The query runs only after the report's component has become a child of this panel.
        if (q != null) rpt.runQuery(q);
    }

    /** Opens the patient's chart in the main window, once unsaved chart edits are settled. */
    public void openChart(Patient patient) {
        if (_app.saveOrCancel()) _app.openChart(patient);
    }

    /** Edits the therapist as the main window does, which then refreshes its Open panel. */
    public void openTherapist(Therapist therapist) {
        _app.openTherapist(therapist);
    }

    /** Edits the facility as the main window does, which then refreshes its Open panel. */
    public void openFacility(Facility fac) {
        _app.openFacility(fac);
    }

    /**
     * Shows a report in a modal dialog of its own; the report's Cancel button closes it.
     */
    public static void doModalRpt(Component parent, String title, Report rpt) {
        Window owner = (parent instanceof Window) ? (Window)parent : SwingUtilities.getWindowAncestor(parent);
        // APPLICATION_MODAL blocks every window of the application, and setVisible below returns
        // only once the dialog is disposed.
        final JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.getContentPane().add(rpt.getComponent(), BorderLayout.CENTER);
        // The report's own Cancel closes the dialog through this callback.
        rpt.setCallBack(new CallBack() {
            public void perform() {
                dlg.dispose();
            }
        });
        MilanApp.forceFit(dlg, true);
        dlg.setVisible(true);
    }
}
