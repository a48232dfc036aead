/*
 * Lets the user narrow a list of LinkItem values by typing and then pick one. The constructor
 * copies the items once, leaving out those not in effect on the given date when activeOnly is set.
 * On each edit of the search field, filter rebuilds the visible list from that copy. OK, Enter
 * (through the default button) or a double click calls choose, which records the highlighted item
 * and closes the dialog. Cancel closes it with nothing recorded. show returns after the dialog
 * closes, and haveSelected and getSelected then give the outcome.
 */
package dvns.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.joda.time.LocalDate;

import dvns.data.LinkItem;

/**
 * Lets the user pick one item from a list by typing part of its text. The list shows, in the
 * order given, the items whose text contains the search text, ignoring case.
 */
public class SearchDialog extends JDialog {
    private final List<LinkItem> _items = new ArrayList<LinkItem>();
    private final JTextField _search;
    private final DefaultListModel<LinkItem> _matches = new DefaultListModel<LinkItem>();
    private final JList<LinkItem> _list = new JList<LinkItem>(_matches);
    /**
     * Stays null unless choose found a highlighted item, so after Cancel or closing the window
     * haveSelected is false.
     */
    private LinkItem _selected;

    /**
     * With activeOnly set, only items in effect on date (effective on or before it, expiring on
     * or after it) are offered.
     */
    private SearchDialog(Window owner, List<? extends LinkItem> items, String search,
            LocalDate date, boolean activeOnly) {
        super(owner, "Search", Dialog.ModalityType.APPLICATION_MODAL);
        // Both bounds are inclusive: an item that takes effect and expires on date itself is kept.
        // A null bound is treated as open.
        for (LinkItem item : items) {
            if (!activeOnly || ((item.getEffective() == null || !item.getEffective().isAfter(date))
                    && (item.getExpires() == null || !item.getExpires().isBefore(date)))) {
                _items.add(item);
            }
        }
        // A null search starts empty, and empty text matches every item.
        _search = new JTextField(search == null ? "" : search, 30);
        // Every change to the text, including each keystroke, rebuilds the matches.
        _search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                filter();
            }

            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            public void changedUpdate(DocumentEvent e) {
                filter();
            }
        });
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setVisibleRowCount(15);
        _list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    choose();
                }
            }
        });
        JButton ok = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                choose();
            }
        });
        JButton cancel = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        getRootPane().setDefaultButton(ok);
        getContentPane().add(_search, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(_list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Builds the first list, so the initial search text already applies when the dialog opens.
        filter();
    }

    /**
     * Shows the dialog and returns it once the user has chosen or cancelled.
     */
    public static SearchDialog show(Component parent, List<? extends LinkItem> items,
            String search, LocalDate date, boolean activeOnly) {
        Window owner = (parent == null || parent instanceof Window) ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        SearchDialog dlg = new SearchDialog(owner, items, search, date, activeOnly);
        dlg.pack();
        UIUtils.setLocationRelativeTo(owner, dlg);
        dlg.setVisible(true);
        return dlg;
    }

    public boolean haveSelected() {
        return _selected != null;
    }

    public LinkItem getSelected() {
        return _selected;
    }

    private void filter() {
        // Both sides are lowercased, so matching ignores case. The search is trimmed, so "  ab "
        // matches the same items as "ab".
        String text = _search.getText().trim().toLowerCase();
        _matches.clear();
        for (LinkItem item : _items) {
            if (item.toString().toLowerCase().contains(text)) {
                _matches.addElement(item);
            }
        }
        // Highlights the first match so that OK or Enter picks it without a click. When nothing
        // matches, nothing is highlighted and choose leaves the dialog open.
        if (!_matches.isEmpty()) {
            _list.setSelectedIndex(0);
        }
    }

    private void choose() {
        // With nothing highlighted, the dialog stays open and _selected remains null.
        _selected = _list.getSelectedValue();
        if (_selected != null) {
            dispose();
        }
    }
}
