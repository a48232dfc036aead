package dvns.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A modal progress dialog: setVisible(true) blocks its caller until the worker that reports
 * progress calls close(). Progress and note updates may come from any thread.
 */
public class ModalProgress extends JDialog {
    private final JLabel _note;
    private final JProgressBar _bar;
    private volatile boolean _closed;

    public ModalProgress(String title, String message, String note, int min, int max, int value) {
        // With no owner, APPLICATION_MODAL blocks input to all of the application's windows.
        super((Window) null, title, Dialog.ModalityType.APPLICATION_MODAL);
        // The user cannot close it; only close() ends it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        _note = new JLabel(note);
        // A max below min is raised to min, so the bar's range is never inverted.
        _bar = new JProgressBar(min, Math.max(min, max));
        _bar.setValue(value);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(_bar, BorderLayout.CENTER);
        panel.add(_note, BorderLayout.SOUTH);
        setContentPane(panel);
    }

    public void setIndeterminate(boolean b) {
        _bar.setIndeterminate(b);
    }

    public void setProgress(final int value) {
        // Swing components must be changed on the event thread, so updates from the worker are
        // queued there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Any progress value turns an indeterminate bar back into a determinate one.
                _bar.setIndeterminate(false);
                _bar.setValue(value);
            }
        });
    }

    public void setNote(final String note) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _note.setText(note);
            }
        });
    }

    /**
     * Ends the dialog. A close that comes before the dialog is shown keeps it from being shown,
     * so a fast worker cannot leave the caller blocked.
     */
    public void close() {
        // The flag is set before the dispose is queued, so a setVisible(true) that has not yet run
        // sees it and returns at once.
        _closed = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // dispose runs on the event thread, and a blocked setVisible(true) returns once it
                // is done.
                dispose();
            }
        });
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            if (_closed) {
                return;
            }
            // The dialog is centred on the screen, as it has no owner.
            setLocationRelativeTo(null);
        }
        super.setVisible(b);
    }
}
