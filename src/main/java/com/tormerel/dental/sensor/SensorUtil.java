package com.tormerel.dental.sensor;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.Surface;

public class SensorUtil {

    private SensorUtil() {
    }

    /**
     * Radians to degrees, in place.
     */
    public static float[] radiansToAngle(float[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) Math.toDegrees(values[i]);
        }
        return values;
    }

    /**
     * The world axes that the phone's X and Y axes map to for the display's rotation, as
     * SensorManager.remapCoordinateSystem takes them.
     */
    public static int[] getPhoneAxis2WorldAxis(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return new int[]{SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X};
            case Surface.ROTATION_180:
                return new int[]{SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y};
            case Surface.ROTATION_270:
                return new int[]{SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X};
            default:
                return new int[]{SensorManager.AXIS_X, SensorManager.AXIS_Y};
        }
    }
}
