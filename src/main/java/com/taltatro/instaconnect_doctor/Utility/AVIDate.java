package com.taltatro.instaconnect_doctor.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date strings for requests and display. The server keeps times in UTC as "yyyy-MM-dd HH:mm:ss";
 * the screen shows them in the device's time zone.
 */
public class AVIDate {
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static SimpleDateFormat formatter(String format, TimeZone timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
        formatter.setTimeZone(timeZone);
        return formatter;
    }

    private static String daysFromToday(int days, String format, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return formatter(format, timeZone).format(calendar.getTime());
    }

    // Reads date in inFormat and inZone and writes it in outFormat and outZone; an unreadable
    // date is returned as it is.
    private static String convert(String date, String inFormat, TimeZone inZone, String outFormat, TimeZone outZone) {
        try {
            return formatter(outFormat, outZone).format(formatter(inFormat, inZone).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    public static String getDate(String format) {
        return daysFromToday(0, format, TimeZone.getDefault());
    }

    // millis since the epoch, shown in local time.
    public static String getDate(long millis) {
        return formatter("dd MMM yyyy hh:mm a", TimeZone.getDefault()).format(new Date(millis));
    }

    public static String nextSevenDaysDate(String format) {
        return daysFromToday(7, format, TimeZone.getDefault());
    }

    public static String getUTCDate(String format) {
        return daysFromToday(0, format, UTC);
    }

    public static String nextSevenDaysUTCDate(String format) {
        return daysFromToday(7, format, UTC);
    }

    public static String pastSevenDaysUTCDate(String format) {
        return daysFromToday(-7, format, UTC);
    }

    public static String previousUTCDate(String format) {
        return daysFromToday(-1, format, UTC);
    }

    // date is the pickers' compact "yyyyMMdd".
    public static String formatDate(String date, String format) {
        return convert(date, "yyyyMMdd", TimeZone.getDefault(), format, TimeZone.getDefault());
    }

    public static String formatDate(String date, String inFormat, String outFormat) {
        return convert(date, inFormat, TimeZone.getDefault(), outFormat, TimeZone.getDefault());
    }

    public static String formatDateFromUTC(String utcDate, String format) {
        return convert(utcDate, SERVER_FORMAT, UTC, format, TimeZone.getDefault());
    }

    // date is wall time in the zone named timeZone (e.g. "Asia/Kolkata").
    public static String formatDateToUTC(String date, String format, String timeZone) {
        return convert(date, format, TimeZone.getTimeZone(timeZone), format, UTC);
    }
}
