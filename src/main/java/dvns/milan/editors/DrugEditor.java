/*
 * Keeps the substance-use rows of a TableObjectEditor of Drug and edits one row at a time in a
 * JOptionPane form. A new row starts as a Drug made with the session. The combo boxes are filled
 * from the session's lookup lists. A read-only form is only shown. A writable form is shown again
 * after each failed validation until it yields a valid Drug or the user cancels.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.table.TableObjectEditor;
import dvns.milan.data.Drug;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Table of the substances a CAR lists; each row is edited in a small form.
 */
public class DrugEditor extends TableObjectEditor<Drug>
{
	/**
	 * Gives the lookup lists for the combo boxes and seeds each new Drug.
	 */
	private Session _session;

	public DrugEditor(boolean rw, Session session, List<String> actions)
	{
		super(Drug.class, rw, actions);
		_session = session;
	}

	@Override
	protected Drug showDialog(JDialog parent)
	{
		// New rows always open writable.
		return showDialog(parent, new Drug(_session), true);
	}

	/**
	 * Shows the drug in a form until it validates or is cancelled; a read-only form only shows it.
	 */
	@Override
	protected Drug showDialog(JDialog parent, Drug drug, boolean rw)
	{
		// The lists are copied to arrays when the form opens, so lookups added later appear only
		// in the next form.
		JComboBox type = new JComboBox(_session.getDrugsUsed().toArray());
		JComboBox route = new JComboBox(_session.getDrugMethods().toArray());
		JComboBox freq = new JComboBox(_session.getDrugFreqs().toArray());
		JComboBox firstType = new JComboBox(Drug.TimeUseType.values());
		JComboBox lastType = new JComboBox(Drug.TimeUseType.values());
		JTextField name = new JTextField(drug.getDrug(), 20);
		JTextField dose = new JTextField(drug.getDose(), 10);
		JTextField freqText = new JTextField(drug.getFrequency(), 10);
		JTextField first = new JTextField(drug.getFirstUse(), 20);
		JTextField last = new JTextField(drug.getLastUse(), 20);
		type.setSelectedItem(drug.getDrugType());
		route.setSelectedItem(drug.getDrugAdminRoute());
		freq.setSelectedItem(drug.getDrugFrequency());
		firstType.setSelectedItem(drug.getDrugFirstUse());
		lastType.setSelectedItem(drug.getDrugLastUse());

		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel("Drug"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(type, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(name, new GBC(2, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(new JLabel("Dose"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(dose, new GBC(1, 1, 2, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(new JLabel("Frequency"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(freq, new GBC(1, 2, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(freqText, new GBC(2, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(new JLabel("First Use"), new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(firstType, new GBC(1, 3, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(first, new GBC(2, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(new JLabel("Last Use"), new GBC(0, 4, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(lastType, new GBC(1, 4, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(last, new GBC(2, 4, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		p.add(new JLabel("Admin Route"), new GBC(0, 5, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		p.add(route, new GBC(1, 5, 2, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

		if (!rw)
		{
			// Read-only: a plain message box shows the values and the method returns null, since
			// nothing was edited.
			JOptionPane.showMessageDialog(parent == null ? this : parent, p, "Substance Use", JOptionPane.PLAIN_MESSAGE);
			return null;
		}
		// The same panel is shown again after an error, so the user's entries stay in the fields
		// for correction.
		while (JOptionPane.showConfirmDialog(parent == null ? this : parent, p, "Substance Use",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			// A new Drug is built from the fields and the one passed in is left unchanged, so a
			// cancel after a failed attempt changes nothing.
			Drug result = new Drug((DrugUsed) type.getSelectedItem(), (DrugMethod) route.getSelectedItem(),
					(DrugFreq) freq.getSelectedItem(), name.getText(), dose.getText(), freqText.getText(),
					first.getText(), last.getText(), (Drug.TimeUseType) firstType.getSelectedItem(),
					(Drug.TimeUseType) lastType.getSelectedItem());
			// validate returns null for a valid drug, otherwise the message to show, after which
			// the loop shows the form again.
			Object err = result.validate();
			if (err == null) return result;
			MsgDlg.showError(this, err);
		}
		// Reached on Cancel or when the form is closed.
		return null;
	}
}
