/*
 * Derives device angles from three sensors on two separate paths. Orientation-sensor events fill
 * the inherited transAngle with each value's difference from the first reading, and getTeethAngle
 * returns that array. Accelerometer events are paired with the latest magnetic reading and posted
 * to a Handler. The Handler builds a rotation matrix, remaps it, reads the orientation and
 * high-pass filters it into this class's own smoothed array. register and unregister reset the
 * counters and the angle arrays under this class's own lock, and events arriving within 3 s of the
 * first one are dropped.
 */
package com.tormerel.dental.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tormerel.dental.util.LogHelper;

import java.util.List;

/**
 * 使用加速度计、地磁和方向传感器计算角度
 */
public class AccelerometerGeomagneticCameraSensor extends CameraSensor {

    private static final String TAG = AccelerometerGeomagneticCameraSensor.class.getSimpleName();

    private Sensor accelerometerSensor;

    private Sensor magneticSensor;

    private Sensor orientationSensor;

    /**
     * 加速度计
     */
    private float[] accels = new float[3];

    /**
     * 地磁
     */
    private float[] mags = new float[3];

    private float[] values = new float[3];

    private final float[] angle = {0f, 0f, 0f};

    private float[] smoothed = new float[3];

    private float[] gravity;

    private long startTimestamp = 0L;

    private boolean reset = true;

    private final Object lock = new Object();

    private float pitch;

    private float roll;

    private float azimuth;


    public AccelerometerGeomagneticCameraSensor(Context context) {
        super(context);
    }

    @Override
    protected void init() {

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensors) {
            LogHelper.d(TAG, sensor.getName() + "\t" + sensor.getStringType());
        }

    }


    @Override
    public void register() {

        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        // The orientation sensor is not checked here; registration goes ahead once the
        // accelerometer and magnetic sensors exist.
        if (null != sensorManager && null != accelerometerSensor && null != magneticSensor) {
            synchronized (lock) {

                sensorManager.registerListener(this,accelerometerSensor, (int) DEFAULT_DELAY);
                sensorManager.registerListener(this,magneticSensor, (int) DEFAULT_DELAY);
                sensorManager.registerListener(this,orientationSensor, (int) DEFAULT_DELAY);

                timestamp = 0L;
                count = 0;
                gyroEnable = true;
                reset = true;

                resetAngle();
            }
        }

    }

    @Override
    public void unregister() {
        if (null != sensorManager) {
            synchronized (lock) {
                // Removes this listener from all three sensors at once.
                sensorManager.unregisterListener(this);
                gyroEnable = false;
                reset = true;

                resetAngle();
            }
        }
    }

    /**
     * Zeros transAngle, smoothed and angle in place; an all-zero smoothed makes the Handler reseed
     * its filter from the next reading.
     */
    private void resetAngle() {
        for (int i = 0, len = transAngle.length; i < len; i++) {
            transAngle[i] = 0;
        }

        for (int i = 0, len = smoothed.length; i < len; i++) {
            smoothed[i] = 0;
        }

        for (int i = 0, len = angle.length; i < len; i++) {
            angle[i] = 0;
        }
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        count++;
        if (startTimestamp == 0L) {
            startTimestamp = System.nanoTime();
        }
        // startTimestamp is set by the first event and never reset by register, so the 3 s skip
        // applies once per object; an event 2.5 s after the first gives dt 2.5 and returns.
        float dt = (System.nanoTime() - startTimestamp) * NS2S;
        if (dt < 3.0f) return;


        int type = sensorEvent.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            // Cloning gives each message its own arrays, independent of the event's values array.
            accels = sensorEvent.values.clone();

            if (null != mags && null != accels) {
                synchronized (lock) {
                    // mags is null when no magnetic reading arrived since the last post, so with
                    // events mag, acc, acc, mag, acc only the first and third accelerometer
                    // readings are sent.
                    Message.obtain(handler, 0, new SensorData(mags, accels)).sendToTarget();
                    mags = null;
                    accels = null;
                }

            }

        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            mags = sensorEvent.values.clone();
        } else if (type == Sensor.TYPE_ORIENTATION) {

            float[] data = new float[3];
            System.arraycopy(sensorEvent.values, 0, data, 0, data.length);
            // The first orientation reading after the warm-up becomes the reference, and register
            // does not clear it; initial [10, -5, 2] and current [15, -3, 2] give transAngle [5,
            // 2, 0].
            if (null == init) {
                init = data.clone();
            }

            for (int i = 0; i < data.length; i++) {
                transAngle[i] = data[i] - init[i];
            }

            Log.d(TAG, data[1] + "\t" + init[1] + "\t" + transAngle[1]);

        }

        return;
    }

    /**
     * 方向传感器的初始值
     */
    private float[] init = null;

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * new Handler() binds to the Looper of the thread constructing this object, so construction
     * needs a Looper thread and messages are handled on it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            SensorData sensorData = (SensorData) msg.obj;

            LogHelper.i(TAG, sensorData.accels[0] + "\t" + sensorData.accels[1] + "\t" + sensorData.accels[2]);

            float[] rotationMatrix = new float[9];
            // Passing null skips the inclination matrix; the 9-element array receives a 3x3
            // rotation matrix.
            SensorManager.getRotationMatrix(rotationMatrix, null, sensorData.accels, sensorData.mags);

            float[] remappedMatrix = new float[9];
            // 需先从参考系把手机转向世界坐标系
            SensorUtil.getPhoneAxis2WorldAxis((Activity) context);
            // Mapping X to X and Y to Z before getOrientation reads the angles for a device held
            // upright rather than lying flat.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);

            SensorManager.getOrientation(remappedMatrix, values);

            float[] out = new float[values.length];
            // The first reading seeds the filter, so it starts from that value instead of from
            // zero.
            if (smoothed[0] == 0 && smoothed[1] == 0 && smoothed[2] == 0) {
                smoothed = values.clone();
            }
            HighPassFilter.highPassFilter(values.clone(), smoothed, out, DEFAULT_TIME_CONSTANT);


            // 转换成度数(经过过滤）
            Math.toDegrees(out[0]);
            Math.toDegrees(out[1]);
            Math.toDegrees(out[2]);

            // out becomes the filter state for the next message.
            smoothed = out.clone();
        }
    };


    /**
     * Carries one magnetic and one accelerometer snapshot from onSensorChanged to the Handler.
     */
    class SensorData {
        private float[] mags;
        private float[] accels;

        SensorData(float[] mags, float[] accels) {
            this.mags = mags;
            this.accels = accels;
        }

    }

    @Override
    public float[] getTeethAngle() {
        return super.getTeethAngle();
    }
}
