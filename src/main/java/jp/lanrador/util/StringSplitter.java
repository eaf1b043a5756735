package jp.lanrador.util;

/**
 * Splits master column names and master lines.
 */
public class StringSplitter {
    /**
     * Splits on commas and keeps empty fields, trailing ones included.
     */
    public static String[] split(String line) {
        // The limit of -1 keeps trailing empty fields, so "a,,b," gives four fields.
        return line.split(",", -1);
    }
}
