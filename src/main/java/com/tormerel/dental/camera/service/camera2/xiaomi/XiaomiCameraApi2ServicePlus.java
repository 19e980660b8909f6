/*
 * Runs one Camera2 device as a torch-lit preview with repeating JPEG stills and a low-rate JPEG
 * copy of the preview. openCamera sizes a JPEG reader and a YUV preview reader and opens the
 * device. The device's onOpened callback builds a session with three outputs and starts a
 * repeating preview. Preview and focus results pass through mAfCaptureCallback, whose mState
 * machine waits for AF and AE before captureStillPicture repeats still requests; their results go
 * to a queue that the JPEG listener drains to match each image before handing its bytes to
 * mImageSaverHandler. The YUV listener keeps one converted frame per PROCESS_INTERVAL in
 * previewImageData for getPreviewImage and cropRoi.
 */
package com.tormerel.dental.camera.service.camera2.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tormerel.dental.camera.callback.ErrorCallback;
import com.tormerel.dental.camera.callback.PictureCallback;
import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.util.CameraHelper;
import com.tormerel.dental.util.ImageUtil;
import com.tormerel.dental.util.LogHelper;
import com.tormerel.dental.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class XiaomiCameraApi2ServicePlus
        extends CameraService
{

    private static final String TAG = XiaomiCameraApi2ServicePlus.class.getSimpleName();
    /**
     * Tag for the tap-to-focus request. onCaptureCompleted compares tags by identity, so only a
     * request built while this very constant was set on the builder takes the focus-completion
     * branch.
     */
    private final static String FOCUS_TAG = "FOCUS_TAG";
    /**
     * The YUV listener converts only frames whose running index is a multiple of this, so with 10
     * the frames indexed 0, 10, 20 and so on reach previewImageData.
     */
    protected static final int PROCESS_INTERVAL = 10;

    private Activity mActivity;

    /**
     * Loaded in openCamera and read by getRect, getRotation, handleZoom, getJpegOrientation and
     * the JPEG listener, so those need openCamera to have succeeded first.
     */
    private CameraCharacteristics mCameraCharacteristics;
    private CameraManager mCameraManager;  // 相机管理器
    private CameraDevice mCameraDevice;  // 相机对象
    /**
     * Last request built from the builder; startPreview repeats it and getRect reads its crop
     * region, so a builder change reaches neither until this is rebuilt.
     */
    private CaptureRequest mPreviewRequest; // 预览请求
    private CaptureRequest.Builder mPreviewRequestBuilder; // 预览请求生成器
    private CameraCaptureSession mCaptureSession; // 相机捕获会话
    private ImageReader mImageReader; // 图片读取器
    private Size mPreviewSize; // 预览大小
    private ImageReader mPreviewImageReader; // 预览图片读取器
    private Surface mPreviewSurface; // 预览Surface
    /**
     * Written by lockFocus, the focus completion, process and stopTakePicture; the JPEG listener
     * forwards images only while it is STATE_PICTURE_TAKEN.
     */
    protected int mState = STATE_PREVIEW;

    /**
     * PREVIEW and PICTURE_TAKEN make process do nothing; WAITING_LOCK waits for AF and AE,
     * WAITING_PRE_CAPTURE waits for the AE precapture to begin, and WAITING_NON_PRE_CAPTURE waits
     * for it to end.
     */
    protected static final int STATE_PREVIEW = 0;
    protected static final int STATE_WAITING_LOCK = 1;
    protected static final int STATE_WAITING_PRE_CAPTURE = 2;
    protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3;
    protected static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Holds mDeviceOrientation in degrees, or ORIENTATION_UNKNOWN, for the still's
     * JPEG_ORIENTATION; enabled in openCamera and disabled in releaseCamera.
     */
    private OrientationEventListener mOrientationEventListener;
    /**
     * Passed to the camera manager as the string "0" or "1"; switchCamera toggles it and
     * isFrontCamera treats 1 as the front lens.
     */
    private int mCameraId = 0;
    /**
     * Written only by getRotation; getRect calls getRotation first so the value matches the
     * display at the time of the tap.
     */
    private int mDisplayRotate = 0;
    private int mDeviceOrientation = 0;
    /**
     * Zoom step from 0 to 100, moved by one per handleZoom call.
     */
    private int mZoom = 0;
    /**
     * Latest preview frame as JPEG bytes, replaced as a whole by the YUV conversion and null until
     * the first conversion runs.
     */
    private byte[] previewImageData;

    /**
     * Callbacks arrive on mBackgroundHandler. Opening continues the setup by building the session;
     * disconnect or error closes everything, including the background thread.
     */
    private CameraDevice.StateCallback
            mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            LogHelper.d(TAG, "onOpened");
            mCameraDevice = camera;
            initPreviewRequest();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            LogHelper.d(TAG, "onDisconnected");
            releaseCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LogHelper.e(TAG, "Camera Open failed, error: " + error);
            releaseCamera();
        }
    };

    /**
     * Only obtains the camera manager and prepares the orientation listener; nothing is opened
     * until openCamera.
     */
    public XiaomiCameraApi2ServicePlus(Activity activity) {
        super(activity);
        mActivity = activity;
        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                mDeviceOrientation = orientation;
            }
        };
    }

    /**
     * Ignored here: still rotation comes from the device orientation in captureStillPicture
     * instead.
     */
    @Override
    public void setPictureRotate(int newRotate) {
    }

    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        // Both readers and openCamera below post to mBackgroundHandler, so the thread has to be
        // running first.
        startBackgroundThread();
        mOrientationEventListener.enable();
        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));

            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The JPEG size comes from the JPEG output sizes with a 3:4 ratio hint and is also
            // stored in the inherited pictureSize.
            Size largest = CameraHelper.getCamera2PictureSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Point(3, 4));

            pictureSize = new com.tormerel.dental.camera.model.Size(largest.getWidth(), largest.getHeight());
            DisplayMetrics dm = UiUtil.getRealSize(mActivity);
            // The preview size is picked from the SurfaceTexture output sizes against the real
            // screen width with the same 3:4 hint.
            mPreviewSize = CameraHelper.getCamera2PreviewSize(map.getOutputSizes(SurfaceTexture.class), dm.widthPixels, new Point(3, 4));
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            LogHelper.d(TAG, "picture size: " + largest.getWidth() + "*" + largest.getHeight());

            // Up to five JPEG images may be held at once; the JPEG listener closes each one it
            // acquires.
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 5);
            // Must follow the reader's creation, as setImageAvailableListener returns early while
            // mImageReader is null.
            setImageAvailableListener(jpegImageAvailableListener);
            // Two buffers only: the YUV listener closes each frame as soon as its planes are
            // copied.
            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);
            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);

            // Asynchronous: the rest of the setup continues in mStateCallback.onOpened on the
            // background thread.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseCamera() {
        LogHelper.d(TAG, "releaseCamera");
        // Closed in order: session, then device, then the JPEG and preview readers.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mPreviewImageReader != null) {
            mPreviewImageReader.close();
            mPreviewImageReader = null;
        }
        // The listener and the thread go last, after every object that posts to mBackgroundHandler
        // is closed.
        mOrientationEventListener.disable();
        stopBackgroundThread();
    }

    @Override
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener onImageAvailableListener) {
        if (mImageReader == null) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }
        // A null handler makes the platform deliver these callbacks on the calling thread's
        // looper, not on mBackgroundHandler.
        mImageReader.setOnImageAvailableListener(onImageAvailableListener, null);
    }

    @Override
    public void setSurface(Surface surface) {
        // Only stored: it takes effect the next time initPreviewRequest builds a session.
        mPreviewSurface = surface;
    }

    public void setPreviewSurface(SurfaceTexture surfaceTexture) {
        // Needs mPreviewSize, so it works only after openCamera; the buffer is sized to the chosen
        // preview so camera frames arrive at that size.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surfaceTexture);
    }

    /**
     * Requires mCameraDevice, mPreviewSurface and both readers. The repeating builder targets the
     * preview surface and the YUV reader; the JPEG reader is only a session output, targeted by
     * still requests alone. Creating a session here also runs again from both startPreview
     * overloads.
     */
    private void initPreviewRequest() {
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mCaptureSession = session;
                            // Continuous AF, auto exposure and torch stay in every request later
                            // built from this builder, until focusOnPoint switches AF to AUTO.
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            // 自动曝光
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            // 闪光灯
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

                            // Built after the modes are set so startPreview repeats them.
                            mPreviewRequest = mPreviewRequestBuilder.build();
                            startPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            LogHelper.e(TAG, "ConfigureFailed. session: mCaptureSession");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats mPreviewRequest with mAfCaptureCallback; while mState is PREVIEW, process ignores
     * the results. A new repeating request replaces any running one, including repeating stills.
     */
    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        // Before the session is configured this returns silently; onConfigured calls it again once
        // the session exists.
        if (mCaptureSession == null || mPreviewRequestBuilder == null) {
            Log.w(TAG, "startPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopPreview() {
        LogHelper.d(TAG, "stopPreview");
        if (mCaptureSession == null || mPreviewRequestBuilder == null) {
            Log.w(TAG, "stopPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the lock-then-capture sequence; the still itself is requested later from process.
     */
    public void takePicture() {
        lockFocus();
    }

    /**
     * 锁定焦点
     */
    private void lockFocus() {
        try {
            // 触发对焦，锁定焦点
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // WAITING_LOCK makes process() capture once AF and AE settle.
            mState = STATE_WAITING_LOCK;
            mPreviewRequest = mPreviewRequestBuilder.build();
            LogHelper.d(TAG, "锁定状态：" + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_LOCK) + "\t" + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));
            mCaptureSession.capture(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler);
            // The START goes with this capture only: the preview that stopTakePicture or
            // handleZoom restarts would send it again on every frame.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequest = mPreviewRequestBuilder.build();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wall-clock milliseconds of the last accepted tap; 0 means no tap yet.
     */
    long focusTimestamp;

    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int width, int height, String description) {
        // 短时间不能重复聚焦
        if (focusTimestamp != 0 && System.currentTimeMillis() - focusTimestamp < 1000) {
            LogHelper.i(TAG, "聚焦太频繁");
            return;
        }
        // Set before the null checks, so a tap that returns early still opens the 1000 ms window:
        // taps at 0 ms and 600 ms keep only the first, and one at 1200 ms is accepted.
        focusTimestamp = System.currentTimeMillis();
        if (mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null) {
            return;
        }
        if (stopTakePicture){
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        try {
            // Repeating stops here and resumes only when the FOCUS_TAG request completes in
            // mAfCaptureCallback.
            mCaptureSession.stopRepeating();
            // 停止对焦
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            // 自动对焦模式
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Converts the tap from view coordinates to a rectangle in sensor coordinates inside the
        // current crop region.
        Rect crop = getRect(x, y, width, height);
        LogHelper.d(TAG, "point [" + x + "," + y + "]view size [" + width + "*" + height + "],preview size [" + previewSize.width + "*" + previewSize.height + "],计算后聚焦区域位置=" + crop.flattenToString());
        Float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(crop, MeteringRectangle.METERING_WEIGHT_MAX)});
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(crop, MeteringRectangle.METERING_WEIGHT_MAX)});
        // 触发对焦：CONTROL_AF_MODE_AUTO 自动模式
        //AF_MODE_OFF:从不自动对焦 AF_MODE_AUTO：自动对焦模式
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // 触发对焦：CONTROL_AF_TRIGGER 锁定模式
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // 触发预拍照
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        // The tag stays on the builder for every later build until the focus completion resets it
        // to "".
        mPreviewRequestBuilder.setTag(FOCUS_TAG);
        try {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a view point to a sensor rectangle in three steps: undo the view's centre-crop fit,
     * rotate into the preview's orientation, then scale into the crop region. Example at display
     * rotation 90 with preview 1440x1080, view 1080x1440 and crop 4000x3000 at the origin: tap
     * (540,720) gives (540,720), rotates to (720,540), scales by 4000/1440 to (2000,1500) and
     * yields the rectangle 1600,1200 to 2400,1800.
     */
    Rect getRect(double x, double y, int width, int height) {
        int previewWidth = mPreviewSize.getWidth();
        int previewHeight = mPreviewSize.getHeight();
        // getRotation writes mDisplayRotate for the display's rotation at the tap.
        getRotation();
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            previewWidth = mPreviewSize.getHeight();
            previewHeight = mPreviewSize.getWidth();
        }
        //把实际预览尺寸等比例映射到View的坐标
        double scale, dx, dy;
        // Cross-multiplying compares the two aspect ratios without division. The preview is scaled
        // to fill the view, and the overflowing axis is centred: preview 1080x1440 in a view
        // 1080x1200 gives scale 1 and dy 120, so a tap at y 0 maps to preview y 120.
        if (previewHeight * width > previewWidth * height) { //如果预览是长条
            scale = width * 1.0 / previewWidth;
            dx = 0; //x方向无偏移
            dy = (previewHeight - height / scale) / 2; //y方向偏移
        } else { //预览是胖子
            scale = height * 1.0 / previewHeight;
            dx = (previewWidth - width / scale) / 2;
            dy = 0;
        }

        //根据手机转向对点击事件中的坐标进行判断，变换成预览裁剪之前的实际坐标
        //预览画面坐标经过这里的转换，就转换到当前裁剪之前的预览画面坐标了，其中会可能发生位置对调
        double px, py;
        px = x / scale + dx;
        py = y / scale + dy;

        // With preview height H and width W, 90 maps (px,py) to (py, H-px) and 270 maps it to
        // (W-py, px); 0 and 180 pass unchanged.
        if (90 == mDisplayRotate) {//这里因为使用的是裁剪之前的预览画面，所以需要将View转到预览画面的坐标
            double tmp = px;
            px = py;
            py = mPreviewSize.getHeight() - tmp;
        }  else if (270 == mDisplayRotate) {
            double tmp = px;
            px = mPreviewSize.getWidth() - py;
            py = tmp;
        }
        // Read from the last built preview request, so it reflects handleZoom; without a crop
        // region the full active array is used.
        Rect zoomRect = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        if (zoomRect == null) {
            LogHelper.e(TAG, "can't get crop region");
            zoomRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        int cropWidth = zoomRect.width();
        int cropHeight = zoomRect.height();

        // Same centre-fit idea in reverse: the preview is fitted to the crop region's height when
        // the crop is relatively wider, otherwise to its width, and the surplus on the other axis
        // is split evenly.
        if (mPreviewSize.getHeight() * cropWidth > mPreviewSize.getWidth() * cropHeight) {
            //裁剪区域比预览画面宽，按高度缩放，x方向有偏移
            int realPreviewHeight = cropHeight;
            scale = realPreviewHeight * 1.0 / mPreviewSize.getHeight();
            dx = (cropWidth - mPreviewSize.getWidth() * scale) / 2; //x方向偏移
            dy = 0;
        } else {
            int realPreviewWidth = cropWidth;
            scale = realPreviewWidth * 1.0 / mPreviewSize.getWidth();
            dx = 0;
            dy = (cropHeight - mPreviewSize.getHeight() * scale) / 2;
        }

        // Adding the crop origin turns the point into active-array coordinates.
        px = px * scale + dx + zoomRect.left;
        py = py * scale + dy + zoomRect.top;

        Rect rect = new android.graphics.Rect();
        //通过得到焦点区域画面的坐标范围来计算预览画面的焦点大小，区域定义
        //在这里就只是大致上计算一下，以指定的坐标为中心，坐标附近的focusArea*focusArea大小区域的矩形
        double focusAreaSize = 0.2;
        // Each edge is clamped to the crop region.
        rect.left = clamp((int) (px - focusAreaSize / 2 * zoomRect.width()), zoomRect.left,
                zoomRect.right);
        rect.right = clamp((int) (px + focusAreaSize / 2 * zoomRect.width()),
                zoomRect.left, zoomRect.right);
        rect.top = clamp((int) (py - focusAreaSize / 2 * zoomRect.height()), zoomRect.top,
                zoomRect.bottom);
        rect.bottom = clamp((int) (py + focusAreaSize / 2 * zoomRect.height()),
                zoomRect.top, zoomRect.bottom);
        return rect;
    }

    /**
     * Bounds are inclusive and expect min no greater than max.
     */
    private int clamp(int x, int min, int max) {
        if (x < min) {
            return min;
        }
        if (x > max) {
            return max;
        }
        return x;
    }

    /**
     * Set when the focus request completes; process uses it for its 1000 ms timeout on two device
     * models.
     */
    long stateWaitingLockTime = 0;

    /**
     * Receives results from the repeating preview, lockFocus, focusOnPoint and the precapture
     * capture, all on mBackgroundHandler; still-capture results go to their own callback instead.
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        /**
         * 执行预拍照操作
         */
        protected void triggerAECaptureSequence() {
            LogHelper.d(TAG, "执行预拍照操作");
            try {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                mState = STATE_WAITING_PRE_CAPTURE;
                mPreviewRequestBuilder.setTag(STATE_WAITING_PRE_CAPTURE);
                mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            } catch (Exception e) {
                LogHelper.d(TAG, "执行预拍照操作失败");
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {

            if (request.getTag() == FOCUS_TAG) {
                // 对焦请求完成后重置对焦与预拍照触发器
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                // IDLE, as a CANCEL in the repeating request would cancel the precapture on every
                // frame.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                // Clearing the tag means later builds, including the repeating request below, no
                // longer match FOCUS_TAG; otherwise every preview frame would re-enter this
                // branch.
                mPreviewRequestBuilder.setTag("");
                LogHelper.d(TAG, "AF model is " + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) +
                        ",AE model is " + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
                try {
                    // With the inherited stop flag set, focusing still completes but process
                    // ignores further results; otherwise the next results may trigger a still.
                    if (stopTakePicture){
                        LogHelper.i(TAG, "已经调用停止拍照,不拍照保持预览");
                        mState = STATE_PREVIEW;
                    } else {
                        mState = STATE_WAITING_LOCK;
                    }
                    stateWaitingLockTime = System.currentTimeMillis();
                    // Preview resumes from the builder, which still holds AUTO mode and the tap
                    // regions; mPreviewRequest is not rebuilt here.
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                process(result);
            }
        }

        // Example trace: in WAITING_LOCK, AF FOCUSED_LOCKED with AE SEARCHING starts the
        // precapture; AE reporting PRECAPTURE moves on to WAITING_NON_PRE_CAPTURE; AE then
        // reporting CONVERGED takes the picture.
        private void process(CaptureResult result) {
            switch (mState) {
                case STATE_WAITING_LOCK: {
                    // deviceInfo is inherited; for either model string the still is taken once
                    // more than 1000 ms have passed since stateWaitingLockTime, without checking
                    // AF or AE.
                    if (deviceInfo.contains("M2007J17C") || deviceInfo.contains("M2012K11AC") ){
                        if (System.currentTimeMillis() - stateWaitingLockTime > 1000) {
                            mState = STATE_PICTURE_TAKEN;
                            LogHelper.d(TAG, "等待超过1秒钟，直接拍照");
                            captureStillPicture();
                            break;
                        }
                    }


                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "STATE_WAITING_LOCK afState = " + afState + ",aeState = " + aeState);
                    // A result without the AF state key, as a partial result can be, takes the
                    // picture at once.
                    if (afState == null) {
                        mState = STATE_PICTURE_TAKEN;
                        LogHelper.d(TAG, "STATE_WAITING_LOCK afState is null ,then to take picture");
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState
                            || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState
                            || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {

                        // Missing AE state or CONVERGED shoots now; any other AE state starts the
                        // precapture sequence first.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            mState = STATE_PICTURE_TAKEN;
                            LogHelper.d(TAG, "STATE_WAITING_LOCK afState=" + afState + ",aeState=" + aeState + ",执行拍照");
                            captureStillPicture();
                        } else {
                            LogHelper.d(TAG, "STATE_WAITING_LOCK afState=" + afState + ",aeState=" + aeState + ",triggerAECaptureSequence,执行预拍照系列操作");
                            triggerAECaptureSequence();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "等待预处理状态 afState= " + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState);
                    // The CaptureRequest constants used here are the same inherited CameraMetadata
                    // values as the CaptureResult ones.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                        mState = STATE_WAITING_NON_PRE_CAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "1. STATE_WAITING_NON_PRE_CAPTURE afState=" + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState);
                    // Still precapturing: wait for a later result; any other or missing AE state
                    // ends the wait.
                    if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        return;
                    }
                    mState = STATE_PICTURE_TAKEN;
                    LogHelper.d(TAG, "2. STATE_WAITING_NON_PRE_CAPTURE afState=" + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState + ",执行拍照");
                    captureStillPicture();
                    break;
                }
            }
        }
    };
    /**
     * Filled by the still request's callback with each completed still result and drained by
     * resultOf in the JPEG listener; unbounded, so put does not block.
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();
    /**
     * Only stills whose frame number is a multiple of 3 are forwarded: of frames 300, 301 and 302
     * only 300 is saved.
     */
    int JPEG_PROCESS_INTERVAL = 3;
    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        private int frames = 0;
        // Frame count and start time for the fps log, reset every 30 images: 30 images over
        // 2,000,000,000 ns log 15 fps.
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        byte[] data;

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (stopTakePicture){
                LogHelper.i(TAG, "已经调用停止拍照直接返回");
            }
            CaptureResult captureResult;
            // acquireLatestImage discards older queued images and may return null;
            // try-with-resources skips a null resource and closes any image on every exit, freeing
            // a reader slot.
            try (Image image = reader.acquireLatestImage()) {
                // The image's own result is taken, with those of the images dropped before it; if
                // none arrives within 20 ms the image is dropped further down.
                captureResult = resultOf(image, captureResultBlockingQueue);
                if (null == image) {
                    return;
                }
                if (image.getFormat() != ImageFormat.JPEG) {
                    return;
                }
                frames = frames + 1;
                if (frames % 30 == 0) {
                    long currentTime = SystemClock.elapsedRealtimeNanos();
                    long runningTime = currentTime - initialTime;
                    long fps = Math.round(frames * 1E9 / runningTime);
                    LogHelper.d(TAG, "frame# : " + frames + ", approximately " + fps + " fps");
                    frames = 0;
                    initialTime = SystemClock.elapsedRealtimeNanos();
                }
                if (null == captureResult) {
                    return;
                }
                // Sensor size and focal length are written to inherited fields before the frame
                // skip, so every matched still updates them; a result without a focal length falls
                // back to the first listed one.
                cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                focalLength = captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
                if (focalLength == null) {
                    focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                }
                LogHelper.d(TAG, "focal length in 35mm is " + getFocalLengthIn35mm());

                //跳帧
                if (mState != STATE_PICTURE_TAKEN || image.getFormat() != ImageFormat.JPEG
                        || captureResult.getFrameNumber() % JPEG_PROCESS_INTERVAL != 0) {
                    return;
                }
                long currentTime = System.currentTimeMillis();

                // Bytes are copied out here because the image is closed when the try block ends.
                data = ImageUtil.imageToByteArray(image);
                if (data == null || data.length == 0) {
                    return;
                }

                // The bytes travel as the message's object under MSG_SAVE_IMAGE to the inherited
                // saver handler.
                Message msg = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                mImageSaverHandler.sendMessage(msg);
            } catch (InterruptedException e) {
                LogHelper.d(TAG, "get CaptureResult failed.");
                return;
            }
        }
    };
    /**
     * Counts converted-or-skipped preview frames; incremented only inside the posted task on
     * mBackgroundHandler.
     */
    private long currentFrameIndex = 0;
    /**
     * Allocated once at height times row stride times 3/2 bytes: stride 1440 and height 1080 give
     * 2,332,800 bytes.
     */
    protected byte[] nv21;
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        /**
         * 输入Image的Y/U/V数据，亦即Planes[0]/Planes[1]/Planes[2]
         */
        private byte[] y, u, v;
        // Held while the three planes are copied into y, u and v and the conversion is posted.
        private final java.util.concurrent.locks.ReentrantLock mPreviewImageDataLock = new java.util.concurrent.locks.ReentrantLock();

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage takes the oldest frame; with only two buffers each frame is closed
            // by try-with-resources as soon as this block ends.
            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    Image.Plane[] planes = image.getPlanes();
                    mPreviewImageDataLock.lock();
                    // 根据源数据创建读取数组
                    if (y == null) {  //这里默认每次都一样，所以只用创建一次
                        y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
                        u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
                        v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
                    }
                    if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
                        // 读取yuv数据
                        planes[0].getBuffer().get(y);
                        planes[1].getBuffer().get(u);
                        planes[2].getBuffer().get(v);
                        final int stride = planes[0].getRowStride();
                        mBackgroundHandler.post(() -> {
                            if (currentFrameIndex++ % PROCESS_INTERVAL == 0) {
                                if (nv21 == null) {
                                    nv21 = new byte[previewSize.height * stride * 3 / 2];
                                }
                                // The integer length ratio picks the converter: y 1,555,200 bytes
                                // over u 777,599 bytes gives 2 and uses yuv422ToYuv420sp, a ratio
                                // of 4 uses yuv420ToYuv420sp, and any other ratio compresses nv21
                                // as it was.
                                if (y.length / u.length == 2) {
                                    ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                                } else if (y.length / u.length == 4) {
                                    ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                                }
                                // The image is laid out at the row stride, but the compress
                                // rectangle stops at the preview width, so padding columns beyond
                                // it are left out of the JPEG.
                                YuvImage img = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.height, null);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                img.compressToJpeg(new android.graphics.Rect(0, 0, previewSize.width, previewSize.height), 100, baos);
                                previewImageData = baos.toByteArray();
                            }
                        });
                    }
                    mPreviewImageDataLock.unlock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Replaces the repeating preview with a repeating still request aimed at all three outputs, so
     * the preview and YUV copy keep updating while JPEGs stream in. Results go only to the queue,
     * so process no longer sees them; stills repeat until stopTakePicture, handleZoom or a new
     * focus sequence sets another repeating request.
     */
    public void captureStillPicture() {
        if (stopTakePicture){
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        try {
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());
            captureBuilder.addTarget(mPreviewSurface);
            captureBuilder.addTarget(mPreviewImageReader.getSurface());
            // AF, AE and antibanding modes are copied from the preview builder, so a still after a
            // tap uses AUTO focus and otherwise continuous focus.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH); // 打开闪光灯

            // 根据设备方向设置jpeg方向
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100); // 设置jpeg图片质量
            // 沿用预览的缩放裁剪区域
            Rect zoom = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (zoom != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
            }

            mCaptureSession.setRepeatingRequest(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    try {
                        captureResultBlockingQueue.put(result);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Example with sensor orientation 90: device at 100 degrees rounds to 90, giving 180 for a
     * back lens and 90 for a front lens; device at 350 rounds to 360, the same result as 0.
     */
    private int getJpegOrientation(int deviceOrientation) {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;
        // Reverse device orientation for front-facing cameras
        boolean facingFront = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) deviceOrientation = -deviceOrientation;
        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        return (sensorOrientation + deviceOrientation + 360) % 360;
    }

    @Override
    public boolean isFrontCamera() {
        return mCameraId == 1;
    }

    @Override
    public com.tormerel.dental.camera.model.Size getPreviewSize() {
        // previewSize is the inherited size set in openCamera.
        return previewSize;
    }

    @Override
    public int getPreviewWidth() {
        return previewSize.width;
    }

    @Override
    public int getPreviewHeight() {
        return previewSize.height;
    }

    @Override
    public void switchCamera() {
        // XOR with 1 flips 0 to 1 and back. mPreviewSurface is kept, so the reopened device's
        // onOpened builds its session on the same surface.
        mCameraId = 1 ^ mCameraId;
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        releaseCamera();
        openCamera();
    }


    /**
     * Swaps the requested width and height when getRotation reports 90 or 270, then delegates to
     * getSuitableSize with the swapped values.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {

        //根据旋转角度，判断出宽和高是不是要反转
        int rotation = getRotation();
        boolean swappedDimensions;
        switch (rotation) {
            case 90:
            case 270:
                swappedDimensions = true;
                break;
            default:
                swappedDimensions = false;
                break;
        }

        //如果宽和高要反的话。就反转的宽高。也就是说 如果手机在上下或者下上180度。那就不需要反转宽和高
        int rotatedPreviewWidth = width;
        int rotatedPreviewHeight = height;
        if (swappedDimensions) {
            rotatedPreviewWidth = height;
            rotatedPreviewHeight = width;
        }

        Size bestSize = getSuitableSize(choices, rotatedPreviewWidth, rotatedPreviewHeight, aspectRatio);
        return bestSize;
    }


    /**
     * Maps the display rotation to a base angle (0 to 90, 90 to 0, 180 to 270, 270 to 180), adds
     * the sensor orientation plus 270 modulo 360 and also stores the result in mDisplayRotate.
     * With sensor 90, ROTATION_0 gives 90 and ROTATION_90 gives 0.
     */
    private int getRotation() {
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotation = 90;
                break;
            case Surface.ROTATION_90:
                rotation = 0;
                break;
            case Surface.ROTATION_180:
                rotation = 270;
                break;
            case Surface.ROTATION_270:
                rotation = 180;
                break;
        }
        int displayRotate = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        mDisplayRotate = (rotation + displayRotate + 270) % 360;
        return mDisplayRotate;
    }

    /**
     * 获取合适的尺寸
     *
     * @param options 可以使用的尺寸数组
     * @param width   视图宽度
     * @param height  视图高度
     * @return 合适的尺寸
     */
    private Size getSuitableSize(Size[] options, int width, int height, Size aspectRatio) {
        // Keeps only sizes whose height equals width times the ratio exactly in float, and among
        // them the closest width. With a 4x3 ratio (0.75) and target width 1400, 1440x1080 differs
        // by 40 and beats 1280x960 at 120; with no exact match options[0] is returned.
        int minDelta = Integer.MAX_VALUE; // 最小的差值，初始值应该设置大点保证之后的计算中会被重置
        int index = 0; // 最小的差值对应的索引坐标
        float aspectRatioFloat = aspectRatio.getHeight() * 1.0f / aspectRatio.getWidth();
        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + aspectRatioFloat);
        for (int i = 0; i < options.length; i++) {
            Size size = options[i];
            // 先判断比例是否相等
            if (size.getWidth() * aspectRatioFloat == size.getHeight()) {
                int delta = Math.abs(width - size.getWidth());
                if (delta == 0) {
                    return size;
                }
                if (minDelta > delta) {
                    minDelta = delta;
                    index = i;
                }
            }
        }
        return options[index];
    }

    @Override
    public void handleZoom(boolean isZoomIn) {
        if (mCameraDevice == null || mCameraCharacteristics == null || mPreviewRequestBuilder == null) {
            return;
        }
        Float maxZoom = (mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);
        if (isZoomIn && mZoom < 100) {
            mZoom++;
        } else if (!isZoomIn && mZoom > 0) {
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);
        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int cropW = (int) ((rect.width() - rect.width() / maxZoom) / (100 * 2));
        int cropH = (int) ((rect.height() - rect.height() / maxZoom) / (100 * 2));
        cropW *= mZoom;
        cropH *= mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
        Rect zoomRect = new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW, rect.bottom - cropH);
        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        mPreviewRequest = mPreviewRequestBuilder.build();
        startPreview();
    }

    @Override
    public byte[] getPreviewImage(int width, int height) {
        // The size arguments are ignored; returns the field's current array, null before the first
        // conversion.
        return previewImageData;
    }

    @Override
    public String getCamera() {
        // Empty before the device opens; otherwise the device object's toString.
        if (mCameraDevice == null) {
            return "";
        }
        return mCameraDevice.toString();
    }

    @Override
    public byte[] cropRoi(int svWidth, int svHeight) {
        if (previewImageData == null || previewImageData.length <= 0) {
            return new byte[0];
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(previewImageData, 0, previewImageData.length, opt);
        bitmap = Bitmap.createScaledBitmap(ImageUtil.rotateBitmap(bitmap, getLatestRotation(), 1.0f), svWidth, svHeight, false);

        int cropOffsetX = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
        int cropOffsetY = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
        int cropModel = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);

        DisplayMetrics dm = UiUtil.getRealSize(mActivity);

        Matrix matrix = new Matrix();
        RectF screenRect = new RectF(0, 0, dm.widthPixels, dm.heightPixels);
        RectF viewRect = new RectF(0, 0, svWidth, svHeight);

        final int roiWidth = (int) (svWidth * 0.25);
        final int roiHeight = 110;
        Rect rect = new Rect();
        rect.left = (svWidth - roiWidth) / 2 + cropOffsetX;

        // crop_model chooses how the screen rectangle maps onto the view: 0 aligns it to the
        // start, 1 centres it, any other value aligns it to the end.
        if (cropModel == 0) {
            rect.top = ((dm.heightPixels) - roiHeight) / 2;
            matrix.setRectToRect(screenRect, viewRect, Matrix.ScaleToFit.START);
        } else if (cropModel == 1) {
            rect.top = (svHeight - roiHeight) / 2;
            matrix.setRectToRect(screenRect, viewRect, Matrix.ScaleToFit.CENTER);
        } else {
            rect.top = ((dm.heightPixels) - roiHeight) / 2 + cropOffsetY - 50;
            matrix.setRectToRect(screenRect, viewRect, Matrix.ScaleToFit.END);
        }
        LogHelper.d(TAG, "crop left=" + rect.left + ",top=" + rect.top);

        // 把屏幕中心映射到预览画面上，以此为中心裁剪
        final float[] src = {screenRect.centerX(), screenRect.centerY()};
        final float[] dst = new float[src.length];
        // Screen 1080x2400 into view 1080x1440 scales by 0.6; centred, the screen centre lands at
        // (540,720), giving a box from left 405, top 665. Start alignment puts the centre at x 324
        // and end alignment at x 756.
        matrix.mapPoints(dst, src);

        rect.left = (int) dst[0] - roiWidth / 2;
        rect.top = (int) dst[1] - roiHeight / 2;

        LogHelper.d(TAG, "crop left=" + rect.left + ",top=" + rect.top);

        Bitmap roi = ImageUtil.cropBitmap(bitmap, rect.left, rect.top, roiWidth, roiHeight);

        byte[] roiBytes = ImageUtil.bitmapTojpegbytearray(roi);
        // Both bitmaps are recycled once their bytes are encoded.
        bitmap.recycle();
        roi.recycle();
        return roiBytes;
    }

    @Override
    public int getSupportHardwareLevel() {
        if (mCameraCharacteristics == null) {
            return 0;
        }
        Integer hardwareLevel = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return hardwareLevel != null ? hardwareLevel : 0;
    }

    @Override
    public void startPreview(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            return;
        }
        mPreviewSurface = surfaceHolder.getSurface();
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            } catch (CameraAccessException cameraAccessException) {
                LogHelper.d(TAG, "stop repeating failed.", cameraAccessException);
            }
        }
        SystemClock.sleep(100);
        initPreviewRequest();
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) {
            return;
        }
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(surfaceTexture);
        initPreviewRequest();
        startPreview();
    }

    @Override
    public void setCameraParameters() {
    }

    @Override
    public void toggleFlashlight(boolean isFlashlightOn) {
    }

    @Override
    public void takePicture(PictureCallback rawCallback, PictureCallback jpegCallback, ErrorCallback errorCallback) {
        LogHelper.d(TAG,"聚焦后拍照");
        captureStillPicture();
    }

    @Override
    public void stopTakePicture() {
        LogHelper.d(TAG, "停止拍照");
        mState = STATE_PREVIEW;
        if (mCaptureSession != null) {
            try {
                mCaptureSession.abortCaptures();
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException cameraAccessException) {
                cameraAccessException.printStackTrace();
            }
        }
        startPreview();
        LogHelper.d(TAG, "停止拍照成功");
    }

}
