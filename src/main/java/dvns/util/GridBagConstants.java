package dvns.util;

import java.awt.Insets;

/**
 * Shared values for GridBagConstraints.
 */
public interface GridBagConstants {
    /**
     * A single shared instance whose fields are public, so a change to it shows up everywhere it
     * is used.
     */
    Insets NO_INSETS = new Insets(0, 0, 0, 0);
}
