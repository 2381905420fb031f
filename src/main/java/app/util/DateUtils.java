/*
 * Formats dates and times with the device's locale settings in a caller-given time zone, and tells
 * whether two dates fall on the same calendar day.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates for display, in the device's date and time formats and a given time zone.
 */
public class DateUtils {
    /**
     * Compares year and day of year in the device's default zone, not a given one; the same day of
     * the year in two different years fails the year test.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar first = Calendar.getInstance();
        first.setTime(a);
        Calendar second = Calendar.getInstance();
        second.setTime(b);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        return format(DateFormat.getTimeFormat(context), date, zone);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        return format(DateFormat.getDateFormat(context), date, zone);
    }

    static String format(java.text.DateFormat format, Date date, TimeZone zone) {
        // The zone is set on the format object itself, so it stays on that instance after the
        // call.
        format.setTimeZone(zone);
        return format.format(date);
    }
}
