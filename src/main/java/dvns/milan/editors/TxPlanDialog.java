/*
 * A modal dialog shows a chart's treatment-plan tabs, each backed by an Editor chosen for a payor,
 * in a new ChartPanel. init picks the payor, creates the editors, and adds the OK, Spell Check,
 * Review and Cancel/Close buttons. OK and Review apply the tabs, send the chart and check values
 * before closing. Cancel can revert the edits. show returns whether the dialog ended without a
 * cancel.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.Spell;
import dvns.milan.MilanApp;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.ValidationException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class TxPlanDialog extends JDialog
{
	/**
	 * Set true only by the Cancel/Close button; OK and Review set it false when they succeed.
	 */
	private boolean _canceled;
	private boolean _isDraft;

	/**
	 * Displays a dialog box within which an entire chart can be viewed and
	 * edited. Upon completion, the contents of the dialog are applied back
	 * to the chart in question.
	 * @param parent parent component for the dialog box
	 * @param sess session object
	 * @param io I/O object
	 * @param ccp chart panel
	 * @param pa prior auth whose main payor is used for the tabs, or null
	 * @param reviewActive passed on when getting the tx plan tab names
	 * @param isSpellCheckable indicates if the data may be edited and spell-checked
	 * @param isDraft indicates if the chart is a draft
	 * @param payor payor for the tabs, or null to use the patient's highest priority payor
	 * @return true upon successful completion; false if cancelled
	 */
	public static boolean show (Component parent, Session sess, MilanIO io,
			ChartPanel ccp, PriorAuth pa,
			boolean reviewActive, boolean isSpellCheckable, boolean isDraft, Payor payor)
	{
		TxPlanDialog dlg = null;
		// Dialog parents and Frame parents use matching constructors, and a null parent goes to
		// the Frame one.
		if (parent instanceof Dialog)
			dlg = new TxPlanDialog((Dialog)parent, sess, io, ccp, pa, reviewActive, isSpellCheckable, isDraft, payor);
		else if ((parent == null)||(parent instanceof Frame))
			dlg = new TxPlanDialog((Frame)parent, sess, io, ccp, pa, reviewActive, isSpellCheckable, isDraft, payor);
		else if (parent instanceof JComponent)
		{
			JComponent comp = (JComponent)parent;
			// Another Swing component is replaced by its top-level window, and show runs again
			// with that window.
			return(show (comp.getTopLevelAncestor(), sess, io, ccp, pa, reviewActive, isSpellCheckable, isDraft, payor));
		}
		else throw new RuntimeException("Invalid parent component");
		MilanApp.forceFit(dlg, true);
		dlg.setVisible(true);
		// setVisible blocks because the dialog is modal, so _canceled is final when it is read.
		return(!dlg._canceled);
	}

	private TxPlanDialog (Dialog parent, Session sess, MilanIO io, ChartPanel ccp,
			PriorAuth pa, boolean reviewActive, boolean isSpellCheckable, boolean isDraft, Payor payor)
	{
		super(parent,
				"TxPlan for "+ccp.getChart().getPatient() + " - Milan ID "
				+ ccp.getChart().getPatient().getId(),
				true);
		_isDraft = isDraft;
		init(sess, io, ccp, pa, reviewActive, isSpellCheckable, payor);
	}

	private TxPlanDialog (Frame parent, Session sess, MilanIO io, ChartPanel ccp,
			PriorAuth pa, boolean reviewActive, boolean isSpellCheckable, boolean isDraft, Payor payor)
	{
		super(parent,
				"TxPlan for "+ccp.getChart().getPatient() + " - Milan ID "
				+ ccp.getChart().getPatient().getId(),
				true);
		_isDraft = isDraft;
		init(sess, io, ccp, pa, reviewActive, isSpellCheckable, payor);
	}

	private void init (Session sess, MilanIO io, ChartPanel ccp,
			PriorAuth pa, boolean reviewActive, boolean isSpellCheckable, Payor payor)
	{
		// Starts from the spell-check flag and becomes true if any created tab editor reports it
		// is editable; this decides the button set and the Cancel/Close label.
		boolean rw = isSpellCheckable;
		final Chart chart = ccp.getChart();
		// Tabs edit through this new panel, while the caller's panel ccp is still used for tab
		// visibility and review.
		final ChartPanel cp = new ChartPanel(chart, _isDraft);
		final String[] names = chart.getTxPlanTabNames(reviewActive);
		final HashMap<String,Editor> eds = new HashMap<String,Editor>();
		// Payor order: the prior auth's main payor, then the payor passed in, then the patient's
		// payor set with the highest priority value, then the bogus payor.
		if (pa != null) {
			payor = pa.getMainPayor();
		} else if (payor == null) {
			PatientPayorSet theRightPayor = null;
			for (PatientPayorSet s : sess.getPatientPayorSets(chart.getPatient())) {
				if (theRightPayor == null) {
					theRightPayor = s;
				} else if (s.getPriority() > theRightPayor.getPriority()) {
					theRightPayor = s;
				}
			}
			if (theRightPayor != null) {
				payor = theRightPayor.getPayor();
			} else {
				payor = Payor.getBogus();
			}
		}

		// Only tabs the chart says to show get an editor, and a null editor leaves the tab out.
		for (String name : names) {
			if (chart.showTxPlanTab(sess, pa, ccp, name, payor)) {
				Editor ed = EditorFactory.createTabByPayor(name, payor, chart, pa, sess, io, cp, isSpellCheckable);
				if (ed != null) {
					eds.put(name, ed);
					if (ed.isEditable()) rw = true;
				}
			}
		}
		cp.setPanel(chart, eds, names);

		JButton applyBtn = null, cancelBtn = null,
			spellCheckButton = null;
		JPanel p2 = new JPanel();

		// Review button
		final JButton reviewButton = new JButton("");
		reviewButton.setAction(new AbstractAction("Review") {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String err = null;

				// Order matters: edits are applied into the chart before it is sent, and values
				// are then checked. An exception at any step shows a message and skips the review.
				try {
					cp.apply();
					chart.send(sess, io);
					cp.checkValues();

					chart.review(ccp, sess, io);
					updateReviewButton(sess, io, chart, pa, reviewButton);
				} catch (ValidationException verr) {
					err = verr.getMessage();
					dvns.gui.MsgDlg.showError(TxPlanDialog.this, verr.getMessage());
				} catch (Exception ex) {
					err = ex.getMessage();
					dvns.gui.MsgDlg.showException(TxPlanDialog.this, ex);
				}

				// The dialog closes only when no error message was recorded.
				if (err == null) {
					_canceled = false;
					dispose();
				}
			}
		});
		reviewButton.setMnemonic(KeyEvent.VK_R);
		updateReviewButton(sess, io, chart, pa, reviewButton);

		// OK button
		applyBtn = new JButton (new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String err = null;

				// Same steps as Review without the review call; the review button label is
				// refreshed after a successful save.
				try {
					cp.apply();
					chart.send(sess, io);
					cp.checkValues();

					updateReviewButton(sess, io, chart, pa, reviewButton);
				} catch (ValidationException verr) {
					err = verr.getMessage();
					dvns.gui.MsgDlg.showError(TxPlanDialog.this, verr.getMessage());
				} catch (Exception ex) {
					err = ex.getMessage();
					dvns.gui.MsgDlg.showException(TxPlanDialog.this, ex);
				}

				if (err == null) {
					_canceled = false;
					dispose();
				}
			}});
		applyBtn.setMnemonic(KeyEvent.VK_O);

		// Spell check button
		spellCheckButton = new JButton (new AbstractAction("Spell Check") {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Each tab with text fields is brought into view before checking it, the counts
				// are summed, and checker exceptions are ignored for that tab.
				int numProb = 0;
				TxPlanDialog tpd = TxPlanDialog.this;
				for (String name : names) {
					List<JTextComponent> fields = new ArrayList<JTextComponent>();
					Editor ed = eds.get(name);
					if (ed != null) {
						fields = ed.getFields();
						if (fields != null) {
							try {
								cp.setFocus(name);
								numProb += Spell.check(tpd, sess.getSpellChecker(tpd, io), fields);
							} catch (Exception ex) {}
						}
					}
				}
				if (numProb == 0) {	
					MsgDlg.showInfo(tpd, "No spelling errors!", "Spell-Checker");
				} else {
					MsgDlg.showInfo(tpd, "Spell-check complete.", "Spell-Checker");
				}
			}});
		spellCheckButton.setMnemonic(KeyEvent.VK_S);

		// Close button
		String lbl = (rw ? "Cancel" : "Close");
		cancelBtn = new JButton (new AbstractAction(lbl) {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try {
					// The return value is not used; only an exception from hasChanges leads to the
					// discard prompt, and any other case closes as canceled.
					cp.hasChanges();
					_canceled = true;
					dispose();
				} catch (Exception ex)
				{
					if (JOptionPane.showConfirmDialog(TxPlanDialog.this, ex.getMessage() +
							" Discard Changes ?", "Confirm Discard Changes",
							JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
					// After Yes, the edits are reverted and values rechecked with errors ignored
					// before closing as canceled; No leaves the dialog open.
					cp.revert();
					try { cp.checkValues(); } catch (Exception ex1) {}
					_canceled = true;
					dispose();
				}
			}});
		cancelBtn.setMnemonic(KeyEvent.VK_C);
		// Enter triggers Cancel/Close, not OK.
		getRootPane().setDefaultButton(cancelBtn);

		// Read-only dialogs show only Close, and Spell Check also requires the spell-check flag.
		if (rw) {
			p2.add(applyBtn);
			if (isSpellCheckable) {
				p2.add(spellCheckButton);
			}
			p2.add(reviewButton);
		}
		p2.add(cancelBtn);

		Container c2 = getContentPane();
		c2.setLayout(new GridBagLayout());
		c2.add(cp, new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
		c2.add(p2, new GBC(0,1,1,1,0,0,GBC.WEST,GBC.BOTH));
	}

	private void updateReviewButton (Session sess, MilanIO io, Chart chart, PriorAuth pa, JButton reviewButton) {
		String label = null;

		if (io.isOnline()) {
			boolean isReview = false;
			Client client = sess.getUser().getClient();
			// Review is offered only when the client's new prior-auth status id is one more than
			// the REVIEW id, for example 4 when REVIEW is 3.
			if (PriorAuth.PAStatus.REVIEW.getId() == client.getNewStatusPA().getId() - 1) {
				isReview = true;
			}
			if (isReview) {
				label = chart.getReviewLabel(sess, pa);
			}
		}

		// The button is hidden when offline, when the status does not qualify, or when the chart
		// gives no review label.
		if (label == null) {
			reviewButton.setVisible(false);
		} else {
			reviewButton.setText(label);
			reviewButton.setVisible(true);
		}
	}
}
