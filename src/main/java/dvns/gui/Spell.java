package dvns.gui;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.JTextComponent;

import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.swing.JTextComponentSpellChecker;

/**
 * Runs the interactive spell checker over text fields in turn.
 */
public class Spell {

    public static int check(Component parent, JTextComponentSpellChecker checker,
            JTextComponent... fields) {
        return check(parent, checker, Arrays.asList(fields));
    }

    /**
     * Checks each editable, non-empty field with the checker's dialog and returns the number of
     * misspelt words found. Cancelling the dialog stops the check at that field. The checker's
     * dialog opens over the window that holds each field, which is parent for every caller.
     */
    public static int check(Component parent, JTextComponentSpellChecker checker,
            List<? extends JTextComponent> fields) {
        int errors = 0;
        for (JTextComponent field : fields) {
            // Read-only and blank fields are skipped and never reach the checker.
            if (!field.isEditable() || field.getText().trim().isEmpty()) {
                continue;
            }
            int result = checker.spellCheck(field);
            // After a cancel, the errors counted in earlier fields are still returned.
            if (result == SpellChecker.SPELLCHECK_CANCEL) {
                break;
            }
            // Only positive results are counted; other non-cancel codes add nothing.
            if (result > 0) {
                errors += result;
            }
        }
        return errors;
    }
}
