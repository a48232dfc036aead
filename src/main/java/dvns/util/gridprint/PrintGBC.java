package dvns.util.gridprint;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Where an item stands in a PrintContainer's grid, as GridBagConstraints without insets or
 * padding.
 */
public class PrintGBC extends GridBagConstraints {

    public PrintGBC(int gridx, int gridy, int gridwidth, int gridheight,
                    double weightx, double weighty, int anchor, int fill) {
        // Insets, ipadx and ipady are fixed at zero, and PrintContainer reads none of them.
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
              new Insets(0, 0, 0, 0), 0, 0);
    }
}
