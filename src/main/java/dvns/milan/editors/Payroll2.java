package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.MilanApp;
import dvns.milan.data.Payscale2;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.joda.time.LocalDate;

/**
 * Posts the payroll of a pay scale through a date. The payroll not yet posted is listed with the
 * "Payroll" query (pay scale id in int param 2, client id in int param 3, 1 in int param 5 for
 * payroll not yet posted, the through date in date param 1); posting it sends
 * Milan_PostPayroll2, and the posted payroll is then printed.
 */
public class Payroll2
{
    private MilanIO _io;
    private Session _session;
    private Query _query;
    private TableListModel _model;
    private JLabel _totals = new JLabel(" ");
    private Payscale2 _shownPayscale;
    private LocalDate _shownThrough;

    public Payroll2(MilanIO io, Session session)
    {
        _io = io;
        _session = session;
        // Holds Query.getBogus() until the first Show builds the real Payroll query.
        _query = Query.getBogus();
    }

    /**
     * Shows the new payroll for the chosen pay scale and date, and posts and prints it on request.
     */
    public void printNew(Component parent, String title)
    {
        final JDialog d = UIUtils.createDialog(parent, title, true);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        final JComboBox payscale = new JComboBox(_session.getPayscale2s(new LocalDate()).toArray());
        final DateTimeEditor through = new DateTimeEditor(new LocalDate(), true, "Through");
        JTable table;
        try {
            // The table's columns come from the Payroll query's first result structure. If that
            // fails, the dialog is never shown.
            table = new JTable(_model = new TableListModel(new Query.QueryType(new ReportStruct(), "Payroll").getR1Struct()));
        } catch (Exception e) {
            MsgDlg.showException(parent, e);
            return;
        }
        _model.setTable(table);
        _model.addMouseListenerToHeaderInTable(table);

        final JButton post = new JButton(new AbstractAction("Post") {
            public void actionPerformed(ActionEvent e)
            {
                // Posts the pay scale and date of the last successful Show, not whatever is picked
                // now. The dialog closes only when posting succeeds.
                if (post(d, _shownPayscale, _shownThrough)) d.dispose();
            }
        });
        // Post stays disabled until a Show lists at least one row.
        post.setEnabled(false);
        JButton show = new JButton(new AbstractAction("Show") {
            public void actionPerformed(ActionEvent e)
            {
                // Every Show decides anew, so a Show that finds nothing or fails disables Post
                // again.
                post.setEnabled(load(d, (Payscale2) payscale.getSelectedItem(), through));
            }
        });
        JButton cancel = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e)
            {
                d.dispose();
            }
        });

        JPanel p0 = new JPanel(new GridBagLayout());
        p0.add(new JLabel("Payscale"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(payscale, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        p0.add(new JLabel("Through"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(through, new GBC(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(show, new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(_totals, new GBC(5, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));

        JPanel p1 = new JPanel();
        p1.add(post);
        p1.add(cancel);

        d.getContentPane().setLayout(new GridBagLayout());
        d.add(p0, new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        d.add(new JScrollPane(table), new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        d.add(p1, new GBC(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

        MilanApp.forceFit(d, false);
        d.setVisible(true);
    }

    /**
     * Lists the payroll not yet posted; true when there is some to post.
     */
    private boolean load(Component parent, Payscale2 payscale, DateTimeEditor through)
    {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try {
            if (payscale == null) throw new Exception("Payscale may not be blank");
            if (through.getDate() == null) throw new Exception("Through may not be blank");
            // Positions follow the class comment. Payscale is int param 2, client is int param 3,
            // the 1 in int param 5 selects payroll not yet posted, and the through date is date
            // param 1.
            _query = new Query(new Query.QueryType(new ReportStruct(), "Payroll"), 0, payscale.getId(),
                               _session.getUser().getClient().getId(), 0, 1, 0, 0, 0, through.getDateTime(), null, null,
                               null, "", "", "", "", "", _session.getTimeZones());
            // The cursor is reset after the try, so it returns to normal on errors too.
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _io.runQuery(_query, false);
            rows = _query.getResult1();
            // Saved only after the query ran, so Post always sends the parameters that produced
            // the listed rows.
            _shownPayscale = payscale;
            _shownThrough = through.getDate();
            List<List<Object>> total = _query.getResult2();
            // The footer holds the days, items and amount of the whole payroll.
            _totals.setText(total.size() > 0 ? "Days: " + total.get(0).get(0) + "  Items: " + total.get(0).get(1) +
                            "  Amount: " + String.format("%.2f", total.get(0).get(2)) : " ");
        } catch (Exception e) {
            MsgDlg.showError(parent, e.getMessage());
        }
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        _model.setValues(rows);
        // Also shown after an error, since the row list then stays empty.
        if (rows.size() == 0) MsgDlg.showInfo(parent, "There is no new payroll to post.");
        return rows.size() > 0;
    }

    /**
     * Milan_PostPayroll2, version 1: the pay scale id, the through date, then the id of each
     * therapist listed (column IntThera) and a zero id to end; the answer's detail code is the
     * number of payrolls posted. The listed payroll is then printed.
     */
    private boolean post(Component parent, Payscale2 payscale, LocalDate through)
    {
        // Declining returns false and leaves the dialog open.
        if (JOptionPane.showConfirmDialog(parent, "Post the payroll of " + payscale + " through " +
                                          DateUtils.JODA_LOCALDATE.print(through) + "?", "Confirm Post Payroll",
                                          JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return false;
        try {
            HTTPComm comm = _io.getComm();
            Transaction.log("Milan_PostPayroll2", 1, "Send");
            DataOutput out = comm.getOutput("Milan_PostPayroll2", 1);
            out.writeInt(payscale.getId());
            out.writeUTF(DateUtils.formatSQLDate(through));
            for (List<Object> row : _model.getValues())
                out.writeInt(((Integer) row.get(0)).intValue());
            // A zero id ends the list of therapists.
            out.writeInt(0);
            // The detail code of the reply header is the number of payrolls posted.
            int posted = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
            MsgDlg.showInfo(parent, posted + " payroll(s) posted.", "Payroll Posted");
            // Prints the rows listed on screen, once posting has succeeded.
            _query.print(_model.getValues());
            return true;
        } catch (Exception e) {
            MsgDlg.showException(parent, e);
            return false;
        }
    }
}
