package dvns.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import dvns.data.Id;
import dvns.gui.components.BoxListModel;

/**
 * A combo box of items. An editable box also takes free text, and completes what is typed to
 * the first item whose text starts with it.
 */
public class LinkBox<T> extends JComboBox<T> {

    public LinkBox(ComboBoxModel<T> model) {
        super(model);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public LinkBox(List<?> items, boolean editable) {
        // The model is raw, so the items are not checked against T.
        this(new BoxListModel(items));
        setEditable(editable);
        if (editable) {
            // The cast holds for the default combo box editor, whose component is a JTextField.
            final JTextComponent ed = (JTextComponent) getEditor().getEditorComponent();
            ed.addKeyListener(new KeyAdapter() {
                // keyReleased is used because by then the typed char is in the text and the caret
                // has moved past it.
                public void keyReleased(KeyEvent e) {
                    char c = e.getKeyChar();
                    // Backspace and delete are ISO control chars, so deleting does not complete
                    // the text straight back.
                    if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) {
                        complete(ed);
                    }
                }
            });
        }
    }

    /**
     * Selects the first item that starts with the text before the caret, ignoring case, and
     * selects the completed part so that typing on replaces it.
     */
    private void complete(JTextComponent ed) {
        // Only the text before the caret counts, since after a completion the rest is selected.
        String prefix = ed.getText().substring(0, ed.getCaretPosition()).toLowerCase();
        if (prefix.isEmpty()) {
            return;
        }
        for (int i = 0; i < getItemCount(); i++) {
            String text = String.valueOf(getItemAt(i));
            if (text.toLowerCase().startsWith(prefix)) {
                setSelectedIndex(i);
                // The text takes the item's case. For example, typing "ne" against the item "New
                // York" shows "New York" with "w York" selected.
                ed.setText(text);
                ed.select(prefix.length(), text.length());
                return;
            }
        }
    }

    /**
     * The id of the selected item, or 0 when nothing, or text that is not an item, is selected.
     */
    public int getSelectedItemId() {
        Object item = getSelectedItem();
        // Free text, or an item that is not an Id, gives 0.
        return item instanceof Id ? ((Id) item).getId() : 0;
    }

    /**
     * The text in the editor of an editable box, else the selected item's text.
     */
    public String getText() {
        if (isEditable()) {
            return ((JTextComponent) getEditor().getEditorComponent()).getText();
        }
        Object item = getSelectedItem();
        return item == null ? "" : item.toString();
    }

    /**
     * Selects the item with this text, or, in an editable box, shows the text as typed.
     */
    public void setText(String text) {
        for (int i = 0; i < getItemCount(); i++) {
            // This is an exact, case-sensitive match, unlike completion.
            if (String.valueOf(getItemAt(i)).equals(text)) {
                setSelectedIndex(i);
                return;
            }
        }
        // An editable box shows text that is not among the items. Null or empty text clears the
        // selection.
        setSelectedItem(text == null || text.isEmpty() ? null : text);
    }
}
