package com.norvelia.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and duration texts of the lists, invoices and dashboard. Times are epoch milliseconds,
 * shown in the device's time zone.
 */
public class DateUtils {

    private static final DateUtils INSTANCE = new DateUtils();

    public static DateUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Formats a time with a SimpleDateFormat pattern, e.g. "dd/MM/yyyy, hh:mm aa". A null time
     * gives "".
     */
    public String getDateFromLong(Long time, String format) {
        return getDateStringFromLong(time, format);
    }

    public static String getDateStringFromLong(Long time, String format) {
        if (time == null) {
            return "";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as a UTC time; null when the text does not match.
     */
    public Date dateFromUTCString(String utcDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(utcDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * How long ago the time was, e.g. "5 minutes ago", in the device language.
     */
    public String getTimeDifference(Long time, Context context) {
        if (time == null) {
            return "";
        }
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * A duration in milliseconds as "HH:mm:ss", e.g. 3725000 gives "01:02:05".
     */
    public static String calculateTripDurationForInvoice(long durationMillis) {
        long seconds = Math.max(0, durationMillis) / 1000;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * One end of a weekly range ("MMMM dst, yyyy" in the dashboard): the day carries its ordinal
     * suffix, e.g. "March 1st" for the start and "March 7th, 2020" for the end.
     */
    public static String getWeekFormattedDate(Long time, boolean isStartDate) {
        if (time == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String text = new SimpleDateFormat("MMMM", Locale.getDefault()).format(calendar.getTime())
                + " " + day + ordinalSuffix(day);
        if (!isStartDate) {
            text += ", " + calendar.get(Calendar.YEAR);
        }
        return text;
    }

    private static String ordinalSuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }
}
