/*
 * Small string helpers: isNotEmpty treats null as empty, and join appends floats after the prefix.
 * join returns the prefix alone when values is null or empty.
 */
package com.tormerel.dental.util;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * prefix followed by the values separated by separator, e.g. join("", {1, 2}, ",") is "1.0,2.0".
     */
    public static String join(String prefix, float[] values, String separator) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
