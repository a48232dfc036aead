/*
 * Prints a chosen number of blank note forms for the patient. The user picks a date, therapist,
 * facility and service, and changing the therapist refills the service list. Print checks the
 * entries, finds the patient's primary code for that service and the chart's authorization
 * covering it on the date, then opens print setup. A Destination attribute in the resulting set
 * sends the forms to PDF; otherwise they are printed. The dialog closes only after a successful
 * print or on Cancel.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Chart;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintServiceForm;
import dvns.util.GBC;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.joda.time.LocalDate;

/**
 * FaxNotes: prints blank note forms for the patient, for a therapist, facility and service on a
 * date, under the authorization that covers that service.
 */
public class ServiceFormDialog
{
	public static void show(final ServiceEditor parent, final Session session, final Chart chart, final MilanIO io)
	{
		// Therapists, facilities and services are all looked up for today, even if a different
		// date is chosen later.
		final LocalDate today = new LocalDate();
		final int patientId = chart.getPatient().getId();
		final JDialog dlg = UIUtils.createDialog(parent, "FaxNotes", true);
		final DateTimeEditor date = new DateTimeEditor(today, false, "Date");
		final JComboBox therapist = new JComboBox(session.getUserTherapists(today).toArray());
		final JComboBox facility = new JComboBox(session.getPatientFacilities(patientId, today).toArray());
		final JComboBox service = new JComboBox();
		final JTextField count = UIUtils.createTextField(4);
		count.setText("1");
		// Each therapist change clears the service list and refills it with that therapist's code
		// groups; the previous choice is not kept.
		ActionListener services = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				service.removeAllItems();
				Therapist t = (Therapist) therapist.getSelectedItem();
				if (t != null)
					for (Lookup group : session.getTherapistCodeGroups(t.getId(), today))
						service.addItem(group);
			}
		};
		therapist.addActionListener(services);
		services.actionPerformed(null);

		Container ctr = dlg.getContentPane();
		ctr.setLayout(new GridBagLayout());
		// One label per row, 0 to 5, with each value placed in column 1 of the same row.
		String[] labels = {"Patient", "Date", "Therapist", "Facility", "Service", "Forms"};
		for (int i = 0; i < labels.length; i++)
			ctr.add(new JLabel(labels[i]), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JLabel(chart.getPatient().toString()), new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(date, new GBC(1, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(therapist, new GBC(1, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		ctr.add(facility, new GBC(1, 3, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		ctr.add(service, new GBC(1, 4, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		ctr.add(count, new GBC(1, 5, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

		JPanel p = new JPanel();
		p.add(new JButton(new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					LocalDate when = date.getDate();
					Therapist t = (Therapist) therapist.getSelectedItem();
					Facility f = (Facility) facility.getSelectedItem();
					Lookup group = (Lookup) service.getSelectedItem();
					// Text that is not a whole number leaves forms at 0, which the check below
					// refuses.
					int forms = 0;
					try
					{
						forms = Integer.parseInt(count.getText().trim());
					}
					catch (NumberFormatException ex)
					{
					}
					// Only the first missing or wrong entry is reported, in the order shown.
					String err = when == null ? "Date is required." : t == null ? "Therapist is required."
							: f == null ? "Facility is required." : group == null ? "Service is required."
							: forms < 1 ? "Number of forms must be at least 1." : null;
					if (err != null)
					{
						MsgDlg.showError(dlg, err);
						return;
					}
					Code code = session.getPrimaryCode(f, chart.getPatient(), group, when);
					PriorAuth pa = chart.findPA(f, code, when);
					// No authorization for the facility, primary code and date stops printing with
					// a message, and the dialog stays open.
					if (pa == null)
					{
						MsgDlg.showError(dlg, "No approved authorization covers " + group + " on that date.");
						return;
					}
					PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
					PrintService ps = PrintSetup.show(dlg, aset);
					// A null service means print setup was cancelled; the dialog stays open.
					if (ps == null)
						return;
					// A Destination attribute chosen in setup routes the same forms to PDF instead
					// of the printer.
					if (aset.containsKey(Destination.class))
						PrintToPDF.pageablesToPDF(dlg, PrintServiceForm.createForm(when, t, f, group, pa.getTxPlanAuth(),
								forms, pa, null, session, chart, io, ps, aset));
					else
						PrintServiceForm.printForms(when, t, f, group, pa.getTxPlanAuth(), forms, pa, null, session,
								chart, io, ps, aset);
					dlg.dispose();
				}
				catch (Exception ex)
				{
					// Any failure during lookup or printing is shown, and the dialog stays open.
					MsgDlg.showException(dlg, ex);
				}
			}
		}));
		p.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e)
			{
				dlg.dispose();
			}
		}));
		ctr.add(p, new GBC(0, labels.length, 2, 1, 0, 0, GBC.CENTER, GBC.NONE));
		dlg.pack();
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
	}
}
