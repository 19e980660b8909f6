package com.tormerel.dental.sensor;

/**
 * First-order low-pass filter: output moves towards input by alpha of the difference.
 */
public class LowPassFilter {

    private static final float ALPHA = 0.25f;

    private LowPassFilter() {
    }

    public static float[] filter(float[] input, float[] output, float alpha) {
        for (int i = 0, len = Math.min(input.length, output.length); i < len; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

    public static float[] filter(float[] input, float[] output) {
        return filter(input, output, ALPHA);
    }
}
