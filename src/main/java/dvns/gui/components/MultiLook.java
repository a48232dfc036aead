/*
 * Builds a panel where a combo box offers the choices not yet selected and Add moves the chosen
 * one into an ordered list, which Remove, Up and Down then edit. _selected holds the order shown
 * by _list. After each Add, Remove or reload, refreshChoices rebuilds the combo box from
 * _choiceList and leaves out every choice whose id is already selected. Removed items collect in
 * _deletes, at most one per id, and an item added again is dropped from it. Callers can therefore
 * read both the final order and what was taken out.
 */
package dvns.gui.components;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import dvns.data.LinkItem;

/**
 * Picks an ordered selection of items from a list of choices. Items are matched by id; an item
 * removed from the selection is kept among the deletes until it is added again.
 */
public class MultiLook extends JPanel {
    /**
     * Backed directly by _selected, so moves and removals in the model show at once.
     */
    public final JList<LinkItem> _list;
    private final JButton _addItem;
    private final JButton _delItem;
    public final JButton _upItem;
    public final JButton _dwnItem;

    /**
     * Filled once in the constructor and not changed afterwards; the combo box is rebuilt from it.
     */
    private final List<LinkItem> _choiceList = new ArrayList<LinkItem>();
    private final JComboBox<LinkItem> _choices = new JComboBox<LinkItem>();
    private final DefaultListModel<LinkItem> _selected = new DefaultListModel<LinkItem>();
    /**
     * Items removed from the selection, at most one per id. getDeletes returns this list itself,
     * not a copy.
     */
    private final List<LinkItem> _deletes = new ArrayList<LinkItem>();

    /**
     * @param title - border title, none when null
     * @param visibleRows - rows of the selection shown, 8 when 0
     */
    public MultiLook(String title, int visibleRows, List<? extends LinkItem> choices) {
        super(new BorderLayout(4, 4));
        if (title != null) {
            setBorder(new TitledBorder(title));
        }
        // Copied into the panel's own list, so later changes to the caller's list do not change
        // what is offered.
        _choiceList.addAll(choices);
        _list = new JList<LinkItem>(_selected);
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setVisibleRowCount(visibleRows > 0 ? visibleRows : 8);
        _addItem = new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                // The combo box holds only unselected choices, and refreshChoices takes the added
                // item out of it, so the same choice cannot be added twice from there.
                LinkItem item = (LinkItem) _choices.getSelectedItem();
                if (item != null) {
                    _selected.addElement(item);
                    dropById(_deletes, item);
                    refreshChoices();
                    _list.setSelectedValue(item, true);
                }
            }
        });
        _delItem = new JButton(new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                LinkItem item = _list.getSelectedValue();
                if (item != null) {
                    // removeElement matches by equals, while the deletes check and refreshChoices
                    // match by id.
                    _selected.removeElement(item);
                    if (indexOf(_deletes, item) < 0) {
                        _deletes.add(item);
                    }
                    // Puts the removed item back in the combo box if it is one of the choices.
                    refreshChoices();
                }
            }
        });
        _upItem = new JButton(new AbstractAction("Up") {
            public void actionPerformed(ActionEvent e) {
                move(-1);
            }
        });
        _dwnItem = new JButton(new AbstractAction("Down") {
            public void actionPerformed(ActionEvent e) {
                move(1);
            }
        });
        JPanel top = new JPanel(new BorderLayout(4, 4));
        top.add(_choices, BorderLayout.CENTER);
        top.add(_addItem, BorderLayout.EAST);
        JPanel side = new JPanel(new GridLayout(0, 1, 2, 2));
        side.add(_delItem);
        side.add(_upItem);
        side.add(_dwnItem);
        JPanel sideTop = new JPanel(new BorderLayout());
        sideTop.add(side, BorderLayout.NORTH);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(_list), BorderLayout.CENTER);
        add(sideTop, BorderLayout.EAST);
        refreshChoices();
    }

    /**
     * Replaces the selection; the deletes are kept.
     */
    public void setSelected(List<? extends LinkItem> items) {
        _selected.clear();
        for (LinkItem item : items) {
            _selected.addElement(item);
        }
        // Selected items drop out of the combo box. Items that are not among the choices stay in
        // the selection but are never offered.
        refreshChoices();
    }

    public List<LinkItem> getSelected() {
        // Builds a new list, so changing the result does not change the panel.
        List<LinkItem> items = new ArrayList<LinkItem>(_selected.size());
        for (int i = 0; i < _selected.size(); i++) {
            items.add(_selected.get(i));
        }
        return items;
    }

    public List<LinkItem> getDeletes() {
        return _deletes;
    }

    /**
     * The item highlighted in the selection, or null.
     */
    public LinkItem getSelectedItem() {
        return _list.getSelectedValue();
    }

    private void move(int step) {
        int i = _list.getSelectedIndex();
        int j = i + step;
        // Does nothing when no item is highlighted or the move would pass either end. For example,
        // Up at index 0 gives j = -1.
        if (i < 0 || j < 0 || j >= _selected.size()) {
            return;
        }
        // Example: with A, B, C and B highlighted, Down removes B at index 1 and inserts it at 2,
        // giving A, C, B with B still highlighted.
        LinkItem item = _selected.remove(i);
        _selected.add(j, item);
        _list.setSelectedIndex(j);
    }

    /**
     * Offers the choices that are not selected.
     */
    private void refreshChoices() {
        _choices.removeAllItems();
        List<LinkItem> selected = getSelected();
        for (LinkItem item : _choiceList) {
            if (indexOf(selected, item) < 0) {
                _choices.addItem(item);
            }
        }
    }

    private static int indexOf(List<LinkItem> items, LinkItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are compared by getId under ==, not by equals; -1 means no match.
            if (items.get(i).getId() == item.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes only the first item with the same id, which is the only one, since _deletes holds at
     * most one per id.
     */
    private static void dropById(List<LinkItem> items, LinkItem item) {
        int i = indexOf(items, item);
        if (i >= 0) {
            items.remove(i);
        }
    }
}
