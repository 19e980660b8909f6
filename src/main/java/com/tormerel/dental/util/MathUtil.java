/*
 * Clamps an int into min..max, and when min exceeds max, min wins.
 */
package com.tormerel.dental.util;

public class MathUtil {

    private MathUtil() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
