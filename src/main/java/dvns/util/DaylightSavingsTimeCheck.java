package dvns.util;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * Checks that the Java runtime changes the clock for daylight saving time where the time zone
 * rules say it should.
 */
public class DaylightSavingsTimeCheck {
    /**
     * True when, for each clock change of the default zone in the coming year, the runtime's
     * offsets just before and at the change agree with the time zone database. A zone the
     * database does not know is not checked.
     */
    public static boolean validTimeChange() {
        TimeZone tz = TimeZone.getDefault();
        DateTimeZone zone;
        try {
            zone = DateTimeZone.forID(tz.getID());
        } catch (IllegalArgumentException e) {
            // A zone unknown to the database is treated as valid.
            return true;
        }
        long t = System.currentTimeMillis();
        // 366 days covers a leap year.
        long end = t + 366L * 24 * 60 * 60 * 1000;
        while (true) {
            long next = zone.nextTransition(t);
            // An unchanged instant means the zone has no further transitions.
            if (next == t || next > end) return true;
            // Both sides of the change are compared, so the offset before the change and the
            // offset after it must both agree.
            if (tz.getOffset(next) != zone.getOffset(next) || tz.getOffset(next - 1) != zone.getOffset(next - 1)) {
                return false;
            }
            t = next;
        }
    }
}
