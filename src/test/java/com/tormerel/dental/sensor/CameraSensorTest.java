package com.tormerel.dental.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Each sensor registered on an activity and fed events through Robolectric's SensorManager.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSensorTest {

    private Activity activity;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, long timestampNs, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(timestampNs).setValues(values).build());
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sensors time their warm-up with System.nanoTime, the real clock. */
    private static void warmUp() {
        try {
            Thread.sleep(1050);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void gyroscopeIntegratesRatesAfterItsWarmUp() {
        Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
        GyroscopeCameraSensor sensor = new GyroscopeCameraSensor(activity);
        sensor.register();
        assertTrue(sensors.hasListener(sensor, gyroscope));

        // Within the first second nothing counts.
        send(gyroscope, 0L, 10f, 10f, 10f);
        warmUp();
        // The first event after the warm-up only records its time.
        send(gyroscope, 1_000_000_000L, 10f, 10f, 10f);
        // 0.4 rad/s about X and -0.8 rad/s about Y for 0.25 s: 5.73 and -11.46 degrees.
        send(gyroscope, 1_250_000_000L, 0.4f, -0.8f, 0f);
        float[] angle = sensor.getTeethAngle();
        assertEquals(11.46f, angle[0], 0.02f);
        assertEquals(5.73f, angle[1], 0.02f);
        assertEquals(0f, angle[2], 0.001f);

        sensor.unregister();
        assertArrayEquals(new float[]{0f, 0f, 0f}, sensor.getTeethAngle(), 0f);
        assertTrue(!sensors.hasListener(sensor));
    }

    @Test
    public void gameRotationVectorMeasuresAgainstTheFirstMatrixAfterRegister() {
        assertMeasuresAgainstFirstMatrix(new GameRotationVectorCameraSensor(activity),
                Sensor.TYPE_GAME_ROTATION_VECTOR, null, false);
    }

    @Test
    public void rotationVectorSensorReadsTheRotationVectorOnly() {
        Sensor game = addSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // Its events carry a fifth value, the heading accuracy.
        assertMeasuresAgainstFirstMatrix(new RotationVectorCameraSensor(activity), Sensor.TYPE_ROTATION_VECTOR, game, true);
    }

    /** A rotation vector for a turn of degrees about Z. */
    private static float[] quaternion(double degrees, boolean headingAccuracy) {
        float s = (float) Math.sin(Math.toRadians(degrees / 2)), c = (float) Math.cos(Math.toRadians(degrees / 2));
        return headingAccuracy ? new float[]{0f, 0f, s, c, -1f} : new float[]{0f, 0f, s, c};
    }

    private void assertMeasuresAgainstFirstMatrix(CameraSensor sensor, int type, Sensor notUsed, boolean headingAccuracy) {
        Sensor rotation = addSensor(type);
        // The lookup happened in the constructor, before the sensor was there: register looks again.
        sensor.register();
        assertTrue(sensors.hasListener(sensor, rotation));
        assertTrue(notUsed == null || !sensors.hasListener(sensor, notUsed));

        long t = 0;
        send(rotation, t, quaternion(0, headingAccuracy));
        warmUp();
        // The first matrix after the warm-up, a phone turned 20 degrees about Z, is the reference.
        send(rotation, t += 250_000_000L, quaternion(20, headingAccuracy));
        // Then 50 degrees about Z: 30 degrees more than the reference.
        for (int i = 0; i < 60; i++) {
            send(rotation, t += 250_000_000L, quaternion(50, headingAccuracy));
        }
        float[] angle = sensor.getTeethAngle();
        assertEquals(0f, angle[0], 0.05f);
        assertEquals(0f, angle[1], 0.05f);
        assertEquals(30f, Math.abs(angle[2]), 0.1f);

        sensor.unregister();
        assertArrayEquals(new float[]{0f, 0f, 0f}, sensor.getTeethAngle(), 0f);
    }
}
