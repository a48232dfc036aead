package dvns.gui.table;

import dvns.gui.LinkBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a cell by picking one of the given items in a link box, typing completes the item. Enter
 * or leaving the cell ends the edit; the value is the selected item.
 */
public class TableLinkBoxEditor<T> extends AbstractCellEditor implements TableCellEditor {
    /**
     * One box serves every cell this editor edits.
     */
    private LinkBox<T> _box;

    public TableLinkBoxEditor(List<T> items, boolean editable) {
        _box = new LinkBox<T>(items, editable);
        _box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Completion while typing changes the selection too; only Enter ends the edit.
                if ("comboBoxEdited".equals(e.getActionCommand()))
                    stopCellEditing();
            }
        });
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        // Since the box is shared, each edit starts by selecting the value of the cell being
        // edited.
        _box.setSelectedItem(value);
        return _box;
    }

    public Object getCellEditorValue() {
        // Read when the edit stops, so the value is whatever the box has selected at that moment.
        return _box.getSelectedItem();
    }
}
