/*
 * Asks which other payor's data to import when a chart tab has no data for the chosen payor, with
 * one radio button per payor and a check box to reuse the choice for the remaining tabs. The
 * static show method resets the inherited static _payor, builds the dialog, and once setVisible
 * returns reads _payor, falling back to the chosen payor when nothing was set. Import writes the
 * selected payor into _payor and, if the check box is ticked, also hands it to the chart panel;
 * Cancel writes the chosen payor back.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TabPayorSelectionDialog extends PayorSelectionDialog {
	
	Payor		_chosenPayor;
	String		_tabName;
	ChartPanel	_chartPanel;

	/**
	 * Whether this is ticked decides if the selected payor is remembered on the chart panel for
	 * later tabs.
	 */
	JCheckBox 	_propagate;
	
	/**
	 * _session and _payor are inherited statics, so the value returned is whatever the actions of
	 * the most recent dialog left in _payor.
	 */
	public static Payor show (Component parent, Set<Payor> payorSet, Session session, 
												  String tabName, Payor chosenPayor,
												  ChartPanel chartPanel) {
		
		// save session for actions below
		_session = session;
		
		// reset output
		_payor = null;
		
		// launch dialog
		TabPayorSelectionDialog dlg;
		// A JComponent parent is retried with its top-level window; that recursive call has
		// already applied the fallback, so returning _payor afterwards gives the same answer.
		if (parent instanceof Dialog)
			dlg = new TabPayorSelectionDialog ((Dialog)parent, payorSet, tabName, chosenPayor, chartPanel);
		else 
			if (parent == null || parent instanceof Frame)
				dlg = new TabPayorSelectionDialog ((Frame)parent, payorSet, tabName, chosenPayor, chartPanel);
			else 
				if (parent instanceof JComponent) {
					show (((JComponent)parent).getTopLevelAncestor(), payorSet, _session, tabName, chosenPayor, chartPanel);
					return _payor;
				}
				else
					throw new RuntimeException ("Invalid parent component");
	
		dlg.pack();
		UIUtils.center(dlg);	
		dlg.setVisible(true);
		// Closing the window without a button leaves _payor null, so the caller's chosen payor is
		// returned, the same as Cancel.
		if (null == _payor) _payor = chosenPayor;
		return _payor;
	}

	private TabPayorSelectionDialog(Dialog parent, Set<Payor> payorSet, 
												   String tabName, Payor chosenPayor,
												   ChartPanel chartPanel) {
		super(parent);
		_payorSet = payorSet;
		_tabName = tabName;
		_chosenPayor = chosenPayor;
		_chartPanel = chartPanel;
		init();
	}

	private TabPayorSelectionDialog(Frame parent, Set<Payor> payorSet, 
												   String tabName, Payor chosenPayor,
												   ChartPanel chartPanel) {
		super(parent);
		_payorSet = payorSet;
		_tabName = tabName;
		_chosenPayor = chosenPayor;
		_chartPanel = chartPanel;
		init();
	}
	
	//------------------------------------------------------------------------------------------
	/// INIT
	//------------------------------------------------------------------------------------------
	private void init() {
		
		// Buttons follow the set's iteration order, and the index pc ties each radio button to the
		// payor at the same position in _payors.
		_payors = new ArrayList<Payor>();
		for (Payor p : _payorSet)
			_payors.add(p);
		
		JPanel payorPanel = new JPanel(new GridBagLayout()); 
		
		_buttonGroup = new ButtonGroup();
		_payorButtons = new JRadioButton[_payors.size()];
		
		for (int pc = 0; pc < _payors.size(); pc++) { 
			_payorButtons[pc] = new JRadioButton(_payors.get(pc).getName());
			_buttonGroup.add(_payorButtons[pc]);
			payorPanel.add (_payorButtons[pc], new GBC(0, pc, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		}
		
		// The payor set must not be empty, or index 0 is out of range, and the Medicaid testing
		// editor checks this before calling. Because the first payor starts selected, Import
		// always yields a payor.
		_payorButtons[0].setSelected(true);

		StringBuilder SB = new StringBuilder();
		// Wrapping the text in HTML with a br tag makes the check box label span two lines.
		SB.append("Do you wish to import data for " + _tabName + "<br>");
		SB.append("and all remaining tabs from this payor?");
		String result = "<html>" + SB.toString() + "</html>";

	    _propagate = new JCheckBox(result);
		
	    _propagate.setMargin(new Insets(5, 5, 5, 5));
	    _propagate.setIconTextGap(8);
	    
		JPanel buttonPanel = new JPanel(); 
		
		JButton _import = new JButton(new AbstractAction("Import") {
			public void actionPerformed(ActionEvent e) {

				// The button group allows only one selection, so exactly one payor is taken.
				for (int pc = 0; pc < _payorButtons.length; pc++)
					if (_payorButtons[pc].isSelected()) _payor = _payors.get(pc);
				// A payor remembered on the chart panel is picked up by findMedicaidTesting in
				// later tabs, which then import from it without showing this dialog.
				if (_propagate.isSelected())
					_chartPanel.setImportPayor(_payor);
				dispose();
			}
		});
		
		// Cancel returns the chosen payor itself, which the caller treats as no import, so the tab
		// stays blank.
		JButton _cancel = new JButton(new AbstractAction("Cancel (use blank " + _tabName + " tab)") {
			public void actionPerformed(ActionEvent e) {
				_payor = _chosenPayor;
				dispose();
			}
		});
		
		_import.setMnemonic(KeyEvent.VK_O);
		_cancel.setMnemonic(KeyEvent.VK_C);
		
		buttonPanel.add(_import);
		buttonPanel.add(_cancel);
		
		Container content = getContentPane();
		content.setLayout(new GridBagLayout());
		
		SB.setLength(0);
		SB.append("No data was found for the " + _tabName + " tab for<br>");
		SB.append(_chosenPayor.getName() + ".  " + "However, " + _tabName + " data exists<br>");
		SB.append("for the payors listed below.<br><br>");
		SB.append("Please select the payor whose " + _tabName + " data<br>");
		SB.append("you wish to use for this treatment plan.<br>");

		result = SB.toString();
		// The explanation sits at rows 0 to 1, the radio list at rows 2 to 5, the check box at row
		// 6 and the buttons at row 7, each spanning two columns.
		content.add (new JLabel("<html>" + result + "</html>"), new GBC(0, 0, 2, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		content.add (payorPanel,        						new GBC(0, 2, 2, 4, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		content.add (_propagate, 		    				    new GBC(0, 6, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		content.add (buttonPanel,  									new GBC(0, 7, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
	}

}
