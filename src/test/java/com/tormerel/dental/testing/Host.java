package com.tormerel.dental.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * What the hosts do around the plug-in in tests and examples: Unity's current activity, the camera
 * device's frames, the window system's surface callbacks, and reading back what was saved.
 */
public final class Host {

    private Host() {
    }

    /** Unity's activity, made current, on a phone with a back camera and motion sensors. */
    public static Activity unityActivity() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnityPlayer.currentActivity = activity;
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        idle();
        return activity;
    }

    /** The angles that each of the plug-in's sensors reads once the phone has turned. */
    public static final float[] TURNED = {11.46f, 5.73f, 17.19f};
    public static final String TURNED_DESCRIPTION = "angle=11.46,5.73,17.19";

    /**
     * The phone turns, after the sensors' one second warm-up (real time) and a first sample: the
     * gyroscope reports 0.4, -0.8 and 1.2 rad/s about X, Y and Z for 0.25 s, and the rotation
     * vectors then report the orientation Rz(-0.3) Rx(0.1) Ry(-0.2) against the identity.
     */
    public static void turnPhone(Activity activity) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        double[] turned = times(times(turn(2, -0.3), turn(0, 0.1)), turn(1, -0.2));
        send(sensors, 0L, new float[]{0f, 0f, 0f}, new double[]{0, 0, 0, 1});
        for (long end = System.nanoTime() + 1_050_000_000L; System.nanoTime() < end; ) {
            sleep();
        }
        send(sensors, 1_000_000_000L, new float[]{0f, 0f, 0f}, new double[]{0, 0, 0, 1});
        for (int i = 0; i < 60; i++) {
            send(sensors, 1_250_000_000L + i * 250_000_000L, i == 0 ? new float[]{0.4f, -0.8f, 1.2f} : null, turned);
        }
    }

    /** A sample of the gyroscope (unless rates is null) and of both rotation vectors. */
    private static void send(SensorManager sensors, long timestamp, float[] rates, double[] q) {
        float[] vector = {(float) q[0], (float) q[1], (float) q[2], (float) q[3], -1f};
        int[] types = {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR};
        // The rotation vector carries a fifth value, its heading accuracy.
        float[][] values = {rates, Arrays.copyOf(vector, 4), vector};
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(types[i])).setTimestamp(timestamp).setValues(values[i]).build());
                idle();
            }
        }
    }

    /** The quaternion (x, y, z, w) of a turn by radians about axis 0 (X), 1 (Y) or 2 (Z). */
    private static double[] turn(int axis, double radians) {
        double[] q = {0, 0, 0, Math.cos(radians / 2)};
        q[axis] = Math.sin(radians / 2);
        return q;
    }

    /** The Hamilton product a b of quaternions (x, y, z, w). */
    private static double[] times(double[] a, double[] b) {
        return new double[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] + a[1] * b[3] + a[2] * b[0] - a[0] * b[2],
                a[3] * b[2] + a[2] * b[3] + a[0] * b[1] - a[1] * b[0],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The window system creates the view's surface, a real one, at width x height. */
    public static void surfaceCreated(SurfaceView view, int width, int height) {
        for (SurfaceHolder.Callback callback : callbacks(view)) {
            callback.surfaceCreated(holder(view));
            callback.surfaceChanged(holder(view), 0, width, height);
        }
        idle();
    }

    /** The window system resizes the view's surface, as after a fixed size was asked for. */
    public static void surfaceChanged(SurfaceView view, int width, int height) {
        for (SurfaceHolder.Callback callback : callbacks(view)) {
            callback.surfaceChanged(holder(view), 0, width, height);
        }
        idle();
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceView view) {
        return new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
    }

    private static final java.util.Map<SurfaceView, SurfaceHolder> holders = new java.util.WeakHashMap<>();

    /** The view's surface holder as the window system hands it to the callbacks, with a real surface. */
    private static SurfaceHolder holder(SurfaceView view) {
        return holders.computeIfAbsent(view, v -> {
            SurfaceHolder holder = org.mockito.Mockito.mock(SurfaceHolder.class);
            android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
            org.mockito.Mockito.when(holder.getSurface()).thenReturn(surface);
            return holder;
        });
    }

    /** The window system destroys the view's surface, as when the view leaves the window. */
    public static void surfaceDestroyed(SurfaceView view) {
        for (SurfaceHolder.Callback callback : callbacks(view)) {
            callback.surfaceDestroyed(holder(view));
        }
        idle();
    }

    /** An NV21 frame of width x height: a mid-grey picture. */
    public static byte[] nv21(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 140);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /** The camera delivers one preview frame of its current preview size. */
    public static void previewFrame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        DeviceCamera.of(camera).frame(nv21(size.width, size.height));
    }

    /** The .jpg files in folder, waiting up to five seconds for at least count of them. */
    public static List<File> pictures(File folder, int count) {
        List<List<File>> found = new ArrayList<>();
        idle();
        waitFor(() -> {
            File[] listed = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
            List<File> files = listed == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(listed));
            // A file counts once its EXIF is written.
            files.removeIf(file -> description(file) == null);
            found.add(0, files);
            return files.size() >= count;
        });
        return found.get(0);
    }

    /** Waits up to five seconds, idling the main looper, until the condition holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end || !sleep()) {
                return false;
            }
            idle();
        }
        return true;
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static String description(File file) {
        return exif(file, ExifInterface.TAG_IMAGE_DESCRIPTION);
    }

    public static String exif(File file, String tag) {
        try {
            return new ExifInterface(file.getPath()).getAttribute(tag);
        } catch (IOException e) {
            return null;
        }
    }

    /** Drops the activities and the plug-in's process-wide singletons, as a new app process would. */
    public static void newProcess() {
        try {
            Map<?, ?> activities = get(ActivityThread.currentActivityThread(), "mActivities");
            activities.clear();
            set(Class.forName("com.unity3d.player.DPCameraSingleton"), null, "mInstance", null);
            Object ym = com.unity3d.player.YmCameraSingleton.getInstance();
            for (String name : new String[]{"cameraSensor", "cameraSurfaceView", "cameraService", "mActivity", "mParentFrame"}) {
                set(ym.getClass(), ym, name, null);
            }
            set(Class.forName("com.tormerel.dental.camera.model.CameraParameters"), null, "mCameraParameters", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
