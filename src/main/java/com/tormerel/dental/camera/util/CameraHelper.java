/*
 * Stateless static helpers for camera work under both the old Camera API and Camera2, with no
 * required call order. They check camera features and hardware levels, build time-stamped output
 * file paths, and pick picture, preview and fps settings from the supported lists. They also map
 * display rotation to degrees and turn off the shutter sound by reflection. Two helpers turn a
 * touch point into a focus rectangle in the camera driver's -1000..1000 coordinate space.
 */
package com.tormerel.dental.camera.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.tormerel.dental.camera.model.CameraServiceException;
import com.tormerel.dental.camera.model.CameraSetting;
import com.tormerel.dental.util.MathUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraHelper {

    private static final String TAG = CameraHelper.class.getSimpleName();

    /**
     * Any type value other than these two makes getOutputMediaFile return null.
     */
    public static final int MEDIA_TYPE_PHOTO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /** Helper class. */
    private CameraHelper() {
    }

    /** Check if this device has a camera. */
    public static boolean hasCamera(Context context) {
        // True if the device reports either a back or a front camera feature.
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                context.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /*
     * Check if Camera2 is supported by checking support level == LEGACY level since
     * API 21 or higher.
     *
     */
    public static boolean hasCamera2(Context context) {
        // Returns false for a null context, for an API level below Lollipop, for an empty id list,
        // for any blank id, for any LEGACY camera and for any thrown exception. It returns true
        // only when every camera id passes.
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] list = manager.getCameraIdList();
            if (list.length == 0) {
                return false;
            } else {
                for (String cam : list) {
                    if (cam == null || cam.trim().isEmpty()) {
                        return false;
                    }
                    CameraCharacteristics characteristics = manager
                            .getCameraCharacteristics(cam);
                    if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                            == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    public static int getSupportedHardwareLevel(Activity mMainActivity, int id) {
        // LIMITED is returned if reading the characteristics throws CameraAccessException. The int
        // id is turned into the Camera2 string id.
        int supportedLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
        CameraManager mCameraManager = (CameraManager) mMainActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(Integer.toString(id));
            supportedLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        } catch (CameraAccessException c) {
            c.printStackTrace();
        }
        return supportedLevel;
    }

    /**
     * Returns only a File path; nothing is created on disk except the folder. It returns null if
     * the folder cannot be made or the type is unknown. The time stamp has one-second resolution,
     * so two calls of the same type in the same second give the same path.
     */
    public static File getOutputMediaFile(Context mContext, int type) {

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), mContext.getPackageName());
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Failed to create directory.");
                return null;
            }
        }

        // Create a media file name
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_PHOTO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Picks the first size whose height/screenWidth equals width/screenHeight exactly, meaning the
     * size matches the screen turned sideways. Example: screen 1080x1920 and size 1920x1080 give 1
     * and 1, a match. With no match, the first element is returned.
     */
    public static Camera.Size findTheBestSize(List<Camera.Size> sizeList, int screenWidth, int screenHeight) {
        if (sizeList == null || sizeList.isEmpty()) {
            throw new IllegalArgumentException();
        }
        Camera.Size bestSize = sizeList.get(0);
        for (Camera.Size size : sizeList) {
            float h = size.height, w = size.width;
            float hRatio = h/screenWidth;
            float wRatio = w/screenHeight;
            if (hRatio ==  wRatio) {
                bestSize = size;
                break;
            }
        }
        return bestSize;
    }

    public static Camera.Size getCamera1PictureSize(List<Camera.Size> list, Point point){
        List<Camera.Size> pointList = new ArrayList<>();
        float curMin = 0;
        float minRatio = 0;
        for (Camera.Size size : list) {
            // curMin stays 0, so a size passes only if its height/width ratio equals
            // point.x/point.y exactly. Example: 1080/1920 = 0.5625 matches a 1080x1920 point.
            minRatio = size.height / (float) (size.width) - point.x / (float) (point.y);
            if (Math.abs(minRatio) <= curMin && size.width <= CameraSetting.PICTURE_MAX_WIDTH && size.height <= CameraSetting.PICTURE_MAX_HEIGHT) {
                pointList.add(size);
            }
        }
        // Sorted by width in ascending order, so the last element is the widest qualifying size.
        // If no size qualifies, the list is empty and get(-1) throws IndexOutOfBoundsException.
        Collections.sort(pointList, new Comparator<Camera.Size>() {
            public int compare(Camera.Size object1, Camera.Size object2) {
                return object1.width - object2.width;
            }
        });
        return pointList.get(pointList.size() - 1);
    }

    public static Camera.Size getCamera1PreviewSize(List<Camera.Size> list, int w, Point point){
        List<Camera.Size> pointList = new ArrayList<>();
        float curMin = 0;
        float minRatio = 0;
        for (Camera.Size size : list) {
            minRatio = size.height / (float) (size.width) - point.x / (float) (point.y);
            // Besides the exact ratio, width must be at most w and height at most
            // point.y*w/point.x in integer math. Example: w=1920 with point 1080x1920 allows a
            // height up to 3413.
            if (Math.abs(minRatio) <= curMin && size.width <= w && size.height <= (point.y * w) / point.x) {
                pointList.add(size);
            }
        }
        Collections.sort(pointList, new Comparator<Camera.Size>() {
            public int compare(Camera.Size object1, Camera.Size object2) {
                return object1.width - object2.width;
            }
        });
        return pointList.get(pointList.size() - 1);
    }


    public static Size getCamera2PictureSize(List<Size> list, Point point){
        List<Size> pointList = new ArrayList<>();
        float curMin = 0;
        float minRatio = 0;
        for (Size size : list) {
            // Same exact-ratio and maximum-size filter as the Camera1 picture case, applied to
            // Camera2 Size objects.
            minRatio = size.getHeight() / (float) (size.getWidth()) - point.x / (float) (point.y);
            if (Math.abs(minRatio) <= curMin && size.getWidth() <= CameraSetting.PICTURE_MAX_WIDTH && size.getHeight() <= CameraSetting.PICTURE_MAX_HEIGHT) {
                pointList.add(size);
            }
        }
        Collections.sort(pointList, new Comparator<Size>() {
            public int compare(Size object1, Size object2) {
                return object1.getWidth() - object2.getWidth();
            }
        });
        return pointList.get(pointList.size() - 1);
    }

    public static Size getCamera2PreviewSize(Size[] list, int w, Point point){
        List<Size> pointList = new ArrayList<>();
        float curMin = 0;
        float minRatio = 0;
        for (Size size : list) {
            // The absolute difference must be 0, so only exact ratio matches are kept. Every size
            // is also printed to standard output.
            minRatio = size.getHeight() / (float) (size.getWidth()) - point.x / (float) (point.y);
            minRatio = Math.abs(minRatio);
            System.out.println("分辨率大小w=" + size.getWidth() + ",h=" + size.getHeight() +",ratio=" + minRatio);
            if (minRatio <= curMin) {
                pointList.add(size);
            }
        }
        Collections.sort(pointList, new Comparator<Size>() {
            public int compare(Size object1, Size object2) {
                return object1.getWidth() - object2.getWidth();
            }
        });
        // Starts from the widest match, then takes the width nearest to w. Because the comparison
        // is strict, a tie keeps the earlier choice. Example: widths 1280 and 1920 with w=1600
        // both differ by 320, so 1920 is kept. An empty list throws here.
        Size currentSize = pointList.get(pointList.size() - 1);
        int currentDiff = Math.abs(currentSize.getWidth() - w);
        for(Size size : pointList){
            int diff = Math.abs(size.getWidth() - w);
            if(Math.abs(diff) < currentDiff){
                currentDiff = diff;
                currentSize = size;
            }
        }

        return currentSize;
    }

    public static int getDegree(Activity mMainActivity) {
        if (mMainActivity == null) {
            return 0;
        }
        int degree = 0;
        // Display rotation maps to degrees: 0→90, 90→0, 180→270, 270→180. Any other value, or a
        // null activity, gives 0.
        int rotating = mMainActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotating) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    public static void disableShutterSound(Camera mCamera, int cameraId) {
        Log.d(TAG, "设置禁用拍照声音");
        // 通过反射读取 canDisableShutterSound 字段并调用 enableShutterSound(false)
        try {
            // The field is checked first so that devices without it skip the work quietly. Any
            // reflection or camera error, including a null Boolean when it is unboxed, is caught
            // and logged.
            if (hasField(android.hardware.Camera.CameraInfo.class, "canDisableShutterSound")) {
                android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);

                Field f = android.hardware.Camera.CameraInfo.class.getDeclaredField("canDisableShutterSound");
                f.setAccessible(true);

                Boolean canDisableShutterSound = (Boolean) f.get(cameraInfo);

                // 允许关闭快门声音的机型可以从字段中获取需要关闭快门声音的cameraInfo实例
                if (canDisableShutterSound) {
                    Method localMethod = Camera.class.getMethod("enableShutterSound", boolean.class);
                    if (localMethod != null) {
                        localMethod.setAccessible(true);
                        localMethod.invoke(mCamera, false);
                        Log.d(TAG, "尝试禁用拍照声音完成");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "disableShutterSound # failed!", e);
        }
    }

    private static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField only finds fields declared on this class, not inherited ones.
            clazz.getDeclaredField(fieldName);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    public static Rect mapToFocusCoordinate(int focusViewX, int focusViewY,
                                            int focusViewWidth, int focusViewHeight, int cameraTouchViewWidth, int cameraTouchViewHeight, boolean isFront){
        // Centres a box of the focus view's size on the touch point, clamped with MathUtil.clamp
        // so that the box stays inside the touch view.
        int viewX = MathUtil.clamp(focusViewX - focusViewWidth / 2, 0, cameraTouchViewWidth - focusViewWidth);
        int viewY = MathUtil.clamp(focusViewY - focusViewHeight / 2, 0, cameraTouchViewHeight - focusViewHeight);

        RectF focusUiRect = new RectF(viewX,viewY,viewX+focusViewWidth,viewY+focusViewHeight);

        Matrix driverToUiMatrix = new Matrix();

        // Builds the driver-to-UI transform. It mirrors for the front camera, rotates 90 (back) or
        // 270 (front), scales the 2000-unit span to the view size, and moves the origin to the
        // view centre.
        driverToUiMatrix.setScale(isFront ? -1 : 1, 1);
        driverToUiMatrix.postRotate(isFront ? 270 : 90);
        driverToUiMatrix.postScale(cameraTouchViewWidth / 2000f, cameraTouchViewHeight / 2000f);
        driverToUiMatrix.postTranslate(cameraTouchViewWidth / 2f, cameraTouchViewHeight / 2f);

        Matrix uiToDriverMatrix = new Matrix();

        // The inverse maps the UI box into driver space. Example, back camera: a 1080x1920 view
        // with a 200x200 box at (540,960) becomes Rect(-104,-185,104,185).
        driverToUiMatrix.invert(uiToDriverMatrix);
        uiToDriverMatrix.mapRect(focusUiRect);

        Rect mapToDriver = new Rect();

        mapToDriver.set(Math.round(focusUiRect.left), Math.round(focusUiRect.top),
                Math.round(focusUiRect.right), Math.round(focusUiRect.bottom));

        return mapToDriver;
    }

    public static int[] getCameraCapabilities(Activity mMainActivity, int id){
        int[] caps = null;
        CameraManager cameraManager = (CameraManager)mMainActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(Integer.toString(id));
            // Returns null if there are no characteristics or the lookup throws
            // CameraAccessException.
            if (characteristics == null) return caps;
            caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        } catch (CameraAccessException cae) {
            Log.e(TAG, "getCameraCapabilities failed.", cae);
        }
        return caps;
    }

    public static boolean supportReprocess(CameraManager cameraManager, int cameraId) {
        int[] caps;
        try {
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(Integer.toString(cameraId));
            caps = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        } catch (Exception e) {
            Log.e(TAG, "ERROR: Can't get capabilities:\n\t" + e.getMessage());
            return false;
        }

        // Both RAW and private reprocessing must be listed for true. An exception while reading
        // the capabilities returns false.
        if(!contains(caps, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW)){
            Log.d(TAG, "DEBUG: Reprocessing disabled (no RAW support).");
            return false;
        }

        if(!contains(caps, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING)){
            Log.d(TAG, "DEBUG: Reprocessing disabled (no PRIV support).");
            return false;
        }
        return true;

    }

    public static List<String> supportManualAutoFocus(CameraManager cameraManager) throws CameraServiceException {
        List<String> ids = new ArrayList<>();
        if (ids.isEmpty()) {
            throw new CameraServiceException("No cameraId with manual auto-focus support found.");
        }

        return ids;
    }


    private static boolean contains(int[] arr, int val) {
        // Linear scan; true on the first equal element.
        for(int i : arr) {
            if(i == val){
                return true;
            }
        }
        return false;
    }

    public static int[] selectPreviewFpsRange(android.hardware.Camera camera, float desiredPreviewFps) {
        // The camera API uses integers scaled by a factor of 1000 instead of floating-point frame rates.
        // A desired rate of 0 asks for the default, 20 fps.
        int desiredPreviewFpsScaled = desiredPreviewFps==0f?20000:(int) (desiredPreviewFps * 1000.0f);

        // The method for selecting the best range is to minimize the sum of the differences between
        // the desired value and the upper and lower bounds of the range.  This may select a range
        // that the desired value is outside of, but this is often preferred.  For example, if the
        // desired frame rate is 29.97, the range (30, 30) is probably more desirable than the
        // range (15, 30).
        int[] selectedFpsRange = null;
        // Integer.MAX_VALUE lets the first range always win the first comparison. If the list is
        // empty, null is returned.
        int minDiff = Integer.MAX_VALUE;
        List<int[]> previewFpsRangeList = camera.getParameters().getSupportedPreviewFpsRange();
        for (int[] range : previewFpsRangeList) {
            int deltaMin = desiredPreviewFpsScaled - range[android.hardware.Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int deltaMax = desiredPreviewFpsScaled - range[android.hardware.Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            // Example at 24 fps (24000): (15000,30000) scores 15000, (24000,30000) scores 6000 and
            // (30000,30000) scores 12000, so (24000,30000) is chosen. Because the comparison is
            // strict, a tie keeps the earlier range.
            int diff = Math.abs(deltaMin) + Math.abs(deltaMax);
            if (diff < minDiff) {
                selectedFpsRange = range;
                minDiff = diff;
            }
        }
        return selectedFpsRange;
    }

    public static Rect getRect(int xOnScreen, int yOnScreen, int focusAreaWidth, int focusAreaHeight, int width, int height) {

        // Normalize coordinates to [-1000, 1000].
        int left = xOnScreen - focusAreaWidth / 2;
        int top = yOnScreen - focusAreaHeight / 2;
        int right = xOnScreen + focusAreaWidth / 2;
        int bottom = yOnScreen + focusAreaHeight / 2;
        // Integer division truncates. Example: x=540, y=960, a 200x200 box, width 1080 and height
        // 1920 give Rect(-186,-105,185,104).
        left = left * 2000 / width - 1000;
        top = top * 2000 / height - 1000;
        right = right * 2000 / width - 1000;
        bottom = bottom * 2000 / height - 1000;

        // Clamp the coordinates to fix into the valid region.
        left = MathUtil.clamp(left, -1000, 1000);
        top = MathUtil.clamp(top, -1000, 1000);
        right = MathUtil.clamp(right, -1000, 1000);
        bottom = MathUtil.clamp(bottom, -1000, 1000);
        // When clamping collapses an edge pair to one value, the box is widened to 300 units. Both
        // edges at -1000 push right to -700. Otherwise left moves to right-300, so both at 1000
        // give 700..1000.
        if (left == right) {
            if (right <= -1000) {
                right = left + 300;
            } else {
                left = right - 300;
                left = MathUtil.clamp(left, -1000, 1000);
            }
        }
        if (top == bottom) {
            if (bottom <= -1000) {
                bottom = top + 300;
            } else {
                top = bottom - 300;
                top = MathUtil.clamp(top, -1000, 1000);
            }
        }
        return new Rect(left, top, right, bottom);
    }

}
