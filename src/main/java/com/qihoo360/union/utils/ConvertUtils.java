package com.qihoo360.union.utils;

public class ConvertUtils {
    /**
     * Returns 0 when the text is not a number.
     */
    public static long toLong(String s) {
        try {
            // Surrounding spaces are allowed; null, a decimal such as "1.5", or an out-of-range
            // number all give 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
