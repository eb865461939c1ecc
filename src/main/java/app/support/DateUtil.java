/*
 * Turns durations and the server's date-time strings into display text, and gives the current time
 * and date in fixed patterns. Each method builds its own SimpleDateFormat per call in the device's
 * default time zone, except the UTC parser in toLocalTime, so no formatter is shared between
 * threads.
 */
package app.support;

import com.yw.cay.R;
import com.yw.utils.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Dates and durations as the screens show them; the server's times are UTC "yyyy-MM-dd HH:mm:ss". */
public class DateUtil {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Seconds as days, hours and minutes, or seconds under a minute. */
    public static String formatDuration(double seconds) {
        // The cast drops the fraction, so 59.9 gives 59 seconds, and any negative value takes the
        // seconds branch.
        long total = (long) seconds;
        App app = App.getInstance();
        if (total < 60) {
            return total + app.getString(R.string.boot_sec);
        }
        // Example: 90061 s gives minutes 1501, hours 25 and days 1, shown as 1 day, 1 hour (25 %
        // 24) and 1 minute (1501 % 60). Once days is above zero, hours is at least 24, so the hour
        // part always shows, even as 0.
        long minutes = total / 60, hours = minutes / 60, days = hours / 24;
        String text = "";
        if (days > 0) {
            text = days + app.getString(R.string.report_time_day);
        }
        if (hours > 0) {
            text += hours % 24 + app.getString(R.string.report_time_hour);
        }
        return text + minutes % 60 + app.getString(R.string.report_time_min);
    }

    /** A UTC server time in the local time zone; text that does not parse is returned as it is. */
    public static String toLocalTime(String utcTime) {
        SimpleDateFormat utc = new SimpleDateFormat(TIME_PATTERN);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The parsed Date is an instant, and this second formatter uses the default zone, so
            // 12:00 UTC becomes 20:00 on a UTC+8 device.
            return new SimpleDateFormat(TIME_PATTERN).format(utc.parse(utcTime));
        } catch (ParseException e) {
            return utcTime;
        }
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat(TIME_PATTERN).format(new Date());
    }

    /** A local "yyyy-MM-dd HH:mm:ss" time in the given pattern; an empty pattern drops the seconds. */
    public static String formatTime(String time, String pattern) {
        try {
            // Parsing and formatting both use the default zone, so only the layout changes. Text
            // whose start does not match the full pattern falls to the catch and comes back
            // unchanged.
            Date date = new SimpleDateFormat(TIME_PATTERN).parse(time);
            return new SimpleDateFormat(pattern.isEmpty() ? "yyyy-MM-dd HH:mm" : pattern).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    public static String getCurrentMonth() {
        return new SimpleDateFormat("yyyy/MM").format(new Date());
    }
}
