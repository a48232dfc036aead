/*
 * Shows a letter of termination in a modal dialog. For a stored letter every field is read only,
 * and the one action prints it. For a new letter the user picks a clinician, reasons and other
 * text; create validates those and builds the letter for the current prior authorization, and it
 * is then saved and printed. The dialog closes only after printing succeeds.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.PAExtra;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintLOT;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * A letter of termination: a stored one is shown and may be printed; a new one is filled in for
 * the patient's current prior authorization, saved and printed.
 */
public class LOTDialog
{
	/**
	 * Labels for the checkboxes by position. The box count comes from LetterOfTerm.REASONS; boxes
	 * past this array get an empty label, and the last box is treated as "Other" by create.
	 */
	private static final String[] REASONS = {"Inconvenient location/hours",
		"Concerns about the quality of services received", "Does not have a good relationship with staff",
		"Unaware of other agency", "Provider doesn't offer all desired services",
		"Moved or new provider is closer or more convenient", "Declined to respond", "Other"};

	public static void showDialog(final Component parent, final MilanIO io, final Session session, Patient patient,
			final LetterOfTerm lot)
	{
		final Chart chart;
		try
		{
			// If the chart cannot be loaded, the error is shown and no dialog opens.
			chart = session.getChart(io, patient.getId());
		}
		catch (Exception e)
		{
			MsgDlg.showException(parent, e);
			return;
		}
		final JDialog dlg = UIUtils.createDialog(parent, "Letter of Termination", true);
		final JCheckBox[] boxes = new JCheckBox[LetterOfTerm.REASONS];
		final JTextField other = new JTextField(lot == null ? "" : lot.getOtherText(), 40);
		final JComboBox therapist = new JComboBox(session.getUserTherapists().toArray());
		Container ctr = dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());
		ctr.add(new JLabel("Patient: " + patient), new GBC(0, 0, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
		// Shows the stored letter's date, or today for a new one.
		ctr.add(new JLabel("Date: " + DateUtils.JODA_LOCALDATE.print(lot == null ? new LocalDate() : lot.getDate().toLocalDate())),
				new GBC(0, 1, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JLabel("Clinician"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(therapist, new GBC(1, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		if (lot != null) therapist.setSelectedItem(lot.getTherapist());
		for (int i = 0; i < boxes.length; i++)
		{
			// Box i is checked from the stored letter's reason i; a new letter starts with every
			// box unchecked.
			boxes[i] = new JCheckBox(i < REASONS.length ? REASONS[i] : "", lot != null && lot.getReason(i));
			boxes[i].setEnabled(lot == null);
			ctr.add(boxes[i], new GBC(0, 3 + i, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
		}
		// Rows 3 to 2+n hold the n boxes, the other text goes on row 3+n, and the buttons on row
		// 4+n.
		ctr.add(other, new GBC(0, 3 + boxes.length, 2, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		other.setEditable(lot == null);
		therapist.setEnabled(lot == null);

		JPanel p = new JPanel();
		p.add(new JButton(new AbstractAction(lot == null ? "Save and Print" : "Print") {
			public void actionPerformed(ActionEvent e)
			{
				// A local copy, since lot is final and a new letter has to be created in its
				// place.
				LetterOfTerm letter = lot;
				try
				{
					if (letter == null)
					{
						letter = create(dlg, session, chart, boxes, other.getText(), (Therapist) therapist.getSelectedItem());
						// create has already shown why; the dialog stays open so the user can
						// correct the fields.
						if (letter == null) return;
						// The letter is saved before printing.
						letter.save(io);
					}
					PrintLOT.print(dlg, session, chart, letter);
					dlg.dispose();
				}
				catch (Exception ex)
				{
					MsgDlg.showException(dlg, ex);
				}
			}
		}));
		p.add(new JButton(new AbstractAction(lot == null ? "Cancel" : "Close") {
			public void actionPerformed(ActionEvent e) { dlg.dispose(); }
		}));
		ctr.add(p, new GBC(0, 4 + boxes.length, 2, 1, 0, 0, GBC.CENTER, GBC.NONE));
		dlg.pack();
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
	}

	/**
	 * A new letter for the prior authorization in effect today; null after an error message.
	 */
	private static LetterOfTerm create(Component parent, Session session, Chart chart, JCheckBox[] boxes, String other,
			Therapist therapist)
	{
		LocalDate today = new LocalDate();
		PriorAuth current = null;
		// The current authorization is the last one in chart order whose effective-to-expires
		// range, inclusive at both ends, contains today. Authorizations missing either date are
		// skipped.
		for (PriorAuth pa : chart.getPAs())
			if (pa.getEffective() != null && pa.getExpires() != null
					&& DateUtils.betweenClosed(today, pa.getEffective().toLocalDate(), pa.getExpires()))
				current = pa;
		VBitSet reasons = new VBitSet(boxes);
		boolean any = false;
		// any becomes true if any of the first boxes.length reasons is set.
		for (int i = 0; i < boxes.length; i++)
			any |= reasons.get(i);
		// Checks run in this order, and only the first failure is reported.
		if (current == null)
			MsgDlg.showError(parent, "No current treatment plan to terminate.");
		else if (therapist == null)
			MsgDlg.showError(parent, "Clinician is required.");
		else if (!any)
			MsgDlg.showError(parent, "At least one reason is required.");
		else if (boxes[boxes.length - 1].isSelected() && other.trim().length() == 0)
			MsgDlg.showError(parent, "Other reason text is required.");
		else
		{
			// The payor is taken from today's primary payor set if there is one, else the
			// authorization's main payor.
			PatientPayorSet pps = session.getPrimaryPayorSet(chart.getPatient(), today);
			PAExtra cdc = chart.getPAExtraCDCFromPA(current.getId());
			// The CDC key defaults to 0 when the chart has no CDC extra for this authorization.
			// The letter is stamped with the current time.
			return new LetterOfTerm(current, current.getFacility(), therapist, pps == null ? current.getMainPayor() : pps.getPayor(),
					cdc == null ? 0 : cdc.getKey(), current.getEffectiveTZ(), new DateTime(), reasons, other.trim());
		}
		return null;
	}
}
