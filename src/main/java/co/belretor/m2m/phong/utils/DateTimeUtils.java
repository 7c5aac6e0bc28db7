package co.belretor.m2m.phong.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * The current local time in the given pattern.
     */
    public static String getDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String epochToString(long epochSeconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(epochSeconds * 1000));
    }

    /**
     * Current time in epoch seconds.
     */
    public static long currentTimeToEpoch() {
        return System.currentTimeMillis() / 1000;
    }
}
