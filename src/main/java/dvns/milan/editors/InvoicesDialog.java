/*
 * Modal dialog over the cash-invoice list. The constructor builds the filter row, the table and
 * the action buttons, then runs a first search. search rebuilds _query from the current filters,
 * runs it, and replaces the table rows and the result count. Post Invoices and Post Payment each
 * send one server transaction and then search again, so the table reflects what the server now
 * holds. Print/Export works from the current _query and the rows shown in the table.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.MilanApp;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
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
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.LocalDate;

/**
 * Lists the invoices of cash-paying patients, posts new invoices and takes payments on them.
 * The list is the "CashInvoice" query: client id in int param 3, facility id in int param 4
 * (0 for any), 1 in int param 5 for unpaid invoices only, and the invoice dates from date param 1
 * through date param 2.
 */
public class InvoicesDialog extends JDialog
{
    private MilanIO _io;
    private Session _session;
    /**
     * Replaced each time search builds a query. print uses whatever query is current.
     */
    private Query _query = Query.getBogus();
    private TableListModel _model;
    private JTable _table;
    private JComboBox _facility;
    /**
     * Set to YES in the constructor, so the list opens showing unpaid invoices only.
     */
    private JComboBox _unpaid = new JComboBox(Lookup.YesNo.values());
    private DateTimeEditor _start = new DateTimeEditor(true, "Start");
    /**
     * Stop defaults to today; the constructor sets Start to one month earlier.
     */
    private DateTimeEditor _stop = new DateTimeEditor(new LocalDate(), true, "Stop");
    private JLabel _totalRows = new JLabel("Results: 0");

    /**
     * A failure while building the dialog is shown as a message, and no dialog appears.
     */
    public static void show(Component parent, MilanIO io, Session session)
    {
        try {
            InvoicesDialog d = new InvoicesDialog(parent, io, session);
            MilanApp.forceFit(d, false);
            d.setVisible(true);
        } catch (Exception e) {
            MsgDlg.showException(parent, e);
        }
    }

