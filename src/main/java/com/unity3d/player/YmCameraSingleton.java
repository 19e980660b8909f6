/*
 * Drives a device camera through static entry points that all work on one lazily created singleton
 * holding the activity, the camera service, the preview view, an orientation listener and a motion
 * sensor. Setup goes through one of the two addCameraPlayer overloads. Each one builds a preview
 * view, takes that view's CameraService and, in the second overload, picks a sensor by device
 * list. Most other static methods forward to that stored service, so they need setup to have run
 * first. When no activity is given, it is found by reflection over the framework's activity
 * records. Preview and focus requests run on a small thread pool, and removeCameraPlayer tears the
 * preview down on the UI thread.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tormerel.dental.camera.model.CameraParameters;
import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.util.CameraHelper;
import com.tormerel.dental.camera.view.surfaceview.Camera1SurfaceView;
import com.tormerel.dental.camera.view.surfaceview.Camera2SurfaceView;
import com.tormerel.dental.camera.view.surfaceview.CameraSurfaceView;
import com.tormerel.dental.camera.view.textureview.Camera1TextureView;
import com.tormerel.dental.sensor.CameraSensor;
import com.tormerel.dental.sensor.GameRotationVectorCameraSensor;
import com.tormerel.dental.sensor.GyroscopeCameraSensor;
import com.tormerel.dental.sensor.RotationVectorCameraSensor;
import com.tormerel.dental.util.ImageUtil;
import com.tormerel.dental.util.LogHelper;
import com.tormerel.dental.util.OsUtil;
import com.tormerel.dental.util.PermissionRequestUtil;
import com.tormerel.dental.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class YmCameraSingleton {

    /**
     * 日志标签
     */
    private static final String TAG = YmCameraSingleton.class.getSimpleName();
    /**
     * Exact model strings matched by adjustViewPosition, with case-sensitive equality, against
     * OsUtil.getSystemModel() alone; they choose how a preview taller than the screen is aligned.
     */
    private static final List<String> TOP = new ArrayList<>();
    private static final List<String> BOTTOM = new ArrayList<>();

    public static final List<String> FOCUS_DEVICE_LIST = new ArrayList<>();

    /**
     * 使用GameRotationVector传感器的设备列表
     */
    public static final List<String> NO_GYROSCOPE_LIST_DEVICE = new ArrayList<>();
    /**
     * 使用RotationVector传感器的设备列表
     */
    public static final List<String> NO_GYROSCOPE_ROTATION_LIST_DEVICE = new ArrayList<>();

    /**
     * 使用后置摄像头
     */
    public static final int CAMERA_ID = 0;
    static {
        // 顶边界
        TOP.add("TAS-AL00");
        TOP.add("TAS-AN00");
        TOP.add("LIO-AL00");
        TOP.add("LIO-AN00");
        TOP.add("LIO-AN00m");
        TOP.add("LIO-AN00P");
        TOP.add("TAS-L29");
        TOP.add("OCE-AN50");
        TOP.add("NTN-AN200");
        // 底边界
        BOTTOM.add("M2102K1C");
        BOTTOM.add("M2102K1AC");

        FOCUS_DEVICE_LIST.add("vivo V2001A");

        // Entries here and in the rotation-vector list are brand and model joined by one space,
        // because addCameraPlayer matches them against deviceInfo, unlike TOP and BOTTOM, which
        // hold the model only.
        NO_GYROSCOPE_LIST_DEVICE.add("HONOR HJC-AN90");
        NO_GYROSCOPE_LIST_DEVICE.add("Xiaomi M2007J17C");
        NO_GYROSCOPE_LIST_DEVICE.add("Xiaomi M2012K11AC");
        NO_GYROSCOPE_LIST_DEVICE.add("vivo V2133A");
        NO_GYROSCOPE_LIST_DEVICE.add("vivo V2002A");
        NO_GYROSCOPE_LIST_DEVICE.add("HUAWEI OCE-AN50");
        NO_GYROSCOPE_LIST_DEVICE.add("OPPO PFJM10");

        NO_GYROSCOPE_ROTATION_LIST_DEVICE.add("HUAWEI PPA-AL20");

    }


    /**
     * 裁切的高度是110
     */
    public static final int CROP_HEIGHT = 110;

    /**
     * 屏幕的宽度
     */
    public int screenWidth;
    /**
     * 屏幕的高度
     */
    public int screenHeight;

    /**
     * 包住 预览层SurfaceView
     */
    public FrameLayout mParentFrame;

    /**
     * Burst capture settings with defaults 40, 200 and 100; setTakePictureParameters overwrites
     * all three at once without checking ranges.
     */
    public int takePictureMaxCount = 40;

    public int photoIntervalTime = 200;

    public int focusDelayTime = 100;
    /**
     * 预览层
     */
    private CameraSurfaceView cameraSurfaceView;
    /**
     * Two core and two maximum threads over an unbounded queue, so extra tasks wait instead of
     * being rejected; a preview grab and a focus request can run side by side, and a third task
     * queues behind them.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(2, 2,
            30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * 方向传感器，目前用于横竖屏检测
     */
    private OrientationEventListener mOrientationEventListener;

    /**
     * Brand, a space and the model, set by addCameraPlayer(boolean, int, int) and read straight
     * away to choose the sensor class.
     */
    public String deviceInfo;
    /**
     * 是否已设置为横屏
     */
    private boolean mIsLand = false;
    /**
     * Set only by getActivity's reflection lookup and cleared by removeCameraPlayer;
     * addCameraPlayer(Activity, int, int) does not store a non-null argument here, while
     * updateCameraParameters, focusOnPoint, adjustViewPosition and removeCameraPlayer all
     * dereference this field.
     */
    private Activity mActivity;
    /**
     * Null until a preview view has been created; the static delegates dereference it without a
     * check.
     */
    private CameraService cameraService;
    public String saveImageFilePath;
    private CameraSensor cameraSensor;
    /**
     * One shared array returned by getSensorAngle when no sensor exists, so a caller writing into
     * it changes what later calls get.
     */
    private static final float[] ZERO_ANGLE = new float[]{0f, 0f, 0f};

    private YmCameraSingleton() {
    }

    /**
     * 单例模式
     */
    private static class YmCameraSingletonHolder {
        /**
         * Created on the first getInstance call; class initialization makes concurrent first calls
         * see the same single instance.
         */
        private static final YmCameraSingleton INSTANCE = new YmCameraSingleton();
    }

    public static int getOrientation() {
        // Requires cameraService to be set by one of the addCameraPlayer overloads.
        return YmCameraSingleton.getInstance().getCameraService().getLatestRotation();
    }

    public static YmCameraSingleton getInstance() {

        return YmCameraSingletonHolder.INSTANCE;
    }

    public static void registerSensor() {
        LogHelper.i(TAG, "\u6ce8\u518c\u4f20\u611f\u5668\u76d1\u542c");
        // Before either addCameraPlayer overload has chosen a sensor, registering and
        // unregistering do nothing.
        if (getInstance().cameraSensor != null) {
            getInstance().cameraSensor.register();
        }
    }

    public static void unregisterSensor() {
        LogHelper.i(TAG, "\u53d6\u6d88\u4f20\u611f\u5668\u76d1\u542c");
        if (getInstance().cameraSensor != null) {
            getInstance().cameraSensor.unregister();
        }
    }

    /**
     * 启动相机服务
     *
     * @param activity  mainActivity
     * @param ratioWith 举例: 1024
     * @param ratioHigh 举例: 768
     */

    public static Camera1TextureView addCameraPlayer(Activity activity, int ratioWith, int ratioHigh) {
        LogHelper.i(TAG, "DPAddCameraPlayer \u5f00\u542f\u76f8\u673a\uff01");
        // A null activity falls back to the reflection lookup, which also starts the orientation
        // listener; if that finds nothing too, null is returned and no state changes.
        if (activity == null) {
            activity = getInstance().getActivity();
        }
        if (activity != null) {
            // The caller lays the texture view out; it opens the camera when its surface is
            // available. Its service is this singleton's from now on. A plain CameraSensor stored
            // here makes a later addCameraPlayer(boolean, int, int) skip sensor selection.
            Camera1TextureView cameraTextureView = new Camera1TextureView(activity);
            getInstance().cameraSensor = new CameraSensor(activity);
            getInstance().cameraService = cameraTextureView.getCameraService();
            return cameraTextureView;
        }
        return null;
    }

    public static void addCameraPlayer(boolean isOpenInitCamera1, final int ratioWith, final int ratioHigh) {
        // getActivity stores its result in mActivity, which is read back on the next line; no
        // activity there fails at the log call.
        if (getInstance().mActivity == null) {
            getInstance().getActivity();
        }
        final Activity activity = getInstance().mActivity;
        LogHelper.i(TAG, "\u5f00\u542f\u76f8\u673a,\u5f53\u524dActivity=" + activity.getClass().getName());
        PermissionRequestUtil.checkPermission(activity);
        // Stored first so the device lists below can be matched against it.
        getInstance().deviceInfo = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();

        // The sensor is chosen only once: an earlier call of either overload keeps its sensor.
        // Otherwise a first-list match gets game rotation vector, a second-list match gets
        // rotation vector and every other device gets the gyroscope sensor.
        if (getInstance().cameraSensor == null) {
            if (NO_GYROSCOPE_LIST_DEVICE.contains(getInstance().deviceInfo)) {
                getInstance().cameraSensor = new GameRotationVectorCameraSensor(activity);
            } else if (NO_GYROSCOPE_ROTATION_LIST_DEVICE.contains(getInstance().deviceInfo)) {
                getInstance().cameraSensor = new RotationVectorCameraSensor(activity);
            } else {
                getInstance().cameraSensor = new GyroscopeCameraSensor(activity);
            }
        }


        // View and window work must happen on the UI thread; from another thread this only posts
        // the work, so the method can return before the preview and cameraService exist.
        activity.runOnUiThread(() -> {

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            activity.getWindow().getDecorView().requestLayout();

            DisplayMetrics displayMetrics = UiUtil.getRealSize(activity);
            // The requested landscape switch may not have applied yet, so the longer side is taken
            // as width whatever the current orientation.
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                getInstance().screenWidth = displayMetrics.widthPixels;
                getInstance().screenHeight = displayMetrics.heightPixels;
            } else {
                getInstance().screenWidth = displayMetrics.heightPixels;
                getInstance().screenHeight = displayMetrics.widthPixels;
            }

            int screenW = getInstance().screenWidth;
            int screenH = getInstance().screenHeight;
            LogHelper.i(TAG, "screen width=" + screenW + ",height=" + screenH);

            // Preview height follows the requested aspect ratio. For example, 768 / 1024 = 0.75
            // and a 2400 px wide screen gives 1800. A zero ratioWith makes the ratio infinite and
            // the cast yields Integer.MAX_VALUE; a zero ratioHigh as well gives NaN, which yields
            // 0.
            float ratio = (float) ratioHigh / ratioWith;
            int aNewHeight = (int) (screenW * ratio);
            LogHelper.i(TAG, "adjust by ratio " + ratio + ",screen width=" + screenW + ",height=" + aNewHeight);
            // Frame and preview share screen width by ratio height, so the preview can be taller
            // than the screen; a 2400 by 1080 screen with 1024 by 768 gives 1800, which
            // adjustViewPosition then handles.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenW, aNewHeight);
            FrameLayout parentFrameLayout = new FrameLayout(activity);

            parentFrameLayout.setLayoutParams(params);
            getInstance().mParentFrame = parentFrameLayout;

            ViewGroup.LayoutParams preViewParams = new ViewGroup.LayoutParams(screenW,
                    aNewHeight);

            // Hardware level of camera 0, the id in CAMERA_ID; it decides between the two camera
            // API views below.
            int aSupportHardwareLevel = CameraHelper.getSupportedHardwareLevel(activity, CAMERA_ID);
            LogHelper.i(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL=" + aSupportHardwareLevel);

            boolean isForceApi1Service = isOpenInitCamera1;

            // 非LEGACY级别且未强制使用Camera1时 创建camera2Service
            if (getInstance().cameraSurfaceView == null) {
                // Camera1 is used when the caller forces it or the hardware level is LEGACY; every
                // other level gets the Camera2 view.
                if (isForceApi1Service
                        || CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == aSupportHardwareLevel) {
                    LogHelper.i(TAG, "\u5c1d\u8bd5\u4f7f\u7528CameraApi1Service");
                    getInstance().cameraSurfaceView = new Camera1SurfaceView(activity);
                } else {
                    LogHelper.i(TAG, "\u5c1d\u8bd5\u4f7f\u7528CameraApi2Service");
                    getInstance().cameraSurfaceView = new Camera2SurfaceView(activity);
                }

                // Initialised with its own context before layout and positioning so its service
                // exists by the time it is read below.
                getInstance().cameraSurfaceView.init(getInstance().cameraSurfaceView.getContext());

                getInstance().cameraSurfaceView.setLayoutParams(preViewParams);
                // Positioned after its layout params are set and before it joins the frame, so the
                // vertical shift applies to the final size.
                adjustViewPosition(screenH, aNewHeight, getInstance().cameraSurfaceView);

                parentFrameLayout.addView(getInstance().cameraSurfaceView);

                // addContentView places the frame over the existing content instead of replacing
                // it.
                activity.getWindow().addContentView(parentFrameLayout, params);

                // From here on every static delegate talks to this view's service.
                getInstance().cameraService = getInstance().cameraSurfaceView.getCameraService();
            }

            LogHelper.i(TAG, "\u5f00\u542f\u76f8\u673a\u6210\u529f\uff01");
        });

    }

    /**
     * @param height             预览层对象的高
     * @param realHeight         预览层的真实对象高
     * @param cameraSurfaceView  预览层对象
     */
    private static void adjustViewPosition(int height, int realHeight, CameraSurfaceView cameraSurfaceView) {
        // 预览层高于屏幕时，按机型对齐方式偏移，并记录裁切偏移
        if (realHeight > height) {
            // Example: preview 1800 on a 1080 screen gives offset 720. TOP models keep y 0 and
            // store x -100 with model 0. BOTTOM models move up 720 so bottom edges meet, storing x
            // 100 and model 2. Others move up 360 to centre, storing x 0 and model 1. The integer
            // halving truncates, so an odd 721 moves by 360. commit writes synchronously, and a
            // preview no taller than the screen stores nothing, leaving earlier values in place.
            int offset = realHeight - height;
            LogHelper.i(TAG, "CameraTextureView offset=" + offset);
            if (TOP.contains(OsUtil.getSystemModel())) {
                LogHelper.i(TAG, "\u4e0a\u8fb9\u754c\u5bf9\u9f50 \u4e0d\u505a\u504f\u79fb");
                getInstance().mActivity.getPreferences(Context.MODE_PRIVATE).edit()
                        .putInt("crop_offset_x", -100)
                        .putInt("crop_offset_y", offset)
                        .putInt("crop_model", 0).commit();
            } else if (BOTTOM.contains(OsUtil.getSystemModel())) {
                LogHelper.i(TAG, "\u4e0b\u8fb9\u754c\u5bf9\u9f50 \u5411\u4e0a\u504f\u79fboffset");
                cameraSurfaceView.setY(-offset);
                getInstance().mActivity.getPreferences(Context.MODE_PRIVATE).edit()
                        .putInt("crop_offset_x", 100)
                        .putInt("crop_offset_y", offset)
                        .putInt("crop_model", 2).commit();
            } else {
                LogHelper.i(TAG, "\u4e2d\u5fc3\u5bf9\u9f50 \u5411\u4e0a\u504f\u79fboffset/2");
                cameraSurfaceView.setY(-offset / 2);
                getInstance().mActivity.getPreferences(Context.MODE_PRIVATE).edit()
                        .putInt("crop_offset_x", 0)
                        .putInt("crop_offset_y", offset)
                        .putInt("crop_model", 1).commit();
            }
        }
    }

    /**
     * @return 相机参数字符串
     */
    public static String getCameraParameters() {
        // Reads a field of the shared CameraParameters instance directly; no camera service is
        // involved.
        return CameraParameters.getmCameraParameters().CameraParametersStr;
    }

    /**
     * @param mCameraZoomIndex 放大倍数
     * @param mExposureCompensationIndex 相机的曝光补偿帧数
     * @param mWhiteBalance 白平衡 "auto", "daylight", "sunset", "warm-fluorescent", "fluorescent", "incandescent"
     * @param isOpenFlashLight 是否开启闪光灯
     */
    public static void updateCameraParameters(final int mCameraZoomIndex, final int mExposureCompensationIndex,
                                              final String mWhiteBalance, final boolean isOpenFlashLight) {

        // Posted to the UI thread, so the new values may not be applied yet when this method
        // returns; mActivity must be set.
        getInstance().mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CameraParameters.getmCameraParameters().setCameraParameters(mCameraZoomIndex, mExposureCompensationIndex,
                        mWhiteBalance, isOpenFlashLight);
            }
        });
    }


    /**
     * @param width  目标图片的宽度
     * @param height 目标图片的高度
     * @return 当前相机预览层的图片
     */
    public static byte[] getPreviewImage(int width, int height) {
        LogHelper.i(TAG, "\u83b7\u53d6\u9884\u89c8\u5c42\u56fe\u7247");
        // If either size is zero or negative, both are replaced, so 0 by 500 becomes 1024 by 768.
        if (width <= 0 || height <= 0) {
            width = 1024;
            height = 768;
        }

        final int finalWidth = width;
        final int finalHeight = height;
        // The grab runs on the pool while the caller waits at most one second; Future.get with a
        // timeout does not cancel the task, so a late grab keeps running. Timeout, failure,
        // interruption and a null or empty image all return null.
        Future<byte[]> futureTask = getInstance().threadPool.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return getInstance().cameraService.getPreviewImage(finalWidth, finalHeight);
            }
        });
        try {
            byte[] previewImage = futureTask.get(1, TimeUnit.SECONDS);
            if (previewImage != null && previewImage.length > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // RGB_565 uses two bytes per pixel instead of four and drops alpha, which is
                // enough for a JPEG result.
                Bitmap aBitmap = BitmapFactory.decodeByteArray(previewImage, 0, previewImage.length, options);
                // 按屏幕角度旋转
                Bitmap rotatedBitmap = ImageUtil.rotateBitmap(aBitmap, CameraHelper.getDegree(getInstance().getActivity()), 1.0f);

                int oldWidthInt = rotatedBitmap.getWidth();
                int oldHeightInt = rotatedBitmap.getHeight();

                // 计算缩放比例
                float scaleWidth = ((float) width) / oldWidthInt;
                float scaleHeight = ((float) height) / oldHeightInt;

                // 取得想要缩放的matrix参数
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                // 得到新的图片
                Bitmap newBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, oldWidthInt, oldHeightInt, matrix, false);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 100; close on a ByteArrayOutputStream has no effect, so the
                // catch only satisfies the checked exception.
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageInByte = baos.toByteArray();
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return imageInByte;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return 三维数组的牙齿角度：根据传感器获取的象限角度
     */
    public static float[] getSensorAngle() {
        // Before a sensor is chosen the shared zero angle comes back; after that the sensor's own
        // array is returned as is, null included, with only a log line for null.
        if (getInstance().cameraSensor == null) {
            return ZERO_ANGLE;
        }
        float[] data = getInstance().cameraSensor.getTeethAngle();
        if (data == null) {
            LogHelper.i(TAG, "\u91cd\u65b0\u6ce8\u518c\u4f20\u611f\u5668");
        }
        return data;
    }

    /**
     * 重新注册传感器后返回当前角度
     * @return 当前传感器角度
     */
    public static float[] resetSensorAngle(boolean value) {
        LogHelper.i(TAG, "\u91cd\u7f6e\u89d2\u5ea6");
        // Blocks the calling thread for 250 ms between unregister and register, then reads the
        // angle again; with no sensor it returns the zero angle.
        unregisterSensor();
        SystemClock.sleep(250);
        registerSensor();
        return getSensorAngle();
    }


    /**
     * @param takePictureMaxCount 最大拍照数量
     * @param photoIntervalTime 连续拍照的间隔时间
     * @param focusDelayTime 拍摄的初始延迟时间
     */
    public static void setTakePictureParameters(int takePictureMaxCount, int photoIntervalTime, int focusDelayTime) {
        // Plain field writes with no checks; the values take effect only where other code reads
        // these public fields.
        getInstance().takePictureMaxCount = takePictureMaxCount;
        getInstance().photoIntervalTime = photoIntervalTime;
        getInstance().focusDelayTime = focusDelayTime;
    }

    /**
     * @param focusImageWidth 聚焦拍照的宽度
     * @param focusImageHeight 聚焦拍照的高度
     * @param x 拍摄图片的X坐标或称宽坐标
     * @param y 拍摄图片的Y坐标或称高坐标
     * @param width    焦点参考区域宽度
     * @param height   焦点参考区域高度
     * @param description 拍照描述
     */
    public static void focusOnPoint(int focusImageWidth, int focusImageHeight, double x, double y, int width, int height, String description) {
        LogHelper.i(TAG, "unity \u805a\u7126\u62cd\u7167"
                + ",imgW=" + focusImageWidth
                + ",imgH=" + focusImageHeight
                + ",x=" + x + ",y=" + y + ",width=" + width + ",height=" + height
                + ",description=" + description);

        // Coordinates are mapped from the caller's image space to preview space; preview 1920 by
        // 1080 with image 1024 by 768 turns x 512, y 384 into 960, 540. The area width and height
        // are passed on without scaling. A zero image size makes the ratio infinite or NaN, and
        // the int cast then gives Integer.MAX_VALUE or 0.
        final int surfaceWidth = getInstance().cameraService.getPreviewWidth();
        final int surfaceHeight = getInstance().cameraService.getPreviewHeight();

        // 比例相机的层级坐标和传入的描述坐标比例
        int finalX = (int) (((float) surfaceWidth / (float) focusImageWidth) * (float) x);
        int finalY = (int) (((float) surfaceHeight / (float) focusImageHeight) * (float) y);

        getInstance().mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
        getInstance().mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);

        // The service call runs on the pool, so this method returns before focusing; the
        // effectively final coordinates are captured by the lambda.
        getInstance().threadPool.execute(() -> {
            LogHelper.i(TAG, "call focus on point in thread " + Thread.currentThread().getName());
            getInstance().cameraService.focusOnPoint(finalX, finalY, width, height, surfaceWidth, surfaceHeight,
                    description);
        });
    }

    /**
     * @param fileName 文件存储路径
     */
    public static void setSaveImagePath(String fileName) {
        // Kept locally and forwarded to the service, so it needs a camera service from setup.
        LogHelper.i(TAG, "\u8bbe\u7f6e\u56fe\u7247\u4fdd\u5b58\u76ee\u5f55:" + fileName);
        getInstance().saveImageFilePath = fileName;
        getInstance().cameraService.setSaveImageFilePath(fileName);
    }

    // 脚本控制的相机服务逻辑

    /**
     * 打开预览相机预览层
     */
    public static void startPreview() {
        LogHelper.i(TAG, "\u6253\u5f00\u9884\u89c8\u5c42");
        // The true argument is passed straight to the service's startPreview.
        getInstance().cameraService.startPreview(true);
        LogHelper.i(TAG, "\u6253\u5f00\u9884\u89c8\u5c42\u6210\u529f");

    }

    /**
     * 关闭预览层的相机服务
     */
    public static void stopPreview() {
        getInstance().cameraService.stopPreview();
    }

    /**
     * 是否开启闪光灯
     * @param on true on 和false off
     */
    public static void toggleFlashlight(boolean on) {
        getInstance().cameraService.toggleFlashlight(on);
    }


    /**
     * 停止拍照
     */
    public static void stopTakePicture() {
        LogHelper.i(TAG, "\u505c\u6b62\u62cd\u7167");
        // Like the other one-line delegates here, this fails if no setup has stored a camera
        // service.
        getInstance().cameraService.stopTakePicture();
    }


    /**
     * 按预览层尺寸裁切ROI
     */

    public static byte[] getRoiImage() {
        // 获取拍照容器的初始宽度和高度
        if (getInstance().cameraSurfaceView == null) {
            // Without a surface view, for instance after removeCameraPlayer or after the
            // texture-view setup, which never sets one, an empty array comes back instead of a
            // crop.
            return new byte[0];
        }
        // The view's laid-out size is used, so before the first layout pass both are 0.
        return getInstance().cameraService.cropRoi(
                getInstance().cameraSurfaceView.getWidth(),
                getInstance().cameraSurfaceView.getHeight());
    }

    public CameraService getCameraService() {
        return cameraService;
    }

    public void setCameraService(CameraService cameraService) {
        // Replaces the service every static delegate uses, without touching the preview view that
        // created the old one.
        this.cameraService = cameraService;
        LogHelper.i(TAG, "set cameraApiService " + cameraService);
    }

    private Activity getActivity() {
        // 通过反射从ActivityThread获取当前Activity
        try {
            // ActivityThread.currentActivityThread and its mActivities map are framework internals
            // reached by reflection; the catch turns their absence into a null result.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                // Returns the activity of the first record in the map's iteration order; the
                // paused field is looked up but not checked before choosing.
                this.mActivity = (Activity) activityField.get(activityRecord);
                // 只取第一个Activity

                // 监听横竖屏
                if (mOrientationEventListener == null) {
                    mOrientationEventListener = new OrientationEventListener(mActivity) {

                        @Override
                        public void onOrientationChanged(int rotation) {
                            // Near upright (0 to 30 or from 330) only clears the landscape flag;
                            // 230 to 310 requests landscape once until the device is upright
                            // again. Other angles and the unknown value -1 change nothing.
                            if (rotation >= 0 && rotation <= 30 || rotation >= 330) {
                                if (mIsLand) {
                                    mIsLand = false;
                                    LogHelper.i(TAG, "\u8bbe\u7f6e\u7ad6\u5c4f");
                                }
                            } else if (rotation >= 230 && rotation <= 310) {
                                // 横屏
                                if (!mIsLand && mActivity != null) {
                                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    mIsLand = true;
                                    LogHelper.i(TAG, "\u8bbe\u7f6e\u6a2a\u5c4f");
                                }
                            }
                        }
                    };
                    mOrientationEventListener.enable();
                }
                return mActivity;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Reached when the map has no records or reflection fails.
        return null;
    }


    /**
     * 移除相机预览层并释放相机
     */
    public static void removeCameraPlayer() {
        LogHelper.i(TAG, "\u5220\u9664\u76f8\u673a\u9884\u89c8\u5c42");
        try {
            // Teardown is posted to the UI thread, so when called from another thread the method
            // returns first and the listener below is disabled before the views go.
            getInstance().mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Preview is stopped before the camera is released; cameraService itself is
                    // kept.
                    getInstance().cameraService.stopPreview();
                    getInstance().cameraService.releaseCamera();

                    // 删除预览层
                    CameraSurfaceView aSurfaceView = getInstance().cameraSurfaceView;
                    if (aSurfaceView != null) {
                        aSurfaceView.getHolder().removeCallback(null);
                        // The view's parent is the frame built in addCameraPlayer, and its parent
                        // is the window's content container that the frame is removed from.
                        FrameLayout aParentFrameLayout = (FrameLayout) aSurfaceView.getParent();
                        FrameLayout bigFrameLayout = (FrameLayout) aParentFrameLayout.getParent();
                        if (aSurfaceView != null && bigFrameLayout != null) {
                            aSurfaceView.setBackgroundColor(Color.TRANSPARENT);
                            bigFrameLayout.removeView(aSurfaceView);
                        }

                        if (bigFrameLayout != null && aParentFrameLayout != null) {
                            aParentFrameLayout.setBackgroundColor(Color.TRANSPARENT);
                            bigFrameLayout.removeView(aParentFrameLayout);
                        }

                        // The field is nulled so getRoiImage returns an empty array and the next
                        // addCameraPlayer builds a new view.
                        getInstance().cameraSurfaceView.setVisibility(View.GONE);
                        getInstance().cameraSurfaceView = null;
                    }

                    FrameLayout myFrameLayout = getInstance().mParentFrame;
                    if (myFrameLayout != null) {
                        // 移除预览父布局内的所有View
                        myFrameLayout.removeAllViews();
                        myFrameLayout.setVisibility(View.GONE);
                        getInstance().mParentFrame = null;
                    }
                    // Cleared so the next setup looks the activity up again; the chosen sensor is
                    // kept.
                    getInstance().mActivity = null;
                }
            });

            if (getInstance().mOrientationEventListener != null) {
                getInstance().mOrientationEventListener.disable();
            }
        } catch (Exception e) {
            Log.e(TAG, "\u5220\u9664\u9884\u89c8\u5c42\u5931\u8d25", e);
        }
    }

}
