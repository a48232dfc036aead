package dvns.util;

/**
 * An action handed to a component to run later, such as closing the window that holds it.
 */
public interface CallBack {
    /**
     * Takes nothing and returns nothing. Any state it needs lives in the implementation.
     */
    void perform();
}
