/*
 * A modal Swing dialog that edits one patient payor record and hands back either a newly built
 * record or null. The static show method picks an owner window, builds the dialog, blocks until it
 * closes and then reads the outcome from a static Result holder. init lays out patient, insured
 * and other-insured panels, fills them from the given record, and wires combo listeners that
 * enable or clear dependent fields. Editing needs the caller's flag, an online session and the
 * EDITPATIENTPAYOR permission; otherwise every input is locked and only a Close button appears.
 * The OK action packs the insured fields into colon-joined strings, checks them, and stores the
 * new record before disposing.
 */
package dvns.milan.editors;

import dvns.data.Gender;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Lookup.YesNo;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.ProgramType.AppType;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.Relation;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToString;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.joda.time.LocalDate;

import static dvns.milan.data.Lookup.YesNo.NO;
import static dvns.milan.data.Lookup.YesNo.YES;
import static dvns.milan.data.Payor.BillType.SELFPAY;
import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.WEST;

public class PatientPayorSetDialog extends JDialog {
    /**
     * Shared by every instance: init replaces it and show reads it after the modal dialog closes,
     * so a second dialog opened before the first returns would overwrite the first one's outcome.
     */
    private static Result _result;
    /**
     * Assigned at the start of init; both the permission check and the OK action's app-type test
     * read it, so it must be set before either runs.
     */
    private static Session _session;

    /**
     * Mutable holder for the dialog's outcome. It starts as the record passed to show, which may
     * be null; OK replaces it with the rebuilt record and Cancel sets it to null. Closing with the
     * window's title-bar button runs neither handler, so show then returns the original record
     * unchanged.
     */
    class Result {
        private PatientPayorSet _pps = null;

        public Result() {
            _pps = null;
        }

        public Result(PatientPayorSet pps) {
            _pps = pps;
        }

        public void setResult(PatientPayorSet pps) {
            _pps = pps;
        }

        public PatientPayorSet getResult() {
            return _pps;
        }
    }

    /**
     * Resolves the owner window before building the dialog. A Dialog parent owns it directly; null
     * or a Frame goes through the Frame constructor, and casting null is allowed; any other
     * JComponent recurses with its top-level ancestor. For example, a button inside a frame
     * resolves to that frame, and a component in no window yields a null ancestor, which lands in
     * the null branch. Any other parent type throws.
     */
    public static PatientPayorSet show(Component parent, Session session,
            PatientPayorSet pps, boolean calcRW) {
        PatientPayorSetDialog dialog = new PatientPayorSetDialog();
        if (parent instanceof Dialog) {
            dialog = new PatientPayorSetDialog((Dialog) parent, session, pps,
                    calcRW);
        } else if (parent == null || parent instanceof Frame) {
            dialog = new PatientPayorSetDialog((Frame) parent, session, pps,
                    calcRW);
        } else if (parent instanceof JComponent) {
            return show(((JComponent) parent).getTopLevelAncestor(), session, pps,
                    calcRW);
        } else {
            throw new RuntimeException("Invalid parent component");
        }

        MilanApp.forceFit(dialog, false);
        // The dialog is modal, so this call blocks until an OK or Cancel handler disposes it; only
        // then is the result ready to read.
        dialog.setVisible(true);
        return _result.getResult();
    }

    private PatientPayorSetDialog() {
        // private constructor
    }

    private PatientPayorSetDialog(Dialog owner, Session session, PatientPayorSet pps,
            boolean calcRW) {
        // The final true makes the dialog modal, which show relies on to wait for the user.
        super(owner, "Edit Patient Payor", true);
        init(session, pps, calcRW);
    }

    private PatientPayorSetDialog(Frame owner, Session session, PatientPayorSet pps,
            boolean calcRW) {
        super(owner, "Edit Patient Payor", true);
        init(session, pps, calcRW);
    }

