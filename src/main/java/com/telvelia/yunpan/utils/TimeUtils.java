package com.telvelia.yunpan.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    private static String format(long ms, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf.setTimeZone(getTimeZone());
        return sdf.format(new Date(ms));
    }

    /** "yyyy-MM-dd", the date form the camera record requests take. */
    public static String getPostData(long ms) {
        return format(ms, "yyyy-MM-dd");
    }

    /** "yyyyMMddHHmm", the form of camera clip times. */
    public static String getMinTime(long ms) {
        return format(ms, "yyyyMMddHHmm");
    }

    /** "HH:mm:ss". */
    public static String getHourTime(long ms) {
        return format(ms, "HH:mm:ss");
    }

    /** "MM/dd", the label of a timeline date button. */
    public static String getData(long ms) {
        return format(ms, "MM/dd");
    }

    /**
     * Parses a "yyyyMMddHHmm" time into milliseconds; 0 if it cannot be read.
     */
    public static long getTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        sdf.setTimeZone(getTimeZone());
        try {
            return sdf.parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
