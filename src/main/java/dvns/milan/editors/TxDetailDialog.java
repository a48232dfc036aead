/*
 * A modal dialog edits a single treatment detail made of a code, a duration and a frequency.
 * showDialog builds the dialog, sizes and places it, and blocks until it closes, then returns
 * _result. OK keeps a validated new TxDetail in _result; Cancel or Close sets it to null after
 * confirming that changed text may be discarded.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.TxDetail;
import dvns.util.GBC;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TxDetailDialog extends JDialog
{
	private TxDetail _origTD;
	/**
	 * Stays null unless OK is pressed with valid input; closing the window with its frame control
	 * also leaves it null.
	 */
	private TxDetail _result;
	private JTextField _code;
	private JTextField _duration;
	private JTextField _frequency;

	public static TxDetail showDialog (JDialog parent, TxDetail data, boolean rw)
	{
		TxDetailDialog dlg = new TxDetailDialog(parent, data, rw);
		dlg.setSize(new Dimension(400,150));
		// Centering or placing relative to the parent is only done when forceFit does not position
		// the dialog.
		if (!UIUtils.forceFit(dlg))
		{
			if (dlg.getParent() == null)
				UIUtils.center(dlg);
	    	else dlg.setLocationRelativeTo(dlg.getParent());
		}
		// The dialog is modal, so this call returns only after okay or cancel has disposed it.
		dlg.setVisible(true);
		return(dlg._result);
	}

	private TxDetailDialog (JDialog parent, TxDetail data, boolean rw)
	{
		super(parent, "Treatment Detail", true);
		_origTD = data;
		// data must not be null; new rows are passed an empty TxDetail.
		_code = new JTextField(data.getCode(), 10);
		_duration = new JTextField(data.getDuration(), 10);
		_frequency = new JTextField(data.getFrequency(), 10);
		_code.setToolTipText("Service designator/description (20 characters or less)");
		_duration.setToolTipText("Expected length of treatment (25 characters or less)");
		_frequency.setToolTipText("Expected frequency of sessions (40 characters or less)");
		Container ctr = getContentPane();
		ctr.setLayout(new GridBagLayout());

		int i = 0;
		ctr.add(new JLabel("Code"),
				new GBC(0,i,1,1,0,0,GBC.WEST,GBC.NONE));
		ctr.add(_code,
				new GBC(1,i,3,1,0,0,GBC.WEST,GBC.HORIZONTAL));
		++i;
		ctr.add(new JLabel("Duration"),
				new GBC(0,i,1,1,0,0,GBC.WEST,GBC.NONE));
		ctr.add(_duration,
				new GBC(1,i,3,1,0.5,0,GBC.WEST,GBC.HORIZONTAL));
		++i;
		ctr.add(new JLabel("Frequency"),
				new GBC(0,i,1,1,0,0,GBC.WEST,GBC.NONE));
		ctr.add(_frequency,
				new GBC(1,i,3,1,0.5,0,GBC.WEST,GBC.HORIZONTAL));
		// In read-only mode the fields are disabled, no OK button is created, and the remaining
		// button reads Close.
		_code.setEnabled(rw);
		_duration.setEnabled(rw);
		_frequency.setEnabled(rw);

		JButton okBtn = null, cancelBtn = null;
		JPanel p2 = new JPanel();
		if (rw)
		{
			// OK button
			okBtn = new JButton (new AbstractAction("OK") {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					okay();
				}});
			okBtn.setMnemonic(KeyEvent.VK_O);
			p2.add(okBtn);
		}
		cancelBtn = new JButton (new AbstractAction(rw ? "Cancel" : "Close") {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}});
		cancelBtn.setMnemonic(KeyEvent.VK_C);
		p2.add(cancelBtn);

		// The button panel spans six columns on the row below the last field.
		ctr.add(p2, new GBC(0,i+1,6,1,1,0,GBC.CENTER,GBC.NONE));
	}

	private void readScreen ()
	{
		_result = new TxDetail (_code.getText(), _duration.getText(), _frequency.getText());
	}

	private void okay ()
	{
		readScreen();
		// A non-null result from validate is shown as an error and the dialog stays open for
		// correction.
		Object obj = _result.validate();
		if (obj != null)
		{
			MsgDlg.showError(this, obj, "Error");
		} else dispose();
	}

	private void cancel ()
	{
		readScreen();
		// The screen is read so that typed changes can be detected; a No answer returns and leaves
		// the dialog open.
		if (!_result.equals(_origTD))
			if (JOptionPane.showConfirmDialog(this, "Discard Changes?", "Confirm",
					JOptionPane.YES_NO_OPTION) != 0) return;
		// Cleared so the caller sees a cancel as null, even after readScreen has filled it in.
		_result = null;
		dispose();
	}
}
