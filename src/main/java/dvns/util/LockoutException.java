package dvns.util;

/**
 * The server refused a login because the account is locked.
 */
public class LockoutException extends Exception {
    public LockoutException(String message) {
        // The message is the return header's message as the server sent it.
        super(message);
    }
}
