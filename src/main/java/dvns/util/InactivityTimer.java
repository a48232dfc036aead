package dvns.util;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches for keyboard and mouse activity in the application. After a stretch without any, it
 * runs a warning task and later an exit task; a tick task runs at a fixed rate meanwhile. Any
 * activity starts the stretch again, unless resets are blocked.
 */
public class InactivityTimer implements AWTEventListener {
    private static final InactivityTimer _instance = new InactivityTimer();

    private Timer _timer;
    private TimerTask _warn;
    private TimerTask _exit;
    private TimerTask _pendingWarn;
    private TimerTask _pendingExit;
    private long _warnDelay;
    private long _exitDelay;
    private boolean _blocked;

    private InactivityTimer() {
    }

    public static InactivityTimer getInstance() {
        return _instance;
    }

    /**
     * @param tickSecs period of the tick task
     * @param warnToExitSecs time from the warning to the exit
     * @param exitSecs time without activity until the exit
     */
    public synchronized void start(int tickSecs, int warnToExitSecs, int exitSecs,
                                   TimerTask tick, TimerTask warn, TimerTask exit) {
        stop();
        // A daemon thread, so pending tasks do not keep the JVM running.
        _timer = new Timer("InactivityTimer", true);
        // At a fixed rate, late runs are caught up so the ticks keep their average period.
        _timer.scheduleAtFixedRate(wrap(tick), tickSecs * 1000L, tickSecs * 1000L);
        _warn = warn;
        _exit = exit;
        // The warning comes warnToExitSecs before the exit; for example, exitSecs 900 with
        // warnToExitSecs 60 warns after 840 s.
        _warnDelay = (exitSecs - warnToExitSecs) * 1000L;
        _exitDelay = exitSecs * 1000L;
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        reset();
    }

    public synchronized void stop() {
        // Removing a listener that was never added does nothing, so stop can run before any start.
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        if (_timer != null) {
            // Cancelling the timer discards the tick and any pending warning and exit.
            _timer.cancel();
            _timer = null;
        }
        _blocked = false;
    }

    /** Activity no longer restarts the stretch until the next reset. */
    public synchronized void blockReset() {
        _blocked = true;
    }

    /** Lifts a block and starts the stretch without activity again. */
    public synchronized void reset() {
        _blocked = false;
        // Before start or after stop there is nothing to schedule, but the block is still lifted.
        if (_timer == null) return;
        if (_pendingWarn != null) _pendingWarn.cancel();
        if (_pendingExit != null) _pendingExit.cancel();
        // Removes the cancelled tasks from the queue, which would otherwise grow with every key or
        // mouse event.
        _timer.purge();
        _pendingWarn = wrap(_warn);
        _pendingExit = wrap(_exit);
        _timer.schedule(_pendingWarn, _warnDelay);
        _timer.schedule(_pendingExit, _exitDelay);
    }

    public synchronized void eventDispatched(AWTEvent event) {
        // Called on the event dispatch thread for every key and mouse event.
        if (!_blocked) reset();
    }

    /** A TimerTask can be scheduled only once, so each scheduling runs the task through a new one. */
    private static TimerTask wrap(final TimerTask task) {
        return new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };
    }
}
