/*
 * An abstract Swing panel shared by letter searches: it lays out the patient and date filters, a
 * button row and a results table, and leaves reading and restoring the filters, viewing a letter
 * and opening a chart to subclasses. search calls the subclass's readScreen, runs the query
 * through MilanIO under a wait cursor, and loads getResult1 into the table, enabling View, Open
 * Chart and Print only when rows came back. clear empties the filters, table and count and swaps
 * in a placeholder query, and defaults simply clears unless overridden. print reuses the last
 * query to export or print the rows already shown.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Base panel of the letter reports (termination, collaboration, DMH notices): patient and a date
 * range on row 0, then offset + 1 rows for the subclass's filters, the buttons and the results,
 * whose column 0 holds the patient id and column 1 the letter's id.
 */
public abstract class LOTLOCReport extends JPanel implements Report {
    protected Session _session;
    /**
     * The last query read from the screen; clear replaces it with Query.getBogus(), and print
     * exports or prints through it.
     */
    protected Query _query;
    protected MilanIO _milanIO;
    protected ReportsPanel _reditor;
    /**
     * Null until setCallBack; Cancel stays hidden until then, because its action calls perform on
     * it.
     */
    protected CallBack _dispose;

    protected TableListModel _tableModel;
    protected JTable _table;

    protected LinkBox _patient;
    protected DateTimeEditor _startDate;
    protected DateTimeEditor _endDate;

    protected JButton _search;
    protected JButton _defaults;
    protected JButton _clear;
    protected JButton _print;
    protected JButton _cancel;
    protected JButton _view;
    protected JButton _open;
    protected JLabel _totalRows;

    /**
     * Throws when the filters cannot form a query; search then shows the exception's message and
     * keeps the old results.
     */
    protected abstract Query readScreen() throws Exception;

    public abstract boolean runQuery(Query q);

    /** Opens the chart of the selected row's patient. */
    public abstract void open();

    /** Shows the selected row's letter. */
    public abstract void view();

