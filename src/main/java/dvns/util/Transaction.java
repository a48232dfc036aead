package dvns.util;

import java.io.DataInput;

import org.joda.time.DateTime;

/**
 * Base of the transaction classes: reads the return header that starts every answer and traces
 * the transactions sent.
 */
public class Transaction {
    /** The start of every answer: status, detail code (such as a new record's id) and a message. */
    public static class ReturnHeader {
        public int statusCode;
        public int detailCode;
        public String message;
        public String[] messages;

        public String getMessage(int i) {
            // Only index 0 exists, because the header carries a single message.
            return messages[i];
        }
    }

    /**
     * Reads the return header. Status 0 is success. Statuses 6, 7 and 10 are answers that the
     * callers read themselves and are returned; any other status throws: 1
     * BadUserNamePasswordException (with the failed attempts in the detail code), 2
     * LockoutException, 3 ValidationException, else an Exception with the message.
     */
    public static ReturnHeader processReturnHeader(DataInput in, int version) throws Exception {
        ReturnHeader header = new ReturnHeader();
        // The read order must match what the server writes: status, detail code, message.
        header.statusCode = in.readInt();
        header.detailCode = in.readInt();
        header.message = in.readUTF();
        header.messages = new String[] { header.message };
        switch (header.statusCode) {
            case 0:
            case 6:
            case 7:
            case 10:
                return header;
            case 1:
                // A detail code of 0 means the server sent no count of attempts.
                throw (header.detailCode == 0) ? new BadUserNamePasswordException()
                                               : new BadUserNamePasswordException(header.detailCode);
            case 2:
                throw new LockoutException(header.message);
            case 3:
                throw new ValidationException(header.message);
            default:
                throw new Exception(header.message);
        }
    }

    public static void log(String name, int version) {
        log(name, version, "");
    }

    public static void log(String name, int version, String what) {
        // Joda's DateTime prints as ISO 8601 with the zone offset.
        System.out.println(new DateTime() + " " + name + " v" + version + " " + what);
    }
}
