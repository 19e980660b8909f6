/*
 * Drives a legacy android.hardware.Camera device: it opens the camera on a background
 * HandlerThread, configures its parameters, keeps a copy of the latest preview frame, and turns a
 * touch into an auto-focus followed by a burst of JPEG captures. focusOnPoint posts a preview
 * restart and then a delayed focus job. A successful onAutoFocus calls takePicture, whose JPEG
 * wrapper restarts preview and hands the data to mPictureCallback, which queues it for saving and
 * calls takePicture again until photoNumber reaches the maximum; clearCameraFocus then restores
 * continuous focus. The atomics focused, takePicture, isPreview and photoNumber gate this loop,
 * and focusLock keeps focus parameter writes apart. openCamera must run first, because every other
 * path posts to the handler it creates.
 */
package com.tormerel.dental.camera.service.camera1;

import static android.content.Context.MODE_PRIVATE;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.unity3d.player.YmCameraSingleton;
import com.tormerel.dental.camera.callback.ErrorCallback;
import com.tormerel.dental.camera.callback.PictureCallback;
import com.tormerel.dental.camera.model.FocusRect;
import com.tormerel.dental.camera.model.Size;
import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.util.CameraHelper;
import com.tormerel.dental.util.ImageUtil;
import com.tormerel.dental.util.LogHelper;
import com.tormerel.dental.util.Nv21ToBitmap;
import com.tormerel.dental.util.StringUtil;
import com.tormerel.dental.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements AutoFocusCallback so that `this` can be handed to autoFocus and receive onAutoFocus,
 * and AutoFocusMoveCallback so that clearCameraFocus can register it for focus-movement events.
 */
public class CameraApi1Service extends CameraService implements Camera.AutoFocusCallback, Camera.AutoFocusMoveCallback {
    private static final String TAG = "CameraApi1Service";

    /**
     * Filled by Camera.getCameraInfo when the camera opens and again in setCameraParameters; its
     * facing and orientation drive setDisplayOrientation and setPictureRotate.
     */
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();

    /**
     * Has a single permit. The focus job waits up to 500 ms for it and clearCameraFocus waits up
     * to 1000 ms, so their focus-mode and focus-area writes do not interleave.
     */
    private final Semaphore focusLock = new Semaphore(1);
    /**
     * 记录每次聚焦的序号。
     */
    private final AtomicInteger focusNumber = new AtomicInteger(), photoNumber = new AtomicInteger(0);

    /** 标记相机是否已准备就绪,即放入子线程中Camera.open()是否执行完毕. */
    private boolean cameraIsReady = false;


    /**
     * focused turns true on the first successful auto-focus after a reset and keeps the burst in
     * mPictureCallback going. takePicture is true from the moment a capture is issued until its
     * JPEG arrives or the focus job cancels it.
     */
    private AtomicBoolean focused = new AtomicBoolean(false), takePicture = new AtomicBoolean(false);

    private int saveIndex = 0;

    /**
     * Set by releaseCamera and cleared when preview starts again; stopPreview and toggleFlashlight
     * return early while it is set.
     */
    private boolean isReleased = false;

    /**
     * previewImageData is replaced by a fresh copy on the background thread for every frame, so
     * readers take a local reference before copying it. mPreviewBuffer is the single buffer queued
     * to the camera.
     */
    private byte[] previewImageData, mPreviewBuffer;
    /**
     * A weak reference, so the JPEG fallback only works while something else, such as the pending
     * save message, still holds the array.
     */
    private WeakReference<byte[]> jpegImageData;
    /**
     * Set only when the device parameters contain a "zsl" key; the burst then waits
     * photoIntervalTime between shots.
     */
    private boolean zslSupported = false;
    /**
     * The first holder passed in is kept, and takeStillPicture's callback uses it to restart
     * preview.
     */
    private SurfaceHolder surfaceHolder;
    private Nv21ToBitmap nv21ToBitmap;
    /**
     * A cached copy: most writers refresh it from the camera first, but handleZoom uses it as it
     * stands and needs setCameraParameters to have run.
     */
    private Camera.Parameters mParameters;
    /**
     * Held from the moment takeStillPicture issues a capture until its callback runs.
     * stopTakePicture acquires it with no timeout, so it waits for a capture that is still in
     * flight.
     */
    private final Semaphore stillLock = new Semaphore(1);

    public CameraApi1Service(Activity activity) {
        super(activity);
    }

