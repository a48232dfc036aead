/*
 * Shows a modal dialog that collects the details for performing one action on a claim item, and
 * returns them as a PerformItem or null. show() builds the dialog, blocks while it is visible, and
 * then reads the result that ok() or cancel() left in _item. buildDialog() lays out read-only
 * claim details plus the input rows the action calls for. addRow() pairs each adjustment field
 * with a checkbox whose state is stored as the field's editability. ok() uses that editability to
 * decide which amounts to parse and which adjustments to record, checks them against the remaining
 * balance, and leaves the dialog open when a check fails.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.ClaimItem.PerformAction;
import dvns.milan.data.ClaimItem.PerformItem;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CIActionDialog extends JDialog {
    /**
     * Next GridBag row for addRow(); one counter is shared by every panel it fills, so credit rows
     * keep numbering on after the adjustment rows, and GridBagLayout gives the skipped rows no
     * height.
     */
    private int _row;
    private ClaimItem _ci;
    /**
     * Result handed back by show(); it stays null on cancel, on any rejected input, and when
     * nothing was enabled for an adjustment.
     */
    private PerformItem _item;
    private JTextField _amount, _info, _adjustOP, _adjustCON, _adjustWO,
      _thCredit;
    private JTextField _adjustNP, _adjustDED, _adjustCP, _adjustCI;
    private PerformAction _action;
    /**
     * Two-decimal pattern used both to pre-fill amounts and, in ok(), to round the remaining
     * balance to cents before comparing totals against it.
     */
    protected DecimalFormat _df =new DecimalFormat("#0.00");

    private CIActionDialog(Frame parent, Session sess, ClaimItem item, 
                           PerformAction action) {
        // The dialog is modal, so setVisible(true) in show() does not return until ok() or
        // cancel() disposes it.
        super(parent, "ClaimItem " + item.getId() + " " + action, true);
        _ci = item;
        _action = action;
        buildDialog(sess);
    }

    public static PerformItem show(Session session, ClaimItem ci, 
                                   PerformAction pa) {
        // No owner frame is passed, so the dialog is centered on screen by UIUtils rather than
        // over a parent window.
        CIActionDialog dlg = new CIActionDialog((Frame)null, session, ci, pa);
        dlg.pack();
        UIUtils.center(dlg);
        dlg.setVisible(true);
        // Reached only after the modal dialog closes, so _item already holds whatever ok() or
        // cancel() set.
        return dlg.getPerformItem();
    }

    private PerformItem getPerformItem() {
        return _item;
    }

    private void buildDialog(Session sess) {
        _info = UIUtils.createTextField(20);
        _amount = UIUtils.createTextField(20);
        _adjustOP = UIUtils.createTextField(20);
        _adjustCON = UIUtils.createTextField(20);
        _adjustWO = UIUtils.createTextField(20);
        _adjustNP = UIUtils.createTextField(20);
        _adjustDED = UIUtils.createTextField(20);
        _adjustCP = UIUtils.createTextField(20);
        _adjustCI = UIUtils.createTextField(20);
        _thCredit = UIUtils.createTextField(20);
        
        _info.setToolTipText("Payor identifier or comment (not required)");
        _amount.setToolTipText("Dollar amount of partial payment");
        
        _adjustOP.setToolTipText("Dollar amount of over payment");
        _adjustCON.setToolTipText("Dollar amount of contractual adjustment");
        _adjustWO.setToolTipText("Dollar amount of adjustment");
        _adjustNP.setToolTipText("Dollar amount of adjustment to bill next payor");
        _adjustDED.setToolTipText("Dollar amount of patient deductible");
        _adjustCP.setToolTipText("Dollar amount of patient copay");
        _adjustCI.setToolTipText("Dollar amount of patient copinsurance");
        _thCredit.setToolTipText("Credit is for overpayment amount.  "+
      "Payroll rates will be applied to this amount.");

        AbstractAction cancelAction = new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent ae) {
                    cancel();
                }
            };

        AbstractAction okAction = new AbstractAction("OK") {
                public void actionPerformed(ActionEvent ae) {
                    ok();
                }
            };

        // These fields only display the claim item; all of them are made read-only below and none
        // are read back in ok().
        JTextField code = new JTextField(_ci.getName());
        JTextField mod = new JTextField(_ci.getFlags());
        JTextField units = new JTextField(""+_ci.getUnits());
        JTextField paid = new JTextField(""+_ci.getPaid());
        JTextField dt = new JTextField(DateUtils.formatJodaLocalDate(_ci.getItemDate()));
        JTextField due = new JTextField(""+_ci.getDue());
        JTextField ptId = new JTextField(""+_ci.getCode());
        JTextField payorId = new JTextField(""+_ci.getPayor());
        JTextField patId = new JTextField(""+_ci.getPatient());
        JTextField facId = new JTextField(""+_ci.getFacility());

        ptId.setEditable(false);
        paid.setEditable(false);
        code.setEditable(false);
        mod.setEditable(false);
        units.setEditable(false);
        payorId.setEditable(false);
        dt.setEditable(false);
        due.setEditable(false);
        patId.setEditable(false);
        facId.setEditable(false);
        
        // add payor,facility,patient,date
        JPanel labelPan = new JPanel(new GridBagLayout());
        labelPan.setBorder(BorderFactory.createTitledBorder("ClaimItem Information"));
        labelPan.add(new JLabel("Payor"), new GBC(0, 0, 1, 1, 1.0, 0.0, 
                                                  GridBagConstraints.WEST, 
                                                  GridBagConstraints.NONE));
        labelPan.add(payorId, new GBC(1, 0, 1, 1, 1.0, 0.0, 
                                      GridBagConstraints.WEST, 
                                      GridBagConstraints.HORIZONTAL));
        labelPan.add(new JLabel("Facility"), new GBC(2, 0, 1, 1, 1.0, 0.0, 
                                                     GridBagConstraints.WEST, 
                                                     GridBagConstraints.NONE));
        labelPan.add(facId, new GBC(3, 0, 1, 1, 1.0, 0.0, 
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.HORIZONTAL));
        labelPan.add(new JLabel("Patient"), new GBC(0, 1, 1, 1, 1.0, 0.0, 
                                                   GridBagConstraints.WEST, 
                                                   GridBagConstraints.NONE));
        labelPan.add(patId, new GBC(1, 1, 1, 1, 1.0, 0.0, 
                                   GridBagConstraints.WEST, 
                                   GridBagConstraints.HORIZONTAL));
        labelPan.add(new JLabel("Date"), new GBC(2, 1, 1, 1, 1.0, 0.0, 
                                                      GridBagConstraints.WEST, 
                                                      GridBagConstraints.NONE));
        labelPan.add(dt, new GBC(3, 1, 1, 1, 1.0, 0.0, 
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.HORIZONTAL));


        labelPan.add(new JLabel("Code"), new GBC(0, 2, 1, 1, 1.0, 0.0, 
                                                 GridBagConstraints.WEST, 
                                                 GridBagConstraints.NONE));
        labelPan.add(ptId, new GBC(1, 2, 1, 1, 1.0, 0.0, 
                                   GridBagConstraints.WEST, 
                                   GridBagConstraints.HORIZONTAL));
        labelPan.add(new JLabel("Flags"), new GBC(2, 2, 1, 1, 1.0, 0.0, 
                                                  GridBagConstraints.WEST, 
                                                  GridBagConstraints.NONE));
        labelPan.add(mod, new GBC(3, 2, 1, 1, 1.0, 0.0, 
                                  GridBagConstraints.WEST, 
                                  GridBagConstraints.HORIZONTAL));
        labelPan.add(new JLabel("Name"), new GBC(0, 3, 1, 1, 1.0, 0.0, 
                                                  GridBagConstraints.WEST, 
                                                  GridBagConstraints.NONE));
        labelPan.add(code, new GBC(1, 3, 1, 1, 1.0, 0.0, 
                                   GridBagConstraints.WEST, 
                                   GridBagConstraints.HORIZONTAL));
        labelPan.add(new JLabel("Units"), new GBC(2, 3, 1, 1, 1.0, 0.0, 
                                                  GridBagConstraints.WEST, 
                                                  GridBagConstraints.NONE));
        labelPan.add(units, new GBC(3, 3, 1, 1, 1.0, 0.0, 
                                    GridBagConstraints.WEST, 
                                    GridBagConstraints.HORIZONTAL));
        labelPan.add(new JLabel("Due"), new GBC(0, 4, 1, 1, 1.0, 0.0, 
                                                GridBagConstraints.WEST, 
                                                GridBagConstraints.NONE));
        labelPan.add(due, new GBC(1, 4, 1, 1, 1.0, 0.0, 
                                  GridBagConstraints.WEST, 
                                  GridBagConstraints.HORIZONTAL));
        labelPan.add(new JLabel("Paid"), new GBC(2, 4, 1, 1, 1.0, 0.0, 
                                                 GridBagConstraints.WEST, 
                                                 GridBagConstraints.NONE));
        labelPan.add(paid, new GBC(3, 4, 1, 1, 1.0, 0.0, 
                                   GridBagConstraints.WEST, 
                                   GridBagConstraints.HORIZONTAL));
        JPanel adjustPan = new JPanel(new GridBagLayout());
        adjustPan.setBorder(BorderFactory.createTitledBorder("Adjustments"));

        JPanel creditPan = new JPanel(new GridBagLayout());

        // default credit to 0.00
        _info.setText("");  // ID or comment
        // Every amount starts at "0.00" because addRow() treats exactly that text as "not in use"
        // and leaves its checkbox cleared.
        _amount.setText("0.00"); // Paid
        _thCredit.setText("0.00");
        _adjustOP.setText("0.00");
        _adjustCON.setText("0.00");
        _adjustWO.setText("0.00");
        _adjustNP.setText("0.00");
        _adjustDED.setText("0.00");
        _adjustCP.setText("0.00");
        _adjustCI.setText("0.00");

        // Remaining balance preselects one adjustment: due 100 and paid 80 gives 20, so Write Off
        // shows "20.00"; due 50 and paid 60 gives -10, so Over Payment shows "-10.00". A
        // difference of exactly 0 leaves Over Payment at "0.00", so no box starts checked.
        float diff = _ci.getDue() - _ci.getPaid();
        // default value is write off (positive differance)
        if (diff > 0.0f) {
            _adjustWO.setText(_df.format(diff));
        }
        else {
            _adjustOP.setText(_df.format(diff));
        }

        // Amount Paid gets no checkbox, so it is never made read-only here and ok() always parses
        // it for a partial payment.
        if (_action.equals(PerformAction.PARTIAL))
            addRow(adjustPan, false, "Amount Paid", _amount);

        if (_action.equals(PerformAction.ADJUST) || 
            _action.equals(PerformAction.UNADJUST)) {
            addRow(adjustPan, true, "Over Payment", _adjustOP);
            addRow(adjustPan, true, "Contractual Adjustment", _adjustCON);
            addRow(adjustPan, true, "Write Off", _adjustWO);
            addRow(adjustPan, true, "Next Payor", _adjustNP);
            addRow(adjustPan, true, "Patient Deductible", _adjustDED);
            addRow(adjustPan, true, "Patient CoPay", _adjustCP);
            addRow(adjustPan, true, "Patient CoInsurance", _adjustCI);
            // Therapist credit goes in the separate credit panel but is enabled by a checkbox like
            // the adjustments, and ok() records it as the eighth adjustment flag.
            addRow(creditPan, true, "Therapist Credit (Dollars)", _thCredit);
        }

        // An unadjust is the only action that has no payor ID row; _info then stays empty and ok()
        // falls back to the item name.
        if (!_action.equals(PerformAction.UNADJUST))
            addRow(creditPan, false, "Payor ID", _info);

        JPanel buttonPan = new JPanel(new GridBagLayout());
        buttonPan.add(new JButton(okAction), new GBC(0, 0, 1, 1, 1.0, 0.0, 
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE));
        buttonPan.add(new JButton(cancelAction), new GBC(1, 0, 1, 1, 1.0, 0.0, 
                                                     GridBagConstraints.EAST,
                                                     GridBagConstraints.NONE));

        Container contents = getContentPane();
        contents.setLayout(new GridBagLayout());
        contents.add(labelPan, new GBC(0, 0, 1, 1, 1.0, 0.0, 
                                     GridBagConstraints.CENTER, 
                                     GridBagConstraints.HORIZONTAL));
        contents.add(adjustPan, new GBC(0, 1, 1, 1, 1.0, 0.0, 
                                        GridBagConstraints.WEST, 
                                        GridBagConstraints.NONE));
        contents.add(creditPan, new GBC(0, 2, 1, 1, 1.0, 0.0, 
                                        GridBagConstraints.WEST, 
                                        GridBagConstraints.NONE));
        contents.add(buttonPan, new GBC(0, 3, 1, 1, 1.0, 0.0, 
                                        GridBagConstraints.CENTER, 
                                        GridBagConstraints.NONE));

        // Focus goes to the button row rather than to a text field, so no amount is selected for
        // typing when the dialog opens.
        buttonPan.requestFocusInWindow();
    }

    /**
     * Adds one label row. With showCB, a checkbox controls the field: checked makes it editable,
     * unchecked resets it to "0.00" and locks it. ok() reads isEditable() as the "enabled" flag,
     * so that coupling must be kept. For UNADJUST every box starts checked and the text field is
     * never added to the panel, so its value stays 0.00 and only the checkbox state matters.
     */
    private void addRow(JPanel pan, boolean showCB, String lbl, JTextField tf) {
        if(showCB) {
            final JCheckBox jcb = new JCheckBox();
            // A field pre-filled with a nonzero default (the write-off or overpayment set from the
            // balance) starts checked, so that default is submitted unless the user clears it.
            if (!tf.getText().equals("0.00") && !_action.equals(PerformAction.UNADJUST)) {
                jcb.setSelected(true);
            }
            else {
                // Resetting the text here keeps the rule that a disabled field always holds
                // "0.00".
                tf.setText("0.00");
                tf.setEditable(false);
                if (_action.equals(PerformAction.UNADJUST)) {
                    jcb.setSelected(true);
                    tf.setEditable(true);
                }
            }
            jcb.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        if (jcb.isSelected()) {
                            tf.setEditable(true);
                        }
                        else {
                            tf.setText("0.00");
                            tf.setEditable(false);
                        }
                    }
                });

            pan.add(jcb, new GBC(0, _row, 1, 1, 0.0, 0.0, 
                              GridBagConstraints.WEST, 
                              GridBagConstraints.NONE));
        }

      // The label is always placed in column 1, so rows with and without a checkbox line up.
      pan.add(new JLabel(lbl), new GBC(1, _row, 1, 1, 1.0, 0.0, 
                                     GridBagConstraints.WEST, 
                                       GridBagConstraints.NONE));
      if (!_action.equals(PerformAction.UNADJUST)) {
          pan.add(tf, new GBC(2, _row, 1, 1, 1.0, 0.0, 
                              GridBagConstraints.WEST, 
                              GridBagConstraints.NONE));
      }

      // Advanced on every call, whichever panel was filled.
      _row++;
    }

    private void cancel() {
        // A null result tells the caller of show() that nothing is to be performed.
        _item = null;
        dispose();
    }

    private void ok() {

        // remaining amount, rounded to cents
        String m = "";

        // Rounds the balance to cents by formatting and parsing it again: due 100 and paid 33.333
        // gives 66.667, which becomes 66.67. Later range checks compare against this value, not
        // the raw difference.
        float due = new Float(_df.format(_ci.getDue() - _ci.getPaid()));
        String adId = _info.getText();
        // A blank payor ID falls back to the claim item name, so the ID passed to PerformItem is
        // never empty unless the name is.
        if (adId.equals(""))
            adId = _ci.getName();

        // Rejects the input but keeps the dialog open so the user can shorten the ID.
        if (adId.length() > 40) {
            MsgDlg.showError(CIActionDialog.this, "Payor ID is too long");
            return;
        }

        float amt = 0.0f, th = 0.0f, op = 0.0f, con = 0.0f, wo =0.0f;
        float np =0.0f, ded = 0.0f, cp = 0.0f, ci = 0.0f;

        // m is set before each parse, so a NumberFormatException from new Float names the first
        // field that failed. Disabled fields are skipped and keep 0.
        try {
            // parse values for validity
            m = "Invalid value for Amount Paid";
            if(_amount.isEditable())
                amt = new Float(_amount.getText());

            m = "Invalid value for Therapist Credit";
            if(_thCredit.isEditable())
                th = new Float(_thCredit.getText());

            m = "Invalid value for Over Payment";
            if(_adjustOP.isEditable())
                op = new Float(_adjustOP.getText());

            m = "Invalid value for Contractual Adjustment";
            if(_adjustCON.isEditable())
                con = new Float(_adjustCON.getText());

            m = "Invalid value for Write Off";
            if(_adjustWO.isEditable())
                wo = new Float(_adjustWO.getText());

            m = "Invalid value for Next Payor";
            if(_adjustNP.isEditable())
                np = new Float(_adjustNP.getText());

            m = "Invalid value for Patient Deductible";
            if(_adjustDED.isEditable())
                ded = new Float(_adjustDED.getText());

            m = "Invalid value for Patient CoPay";
            if(_adjustCP.isEditable())
                cp = new Float(_adjustCP.getText());

            m = "Invalid value for Patient CoInsurance";
            if(_adjustCI.isEditable())
                ci = new Float(_adjustCI.getText());
        }
        catch (Exception e) {
            MsgDlg.showError(CIActionDialog.this, m);
            return;
        }

        // validate values and build the perform item
        try {
            // Cleared first so that every early return below leaves no stale result if the user
            // then closes the dialog.
            _item = null;
            // handle various performable actions
            if (_action.equals(PerformAction.PAID) || 
                _action.equals(PerformAction.PARTIAL) || 
                _action.equals(PerformAction.DENIED)) {
                _item = new PerformItem(_ci.getId(), _action, adId,
                                        amt);

            }
            else if (_action.equals(PerformAction.ADJUST) || 
                     _action.equals(PerformAction.UNADJUST)) {
                // only when at least one adjustment is enabled
                if (_adjustOP.isEditable() || _adjustCON.isEditable() || _adjustWO.isEditable()
                    || _adjustNP.isEditable() || _adjustDED.isEditable() || _adjustCP.isEditable()
                    || _adjustCI.isEditable() || _thCredit.isEditable()) {
                    // record which fields were modified and parse
                    VBitSet toSet = 
                        new VBitSet(0, PerformItem.ADJUST_LABELS.length);

                    if(_adjustOP.isEditable()) toSet.set(0, true);
                    if(_adjustCON.isEditable()) toSet.set(1, true);
                    if(_adjustWO.isEditable()) toSet.set(2, true);
                    if(_adjustNP.isEditable()) toSet.set(3, true);
                    if(_adjustDED.isEditable()) toSet.set(4, true);
                    if(_adjustCP.isEditable()) toSet.set(5, true);
                    if(_adjustCI.isEditable()) toSet.set(6, true);
                    if(_thCredit.isEditable()) toSet.set(7, true);

                    // Therapist credit is left out of the total; it is checked on its own below.
                    float total = op + con + wo + np + ded + cp + ci;
                    m = "The total adjusted amount ";
                    // The total must lie between 0 and the rounded balance on whichever side the
                    // balance falls. With due 20, a total of -1 is too low; with due -10, a total
                    // of -12 is too low.
                    if (due >= 0 && total < 0 || due < 0 && total < due) {
                        MsgDlg.showError(CIActionDialog.this, m + "is too low");
                        return;
                    }

                    // Upper bound of the same range: with due 20, a total of 25 is too high; with
                    // due -10, any positive total is too high.
                    if (due >= 0 && total > due || due < 0 && total > 0) {
                        MsgDlg.showError(CIActionDialog.this, m + "is too high");
                        return;
                    }

                    // Uses the item's full due amount, not the rounded remaining balance: for due
                    // -30, a credit of -40 is rejected and -20 is allowed.
                    if(_ci.getDue() >= 0 && th < 0 || _ci.getDue() < 0 && th < _ci.getDue()) {
                        MsgDlg.showError(CIActionDialog.this, "Therapist credit is too low");
                        return;
                    }

                    // A credit larger than the entered overpayment needs confirmation: op -10 with
                    // credit 15 asks first, and choosing Cancel returns with the dialog still
                    // open.
                    if(op < 0 && th > (0 - op)) {
                        String msg = "Therapist credit exceeds overpayment "+
                            "amount.  Click OK to accept credit amount.";

                        if(JOptionPane.OK_OPTION != 
                           JOptionPane.showConfirmDialog(CIActionDialog.this,
                                                         msg,
                                                         "Allow more than overpaid?",
                                                         JOptionPane.OK_CANCEL_OPTION,
                                                         JOptionPane.WARNING_MESSAGE))
                            return;
                    }

                    // When no checkbox or credit field was enabled, this is never reached; _item
                    // stays null and the dialog closes just as on cancel.
                    _item = new PerformItem(_ci.getId(), _action, adId, op,
                                            con, wo, np, ded, cp, ci, th, 
                                            toSet);
                }
            }
            else {
                // An unknown action shows an error, but the code still falls through to dispose(),
                // so show() returns null.
                MsgDlg.showError(CIActionDialog.this, "Unhandled action: " +_action);
            }

            // Closing here ends the modal loop in show(), which then returns _item.
            dispose();
        }
        catch (Exception e) {
            // Any exception raised while building the PerformItem is shown, and the dialog stays
            // open with _item null.
            MsgDlg.showException(CIActionDialog.this, e);
            return;
        }
    }
}
