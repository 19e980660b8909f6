package com.tormerel.dental.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tormerel.dental.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rotation vector sensors, registered on the phone and fed its samples as it turns; the
 * gyroscope sensor is read through YmCameraSingleton's tests.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSensorTest {

    private Activity activity;
    private SensorManager sensors;

    @Before
    public void setUp() {
        activity = Host.unityActivity();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void gameRotationVectorMeasuresAgainstTheFirstOrientationAfterRegister() {
        assertReadsTheTurn(new GameRotationVectorCameraSensor(activity), Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR);
    }

    @Test
    public void rotationVectorSensorReadsTheRotationVectorOnly() {
        assertReadsTheTurn(new RotationVectorCameraSensor(activity), Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR);
    }

    private void assertReadsTheTurn(CameraSensor sensor, int type, int notUsed) {
        sensor.register();
        assertTrue(shadowOf(sensors).hasListener(sensor, sensors.getDefaultSensor(type)));
        assertFalse(shadowOf(sensors).hasListener(sensor, sensors.getDefaultSensor(notUsed)));
        Host.turnPhone(activity);
        // Each angle with its sign and in its place: the negated roll, the negated pitch, the heading.
        assertArrayEquals(Host.TURNED, sensor.getTeethAngle(), 0f);

        sensor.unregister();
        assertArrayEquals(new float[]{0f, 0f, 0f}, sensor.getTeethAngle(), 0f);
        assertFalse(shadowOf(sensors).hasListener(sensor));
    }
}
