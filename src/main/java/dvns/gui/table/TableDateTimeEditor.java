package dvns.gui.table;

import dvns.util.DateUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.joda.time.LocalDate;

/**
 * Edits a LocalDate cell as text in the program's date format. A blank cell is null; text that
 * is not a date keeps the editor open with a red border.
 */
public class TableDateTimeEditor extends DefaultCellEditor {
    private LocalDate _value;

    public TableDateTimeEditor() {
        super(new JTextField());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        // Reset for every edit, so a date parsed in an earlier cell never comes back as this
        // cell's value.
        _value = null;
        JTextField field = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // The text field is reused, so the red border left by a failed parse must be cleared here.
        field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        field.setText(value instanceof LocalDate ? DateUtils.JODA_LOCALDATE.print((LocalDate) value) : "");
        return field;
    }

    public boolean stopCellEditing() {
        JTextField field = (JTextField) getComponent();
        String text = field.getText().trim();
        try {
            // Blank after trimming means null; Joda throws IllegalArgumentException for text it
            // cannot parse.
            _value = text.length() == 0 ? null : DateUtils.JODA_LOCALDATE.parseLocalDate(text);
        } catch (IllegalArgumentException e) {
            // Returning false keeps the editor open on the bad text, and the cell keeps its old
            // value.
            field.setBorder(BorderFactory.createLineBorder(Color.RED));
            return false;
        }
        return super.stopCellEditing();
    }

    public Object getCellEditorValue() {
        return _value;
    }
}