    private Camera mCamera;
    /**
     * 拍照回调。
     */
    private PictureCallback mPictureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data) {
            // The JPEG wrapper in takePicture has already restarted preview by this point, so the
            // in-flight flag is cleared once and preview is marked running again; without this,
            // the next takePicture would find isPreview false and do nothing.
            if (takePicture.compareAndSet(true, false)) {
                LogHelper.d(TAG, "single capture finished,restart preview.");
                isPreview.compareAndSet(false, true);
            }
            synchronized (data) {
                jpegImageData = new WeakReference<>(data);
                // The message holds the picture itself until the saver has written it.
                Message message = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                mImageSaverHandler.sendMessage(message);

                if (mCamera != null) {
                    // The burst continues only while focused is still true and the incremented
                    // count stays below takePictureMaxCount. With a maximum of 3: after the first
                    // JPEG the count is 1 and shot two fires, after the second it is 2 and shot
                    // three fires, and after the third it is 3, so no shot fires and the check
                    // below resets focus. onAutoFocus resets the count to 0, which gives three
                    // pictures per focus.
                    if (focused.get() && photoNumber.incrementAndGet() < YmCameraSingleton.getInstance().takePictureMaxCount) {
                        LogHelper.i(TAG, Thread.currentThread().getName() + " 第" + focusNumber.get() + "次聚焦连拍,photoNumber=" + photoNumber.get());
                        if (zslSupported) {
                            // 连拍延时
                            SystemClock.sleep(YmCameraSingleton.getInstance().photoIntervalTime);
                        }
                        // Passing mPictureCallback again makes the next JPEG re-enter this method;
                        // takePicture fires only because isPreview was set back to true above.
                        takePicture(null, mPictureCallback, null);
                    }
                    // Equality is reached only on the last shot of a burst, and it returns the
                    // camera to continuous focus.
                    if (photoNumber.get() == YmCameraSingleton.getInstance().takePictureMaxCount) {
                        clearCameraFocus();
                    }
                }
            }
        }
    };

    /**
     * 预览帧回调,在后台线程中保存最新一帧 NV21 数据并归还缓冲区。
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The frame is copied on the background looper rather than in the callback itself; the
            // lambda keeps both the array and the camera that delivered it.
            mBackgroundHandler.post(() -> {
                int length = data.length;
                previewImageData = new byte[length];
                System.arraycopy(data, 0, previewImageData, 0, length);
                // The buffer goes back to the camera that filled it only after it has been
                // copied. With setPreviewCallbackWithBuffer, frames arrive only while a buffer is
                // queued, so skipping this stops all later preview frames. mCamera may already be
                // released or replaced by then.
                camera.addCallbackBuffer(data);
            });
        }
    };

    public boolean isFocused() {
        return focused.get();
    }

    public void setFocused(boolean focused) {
        this.focused.set(focused);
    }

    /**
     * Fallback for when no preview frame exists. It decodes the last JPEG as RGB_565, rotates it
     * by the latest rotation, scales it to srcWidth x srcHeight and re-encodes it as JPEG at
     * quality 100. It returns null when no reference is stored, when the array has been collected
     * or when the array is empty.
     */
    private byte[] getDataFromJpeg(int srcWidth, int srcHeight) {
        LogHelper.d(TAG, "JPEG转预览层图片");
        long current = System.currentTimeMillis();
        byte[] bytes = null;

        WeakReference<byte[]> jpegData = jpegImageData;
        if (jpegData == null) return null;
        byte[] image = jpegData.get();

        if (image == null || image.length == 0) return null;
        LogHelper.d(TAG, "JPEG转预览层图片,image length is " + image.length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // jpeg 转 bitmap
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap aBitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (getLatestRotation() != 0) {
            aBitmap = ImageUtil.rotateBitmap(aBitmap, getLatestRotation(), 1f);
        }
        aBitmap = ImageUtil.zoomImg(aBitmap, srcWidth, srcHeight);

        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            bytes = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            LogHelper.e(TAG, "获取预览层图片失败", e);
        } finally {
            // Once a JPEG reaches encoding the reference is dropped, so later calls return null
            // until a new picture arrives.
            jpegImageData = null;
        }
        LogHelper.d(TAG, "JPEG转预览层图片时长=" + (System.currentTimeMillis() - current) / 1000.0);
        return bytes;
    }

    @Override
    public byte[] getPreviewImage(int srcWidth, int srcHeight) {
        LogHelper.d(TAG, Thread.currentThread().getName() + "第" + focusNumber.get() + "次聚焦时 获取预览层图片");
        long current = System.currentTimeMillis();
        byte[] nv21Data;
        byte[] previewData = previewImageData;
        if (previewData == null) {
            return getDataFromJpeg(srcWidth, srcHeight);
        }

        int length = previewData.length;
        byte[] tempData = new byte[length];
        System.arraycopy(previewData, 0, tempData, 0, tempData.length);

        if (tempData.length == 0) return getDataFromJpeg(srcWidth, srcHeight);
        LogHelper.d(TAG, "NV21转预览层图片,image length is " + tempData.length);

        // previewSize must describe the frame's dimensions; setCameraParameters sets it before any
        // frame is delivered.
        byte[] imageData = ImageUtil.bytesToImageData(tempData, previewSize.width, previewSize.height);
        nv21Data = new byte[imageData.length];
        System.arraycopy(imageData, 0, nv21Data, 0, nv21Data.length);
        LogHelper.d(TAG, "获取预览层图片时长为=" + (System.currentTimeMillis() - current) / 1000.0);
        return nv21Data;
    }

    @Override
    public byte[] cropRoi(int mSurfaceViewWidth, int mSurfaceViewHeight) {
        if (nv21ToBitmap == null) {
            nv21ToBitmap = new Nv21ToBitmap(mActivity);
        }
        byte[] previewData = previewImageData;
        if (previewData == null) {
            return null;
        }

        //裁剪左上偏移量
        int cropOffsetX;
        int cropOffsetY;
        int cropModel;
        DisplayMetrics displayMetrics;
        //将预览图片缩放为裁剪窗口大小
        Bitmap nv21Bitmap;
        int length = previewData.length;
        byte[] tempData = new byte[length];
        System.arraycopy(previewData, 0, tempData, 0, tempData.length);
        nv21Bitmap = nv21ToBitmap.nv21ToBitmap(tempData, previewSize.width, previewSize.height);

        nv21Bitmap = ImageUtil.rotateBitmap(nv21Bitmap, getLatestRotation(), 1f);
        nv21Bitmap = Bitmap.createScaledBitmap(nv21Bitmap, mSurfaceViewWidth, mSurfaceViewHeight, false);

        // Crop offsets default to 0 and the crop model to 1 when the preferences hold no value.
        cropOffsetX = mActivity.getPreferences(MODE_PRIVATE).getInt("crop_offset_x", 0);
        cropOffsetY = mActivity.getPreferences(MODE_PRIVATE).getInt("crop_offset_y", 0);
        cropModel = mActivity.getPreferences(MODE_PRIVATE).getInt("crop_model", 1);
        displayMetrics = UiUtil.getRealSize(mActivity);

        Matrix m = new Matrix();
        RectF rectFPad = new RectF(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        RectF rectFView = new RectF(0, 0, mSurfaceViewWidth, mSurfaceViewHeight);

        //调整ROI窗口尺寸和位置
        int cropWidth = (int) (mSurfaceViewWidth * 0.25);
        // The window width is a quarter of the view width; a 1600-pixel-wide view gives 400.
        int cropHeight = YmCameraSingleton.CROP_HEIGHT;
        int bottomCropShiftY = 60;
        //截图左边界
        int cropLeft = (mSurfaceViewWidth - cropWidth) / 2 + cropOffsetX;
        int cropTop;
        // The crop model selects how the full display rectangle maps into the view: 0 aligns it to
        // the start, 1 centres it and any other value aligns it to the end. The mapped centre
        // below depends on this choice.
        if (cropModel == 0) {
            cropTop = ((displayMetrics.heightPixels - cropHeight) / 2);
            //预览模式缩放至高
            m.setRectToRect(rectFPad, rectFView, Matrix.ScaleToFit.START);
        } else if (cropModel == 1) {
            cropTop = (mSurfaceViewHeight - cropHeight) / 2;
            //预览模式缩放至高
            m.setRectToRect(rectFPad, rectFView, Matrix.ScaleToFit.CENTER);
        } else {
            cropTop = (displayMetrics.heightPixels - cropHeight) / 2 + cropOffsetY - bottomCropShiftY;
            //预览模式缩放至高
            m.setRectToRect(rectFPad, rectFView, Matrix.ScaleToFit.END);
        }
        LogHelper.d(TAG, "crop left=" + cropLeft + ",top=" + cropTop);
        // 根据缩放比例，向左偏移小半宽，再向上偏移小半高
        float[] src = new float[]{rectFPad.centerX(), rectFPad.centerY()};
        float[] dst = new float[src.length];
        // The display centre is mapped through the matrix. With a 2000x1200 display, a 1000x600
        // view and CENTER, the scale is 0.5 and (1000, 600) maps to (500, 300), so a 250-wide
        // window starts at x = 500 - 125 = 375.
        m.mapPoints(dst, src);
        int realPadCropLeft = (int) dst[0] - cropWidth / 2;
        int realPadCropTop = (int) dst[1] - cropHeight / 2;

        LogHelper.d(TAG, "crop left=" + realPadCropLeft + ",top=" + realPadCropTop);
        Bitmap padBitmapCrop = ImageUtil.cropBitmap(nv21Bitmap, cropLeft, cropTop, cropWidth, cropHeight);
        ImageUtil.bitmapTojpegbytearray(padBitmapCrop);

        Bitmap padBitmapCropReally = ImageUtil.cropBitmap(nv21Bitmap, realPadCropLeft, realPadCropTop, cropWidth, cropHeight);
        byte[] imageDataReally = ImageUtil.bitmapTojpegbytearray(padBitmapCropReally);

        // All three bitmaps can be recycled here, because the returned bytes were already encoded
        // from padBitmapCropReally.
        nv21Bitmap.recycle();
        padBitmapCrop.recycle();
        padBitmapCropReally.recycle();

        return imageDataReally;
    }

    /**
     * 打开相机
     */
    @Override
    public void openCamera() {
        // Creates the background thread and a handler whose handleMessage does the opening.
        // Messages sent to the handler reach handleMessage, while Runnables posted to it run on
        // their own, so only the empty message below opens the camera.
        LogHelper.d(TAG, Thread.currentThread().getName() + " openCamera cameraId: " + cameraId);

        LogHelper.v(TAG, "startBackgroundThread");
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // handleMessage ignores msg.what. The order matters: setCameraParameters needs
                // mCamera, setDisplayOrientation needs mCameraInfo, and cameraIsReady turns true
                // only after both have run.
                mCamera = Camera.open(cameraId);
                Camera.getCameraInfo(cameraId, mCameraInfo);
                setCameraParameters();
                setDisplayOrientation();

                LogHelper.d(TAG, "openCamera enable mOrientationEventListener");
                mOrientationEventListener.enable();

                cameraIsReady = true;
            }
        };

        startBackgroundThread();

        // 在后台线程中打开摄像头
        mBackgroundHandler.sendEmptyMessage(1);
    }

    @Override
    public int getSupportHardwareLevel() {
        // Always reports level 0 for this camera path.
        return 0;
    }

    /**
     * 关闭相机、停止预览模式 并释放资源。
     */
    @Override
    public void releaseCamera() {
        // The flash is turned off first because toggleFlashlight returns early once isReleased is
        // set or mCamera is null. The orientation listener and the background thread are shut down
        // even when no camera was open.
        if (null != mCamera) {
            LogHelper.v(TAG, "releaseCamera");
            // 关闭闪关灯
            toggleFlashlight(false);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            setPreview(false);
            mCamera.release();
            isReleased = true;
            mCamera = null;
            cameraIsReady = false;
            // The next camera's preview size may need a larger buffer.
            mPreviewBuffer = null;
        }
        mOrientationEventListener.disable();
        stopBackgroundThread();
    }

    /**
     * 启动预览模式。
     *
     * @param holder surfaceHolder
     */
    @Override
    public synchronized void startPreview(SurfaceHolder holder) {
        //只记录第一次传入的 holder
        if (surfaceHolder == null) {
            surfaceHolder = holder;
        }

        // Posted to the background looper, so it runs after the open message queued by openCamera.
        // If mCamera is still null, setPreviewCallback does nothing and setPreviewDisplay throws a
        // NullPointerException, which is caught here and leaves preview marked off.
        mBackgroundHandler.post(() -> {
            LogHelper.v(TAG, "startPreview with SurfaceHolder");

            // 阻塞直到摄像头已打开
            do {
                SystemClock.sleep(50L);
            } while (mCamera == null && cameraIsReady);
            setFocused(false);
            isReleased = false;
            try {
                setPreviewCallback(mPreviewCallback);
                //将SurfaceView设置给Camera
                mCamera.setPreviewDisplay(holder);
            } catch (IOException | NullPointerException e) {
                LogHelper.d(TAG, "set preview failed.", e);
                setPreview(false);
                return;
            }
            // Preview starts only after the display surface is attached; cancelAutoFocus clears
            // any focus request still pending.
            mCamera.startPreview();
            setPreview(true);
            mCamera.cancelAutoFocus();
        });
    }

    /**
     * 启动预览模式。
     */
    @Override
    public void startPreview(SurfaceTexture surface) {
        // Runs on the background looper after the open message, as the SurfaceHolder variant does.
        mBackgroundHandler.post(() -> {
            // Does nothing when no camera is open by the time the posted task runs.
            if (mCamera != null) {
                LogHelper.v(TAG, "startPreview with SurfaceTexture");
                setFocused(false);
                try {
                    setPreviewCallback(mPreviewCallback);
                    //将SurfaceTexture设置给Camera
                    mCamera.setPreviewTexture(surface);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogHelper.d(TAG, "startPreview failed.", e);
                    setPreview(false);
                }
                mCamera.startPreview();
                setPreview(true);
                mCamera.cancelAutoFocus();
            }
        });
    }

    /**
     * 开始预览层。
     *
     * @param idle : 恢复预览层时,true 使之去聚焦状态,下次有聚焦请求时才去聚焦;false 则立即聚焦。
     */
    @Override
    public void startPreview(boolean idle) {
        // Runs on the caller's thread and polls for the camera every 200 ms. timeOut reaches 11
        // after the eleventh sleep, so it gives up after about 2.2 s. When idle is true, focused
        // becomes false, so neither takePicture nor the burst fires until a new auto-focus
        // succeeds.
        LogHelper.d(TAG, "startPreview with boolean flag stopTakePicture");
        boolean repeat = true;
        int timeOut = 0;
        //若相机关闭了，则让相机等待打开后才开启预览
        while (repeat) {
            if (mCamera != null) {
                setFocused(!idle);
                // Preview is stopped only when it is marked as running, and the mark is cleared at
                // the same moment.
                if (isPreview.compareAndSet(true, false)) {
                    mCamera.stopPreview();
                }
                setPreviewCallback(mPreviewCallback);
                mCamera.startPreview();
                setPreview(true);
                mCamera.cancelAutoFocus();
                isReleased = false;
                LogHelper.d(TAG, "startPreview suc.");
                break;
            } else {
                SystemClock.sleep(200L);
                LogHelper.d(TAG, "wait camera to open, time is " + timeOut);
                ++timeOut;
                if (timeOut > 10) {
                    break;
                }
            }
        }
    }

    /**
     * 停止预览层后重新开启预览。
     */
    @Override
    public void stopPreview() {
        // Despite the name, this ends a burst by clearing focused and photoNumber, then restarts
        // preview with the callback buffer queued again. Any exception is logged and swallowed.
        try {
            //若相机已关闭或已释放，则直接返回
            if (null == mCamera || isReleased) {
                return;
            }
            LogHelper.v(TAG, "stopPreview");
            setFocused(false);
            mCamera.stopPreview();
            setPreview(false);
            photoNumber.set(0);

            if (mCamera == null || isReleased) {
                return;
            }
            setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
            setPreview(true);

        } catch (Exception e) {
            LogHelper.e(TAG, "stopPreview failed.", e);
        }
    }

    /**
     * 设置相机参数
     */
    @Override
    protected void setCameraParameters() {
        // Builds on the device's current parameters. It enables torch and continuous-picture focus
        // when they are supported, and sets NV21 preview and JPEG pictures at quality 100. The
        // preview size starts from the screen's real size with the long side as width; a 1080x2340
        // portrait screen gives 2340x1080 before CameraHelper picks a supported size from that
        // width and widthHeightRatio.
        LogHelper.d(TAG, "setCameraParameters");
        try {
            // The error callback only prints a message for each error code; it does not release or
            // reopen the camera.
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, android.hardware.Camera camera) {
                    switch (error) {
                        case Camera.CAMERA_ERROR_UNKNOWN:
                            System.out.println("相机未知错误");
                            break;
                        case Camera.CAMERA_ERROR_SERVER_DIED:
                            System.out.println("媒体服务器死机");
                            break;
                        case Camera.CAMERA_ERROR_EVICTED:
                            System.out.println("相机已断开连接");
                            break;
                        default:
                            System.out.println("未知异常error：" + error);
                            break;
                    }
                }
            });
            // 静音
            CameraHelper.disableShutterSound(mCamera, cameraId);
            Camera.getCameraInfo(cameraId, mCameraInfo);

            mParameters = mCamera.getParameters();
            List<String> flashList = mParameters.getSupportedFlashModes();
            if (flashList != null && flashList.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            List<String> modelList = mParameters.getSupportedFocusModes();
            if (modelList !=null && modelList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mParameters.set("antibanding", "auto");

            mParameters.setPreviewFormat(ImageFormat.NV21);
            mParameters.setPictureFormat(ImageFormat.JPEG);
            mParameters.setJpegQuality(100);

            mParameters.setExposureCompensation(0);

            //自定义像素，先设置预览尺寸，后设置图片尺寸。
            DisplayMetrics realSize = UiUtil.getRealSize(mActivity);
            previewSize = new Size(realSize.widthPixels, realSize.heightPixels);
            // Swaps the sides so that width is always the longer one, matching the landscape
            // orientation of camera sizes.
            if (realSize.widthPixels < realSize.heightPixels) {
                previewSize.width = realSize.heightPixels;
                previewSize.height = realSize.widthPixels;
            }
            Camera.Size supportedPreviewSize = CameraHelper.getCamera1PreviewSize(mParameters.getSupportedPreviewSizes(), previewSize.width, widthHeightRatio);
            previewSize.width = supportedPreviewSize.width;
            previewSize.height = supportedPreviewSize.height;

            mParameters.setPreviewSize(previewSize.width, previewSize.height);
            LogHelper.d(TAG, "previewWidth: " + previewSize.width + ", previewHeight: " + previewSize.height);
            List<Camera.Size> supportedPictureSizes = mParameters.getSupportedPictureSizes();

            Camera.Size supportedPictureSize = CameraHelper.getCamera1PictureSize(supportedPictureSizes, widthHeightRatio);
            pictureSize = new Size(supportedPictureSize.width, supportedPictureSize.height);
            mParameters.setPictureSize(pictureSize.width, pictureSize.height);
            LogHelper.d(TAG, "pictureWidth: " + pictureSize.width + ", pictureHeight: " + pictureSize.height);

            mParameters.setAutoExposureLock(false);
            mParameters.setAutoWhiteBalanceLock(false);

            // zslSupported depends only on the presence of the "zsl" key; the keys written after
            // this are set without any check.
            Object zsl = mParameters.get("zsl");
            if (zsl != null) {
                zslSupported = true;
                mParameters.set("zsl", "on");
            }
            mParameters.set("allowZslMode", 1);
            mParameters.set("allowZslMode", "1");

            mParameters.set("camera.disable_zsl_mode", 0);
            mParameters.set("hw-zsl-model",1);
            mParameters.set("zslSupported",1);

            mParameters.set("Use zero shutter lag",1);
            mParameters.set("hw-pre-shutter-supported", 1);
            mCamera.enableShutterSound(false);
            mCamera.setParameters(mParameters);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The device kept its own parameters: the stored ones and the sizes follow them.
            mParameters = mCamera.getParameters();
            previewSize = new Size(mParameters.getPreviewSize().width, mParameters.getPreviewSize().height);
            pictureSize = new Size(mParameters.getPictureSize().width, mParameters.getPictureSize().height);
        }
    }

    /**
     * 设置预览层显示方向。
     */
    private void setDisplayOrientation() {
        // Converts the display rotation to degrees and combines it with the sensor orientation.
        // Front camera, sensor 270 and display 90: (360 - 360 % 360) % 360 = 0. Back camera,
        // sensor 90 and display 0: (90 - 0 + 360) % 360 = 90.
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int orientationDisplay;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int orientation = mCameraInfo.orientation + degrees;
            orientationDisplay = (360 - (orientation % 360)) % 360;
        } else {
            orientationDisplay = (mCameraInfo.orientation - degrees + 360) % 360;
        }

        try {
            //通过反射调用 setDisplayOrientation
            Method setDisplayOrientation = mCamera.getClass().getMethod("setDisplayOrientation", new Class[]{int.class});
            setDisplayOrientation.invoke(mCamera, orientationDisplay);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mActivity.getPreferences(MODE_PRIVATE).edit().putInt("orientation", orientationDisplay).commit();
    }

    @Override
    public void setPictureRotate(int rotate) {
        // Rounds the device orientation to the nearest multiple of 90, then combines it with the
        // sensor orientation. 130 gives (175 / 90) * 90 = 90, and 350 gives 360. With a back
        // sensor at 90, 360 becomes (90 + 360) % 360 = 90; with a front sensor at 270, 90 becomes
        // (270 - 90 + 360) % 360 = 180. The result feeds getLatestRotation.
        if (rotate == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        // 四舍五入至nRet90
        int nRet90 = (rotate + 45) / 90 * 90;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            nRet90 = (mCameraInfo.orientation - nRet90 + 360) % 360;
        } else {
            nRet90 = (mCameraInfo.orientation + nRet90) % 360;
        }
        mLatestRotation = nRet90;
    }

    /**
     * 设置Camera的预览层回调函数。
     *
     * @param callback 实现 Camera.PreviewCallback 接口
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        // Each call queues the single buffer again and registers the callback in buffered mode.
        // Callers therefore invoke it before every startPreview, so that frames resume after a
        // stop.
        if (mCamera != null) {
            if (mPreviewBuffer == null) {
                int bits = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
                long pixel = previewSize.width * previewSize.height;
                // NV21 uses 12 bits per pixel, so a 1920x1080 preview needs 2,073,600 * 12 / 8 =
                // 3,110,400 bytes, plus one spare byte. The buffer is allocated only while it is
                // null, so it is sized for the preview size of the camera open at the first call;
                // releaseCamera drops it.
                int bufferSize = (int) Math.ceil((pixel * bits) / 8.0) + 1;
                mPreviewBuffer = new byte[bufferSize];
            }
            mCamera.addCallbackBuffer(mPreviewBuffer);
            mCamera.setPreviewCallbackWithBuffer(callback);
        }
    }

    /**
     * Handles a still image capture request on the background handler thread.
     */
    public void takeStillPicture() {

        // A self-repeating capture chain. Each round takes stillLock within 500 ms, captures with
        // only a JPEG callback, restarts preview on the stored holder, releases the lock and
        // schedules the next round 1000 ms later. If the lock is not obtained or the capture
        // throws, no next round is scheduled and the chain ends.
        Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                LogHelper.d(TAG, "take a picture");
                startPreview(surfaceHolder);
                stillLock.release();
                mBackgroundHandler.postDelayed(() -> takeStillPicture(), 1000);
            }
        };
        mBackgroundHandler.post(() -> {
            try {
                if (!stillLock.tryAcquire(500, TimeUnit.MILLISECONDS)) {
                    LogHelper.d(TAG, "can not get the capture lock,skip this request.");
                    return;
                }
                mCamera.takePicture(null, null, pictureCallback);
            } catch (RuntimeException e) {
                LogHelper.d(TAG, "takeStillPicture", e);
                // No picture callback will release it.
                stillLock.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 拍照过程中的回调函数。
     *
     * @param raw   原始回调函数
     * @param jpeg  JPEG回调函数
     * @param error 拍照失败回调
     */
    @Override
    public void takePicture(PictureCallback raw, PictureCallback jpeg, ErrorCallback error) {
        // Only the JPEG wrapper reaches the camera; the shutter and raw callbacks are passed as
        // null. The wrapper restarts preview before forwarding the data, because the camera stops
        // preview after a capture. A capture is issued only when isPreview flips from true to
        // false, focused is true and takePicture flips from false to true.
        LogHelper.d(TAG, Thread.currentThread().getName() + " 拍照主体方法");
        final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {

            }
        };
        final Camera.PictureCallback rawCallback;
        if (raw != null) {
            rawCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    LogHelper.d(TAG, "rawCallback data length is " + (data == null ? 0 : data.length));
                }
            };
        } else {
            rawCallback = null;
        }
        final Camera.PictureCallback jpegCallback;
        if (jpeg != null) {
            jpegCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    mCamera.startPreview();
                    jpeg.onPictureTaken(data);
                }
            };
        } else {
            jpegCallback = null;
        }
        if (isPreview.compareAndSet(true, false)) {
            if (focused.get()) {
                try {
                    if (takePicture.compareAndSet(false, true)) {
                        mCamera.takePicture(null, null, jpegCallback);
                    }
                } catch (RuntimeException e) {
                    // The camera has become invalid
                    LogHelper.v(TAG, "takePicture failed at seq " + photoNumber.intValue(), e);
                    // On failure the caller's error callback runs first, then preview is marked
                    // running again with the callback buffer queued once more.
                    if (error != null) {
                        error.onError();
                    }
                    if (isPreview.compareAndSet(false, true)) {
                        setPreviewCallback(mPreviewCallback);
                        try {
                            mCamera.startPreview();
                        } catch (RuntimeException ex) {
                            LogHelper.d(TAG, "startPreview failed");
                        }
                    }
                }
            }
        }
    }

    /**
     * 停止拍照。
     */
    @Override
    public void stopTakePicture() {
        // Returns at once before the camera is configured. Otherwise it waits for any still
        // capture to finish, switches back to continuous-picture focus and calls stopPreview,
        // which restarts preview with the burst state cleared.
        if (mCamera == null || mParameters == null) {
            return;
        }
        try {
            stillLock.acquire();
            try {
                mParameters = mCamera.getParameters();
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(mParameters);
                stopPreview();
            } finally {
                stillLock.release();
            }
            focused.set(false);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换前后摄像头。
     */
    @Override
    public void switchCamera() {
        // XOR with 1 toggles between ids 0 and 1 (2 would become 3). The release stops the old
        // background thread, and openCamera creates a new one for the other id.
        cameraId ^= 1;
        releaseCamera();
        openCamera();
    }

    /**
     * 打开/关闭 闪关灯。
     *
     * @param open true 打开，false 关闭
     */
    @Override
    public void toggleFlashlight(boolean open) {
        LogHelper.d(TAG, "设置闪光灯状态为" + open);
        if (mParameters == null || mCamera == null || isReleased) {
            return;
        }
        try {
            // Fresh parameters are read so that only the flash mode changes and other settings
            // made since keep their values.
            mParameters = mCamera.getParameters();
            mParameters.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "set flash model failed.");
        }
    }

    /**
     * 获取当前摄像头。
     *
     * @return 当前摄像头
     */
    @Override
    public String getCamera() {
        // A local copy, so a concurrent release cannot turn the check and the call into a null
        // dereference.
        Camera camera = mCamera;
        return camera != null ? camera.toString() : null;
    }

    /**
     * 变倍。
     *
     * @param zoomIn: true 放大, false 缩小
     */
    @Override
    public void handleZoom(boolean zoomIn) {
        // Moves one zoom step per call and stays within 0 to maxZoom; at a limit the unchanged
        // value is written again.
        if (mParameters.isZoomSupported()) {
            int maxZoom = mParameters.getMaxZoom();
            int currentZoom = mParameters.getZoom();
            if (zoomIn && currentZoom < maxZoom) {
                // zoom in
                currentZoom++;
            } else if (!zoomIn && currentZoom > 0) {
                // zoom out
                currentZoom--;
            }
            LogHelper.d(TAG, "handleZoom: zoom: " + currentZoom);
            mParameters.setZoom(currentZoom);
            mCamera.setParameters(mParameters);
        } else {
            LogHelper.i(TAG, "zoom not supported");
        }
    }

    /**
     * 触摸聚焦。
     *
     * @param x           聚焦位置x
     * @param y           聚焦位置y
     * @param screenWidth 聚焦区域宽度
     */
    @Override
    public synchronized void focusOnPoint(double x, double y, int screenWidth, int screenHeight, int view_width, int view_height, String caller) {

        //开始聚焦之前，重启预览层。
        mBackgroundHandler.post(() -> {
            mCamera.stopPreview();
            setPreviewCallback(mPreviewCallback);
            try {
                mCamera.startPreview();
            } catch (RuntimeException e) {
                LogHelper.d(TAG, "start preview failed.");
            }
            isPreview.set(true);
            focused.set(false);
            photoNumber.set(0);
        });

        mBackgroundHandler.postDelayed(() -> {
            LogHelper.v(TAG, Thread.currentThread().getName() + " touch point (" + x + ", " + y + "), view (" + view_width + "," + view_height + ")");
            long t1 = System.currentTimeMillis();
            if (null == mCamera) {
                return;
            }
            mParameters = mCamera.getParameters();
            // Devices that support no focus areas skip focusing entirely, before focusNumber is
            // incremented.
            if (mParameters.getMaxNumFocusAreas() == 0) {
                return;
            }
            int number = focusNumber.incrementAndGet();
            // The inherited focusRect field receives the touch description, while the local Rect
            // declared below shadows it for the rest of this job.
            focusRect = new FocusRect(view_width, view_height, (int) x, (int) y, screenWidth, screenHeight, caller);

            // The metering rectangle is built from doubled size arguments, so it covers a larger
            // area around the same point.
            Rect focusRect = CameraHelper.getRect((int) x,
                    (int) y,
                    screenWidth,
                    screenHeight,
                    view_width,
                    view_height);
            //测光矩形范围更大
            Rect meteringRect = CameraHelper.getRect((int) x,
                    (int) y,
                    screenWidth * 2,
                    screenHeight * 2,
                    view_width,
                    view_height);

            LogHelper.d(TAG, StringUtil.join("", YmCameraSingleton.getSensorAngle(), ",") + " focus area (" + focusRect.left + ", " + focusRect.top + ", " + focusRect.right + ", " + focusRect.bottom + ")");

            // focus mode.
            final String FOCUS_MODE = Camera.Parameters.FOCUS_MODE_AUTO;

            ArrayList<Camera.Area> focusAreaList = new ArrayList<>();
            ArrayList<Camera.Area> meteringAreaList = new ArrayList<>();

            // 1000 is the highest weight Camera.Area accepts, and with one area per list the
            // weight does not change the result.
            focusAreaList.add(new Camera.Area(focusRect, 1000));
            meteringAreaList.add(new Camera.Area(meteringRect, 1000));

            boolean locked = false;
            try {
                // When the lock is not obtained within 500 ms, the focusNumber increment is
                // undone, so the sequence counts only focuses that actually ran.
                locked = focusLock.tryAcquire(500, TimeUnit.MILLISECONDS);
                if (locked) {
                    LogHelper.d(TAG, "第" + number + "次聚焦，获取聚焦锁对象成功。");
                    mParameters.setFocusAreas(focusAreaList);
                    mParameters.setMeteringAreas(meteringAreaList);
                    mParameters.setFocusMode(FOCUS_MODE);
                    mCamera.setParameters(mParameters);

                    // A capture still in flight has its burst state reset, so its JPEG will not
                    // chain another shot.
                    if (takePicture.compareAndSet(true, false)) {
                        photoNumber.set(0);
                        focused.set(false);
                        SystemClock.sleep(10L);
                    }

                    // autoFocus needs preview to be running, so preview is started here when it is
                    // marked stopped; if the start throws, preview is stopped and started again.
                    if (isPreview.compareAndSet(false, true)) {
                        try {
                            setPreviewCallback(mPreviewCallback);
                            mCamera.startPreview();
                        } catch (RuntimeException e) {
                            mCamera.stopPreview();
                            setPreviewCallback(mPreviewCallback);
                            mCamera.startPreview();
                        }
                    }
                    LogHelper.d(TAG, "第" + number + "次聚焦，调用聚焦回调。");
                    // Cancelling first clears any earlier focus cycle; the result then arrives in
                    // onAutoFocus.
                    mCamera.cancelAutoFocus();
                    mCamera.autoFocus(this);
                } else {
                    LogHelper.d(TAG, "第" + number + "次聚焦，获取聚焦锁对象失败，略过此次聚焦。");
                    focusNumber.decrementAndGet();
                    return;
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "聚焦失败", e);
                clearCameraFocus();
            } finally {
                // Only an attempt that took the lock gives it back.
                if (locked) {
                    focusLock.release();
                }
            }
            LogHelper.d(TAG, "聚焦完成,花费时间=" + (System.currentTimeMillis() - t1) / 1000.0);
        }, YmCameraSingleton.getInstance().focusDelayTime);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // On failure, it returns to continuous focus with the areas cleared, restarts preview and
        // calls autoFocus again, so failures repeat until a focus succeeds. On success, only the
        // first success after a reset starts a burst, and later successes are ignored while
        // focused stays true.
        LogHelper.d(TAG, Thread.currentThread().getName() + " onAutoFocus,focus model is  " + camera.getParameters().getFocusMode());

        if (!success) {
            LogHelper.d(TAG, Thread.currentThread().getName() + " 第" + focusNumber.intValue() + "次聚焦失败。");
            camera.cancelAutoFocus();
            mParameters = camera.getParameters();
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (mParameters.getMaxNumFocusAreas() > 0) {
                mParameters.setFocusAreas(null);
            }
            if (mParameters.getMaxNumMeteringAreas() > 0) {
                mParameters.setMeteringAreas(null);
            }
            camera.setParameters(mParameters);

            setPreviewCallback(mPreviewCallback);
            camera.startPreview();
            isPreview.set(true);
            camera.autoFocus(this);
            return;
        } else {
            if (focused.compareAndSet(false, true)) {
                LogHelper.d(TAG, Thread.currentThread().getName() + " 第" + focusNumber.intValue() + "次聚焦成功");
                // 处理结果。
                photoNumber.set(0);

                LogHelper.d(TAG, Thread.currentThread().getName() + " after onAutoFocus,focus model is  " + camera.getParameters().getFocusMode() + "，开始拍照。");
                takePicture(null, mPictureCallback, null);
            }
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        // Both branches only log the focus-movement event.
        if (start) {
            // 开始聚焦
            LogHelper.d(TAG, "onAutoFocusMoving start is " + start);
        } else {
            // 聚焦结束
            LogHelper.d(TAG, "onAutoFocusMoving start is " + start);
        }
    }

    /**
     * Runs the reset only when focusLock is obtained within 1000 ms: it clears the burst state,
     * cancels focus, restores continuous-picture focus with no focus or metering areas, turns the
     * torch on and registers for focus-movement events. The closing log line runs either way.
     */
    private void clearCameraFocus() {
        try {
            final String focusMode = mCamera.getParameters().getFocusMode();
            if (focusLock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                focused.set(false);
                photoNumber.set(0);
                mCamera.cancelAutoFocus();
                // 恢复连续对焦并清除对焦、测光区域
                mParameters = mCamera.getParameters();
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mParameters.setFocusAreas(null);
                mParameters.setMeteringAreas(null);

                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(mParameters);
                mCamera.setAutoFocusMoveCallback(this);
                focusLock.release();
            }

            LogHelper.d(TAG, Thread.currentThread().getName() + " 停止第" + focusNumber + "次聚焦拍照，重置聚焦" + focusMode + " to " + mCamera.getParameters().getFocusMode() + "成功");
        } catch (InterruptedException e) {
            LogHelper.d(TAG, Thread.currentThread().getName() + " 停止第" + focusNumber + "次聚焦拍照，重置聚焦失败", e);
        }
    }
}
