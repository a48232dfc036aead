/*
 * Lists the session's notices in a filtered table and lets the user refresh, view, mark, create,
 * edit or purge them. Filter controls and every list change route through setView, which rebuilds
 * the table model from the session's notice list and then updates button states from the
 * selection. Each change is sent through the IO's comm first, and only after that succeeds is the
 * session list rebuilt so that the affected notice replaces the entry with the same id, or is
 * dropped on purge. New, Edit and Purge buttons are placed only for system or admin sessions.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.Lookup;
import dvns.milan.data.Notice;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.joda.time.DateTime;

public class NoticePanel extends JPanel {
    /**
     * Holds the shared notice list that every action reads from and writes back to.
     */
    private Session _session;
    private MilanIO _io;
    private JTable _items;
    private JButton _view;
    private JButton _delete;
    private JButton _read;
    private JButton _new;
    private JButton _edit;
    private JButton _purge;
    private JButton _refresh;
    private JTextField _subject;
    private JComboBox _viewAll;
    private DateTimeEditor _date;
    private TableObjectModel<Notice> _itemModel;
    private ListSelectionListener _itemListener;

    public NoticePanel(MilanIO io, Session session) {
        _io = io;
        _session = session;

        _viewAll = new JComboBox(Lookup.YesNo.values());
        _date = new DateTimeEditor(true, "Date");
        _subject = new JTextField(20);

        // Defaults to hiding notices whose status is DELETED.
        _viewAll.setSelectedItem(Lookup.YesNo.NO);

        setLayout(new GridBagLayout());

        JPanel viewPanel = new JPanel(new GridBagLayout());

        viewPanel.add(new JLabel("View Deleted"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        viewPanel.add(_viewAll, new GBC(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        viewPanel.add(new JLabel("Date"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        viewPanel.add(_date, new GBC(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        viewPanel.add(new JLabel("Subject"), new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        viewPanel.add(_subject, new GBC(5, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

        add(viewPanel, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

        _itemModel = new TableObjectModel<Notice>(Notice.class, new ArrayList<Notice>());

        _items = _itemModel.createTable();
        // Column 0 is taken as the status column, so its cells get the colour renderer below.
        TableColumn statusColumn = _items.getColumnModel().getColumn(0);
        statusColumn.setCellRenderer(new StatusCellRenderer());

        JPanel itemPanel = new JPanel(new GridBagLayout());
        itemPanel.setBorder(BorderFactory.createTitledBorder("Notices"));

        JScrollPane pane = new JScrollPane(_items);

        itemPanel.add(pane, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, GridBagConstants.NO_INSETS));

        // Keeps the natural width but fixes the scroll pane's preferred height at 300 pixels.
        Dimension dim = pane.getPreferredSize();
        dim.setSize(dim.width, 300);
        pane.setPreferredSize(dim);
        pane.setSize(dim);

        add(itemPanel, new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        _refresh = new JButton(new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent ev) {
                refreshNotice();
            }
        });
        // Uses F because R is already the Mark Read mnemonic.
        _refresh.setMnemonic(KeyEvent.VK_F);
        buttonPanel.add(_refresh);
        _new = new JButton(new AbstractAction("New") {
            public void actionPerformed(ActionEvent ev) {
                newNotice();
            }
        });
        _new.setMnemonic(KeyEvent.VK_N);
        // The button is still created, and its state is updated in updateView, even when it is not
        // placed on the panel.
        if (session.isSystem() || session.hasPerm(Session.Perm.ADMIN))
            buttonPanel.add(_new);

        _view = new JButton(new AbstractAction("View") {
            public void actionPerformed(ActionEvent ev) {
                viewNotice(false);
            }
        });
        _view.setMnemonic(KeyEvent.VK_V);

        buttonPanel.add(_view);

        _read = new JButton(new AbstractAction("Mark Read") {
            public void actionPerformed(ActionEvent ev) {
                setStatus(Notice.Status.READ);
            }
        });
        _read.setMnemonic(KeyEvent.VK_R);

        buttonPanel.add(_read);

        _delete = new JButton(new AbstractAction("Mark Deleted") {
            public void actionPerformed(ActionEvent ev) {
                setStatus(Notice.Status.DELETED);
            }
        });
        _delete.setMnemonic(KeyEvent.VK_D);

        buttonPanel.add(_delete);

        _edit = new JButton(new AbstractAction("Edit") {
            public void actionPerformed(ActionEvent ev) {
                viewNotice(true);
            }
        });
        _edit.setMnemonic(KeyEvent.VK_E);
        if (session.isSystem() || session.hasPerm(Session.Perm.ADMIN))
            buttonPanel.add(_edit);

        _purge = new JButton(new AbstractAction("Purge") {
            public void actionPerformed(ActionEvent ev) {
                purgeNotice();
            }
        });
        _purge.setMnemonic(KeyEvent.VK_P);
        if (session.isSystem() || session.hasPerm(Session.Perm.ADMIN))
            buttonPanel.add(_purge);

        add(buttonPanel, new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        _itemListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateView();
            }
        };

        _items.getSelectionModel().addListSelectionListener(_itemListener);
        _items.setColumnSelectionAllowed(false);
        _items.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev) {
                // A double click or a middle-button click opens the notice read-only.
                if (ev.getClickCount() == 2 || ev.getButton() == MouseEvent.BUTTON2)
                    viewNotice(false);
            }
        });
        _viewAll.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                if (ev.getStateChange() == ItemEvent.SELECTED)
                    setView();
            }
        });
        // The date filter re-runs on every edit of the date text, while the subject filter only
        // re-runs when Enter fires the text field's action.
        _date.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent ev) {
                setView();
            }

            public void removeUpdate(DocumentEvent ev) {
                setView();
            }

            public void changedUpdate(DocumentEvent ev) {
                setView();
            }
        });
        _subject.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                setView();
            }
        });

        // Fills the table once at construction from whatever notices the session already holds.
        setView();
    }

    private void setView() {
        _itemModel.setList(getNotices());
        updateView();
    }

    /**
     * View and Edit need exactly one selected row; Mark Read, Mark Deleted and Purge need at least
     * one.
     */
    private void updateView() {
        int[] selected = _items.getSelectedRows();

        _view.setEnabled(selected.length == 1);
        _edit.setEnabled(selected.length == 1);
        _delete.setEnabled(selected.length > 0);
        _read.setEnabled(selected.length > 0);
        _purge.setEnabled(selected.length > 0);
    }

    /**
     * A notice is kept only if it passes all three filters: deleted notices only when View Deleted
     * is YES, the date within its effective and expiry range, and the subject containing the typed
     * text ignoring case. An empty subject matches every notice.
     */
    private List<Notice> getNotices() {
        DateTime date = null;
        Lookup.YesNo viewDeleted = (Lookup.YesNo) _viewAll.getSelectedItem();
        String subject = _subject.getText().toUpperCase();

        // A date that cannot be parsed is swallowed and leaves date null, which turns the date
        // filter off rather than hiding everything.
        try {
            date = _date.getDateTime();
        } catch (Exception ignore) {
        }

        List<Notice> result = new ArrayList<Notice>(10);
        List<Notice> notices = _session.getNotices();

        for (Notice r : notices) {
            String v = r.getSubject().toUpperCase();
            if ((viewDeleted == Lookup.YesNo.YES || (r.getStatus() != Notice.Status.DELETED)) &&
                    (date == null || DateUtils.between(date, r.getEffective(), r.getExpires())) &&
                    (subject.length() == 0 || v.indexOf(subject) >= 0)) {
                result.add(r);
            }
        }

        // Sorting uses Notice's natural order, so the table order does not depend on the order the
        // session list was rebuilt in.
        if (result.size() > 0)
            Collections.sort(result);

        return result;
    }

    /**
     * Replaces the session's list with a fresh load from the server.
     */
    private void refreshNotice() {
        try {
            _session.setNotices(Notice.load(_session, _io.getComm()));
            setView();
        } catch (Exception e) {
            // setView still runs after the error so the table matches whatever list the session
            // currently holds.
            MsgDlg.showException(this, e);
            setView();
        }
    }

    /**
     * Notices already in the requested status are skipped, so no request is sent for them. A
     * failure on one row is reported and the loop moves on to the next row.
     */
    private void setStatus(Notice.Status status) {
        int[] selected = _items.getSelectedRows();

        for (int row : selected) {
            Notice notice = _itemModel.getList().get(row);

            if (notice != null && notice.getStatus() != status) {
                try {
                    notice.setStatus(_io.getComm(), status);
                    // Rebuilds the session list without the old entry for this id and appends the
                    // updated notice. For example, with ids 1, 2 and 3 and row 2 marked read, the
                    // list becomes 1, 3, 2; getNotices re-sorts it for display.
                    List<Notice> notices = new ArrayList<Notice>(10);

                    for (Notice r : _session.getNotices()) {
                        if (r.getId() != notice.getId())
                            notices.add(r);
                    }
                    notices.add(notice);
                    _session.setNotices(notices);
                } catch (Exception e) {
                    MsgDlg.showException(this, e);
                }
            }
        }
        setView();
    }

    private void purgeNotice() {
        if (JOptionPane.showConfirmDialog(this, "Do you really want to permanently delete the selected notices" +
                " for all users?", "Really Purge Notices?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            int[] rows = _items.getSelectedRows();

            for (int row : rows) {
                Notice notice = _itemModel.getList().get(row);

                // Only notices with a client id above zero can be purged, unless the session is
                // system.
                if (notice != null && (notice.getClient().getId() > 0 || _session.isSystem())) {
                    try {
                        notice.setPurged();
                        notice.send(_io.getComm());
                        // A purged notice is dropped from the session list and not re-added, so it
                        // disappears even when View Deleted is YES.
                        List<Notice> notices = new ArrayList<Notice>(10);

                        for (Notice r : _session.getNotices()) {
                            if (r.getId() != notice.getId())
                                notices.add(r);
                        }
                        _session.setNotices(notices);
                    } catch (Exception e) {
                        MsgDlg.showException(this, e);
                    }
                } else {
                    MsgDlg.showError(this, "Unable to Purge: Milan-generated notice '" + notice.getSubject() + "'.");
                }
            }
        }
        setView();
    }

    private void newNotice() {
        // A null result from the dialog means nothing is sent and the list is left as it is.
        Notice notice = NoticeDialog.show(this, _session, null, true);

        if (notice != null) {
            try {
                notice.send(_io.getComm());
                List<Notice> notices = new ArrayList<Notice>(10);

                for (Notice r : _session.getNotices()) {
                    if (r.getId() != notice.getId())
                        notices.add(r);
                }
                notices.add(notice);
                _session.setNotices(notices);
                setView();
            } catch (Exception e) {
                MsgDlg.showException(this, e);
            }
        }
    }

    /**
     * View opens the selected notice read-only, and Edit first asks for confirmation.
     */
    private void viewNotice(boolean editable) {
        int[] rows = _items.getSelectedRows();

        if (rows.length == 1) {
            Notice notice;
            int result = 0;

            if (editable) {
                result = JOptionPane.showConfirmDialog(this, "Do you really want to update and flag as new the selected notice" +
                        " for all users?", "Really Update Notices?", JOptionPane.YES_NO_OPTION);
            }

            // 0 is JOptionPane.YES_OPTION; in view mode result stays 0, so viewing never prompts.
            if (result == 0) {
                notice = _itemModel.getList().get(rows[0]);

                // Editing has the same client-id-or-system rule as purging; viewing is open to
                // everyone.
                if (!editable || notice.getClient().getId() > 0 || _session.isSystem()) {
                    Notice updated = NoticeDialog.show(this, _session, notice, editable);

                    // In edit mode, a null from the dialog means it was cancelled, so nothing is
                    // sent. Viewing always continues so that an unread notice can be marked read.
                    if (updated != null || editable == false) {
                        try {
                            if (updated != null && editable)
                                updated.send(_io.getComm());
                            else if (!editable && notice.getStatus() == Notice.Status.UNREAD) {
                                notice.setStatus(_io.getComm(), Notice.Status.READ);
                                updated = notice;
                            }

                            if (updated != null) {
                                List<Notice> notices = new ArrayList<Notice>(10);

                                for (Notice r : _session.getNotices()) {
                                    if (r.getId() != updated.getId())
                                        notices.add(r);
                                }
                                notices.add(updated);
                                _session.setNotices(notices);
                                setView();
                            }
                        } catch (Exception e) {
                            MsgDlg.showException(this, e);
                        }
                    }
                }
            }
        } else
            MsgDlg.showWarning(this, "A single selection is required.");
    }

    /**
     * DefaultTableCellRenderer hands back the same component for every cell, so each branch sets
     * both colours; otherwise one row's colours would carry over to the next row painted.
     * Selection colours take priority, then grey for DELETED, pink for UNREAD and white for the
     * rest.
     */
    public class StatusCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Notice.Status status = (Notice.Status) value;

            if (isSelected) {
                result.setBackground(table.getSelectionBackground());
                result.setForeground(table.getSelectionForeground());
            } else if (status == Notice.Status.DELETED) {
                result.setBackground(new Color(204, 204, 204));
                result.setForeground(Color.BLACK);
            } else if (status == Notice.Status.UNREAD) {
                result.setBackground(Color.PINK);
                result.setForeground(Color.BLACK);
            } else {
                result.setBackground(Color.WHITE);
                result.setForeground(Color.BLACK);
            }
            return result;
        }
    }
}
