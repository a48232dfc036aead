/*
 * Collects the distinct codes of a diagnosis and shows each as a check box, all checked at first.
 * The dialog is modal, so the method waits until OK or Cancel disposes it. It returns the checked
 * codes keyed by id after OK, and null after Cancel or a window close.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user pick which of a diagnosis's codes to import goals for.
 */
public class DiagCodeDialog
{
	/**
	 * @return the checked codes by id, or null when cancelled
	 */
	public static Map<Integer, DiagCode> show(JDialog parent, Session session, MilanIO mio, Diagnosis diag)
	{
		// The seven code slots are read in this fixed order. Nulls, ids of 0 or less and repeats
		// are skipped, so a code found in two slots is listed once, at its first slot.
		final List<DiagCode> codes = new ArrayList<DiagCode>();
		for (DiagCode dc : new DiagCode[] {diag.getCode1PA(), diag.getCode1PB(), diag.getCode1PC(), diag.getCode1SA(),
				diag.getCode1SB(), diag.getCode2A(), diag.getCode2B()})
			if (dc != null && dc.getId() > 0 && !codes.contains(dc)) codes.add(dc);

		final JDialog dlg = new JDialog(parent, "Diagnosis Codes", true);
		final List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		final Map<Integer, DiagCode> result = new LinkedHashMap<Integer, DiagCode>();
		// A one-element array lets the OK action set a flag that the method reads after the modal
		// dialog returns. Closing the window leaves it false, which gives null.
		final boolean[] ok = new boolean[1];
		Container ctr = dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());
		ctr.add(new JLabel("Import goals used for these diagnoses:"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		for (int i = 0; i < codes.size(); i++)
		{
			JCheckBox box = new JCheckBox(codes.get(i).getCode() + " " + codes.get(i).getLabel(), true);
			// Box i belongs to code i, and the OK action pairs them by that index.
			boxes.add(box);
			ctr.add(box, new GBC(0, i + 1, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
		}
		JPanel p = new JPanel();
		p.add(new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e)
			{
				for (int i = 0; i < boxes.size(); i++)
					if (boxes.get(i).isSelected()) result.put(codes.get(i).getId(), codes.get(i));
				ok[0] = true;
				dlg.dispose();
			}
		}));
		p.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) { dlg.dispose(); }
		}));
		ctr.add(p, new GBC(0, codes.size() + 1, 1, 1, 0, 0, GBC.CENTER, GBC.NONE));
		dlg.pack();
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
		return ok[0] ? result : null;
	}
}
