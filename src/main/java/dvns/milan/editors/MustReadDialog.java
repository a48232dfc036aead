/*
 * Shows a modal prompt that counts the chart's services whose current sequence has the MustRead
 * flag and offers to walk through them. The static show method picks a Dialog or Frame owner from
 * the given component and blocks until the dialog is disposed. Review hands each flagged service
 * in turn to the editor's service IO, using the original component as the edit parent, then closes
 * the dialog.
 */
package dvns.milan.editors;

import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class MustReadDialog extends JDialog {
    /**
     * Component passed to show, kept as the parent for each edit call even when the window owner
     * came from its top-level ancestor.
     */
    private Component _parent;
    private ServiceEditor _serviceEditor;

    private MustReadDialog(Dialog parent, Component component, ServiceEditor serviceEditor) {
        super(parent, "Notes MUST be read before creating new note.", true);
        _parent = component;
        _serviceEditor = serviceEditor;
        init();
    }

    private MustReadDialog(Frame parent, Component component, ServiceEditor serviceEditor) {
        super(parent, "Notes MUST be read before creating new note.", true);
        _parent = component;
        _serviceEditor = serviceEditor;
        init();
    }

    /**
     * Accepts a Dialog, a Frame or a JComponent inside one of them, and throws for anything else.
     * Because the dialog is modal, setVisible does not return until Review or Cancel disposes it.
     */
    public static void show(Component component, ServiceEditor serviceEditor) {
        final MustReadDialog d;
        if (component instanceof Dialog)
            d = new MustReadDialog((Dialog) component, component, serviceEditor);
        else if (component instanceof Frame)
            d = new MustReadDialog((Frame) component, component, serviceEditor);
        else if (component instanceof JComponent) {
            // Retries with the enclosing window; a component with no top-level ancestor arrives
            // here as null, matches no branch and throws.
            show(((JComponent) component).getTopLevelAncestor(), serviceEditor);
            return;
        } else
            throw new RuntimeException("Invalid parent component");
        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        d.pack();
        d.setLocationRelativeTo(d.getParent());
        d.setVisible(true);
    }

    private void init() {
        JPanel panel = new JPanel(new GridBagLayout());

        // Counted once when the dialog is built, so the label does not change while notes are
        // being reviewed.
        int flagCount = 0;
        for (Object element : _serviceEditor.getChart().getServices()) {
            if (element instanceof Service) {
                Service service = (Service) element;
                if (service.getCurrent().getFlag(ServiceSequence.Flags.MustRead.getId()))
                    flagCount++;
            }
        }

        panel.add(new JLabel("There are " + flagCount + " note(s) that must be reviewed before creating any new notes."),
                new GBC(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));

        JButton reviewButton = new JButton(new AbstractAction("Review Notes") {
            public void actionPerformed(ActionEvent ev) {
                review();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent ev) {
                cancel();
            }
        });

        panel.add(reviewButton, new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE));
        panel.add(cancelButton, new GBC(1, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE));

        setContentPane(panel);
    }

    private void cancel() {
        dispose();
    }

    private void review() {
        Service service;

        // Each pass rescans the chart from the start and stops only when next finds no service
        // with the MustRead flag still set.
        while ((service = next()) != null)
            _serviceEditor.getServiceIO().edit(_parent, service);

        dispose();
    }

    /**
     * Returns the first flagged service in chart order, or null when none is flagged; non-Service
     * entries in the chart are skipped.
     */
    private Service next() {
        Service result;

        for (Object element : _serviceEditor.getChart().getServices()) {
            if (element instanceof Service) {
                Service service = (Service) element;
                if (service.getCurrent().getFlag(ServiceSequence.Flags.MustRead.getId())) {
                    result = service;
                    return result;
                }
            }
        }

        return null;
    }
}
