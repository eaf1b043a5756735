/*
 * Formats and parses dates through SimpleDateFormat instances cached per thread and per pattern,
 * because one SimpleDateFormat must not be shared across threads. Each method looks up or creates
 * the formatter for its pattern in the calling thread's map, with the default locale and time
 * zone, then formats or parses with it.
 */
package jp.lanrador.http;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link SimpleDateFormat} のスレッドセーフ
 */
@SuppressLint("SimpleDateFormat")
public final class DateFormatter {

    /**
     * Each thread gets its own HashMap on first use; entries are never removed, so the map grows
     * by one per distinct pattern.
     */
    private static ThreadLocal<Map<String, SimpleDateFormat>> formatterCache = new ThreadLocal<Map<String, SimpleDateFormat>>() {
        protected Map<String, SimpleDateFormat> createMap() {
            return new HashMap<String, SimpleDateFormat>();
        }

        @Override
        protected Map<String, SimpleDateFormat> initialValue() {
            return createMap();
        }
    };

    /**
     * @see java.text.SimpleDateFormat#format(Date)
     */
    @SuppressLint("SimpleDateFormat")
    public static String format(String pattern) {
        SimpleDateFormat simpleDateFormat = formatterCache.get().get(pattern);
        if (null == simpleDateFormat) {
            simpleDateFormat = new SimpleDateFormat(pattern);
            formatterCache.get().put(pattern, simpleDateFormat);
        }
        // Formats the current time, not a supplied date.
        return simpleDateFormat.format(new Date());
    }

    /**
     * @see java.text.SimpleDateFormat#parse(String)
     */
    public static long parseToMillis(String dateString, String pattern) {
        SimpleDateFormat simpleDateFormat = formatterCache.get().get(pattern);
        if (null == simpleDateFormat) {
            simpleDateFormat = new SimpleDateFormat(pattern);
            formatterCache.get().put(pattern, simpleDateFormat);
        }
        Date result;
        try {
            result = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            // Unparseable text yields the current time instead of an error, so callers cannot tell
            // a failed parse from a real timestamp.
            result = new Date();
        }
        return result.getTime();
    }

    public static long formatToLong(long millis, String pattern) {
        // Suited to digit-only patterns: yyyyMMddHHmm yields those digits as a number, while a
        // pattern with separators such as yyyy/MM/dd fails parseLong and returns 0.
        String timeStr = formatMillis(millis, pattern);

        long result = 0;
        try {
            result = Long.parseLong(timeStr);
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    /**
     * Milli seconds to pattern
     */
    public static String formatMillis(long millis, String pattern){
        SimpleDateFormat simpleDateFormat = formatterCache.get().get(pattern);
        if (null == simpleDateFormat) {
            simpleDateFormat = new SimpleDateFormat(pattern);
            formatterCache.get().put(pattern, simpleDateFormat);
        }
        return simpleDateFormat.format(new Date(millis));
    }

}
