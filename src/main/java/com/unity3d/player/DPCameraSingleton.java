/*
 * Wraps the legacy android.hardware.Camera in one shared instance driven by static entry points.
 * DPAddCameraPlayer builds a frame holding a SurfaceView, a translucent focus marker and an ROI
 * border, and the surface callbacks open the first back-facing camera and set preview and picture
 * sizes. Each preview frame replaces mImageData, which DPCameraGetImage and ShowRoiView turn into
 * JPEG bytes. DPCameraFocusCoordinates maps image coordinates onto the surface, sets focus and
 * metering areas and starts autofocus; a successful callback arms canTakePhoto and posts
 * TAKE_PHOTO_SIGN to takePictureHandler, which shoots a burst whose JPEGs are saved on an
 * ImageSaver thread with the stored focus geometry and sensor angles. stopCamera,
 * StopCameraTakePicture and DPCameraRemove end a burst by clearing canTakePhoto.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tormerel.dental.camera.model.CameraParameters;
import com.tormerel.dental.camera.util.CameraHelper;
import com.tormerel.dental.camera.view.RoiBorderView;
import com.tormerel.dental.sensor.CameraSensor;
import com.tormerel.dental.util.ImageUtil;
import com.tormerel.dental.util.Nv21ToBitmap;
import com.tormerel.dental.util.PermissionRequestUtil;
import com.tormerel.dental.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DPCameraSingleton {

    /**
     * Created on the first getmInstance call; every static entry point below works on this one
     * instance.
     */
    private static DPCameraSingleton mInstance;

    // 在对外的get方法中，进行多线程判断并实例化操作
    public static DPCameraSingleton getmInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each constructing one.
        if (mInstance == null) {
            synchronized (DPCameraSingleton.class) {
                if (mInstance == null) {
                    mInstance = new DPCameraSingleton();
                }
            }
        }
        return mInstance;
    }

    //region 属性
    public Activity mMainActivity;
    /**
     * Preview surface, created on the UI thread in addCameraView and set to null again by
     * DPCameraRemove.
     */
    public SurfaceView mSurfaceView;
    /**
     * Holds the surface, focusView and roiView, and is itself added to the activity window as
     * extra content.
     */
    FrameLayout mParentFrame;
    /**
     * Translucent red marker that setCameraFocusModel sizes and centres on the manual focus area.
     */
    public View focusView;
    public RoiBorderView roiView;
    private final Object lock = new Object();
    private final Object roiViewLock = new Object();
    /**
     * Opened in surfaceCreated and released and set to null in surfaceDestroyed; most entry points
     * do nothing while it is null.
     */
    public Camera mCamera;
    /**
     * Cached parameters; setCameraFocusModel and clearCameraFocus re-read them from the camera,
     * and DPCameraRemove sets them to null so the next surfaceCreated reads fresh ones.
     */
    public Camera.Parameters mParameters;
    /**
     * Latest NV21 preview frame, replaced by each preview callback; it stays null until the first
     * frame arrives.
     */
    public byte[] mImageData;
    /**
     * Wanted width:height ratio. The layout height is screen width * y / x, so the 3:4 default on
     * a 1080 px wide screen gives 1440 px; it also guides preview and picture size selection.
     */
    public Point mWidthOrHeight = new Point(3, 4);
    public String saveImageFilePath = "";                 //图片保存路径
    /**
     * Counts manual focus requests; its value is logged and carried as the payload of
     * CANCEL_PHOTO_SIGN messages.
     */
    public AtomicInteger focusNum = new AtomicInteger(0);
    //拍摄记录
    public int giveUpNum = 0; //放弃对焦的的次数
    /**
     * Reset to 0 by DPCameraStart, DPCameraRemove and stopCamera.
     */
    public volatile int takePictureCount = 0;    //连拍次数
    //连拍配置参数
    public int takePictureMaxCount = 1;       //单次聚焦最多连拍次数
    /**
     * Delay from a successful focus to the first shot, and before a retry after takePicture
     * throws.
     */
    public int CAPTURE_DELAY_MIS = 150;       //聚焦成功后延迟拍照时间(毫秒)
    /**
     * Delay between consecutive shots of one burst.
     */
    public int PHOTO_INTERVAL_TIME = 100;       //连拍间隔
    //聚焦信息
    public String focusToothStr;    //当前聚焦牙齿ID
    public int roiHeight = 100;
    /**
     * Fraction of screen width used for the ROI width in initRoiView; 0.5 gives half the screen.
     */
    public double roiXRatio = 0.5;
    /**
     * Geometry of the last focus request in surface pixels, zeroed for centre focus; the
     * ImageSaver thread reads these fields when it saves, not when the picture was taken.
     */
    public int focusSetSuperWidth;
    public int focusSetSuperHeight;
    public Point focusSetPoint;
    public int focusSetAreaWidth;
    public int focusSetAreaHeight;
    //endregion

    //region 方法

    /**
     * 按焦点区域尺寸偏移坐标，并限制在相机坐标范围 [-1000, 1000] 内
     *
     * @param touchCoordinateInCameraReper 相机坐标系中的点击坐标
     * @param focusAreaSize                焦点区域尺寸
     * @return 区域起点坐标
     */
    private static int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
        // Example: touch 950 and size 100 give 1050 > 1000, so the result is 900; touch -950 gives
        // -900; touch 300 stays inside the range and gives 300 - 50 = 250.
        int result;
        if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize > 1000) {
            if (touchCoordinateInCameraReper > 0) {
                result = 1000 - focusAreaSize;
            } else {
                result = -1000 + focusAreaSize;
            }
        } else {
            result = touchCoordinateInCameraReper - focusAreaSize / 2;
        }
        return result;
    }

    private int clamp(int x, int min, int max) {
        // Pins x into [min, max], testing the upper bound first.
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * 启动相机
     *
     * @param mWidth  需要的尺寸的长
     * @param mHeight 需要的尺寸的高
     */
    public static void DPAddCameraPlayer(int mWidth, int mHeight) {
        // The ratio is stored on every call, but views and the sensor are built only while
        // mMainActivity is null; a second call before DPCameraRemove therefore only changes the
        // ratio used by later surface callbacks.
        System.out.println("168168: DPAddCameraPlayer 开启相机！");
        getmInstance().mWidthOrHeight = new Point(mWidth, mHeight);
        Activity activity = getmInstance().getActivity();
        if (getmInstance().mMainActivity == null && activity != null) {
            getmInstance().mMainActivity = activity;
            //创建控件
            getmInstance().addCameraView(activity);
            //创建传感器参数
            getmInstance().initCameraSensor(activity);
        }
    }

    /**
     * 打开或关闭相机的闪光灯
     *
     * @param isOpen true-打开，false-关闭
     */
    public static void DPFlashIsOpen(boolean isOpen) {
        // Does nothing before surfaceCreated has opened the camera. TORCH keeps the light on
        // continuously; OFF turns it off.
        Camera mCamera = getmInstance().mCamera;
        Camera.Parameters mParameters = getmInstance().mParameters;
        if (mCamera != null && mParameters != null) {
            List<String> flashModels = mParameters.getSupportedFlashModes();
            if (isOpen) {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            try {
                if (mParameters.isSmoothZoomSupported()) {
                }

                // The cached mParameters already holds the new flash mode even when this call
                // throws; the exception is printed and not rethrown.
                mCamera.setParameters(mParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置保存路径
     *
     * @param pathName 路径保存地址
     */
    public static void DPSetSaveImageFilePath(String pathName) {
        // Read by the ImageSaver thread at save time, so a new path also applies to pictures
        // already queued but not yet saved.
        getmInstance().saveImageFilePath = pathName;
    }

    private Activity getActivity() {
        // Reads the static activity field of the Unity player, which is null until Unity has set
        // it.
        return UnityPlayer.currentActivity;
    }

    /**
     * 聚焦耗时操作
     *
     * @param aFocusMode       聚焦模式
     * @param focusImageWidth  聚焦上下文图片宽
     * @param focusImageHeight 聚焦上下文图片高
     * @param focusX           组织的X
     * @param focusY           聚焦的Y
     * @param focusAreaWidth   聚焦的焦点宽度
     * @param focusAreaHeight  聚焦的焦点高度
     */
    private void setCameraFocusModel(final int aFocusMode, int focusImageWidth, int focusImageHeight,
                                     int focusX, int focusY, int focusAreaWidth, int focusAreaHeight) {
        //开始聚焦同时尝试暂停摄像头
        PermissionRequestUtil.requestReadWriterPermission(mMainActivity);
        // Mode 0 restores continuous centre focus; mode 1 focuses and meters on the given area.
        // Nothing happens until the surface, camera and parameters all exist.
        if (mSurfaceView == null || mCamera == null || mParameters == null) {
            return;
        }
        // stopCamera cancels any running burst and restarts the preview, and clearCameraFocus
        // drops the previous areas, before the new focus is set up.
        stopCamera();
        clearCameraFocus();

        // Re-read because clearCameraFocus has just applied changed parameters to the camera.
        mParameters = mCamera.getParameters();

        int surfaceWidth = mSurfaceView.getWidth();
        int surfaceHeight = mSurfaceView.getHeight();

        // previewSize is assigned only in the surface callbacks, so this read needs a surface that
        // has been created.
        int previewWidth = previewSize.width;
        int previewHeight = previewSize.height;

        // Scales from the caller's image space to surface pixels. Example: image 540 wide, surface
        // 1080 wide, focusX 270 gives 1080 / 540 * 270 = 540, and an area width of 100 becomes
        // 200. For the mode 0 call with zeros, Infinity * 0 is NaN and casts to 0.
        int finalPointX = (int) ((float) surfaceWidth / focusImageWidth * focusX);
        int finalPointY = (int) ((float) surfaceHeight / focusImageHeight * focusY);
        int finalAreaWidth = (int) ((float) surfaceWidth / focusImageWidth * focusAreaWidth);
        int finalAreaHeight = (int) ((float) surfaceHeight / focusImageHeight * focusAreaHeight);

        //实时保存聚焦信息
        if (aFocusMode == 0) {
            focusSetSuperWidth = 0;
            focusSetSuperHeight = 0;
            focusSetPoint = new Point(0, 0);
            focusSetAreaWidth = 0;
            focusSetAreaHeight = 0;
        } else if (aFocusMode == 1) {
            // Incremented only for manual focus, so the counter in logs and cancel messages tracks
            // manual requests.
            focusNum.getAndIncrement();
            focusSetSuperWidth = surfaceWidth;
            focusSetSuperHeight = surfaceHeight;
            focusSetPoint = new Point(finalPointX, finalPointY);
            focusSetAreaWidth = finalAreaWidth;
            focusSetAreaHeight = finalAreaHeight;

            //设置绘制矩形区域
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = focusView.getLayoutParams();
                    layoutParams.width = finalAreaWidth;
                    layoutParams.height = finalAreaHeight;
                    focusView.setX(finalPointX - finalAreaWidth / 2);
                    focusView.setY(finalPointY - finalAreaHeight / 2);
                    focusView.requestLayout();
                }
            });
        }
        int centerX = finalPointX;
        int centerY = finalPointY;
        // Enforces a minimum of 200 surface pixels per side, so a requested 120 x 80 area becomes
        // 200 x 200.
        int tpw = Math.max(finalAreaWidth, 200);
        int tph = Math.max(finalAreaHeight, 200);

        // Divided by 10f this gives 2.5, so a 200 px focus area gets a 500 px metering area.
        int meteringAreaRatio = 25;

        // Camera.Area rectangles use the camera's -1000..1000 coordinate space, and both rects
        // here are passed to Camera.Area below.
        Rect focusArea = CameraHelper.mapToFocusCoordinate(centerX, centerY, tpw, tph, surfaceWidth, surfaceHeight, false);
        Rect meteringArea = CameraHelper.mapToFocusCoordinate(centerX, centerY, Math.round(tpw * (meteringAreaRatio / 10f)), Math.round(tph * (meteringAreaRatio / 10f)), surfaceWidth, surfaceHeight, false);

        //如果不支持对焦区域，则不设置
        if (aFocusMode == 0) {
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mParameters.setFocusAreas(null);
            mParameters.setMeteringAreas(null);
        } else if (aFocusMode == 1) {
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Log.d("SETFOCUS", "聚焦图片大小:[" + focusImageWidth + "," + focusImageHeight + "," + focusX + "," + focusY + "],预览层大小:[" + mSurfaceView.getWidth() + "," + mSurfaceView.getHeight() + "," + finalPointX + "," + finalPointY + "],聚焦位置:" + focusArea.toShortString());
            // Areas are set only when the device reports support for at least one; otherwise the
            // camera keeps its own default region.
            if (mParameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                // 1000 is the highest weight Camera.Area accepts; with one area the weight has no
                // rival.
                focusAreas.add(new Camera.Area(focusArea, 1000));
                mParameters.setFocusAreas(focusAreas);
            }
        }
        //设置测光
        if (aFocusMode == 0) {
            mParameters.setMeteringAreas(null);
        } else if (aFocusMode == 1) {
            Log.d("SETMETERING", "聚焦图片大小:[" + focusImageWidth + "," + focusImageHeight + "," + focusX + "," + focusY + "],预览层大小:[" + mSurfaceView.getWidth() + "," + mSurfaceView.getHeight() + "," + finalPointX + "," + finalPointY + "],测光位置:" + meteringArea.toShortString());
            if (mParameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<>();
                meteringAreas.add(new Camera.Area(meteringArea, 1000));
                mParameters.setMeteringAreas(meteringAreas);
            }
        }
        //参数设置
        if (aFocusMode == 0) {
            // A new centre focus starts a fresh burst count.
            takePhotoCount.set(0);
            try {
                mCamera.setParameters(mParameters);
                try {
                    if (!isPreview) {
                        mCamera.startPreview();
                    }
                    // Any focus still running is cancelled first; the result of the new attempt
                    // arrives in mAutoFocusCallback.
                    mCamera.cancelAutoFocus();
                    mCamera.autoFocus(mAutoFocusCallback);
                    Log.d("FOCUS", "新的中心聚焦拍照请求");
                } catch (Exception e) {
                    Log.e("SetFocus", "重新聚焦失败", e);
                }
            } catch (Exception e) {
                Log.e("SetFocus", "重新聚焦失败", e);
                System.out.println("168168: setCameraFocusModel 自动 相机聚焦坐标错误:" + e.getMessage());
            }
        } else if (aFocusMode == 1) {
            try {
                //聚焦数据设置
                synchronized (mCamera) {
                    takePhotoCount.set(0);
                    // Makes the next successful focus callback reset the shot count and record the
                    // new tooth tag.
                    resetFocusFlag = true;
                    mCamera.cancelAutoFocus();
                    mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mCamera.setParameters(mParameters);
                    mCamera.autoFocus(mAutoFocusCallback);
                    if (!isPreview) {
                        mCamera.startPreview();
                    }
                    // RESET_FOCUS repeats the count reset on the handler's thread, after any
                    // TAKE_PHOTO_SIGN messages already queued ahead of it.
                    takePictureHandler.sendEmptyMessage(RESET_FOCUS);
                    Log.d("FOCUS", "新的聚焦拍照请求");
                }
            } catch (Exception e) {
                System.out.println("168168: setCameraFocusModel 手动 相机聚焦坐标错误:" + e.getMessage());
                Log.e("SetFocus", "重新聚焦失败:" + focusArea.flattenToString(), e);
                // After a failure the preview is at least restarted so frames keep arriving.
                if (!isPreview) {
                    mCamera.startPreview();
                }
            }
        }
    }

    /**
     * Needs an open camera, which the caller has checked. Only setParameters is guarded: if it
     * fails, the error is logged and the camera keeps its previous areas.
     */
    private synchronized void clearCameraFocus() {
        mCamera.cancelAutoFocus();
        mParameters = mCamera.getParameters();
        mParameters.setFocusAreas(null);
        mParameters.setMeteringAreas(null);

        try {
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            Log.e("ClearFocus", "failed to clear camera focus", e);
        }
    }

    private Rect calculateTapArea(int x, int y, int width, int height, float coefficient) {
        // Maps touches into a range of 1400 centred at zero, so coordinates fall in -700..700.
        final int DEFAULT_TOUCH_FOCUS_RANGE = 1400;
        float focusAreaSize = 200;
        int areaSize = (int) (focusAreaSize * coefficient);
        int surfaceWidth = mSurfaceView.getWidth();
        int surfaceHeight = mSurfaceView.getHeight();
        // 横纵坐标互换
        int centerY = x * DEFAULT_TOUCH_FOCUS_RANGE / surfaceWidth - DEFAULT_TOUCH_FOCUS_RANGE / 2;
        int centerX = y * DEFAULT_TOUCH_FOCUS_RANGE / surfaceWidth - DEFAULT_TOUCH_FOCUS_RANGE / 2;
        int left = Math.max(centerX - (int) focusAreaSize / 2, -DEFAULT_TOUCH_FOCUS_RANGE / 2);
        int top = Math.max(centerY - (int) focusAreaSize / 2, -DEFAULT_TOUCH_FOCUS_RANGE / 2);
        int right = Math.min((int) focusAreaSize + centerX, DEFAULT_TOUCH_FOCUS_RANGE / 2);
        int bottom = Math.min((int) focusAreaSize + centerY, DEFAULT_TOUCH_FOCUS_RANGE / 2);
        RectF rectF = new RectF(left, top, right, bottom);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    public Camera.Size getResolution() {
        // Reads the live preview size from the camera, so the camera must be open.
        return mCamera.getParameters().getPreviewSize();
    }
    // endregion

    //region 静态方法
    public static void DPCameraStop() {
        System.out.println("168168: 相机停止拍摄");
        // Needs mMainActivity, which is set between DPAddCameraPlayer and DPCameraRemove.
        // stopCamera ends the burst and restarts the preview with the frame callback attached
        // again.
        getmInstance().mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getmInstance().mCamera != null) {
                    getmInstance().stopCamera();
                }
            }
        });
    }

    public static void DPCameraStart() {
        System.out.println("168168: 相机继续拍摄");
        // Runs on the caller's thread; the frame callback is attached again before the preview
        // restarts, and errors are only printed.
        if (getmInstance().mCamera != null) {
            getmInstance().takePictureCount = 0;
            try {
                getmInstance().mCamera.setPreviewCallback(getmInstance().mPreviewCallback);
                getmInstance().mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void DPCameraRemove() {
        Log.i("DPCameraRemove", "168168: 删除相机预览层");
        // Order: mark the burst stopped and cancel it, release the camera if needed, then detach
        // the views on the UI thread.
        try {
            getmInstance().takePictureCount = 0;
            getmInstance().canTakePhoto = false;
            // Sent to the front of the queue so it is handled before any TAKE_PHOTO_SIGN already
            // waiting; the payload is the focus number for the log.
            final Message m = getmInstance().takePictureHandler.obtainMessage(CANCEL_PHOTO_SIGN, getmInstance().focusNum.get());
            getmInstance().takePictureHandler.sendMessageAtFrontOfQueue(m);
            Camera c = getmInstance().mCamera;
            if (c != null) {
                SurfaceView sv = getmInstance().mSurfaceView;
                // The camera is released here only while the holder reports that its surface is
                // still being created.
                if (sv.getHolder().isCreating()) {
                    Log.i("DPCameraRemove", "168168: 删除相机预览层，重置相机");
                    c.stopPreview();
                    c.setPreviewCallback(null);
                    c.release();
                    getmInstance().isPreview = false;
                }
            }
        } catch (Exception e) {
            Log.e("DPCameraRemove", "删除预览层失败", e);
        }
        // Forces the next surfaceCreated to read fresh parameters from whatever camera it opens.
        getmInstance().mParameters = null;
        //删除试图
        Activity activity = getmInstance().mMainActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SurfaceView sv = getmInstance().mSurfaceView;

                    if (sv != null) {
                        sv.getHolder().removeCallback(null);
                        // The surface's parent is mParentFrame, and its parent is the content frame
                        // it was added to. Both casts assume FrameLayout.
                        FrameLayout fl = (FrameLayout) sv.getParent();
                        FrameLayout fl1 = (FrameLayout) fl.getParent();
                        if (null != sv && null != fl1) {
                            sv.setBackgroundColor(0);
                            fl1.removeView(sv);
                        }
                        if (null != fl1 && null != fl) {
                            fl.setBackgroundColor(0);
                            fl1.removeView(fl);
                        }

                        getmInstance().mSurfaceView.setVisibility(View.GONE);
                        getmInstance().mSurfaceView = null;
                    }
                    // removeAllViews detaches focusView, which is kept and reused, so the next
                    // addCameraView can add it to a new frame without it already having a parent.
                    FrameLayout fl2 = getmInstance().mParentFrame;
                    if (null != fl2) {
                        fl2.removeAllViews();
                        fl2.setVisibility(View.GONE);
                        getmInstance().mParentFrame = null;
                    }
                    // With mMainActivity back to null, the next DPAddCameraPlayer rebuilds
                    // everything; a null roiView makes the rebuild create a new border.
                    getmInstance().mMainActivity = null;
                    getmInstance().roiView = null;
                }
            });
        }
    }

    /**
     * @param focusImageWidth  聚焦上下文图片宽
     * @param focusImageHeight 聚焦上下文图片高
     * @param focusX           组织的X
     * @param focusY           聚焦的Y
     * @param focusAreaWidth   聚焦的焦点宽度
     * @param focusAreaHeight  聚焦的焦点高度
     * @param ToothType        牙齿ID
     */
    public static void DPCameraFocusCoordinates(int focusImageWidth, int focusImageHeight, int focusX, int focusY, int focusAreaWidth, int focusAreaHeight, String ToothType) {
        // Stored first so every picture of the coming burst is saved with this tag.
        getmInstance().focusToothStr = ToothType;
        getmInstance().setCameraFocusModel(1, focusImageWidth, focusImageHeight, focusX, focusY, focusAreaWidth, focusAreaHeight);
    }

    public static void DPTakePictureMaxCount(int TakePictureCount, int PhotoIntervalTime, int CaptureDelayMis) {
        // All three values are read each time a message is handled or scheduled, so changes apply
        // to the burst already running.
        getmInstance().takePictureMaxCount = TakePictureCount;
        getmInstance().PHOTO_INTERVAL_TIME = PhotoIntervalTime;
        getmInstance().CAPTURE_DELAY_MIS = CaptureDelayMis;
    }

    //endregion

    //region 图片
    public static void UpdateCameraParameters(int zoomIndex, int ExposureCompensationIndex, String WhiteBalance, boolean FlashStatus) {
        // Runs the parameter update on the UI thread; this call returns before it has run.
        getmInstance().mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CameraParameters.getmCameraParameters().setCameraParameters(zoomIndex, ExposureCompensationIndex, WhiteBalance, FlashStatus);
            }
        });
    }

    public static String GetCameraData() {
        // Returns the string held by CameraParameters; surfaceChanged hands the camera parameters
        // to that object before setting them on the camera.
        return CameraParameters.getmCameraParameters().CameraParametersStr;
    }

    public static byte[] ShowRoiView(boolean isShow, double roiXRatio, int roiHeightUnity) {
        // Returns JPEG bytes of the ROI crop, or null when no crop can be made.
        return getmInstance().changeRoiView(isShow, roiXRatio, roiHeightUnity);
    }

    public static void StopCameraTakePicture() {
        // This removes the queued shots, and a picture already in progress schedules no next one.
        // The next successful focus enables shooting again.
        getmInstance().canTakePhoto = false;
        getmInstance().takePictureHandler.removeMessages(TAKE_PHOTO_SIGN);
    }

    //endregion

    //region 传感器
    private CameraSensor cameraSensor;

    public static void register() {
        if (getmInstance().cameraSensor != null)
            getmInstance().cameraSensor.register();
    }

    public static void unregister() {
        if (getmInstance().cameraSensor != null)
            getmInstance().cameraSensor.unregister();
    }

    public static float[] ResetAngle(boolean resetFlag) {
        // Unregistering and then registering restarts the sensor before the current angles are
        // read.
        unregister();
        register();
        return GetSensorAngle();
    }

    public static float[] GetSensorAngle() {
        return getmInstance().cameraSensor.getTeethAngle();
    }

    public static float[] GetTeethAngle() {
        return getmInstance().cameraSensor.getTeethAngle();
    }
    //endregion

    //region 私有方法
    public int cameraOffsetY;
    /**
     * Message codes for takePictureHandler; CANCEL_PHOTO_SIGN carries a boxed focus number in obj.
     */
    private final static int RESET_FOCUS = 5;
    private final static int TAKE_PHOTO_SIGN = 200;
    private final static int CANCEL_PHOTO_SIGN = 0;
    /**
     * Chosen in the surface callbacks from the supported sizes; setCameraFocusModel and
     * changeRoiView read it.
     */
    public Camera.Size previewSize;
    private Nv21ToBitmap nv21ToBitmap;
    /**
     * Runs picture saving off the handler's thread; surfaceCreated starts a new HandlerThread each
     * time it runs.
     */
    private Handler imageSaverHandler;
    /**
     * Set by a manual focus request and cleared by the first successful focus callback after it.
     */
    private boolean resetFocusFlag;

    //写入相机控件
    private void addCameraView(Activity activity) {
        // Permission requests are asynchronous, so Camera.open in surfaceCreated can run before
        // the user has answered.
        if (activity != null) {
            checkPermission(activity);
        } else {
            System.out.println("168168: DPAddCameraPlayer 未找到 Activity！");
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Full screen width, with height from the ratio; at 1080 px and 3:4 this is 1440.
                int width = Resources.getSystem().getDisplayMetrics().widthPixels;
                int height = (int) ((float) Resources.getSystem().getDisplayMetrics().widthPixels * mWidthOrHeight.y / mWidthOrHeight.x);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);

                //创建FrameLayout布局
                mParentFrame = new FrameLayout(activity);
                mParentFrame.setLayoutParams(lp);
                ViewGroup.LayoutParams glp = new ViewGroup.LayoutParams(width, height);
                //surface view
                if (mSurfaceView == null) {

                    mSurfaceView = new SurfaceView(activity) {

                        @Override
                        public boolean onTouchEvent(MotionEvent event) {
                            float touchMajor = event.getX();
                            float touchMinor = event.getY();
                            return super.onTouchEvent(event);
                        }
                    };
                }
                mSurfaceView.setLayoutParams(glp);
                mParentFrame.addView(mSurfaceView);

                // The marker starts at 0 x 0, so it shows nothing until a manual focus sizes it.
                ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(0, 0);
                if (focusView == null) {
                    focusView = new View(activity.getBaseContext());
                }

                focusView.setBackgroundColor(Color.argb(76, 255, 0, 0));
                focusView.setLayoutParams(flp);
                focusView.setVisibility(View.VISIBLE);
                mParentFrame.addView(focusView);

                // Only a missing border is built and added here; changeRoiView builds one later
                // when it is still null.
                if (roiView == null) {
                    initRoiView();
                }

                // Adding the frame to the window creates the surface and leads to surfaceCreated
                // below.
                activity.getWindow().addContentView(mParentFrame, lp);
                mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        int number = Camera.getNumberOfCameras();// 获取摄像头个数
                        // Opens the first back-facing camera that opens without error; if opening
                        // throws, the loop goes on to the next back camera.
                        for (int cameraId = 0; cameraId < number; cameraId++) {
                            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                            Camera.getCameraInfo(cameraId, cameraInfo);

                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                try {
                                    mCamera = Camera.open(cameraId);
                                    CameraHelper.disableShutterSound(mCamera, cameraId);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.out.println("168168: 打开摄像头错误:" + e.getMessage());
                                }
                            }
                        }
                        // With no back camera opened, the surface stays blank and all
                        // camera-dependent entry points stay inactive.
                        if (mCamera == null) {
                            return;
                        }

                        try {

                            // Callback, display and orientation are set before the preview starts
                            // so the first frames are both shown and stored.
                            mCamera.setPreviewCallback(mPreviewCallback);
                            mCamera.setPreviewDisplay(holder);
                            mCamera.setDisplayOrientation(CameraHelper.getDegree(activity));
                            mCamera.cancelAutoFocus();
                            //获取Camera参数
                            if (mParameters == null) {
                                mParameters = mCamera.getParameters();
                            }

                            //获取预览图片的最大最小宽高，选择一个合适的;
                            List<Camera.Size> previewSizes = mParameters.getSupportedPreviewSizes();
                            previewSize = CameraHelper.getCamera1PictureSize(previewSizes, mWidthOrHeight);

                            DisplayMetrics realMetrics = UiUtil.getRealSize(activity);
                            cameraOffsetY = (int) -(previewSize.height * (0.5) - 0.25 * realMetrics.heightPixels);
                            mSurfaceView.setY(cameraOffsetY);
                            mParameters.setPreviewSize(previewSize.width, previewSize.height);

                            //获取拍照图片的最大最小宽高，选择一个合适的;
                            List<Camera.Size> pictureSizes = mParameters.getSupportedPictureSizes();
                            Camera.Size pictureSize = CameraHelper.getCamera1PictureSize(pictureSizes, mWidthOrHeight);
                            mParameters.setPictureSize(pictureSize.width, pictureSize.height);
                            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            //设置图片质量
                            mParameters.setJpegQuality(100);
                            mParameters.setPictureFormat(ImageFormat.JPEG);
                            try {
                                mCamera.setParameters(mParameters);
                                // isPreview keeps startPreview from being called on a preview that
                                // is already running.
                                if (!isPreview) {
                                    mCamera.startPreview();
                                    isPreview = true;
                                }
                            } catch (Exception ex) {
                                Log.e("SurfaceChanged", "设置相机参数失败", ex);
                                System.out.println("168168: Camera设置的参数错误:" + ex.getMessage());
                            }

                            mSurfaceView.refreshDrawableState();
                            mSurfaceView.requestLayout();
                            mSurfaceView.invalidate();
                            // The saver thread gets the highest priority so queued JPEGs are
                            // written promptly.
                            HandlerThread handlerThread = new HandlerThread("ImageSaver");
                            handlerThread.setPriority(Thread.MAX_PRIORITY);
                            handlerThread.start();
                            imageSaverHandler = new Handler(handlerThread.getLooper());
                        } catch (IOException e) {
                            Log.e("AddCameraView", "创建预览层失败", e);
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        if (mSurfaceView == null || mCamera == null) {
                            return;
                        }
                        try {
                            // The preview is stopped first because the Camera API expects it to be
                            // stopped before the preview size changes.
                            try {
                                mCamera.stopPreview();
                                isPreview = false;
                            } catch (Exception ignored) {
                                Log.e("SurfaceChanged", "停止预览失败", ignored);
                            }
                            mCamera.setPreviewCallback(mPreviewCallback);
                            mCamera.setPreviewDisplay(holder);
                            mCamera.setDisplayOrientation(CameraHelper.getDegree(activity));
                            mCamera.cancelAutoFocus();
                            if (mParameters == null) {
                                mParameters = mCamera.getParameters();
                            }

                            List<Camera.Size> previewSizes = mParameters.getSupportedPreviewSizes();
                            previewSize = CameraHelper.getCamera1PictureSize(previewSizes, mWidthOrHeight);
                            DisplayMetrics realMetrics = UiUtil.getRealSize(activity);
                            cameraOffsetY = (int) -(previewSize.height * (0.5) - 0.25 * realMetrics.heightPixels);
                            mSurfaceView.setY(cameraOffsetY);
                            mParameters.setPreviewSize(previewSize.width, previewSize.height);

                            List<Camera.Size> pictureSizes = mParameters.getSupportedPictureSizes();
                            Camera.Size pictureSize = CameraHelper.getCamera1PictureSize(pictureSizes, mWidthOrHeight);
                            mParameters.setPictureSize(pictureSize.width, pictureSize.height);
                            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            //设置图片质量
                            mParameters.setJpegQuality(100);
                            mParameters.setPictureFormat(ImageFormat.JPEG);
                            // Hands the prepared parameters to CameraParameters before they are
                            // applied to the camera.
                            CameraParameters.getmCameraParameters().getCameraParameters(mParameters);
                            try {
                                mCamera.setParameters(mParameters);
                                if (!isPreview) {
                                    mCamera.startPreview();
                                    isPreview = true;
                                }
                            } catch (Exception ex) {
                                Log.e("SurfaceChanged", "设置相机参数失败", ex);
                                System.out.println("168168: Camera设置的参数错误:" + ex.getMessage());
                            }


                        } catch (IOException e) {
                            Log.e("SurfaceChanged", "Camera预览变化错误", e);
                            System.out.println("168168: Camera预览变化错误:" + e.getMessage());
                        }
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        //记得释放camera，方便其他应用调用
                        if (mCamera != null) {
                            try {
                                mCamera.stopPreview();
                                mCamera.setPreviewCallback(null);
                            } catch (Exception ignored) {
                                Log.e("SurfaceDestroyed", "停止预览失败", ignored);
                            }
                            mCamera.release();
                            mCamera = null;
                            roiView = null;
                        }
                    }
                });
            }
        });
    }

    //初始化传感器
    private void initCameraSensor(Activity activity) {
        // Called only from DPAddCameraPlayer, once per build of the views.
        cameraSensor = new CameraSensor(activity);
    }

    //请求相机权限
    private void checkPermission(Activity activity) {
        // Runtime permissions exist from API 23; each missing permission is requested with its own
        // request code, 1001 to 1003, so replies can be told apart.
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("168168: DPAddCameraPlayer 动态申请相机权限！");
                //未获取到权限，申请该权限
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1001);
            }

            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("168168: DPAddCameraPlayer 本地数据读取权限！");
                //未获取到权限，申请该权限
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1002);
            }

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("168168: DPAddCameraPlayer 本地数据存储权限！");
                //未获取到权限，申请该权限
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
            }
        }
    }

    public byte[] byteToImageDate(byte[] data) {
        byte[] mImageData = DPCameraSingleton.getmInstance().mImageData;
        // Compresses the latest stored frame, not the argument, to JPEG at quality 80 using the
        // camera's current preview size, which must match the frame's dimensions. It returns an
        // empty array when there is no camera or frame.
        if (mCamera != null && mImageData.length >= 1) {
            Camera.Size size = mCamera.getParameters().getPreviewSize(); //获取预览大小
            final int w = size.width;  //宽度
            final int h = size.height;
            YuvImage yuvimage = new YuvImage(mImageData, ImageFormat.NV21,
                    w, h, null);
            ByteArrayOutputStream mBaos = new ByteArrayOutputStream();

            //第二个参数表示压缩质量
            yuvimage.compressToJpeg(new Rect(0, 0, w, h), 80, mBaos);
            return mBaos.toByteArray();
        }
        return new byte[0];
    }

    private void stopCamera() {
        try {
            if (mCamera == null) {
                return;
            }
            // Marks the burst stopped before touching the preview so a picture callback running
            // now schedules no further shot.
            takePictureCount = 0;
            canTakePhoto = false;
            // A cancel is posted only after at least one manual focus has been requested.
            if (focusNum.get() > 0) {
                final Message m = takePictureHandler.obtainMessage(CANCEL_PHOTO_SIGN, focusNum.get());
                takePictureHandler.sendMessageAtFrontOfQueue(m);
            }
            // The frame callback is detached while stopping and attached again only after the
            // preview has restarted.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            isPreview = false;
            if (mCamera != null) {
                mCamera.startPreview();
                isPreview = true;
                mCamera.setPreviewCallback(mPreviewCallback);
            }
        } catch (Exception ex) {
            Log.e("StopCamera", "停止相机失败", ex);
        }
    }

    public byte[] DPCameraGetImage(String formateString, float ratio) {
        Camera mCamera = DPCameraSingleton.getmInstance().mCamera;
        byte[] mImageData = DPCameraSingleton.getmInstance().mImageData;
        // Before the first preview frame there is no image yet.
        if (mCamera != null && mImageData != null && mImageData.length >= 1) {

            byte[] bytesImg = DPCameraSingleton.getmInstance().byteToImageDate(mImageData);
            if (bytesImg.length > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytesImg, 0, bytesImg.length, options);

                Bitmap rotateBitmap = ImageUtil.rotateBitmap(bitmap, CameraHelper.getDegree(DPCameraSingleton.getmInstance().mMainActivity), ratio);
                // 获得图片的宽高
                int width = rotateBitmap.getWidth();
                int height = rotateBitmap.getHeight();
                // 设置想要的大小
                int newWidth = 768;
                int newHeight = 1024;
                // 计算缩放比例
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;
                // 取得想要缩放的matrix参数
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                // 得到新的图片
                Bitmap newBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, width, height,
                        matrix, false);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                bytesImg = baos.toByteArray();
            }
            return bytesImg;
        }
        return new byte[0];
    }

    private void initRoiView() {
        if (roiView == null) {
            // nv21ToBitmap is created only here, so changeRoiView's crop needs initRoiView to have
            // run. The method must run on the UI thread after mParentFrame exists.
            nv21ToBitmap = new Nv21ToBitmap(mMainActivity.getBaseContext());
            roiView = new RoiBorderView(mMainActivity.getBaseContext(), Color.BLUE);
        }
        // Example on a 1080 x 2400 screen with scaledDensity 3 and ratio 0.5: height 120, width
        // 540, x 270, y 600 - 60 = 540, so the border is centred horizontally on the
        // quarter-height line.
        DisplayMetrics dm = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        dmWidth = dm.widthPixels;
        dmHeight = dm.heightPixels;
        scaledDensity = dm.scaledDensity;
        roiHeight = (int) (scaledDensity * 40);
        roiWidth = (int) (dmWidth * roiXRatio);
        roiX = dmWidth / 2 - roiWidth / 2;
        roiY = dmHeight / 4 - roiHeight / 2;
        roiView.setX(roiX);
        roiView.setY(roiY);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(roiWidth, roiHeight);
        roiView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        roiView.setLayoutParams(lp);
        roiView.setVisibility(View.VISIBLE);
        // Adds the border to the current frame, so mParentFrame must already exist.
        mParentFrame.addView(roiView);
    }

    private byte[] changeRoiView(final boolean isShow, double roiXRatio, int roiHeightUnity) {
        // The visibility change is posted, while the crop below runs right away on the caller's
        // thread; a show request can therefore return null until the posted change has run.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Serialises the posted visibility changes with one another.
                synchronized (roiViewLock) {
                    try {
                        if (roiView == null) {
                            Log.i("ROIVIEW", "初始化线框");
                            initRoiView();
                        }
                        int status = isShow ? View.VISIBLE : View.INVISIBLE;
                        Log.i("ROIVIEW", "before=" + status);
                        roiView.clearAnimation();
                        roiView.setVisibility(status);
                        Log.i("ROIVIEW", "after=" + roiView.getVisibility());
                        roiView.refreshDrawableState();
                        roiView.requestLayout();
                        roiView.invalidate();
                        // Calls setVisibility again until the view reports the requested state.
                        while (status != roiView.getVisibility()) {
                            Log.i("ROIVIEW", "重新设置status=" + status);
                            roiView.clearAnimation();
                            roiView.setVisibility(status);
                        }
                    } catch (Exception e) {
                        Log.e("ROIVIEW", "设置RoiView可见性失败", e);
                    }
                }
            }
        });
        // A crop needs a border that is visible now and at least one stored frame.
        if (roiView != null && mImageData != null && roiView.getVisibility() == View.VISIBLE) {
            System.out.println("168168: 获取Roi区域图片");
            Rect frame = new Rect();
            mMainActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int statusBarHeight = frame.top;
            ImageUtil.getSaveImagePathName("");
            // The frame is decoded at preview size, rotated 90 degrees for portrait and scaled to
            // the surface, so frame-space view coordinates index the bitmap. Example: 1920 x 1080
            // becomes 1080 x 1920, then 1080 x 1440.
            Bitmap bitmap = nv21ToBitmap.nv21ToBitmap(mImageData, previewSize.width, previewSize.height);
            Bitmap rotateBitmap = ImageUtil.rotateBitmap(bitmap, 90, 1);
            Bitmap mRoiBitmap = Bitmap.createScaledBitmap(rotateBitmap, mSurfaceView.getWidth(), mSurfaceView.getHeight(), false);

            int roiX = (int) roiView.getX();
            int roiY = (int) roiView.getY();
            // The surface sits cameraOffsetY below the frame's top, so a view's y less that offset
            // is a bitmap row.
            roiY = roiY - cameraOffsetY;
            int dW = roiView.getWidth();
            int dH = roiView.getHeight();
            drawRect(mRoiBitmap, roiX, roiY, roiWidth, roiHeight);
            int top = (int) roiView.getY() - cameraOffsetY;
            System.out.println("top=" + top);
            // The crop uses the roiWidth and roiHeight fields set in initRoiView rather than the
            // view's measured size.
            Bitmap cropBitmap = ImageUtil.cropBitmap(mRoiBitmap, roiX, top, roiWidth, roiHeight);
            byte[] bytesImg = ImageUtil.bitmapTojpegbytearray(cropBitmap);
            //解决内存泄漏
            mRoiBitmap.recycle();
            cropBitmap.recycle();
            return bytesImg;
        }
        return null;
    }

    public float scaledDensity;//屏幕缩放密度
    public int dmHeight;//屏幕高度
    public int dmWidth;//屏幕宽度
    public int roiX, roiY, roiWidth;

    private Bitmap drawRect(Bitmap bitmap, int x, int y, int w, int h) {
        // Works on a mutable ARGB_8888 copy, so the bitmap passed in is left unchanged.
        Bitmap tmpBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true); //将mBitmap 复制到tmpBmp中

        Canvas canvas = new Canvas(tmpBmp);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);  //旋转90度
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);   //设置画笔粗细

        // Strokes a 10 px red outline with its top-left corner at (x, y).
        canvas.drawRect(x, y, x + w, y + h, paint);


        return tmpBmp;
    }

    //endregion

    //region 回调对象
    //实时回调

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Keeps only a reference to the newest frame; readers always see whichever frame
            // arrived last.
            mImageData = data;
        }
    };

    //聚焦回调
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // On success, per-focus state is reset if a manual focus is pending, shooting is
            // armed, and the first shot is posted after CAPTURE_DELAY_MIS.
            if (success) {
                try {
                    if (resetFocusFlag) {
                        if (takePhotoCount.get() > 0) {
                            takePhotoCount.set(0);
                            focusType = focusToothStr;
                        }
                        resetFocusFlag = false;
                    }

                    canTakePhoto = true;
                    safeToTakePhoto = true;
                    Message m = Message.obtain();
                    m.what = TAKE_PHOTO_SIGN;
                    takePictureHandler.sendMessageDelayed(m, CAPTURE_DELAY_MIS);//延迟 CAPTURE_DELAY_MIS 毫秒后拍照
                } catch (Exception ex) {
                    Log.d("FOCUSBACK", ex.getMessage());
                }
            } else {
                Log.d("FOCUSBACK", "聚焦回调失败");
                // Mode 0 starts a new autofocus with this same callback, so each failure leads to
                // another centre focus attempt.
                setCameraFocusModel(0, 0, 0, 0, 0, 0, 0);
            }
        }
    };

    //变量
    private AtomicInteger takePhotoCount = new AtomicInteger();
    private Lock cameraLock = new ReentrantLock();
    /**
     * Starts true and gates both the scheduling of the next shot and the handling of queued shots.
     */
    private boolean canTakePhoto = true;
    /**
     * False until the first successful focus, and false again after a cancel.
     */
    private boolean safeToTakePhoto = false;

    /**
     * Tracks whether startPreview has run, so setup code does not start the preview twice.
     */
    private boolean isPreview = false;
    private String focusType = "Default";

    //拍照回调
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            try {
                if (mCamera != null) {
                    // The Camera API stops the preview when it takes a picture, so it is restarted
                    // first.
                    mCamera.startPreview();
                }
                if (data.length > 0) {

                    // The bytes are handed to the ImageSaver thread; the focus fields and the
                    // tooth tag are read when the saver runs.
                    imageSaverHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageUtil.saveOriginalPixelImage(saveImageFilePath, data, focusSetSuperWidth, focusSetSuperHeight, focusSetPoint, focusSetAreaWidth, focusSetAreaHeight, focusToothStr, cameraSensor.getTeethAngle());
                        }
                    });

                }
                // A burst keeps going while canTakePhoto stays true, one shot every
                // PHOTO_INTERVAL_TIME ms, up to takePictureMaxCount shots per focus.
                // CANCEL_PHOTO_SIGN, stopCamera, StopCameraTakePicture or DPCameraRemove end it
                // earlier.
                if (canTakePhoto) {
                    Message m = Message.obtain();
                    m.what = TAKE_PHOTO_SIGN;
                    takePictureHandler.sendMessageDelayed(m, PHOTO_INTERVAL_TIME);//延迟 PHOTO_INTERVAL_TIME 毫秒后继续拍照
                }
            } catch (Exception e) {
                Log.d("PICTUREBACK", "拍照失败" + e.getMessage());
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so the
     * first getmInstance call must come from a thread that has one, or construction throws.
     */
    private final Handler takePictureHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            try {
                if (TAKE_PHOTO_SIGN == m.what) {
                    if (canTakePhoto) {
                        try {
                            // Counted after takePicture returns. Example with max 3: counts 0, 1
                            // and 2 shoot; the third picture callback posts another message, the
                            // handler sees 3 and does nothing, and the burst ends.
                            if (safeToTakePhoto && mCamera != null && takePhotoCount.get() < takePictureMaxCount) {
                                mCamera.takePicture(null, null, null, mPicture);
                                Log.d("PICTURE", "第" + focusNum.get() + "次聚焦:累计拍照次数=" + takePhotoCount.incrementAndGet());
                            }
                        } catch (RuntimeException e) {
                            // When takePicture throws, both flags are set back to true and a retry
                            // is posted after CAPTURE_DELAY_MIS.
                            Log.e("PICTURE", "第" + focusNum.get() + "次聚焦takePictureTask:" + e.getMessage() + ",restart to take picture.");
                            canTakePhoto = true;
                            safeToTakePhoto = true;

                            if (canTakePhoto) {
                                Message retry = Message.obtain();
                                retry.what = TAKE_PHOTO_SIGN;
                                takePictureHandler.sendMessageDelayed(retry, CAPTURE_DELAY_MIS);//延迟 CAPTURE_DELAY_MIS 毫秒后重新拍照
                            }
                        }
                    }
                }

                if (RESET_FOCUS == m.what) {
                    // Starts a new count for the next burst and records the tag of the new focus.
                    takePhotoCount.set(0);
                    focusType = focusToothStr;
                }

                if (m.what == CANCEL_PHOTO_SIGN) {
                    // obj must be a boxed Integer; the senders pass focusNum.get(), which
                    // autoboxes.
                    int focusNumber = (int) m.obj;
                    Log.d("HANDLE", "取消第" + focusNumber + "次拍照");
                    canTakePhoto = false;
                    safeToTakePhoto = false;
                    takePhotoCount.set(0);
                }
            } catch (Exception e) {
                Log.d("HANDLE", "处理消息失败");
            }
        }
    };
    //endregion
}
