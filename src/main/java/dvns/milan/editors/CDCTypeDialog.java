/*
 * Modal dialog that asks the user to pick one CDC type from a map of labels, and returns the
 * chosen key. The static show finds a Dialog or Frame owner, climbing from a JComponent to its
 * top-level window. It then builds, centres and shows the dialog, blocking until it closes. One
 * radio button is made for each key from 0 to size minus 1. OK stores the selected key in
 * _transType, while Cancel or closing the window leaves -1.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CDCTypeDialog extends JDialog {
    /**
     * -1 means no choice; show returns it unless OK set an index.
     */
    int _transType = -1;
    /**
     * A null component goes to the Frame branch and gives an ownerless dialog; a top-level
     * ancestor that is neither a Dialog nor a Frame throws.
     */
    public static int show(Component c, Session s, Map<Integer,String> t) {
        CDCTypeDialog eld;
        if (c instanceof Dialog)
            eld = new CDCTypeDialog((Dialog) c, s, t);
        else if (c == null || c instanceof Frame)
            eld = new CDCTypeDialog((Frame) c, s, t);
        else if (c instanceof JComponent)
            return show(((JComponent) c).getTopLevelAncestor(), s, t);
        else throw new RuntimeException("Invalid parent component");
        eld.pack();
        UIUtils.center(eld);
        // Blocks here because the dialog is modal, so _transType is read only after the dialog is
        // hidden or disposed.
        eld.setVisible(true);
        return eld._transType;
    }

    private CDCTypeDialog(Dialog owner, Session s, Map<Integer,String> t) {
        super(owner, "Select desired CDC type", true);
        init(s, t);
    }

    private CDCTypeDialog(Frame owner, Session s, Map<Integer,String> t) {
        super(owner, "Select desired CDC type", true);
        init(s, t);
    }

    private void init(Session s, Map<Integer,String> t) {
        JPanel trans = new JPanel(new GridBagLayout());
        trans.setBorder(BorderFactory.createTitledBorder("CDC Types"));
        // Keys are read as 0 to size minus 1, so a map of three labels gives buttons 0, 1 and 2,
        // and the returned index is that key; a missing key shows as the text null.
        final int num = t.size();
        ButtonGroup bg = new ButtonGroup();
        final JRadioButton[] jrb = new JRadioButton[num];
        for (int i = 0; i < num; i++) {
            String tt = ""+t.get(i);
            jrb[i] = new JRadioButton();
            jrb[i].setText(tt);
            // The first button starts selected, so OK yields an index whenever the map is
            // non-empty; an empty map gives no buttons, and OK returns -1.
            if (i == 0)
                jrb[i].setSelected(true);
            bg.add(jrb[i]);
            trans.add(jrb[i], new GBC(0, i, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        JPanel buttons = new JPanel();
        JButton button = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e)
            {
                // The button group allows only one selection, so the loop sets the index at most
                // once.
                for (int i = 0; i < num; i++) {
                    if (jrb[i].isSelected()) {
                        _transType = i;
                    }
                }
                dispose();
            }
        });
        button.setMnemonic(KeyEvent.VK_O);
        buttons.add(button);
        button = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                _transType = -1;
                dispose();
            }
        });
        // Enter presses Cancel, the default button, which returns -1.
        getRootPane().setDefaultButton(button);
        button.setMnemonic(KeyEvent.VK_C);
        buttons.add(button);
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        cp.add(trans, new GBC(0, 1, 1, 1, 0, 0,GridBagConstraints.WEST, GridBagConstraints.BOTH));
        cp.add(buttons, new GBC(0, 2, 1, 1, 0, 0,GridBagConstraints.WEST, GridBagConstraints.BOTH));

    }
}
