package com.tormerel.dental.sensor;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Computes angles from TYPE_ROTATION_VECTOR, relative to the first rotation matrix after register,
 * for devices whose game rotation vector is unusable.
 */
public class RotationVectorCameraSensor extends GameRotationVectorCameraSensor {

    public RotationVectorCameraSensor(Context context) {
        super(context);
    }

    @Override
    protected int sensorType() {
        return Sensor.TYPE_ROTATION_VECTOR;
    }
}
