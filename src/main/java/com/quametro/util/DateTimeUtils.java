package com.quametro.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting of dates and times for display.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** The point in time, given in epoch milliseconds (as every caller stores it), in the pattern. */
    public static String convertMillisToFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** The point in time, given in epoch seconds, in the pattern. */
    public static String getDateWithSecond(int seconds, String pattern) {
        return convertMillisToFormat(seconds * 1000L, pattern);
    }

    /** The user's time format (12 or 24 hours, as set on the device). */
    public static DateFormat getTimeFormat(Context context) {
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * "5 minutes ago" and the like for a server time in epoch seconds (a value too large for
     * seconds, past the year 5000, is taken as milliseconds).
     */
    public static CharSequence timeAgo(long time) {
        long millis = time < 100000000000L ? time * 1000L : time;
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    /** The day of a time in epoch milliseconds: "Today", "Yesterday", "3 days ago", or the date. */
    public static String toRelativeDate(Context context, long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString();
    }

    /** Day and time of a time in epoch milliseconds, e.g. "Yesterday, 10:15". */
    public static String toRelativeDateTime(Context context, long millis) {
        return DateUtils.getRelativeDateTimeString(context, millis, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0).toString();
    }
}
