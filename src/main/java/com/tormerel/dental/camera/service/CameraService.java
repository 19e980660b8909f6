/*
 * Base for camera back ends. It holds the activity, preview surface, sizes, zoom, flash and
 * preview state that subclasses fill in, and declares the open, preview, capture, focus, zoom and
 * release operations they provide. It runs two HandlerThreads: one for camera work and one that
 * writes JPEG bytes posted as MSG_SAVE_IMAGE messages. startBackgroundThread starts them and
 * stopBackgroundThread joins them, so saving needs startBackgroundThread to have run first.
 * Orientation changes reach setPictureRotate through a listener built in the constructor. resultOf
 * pairs a captured Image with its CaptureResult, and focalLengthIn35mm converts the lens focal
 * length for the saved file.
 */
package com.tormerel.dental.camera.service;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SizeF;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.unity3d.player.YmCameraSingleton;
import com.tormerel.dental.camera.callback.ErrorCallback;
import com.tormerel.dental.camera.callback.PictureCallback;
import com.tormerel.dental.camera.model.FocusRect;
import com.tormerel.dental.camera.model.Size;
import com.tormerel.dental.camera.service.camera1.CameraApi1Service;
import com.tormerel.dental.util.ImageUtil;
import com.tormerel.dental.util.LogHelper;
import com.tormerel.dental.util.OsUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CameraService {
    private final String TAG = getClass().getSimpleName();
    /**
     * Maps display rotation (Surface.ROTATION_*) to degrees: 0 to 90, 90 to 0, 180 to 270 and 270
     * to 180.
     */
    protected static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Maps AF state codes to their names for logging; key -1 names a missing state.
     */
    protected static final SparseArray<String> CONTROL_AF_STATES = new SparseArray<>();
    /**
     * The only message code the image saver handler acts on; it ignores all other codes.
     */
    protected static final int MSG_SAVE_IMAGE = 50;
    /**
     * 图片扭转摄像头扭转角度
     */
    protected int mLatestRotation;
    /**
     * 设备信息
     */
    protected String deviceInfo;
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);

        CONTROL_AF_STATES.append(-1, "NULL");
        CONTROL_AF_STATES.append(CaptureResult.CONTROL_AF_STATE_INACTIVE, "CONTROL_AF_STATE_INACTIVE");
        CONTROL_AF_STATES.append(CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, "CONTROL_AF_STATE_PASSIVE_SCAN");
        CONTROL_AF_STATES.append(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED, "CONTROL_AF_STATE_PASSIVE_FOCUSED");
        CONTROL_AF_STATES.append(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, "CONTROL_AF_STATE_ACTIVE_SCAN");
        CONTROL_AF_STATES.append(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, "CONTROL_AF_STATE_FOCUSED_LOCKED");
        CONTROL_AF_STATES.append(CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, "CONTROL_AF_STATE_NOT_FOCUSED_LOCKED");
        CONTROL_AF_STATES.append(CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED, "CONTROL_AF_STATE_PASSIVE_UNFOCUSED");
    }
    /**
     * activity
     */
    protected Activity mActivity;

    /**
     * 预览surface
     */
    protected Surface mPreviewSurface;
    /**
     * camera background thread and handler
     */
    protected Handler mBackgroundHandler;
    /**
     * Created and cleared together with mBackgroundHandler; both are null when the thread is not
     * running.
     */
    protected HandlerThread mBackgroundThread;
    /**
     * ImageSaver thread and handler
     */
    protected Handler mImageSaverHandler;
    /**
     * Runs the saver handler, so pictures are written one at a time, in the order they were
     * posted.
     */
    protected HandlerThread mImageSaverThread;
    protected Size previewSize;
    protected Size pictureSize;
    protected boolean mFlashSupported;
    protected int mZoom = 0;
    /**
     * Preview state, read and written through the synchronized isPreview and setPreview.
     */
    protected AtomicBoolean isPreview = new AtomicBoolean(false);
    /**
     * 0 by default; isFrontCamera treats 1 as the front camera.
     */
    protected int cameraId = 0;
    /**
     * Built in the constructor; it reports nothing until enable() is called on it.
     */
    protected OrientationEventListener mOrientationEventListener;
    /**
     * Width-to-height ratio, 3 to 4 by default; it is only stored and returned here.
     */
    protected Point widthHeightRatio = new Point(3, 4);
    /**
     * 焦距
     */

    protected Float focalLength;
    /**
     * 相机芯片尺寸
     */
    protected SizeF cameraSensorSize;

    /**
     * 图片保存路径
     */
    protected String saveImageFilePath;
    /**
     * Reset to false by startPreview(boolean).
     */
    protected boolean stopTakePicture = false;
    /**
     * focusRect  cutImage 图片大小
     */
    protected FocusRect focusRect;

    /**
     * Records the brand and model as deviceInfo and builds the orientation listener. The listener
     * forwards each reading in degrees to setPictureRotate, or ORIENTATION_UNKNOWN (-1) when the
     * device lies flat.
     */
    public CameraService(Activity camera) {
        mActivity = camera;
        deviceInfo = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int rotation) {
                setPictureRotate(rotation);
            }
        };
    }


    /**
     * Only stores the surface; nothing is started here.
     */
    public void setSurface(Surface surface) {
        mPreviewSurface = surface;
    }


    public abstract void openCamera();

    public abstract void setPictureRotate(int rotation);

    public abstract byte[] getPreviewImage(int IMGWidth, int IMGHeight);

    public abstract byte[] cropRoi(int xish, int yish);

    public abstract void releaseCamera();

    public abstract void startPreview(SurfaceHolder surfaceHolder);

    public abstract void startPreview(SurfaceTexture surface);

    /**
     * Clears stopTakePicture; the argument does not change what is stored.
     */
    public void startPreview(boolean stopTakePicture) {
        LogHelper.d(TAG, "新打开预览层");
        this.stopTakePicture = false;
    }

    /**
     * Does nothing here, so a back end that does not override it drops the listener.
     */
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener mOnImageAvailableListener) {
    }

    public abstract void stopPreview();

    public abstract void takePicture(PictureCallback rawCallback, PictureCallback jpegCallback, ErrorCallback errorCallback);

    public abstract void stopTakePicture();

    public abstract void switchCamera();

    public abstract String getCamera();

    public abstract void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int viewWidth, int viewHeight, String description);

    public abstract void handleZoom(boolean isZoomIn);

    public abstract void toggleFlashlight(boolean b);

    protected abstract void setCameraParameters();

    public abstract int getSupportHardwareLevel();

    public Point getWidthHeightRatio() {
        return widthHeightRatio;
    }

    public void setWidthHeightRatio(Point widthHeightRatio) {
        this.widthHeightRatio = widthHeightRatio;
    }

    /**
     * Only cameraId 1 counts as the front camera.
     */
    public boolean isFrontCamera() {
        return cameraId == 1;

    }

    /**
     * 获取预览宽度
     */
    public int getPreviewWidth() {
        // previewSize must be assigned first, or this method and getPreviewHeight throw
        // NullPointerException.
        return previewSize.width;
    }

    /**
     * 获取预览高度
     */
    public int getPreviewHeight() {
        return previewSize.height;
    }

    public int getLatestRotation() {
        return mLatestRotation;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * 获取图片大小
     */
    public Size getPictureSize() {
        return pictureSize;
    }


    /**
     * Creates each thread only when it or its handler is missing, so repeated calls reuse threads
     * that are already running.
     */
    protected void startBackgroundThread() {
        //camera
        if (null == mBackgroundThread || null == mBackgroundHandler) {
            LogHelper.i(TAG, "startBackgroundThread");
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
        //ImageSaver
        if (null == mImageSaverThread || null == mImageSaverHandler) {
            LogHelper.i(TAG, "mImageSaverThread");
            mImageSaverThread = new HandlerThread("ImageSaverThread");
            mImageSaverThread.start();
            mImageSaverHandler = new Handler(mImageSaverThread.getLooper()) {
                // Counter for file names, increased before each write, so the first picture gets
                // 1. Only pictures with bytes advance it, and it restarts at 0 whenever a new
                // handler is made.
                int index = 0;

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_SAVE_IMAGE:
                            int rotate = getLatestRotation();
                            long startTime = System.currentTimeMillis();
                            // msg.obj holds the picture's bytes, so they stay until they are
                            // saved, however many pictures wait.
                            byte[] buffer = (byte[]) msg.obj;
                            if (buffer == null) {
                                // No bytes write nothing.
                                LogHelper.i(TAG, "save image 无数据写入");
                            } else {
                                String saveImagePath = ImageUtil.getSaveImagePathName(getSaveImageFilePath(), ++index);
                                // Camera API 1 pictures are saved with the sensor angle only. All
                                // others also get the focal length and its 35 mm equivalent, which
                                // need focalLength and cameraSensorSize to be set, since
                                // focalLength is unboxed to a float.
                                if (CameraService.this instanceof CameraApi1Service) {
                                    ImageUtil.saveImage(saveImagePath, buffer, YmCameraSingleton.getSensorAngle());

                                } else {
                                    //API2 路径

                                    ImageUtil.saveImage(saveImagePath, buffer, YmCameraSingleton.getSensorAngle(), focalLength, focalLengthIn35mm(cameraSensorSize, focalLength));
                                }
                            }
                    }
                }
            };
        }
    }

    /**
     * quitSafely lets messages that are already due run, so queued pictures are saved before join
     * returns. The fields are cleared only after join, so a later startBackgroundThread builds new
     * threads.
     */
    protected void stopBackgroundThread() {
        LogHelper.i(TAG, "stopBackgroundThread");
        if (null != mBackgroundThread) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (null != mImageSaverThread) {
            mImageSaverThread.quitSafely();
            try {
                mImageSaverThread.join();
                mImageSaverThread = null;
                mImageSaverHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogHelper.i(TAG, "stopBackgroundThread done.");
    }

    /**
     * The capture result of a JPEG that acquireLatestImage handed out, from the results queued in
     * completion order, waiting up to 20 ms for each: the results of the older images that it
     * dropped are dropped with them, so that the queue does not grow and the image is not paired
     * with another frame's result. A result without a sensor timestamp is taken as it comes.
     */
    protected static <T extends CaptureResult> T resultOf(Image image, BlockingQueue<T> results) throws InterruptedException {
        T result = results.poll(20, TimeUnit.MILLISECONDS);
        // Example: with image timestamp 300 and queued results stamped 100, 200 and 300, the
        // results for 100 and 200 are dropped and 300 is returned. If the queue stays empty for 20
        // ms, null is returned; a null image takes the first result.
        while (result != null && image != null && result.get(CaptureResult.SENSOR_TIMESTAMP) != null
                && result.get(CaptureResult.SENSOR_TIMESTAMP) < image.getTimestamp()) {
            result = results.poll(20, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    public String getSaveImageFilePath() {
        return saveImageFilePath;
    }

    public void setSaveImageFilePath(String saveImageFilePath) {
        this.saveImageFilePath = saveImageFilePath;
    }

    public synchronized boolean isPreview() {
        return this.isPreview.get();
    }

    public synchronized void setPreview(boolean preview) {
        this.isPreview.set(preview);
    }

    /**
     * The crop factor is the diagonal of the 36 x 24 mm frame, 43.27 mm, divided by the sensor's
     * diagonal. Example: a 6.4 x 4.8 mm sensor has a diagonal of 8.0 and a factor of about 5.41,
     * so a 4 mm lens gives about 21.6 mm. mCameraSensorSize must not be null.
     */
    public float focalLengthIn35mm(SizeF mCameraSensorSize, float focalLength) {
        float diagonal35mm = 43.27f;
        float currentDiagonal = (float) Math.sqrt(mCameraSensorSize.getWidth() * mCameraSensorSize.getWidth() + mCameraSensorSize.getHeight() * mCameraSensorSize.getHeight());
        float cropFactor = diagonal35mm / currentDiagonal;
        return focalLength * cropFactor;
    }

    /**
     * Uses the stored sensor size and focal length, so both must be set; a null focalLength throws
     * on unboxing.
     */
    public float getFocalLengthIn35mm() {
        return focalLengthIn35mm(cameraSensorSize, focalLength);
    }

}
