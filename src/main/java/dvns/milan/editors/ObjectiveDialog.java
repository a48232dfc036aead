/*
 * Shows one objective in a modal dialog and hands back a new Objective when OK passes its checks.
 * The static showDialog builds, packs and shows the dialog. Since the dialog is modal, setVisible
 * returns only after dispose, and then the result field is read. Only a successful okay() sets
 * that field, so Cancel, Close or a read-only view yield null.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.data.TxService;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.joda.time.LocalDate;

/**
 * Modal editor for one objective of a problem; returns the edited objective, or null when
 * cancelled.
 */
public class ObjectiveDialog extends JDialog
{
	/**
	 * Set by okay() just before dispose; null means the dialog was cancelled, closed or only
	 * viewed.
	 */
	private Objective _result;
	/**
	 * Fixed at construction and copied into the result, so editing never changes whether an
	 * objective is retroactive.
	 */
	private boolean _isRetro;
	private JTextArea _name = UIUtils.createTextArea(3, 50);
	private JTextArea _intervention = UIUtils.createTextArea(3, 50);
	private JTextArea _progress = UIUtils.createTextArea(3, 50);
	private DateTimeEditor _initiated;
	private DateTimeEditor _target;
	private JComboBox _txService;
	private JComboBox _txMethod;

	public static Objective showDialog(JDialog parent, Session session, MilanIO mio, Objective obj, Patient pt,
			LocalDate chartDate, boolean bh, boolean isRetro, boolean rw)
	{
		ObjectiveDialog dlg = new ObjectiveDialog(parent, session, obj, chartDate, isRetro, rw);
		dlg.pack();
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
		return dlg._result;
	}

	private ObjectiveDialog(JDialog parent, Session session, Objective obj, LocalDate chartDate, boolean isRetro, boolean rw)
	{
		super(parent, "Objective", true);
		// An existing objective keeps its own retroactive flag; the caller's isRetro is used only
		// for a new one.
		_isRetro = obj == null ? isRetro : obj.isRetroactive();
		_txService = new JComboBox(session.getTxServices().toArray());
		_txMethod = new JComboBox(session.getTxMethods().toArray());
		// Without a chart date, a new objective starts today and targets six months on, e.g. 10
		// March gives 10 September.
		LocalDate start = chartDate == null ? new LocalDate() : chartDate;
		_initiated = new DateTimeEditor(obj == null ? start : obj.getInitiated(), false, "Initiated");
		_target = new DateTimeEditor(obj == null ? start.plusMonths(6) : obj.getTarget(), false, "Target");
		if (obj != null)
		{
			_name.setText(obj.getName());
			_intervention.setText(obj.getIntervention());
			_progress.setText(obj.getProgress());
			_txService.setSelectedItem(obj.getTxService());
			_txMethod.setSelectedItem(obj.getTxMethod());
		}
		else
		{
			// A new objective starts with no service or method chosen, so a service must be picked
			// before OK accepts it; the method may stay empty.
			_txService.setSelectedIndex(-1);
			_txMethod.setSelectedIndex(-1);
		}

		Container ctr = getContentPane();
		ctr.setLayout(new GridBagLayout());
		// i counts grid rows; the i++ on the last cell of each line moves the next label and field
		// pair down one row.
		int i = 0;
		ctr.add(new JLabel("Objective"), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JScrollPane(_name), new GBC(1, i++, 3, 1, 1, 0.3, GBC.WEST, GBC.BOTH));
		ctr.add(new JLabel("Intervention"), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JScrollPane(_intervention), new GBC(1, i++, 3, 1, 1, 0.3, GBC.WEST, GBC.BOTH));
		ctr.add(new JLabel("Progress"), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JScrollPane(_progress), new GBC(1, i++, 3, 1, 1, 0.3, GBC.WEST, GBC.BOTH));
		ctr.add(new JLabel("Service"), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(_txService, new GBC(1, i, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		ctr.add(new JLabel("Method"), new GBC(2, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(_txMethod, new GBC(3, i++, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		ctr.add(new JLabel("Initiated"), new GBC(0, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(_initiated, new GBC(1, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(new JLabel("Target"), new GBC(2, i, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		ctr.add(_target, new GBC(3, i++, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

		// An existing retroactive objective is kept as it was.
		boolean editable = rw && !(_isRetro && obj != null);
		_name.setEditable(editable);
		_intervention.setEditable(editable);
		_progress.setEditable(editable);
		for (JComponent c : new JComponent[] {_txService, _txMethod, _initiated, _target})
			c.setEnabled(editable);

		JPanel p = new JPanel();
		if (editable)
		{
			JButton ok = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) { okay(); }
			});
			ok.setMnemonic(KeyEvent.VK_O);
			p.add(ok);
		}
		JButton cancel = new JButton(new AbstractAction(editable ? "Cancel" : "Close") {
			public void actionPerformed(ActionEvent e) { dispose(); }
		});
		cancel.setMnemonic(KeyEvent.VK_C);
		p.add(cancel);
		ctr.add(p, new GBC(0, i, 4, 1, 0, 0, GBC.CENTER, GBC.NONE));
	}

	private void okay()
	{
		try
		{
			LocalDate initiated = _initiated.getDate();
			LocalDate target = _target.getDate();
			// Checks stop at the first failure and leave the dialog open; a target on the
			// initiated date itself passes.
			if (_name.getText().trim().length() == 0)
				MsgDlg.showError(this, "Objective is required");
			else if (_txService.getSelectedItem() == null)
				MsgDlg.showError(this, "Service is required");
			else if (initiated == null || target == null)
				MsgDlg.showError(this, "Initiated and target dates are required");
			else if (target.isBefore(initiated))
				MsgDlg.showError(this, "Target date must not be before the initiated date");
			else
			{
				// The method may be null here, since only the service is required.
				_result = new Objective(_name.getText(), _intervention.getText(), _progress.getText(), initiated, target,
						(TxService) _txService.getSelectedItem(), (Lookup) _txMethod.getSelectedItem(), _isRetro);
				dispose();
			}
		}
		catch (IllegalArgumentException e)
		{
			MsgDlg.showError(this, e.getMessage());
		}
	}
}
