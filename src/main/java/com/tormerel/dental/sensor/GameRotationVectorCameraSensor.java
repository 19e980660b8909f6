/*
 * Tracks how far the device has turned since registration, using the game rotation vector sensor
 * or the type a subclass returns from sensorType. After a 1 s warm-up, each event is low-pass
 * filtered with a weight taken from the measured event rate and converted to a rotation matrix.
 * That matrix is compared with the first matrix since register, and the change is converted to
 * degrees, filtered again, rounded to two decimals and stored in transAngle. unregister drops the
 * manager and the sensor, so register looks them up again.
 */
package com.tormerel.dental.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.widget.Toast;

import com.tormerel.dental.util.LogHelper;

import java.util.List;

public class GameRotationVectorCameraSensor extends CameraSensor {

    private static final String TAG = GameRotationVectorCameraSensor.class.getSimpleName();

    public GameRotationVectorCameraSensor(Context context) {
        super(context);
        init();

    }

    /**
     * The rotation-vector sensor type that this class reads.
     */
    protected int sensorType() {
        // Called from init during the base constructor, so an override must not read its own
        // instance fields.
        return Sensor.TYPE_GAME_ROTATION_VECTOR;
    }

    @Override
    protected void init() {

        LogHelper.d(TAG, "初始化CameraSensor");

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensors) {
            LogHelper.d(TAG, sensor.getName() + "\t" + sensor.getStringType());
        }

        rotationVectorSensor = sensorManager.getDefaultSensor(sensorType());
        if (null == rotationVectorSensor) {
            Toast.makeText(context, "设备不支持TYPE_GAME_ROTATION_VECTOR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void register() {
        LogHelper.d(TAG, "register begin.");
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        // unregister sets the sensor to null, so each later register looks it up again.
        if (null == rotationVectorSensor) {
            rotationVectorSensor = sensorManager.getDefaultSensor(sensorType());
        }

        if (null != sensorManager) {
            synchronized (lock) {
                sensorManager.registerListener(this, rotationVectorSensor, (int) DEFAULT_DELAY);

                // Resetting startTime restarts the 1 s warm-up, and a null initRotMatrix makes the
                // next processed event the new reference.
                startTime = 0L;
                timestamp = 0L;
                count = 0;
                gyroEnable = true;
                initRotMatrix = null;
                rotMatrix = new float[16];

                resetAngle();
            }
        }
        LogHelper.d(TAG, "register done.");
    }


    private void resetAngle() {

        for (int i = 0, len = transAngle.length; i < len; i++) {
            transAngle[i] = 0;
        }

        smoothed = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    }

    @Override
    public void unregister() {
        LogHelper.d(TAG, "unregister begin");
        if (null != sensorManager) {
            synchronized (lock) {

                sensorManager.unregisterListener(this, rotationVectorSensor);
                sensorManager.unregisterListener(this);

                gyroEnable = false;
                initRotMatrix = null;
                rotMatrix = new float[16];

                rotationVectorSensor = null;
                sensorManager = null;

                resetAngle();
            }
        }

        LogHelper.d(TAG, "unregister done.");
    }


    /**
     * Holds the previous raw vector; register and unregister do not reset it.
     */
    final float[] previousVector = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    final float[] relative = new float[]{0.0f, 0.0f, 0.0f, 0.0f};

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        count++;

        if (startTime == 0L) {
            startTime = System.nanoTime();
        }

        timestamp = System.nanoTime();
        LogHelper.d(TAG, "time frame is " + count / ((timestamp - startTime) / NS));

        // Events in the first second after startTime only count toward the rate.
        if ((timestamp - startTime) * NS2S < 1.0f) return;


        // gyroEnable is false after unregister, so late events are ignored.
        if (sensorEvent.sensor.getType() == sensorType() && gyroEnable) {

            calculateByRotationMatrix(sensorEvent.values);

        }

    }

    final float[] angleChange = new float[]{0.0f, 0.0f, 0.0f};


    private synchronized void calculateByRotationMatrix(float[] values) {
        if (null == values) return;

        // 得到的旋转向量是累计的, 用当前旋转向量减去上一个旋转向量得到当前相对于上一个旋转向量的差值
        for (int i = 0, len = previousVector.length; i < len; i++) {
            relative[i] = values[i] - previousVector[i];
        }
        // 更新上一次的旋转向量
        for (int i = 0, len = previousVector.length; i < len; i++) {
            previousVector[i] = values[i];
        }


        // Mean event interval: 10 events in 2.5 s give a rate of 4, a dT of 0.25 s and alpha 0.18
        // / 0.43, about 0.42.
        float dT = 1.0f / (count / ((timestamp - startTime) / NS));
        float alpha = DEFAULT_TIME_CONSTANT / (dT + DEFAULT_TIME_CONSTANT);
        // An all-zero state, as after resetAngle, is seeded from the raw values so the filter does
        // not start from zero.
        if (smoothed[0] == 0.0f && smoothed[1] == 0.0f && smoothed[2] == 0.0f && smoothed[3] == 0.0f) {
            System.arraycopy(values, 0, smoothed, 0, smoothed.length);
        }

        smoothed = LowPassFilter.filter(values, smoothed, alpha);

        // 旋转向量转换为旋转矩阵
        try {
            // A 16-element rotMatrix receives a 4x4 matrix; if the call throws, the previous
            // rotMatrix stays in use.
            SensorManager.getRotationMatrixFromVector(rotMatrix, smoothed);
        } catch (NullPointerException ex) {
            LogHelper.d(TAG, "getRotationMatrixFromVector failed.", ex);
        }

        if (null == initRotMatrix) initRotMatrix = rotMatrix.clone();

        // 计算当前相对于初始的角度变化 (当前角度 - 初始角度)
        // transAngle[0] currentChange[2]
        SensorManager.getAngleChange(angleChange, rotMatrix, initRotMatrix);
        // 弧度转换为角度
        SensorUtil.radiansToAngle(angleChange);

        // currentChange carries the second filter stage across events and is read just below.
        LowPassFilter.filter(angleChange, currentChange);

        // Indices are reordered and signed: transAngle[0] is the negated y change, [1] the negated
        // x change and [2] the z change; a y change of 12.3456 gives -12.35.
        transAngle[0] = Float.parseFloat(DECIMAL_FORMAT.format(-currentChange[2]));
        transAngle[1] = Float.parseFloat(DECIMAL_FORMAT.format(-currentChange[1]));
        transAngle[2] = Float.parseFloat(DECIMAL_FORMAT.format(currentChange[0]));

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public float[] getTeethAngle() {
        return transAngle;
    }
}
