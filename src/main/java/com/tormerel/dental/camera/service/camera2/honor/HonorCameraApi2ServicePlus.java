/*
 * Runs a Camera2 camera for preview, tap focus, zoom and burst JPEG capture through one capture
 * session that holds the preview surface, a JPEG ImageReader and a YUV ImageReader. openCamera
 * picks the sizes, creates both readers and opens the device. onOpened then calls
 * initPreviewRequest, which needs mPreviewSurface set beforehand and starts the repeating preview
 * once the session is configured. takePicture and focusOnPoint send trigger captures, and
 * mAfCaptureCallback runs their results through the mState machine until captureStillPicture
 * replaces the preview with a repeating still request. Each still result is queued and paired with
 * its JPEG image, and JPEGs whose frame number is divisible by 3 are posted to mImageSaverHandler.
 * Meanwhile one YUV preview frame in ten becomes the JPEG in previewImageData, which
 * getPreviewImage and cropRoi read.
 */
package com.tormerel.dental.camera.service.camera2.honor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.tormerel.dental.util.OsUtil;
import com.tormerel.dental.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class HonorCameraApi2ServicePlus extends CameraService {
    private static final String TAG = HonorCameraApi2ServicePlus.class.getSimpleName();

    /**
     * States of the capture sequence read by process: PREVIEW ignores results, WAITING_LOCK waits
     * for autofocus after the trigger, the two PRE_CAPTURE states wait for auto-exposure metering,
     * and PICTURE_TAKEN has no case, so later results do nothing.
     */
    protected static final int STATE_PREVIEW = 0;
    protected static final int STATE_WAITING_LOCK = 1;
    protected static final int STATE_WAITING_PRE_CAPTURE = 2;
    protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3;
    protected static final int STATE_PICTURE_TAKEN = 4;

    /**
     * The YUV listener converts only frames whose currentFrameIndex is a multiple of this, so with
     * 10 it converts indices 0, 10, 20 and so on.
     */
    protected static final int PROCESS_INTERVAL = 10;

    /**
     * onCaptureCompared checks request tags against this exact String object with ==, which
     * matches because focusOnPoint passes this same constant to setTag.
     */
    private static final String FOCUS_TAG = "FOCUS_TAG";//聚焦tag

    /**
     * Set by lockFocus, triggerAECaptureSequence, focus completion and stopTakePicture, and read
     * by process for every partial and total result of mAfCaptureCallback.
     */
    protected int mState = STATE_PREVIEW;

    private CameraManager mCameraManager;
    /**
     * Either 0 or 1: switchCamera flips it with XOR, isFrontCamera treats 1 as front, and it is
     * turned into a String id for CameraManager.
     */
    private int mCameraId = 0;
    /**
     * Brand plus model, compared in focusOnPoint and stopTakePicture to decide whether in-flight
     * captures are aborted before the repeat stops.
     */
    private String deviceInfo;
    private CameraDevice mCameraDevice;
    private CameraCharacteristics mCameraCharacteristics;
    private ImageReader mImageReader;//拍照时图像数据
    private ImageReader mPreviewImageReader;//预览时图像数据
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest mPreviewRequest;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private Size mPreviewSize;
    /**
     * onOpened uses this through initPreviewRequest, so it must be set by setSurface,
     * setPreviewSurface or a startPreview overload before the device finishes opening.
     */
    private Surface mPreviewSurface;
    private Activity mActivity;

    /**
     * NV21 buffer, allocated on the first converted preview frame with height * stride * 3 / 2
     * bytes and reused after that.
     */
    protected byte[] nv21;

    /**
     * Written only by getRotation, which getRect calls just before it reads this value.
     */
    private int mDisplayRotate = 0; // preview rotate
    /**
     * Raw orientation from the listener: 0 to 359 degrees or ORIENTATION_UNKNOWN.
     * captureStillPicture reads it when it builds the JPEG orientation.
     */
    private int mDeviceOrientation = 0;

    /**
     * Zoom step from 0 to 100, changed by one per handleZoom call. 0 means the full active array.
     */
    private int mZoom = 0;

    /**
     * Atomic because it is cleared from focusOnPoint's posted task and from stopTakePicture, and
     * read in the JPEG listener.
     */
    private AtomicBoolean saveImageFlag = new AtomicBoolean(false);

    /**
     * Only still results whose frame number is divisible by this are saved, so with 3 frames 30
     * and 33 are saved and 31 and 32 are skipped.
     */
    int JPEG_PROCESS_INTERVAL = 3;

    /**
     * Runs on mBackgroundHandler. onOpened builds the session right away, while disconnect and
     * error both call releaseCamera, which also stops the background thread.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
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

    private OrientationEventListener mOrientationEventListener;

    /**
     * Only looks up the CameraManager and builds the orientation listener. The listener stays
     * disabled until openCamera, and no camera is touched here.
     */
    public HonorCameraApi2ServicePlus(Activity activity) {
        super(activity);
        mActivity = activity;
        deviceInfo = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();
        mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                mDeviceOrientation = orientation;
            }
        };
    }

    @Override
    public void setPictureRotate(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        orientation = (orientation + 45) / 90 * 90;
        Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean facingFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            orientation = -orientation;
        }
        mLatestRotation = (sensorOrientation + orientation + 360) % 360;
    }

    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        //启动后台通知线程
        startBackgroundThread();
        //开启方向监听器
        mOrientationEventListener.enable();
        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size largestPictureSize = CameraHelper.getCamera2PictureSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Point(3, 4));
            pictureSize = new com.tormerel.dental.camera.model.Size(largestPictureSize.getWidth(), largestPictureSize.getHeight());

            DisplayMetrics realSize = UiUtil.getRealSize(mActivity);
            mPreviewSize = CameraHelper.getCamera2PreviewSize(map.getOutputSizes(SurfaceTexture.class), realSize.widthPixels, new Point(3, 4));
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            LogHelper.d(TAG, "picture size: " + largestPictureSize.getWidth() + "*" + largestPictureSize.getHeight());
            // Up to five JPEG images can wait in the reader during a burst, and the listener's
            // acquireLatestImage takes only the newest.
            mImageReader = ImageReader.newInstance(largestPictureSize.getWidth(), largestPictureSize.getHeight(), ImageFormat.JPEG, 5);
            // This must follow the reader's creation, because setImageAvailableListener only logs
            // and returns while mImageReader is null.
            setImageAvailableListener(jpegImageAvailableListener);

            // Preview frames come in YUV_420_888 at the chosen preview size, with at most two
            // buffered for acquireNextImage in the YUV listener.
            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);

            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);
            // The outcome arrives later on mStateCallback, so the session is not ready when this
            // method returns.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseCamera() {
        LogHelper.d(TAG, "releaseCamera");
        if (null != mCaptureSession) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        if (null != mPreviewImageReader) {
            mPreviewImageReader.close();
            mPreviewImageReader = null;
        }
        //关闭方向传感器
        mOrientationEventListener.disable();
        //停止后台线程
        stopBackgroundThread();
    }


    @Override
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        if (mImageReader == null) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }
        // A null handler makes the reader call the listener on the calling thread's looper rather
        // than on mBackgroundHandler.
        mImageReader.setOnImageAvailableListener(listener, null);
    }

    @Override
    public void setSurface(Surface surface) {
        // Only stored. The new surface is used the next time initPreviewRequest builds a session.
        mPreviewSurface = surface;
    }

    public void setPreviewSurface(SurfaceTexture surfaceTexture) {
        // Uses mPreviewSize, so it only works after openCamera. Sizing the buffer to the preview
        // size makes the surface match the chosen preview stream.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surfaceTexture);
    }

    /**
     * Each call makes a new builder from the preview template, so any crop region, focus regions
     * or tag set on an earlier builder are dropped. The session gets all three surfaces so that
     * still requests can target the JPEG reader without reconfiguring, while the preview request
     * targets only the screen surface and the YUV reader. It needs mCameraDevice, mPreviewSurface
     * and both readers to be non-null.
     */
    private void initPreviewRequest() {
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    // 设置自动对焦模式
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    // The torch stays on for the whole preview, and captureStillPicture sets the
                    // same flash mode, so the light does not change between preview and capture.
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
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

    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        // The flag is cleared before the null check, so it is reset even when no session exists
        // yet.
        stopTakePicture = false;
        if (null == mCaptureSession || null == mPreviewRequestBuilder) {
            Log.w(TAG, "startPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            // Sends mPreviewRequest, the last built snapshot, not the builder. Builder changes
            // therefore reach the preview only after a rebuild, which handleZoom and lockFocus do.
            // This also replaces any repeating burst from captureStillPicture.
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopPreview() {
        LogHelper.d(TAG, "stopPreview");
        if (null == mCaptureSession || null == mPreviewRequestBuilder) {
            Log.w(TAG, "stopPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            // Only the repeating request stops. Captures already submitted still complete and
            // reach their callbacks.
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    //拍照
    public void takePicture() {
        // Only starts the autofocus lock. The still capture itself starts later from
        // mAfCaptureCallback once the focus and exposure states allow it.
        lockFocus();
    }

    private void lockFocus() {
        try {
            // 显示触发
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // Tell #mAfCaptureCallback to wait for the lock.
            mState = STATE_WAITING_LOCK;
            // mState is set before the capture is sent, so the first result of this request is
            // already checked as WAITING_LOCK.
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
     * Shared by the repeating preview, the lock and precapture captures and the tap-focus
     * captures. Partial and total results both go through process, except total results tagged
     * FOCUS_TAG.
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        //触发预拍照（自动曝光预测光）
        protected void triggerAECaptureSequence() {
            LogHelper.d(TAG, "执行预拍照操作");
            try {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                mState = STATE_WAITING_PRE_CAPTURE;
                // This tag is not FOCUS_TAG, so the completion of this capture goes to process.
                // Unlike lockFocus, mPreviewRequest is not rebuilt here, so the stored preview
                // request keeps its earlier triggers.
                mPreviewRequestBuilder.setTag("执行预拍照操作");
                mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                // As in lockFocus, the START goes with this capture only.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } catch (Exception e) {
                LogHelper.d(TAG, "执行预拍照操作失败");
            }
        }

        //监听拍照过程
        private void process(CaptureResult result) {
            // Example: after the lock, an AF state of FOCUSED_LOCKED with AE SEARCHING starts
            // precapture metering. The next AE state of PRECAPTURE moves to
            // WAITING_NON_PRE_CAPTURE, and the first later result whose AE is not PRECAPTURE
            // captures. Each path to captureStillPicture sets STATE_PICTURE_TAKEN first, so
            // further results in flight fall through the switch.
            switch (mState) {
                //预览状态，直接返回
                case STATE_PREVIEW: {
                    break;
                }
                //等待锁定状态
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "STATE_WAITING_LOCK afState = " + afState + ",aeState = " + aeState);
                    // A result without the AF state key, which can happen with partial results or
                    // fixed-focus lenses, skips waiting and captures at once.
                    if (afState == null) {
                        mState = STATE_PICTURE_TAKEN;
                        LogHelper.d(TAG, "STATE_WAITING_LOCK afState is null ,then to take picture");
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            //聚焦成功
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState ||
                            //聚焦未成功，但已锁定
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState ||
                            //被动聚焦未成功
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState ||
                            //被动聚焦成功
                            CaptureResult.CONTROL_AF_STATE_INACTIVE == afState
                        // 无聚焦动作状态
                    ) {
                        // 再次通过 aeState判断曝光是否已收敛
                        aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A missing AE state is treated like a converged one and captures without
                        // precapture metering. Any AF state outside the five listed, such as
                        // ACTIVE_SCAN, leaves mState unchanged, so the next result is checked
                        // again.
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            // 曝光没有收敛，先进行预拍照
                            LogHelper.d(TAG, "STATE_WAITING_LOCK afState=" + afState + ",aeState=" + aeState + ",triggerAECaptureSequence,执行预拍照系列操作");
                            triggerAECaptureSequence();
                        } else {
                            mState = STATE_PICTURE_TAKEN;
                            LogHelper.d(TAG, "STATE_WAITING_LOCK afState=" + afState + ",aeState=" + aeState + ",执行拍照");
                            captureStillPicture();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRE_CAPTURE: {
                    //等待预拍摄状态
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "等待预处理状态 afState= " + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState);
                    // A null AE state also counts as having reached precapture, so devices that do
                    // not report AE move straight on.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            //预拍照中
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            //需要闪光灯
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {//曝光已收敛
                        mState = STATE_WAITING_NON_PRE_CAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "1. STATE_WAITING_NON_PRE_CAPTURE afState=" + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState);
                    // While AE is still metering the sequence waits. Any other value, including
                    // null, captures.
                    if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
                        break;
                    mState = STATE_PICTURE_TAKEN;
                    LogHelper.d(TAG, "2. STATE_WAITING_NON_PRE_CAPTURE afState=" + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState + ",执行拍照");
                    captureStillPicture();
                    break;
                }
            }
        }

        //捕捉结果在捕捉结果部分可用时调用，这就允许处理结果的时候下一个捕捉发生
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results also drive the state machine, so a capture can start before the
            // total result of the same frame arrives.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // A tap-focus capture has finished. The triggers go back to IDLE and the tag to "" so
            // the repeating request built below does not trigger again on every frame. The builder
            // still holds AUTO focus mode and the tapped regions.
            if (request.getTag() == FOCUS_TAG) {
                //点击对焦
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                //恢复预曝光程序的默认值。
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                mPreviewRequestBuilder.setTag("");
                LogHelper.d(TAG, "AF model is " + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) + ",AE model is " + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
                try {
                    if (stopTakePicture) {
                        LogHelper.i(TAG, "已经调用停止拍照,不拍照保持预览");
                        mState = STATE_PREVIEW;
                    } else {
                        // Unless stopped, a tap moves to WAITING_LOCK, so the preview results that
                        // follow run the lock check and start a picture without a separate
                        // takePicture call.
                        mState = STATE_WAITING_LOCK;
                    }
                    // The repeating preview is rebuilt from the builder here, but the
                    // mPreviewRequest field keeps its older snapshot until another rebuild.
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);

                } catch (CameraAccessException exception) {
                    exception.printStackTrace();
                }
            } else {
                process(result);
            }
        }
    };

    /**
     * Filled by the still-capture callback and drained by the JPEG images, each taking its own
     * result (see resultOf).
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();

    public void captureStillPicture() {
        // Still requests target all three surfaces so the preview and the YUV frames keep flowing
        // during the burst. Autofocus, auto-exposure, antibanding and the crop region are copied
        // from the preview builder, so zoom applies to the pictures too. Because this is a
        // repeating request it keeps capturing until another repeating request replaces it or
        // repeating stops.
        if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        // 拍照
        try {
            CaptureRequest.Builder requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            requestBuilder.addTarget(mImageReader.getSurface());
            requestBuilder.addTarget(mPreviewSurface);
            requestBuilder.addTarget(mPreviewImageReader.getSurface());
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));

            requestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));
            //闪光控制 常亮
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // Computed from the device orientation at the moment the burst is built. Later
            // rotations do not update it during the burst.
            requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            requestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            // The crop region is copied only when the preview builder has one, which happens after
            // handleZoom on the current builder. Otherwise the still request keeps its own
            // setting.
            Rect zoom = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (null != zoom) {
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
            }
            String brand = OsUtil.getDeviceBrand();
            String model = OsUtil.getSystemModel();
            String device = brand + " " + model;
            boolean isVV2002A = device.equalsIgnoreCase("vivo V2002A");

            // Enables saving in the JPEG listener; focusOnPoint and stopTakePicture clear it so
            // frames from an interrupted capture are dropped.
            saveImageFlag.set(true);
            mCaptureSession.setRepeatingRequest(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                        //捕捉结果处理完时调用，如果该方法成功地调用，则结果一定有效;
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                                       TotalCaptureResult result) {
                            Log.w(TAG, "onCaptureCompleted");
                            try {
                                // The queue has no capacity bound, so put never waits for space.
                                // An interrupt is only printed, and that result then never reaches
                                // an image.
                                captureResultBlockingQueue.put(result);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        // frames and initialTime serve only the frame-rate log line below.
        private int frames = 0;
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        byte[] data;

        @Override
        public void onImageAvailable(ImageReader reader) {
            if (!saveImageFlag.get()) {
                LogHelper.i(TAG, "已经调用新的聚焦停止拍照");
                return;
            }
            if (stopTakePicture) {
                LogHelper.i(TAG, "已经调用停止拍照直接返回");
                return;
            }
            try (Image image = reader.acquireLatestImage()) {
                // Takes the image's own result, with those of the images dropped before it. This
                // happens before the null and format checks, so a dropped image still consumes it.
                CaptureResult captureResult = resultOf(image, captureResultBlockingQueue);
                if (image == null) {
                    return;
                }

                if (image.getFormat() != ImageFormat.JPEG) {
                    return;
                }
                frames++;
                // Every 30 images it logs the rate and restarts the count. Example: 30 images in
                // 3e9 ns gives round(30 * 1e9 / 3e9) = 10 fps.
                if (frames % 30 == 0) {
                    long currentTime = SystemClock.elapsedRealtimeNanos();
                    long gapTime = currentTime - initialTime;
                    long fps = Math.round(frames * 1e9 / (gapTime));
                    LogHelper.d(TAG, "frame# : " + frames + ", approximately " + fps + " fps");
                    frames = 0;
                    initialTime = SystemClock.elapsedRealtimeNanos();
                }

                if (captureResult == null) {
                    return;
                }

                // These fill inherited fields that getFocalLengthIn35mm reads. When the result
                // lacks a focal length, the first focal length the lens lists is used instead.
                cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                focalLength = captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
                if (null == focalLength) {
                    float[] floats = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    focalLength = floats[0];
                }
                LogHelper.d(TAG, "focal length in 35mm is " + getFocalLengthIn35mm());

                // saveImageFlag is checked again because focusOnPoint or stopTakePicture can clear
                // it while the work above runs. The frame-number filter uses the result's number,
                // not the local image count.
                if (image.getFormat() != ImageFormat.JPEG
                        || captureResult.getFrameNumber() % JPEG_PROCESS_INTERVAL != 0 || !saveImageFlag.get()) {
                    return;
                }
                long saveTime = System.currentTimeMillis();

                // The field is replaced for each image, and the message below carries a reference
                // to this array.
                data = ImageUtil.imageToByteArray(image);
                if (data == null || data.length == 0) {
                    return;
                }
                // The message holds the bytes until they are saved.
                Message msg = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                mImageSaverHandler.sendMessage(msg);
            } catch (InterruptedException e) {
                LogHelper.d(TAG, "get CaptureResult failed.");
            }
        }
    };

    /**
     * Incremented only inside the tasks posted to mBackgroundHandler, so it counts posted frames,
     * not frames the reader received.
     */
    private long currentFrameIndex = 0;

    /**
     * Copies each frame's planes into reused arrays under a lock, then posts the conversion to
     * mBackgroundHandler. The arrays are sized from the first frame, and later frames whose Y
     * plane has a different length are skipped. The conversion treats the row stride as the image
     * width, so padding bytes at row ends are included, and the JPEG crop rectangle removes them.
     */
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();
        private byte[] y, u, v;

        @Override
        public void onImageAvailable(ImageReader reader) {
            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() != ImageFormat.YUV_420_888) {
                    return;
                }

                Image.Plane[] planes = image.getPlanes();
                mPreviewImageDataLock.lock();
                if (y == null) {
                    // limit minus position is the number of readable bytes, the same value
                    // remaining() gives in the length check below.
                    y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
                    u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
                    v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
                }
                if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
                    planes[0].getBuffer().get(y);
                    planes[1].getBuffer().get(u);
                    planes[2].getBuffer().get(v);
                    final int stride = planes[0].getRowStride();
                    mBackgroundHandler.post(() -> {
                        if (currentFrameIndex++ % PROCESS_INTERVAL != 0) {
                            return;
                        }
                        if (nv21 == null) {
                            nv21 = new byte[previewSize.height * stride * 3 / 2];
                        }
                        // yuv from java yuv to nv21
                        if (y.length / u.length == 2) {
                            ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                        } else if (y.length / u.length == 4) {
                            ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                        }

                        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.height, null);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The rectangle is previewSize.width wide rather than the stride, so
                        // padded columns are left out of the JPEG.
                        yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, out);
                        // Replaced as a whole array, and read by getPreviewImage and cropRoi.
                        previewImageData = out.toByteArray();
                    });
                }
                mPreviewImageDataLock.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private int getJpegOrientation(int deviceOrientation) {
        // An unknown orientation gives 0, so the JPEG is then written in sensor orientation.
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return 0;
        }
        // 计算JPEG方向。
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // 将设备方向四舍五入到最近的90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;
        //是不是前置摄像头
        boolean facingFront = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            deviceOrientation = -deviceOrientation;
        }
        int jpegOrientation = (sensorOrientation + deviceOrientation + 360) % 360;
        LogHelper.d(TAG, "jpegOrientation: " + jpegOrientation);
        return jpegOrientation;
    }

    @Override
    public boolean isFrontCamera() {
        // Decided by the id alone, not by the lens-facing characteristic.
        return mCameraId == 1;
    }

    @Override
    public com.tormerel.dental.camera.model.Size getPreviewSize() {
        // previewSize is filled in openCamera from the chosen Camera2 preview size.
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

    /**
     * Keys read by cropRoi from the activity's private preferences. Their defaults there are 0, 0
     * and 1.
     */
    private static final String CROP_OFFSET_X = "crop_offset_x";
    private static final String CROP_OFFSET_Y = "crop_offset_y";
    private static final String CROP_MODEL = "crop_model";

    @Override
    public void switchCamera() {
        // XOR flips 0 and 1. Releasing and reopening restarts the background thread and readers,
        // and the stored mPreviewSurface is reused when the new device opens.
        mCameraId ^= 1;
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        releaseCamera();
        openCamera();
    }

    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // Swaps width and height when the total rotation is 90 or 270, so the request is compared
        // in sensor orientation. getRotation also updates mDisplayRotate as a side effect.
        int totalRotation = getRotation();
        boolean swapRotation = totalRotation == 90 || totalRotation == 270;
        int rotatedWidth = width;
        int rotatedHeight = height;
        if (swapRotation) {
            rotatedWidth = height;
            rotatedHeight = width;
        }
        return getSuitableSize(choices, rotatedWidth, rotatedHeight, aspectRatio);
    }

    private int getRotation() {
        // Maps the display rotation to degrees (ROTATION_0 to 90, ROTATION_90 to 0, ROTATION_180
        // to 270, ROTATION_270 to 180), then adds the sensor orientation plus 270. Example:
        // ROTATION_0 with a sensor at 90 gives (90 + 90 + 270) % 360 = 90, and ROTATION_90 gives
        // (0 + 90 + 270) % 360 = 0.
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 270;
                break;
            case Surface.ROTATION_270:
                rotation = 180;
                break;
            case Surface.ROTATION_90:
                rotation = 0;
                break;
            default:
                break;
        }
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return mDisplayRotate = (rotation + sensorOrientation + 270) % 360;
    }

    private Size getSuitableSize(Size[] sizes, int width, int height, Size aspectRatio) {
        int minDelta = Integer.MAX_VALUE;
        int index = 0;
        // h is height over width of aspectRatio. For Size(4, 3) it is 0.75, so 1440x1080 matches
        // because 1440 * 0.75 = 1080.0. The comparison uses exact float equality.
        float h = aspectRatio.getHeight() * 1.0f / aspectRatio.getWidth();
        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + h);
        for (int i = 0; i < sizes.length; i++) {
            Size size = sizes[i];
            //先判断比例是否相等
            if (size.getWidth() * h == size.getHeight()) {
                int delta = Math.abs(width - size.getWidth());
                // A size of the right ratio and exact width returns at once. Otherwise the
                // matching size with the smallest width difference wins.
                if (delta == 0) {
                    return size;
                }
                //如果比例相等，取尺寸差距最小的一个
                if (minDelta > delta) {
                    minDelta = delta;
                    index = i;
                }
            }
        }
        // When no size has the ratio, index stays 0 and the first size is returned.
        return sizes[index];
    }

    @Override
    public void handleZoom(boolean isZoomIn) {
        if (null == mCameraDevice || null == mCameraCharacteristics || null == mPreviewRequestBuilder) {
            return;
        }
        // A maxZoom of 1 makes every crop below 0, so the region stays the full array at any
        // mZoom.
        float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);
        if (isZoomIn && mZoom < 100) {
            mZoom++;
        } else if (!isZoomIn && mZoom > 0) {
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);
        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        //按照可放大的最大倍数将整个sensor的宽高分割成100份，由于是从中间开始放大，所以减半
        int cropW = (int) ((rect.width() - rect.width() / maxZoom) / 100 / 2) * mZoom;
        int cropH = (int) ((rect.height() - rect.height() / maxZoom) / 100 / 2) * mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
        Rect zoomRect = new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW, rect.bottom - cropH);
        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        // The request is rebuilt so startPreview sends the new crop. The still capture copies it
        // from the builder as well.
        mPreviewRequest = mPreviewRequestBuilder.build();
        startPreview();
    }

    /**
     * Time in milliseconds of the last accepted tap, 0 before the first one. It is set before the
     * null checks, so a call that returns early still starts the 2000 ms window.
     */
    long focusTimestamp;

    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int width, int height, String description) {
        if (focusTimestamp != 0 && System.currentTimeMillis() - focusTimestamp < 2000) {
            LogHelper.i(TAG, "聚焦太频繁");
            return;
        }
        focusTimestamp = System.currentTimeMillis();
        if (null == mCameraDevice || null == mPreviewRequestBuilder || null == mCaptureSession) {
            return;
        }
        if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        // Posted rather than set directly, so the flag clears only after the tasks already queued
        // on the background handler have run.
        mBackgroundHandler.post(() -> {
            saveImageFlag.set(false);
        });

        try {
            //聚焦时候取消拍照
            if (deviceInfo.equalsIgnoreCase("HONOR ELZ-AN00") || deviceInfo.equalsIgnoreCase("HONOR NTH-AN00")) {
                mCaptureSession.abortCaptures();
                SystemClock.sleep(100);
            }
            mCaptureSession.stopRepeating();
            //取消当前对焦
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Turns the tap in view coordinates into a rectangle in sensor active-array coordinates.
        // It uses both AF and AE regions, at maximum weight.
        Rect focusArea = getRect(x, y, width, height);

        LogHelper.d(TAG, "view size [" + width + "*" + height + "],preview size [" + previewSize.width + "*" + previewSize.height + "]," + "计算后聚焦区域位置=" + focusArea.flattenToString());

        Float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                new MeteringRectangle[]{new MeteringRectangle(focusArea, MeteringRectangle.METERING_WEIGHT_MAX)});


        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,
                new MeteringRectangle[]{new MeteringRectangle(focusArea, MeteringRectangle.METERING_WEIGHT_MAX)});
        //再次配置AF


        //Set.AF模式：自动聚焦/应用程序在调用自动对焦后控制镜头LENS_FOCUS_DISTANCE
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

        //Set.触发auto-focus auto-exposure行动。
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        //触发自动曝光预测光
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        // The tag routes this capture's completion to the FOCUS_TAG branch of mAfCaptureCallback,
        // which resets the triggers and restarts the repeating preview.
        mPreviewRequestBuilder.setTag(FOCUS_TAG);
        try {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: for a 1440x1080 preview with mDisplayRotate 90, dw becomes 1080 and dh 1440. A
     * 1080x1440 view gives equal products below, so imgScale = 1 and hOff = 0. A tap at (540, 720)
     * then becomes cx = 540, cy = 720 before rotation.
     */
    Rect getRect(double x, double y, int width, int height) {
        // 如果我们有固定方向的自动对焦，并且设备旋转，
        // 交换预览帧宽度和高度，这样我们就将显示区域/帧与图片对齐
        int dw = mPreviewSize.getWidth();
        int dh = mPreviewSize.getHeight();
        // getRotation sets mDisplayRotate for the display's rotation at the tap.
        getRotation();
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            dw = mPreviewSize.getHeight();
            dh = mPreviewSize.getWidth();
        }
        //计算X和Y中与屏幕相比的比例，这取决于哪个更大
        double imgScale;
        //填充预览
        double hOff = 0, vOff = 0;
        // The view fills the preview by scaling to the larger ratio, and the overflow on one axis
        // splits evenly into the offset, so taps are measured in preview pixels of the visible
        // part.
        if (dh * width > dw * height) {
            imgScale = width * 1.0 / dw;
            vOff = (double) (dh - height / imgScale) / 2;
        } else {
            imgScale = height * 1.0 / dh;
            hOff = (double) (dw - width / imgScale) / 2;
        }
        //旋转X
        double cx = x / imgScale + hOff;
        double cy = y / imgScale + vOff;
        // Continuing the example, rotation 90 gives cx = 720 and cy = 1080 - 540 = 540 in
        // unrotated preview pixels. Rotations 0 and 180 leave the point unchanged.
        switch (mDisplayRotate) {
            case 90: {
                double tmp = cx;
                cx = cy;
                cy = mPreviewSize.getHeight() - tmp;
                break;
            }
            case 270: {
                double tmp = cx;
                cx = mPreviewSize.getWidth() - cy;
                cy = tmp;
                break;
            }
        }
        //返回到预览，得到裁剪区域和
        Rect cropRegion = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        if (cropRegion == null) {
            LogHelper.e(TAG, "can't get crop region");
            cropRegion = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        int cropW = cropRegion.width(), cropH = cropRegion.height();
        hOff = 0;
        vOff = 0;
        double cropScale;
        // The preview fits inside the crop region the same way. Continuing the example with a
        // 4000x3000 crop at the origin: 1080 * 4000 equals 1440 * 3000, so cropScale = 4000 / 1440
        // and vOff = 0, giving cx = 2000 and cy = 1500.
        if (mPreviewSize.getHeight() * cropW > mPreviewSize.getWidth() * cropH) {
            cropScale = cropH * 1.0 / mPreviewSize.getHeight();
            hOff = (cropW - (mPreviewSize.getWidth() * cropScale)) / 2;
        } else {
            cropScale = cropW * 1.0 / mPreviewSize.getWidth();
            vOff = (cropH - (mPreviewSize.getHeight() * cropScale)) / 2;
        }
        cx = cx * cropScale + hOff + cropRegion.left;
        cy = cy * cropScale + vOff + cropRegion.top;
        // 使聚焦区域为0.15（预览的15%而不是1/6）
        double halfTouchTargetX = (0.150 * 0.5) * cropRegion.width();
        double halfTouchTargetY = (0.150 * 0.5) * cropRegion.height();

        Rect focusRect = new Rect();
        // Each edge is clamped to the crop region.
        focusRect.left = clamp((int) (cx - halfTouchTargetX), cropRegion.left, cropRegion.right);
        focusRect.right = clamp((int) (cx + halfTouchTargetX), cropRegion.left, cropRegion.right);
        focusRect.top = clamp((int) (cy - halfTouchTargetY), cropRegion.top, cropRegion.bottom);
        focusRect.bottom = clamp((int) (cy + halfTouchTargetY), cropRegion.top, cropRegion.bottom);
        return focusRect;
    }

    private int clamp(int x, int min, int max) {
        // Both bounds are inclusive, so a value equal to min or max is returned unchanged.
        if (x < min) {
            return min;
        }
        if (x > max) {
            return max;
        }
        return x;
    }

    @Override
    public byte[] getPreviewImage(int targetWidth, int targetHeight) {
        // Returns the latest JPEG from the YUV listener as it is, or null before the first
        // conversion. The target sizes are not applied.
        return previewImageData;
    }

    private byte[] previewImageData;

    @Override
    public String getCamera() {
        // Returns an empty string while no device is open, otherwise the device object's toString
        // text.
        return mCameraDevice == null ? "" : mCameraDevice.toString();
    }

    @Override
    public byte[] cropRoi(int surfaceWidth, int surfaceHeight) {
        // Without a converted preview frame there is nothing to crop, so an empty array is
        // returned rather than null.
        if (previewImageData == null || previewImageData.length <= 0) {
            return new byte[0];
        }
        //像素压缩，减少解码时占用的内存
        BitmapFactory.Options options = new BitmapFactory.Options();
        //压缩格式为565,2个字节
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(previewImageData, 0, previewImageData.length, options);

        //这里必须先旋转再缩放
        bitmap = ImageUtil.rotateBitmap(bitmap, getLatestRotation(), 1);
        bitmap = Bitmap.createScaledBitmap(bitmap, surfaceWidth, surfaceHeight, false);

        SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        int cropOffsetX = preferences.getInt(CROP_OFFSET_X, 0);
        int cropOffsetY = preferences.getInt(CROP_OFFSET_Y, 0);
        int cropModel = preferences.getInt(CROP_MODEL, 1);

        // The crop box is a quarter of the surface width by a fixed 110 pixels.
        int cropWidth = (int) (surfaceWidth * 0.25);
        int cropHeight = 110;
        DisplayMetrics realSize = UiUtil.getRealSize(mActivity);
        Matrix matrix = new Matrix();
        //父控件 手机分辨率
        RectF screenRect = new RectF(0, 0, realSize.widthPixels, realSize.heightPixels);

        RectF surfaceRect = new RectF(0, 0, surfaceWidth, surfaceHeight);
        //最终裁剪点
        int left = (surfaceWidth - cropWidth) / 2 + cropOffsetX;
        int top = 0;
        // crop_model chooses how the screen maps onto the surface: 0 aligns them at the start
        // (START), 1 centres them (CENTER), and any other value aligns them at the end (END). The
        // crop below is centred on the mapped screen centre.
        if (cropModel == 0) {
            top = (realSize.heightPixels - cropHeight) / 2;
            matrix.setRectToRect(screenRect, surfaceRect, Matrix.ScaleToFit.START);
        } else if (cropModel == 1) {
            top = (surfaceHeight - cropHeight) / 2;
            matrix.setRectToRect(screenRect, surfaceRect, Matrix.ScaleToFit.CENTER);
        } else {
            // 底部裁剪
            int bottomShift = 50;
            top = (realSize.heightPixels - cropHeight) / 2 + cropOffsetY - bottomShift;
            // With END on the 1080x2400 screen and 1080x1440 surface, the scale is 0.6 and the
            // scaled width 648 is pushed right by 432. The centre then maps to (756, 720), against
            // (324, 720) for START.
            matrix.setRectToRect(screenRect, surfaceRect, Matrix.ScaleToFit.END);
        }
        LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
        // The screen centre is mapped into surface coordinates, and the crop is centred on that
        // point. For example, with a 1080x2400 screen, a 1080x1440 surface and CENTER, the scale
        // is 0.6 and the centre maps to (540, 720). This gives centredLeft 405 and centredTop 665 for a
        // 270x110 crop.
        float[] src = new float[]{screenRect.centerX(), screenRect.centerY()};
        float[] dst = new float[src.length];
        //将src中的中点经矩阵转换后存储到dst里
        matrix.mapPoints(dst, src);
        int centredLeft = (int) dst[0] - cropWidth / 2;
        int centredTop = (int) dst[1] - cropHeight / 2;
        LogHelper.d(TAG, "crop left=" + centredLeft + ",top=" + centredTop);
        Bitmap cropBitmap = ImageUtil.cropBitmap(bitmap, centredLeft, centredTop, cropWidth, cropHeight);
        byte[] bytes = ImageUtil.bitmapTojpegbytearray(cropBitmap);
        // Both bitmaps are recycled once the JPEG bytes exist, so only the returned array outlives
        // this call.
        bitmap.recycle();
        cropBitmap.recycle();
        return bytes;
    }

    @Override
    public int getSupportHardwareLevel() {
        // Returns 0 when characteristics are not loaded yet or the key is missing.
        if (mCameraCharacteristics == null) {
            return 0;
        }
        Integer level = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level != null ? level : 0;
    }

    @Override
    public void startPreview(SurfaceHolder holder) {
        // Switches to the holder's surface and rebuilds the whole session, because a session's
        // output surfaces are fixed once created. The 100 ms sleep runs on the calling thread. The
        // preview restarts from onConfigured in initPreviewRequest, and a device must already be
        // open.
        if (holder == null) {
            return;
        }
        mPreviewSurface = holder.getSurface();
        stopTakePicture = false;
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            } catch (CameraAccessException e) {
                LogHelper.d(TAG, "stop repeating failed.", e);
            }
        }
        SystemClock.sleep(100);
        initPreviewRequest();
    }

    @Override
    public void startPreview(SurfaceTexture camera) {
        if (camera == null) {
            return;
        }
        stopTakePicture = false;
        // Sized to the preview size from openCamera. The direct startPreview call reuses the old
        // session if one exists, and the new session starts the preview again once it is
        // configured.
        camera.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(camera);
        initPreviewRequest();
        startPreview();
    }

    @Override
    public void setCameraParameters() {
        // NA
    }

    @Override
    public void toggleFlashlight(boolean on) {
        //NA
    }

    @Override
    public void takePicture(PictureCallback rawCallback, PictureCallback jpegCallback, ErrorCallback errorCallback) {
        LogHelper.d(TAG, "聚焦后拍照");
        captureStillPicture();
    }

    @Override
    public void stopTakePicture() {
        LogHelper.d(TAG, "停止拍照");
        // The state is reset first, so results still in flight no longer trigger a capture, and
        // the burst's JPEGs and results left over are no longer saved.
        mState = STATE_PREVIEW;
        saveImageFlag.set(false);
        captureResultBlockingQueue.clear();
        if (mCaptureSession != null) {
            try {
                // On the three device models listed here, in-flight captures are aborted and the
                // thread sleeps 100 ms before the repeat stops.
                if (deviceInfo.equalsIgnoreCase("HONOR ELZ-AN00") || deviceInfo.equalsIgnoreCase("HONOR NTH-AN00") || deviceInfo.equalsIgnoreCase("HONOR NTH-AN20")) {
                    mCaptureSession.abortCaptures();
                    SystemClock.sleep(100);
                }
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        // Replaces the still burst with the stored preview request. startPreview also clears the
        // inherited stopTakePicture flag, so a later tap or takePicture can capture again.
        startPreview();
        LogHelper.d(TAG, "停止拍照成功");
    }
}
