package com.tormerel.dental.sensor;

/**
 * High-pass filter: what is left of the input once its low-passed part is taken away.
 */
public class HighPassFilter {

    private HighPassFilter() {
    }

    /**
     * @param previous     the smoothed (low-passed) value so far
     * @param timeConstant the weight of the new input in the smoothed value
     */
    public static float[] highPassFilter(float[] input, float[] previous, float[] out, float timeConstant) {
        for (int i = 0, len = Math.min(input.length, out.length); i < len; i++) {
            float lowPassed = previous[i] + timeConstant * (input[i] - previous[i]);
            out[i] = input[i] - lowPassed;
        }
        return out;
    }
}