    private InvoicesDialog(Component parent, MilanIO io, Session session) throws Exception
    {
        // A null owner or a Window is used as is; any other component gives its enclosing window.
        // APPLICATION_MODAL makes setVisible block until the dialog closes.
        super(parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent),
              "Patient Invoices", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        _io = io;
        _session = session;

        // A copy is sorted, so the session's own list order is untouched. The bogus facility goes
        // ahead of the sorted entries and is therefore selected when the dialog opens.
        List<Facility> facilities = new ArrayList<Facility>(session.getUserFacilities());
        Collections.sort(facilities);
        facilities.add(0, Facility.getBogus());
        _facility = new JComboBox(facilities.toArray());
        _unpaid.setSelectedItem(Lookup.YesNo.YES);
        _start.setLocalDate(new LocalDate().minusMonths(1));

        // Columns come from the CashInvoice query type's first result struct, the same type search
        // runs, so the row lists line up with the columns.
        _table = new JTable(_model = new TableListModel(new Query.QueryType(new ReportStruct(), "CashInvoice").getR1Struct()));
        _model.setTable(_table);
        _model.addMouseListenerToHeaderInTable(_table);

        JPanel p0 = new JPanel(new GridBagLayout());
        p0.add(new JLabel("Facility"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(_facility, new GBC(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        p0.add(new JLabel("Unpaid Only"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(_unpaid, new GBC(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(new JLabel("Start"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(_start, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(new JLabel("Stop"), new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(_stop, new GBC(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(new JButton(new AbstractAction("Search") {
            public void actionPerformed(ActionEvent e)
            {
                search();
            }
        }), new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p0.add(_totalRows, new GBC(5, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));

        JPanel p1 = new JPanel();
        p1.add(new JButton(new AbstractAction("Post Invoices") {
            public void actionPerformed(ActionEvent e)
            {
                postInvoices();
            }
        }));
        p1.add(new JButton(new AbstractAction("Post Payment") {
            public void actionPerformed(ActionEvent e)
            {
                postPayment();
            }
        }));
        p1.add(new JButton(new AbstractAction("Print/Export") {
            public void actionPerformed(ActionEvent e)
            {
                print();
            }
        }));
        p1.add(new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        }));

        getContentPane().setLayout(new GridBagLayout());
        add(p0, new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        add(new JScrollPane(_table), new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(p1, new GBC(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
        // Runs in the constructor so the dialog opens filled with the default filters: last month
        // through today, unpaid only.
        search();
    }

    private void search()
    {
        // Starts empty, so on any failure the table is cleared and the count shows 0.
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try {
            // YES becomes 1 in int param 5 (unpaid only); NO becomes 0.
            int unpaid = (_unpaid.getSelectedItem() == Lookup.YesNo.YES) ? 1 : 0;
            // The client id, facility id and unpaid flag fill int params 3 to 5, and start and
            // stop fill date params 1 and 2. The other params are zeros, nulls and empty strings.
            // _query is assigned before the run, so a run that fails still leaves it as the print
            // target.
            _query = new Query(new Query.QueryType(new ReportStruct(), "CashInvoice"), 0, 0,
                               _session.getUser().getClient().getId(), ((Facility) _facility.getSelectedItem()).getId(),
                               unpaid, 0, 0, 0, _start.getDateTime(), _stop.getDateTime(), null, null, "", "", "", "", "",
                               _session.getTimeZones());
            // The cursor reset below sits outside the try, so it runs after errors too.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _io.runQuery(_query, false);
            rows = _query.getResult1();
        } catch (Exception e) {
            MsgDlg.showError(this, e.getMessage());
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        _model.setValues(rows);
        _totalRows.setText("Results: " + rows.size());
    }

    /**
     * Milan_PostInvoices, version 1: the facility id (0 for all) and the stop date; the server
     * invoices the cash services not yet invoiced through that date and answers their number in
     * the detail code.
     */
    private void postInvoices()
    {
        try {
            // A blank Stop is rejected before any confirmation or request.
            LocalDate stop = _stop.getDate();
            if (stop == null) throw new Exception("Stop may not be blank");
            // Any answer but Yes, including closing the box, returns without sending.
            if (JOptionPane.showConfirmDialog(this, "Post invoices for services through " +
                                              DateUtils.JODA_LOCALDATE.print(stop) + "?", "Confirm Post Invoices",
                                              JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            HTTPComm comm = _io.getComm();
            Transaction.log("Milan_PostInvoices", 1, "Send");
            DataOutput out = comm.getOutput("Milan_PostInvoices", 1);
            // The request body is the selected facility's id, then the stop date as an SQL date
            // string.
            out.writeInt(((Facility) _facility.getSelectedItem()).getId());
            out.writeUTF(DateUtils.formatSQLDate(stop));
            // Only the return header is read; its detail code is the number of invoices posted.
            int count = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
            MsgDlg.showInfo(this, count + " invoice(s) posted.", "Invoices Posted");
            // Refreshes so newly posted invoices appear under the current filters.
            search();
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    /**
     * Milan_PostCashPayment, version 1: the invoice id (column Id), the patient id (column PID),
     * the invoice type lookup id, the amount and today's date.
     */
    private void postPayment()
    {
        int[] r = _table.getSelectedRows();
        // Exactly one row must be selected. No selection and a multiple selection are both
        // refused.
        if (r.length != 1) {
            MsgDlg.showError(this, "Single selection required.", "Error");
            return;
        }
        // Column 0 is sent as the invoice id and column 1 as the patient id; columns 0 and 3 label
        // the prompt.
        List<Object> row = _model.getValues().get(r[0]);
        JTextField amount = new JTextField(10);
        JComboBox type = new JComboBox(_session.getInvoices().toArray());
        JPanel p = new JPanel(new GridBagLayout());
        p.add(new JLabel("Amount"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p.add(amount, new GBC(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        p.add(new JLabel("Type"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p.add(type, new GBC(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        // A null result from the prompt ends here, and nothing is sent.
        if (JComponentDialog.show("Post Payment", "Payment on invoice " + row.get(0) + " of " + row.get(3) + ":", p) == null) return;
        try {
            float value;
            try {
                // The text is trimmed before parsing, so " 25.50 " gives 25.5. Empty or
                // non-numeric text becomes the message below.
                value = Float.parseFloat(amount.getText().trim());
            } catch (NumberFormatException e) {
                throw new Exception("Amount must be a number!");
            }
            Lookup lookup = (Lookup) type.getSelectedItem();
            HTTPComm comm = _io.getComm();
            Transaction.log("Milan_PostCashPayment", 1, "Send");
            DataOutput out = comm.getOutput("Milan_PostCashPayment", 1);
            // Casts require the Id and PID cells to hold Integer values.
            out.writeInt(((Integer) row.get(0)).intValue());
            out.writeInt(((Integer) row.get(1)).intValue());
            // With no invoice type selected, 0 is sent as the lookup id.
            out.writeInt(lookup == null ? 0 : lookup.getId());
            out.writeFloat(value);
            // The payment date is today on the client's clock.
            out.writeUTF(DateUtils.formatSQLDate(new LocalDate()));
            // Only the header is checked; on success the table is refreshed to show the new
            // balance state.
            Transaction.processReturnHeader(comm.getInput(), 1);
            search();
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }

    private void print()
    {
        String[] selections = {"Export", "Report", "Cancel"};
        // The return value is the index into selections: 0 Export, 1 Report, 2 Cancel. Closing the
        // box returns -1, and so does nothing.
        int v = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file, Report prints the report.",
                                             "Print/Export Options", JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE, null, selections, "Report");
        try {
            // Both paths use the rows currently shown, not a fresh run of the query.
            if (v == 0) _query.saveMe(_model.getValues());
            else if (v == 1) _query.print(_model.getValues());
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
    }
}
