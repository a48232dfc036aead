package dvns.util;

/**
 * The user name or password was not accepted. With a count, the message also gives the failed
 * login attempts the server has counted.
 */
public class BadUserNamePasswordException extends Exception {
    private final int _attempts;

    public BadUserNamePasswordException() {
        super("The user name or password is not correct.");
        // 0 means no count was given.
        _attempts = 0;
    }

    public BadUserNamePasswordException(int attempts) {
        super("The user name or password is not correct.\n" + attempts + " failed login "
              + (attempts == 1 ? "attempt." : "attempts."));
        _attempts = attempts;
    }

    public int getAttempts() {
        return _attempts;
    }
}
