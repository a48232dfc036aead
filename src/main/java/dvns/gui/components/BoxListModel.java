package dvns.gui.components;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Combo box model over a list, which it shows in the list's order without copying it.
 */
public class BoxListModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
    private final List<T> _items;
    private Object _selected;

    public BoxListModel(List<T> items) {
        // The list is held, not copied. Changes to it show on the next read but fire no list
        // events.
        _items = items;
    }

    public int getSize() {
        return _items.size();
    }

    public T getElementAt(int index) {
        return _items.get(index);
    }

    public Object getSelectedItem() {
        return _selected;
    }

    public void setSelectedItem(Object item) {
        // An event fires only on a real change of selection. The -1, -1 range is the combo box
        // signal for a selection change.
        if (item == null ? _selected != null : !item.equals(_selected)) {
            _selected = item;
            fireContentsChanged(this, -1, -1);
        }
    }
}
