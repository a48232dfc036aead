package dvns.milan.editors;

/**
 * Tells that the scanning process is still running, so the chart can be neither saved nor left.
 */
public class ScannerRunningException extends Exception {
    /**
     * Passes the message unchanged to Exception, so callers can show it as is.
     */
    public ScannerRunningException(String message) {
        super(message);
    }
}