    public LOTLOCReport(ReportsPanel reditor, Session session, MilanIO milanIO, Query.QueryType qt, int offset) {
        _reditor = reditor;
        _session = session;
        _milanIO = milanIO;
        _totalRows = new JLabel("Results: 0");

        List<Object> patients = new ArrayList<Object>();
        patients.add(Patient.getBogus());
        patients.addAll(session.getPatients());
        Collections.sort(patients, new OrderByToStringIgnoreCase());
        _patient = new LinkBox(patients, true);
        _startDate = new DateTimeEditor(false, "Start");
        _endDate = new DateTimeEditor(false, "End");

        // Columns come from the query type's first result struct, and search fills them with
        // getResult1 rows, so both must describe the same columns.
        _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);
        _table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // Calls view whatever the selection is, while the View button stays disabled until
                // a search finds rows.
                if (me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2) view();
            }
        });

        _search = new JButton(new AbstractAction("Search") {
            public void actionPerformed(ActionEvent ae) {
                search();
            }
        });
        _defaults = new JButton(new AbstractAction("Defaults") {
            public void actionPerformed(ActionEvent ae) {
                defaults();
            }
        });
        _clear = new JButton(new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent ae) {
                clear();
            }
        });
        _print = new JButton(new AbstractAction("Print/Export") {
            public void actionPerformed(ActionEvent ae) {
                print();
            }
        });
        _cancel = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent ae) {
                _dispose.perform();
            }
        });
        _view = new JButton(new AbstractAction("View") {
            public void actionPerformed(ActionEvent ae) {
                view();
            }
        });
        _open = new JButton(new AbstractAction("Open Chart") {
            public void actionPerformed(ActionEvent ae) {
                open();
            }
        });
        _search.setMnemonic(KeyEvent.VK_S);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _clear.setMnemonic(KeyEvent.VK_C);
        _print.setMnemonic(KeyEvent.VK_P);
        // Cancel takes N since C is the Clear button's mnemonic.
        _cancel.setMnemonic(KeyEvent.VK_N);
        _view.setMnemonic(KeyEvent.VK_V);
        _open.setMnemonic(KeyEvent.VK_O);
        _cancel.setVisible(false);

        setLayout(new GridBagLayout());
        add(new JLabel("Patient"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_patient, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
        add(new JLabel("Start"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_startDate, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
        add(new JLabel("End"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_endDate, new GBC(5, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
        // Row 0 holds the shared filters and rows 1 to offset + 1 are left to the subclass; with
        // offset 1, for example, the buttons go on row 3 and the results on row 4.
        int irow = 1 + 1 + offset;

        JPanel pane = new JPanel(new GridBagLayout());
        pane.add(_search, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        pane.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        pane.add(_clear, new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        pane.add(_totalRows, new GBC(3, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));
        pane.add(_print, new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        pane.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        add(pane, new GBC(0, irow++, 6, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));

        JPanel rPanel = new JPanel(new GridBagLayout());
        rPanel.setBorder(BorderFactory.createTitledBorder("Results"));
        rPanel.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
        pane = new JPanel(new GridBagLayout());
        pane.add(_view, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        // Open Chart is shown only with the chart view permission; search still enables or
        // disables it either way.
        if (_session.hasPerm(Session.Perm.CHARTVIEW)) pane.add(_open, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        rPanel.add(pane, new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        add(rPanel, new GBC(0, irow++, 6, 1, 1, 1, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));
    }

    public JComponent getComponent() {
        return this;
    }

    public void setCallBack(CallBack dispose) {
        _dispose = dispose;
        _cancel.setVisible(true);
    }

    protected void clear() {
        // A placeholder query, so _query is not null after a clear.
        _query = Query.getBogus();
        _patient.setSelectedIndex(0);
        _startDate.setDateTime(null);
        _endDate.setDateTime(null);
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList<List<Object>>());
        // With no rows, the row-dependent buttons are disabled until the next search finds some.
        _view.setEnabled(false);
        _open.setEnabled(false);
        _print.setEnabled(false);
    }

    protected void defaults() {
        clear();
    }

    /**
     * Runs the query read from the screen and shows its rows. Returns true when rows were found.
     */
    public boolean search() {
        List<List<Object>> list = new ArrayList<List<Object>>();
        // The outer catch covers a failed run or result read: the error is shown, and the empty
        // list below clears the table and disables the buttons.
        try {
            // A readScreen failure returns false here, before the table is touched, so the
            // previous results and buttons stay as they were.
            try {
                _query = readScreen();
            } catch (Exception e) {
                MsgDlg.showError(this, e.getMessage());
                return false;
            }
            // The default cursor is restored in finally, even when the run throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                _milanIO.runQuery(_query, false);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
            list = _query.getResult1();
        } catch (Exception e) {
            MsgDlg.showException(this, e);
        }
        // For example, a query that returns no rows shows Results: 0, disables View, Open Chart
        // and Print, and returns false.
        _totalRows.setText("Results: " + list.size());
        _tableModel.setValues(list);
        boolean found = list.size() > 0;
        _view.setEnabled(found);
        _open.setEnabled(found);
        _print.setEnabled(found);
        return found;
    }

    protected void print() {
        String[] options = {"Export", "Report", "Cancel"};
        // Export is choice 0 and Report choice 1, the default; Cancel or closing the dialog
        // returns 2 or -1 and does nothing.
        int choice = JOptionPane.showOptionDialog(this,
                "Export saves the report to a CSV file, Report prints the report.",
                "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);
        if (choice == 0) {
            // Both actions use the table model's current values, not a fresh run of the query.
            _query.saveMe(_tableModel.getValues());
        } else if (choice == 1) {
            try {
                _query.print(_tableModel.getValues());
            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }
        }
    }
}
