/*
 * Integrates gyroscope angular rates into angles since registration. After a 1 s warm-up, each
 * event after the first posts the time since the previous event, together with the rates, to a
 * Handler. The Handler adds rate times interval to angle, converts to degrees and rounds to two
 * decimals. Results go into this class's own transAngle, and it uses its own smoothed and
 * timestamp fields rather than the base ones; getTeethAngle returns that transAngle.
 */
package com.tormerel.dental.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.tormerel.dental.util.LogHelper;

public class GyroscopeCameraSensor extends CameraSensor {
    private static final String TAG = GyroscopeCameraSensor.class.getSimpleName();

    private static final float DEFAULT_DELAY = 250_000f;

    private static final int SENSOR = 4;

    private final float[] smoothed = {0f, 0f, 0f};


    private final float[] angle = {0f, 0f, 0f};

    private final float[] transAngle = {0f, 0f, 0f};

    private long startTimestamp = 0L;
    private long timestamp = 0L;
    private Sensor gyroscopeSensor;
    float[] pre;


    public GyroscopeCameraSensor(Context context) {
        super(context);
        init();
    }

    @Override
    protected void init() {
        LogHelper.d(TAG, "初始化CameraSensor");
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    @Override
    public void register() {
        LogHelper.d(TAG, "register begin.");
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        if (null != sensorManager && null != gyroscopeSensor) {
            synchronized (lock) {
                sensorManager.registerListener(this, gyroscopeSensor, (int) DEFAULT_DELAY);

                // A zero timestamp makes the first event after register only set the reference
                // time; startTimestamp is not reset, so the warm-up applies once per object.
                timestamp = 0L;
                count = 0;
                gyroEnable = true;

                // Zeroing angle restarts the integration from 0.
                resetAngle();
            }
        }

        LogHelper.d(TAG, "register done.");
    }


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
    public void unregister() {
        LogHelper.d(TAG, "unregister begin");
        if (null != sensorManager) {
            synchronized (lock) {
                sensorManager.unregisterListener(this);

                gyroEnable = false;

                resetAngle();
            }
        }
        LogHelper.d(TAG, "unregister done.");
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        count++;
        if (startTimestamp == 0L) {
            startTimestamp = System.nanoTime();
        }

        float dt = (System.nanoTime() - startTimestamp) * NS2S;
        if (dt < 1.0f) return;

        if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            // Events arriving while unregistered still update timestamp below but post nothing.
            if (timestamp != 0 && gyroEnable) {

                float[] data = sensorEvent.values;
                System.arraycopy(data, 0, smoothed, 0, smoothed.length);

                // 计算两者时间差(s)
                float dT = (sensorEvent.timestamp - timestamp) * NS2S;
                // 积分计算角度(rad)
                Message msg = Message.obtain(handler, 0, new SensorData(dT, smoothed));
                handler.sendMessage(msg);
            }

            timestamp = sensorEvent.timestamp;
        }


    }

    /**
     * Bound to the Looper of the thread constructing this object; angles are updated on that
     * thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            SensorData sensorData = (SensorData) msg.obj;
            float[] data = sensorData.data;
            float dT = sensorData.dT;

            // Rates are in rad/s; 0.2 rad/s over 0.25 s adds 0.05 rad, about 2.86 degrees.
            angle[0] += data[0] * dT;
            angle[1] += data[1] * dT;
            angle[2] += data[2] * dT;
            float angleX = (float) Math.toDegrees(angle[0]);
            float angleY = (float) Math.toDegrees(angle[1]);
            float angleZ = (float) Math.toDegrees(angle[2]);

            // 坐标转换, 横滚角和俯仰角交换以及方向调换
            transAngle[0] = Float.parseFloat(DECIMAL_FORMAT.format(-1 * angleY));
            // Rounding uses DECIMAL_FORMAT, so an angleY of 2.8648 above became -2.86, while
            // angleX keeps its sign.
            transAngle[1] = Float.parseFloat(DECIMAL_FORMAT.format(angleX));
            transAngle[2] = Float.parseFloat(DECIMAL_FORMAT.format(angleZ));

        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public float[] getTeethAngle() {
        return transAngle;
    }


    /**
     * Carries the interval and a reference to the shared smoothed array, not a copy.
     */
    class SensorData {
        private final float dT;
        private final float[] data;

        SensorData(float dT, float[] data) {
            this.dT = dT;
            this.data = data;
        }

    }

}
