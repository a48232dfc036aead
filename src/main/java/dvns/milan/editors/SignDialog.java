/*
 * Shows a dialog that proposes the given name as the signature and returns what the user signs
 * with. The Sign action checks the trimmed text, stores it in a one-slot array shared with the
 * enclosing method, and disposes the dialog; Cancel only disposes it. The method reads that slot
 * right after setVisible. It therefore depends on the dialog, created with the true flag, blocking
 * there until one of the two actions closes it.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks the signer to type the signature that goes on the selected notes.
 */
public class SignDialog
{
	/**
	 * @param name the signer, proposed as the signature
	 * @return the signature typed, or null when cancelled
	 */
	public static String showDialog(Component parent, String name)
	{
		final JDialog dlg = UIUtils.createDialog(parent, "Sign Note", true);
		final JTextField sig = new JTextField(name, 30);
		// A one-element array lets the anonymous Sign action, which can only capture final locals,
		// hand the signature back. It stays null whenever Sign never stores into it.
		final String[] result = new String[1];
		Container ctr = dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());
		ctr.add(new JLabel("By signing I attest that the selected notes are true and complete."),
				new GBC(0, 0, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JLabel("Signature"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(sig, new GBC(1, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		JPanel p = new JPanel();
		JButton ok = new JButton(new AbstractAction("Sign") {
			public void actionPerformed(ActionEvent e)
			{
				// Blank or whitespace-only text keeps the dialog open with an error, so a
				// successful Sign never returns an empty string.
				if (sig.getText().trim().length() == 0)
				{
					MsgDlg.showError(dlg, "Signature required");
					return;
				}
				result[0] = sig.getText().trim();
				dlg.dispose();
			}});
		ok.setMnemonic(KeyEvent.VK_S);
		p.add(ok);
		JButton cancel = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e)
			{
				dlg.dispose();
			}});
		cancel.setMnemonic(KeyEvent.VK_C);
		p.add(cancel);
		ctr.add(p, new GBC(0, 2, 2, 1, 0, 0, GBC.CENTER, GBC.NONE));
		// Enter in the signature field triggers Sign, including its blank check.
		dlg.getRootPane().setDefaultButton(ok);
		dlg.pack();
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
		return result[0];
	}
}
