package dvns.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * A progress monitor that keeps its own count, so callers step it forward instead of setting
 * absolute values, and can widen its range as more steps become known.
 */
public class IncrementingProgressMonitor extends ProgressMonitor {
    private int _progress;

    public IncrementingProgressMonitor(Component parent, Object message, String note, int min,
            int max) {
        super(parent, message, note, min, max);
        // The count starts at min, so the first increment reports min + 1.
        _progress = min;
    }

    public void increment() {
        setProgress(++_progress);
    }

    public void increment(String note) {
        setNote(note);
        increment();
    }

    public void incrementMax(int steps) {
        // Only the range widens and the count is kept, so the shown fraction drops when steps are
        // added.
        setMaximum(getMaximum() + steps);
    }
}