    private void init(Session session, PatientPayorSet pps, boolean calcRW) {
        // This must come before forceReadOnlyIfNecessary, which reads the static session.
        _session = session;
        _result = new Result(pps);
        // From here on calcRW is true only if the caller asked for editing and the session allows
        // it; a caller passing true while offline still gets a read-only dialog.
        calcRW = forceReadOnlyIfNecessary(calcRW);

        List<Payor> payors = getPayors(session);
        List<Relation> relations = getRelations();

        JPanel patientPanel = new JPanel(new GridBagLayout());
        patientPanel.setBorder(BorderFactory.createTitledBorder("Patient"));
        JPanel patientFields = new JPanel(new GridBagLayout());

        JComboBox payorCombo = new JComboBox(payors.toArray());
        JComboBox relationCombo = new JComboBox(relations.toArray());
        relationCombo.setToolTipText("Items in ALL CAPS are valid for all billers," +
                " others are included for historical purposes.");
        // Copay runs from 0 to 50 in steps of 1, and the percent spinner from 1 to 100 with 100 as
        // its default.
        JSpinner copaySpinner = new JSpinner(new SpinnerNumberModel(0, 0, 50, 1));
        JSpinner slidingSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 100,
                1));
        // The priority starts at 1 but steps by 100, so the up arrow goes 1, 101, 201 and so on up
        // to 1000. The down arrow from 1 would give -99, which is below the minimum, so the value
        // stays put.
        JSpinner prioritySpinner = new JSpinner(new SpinnerNumberModel(1, 0, 1000,
                100));
        JTextField fNameText = UIUtils.createTextField(0);
        JTextField lNameText = UIUtils.createTextField(0);
        JTextField account1Text = UIUtils.createTextField(0);
        JTextField account2Text = UIUtils.createTextField(0);
        JTextField account4Text = UIUtils.createTextField(0);

        DateTimeEditor effectiveField = new DateTimeEditor(true, "Effective");
        DateTimeEditor expiresField = new DateTimeEditor(true, "Expires");

        // calcRW is reassigned above, so it is not effectively final and the anonymous listeners
        // cannot capture it; this final copy is what they read.
        final boolean fCalcRW = calcRW;

        // The percent spinner is usable only when the chosen payor bills as SELFPAY and the dialog
        // is editable; any other payor, or no selection, disables it. This listener is the only
        // place that changes the spinner's enabled state.
        payorCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                slidingSpinner.setEnabled(false);
                Payor item = (Payor) payorCombo.getSelectedItem();
                if (item != null && item.getBillType() == SELFPAY) {
                    slidingSpinner.setEnabled(fCalcRW);
                }
            }
        });

        patientFields.add(new JLabel("Payor"), new GBC(0, 0, 1, 1, 0.0, 0.0, WEST,
                NONE));
        patientFields.add(payorCombo, new GBC(1, 0, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        patientFields.add(new JLabel("Copay"), new GBC(2, 0, 1, 1, 0.0, 0.0, WEST,
                NONE));
        patientFields.add(copaySpinner, new GBC(3, 0, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        patientFields.add(new JLabel("Percent"), new GBC(4, 0, 1, 1, 0.0, 0.0,
                WEST, NONE));
        patientFields.add(slidingSpinner, new GBC(5, 0, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        patientFields.add(new JLabel("Relation"), new GBC(0, 1, 1, 1, 0.0, 0.0,
                WEST, NONE));
        patientFields.add(relationCombo, new GBC(1, 1, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        patientFields
                .add(new JLabel("First Name"), new GBC(2, 1, 1, 1, 0.0, 0.0, WEST,
                        NONE));
        patientFields
                .add(fNameText, new GBC(3, 1, 1, 1, 1.0, 0.0, WEST, HORIZONTAL));
        patientFields
                .add(new JLabel("Last Name"), new GBC(4, 1, 1, 1, 0.0, 0.0, WEST,
                        NONE));
        patientFields
                .add(lNameText, new GBC(5, 1, 1, 1, 1.0, 0.0, WEST, HORIZONTAL));
        patientFields
                .add(new JLabel("Priority"), new GBC(0, 2, 1, 1, 0.0, 0.0, WEST,
                        NONE));
        patientFields
                .add(prioritySpinner, new GBC(1, 2, 1, 1, 1.0, 0.0, WEST, HORIZONTAL));
        patientFields.add(new JLabel("Payor ID"), new GBC(2, 2, 1, 1, 0.0, 0.0,
                WEST, NONE));
        patientFields.add(account1Text, new GBC(3, 2, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        patientFields.add(new JLabel("Account4"), new GBC(0, 3, 1, 1, 0.0, 0.0,
                WEST, NONE));
        patientFields
                .add(account4Text, new GBC(1, 3, 1, 1, 1.0, 0.0, WEST, HORIZONTAL));
        patientFields.add(new JLabel("Effective"), new GBC(2, 3, 1, 1, 0.0, 0.0,
                WEST, NONE));
        patientFields.add(effectiveField, new GBC(3, 3, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        patientFields.add(new JLabel("Expires"), new GBC(4, 3, 1, 1, 0.0, 0.0, WEST,
                NONE));
        patientFields.add(expiresField, new GBC(5, 3, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));

        JPanel referringPhysicianPanel = new JPanel(new GridBagLayout());
        JTextField referringText = UIUtils.createTextField(0);
        referringPhysicianPanel.add(new JLabel("Referring Physician"), new GBC(0,
                0, 1, 1, 0.0, 0.0, CENTER, NONE));
        referringPhysicianPanel.add(referringText, new GBC(1, 0, 1, 1, 1.0, 0.0,
                CENTER, HORIZONTAL));
        referringPhysicianPanel.add(new JLabel("Referring Physician NPI"), new GBC(
                2, 0, 1, 1, 0.0, 0.0, CENTER, NONE));
        referringPhysicianPanel.add(account2Text, new GBC(3, 0, 1, 1, 1.0, 0.0,
                WEST, HORIZONTAL));


        JPanel insuredRootPanel = new JPanel(new GridBagLayout());
        insuredRootPanel.setBorder(BorderFactory.createTitledBorder("Insured"));
        JTextField insuredFNameText = UIUtils.createTextField(0);
        JTextField insuredLNameText = UIUtils.createTextField(0);
        JTextField insuredAddressText = UIUtils.createTextField(0);
        JTextField insuredCityText = UIUtils.createTextField(0);
        JTextField insuredStateText = UIUtils.createTextField(0);
        JTextField insuredZipText = UIUtils.createTextField(0);
        JTextField insuredPhoneText = UIUtils.createTextField(0);
        JTextField insuredPolicyText = UIUtils.createTextField(0);
        JTextField insuredPlanText = UIUtils.createTextField(0);
        JTextField insuredJobText = UIUtils.createTextField(0);
        DateTimeEditor insuredDOBField =
                new DateTimeEditor(false, "Insured " + "DOB");
        JComboBox insuredMFCombo = new JComboBox(Gender.values());

        // When the relation is self, the insured name, address, phone, DOB and sex inputs are
        // locked and emptied, because those values are not saved for a self relation. Otherwise
        // they follow fCalcRW. The policy, plan and employer fields are left alone here.
        relationCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean self =
                        ((Relation) relationCombo.getSelectedItem()).isSelf();

                insuredFNameText.setEditable(fCalcRW && !self);
                insuredLNameText.setEditable(fCalcRW && !self);
                insuredAddressText.setEditable(fCalcRW && !self);
                insuredCityText.setEditable(fCalcRW && !self);
                insuredStateText.setEditable(fCalcRW && !self);
                insuredZipText.setEditable(fCalcRW && !self);
                insuredPhoneText.setEditable(fCalcRW && !self);
                insuredDOBField.setEnabled(fCalcRW && !self);
                insuredMFCombo.setEnabled(fCalcRW && !self);

                // Clearing keeps stale insured data from showing, although OK skips these fields
                // for self anyway.
                if (self) {
                    insuredFNameText.setText("");
                    insuredLNameText.setText("");
                    insuredAddressText.setText("");
                    insuredCityText.setText("");
                    insuredStateText.setText("");
                    insuredZipText.setText("");
                    insuredPhoneText.setText("");
                    insuredMFCombo.setSelectedIndex(-1);
                    insuredDOBField.setLocalDate(null);
                }
            }
        });


        insuredRootPanel.add(new JLabel("Phone"), new GBC(0, 0, 1, 1, 0.0, 0.0,
                WEST, NONE));
        insuredRootPanel.add(insuredPhoneText, new GBC(1, 0, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        insuredRootPanel.add(new JLabel("First Name"), new GBC(2, 0, 1, 1, 0.0, 0.0,
                WEST, NONE));
        insuredRootPanel.add(insuredFNameText, new GBC(3, 0, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        insuredRootPanel.add(new JLabel("Last Name"), new GBC(4, 0, 1, 1, 0.0, 0.0,
                WEST, NONE));
        insuredRootPanel.add(insuredLNameText, new GBC(5, 0, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));

        insuredRootPanel.add(new JLabel("Plan Name"), new GBC(0, 1, 1, 1, 0.0, 0.0,
                WEST, NONE));
        insuredRootPanel.add(insuredPlanText, new GBC(1, 1, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        insuredRootPanel.add(new JLabel("Employer"), new GBC(2, 1, 1, 1, 0.0, 0.0,
                WEST, NONE));
        insuredRootPanel.add(insuredJobText, new GBC(3, 1, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        insuredRootPanel
                .add(new JLabel("Group"), new GBC(4, 1, 1, 1, 0.0, 0.0, WEST, NONE));
        insuredRootPanel.add(insuredPolicyText, new GBC(5, 1, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));

        insuredRootPanel.add(new JLabel("Address"), new GBC(0, 2, 1, 1, 0.0, 0.0,
                WEST, NONE));
        insuredRootPanel.add(insuredAddressText, new GBC(1, 2, 1, 1, 1.0, 0.0,
                WEST, HORIZONTAL));
        insuredRootPanel.add(new JLabel("City"), new GBC(2, 2, 1, 1, 0.0, 0.0, WEST,
                NONE));
        insuredRootPanel.add(insuredCityText, new GBC(3, 2, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        insuredRootPanel.add(new JLabel("State"), new GBC(4, 2, 1, 1, 0.0, 0.0,
                WEST, NONE));
        insuredRootPanel.add(insuredStateText, new GBC(5, 2, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));

        insuredRootPanel.add(new JLabel("ZIP"), new GBC(0, 3, 1, 1, 0.0, 0.0, WEST,
                NONE));
        insuredRootPanel.add(insuredZipText, new GBC(1, 3, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        insuredRootPanel.add(new JLabel("DOB"), new GBC(2, 3, 1, 1, 0.0, 0.0, WEST,
                NONE));
        insuredRootPanel.add(insuredDOBField, new GBC(3, 3, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        insuredRootPanel.add(new JLabel("Sex"), new GBC(4, 3, 1, 1, 0.0, 0.0, WEST,
                NONE));
        insuredRootPanel.add(insuredMFCombo, new GBC(5, 3, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));

        JPanel otherInsuredPanel = new JPanel(new GridBagLayout());
        otherInsuredPanel.setBorder(BorderFactory.createTitledBorder("Other "
                + "Insured"));
        JComboBox otherInsuredCombo = new JComboBox(YesNo.values());
        JTextField otherFNameText = UIUtils.createTextField(0);
        JTextField otherLNameText = UIUtils.createTextField(0);
        JTextField otherPolicyText = UIUtils.createTextField(0);
        JTextField otherPlanText = UIUtils.createTextField(0);
        JTextField otherJobText = UIUtils.createTextField(0);
        DateTimeEditor otherDOBField = new DateTimeEditor(false,
                "Other Insured DOB");
        JComboBox otherMFCombo = new JComboBox(Gender.values());

        // Mirrors the relation listener. The other-insured inputs are usable only when Other Plan
        // is YES in an editable dialog, and choosing NO locks and empties them.
        otherInsuredCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean othInsured = ((YesNo) otherInsuredCombo.getSelectedItem())
                        == YES;
                otherFNameText.setEditable(fCalcRW && othInsured);
                otherLNameText.setEditable(fCalcRW && othInsured);
                otherPolicyText.setEditable(fCalcRW && othInsured);
                otherPlanText.setEditable(fCalcRW && othInsured);
                otherJobText.setEditable(fCalcRW && othInsured);
                otherDOBField.setEnabled(fCalcRW && othInsured);
                otherMFCombo.setEnabled(fCalcRW && othInsured);

                if (!othInsured) {
                    otherFNameText.setText("");
                    otherLNameText.setText("");
                    otherPolicyText.setText("");
                    otherPlanText.setText("");
                    otherJobText.setText("");
                    otherMFCombo.setSelectedIndex(-1);

                    otherDOBField.setLocalDate(null);
                }
            }
        });

        otherInsuredPanel.add(new JLabel("Other Plan"), new GBC(0, 0, 1, 1, 0.0,
                0.0, WEST, NONE));
        otherInsuredPanel.add(otherInsuredCombo, new GBC(1, 0, 1, 1, 1.0, 0.0,
                WEST, HORIZONTAL));
        otherInsuredPanel.add(new JLabel("First Name"), new GBC(2, 0, 1, 1, 0.0,
                0.0, WEST, NONE));
        otherInsuredPanel.add(otherFNameText, new GBC(3, 0, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        otherInsuredPanel.add(new JLabel("Last Name"), new GBC(4, 0, 1, 1, 0.0,
                0.0, WEST, NONE));
        otherInsuredPanel.add(otherLNameText, new GBC(5, 0, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));

        otherInsuredPanel.add(new JLabel("Plan Name"), new GBC(0, 1, 1, 1, 0.0, 0.0,
                WEST, NONE));
        otherInsuredPanel.add(otherPlanText, new GBC(1, 1, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        otherInsuredPanel.add(new JLabel("Employer"), new GBC(2, 1, 1, 1, 0.0, 0.0,
                WEST, NONE));
        otherInsuredPanel.add(otherJobText, new GBC(3, 1, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        otherInsuredPanel.add(new JLabel("Group"), new GBC(4, 1, 1, 1, 0.0, 0.0,
                WEST, NONE));
        otherInsuredPanel.add(otherPolicyText, new GBC(5, 1, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));

        otherInsuredPanel.add(new JLabel("DOB"), new GBC(2, 2, 1, 1, 0.0, 0.0, WEST,
                NONE));
        otherInsuredPanel.add(otherDOBField, new GBC(3, 2, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));
        otherInsuredPanel.add(new JLabel("Sex"), new GBC(4, 2, 1, 1, 0.0, 0.0, WEST,
                NONE));
        otherInsuredPanel.add(otherMFCombo, new GBC(5, 2, 1, 1, 1.0, 0.0, WEST,
                HORIZONTAL));

        // JComboBox.setSelectedItem fires the action listeners, so this runs the listener above
        // and starts the other-insured inputs locked and empty. It comes before the fill below,
        // where selecting YES unlocks them again before they are filled.
        otherInsuredCombo.setSelectedItem(NO);

        // With no record, the combos keep their first items, and the payor and relation listeners
        // are not run here.
        if (pps != null) {
            // Selecting the payor fires its listener, which sets the percent spinner's enabled
            // state for the stored payor.
            payorCombo.setSelectedItem(pps.getPayor());
            copaySpinner.setValue(pps.getCopay());
            slidingSpinner.setValue(pps.getSliding());
            prioritySpinner.setValue(pps.getPriority());

            effectiveField.setLocalDate(pps.getEffective());
            expiresField.setLocalDate(pps.getExpires());

            fNameText.setText(pps.getFirstName());
            lNameText.setText(pps.getLastName());
            insuredPolicyText.setText(pps.getInsPolicy());
            insuredJobText.setText(pps.getInsJob());
            // account1 is shown as Payor ID, account2 as the referring NPI, and account3 in the
            // insured Plan Name field. OK reads them back into the same constructor slots.
            account1Text.setText(pps.getAccount1());
            account2Text.setText(pps.getAccount2());
            insuredPlanText.setText(pps.getAccount3());
            account4Text.setText(pps.getAccount4());
            referringText.setText(pps.getRefPhys());

            // This fires the relation listener, which may clear the insured fields. That is why it
            // runs before those fields are filled below rather than after.
            relationCombo.setSelectedItem(pps.getRelation());

            insuredDOBField.setDate(null);
            insuredMFCombo.setSelectedIndex(-1);
            // Insured identity fields are loaded only for a non-self relation, matching the fields
            // that OK packs into the insured string.
            if (!pps.getRelation().isSelf()) {
                insuredFNameText.setText(pps.getInsFName());
                insuredLNameText.setText(pps.getInsLName());
                insuredAddressText.setText(pps.getInsAddr());
                insuredCityText.setText(pps.getInsCity());
                insuredStateText.setText(pps.getInsState());
                insuredZipText.setText(pps.getInsZip());
                insuredPhoneText.setText(pps.getInsPhone());
                insuredMFCombo.setSelectedItem(pps.getGender());
                insuredDOBField.setLocalDate(pps.getInsDOB());
            }

            otherDOBField.setDate(null);
            otherMFCombo.setSelectedIndex(-1);
            // A non-empty other-insured string counts as having another plan, which is the inverse
            // of OK writing an empty string when Other Plan is NO.
            if (pps.getOthInsured().length() > 0) {
                otherInsuredCombo.setSelectedItem(YES);
                otherFNameText.setText(pps.getOthFName());
                otherLNameText.setText(pps.getOthLName());
                otherPolicyText.setText(pps.getOthPolicy());
                otherPlanText.setText(pps.getOthPlan());
                otherJobText.setText(pps.getOthJob());
                otherMFCombo.setSelectedItem(pps.getOthGender());
                otherDOBField.setLocalDate(pps.getOthDOB());
            }
        }

        // These inputs follow only the final calcRW flag. The insured identity fields,
        // other-insured details and percent spinner are instead handled by their listeners, which
        // combine fCalcRW with the current selection.
        otherInsuredCombo.setEnabled(calcRW);
        payorCombo.setEnabled(calcRW);
        copaySpinner.setEnabled(calcRW);
        relationCombo.setEnabled(calcRW);
        prioritySpinner.setEnabled(calcRW);
        effectiveField.setEnabled(calcRW);
        expiresField.setEnabled(calcRW);
        fNameText.setEditable(calcRW);
        lNameText.setEditable(calcRW);
        insuredPolicyText.setEditable(calcRW);
        insuredJobText.setEditable(calcRW);
        account1Text.setEditable(calcRW);
        account2Text.setEditable(calcRW);
        insuredPlanText.setEditable(calcRW);
        // account4 is always read-only, even when editing is allowed; its shown value is passed
        // back into the new record unchanged.
        account4Text.setEditable(false);
        referringText.setEditable(calcRW);

        JPanel buttonPanel = new JPanel();

        JButton okButton = new JButton(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The set and patient numbers come from the record the dialog was opened with, so
                // the rebuilt record keeps the same identity.
                int set = _result.getResult().getSet();
                int patient = _result.getResult().getPatient();

                int copay = (Integer) copaySpinner.getValue();
                int percent = (Integer) slidingSpinner.getValue();
                int priority = (Integer) prioritySpinner.getValue();

                Payor p = (Payor) payorCombo.getSelectedItem();
                Relation r = (Relation) relationCombo.getSelectedItem();

                // Each failing check assigns this variable, so a later failure overwrites an
                // earlier one and only the last message is shown. For example, a bad NPI together
                // with an unreadable date shows only the date error.
                Object error = null;

                // Because && binds tighter than ||, the rule is: any non-digit fails, or a
                // non-empty value whose length is not 10 fails. So an empty value passes,
                // "123456789" fails on length and "12345-6789" fails on the hyphen.
                if (Pattern.compile("\\D").matcher(account2Text.getText()).find()
                        || account2Text.getText().length() > 0 && account2Text
                        .getText().length() != 10) {
                    error = "Referring NPI for must be blank or have 10 digits";
                }


                // Shows a warning only; it does not set error, so saving continues after the user
                // dismisses it. It fires when an NPI is entered, the client's app type is not HBT
                // and the payor id is not one of the three listed.
                if (account2Text.getText().length() != 0 && _session.getUser()
                        .getClient().getAppType() != AppType.HBT && p.getId() != 164
                        && p.getId() != 176
                        && p.getId() != 182) {
                    MsgDlg.showWarning(null, "Entering a referring NPI may result in " +
                            "denied claims.");
                }

                LocalDate expires = null;
                LocalDate effective = null;

                // An unreadable effective or expiry date makes getDate throw, and its message
                // becomes the error.
                try {
                    expires = expiresField.getDate();
                    effective = effectiveField.getDate();
                } catch (Exception ex) {
                    error = ex.getMessage();
                }

                // The policy and employer always lead the insured string, e.g. "G100:Acme" for a
                // self relation.
                String insuredData = insuredPolicyText.getText() + ":"
                        + insuredJobText.getText();

                // For a non-self relation, nine more fields are appended in the order DOB as SQL
                // date, gender id, first, last, address, city, state, ZIP and phone. The load side
                // reads them back through the record's getters. Any exception while formatting the
                // DOB or reading the gender is caught, and its message is used as the error.
                if (!r.isSelf()) {
                    try {
                        insuredData += ":" + DateUtils.formatSQLDate(insuredDOBField.getDate())
                                + ":" + ((Gender) insuredMFCombo.getSelectedItem()).getId()
                                + ":" + insuredFNameText.getText() + ":" + insuredLNameText.getText()
                                + ":" + insuredAddressText.getText() + ":" + insuredCityText
                                .getText() + ":" + insuredStateText.getText() + ":" +
                                insuredZipText.getText() + ":" + insuredPhoneText.getText();
                    } catch (Exception ex) {
                        error = ex.getMessage();
                    }
                }

                // Stays empty when Other Plan is NO, which the load code above reads as having no
                // other insured.
                String otherInsuredData = "";

                if ((YesNo) otherInsuredCombo.getSelectedItem() == YES) {
                    try {
                        // The order is DOB as SQL date, gender id, first name, last name, group,
                        // plan and employer, each separated by a colon.
                        otherInsuredData =
                                DateUtils.formatSQLDate(otherDOBField.getDate()) + ":"
                                        + ((Gender) otherMFCombo.getSelectedItem())
                                        .getId() + ":" + otherFNameText.getText() + ":"
                                        + otherLNameText.getText() + ":" +
                                        otherPolicyText.getText() + ":" + otherPlanText.getText
                                        () + ":" + otherJobText.getText();
                    } catch (Exception ex) {
                        error = ex.getMessage();
                    }
                }

                // The record is built even when an error is already pending, but it is only kept
                // if every check passes.
                PatientPayorSet actual = new PatientPayorSet(patient, priority,
                        set, percent, copay, effective, expires, p, r,
                        account1Text.getText(), account2Text.getText(),
                        insuredPlanText.getText(), account4Text.getText(),
                        referringText.getText(), fNameText.getText(),
                        lNameText.getText(), insuredData, otherInsuredData, true);

                if (error == null) {
                    // The record's own validation runs only when the field checks found nothing; a
                    // non-null return is treated as the message to show.
                    error = actual.validate();
                }

                // On success the result is stored before disposing, so show reads the new record
                // once setVisible returns. On failure the dialog stays open for correction.
                if (error == null) {
                    _result.setResult(actual);
                    PatientPayorSetDialog.this.dispose();
                } else {
                    MsgDlg.showError(PatientPayorSetDialog.this, error);
                }
            }

        });
        okButton.setMnemonic(KeyEvent.VK_S);
        // A read-only dialog never gets an OK button, so its only way out is the Close button or
        // the window frame.
        if (calcRW) {
            buttonPanel.add(okButton);
        }

        String cancel = "Cancel";

        // The same cancel action serves both modes; only its label changes when editing is locked.
        if (!calcRW) cancel = "Close";

        JButton cancelButton = new JButton(new AbstractAction(cancel) {
            public void actionPerformed(ActionEvent e) {
                // A null result tells the caller of show that nothing was saved.
                _result.setResult(null);
                PatientPayorSetDialog.this.dispose();
            }
        });
        cancelButton.setMnemonic(KeyEvent.VK_C);
        buttonPanel.add(cancelButton);
        // Cancel is the default button, so pressing Enter closes the dialog without saving.
        getRootPane().setDefaultButton(cancelButton);

        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // The patient fields and the referring physician row stack inside the titled Patient
        // panel, which then sits above the Insured and Other Insured panels in a single column.
        patientPanel.add(patientFields, new GBC(0, 0, 1, 1, 1.0, 0.0, WEST,
                BOTH));
        patientPanel.add(referringPhysicianPanel, new GBC(0, 1, 1, 1, 1.0, 0.0,
                WEST, BOTH));

        contentPane.add(patientPanel, new GBC(0, 0, 1, 1, 1.0, 0.0, WEST,
                BOTH));
        contentPane.add(insuredRootPanel, new GBC(0, 1, 1, 1, 1.0, 0.0, WEST,
                BOTH));
        contentPane.add(otherInsuredPanel, new GBC(0, 2, 1, 1, 1.0, 0.0, WEST,
                BOTH));

        contentPane.add(buttonPanel, new GBC(0, 3, 1, 1, 0.0, 0.0, WEST, BOTH));
    }

    private boolean forceReadOnlyIfNecessary(boolean calcRW) {
        // All three conditions must hold. For example, a caller passing true while the session is
        // offline gets false, and so does an online user without the EDITPATIENTPAYOR permission.
        return calcRW && _session.isOnline() && _session
                .hasPerm(Session.Perm.EDITPATIENTPAYOR);
    }

    /*
     * This utility method is here to sort items in the drop-down menus.
     */
    private List<Payor> getPayors(Session s) {
        // Copying into a new list means the sort below reorders only this list, not the collection
        // held by the session.
        List<Payor> l = new ArrayList<Payor>();

        l.addAll(s.getPayors());
        Collections.sort(l, new OrderByToStringIgnoreCase());

        return l;
    }

    /*
     * This utility method is to sort items in the drop-down menus.
     */
    private <T> List<T> getRelations() {
        // The unchecked cast lets the caller receive List<Relation> through type inference; the
        // items are sorted with OrderByToString, whereas payors use the case-insensitive
        // comparator.
        List<T> l = new ArrayList<T>();

        l.addAll((Collection<T>) Relation.get());
        Collections.sort(l, new OrderByToString());
        return l;
    }
}
