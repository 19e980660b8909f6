/*
 * Base SensorEventListener for the camera angle sensors. Subclasses override init, register,
 * unregister and the sensor callbacks, while this class holds the shared sensor manager, timing
 * counters and the transAngle result returned by getTeethAngle.
 */
package com.tormerel.dental.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CameraSensor implements SensorEventListener {
    private static final String TAG = CameraSensor.class.getSimpleName();

    /**
     * Rounds to two decimals with a point whatever the device's locale, as Float.parseFloat reads
     * them back.
     */
    protected static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * Time constant in seconds for the low-pass weight alpha = 0.18 / (dT + 0.18); an interval of
     * 0.25 s gives about 0.42.
     */
    protected static final float DEFAULT_TIME_CONSTANT = 0.18f;

    /**
     * 转换成秒
     */
    protected static final float NS2S = 1.0f / 1000000000.0f;
    protected static final float NS = 1000000000.0f;

    /**
     * Passed to registerListener as the sampling period in microseconds: 250 000 µs asks for about
     * four events per second.
     */
    protected static final float DEFAULT_DELAY = 250_000f;


    protected static final long SKIP_RANGE = 1L;


    protected Sensor rotationVectorSensor;
    protected SensorManager sensorManager;
    protected final Context context;
    protected final Object lock = new Object();
    protected float[] initRotMatrix;
    protected float[] smoothed = new float[]{0.0f, 0.0f, 0.0f, 0.0f};

    protected final float[] currentChange = new float[3];

    /**
     * transAngle[0] ---> 俯仰角
     * transAngle[1] ---> 横滚角
     * transAngle[2] ---> 方位角
     */
    protected final float[] transAngle = new float[3];
    protected boolean gyroEnable = false;
    protected long startTime = 0L;
    protected long timestamp = 0L;
    protected int count = 0;
    protected float[] rotMatrix = new float[16];

    public CameraSensor(Context context) {
        this.context = context;
        // init runs here, before any subclass field initializers, so an override can rely only on
        // base fields and context.
        init();
    }

    protected void init() {
    }

    public void register() {
    }

    public void unregister() {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Returns the array itself, so callers see later updates.
     */
    public float[] getTeethAngle() {
        return transAngle;
    }
}
