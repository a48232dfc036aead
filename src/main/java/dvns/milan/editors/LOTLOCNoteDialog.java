/*
 * Shows one LOT/LOC notification read only: its date, subject and text, with a Close button.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.LOTLOCNote;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows one LOT/LOC notification, read only.
 */
public class LOTLOCNoteDialog
{
	public static void showDialog(Component parent, LOTLOCNote note)
	{
		final JDialog dlg = UIUtils.createDialog(parent, "LOT/LOC Notification", true);
		Container ctr = dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());
		// The body is not editable and is the only part that grows with the dialog.
		JTextArea text = UIUtils.createTextArea(note.getText(), 12, 60);
		text.setEditable(false);
		ctr.add(new JLabel("Date"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		// A missing date shows as a blank label.
		ctr.add(new JLabel(note.getDate() == null ? "" : DateUtils.JODA_LOCALDATE.print(note.getDate().toLocalDate())),
				new GBC(1, 0, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JLabel("Subject"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JLabel(note.getSubject()), new GBC(1, 1, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JScrollPane(text), new GBC(0, 2, 2, 1, 1, 1, GBC.WEST, GBC.BOTH));
		ctr.add(new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) { dlg.dispose(); }
		}), new GBC(0, 3, 2, 1, 0, 0, GBC.CENTER, GBC.NONE));
		dlg.pack();
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
	}
}
