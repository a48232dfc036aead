/*
 * Offers eight randomly generated passwords as radio buttons and returns the one the user picks.
 * showDialog builds a modal dialog, and because setVisible blocks until the OK or Cancel handler
 * disposes it, the choice can then be read from the static _result that init creates and the
 * handlers fill. More replaces all eight choices with fresh passwords.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.security.SecureRandom;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The <code>PasswordDialog</code> is used in cases where the user must select
 * a new password.
 */
public class PasswordDialog extends JDialog
{
    /**
     * Shows the dialog and returns the chosen password, or null if none was chosen.
     */
    static public String showDialog(
        Component parent, boolean expired)
    {
        // This instance is replaced below for a Dialog or Frame parent; a JComponent parent is
        // resolved to its top-level window and the call repeats, returning that call's result.
        PasswordDialog dlg = new PasswordDialog();
        if(parent instanceof Dialog)
            dlg =
                new PasswordDialog(
                    (Dialog)parent,
                    expired);
        else
        if((parent == null) || (parent instanceof Frame))
            dlg =
                new PasswordDialog(
                    (Frame)parent,
                    expired);
        else
        if(parent instanceof JComponent)
            return(
                showDialog(
                    ((JComponent)parent).getTopLevelAncestor(),
                    expired));
        else
            throw(new RuntimeException("Invalid parent component"));

        dlg.pack();
        dlg.repaint();
        // When UIUtils.forceFit returns false, the dialog is placed with UIUtils.center if it has
        // no parent, or relative to the parent otherwise.
        if(!UIUtils.forceFit(dlg))
        {
            if(parent == null) UIUtils.center(dlg);
            else dlg.setLocationRelativeTo(parent);
        }
        dlg.setVisible(true);
        // Read from the static holder, so the value belongs to the most recently initialized
        // dialog.
        return(_result.getResult());
    }

    class Result {
        private String _str = null;
        public Result(){_str = null;}
        public void setResult(String pw) {_str = pw;}
        public String getResult() {return _str;}
    }
    /**
     * Recreated by each init, so it starts at null for every new dialog.
     */
    private static Result _result;

    private PasswordDialog()
    {
    }

    private PasswordDialog(
        Dialog parent, boolean expired)
    {
        super(parent, "Select New Password", true);
        init( expired);
    }

    private PasswordDialog(
        Frame parent, boolean expired)
    {
        super(parent, "Select New Password", true);
        init( expired);
    }

    private void init(
        boolean passwordExpired)
    {
           _result = new Result();

        JPanel header = new JPanel();
        String msg = "Please select a new password.";
        if(passwordExpired)
            msg = "Your password has expired.\n" + msg;
        header.add(new JLabel("<html><font size=5>" + msg + "</font></html>"));

        JPanel passwords = new JPanel(new GridBagLayout());
        passwords.setBorder(BorderFactory.createTitledBorder("Passwords"));

        final ButtonGroup g = new ButtonGroup();
        // Eight buttons share one ButtonGroup, so at most one is selected; they are laid out four
        // per row from row 1, so button 5 goes to column 1 of row 2.
        final JRadioButton[] _jrb = new JRadioButton[8];
        for(int i = 0; i < 8; i++)
        {
            _jrb[i] = new JRadioButton(newPassword());
            g.add(_jrb[i]);
            passwords.add(
                _jrb[i],
                new GBC(
                    i % 4,       i / 4 + 1, 1, 1,
                    0,       0,
                    GBC.WEST, GBC.NONE));
        }

        JPanel btnPnl = new JPanel();

        JButton ok = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Cleared first so that with no button selected the result is null, as with
                // Cancel.
                _result.setResult(null);
                for(int i = 0; i < 8; i++)
                    if(_jrb[i].isSelected())
                        _result.setResult(_jrb[i].getText());
                dispose();
            }
        });
        ok.setMnemonic('O');
        btnPnl.add(ok);

        JButton more = new JButton(new AbstractAction("More")
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Relabels the existing buttons instead of adding new ones, then packs again
                // because each new text may be 6 or 7 characters long.
                for(int i = 0; i < 8; i++)
                    _jrb[i].setText(newPassword());
                pack();
                repaint();
            }
        });
        more.setMnemonic('M');
        btnPnl.add(more);


        JButton cancel = new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent evt)
            {
                _result.setResult(null);
                dispose();
            }
        });
        // Cancel is the default button, so Enter closes the dialog with a null result.
        this.getRootPane().setDefaultButton(cancel);
        cancel.setMnemonic('C');
        btnPnl.add(cancel);

        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        pane.add(
            header,
            new GBC(
                0, 0, 1, 1,
                0, 0,
                GBC.WEST, GBC.BOTH));
        pane.add(
            passwords,
            new GBC(
                0, 1, 1, 1,
                0, 0,
                GBC.WEST, GBC.BOTH));
        pane.add(
            btnPnl,
            new GBC(
                0, 2, 1, 1,
                0, 0,
                GBC.WEST, GBC.BOTH));
    }

    /**
     * Generates a random password of 6 or 7 characters.
     */
    public static String newPassword()
    {
        Random g = new SecureRandom();
        int len = 6 + g.nextInt(2);
        StringBuffer ss = new StringBuffer();
        // Each character is drawn uniformly from these 58 characters, a set with no lowercase l,
        // no uppercase O and no digits 0 or 1.
        StringBuffer ref =
            new StringBuffer("abcdefghijkmnopqrstuvwxyz23456789ABCDEFGHIJKLMNPQRSTUVWXYZ");
        for(int i = 0; i < len; i++)
            ss.append(ref.charAt(g.nextInt(ref.length())));
        return(new String(ss));
    }
}
