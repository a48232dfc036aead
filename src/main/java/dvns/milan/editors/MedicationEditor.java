/*
 * Lets a table of medications be edited one row at a time. Each row opens a four-field form that
 * builds a new Medication from the text. The form keeps asking until that medication's validate()
 * returns no error or the form is cancelled.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.table.TableObjectEditor;
import dvns.milan.data.Medication;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Table of the medications a CAR lists; each row is edited in a small form.
 */
public class MedicationEditor extends TableObjectEditor<Medication>
{
	public MedicationEditor(boolean rw, List<String> actions)
	{
		super(Medication.class, rw, actions);
	}

	@Override
	protected Medication showDialog(JDialog parent)
	{
		// A new row is edited read-write, starting from a medication whose four fields are empty
		// strings.
		return showDialog(parent, new Medication("", "", "", ""), true);
	}

	/**
	 * Shows the medication in a form until it validates or is cancelled; a read-only form only
	 * shows it.
	 */
	@Override
	protected Medication showDialog(JDialog parent, Medication med, boolean rw)
	{
		JTextField drug = new JTextField(med.getDrug(), 20);
		JTextField dose = new JTextField(med.getDose(), 20);
		JTextField freq = new JTextField(med.getFrequency(), 20);
		JTextField reason = new JTextField(med.getReason(), 20);
		JPanel p = new JPanel(new GridBagLayout());
		String[] labels = {"Medication", "Dose", "Frequency", "Reason"};
		JTextField[] fields = {drug, dose, freq, reason};
		for (int i = 0; i < fields.length; i++)
		{
			p.add(new JLabel(labels[i]), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			p.add(fields[i], new GBC(1, i, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
			fields[i].setEditable(rw);
		}
		if (!rw)
		{
			// A read-only view has nothing to confirm, so it returns null once the box closes;
			// with no parent dialog, the editor itself owns the box.
			JOptionPane.showMessageDialog(parent == null ? this : parent, p, "Medication", JOptionPane.PLAIN_MESSAGE);
			return null;
		}
		// Each OK validates a fresh medication and, on an error, shows the same panel again with
		// the typed text; Cancel or the close box returns null.
		while (JOptionPane.showConfirmDialog(parent == null ? this : parent, p, "Medication",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			Medication result = new Medication(drug.getText(), dose.getText(), freq.getText(), reason.getText());
			Object err = result.validate();
			if (err == null) return result;
			MsgDlg.showError(this, err);
		}
		return null;
	}
}
