/*
 * Subclasses GridBagConstraints so a layout cell is described in one constructor call; the shorter
 * constructors delegate to the full one, filling in default insets and zero padding.
 */
package dvns.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints built in one call. Without insets a two pixel margin is used.
 */
public class GBC extends GridBagConstraints {
    public GBC(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
               int anchor, int fill) {
        this(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, new Insets(2, 2, 2, 2));
    }

    public GBC(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
               int anchor, int fill, Insets insets) {
        // No internal padding: ipadx and ipady are 0.
        this(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, 0, 0);
    }

    public GBC(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
               int anchor, int fill, Insets insets, int ipadx, int ipady) {
        // Every field goes straight to the full GridBagConstraints constructor.
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
    }
}
