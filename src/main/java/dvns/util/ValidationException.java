package dvns.util;

/**
 * Data failed a validation rule; the message tells the user which.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        // processReturnHeader throws this for status 3, carrying the header's message.
        super(message);
    }
}
