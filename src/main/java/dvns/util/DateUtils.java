package dvns.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.ReadableInstant;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date helpers. On the wire a date is "yyyy-MM-dd" and a date-time is "yyyy-MM-dd HH:mm:ss" in
 * UTC; an empty string stands for no date. On screen a date is "MM/dd/yyyy".
 */
public class DateUtils {
    public static final LocalDate LOCALTIMEBEGINS = new LocalDate(1900, 1, 1);
    public static final LocalDate LOCALTIMEENDS = new LocalDate(9999, 12, 31);
    /**
     * Start of the day in the default time zone.
     */
    public static final DateTime DEFAULT_MIN = LOCALTIMEBEGINS.toDateTimeAtStartOfDay();
    public static final DateTime DEFAULT_MAX = LOCALTIMEENDS.toDateTimeAtStartOfDay();

    public static final DateTimeFormatter JODA_LOCALDATE = DateTimeFormat.forPattern("MM/dd/yyyy");
    public static final DateTimeFormatter RAWSQL_TO_LD = DateTimeFormat.forPattern("yyyy-MM-dd");
    public static final DateTimeFormatter JODA_RPT_DATETIME_FMT_TZ = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a z");
    private static final DateTimeFormatter JODA_DATETIME = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a");
    /**
     * Printing converts any zone to UTC, and parsing reads the text as UTC.
     */
    private static final DateTimeFormatter SQL_DATETIME =
        DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);

    /** Formats a Joda instant as "MM/dd/yyyy hh:mm a" in the instant's own zone. */
    public static final Format RPT_DATETIME_FMT = new Format() {
        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append(JODA_DATETIME.print((ReadableInstant) obj));
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            // Parses from the position to the end and then moves the position to the end. Text
            // that does not fit throws IllegalArgumentException.
            DateTime dt = JODA_DATETIME.parseDateTime(source.substring(pos.getIndex()));
            pos.setIndex(source.length());
            return dt;
        }
    };

    public static String formatSQLDate(LocalDate date) {
        return (date == null) ? "" : RAWSQL_TO_LD.print(date);
    }

    public static LocalDate UTF2LocalDate(String s) {
        return (s == null || s.length() == 0) ? null : RAWSQL_TO_LD.parseLocalDate(s);
    }

    public static String formatSQLDateTime(DateTime dt) {
        return (dt == null) ? "" : SQL_DATETIME.print(dt);
    }

    /** The same UTC wire form as formatSQLDateTime. */
    public static String localDateTimeToUTC(DateTime dt) {
        return formatSQLDateTime(dt);
    }

    /** Parses a UTC wire date-time and shows it in the given zone; "" or null gives null. */
    public static DateTime UTF2DateTime(String s, DateTimeZone zone) {
        // For example, "17:00:00" on the wire shows as 12:00 in a zone 5 hours behind UTC.
        return (s == null || s.length() == 0) ? null : SQL_DATETIME.parseDateTime(s).withZone(zone);
    }

    /** Reads "MM/dd/yyyy" as typed by a user, or the "yyyy-MM-dd" wire form; null when neither fits. */
    public static LocalDate parseLocalDate(String s) {
        // The on-screen form is tried first, then the wire form.
        if (s == null || s.trim().length() == 0) return null;
        try {
            return JODA_LOCALDATE.parseLocalDate(s.trim());
        } catch (IllegalArgumentException e) {
            try {
                return RAWSQL_TO_LD.parseLocalDate(s.trim());
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
    }

    public static String formatJodaLocalDate(LocalDate date) {
        return (date == null) ? "" : JODA_LOCALDATE.print(date);
    }

    public static String formatJodaDateTime(DateTime dt) {
        return (dt == null) ? "" : JODA_DATETIME.print(dt);
    }

    /** The date part only, in the date-time's own zone. */
    public static String formatJodaDateTimeNoTime(DateTime dt) {
        return (dt == null) ? "" : JODA_LOCALDATE.print(dt);
    }

    /**
     * True when start <= date < end. A null start or end leaves that side open; a null date is
     * never between.
     */
    public static <T extends Comparable<? super T>> boolean between(T date, T start, T end) {
        return date != null && (start == null || start.compareTo(date) <= 0)
            && (end == null || date.compareTo(end) < 0);
    }

    /** As between, but the end is included: start <= date <= end. */
    public static <T extends Comparable<? super T>> boolean betweenClosed(T date, T start, T end) {
        return date != null && (start == null || start.compareTo(date) <= 0)
            && (end == null || date.compareTo(end) <= 0);
    }

    /** True when the ranges [start1, end1] and [start2, end2] share at least one day. */
    public static boolean intersects(LocalDate start1, LocalDate end1, LocalDate start2, LocalDate end2) {
        // Both ends are inclusive, so ranges that only touch on one day still intersect.
        return !start1.isAfter(end2) && !start2.isAfter(end1);
    }

    /** Whole years from the birth date to the reference date. */
    public static int calcAge(LocalDate dob, LocalDate ref) {
        // A birthday not yet reached in the reference year counts one year less.
        return Years.yearsBetween(dob, ref).getYears();
    }

    /** The last day covered by an exclusive expires date. */
    public static LocalDate calcThru(LocalDate expires) {
        // For example, an expires date of the 10th covers days through the 9th.
        return (expires == null) ? null : expires.minusDays(1);
    }

    /** The exclusive expires date for a last covered day. */
    public static LocalDate calcExpires(LocalDate thru) {
        return (thru == null) ? null : thru.plusDays(1);
    }
}
