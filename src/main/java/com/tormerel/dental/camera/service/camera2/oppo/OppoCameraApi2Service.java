/*
 * Runs one Camera2 camera for preview, tap focus, digital zoom and a continuous still-capture
 * burst. openCamera picks the sizes and creates a JPEG reader and a YUV reader; the device
 * callback then builds one session that feeds the preview surface and both readers. Every request
 * comes from a single shared builder, so each setting written to mImageCaptureBuilder carries into
 * every later request built from it. A picture starts from takePicture or a tap:
 * mAfCaptureCallback walks mState through focus lock and exposure precapture, then
 * captureStillPicture swaps the repeating request for one whose results queue up for the JPEG
 * listener. That listener forwards frames whose number is a multiple of three to
 * mImageSaverHandler while saveImageFlag is set, and the YUV listener encodes every tenth copied
 * preview frame as JPEG into previewImageData. openCamera must run before the surface, rotation
 * and size methods, and a preview surface must be set before the device opens.
 */
package com.tormerel.dental.camera.service.camera2.oppo;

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
import com.tormerel.dental.util.OsUtil;
import com.tormerel.dental.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 针对OPPO手机的处理
 */
public class OppoCameraApi2Service extends CameraService {
    private final static String TAG = OppoCameraApi2Service.class.getSimpleName();
    /**
     * Tag set on tap-focus requests. onCaptureCompleted compares it with ==, which matches because
     * the same String object is passed to setTag; an equal string built elsewhere would not match.
     */
    private final static String FOCUS_TAG = "FOCUS_TAG";
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private Size mPreviewSize;
    /**
     * One builder shared by the preview, tap-focus, precapture and still requests. Values set on
     * it stay until overwritten, so triggers set to START must go back to IDLE before a repeating
     * request is built, or each frame would send them again.
     */
    private CaptureRequest.Builder mImageCaptureBuilder;
    /**
     * Snapshot of the builder taken in onConfigured and after each zoom step. startPreview repeats
     * this snapshot, so builder changes made after it was built reach the preview only once it is
     * rebuilt; getRect reads the current crop region from it.
     */
    private CaptureRequest mPreviewRequest;
    /**
     * Loaded in openCamera. setPictureRotate, getJpegOrientation, getRotation and the JPEG
     * listener read it without a null check, so they need openCamera to have run.
     */
    private CameraCharacteristics mCameraCharacteristics;

    private CameraManager mCameraManager;
    private Activity mActivity;
    /**
     * Records the raw device angle into mDeviceOrientation; enabled in openCamera and disabled in
     * releaseCamera, so the last angle stays after release.
     */
    private OrientationEventListener mOrientationEventListener;
    /**
     * Camera id as a number, 0 or 1 as toggled by switchCamera, passed to CameraManager as its
     * decimal string.
     */
    private int mCameraId = 0;
    /**
     * Must be set by setSurface, setPreviewSurface or a startPreview overload before
     * initPreviewRequest runs, since that method adds it as a target and a session output.
     */
    private Surface mPreviewSurface;
    /**
     * Written as a side effect of getRotation and read by getRect right after calling it.
     */
    private int mDisplayRotate = 0;
    /**
     * Angle from the orientation listener in degrees, 0 to 359, or -1 when the listener reports an
     * unknown orientation; captureStillPicture turns it into the JPEG orientation.
     */
    private int mDeviceOrientation = 0;
    /**
     * Zoom step, kept between 0 and 100 by handleZoom; 0 means the full active sensor array.
     */
    private int mZoom = 0;

    /**
     * ImageReader that handles still image capture.
     */
    private ImageReader mImageReader;

    /**
     * YUV_420_888 reader at preview size holding up to two images; its listener copies the planes
     * and encodes a preview JPEG.
     */
    private ImageReader mPreviewImageReader;

    /**
     * Allocated by the first converted preview frame as previewSize.height × rowStride × 3 / 2
     * bytes and reused afterwards; e.g. 1080 rows with a 1472 stride give 2,384,640 bytes.
     */
    protected byte[] nv21;
    /**
     * Latest preview frame as JPEG bytes, replaced by a new array on each conversion; null until
     * the first one.
     */
    private byte[] previewImageData;
    // 设备型号
    private String deviceInfo;
    /**
     * onOpened continues setup by building the session; disconnect and error both go through
     * releaseCamera.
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

    /**
     * Wall-clock milliseconds of the last tap that passed the throttle; 0 means no tap yet.
     */
    long focusTimestamp;
    /**
     * 拍照状态
     */
    protected int mState = STATE_PREVIEW;
    /**
     * True while a still burst should be saved. captureStillPicture sets it through the background
     * handler, the JPEG listener saves only while it holds, and a tap's compareAndSet or
     * stopTakePicture clears it.
     */
    private AtomicBoolean saveImageFlag = new AtomicBoolean(false);

    /**
     * Camera state: Showing camera preview.
     */
    protected static final int STATE_PREVIEW = 0;

    /**
     * Camera state: Waiting for the focus to be locked.
     */
    protected static final int STATE_WAITING_LOCK = 1;

    /**
     * Camera state: Waiting for the exposure to be precapture state.
     */
    protected static final int STATE_WAITING_PRE_CAPTURE = 2;

    /**
     * Camera state: Waiting for the exposure state to be something other than precapture.
     */
    protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3;

    /**
     * Camera state: Picture was taken.
     */
    protected static final int STATE_PICTURE_TAKEN = 4;
    /**
     * Drives the capture sequence from mState: WAITING_LOCK waits for AF to settle, then either
     * captures at once or starts an AE precapture; WAITING_PRE_CAPTURE waits for AE to report
     * precapture or a settled state; WAITING_NON_PRE_CAPTURE waits for AE to leave precapture and
     * captures. Each capture path first sets STATE_PICTURE_TAKEN, which process has no case for,
     * so later results cannot start a second capture. The repeating preview uses this callback
     * too, so its frames also advance the state.
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
                /**
                 * 执行预拍照操作
                 */
                protected void triggerAECaptureSequence() {
                    // Sends one request with AE precapture START. The trigger stays START in the
                    // shared builder until captureStillPicture or a finished tap focus resets it
                    // to IDLE.
                    LogHelper.d(TAG, "执行预拍照操作");
                    try {
                        // This is how to tell the camera to trigger.
                        mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        // Tell #mCaptureCallback to wait for the precapture sequence to be set.
                        mState = STATE_WAITING_PRE_CAPTURE;
                        // A tag other than FOCUS_TAG routes this request's completion to process
                        // rather than to the tap-focus branch.
                        mImageCaptureBuilder.setTag("执行预拍照操作");
                        // The state is set before sending, so the result of this request is
                        // already read as WAITING_PRE_CAPTURE. If sending fails, the state stays
                        // there and the repeating preview's results keep being checked against it.
                        mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback,
                                mBackgroundHandler);
                    } catch (Exception e) {
                        LogHelper.d(TAG, "执行预拍照操作失败");
                    }
                }

                // Called for partial and complete results alike, on the background handler;
                // STATE_PREVIEW and STATE_PICTURE_TAKEN do nothing.
                private void process(CaptureResult result) {
                    switch (mState) {
                        case STATE_PREVIEW:
                            // 当前处于预览状态
                            break;
                        case STATE_WAITING_LOCK: {
                            // 当前等待拍摄状态
                            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            // A null AF state is taken as a device without auto-focus and captures
                            // at once. Locked, passive and inactive (value 0) AF states go on to
                            // the exposure check; any other state, such as an active scan, leaves
                            // mState unchanged until a later result.
                            if (afState == null) {
                                {
                                    mState = STATE_PICTURE_TAKEN;
                                    captureStillPicture();
                                }
                            } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                                    CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState ||
                                    CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState ||
                                    CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState ||
                                    afState == 0) {
                                // E.g. AE SEARCHING sends the precapture and moves to
                                // WAITING_PRE_CAPTURE, while AE CONVERGED goes straight to
                                // captureStillPicture.
                                aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                // 曝光未收敛时先执行预拍照；aeState为null或已收敛时直接拍摄
                                if (aeState != null &&
                                        aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                    triggerAECaptureSequence();
                                } else {
                                    mState = STATE_PICTURE_TAKEN;
                                    captureStillPicture();
                                }
                            }
                        }
                        break;
                        // A null AE state, or PRECAPTURE, FLASH_REQUIRED or CONVERGED, moves on;
                        // SEARCHING, INACTIVE or LOCKED waits for another result. The
                        // FLASH_REQUIRED constant comes from CameraMetadata, which CaptureRequest
                        // and CaptureResult both extend, so its value matches the result's.
                        case STATE_WAITING_PRE_CAPTURE: {
                            // 当前等待预拍摄状态
                            // CONTROL_AE_STATE can be null on some devices
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (aeState == null ||
                                    aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                                    aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                                    aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                // 预拍摄状态已经设置
                                mState = STATE_WAITING_NON_PRE_CAPTURE;
                            }
                        }
                        break;
                        // Captures once AE is anything but PRECAPTURE, or null; while AE stays in
                        // PRECAPTURE each result leaves the state unchanged.
                        case STATE_WAITING_NON_PRE_CAPTURE: {
                            // 当前等待采集状态
                            // CONTROL_AE_STATE can be null on some devices
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                                mState = STATE_PICTURE_TAKEN;
                                captureStillPicture();
                            }
                        }
                        break;
                    }
                }

                // Partial results feed the same state machine, so a transition can happen before
                // the full result of that frame arrives.
                @Override
                public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                    process(partialResult);
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // 点击触发聚焦后的回调
                    if (request.getTag() == FOCUS_TAG) {
                        // Completion of a tap-focus request. Both triggers go back to IDLE and the
                        // tag is cleared before the repeating request is built, so the repeating
                        // frames neither resend the triggers nor come back into this branch.
                        LogHelper.i(TAG, "聚焦完成后回调,4");
                        // 重置聚焦触发和预拍照触发
                        mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        mImageCaptureBuilder.setTag("");
                        LogHelper.d(TAG, "AF model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE) +
                                ",AE model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
                        try {
                            // Unless taking pictures was stopped, the state becomes WAITING_LOCK,
                            // so a tap flows on into the capture sequence once the repeating
                            // results show AF settled.
                            if (stopTakePicture) {
                                LogHelper.i(TAG, "已经调用停止拍照,不拍照保持预览");
                                mState = STATE_PREVIEW;
                            } else {
                                mState = STATE_WAITING_LOCK;
                            }

                            // Repeats the builder as it stands, with the tap's AF and AE regions
                            // and AUTO AF mode, in place of the preview snapshot; its results go
                            // through process.
                            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback,
                                    mBackgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    } else {
                        process(result);
                    }
                }
            };

    /**
     * Only prepares the camera manager, the device description and the orientation listener; the
     * device itself is opened by openCamera.
     */
    public OppoCameraApi2Service(Activity activity) {
        super(activity);
        mActivity = activity;
        deviceInfo = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();
        mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 屏幕朝向
                mDeviceOrientation = orientation;
            }
        };
    }

    @Override
    public void setPictureRotate(int orientation) {
        // -1 is the unknown orientation, so the previous mLatestRotation is kept.
        if (orientation == -1) {
            return;
        }
        int result;
        Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Rounds to the nearest multiple of 90: 100 gives 145 / 90 = 1, so 90, and 350 gives 360.
        // With a back sensor at 90, 350 yields (90 + 360 + 360) % 360 = 90.
        orientation = (orientation + 45) / 90 * 90;
        Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean facingFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        // For a front lens the device angle is subtracted instead of added; a front sensor at 270
        // with an angle of 90 gives (270 − 90 + 360) % 360 = 180.
        if (facingFront) {
            orientation = -orientation;
        }
        // Adding 360 keeps the sum non-negative before the modulo, since a front lens can bring
        // orientation down to −360.
        result = (sensorOrientation + orientation + 360) % 360;
        mLatestRotation = result;
    }

    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        // The background handler must exist before the readers and openCamera are given it.
        startBackgroundThread();
        mOrientationEventListener.enable();
        try {
            // 获取设备及其功能
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            // 获取设备的功能
            StreamConfigurationMap map = mCameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // 根据拍摄的宽高比选取图片大小
            Size largest = CameraHelper.getCamera2PictureSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                    new Point(3, 4));

            // Records the JPEG size that CameraHelper picked from the JPEG output sizes against a
            // 3:4 point.
            pictureSize = new com.tormerel.dental.camera.model.Size(largest.getWidth(), largest.getHeight());
            DisplayMetrics dm = UiUtil.getRealSize(mActivity);
            // 选择适当大小的预览
            mPreviewSize = CameraHelper.getCamera2PreviewSize(map.getOutputSizes(SurfaceTexture.class),
                    dm.widthPixels, new Point(3, 4));
            // The preview size is picked from the SurfaceTexture output sizes against the real
            // screen width and the same 3:4 point; both the YUV reader and the preview buffers use
            // it.
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            LogHelper.d(TAG, "picture size: " + largest.getWidth() + "*" + largest.getHeight());
            // 设置ImageReader，最后一个参数表示能够获取的最大图像数量
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                    ImageFormat.JPEG, /*maxImages*/5);
            // The JPEG reader, holding up to five images, gets the burst listener; the setter
            // returns early if the reader is missing, so it must follow newInstance. Its null
            // handler makes callbacks run on the looper of the thread that calls openCamera.
            setImageAvailableListener(jpegImageAvailableListener);

            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height,
                    ImageFormat.YUV_420_888, /*maxImages*/2);
            // Preview frames are delivered on the background handler.
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);
            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);

            // Opening is asynchronous: mStateCallback.onOpened builds the session later on the
            // background handler. A CameraAccessException is only printed, leaving the readers
            // created and the camera closed.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each field is nulled after closing, so the null guards in startPreview, stopPreview,
     * unlockFocus, handleZoom and focusOnPoint return early until the camera is reopened.
     * onDisconnected and onError also call it.
     */
    @Override
    public void releaseCamera() {
        LogHelper.d(TAG, "releaseCamera");
        // Closes the session, then the device, then the JPEG and preview readers. The background
        // thread stops last.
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

        // mDeviceOrientation keeps its last value after this.
        mOrientationEventListener.disable();
        stopBackgroundThread();
    }

    @Override
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        // Before openCamera there is no reader, and the listener is dropped with a warning.
        if (mImageReader == null) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }
        mImageReader.setOnImageAvailableListener(listener, null);
    }


    @Override
    public void setSurface(Surface surface) {
        // Only stored; it takes effect when the next session is built by initPreviewRequest.
        mPreviewSurface = surface;
    }


    public void setPreviewSurface(SurfaceTexture surface) {
        // Needs mPreviewSize from openCamera; sizing the buffer makes the texture's frames match
        // the preview size the session streams.
        surface.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surface);
    }

    /**
     * Called from onOpened and from both surface-based startPreview overloads. The builder gets
     * all three surfaces as targets, so every request built from it, whether preview, focus or
     * burst, also streams to the YUV and JPEG readers.
     */
    private void initPreviewRequest() {
        try {
            // 创建一个通过TEMPLATE_PREVIEW预览请求
            mImageCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //将请求预览的输出surface添加到CaptureRequest.Builder，作为请求的输出之一
            Surface surface = mPreviewSurface;
            // Targets the stored preview surface, which must be set already.
            mImageCaptureBuilder.addTarget(surface);
            mImageCaptureBuilder.addTarget(mPreviewImageReader.getSurface());
            mImageCaptureBuilder.addTarget(mImageReader.getSurface());
            // The output list must name every surface the builder targets, since requests may only
            // target outputs of their session. A new session on the same device replaces any
            // earlier one, which the camera closes.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface(),mPreviewImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The session is stored before startPreview, whose guard needs it.
                            // Continuous-picture AF, auto exposure and a torch-mode flash are the
                            // preview defaults, and the snapshot is taken after they are set.
                            mCaptureSession = session;
                            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            // 设置自动曝光
                            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            mPreviewRequest = mImageCaptureBuilder.build();
                            startPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            // Only logged; mCaptureSession keeps its previous value and no preview
                            // starts.
                            LogHelper.e(TAG, "ConfigureFailed. session: mCaptureSession");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启预览
     */
    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        // stopTakePicture is cleared even when the guard below returns early.
        stopTakePicture = false;
        if (mCaptureSession == null || mImageCaptureBuilder == null) {
            Log.w(TAG, "startPreview: mCaptureSession or mImageCaptureBuilder is null");
            return;
        }
        // Repeats the mPreviewRequest snapshot through mAfCaptureCallback, replacing any repeating
        // request, a running burst included.
        try {
            // 使用相同的AR模式进行重复界面预览().Previewing endlessly
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mAfCaptureCallback,
                    mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopPreview() {
        LogHelper.d(TAG, "stopPreview");
        if (mCaptureSession == null || mImageCaptureBuilder == null) {
            Log.w(TAG, "stopPreview: mCaptureSession or mImageCaptureBuilder is null");
            return;
        }

        try {
            // Halts the repeating request; single captures already sent still complete.
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void takePicture() {

        // Starts only the focus-lock step; the picture itself is taken later by
        // mAfCaptureCallback.
        lockFocus();
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    private void lockFocus() {
        // Needs a configured session and builder: there is no null check and only
        // CameraAccessException is caught. START stays in the shared builder until
        // captureStillPicture resets it to IDLE.
        try {
            // This is how to tell the camera to lock focus.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Tell #mCaptureCallback to wait for the lock.
            mState = STATE_WAITING_LOCK;
            LogHelper.d(TAG, "锁定状态：" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_LOCK) + "\t" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));
            // Sent once rather than repeated; its result and the repeating preview's results then
            // drive WAITING_LOCK in process.
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private void unlockFocus() {
        // Called when a tap arrives during a burst. Setting STATE_PREVIEW first makes process
        // ignore the results of the requests sent below.
        if (mImageCaptureBuilder == null || mCaptureSession == null) {
            return;
        }
        Log.d(TAG, "unlockFocus----1");
        try {
            // Reset the auto-focus trigger
            mState = STATE_PREVIEW;
            // 终止捕获
            mCaptureSession.abortCaptures();

            // The burst is aborted and its repeating request stopped before the AF cancel is sent.
            mCaptureSession.stopRepeating();
            Log.d(TAG, "unlockFocus----2");
            // 取消聚焦
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

            // The cancel goes out with AUTO AF mode in two identical single requests, each through
            // mAfCaptureCallback.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);

            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);


            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            Log.d(TAG, "unlockFocus----4");
            // 重置
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // 设置自动曝光
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // The preview defaults from onConfigured are restored and both triggers set to IDLE,
            // so the repeating request below does not resend CANCEL on every frame.
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);


            // Repeats the rebuilt builder rather than mPreviewRequest, with whatever crop region
            // it holds; the tap's own request follows 150 ms later.
            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback,
                    mBackgroundHandler);
            Log.d(TAG, "unlockFocus----5");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled by the still-capture callback and drained by the JPEG images, each taking its own
     * result with a 20 ms poll (see resultOf).
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();

    /**
     * Capture a still picture. This method is called when we get a response in
     * {@link #mAfCaptureCallback} from {@link #lockFocus()}.
     */
    public void captureStillPicture() {
        // With taking pictures stopped, no burst starts and the current repeating request is left
        // as it is.
        if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        try {
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));
            // The burst keeps the torch flash, takes its JPEG rotation from the latest device
            // angle and asks for quality 100.
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mImageCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            mImageCaptureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            // The focus lock's and the precapture's START go no further than their own requests:
            // the repeating still request would send them again on every frame.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            // Re-applying the builder's crop region keeps the current zoom in the burst.
            Rect cropRegion = mImageCaptureBuilder.get(CaptureRequest.SCALER_CROP_REGION);

            // 保持当前的缩放区域
            if (cropRegion != null) {
                mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
            // The flag is raised on the background thread after tasks already posted there; with
            // no handler it stays false and the JPEG listener saves nothing.
            if (null != mBackgroundHandler) {
                mBackgroundHandler.post(() -> saveImageFlag.set(true));
            }
            // Each completed burst frame's result is queued for the JPEG listener to pair with its
            // image. The queue is unbounded, so put does not block.
            CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    try {
                        captureResultBlockingQueue.put(result);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Replaces the preview's repeating request with a continuous burst that streams to all
            // three surfaces until stopTakePicture, unlockFocus or startPreview replaces it.
            // Results now reach this callback rather than mAfCaptureCallback, so the state machine
            // sees none of them.
            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), CaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the JPEG orientation from the specified device orientation.
     *
     * @param rotation The device orientation in degrees, or -1 if unknown.
     * @return The JPEG orientation (one of 0, 90, 180 and 270)
     */
    private int getJpegOrientation(int rotation) {
        int result;
        // An unknown orientation gives 0, that is no rotation.
        if (rotation == -1) {
            return 0;
        }
        // Sensor orientation is 90 for most devices, or 270 for some devices.
        // We have to take that into account and rotate JPEG properly.
        Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // SENSOR_ORIENTATION: Clockwise angle through which the output image needs to be rotated to be upright on the device screen in its native orientation.
        // 需要按顺时针方向旋转，以使图像在设备屏幕的原生方向上直立
        // 按照设备屏幕的方向旋转，和设备固有的方向不同
        rotation = (rotation + 45) / 90 * 90;
        // Same rounding and sign rule as setPictureRotate: a back sensor at 90 with an angle of
        // 280 rounds to 270 and gives (90 + 270 + 360) % 360 = 0.
        Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean facingFront = facing == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            rotation = -rotation;
        }
        result = (sensorOrientation + rotation + 360) % 360;
        LogHelper.d(TAG, "jpegOrientation: " + result);
        return result;
    }

    @Override
    public boolean isFrontCamera() {
        // Decided by the id alone; LENS_FACING is not consulted.
        return mCameraId == 1;
    }

    @Override
    public com.tormerel.dental.camera.model.Size getPreviewSize() {
        // The size chosen in openCamera; it stays set after releaseCamera.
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
        // XOR flips 0 and 1. The full release and reopen restart the background thread and rebuild
        // the readers and sizes; mPreviewSurface survives and is reused when the new device opens.
        mCameraId ^= 1;
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        releaseCamera();
        openCamera();
    }

    /**
     * 选取最合适大小的预览
     *
     * @param choices     支持的尺寸
     * @param width       目标宽度
     * @param height      目标高度
     * @param aspectRatio 用于计算宽高比的尺寸
     * @return 合适的尺寸
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // 是否应该交换宽高
        // 获取屏幕的方向
        int totalRotation = getRotation();
        boolean swapRotation = totalRotation == 90 || totalRotation == 270;
        int rotatedWidth = width;
        int rotatedHeight = height;
        if (swapRotation) {
            rotatedWidth = height;
            rotatedHeight = width;
        }
        // 找到合适的尺寸
        return getSuitableSize(choices, rotatedWidth, rotatedHeight, aspectRatio);
    }

    /**
     * Maps the display rotation through a fixed table (0→90, 90→0, 180→270, 270→180), adds the
     * sensor orientation and 270, and stores the result in mDisplayRotate as well as returning it.
     * E.g. ROTATION_0 with a sensor at 90 gives (90 + 90 + 270) % 360 = 90; ROTATION_90 with the
     * same sensor gives 0.
     */
    private int getRotation() {
        // 获取屏幕方向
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
        Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return mDisplayRotate = (rotation + sensorOrientation + 270) % 360;
    }

    /**
     * 找到最小的差值
     *
     * @param sizes
     * @param width  目标尺寸的宽度
     * @param height 目标尺寸的高度
     * @return 合适的尺寸
     */
    private Size getSuitableSize(Size[] sizes, int width, int height, Size aspectRatio) {
        int minDelta = Integer.MAX_VALUE; // 最小的差值，初始值应该设置大点保证之后的计算中会被重置
        int index = 0; // 最小的差值对应的索引坐标
        float aspect = 1.0f * aspectRatio.getHeight() / aspectRatio.getWidth();

        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + aspect);
        for (int i = 0; i < sizes.length; i++) {
            Size size = sizes[i];

            if (size.getWidth()*aspect==size.getHeight()){
                // 先判断比例是否相等
                // 宽高相等直接返回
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
        return sizes[index];
    }

    /**
     * 处理缩放逻辑
     *
     * @param zoomIn true-放大，false-缩小
     */
    @Override
    public void handleZoom(boolean zoomIn) {
        // Does nothing until the device, the characteristics and the builder exist.
        if (mCameraDevice == null || mCameraCharacteristics == null || mImageCaptureBuilder == null) {
            return;
        }

        // 最大的缩放值
        float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);

        // 缩小时缩放倍数为0
        int ZOOM_MIN = 0;
        // 放大时缩放倍数为100
        int ZOOM_MAX = 100;
        // Each call moves one step within 0 to 100; at a limit the step is skipped but the crop is
        // still reapplied.
        if (zoomIn && mZoom < ZOOM_MAX) {
            // zoomIn is true -> 放大
            mZoom++;
        } else if (!zoomIn && mZoom > ZOOM_MIN) {
            // zoomIn is false -> 缩小
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);

        // 获得图片尺寸
        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // 调整裁剪区域
        int cropW = (int) ((rect.width() - (rect.width() / maxZoom)) / (ZOOM_MAX * 2)) * mZoom;
        // Each step trims (size − size / maxZoom) / 200 from each side, truncated to an int before
        // multiplying. E.g. width 4000 with maxZoom 4: (4000 − 1000) / 200 = 15, so step 100 trims
        // 1500 per side and leaves 1000, which is 4000 / 4. With maxZoom 1 nothing is trimmed.
        int cropH = (int) ((rect.height() - (rect.height() / maxZoom)) / (ZOOM_MAX * 2)) * mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
        // The crop rectangle stays centred, in active-array coordinates.
        Rect cropRect = new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW, rect.bottom - cropH);
        mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);

        // Rebuilding the snapshot carries the crop into the preview and into getRect; startPreview
        // then replaces the repeating request, a running burst included, and clears
        // stopTakePicture.
        mPreviewRequest = mImageCaptureBuilder.build();

        // 开启预览
        startPreview();
    }


    /**
     * 点击聚焦
     *
     * @param x           x坐标
     * @param y           y坐标
     * @param areaWidth   区域宽度
     * @param areaHeight  区域高度
     * @param width       当前preview的宽度
     * @param height      当前preview的高度
     * @param description 描述
     */
    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int width, int height, String description) {

        // Taps within 2000 ms of the last accepted one are dropped. The timestamp is taken before
        // the null and stop checks, so a tap that returns there still starts a new window.
        if (focusTimestamp != 0 && (System.currentTimeMillis() - focusTimestamp) < 2000) {
            LogHelper.i(TAG, "聚焦太频繁");
            return;
        }
        focusTimestamp = System.currentTimeMillis();
        if (mCameraDevice == null || mImageCaptureBuilder == null || mCaptureSession == null) {
            return;
        }
        if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        // 改变自动聚焦为手动触发
        if (saveImageFlag.compareAndSet(true, false)) {
            LogHelper.i(TAG, "点击聚焦,取消聚焦---1");
            unlockFocus();
            LogHelper.i(TAG, "点击聚焦,取消聚焦成功---2");
            saveImageFlag.set(false);
        }
        // Runs 150 ms later on the background handler, after unlockFocus has queued its requests;
        // the lambda keeps the tap coordinates and view size.
        mBackgroundHandler.postDelayed(()->{
            // ROI
            Rect focusArea = getRect(x, y, width, height);
            LogHelper.d(TAG, "view size [" + width + "*" + height + "]," +
                    "preview size [" + previewSize.width + "*" + previewSize.height + "]," +
                    "计算后聚焦区域位置=" + focusArea.flattenToString());
            // 自动聚焦
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusArea, MeteringRectangle.METERING_WEIGHT_MAX
            )});

            // AF and AE meter the same rectangle at full weight.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusArea, MeteringRectangle.METERING_WEIGHT_MAX
            )});
            // One request carries AUTO AF, the AF START trigger and the AE precapture START; its
            // completion is handled in the FOCUS_TAG branch of mAfCaptureCallback, which resets
            // both triggers.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            mImageCaptureBuilder.setTag(FOCUS_TAG);
            try {
                LogHelper.i(TAG, "点击聚焦3.1");
                mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback,
                        mBackgroundHandler);
                LogHelper.i(TAG, "点击聚焦3.2");
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        },150);
    }

    /**
     * @param x          点击事件发生的中心位置
     * @param y          点击事件发生的中心位置
     * @param scaleView  当前预览的宽
     * @param scaleViewH 当前预览的高
     * @return 聚焦区域
     */
    Rect getRect(double x, double y, int scaleView, int scaleViewH) {

        // 获取预览的实际大小，并且根据方向旋转宽高

        int previewWidth = mPreviewSize.getWidth();
        int previewHeight = mPreviewSize.getHeight();
        // Swaps to display orientation, which getRotation reads into mDisplayRotate at the tap.
        getRotation();
        // Works in display orientation: at 90 or 270 the preview's width and height swap, so
        // 1440×1080 becomes 1080×1440.
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            previewWidth = mPreviewSize.getHeight();
            previewHeight = mPreviewSize.getWidth();
        }
        // 按比例计算当前View上的坐标在preview实际大小图像上的位置
        double scale, offsetX = 0.0, offsetY = 0.0, realX, realY, swap;
        // Maps the view onto the preview as a centre crop. When the preview is relatively taller
        // than the view, it is scaled to the view width and trimmed top and bottom; otherwise it
        // is scaled to the height and trimmed at the sides. E.g. a 1080×1440 preview in a
        // 1080×1200 view: scale 1, offsetY (1440 − 1200) / 2 = 120, so a tap at y 600 lands at
        // 720.
        boolean needFullScale = previewHeight * scaleView > previewWidth * scaleViewH;
        if (needFullScale) {
            scale = 1.0 * scaleView / previewWidth;
            offsetY = (previewHeight - scaleViewH / scale) / 2.0;
        } else {
            scale = 1.0 * scaleViewH / previewHeight;
            offsetX = (previewWidth - scaleView / scale) / 2.0;
        }
        realX = x / scale + offsetX;
        realY = y / scale + offsetY;
        // Turns display coordinates back into sensor-oriented preview coordinates: at 90, (x, y)
        // becomes (y, height − x); at 270 it becomes (width − y, x); 0 and 180 are left as they
        // are.
        if (90 == mDisplayRotate) {
            swap = realX;
            realX = realY;
            realY = mPreviewSize.getHeight() - swap;
        } else if (270 == mDisplayRotate) {
            swap = realX;
            realX = mPreviewSize.getWidth() - realY;
            realY = swap;
        }

        // 获取当前的成像区域
        Rect sensorArraySize = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        if (sensorArraySize == null) {
            LogHelper.e(TAG, "can't get crop region");
            sensorArraySize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }

        // 按比例计算在成像区域上的坐标，也就是聚焦部分的中心
        int fullWidth = sensorArraySize.width();
        int fullHeight = sensorArraySize.height();
        double scaledX, scaledY;
        // Fits the preview into the crop region keeping its aspect, centring it along the spare
        // axis. E.g. a 1440×1080 preview on a 4000×3000 region has equal aspects, scale 4000 /
        // 1440 ≈ 2.78 and zero offsets, so the centre (720, 540) maps to (2000, 1500).
        needFullScale = mPreviewSize.getHeight() * fullWidth > mPreviewSize.getWidth() * fullHeight;
        if (needFullScale) {
            scale = 1.0 * fullHeight / mPreviewSize.getHeight();
            offsetX = (fullWidth - mPreviewSize.getWidth() * scale) / 2.0;
            offsetY = 0.0;
        } else {
            scale = 1.0 * fullWidth / mPreviewSize.getWidth();
            offsetX = 0.0;
            offsetY = (fullHeight - mPreviewSize.getHeight() * scale) / 2.0;
        }
        scaledX = realX * scale + offsetX;
        scaledY = realY * scale + offsetY;
        // The crop region's origin is added because metering rectangles use active-array
        // coordinates.
        scaledX += sensorArraySize.left;
        scaledY += sensorArraySize.top;

        // 聚焦区域大小为成像区域宽高的aera倍
        double area = 0.15;
        // The focus box spans 15% of the crop region on each axis. For example, 4000 wide gives
        // 2000 ± 300. Each edge is clamped to the region.
        Rect rect = new Rect();
        rect.left = clamp((int) (scaledX - area / 2.0 * sensorArraySize.width()), sensorArraySize.left, sensorArraySize.right);
        rect.right = clamp((int) (scaledX + area / 2.0 * sensorArraySize.width()), sensorArraySize.left, sensorArraySize.right);
        rect.top = clamp((int) (scaledY - area / 2.0 * sensorArraySize.height()), sensorArraySize.top, sensorArraySize.bottom);
        rect.bottom = clamp((int) (scaledY + area / 2.0 * sensorArraySize.height()), sensorArraySize.top, sensorArraySize.bottom);

        return rect;
    }

    /**
     * 输入值限制在上下限内
     *
     * @param x   输入
     * @param min 下限
     * @param max 上限
     * @return x限制在上下限内
     */
    private int clamp(int x, int min, int max) {
        // Expects min ≤ max. E.g. clamp(−20, 0, 4000) gives 0 and clamp(4100, 0, 4000) gives 4000.
        if (x < min) {
            return min;
        }
        if (x > max) {
            return max;
        }
        return x;
    }

    @Override
    public byte[] getPreviewImage(int surfaceViewWidth, int surfaceViewHeight) {
        // Both sizes are ignored; returns the latest encoded preview frame, or null before the
        // first conversion.
        return previewImageData;
    }

    @Override
    public String getCamera() {
        if (mCameraDevice == null) {
            // Empty string while no device is open.
            return "";
        }
        return mCameraDevice.toString();
    }

    @Override
    public byte[] cropRoi(int surfaceViewWidth, int surfaceViewHeight) {

        // Empty result until a preview frame has been encoded.
        if (previewImageData == null || previewImageData.length <= 0) {
            return new byte[0];
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel, half of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(previewImageData, 0, previewImageData.length, options);
        // The frame is rotated by the latest picture rotation and then stretched to the view size
        // without keeping its aspect.
        bitmap = Bitmap.createScaledBitmap(ImageUtil.rotateBitmap(bitmap, getLatestRotation(), 1.0f), surfaceViewWidth, surfaceViewHeight, false);


        // crop_offset_x, crop_offset_y and crop_model come from the activity's preferences, with
        // 0, 0 and 1 as defaults.
        int moveOffsetX = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
        int moveOffsetY = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
        int model = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);
        DisplayMetrics dm = UiUtil.getRealSize(mActivity);


        // The crop is a quarter of the view width and 110 pixels high; e.g. a 1080-wide view gives
        // 270.
        int width = (int) (surfaceViewWidth * 0.25);
        int height = 110;
        int left = (surfaceViewWidth - width) / 2 + moveOffsetX;
        int top;
        RectF rectScreen = new RectF(0, 0, dm.widthPixels, dm.heightPixels);
        RectF rectSurfaceView = new RectF(0, 0, surfaceViewWidth, surfaceViewHeight);
        Matrix matrix = new Matrix();
        // crop_model picks how the screen rectangle is fitted into the view: 0 aligns it at the
        // start, 1 centres it, and any other value aligns it at the end.
        if (model == 0) {
            // 左对齐
            top = (dm.heightPixels - height) / 2;
            matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.START);

        } else if (model == 1) {
            // 居中对齐
            top = (surfaceViewHeight - height) / 2;
            matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.CENTER);
        } else {
            // 右对齐
            top = (dm.heightPixels - height) / 2 + moveOffsetY - 50;
            matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.END);
        }

        LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
        // The crop is centred where the screen centre lands. E.g. a 1080×2400 screen into a
        // 1080×1440 view scales by 0.6 to 648×1440; centred, the offset is 216, so (540, 1200)
        // maps to (540, 720) and a 270×110 crop gets left 405, top 665. START maps the centre to
        // (324, 720) and END to (756, 720).
        float[] src = new float[]{rectScreen.centerX(), rectScreen.centerY()};
        float[] dst = new float[src.length];
        matrix.mapPoints(dst, src);
        left = (int) dst[0] - width / 2;
        top = (int) dst[1] - height / 2;
        LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
        Bitmap result = ImageUtil.cropBitmap(bitmap, left, top, width, height);
        byte[] r = ImageUtil.bitmapTojpegbytearray(result);
        // Both bitmaps are recycled only after the JPEG bytes are produced.
        bitmap.recycle();
        result.recycle();
        return r;
    }

    @Override
    public int getSupportHardwareLevel() {
        // Returns 0 before openCamera or when the key is missing, the same value as the LIMITED
        // level constant.
        if (mCameraCharacteristics == null) {
            return 0;
        }
        Integer param = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return param == null ? 0 : param;
    }

    @Override
    public void startPreview(SurfaceHolder holder) {
        if (holder == null) {
            return;
        }

        // The holder's surface replaces the previous one before the session is rebuilt.
        mPreviewSurface = holder.getSurface();
        this.stopTakePicture = false;
        // The old session's repeating request and in-flight captures are stopped first; failures
        // are only logged.
        if(mCaptureSession!=null){
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();

            } catch (CameraAccessException e) {
                LogHelper.d(TAG, "stop repeating failed.", e);
            }
        }
        // Blocks the calling thread for 100 ms before the new session is built; onConfigured then
        // starts the preview. Needs an open device.
        SystemClock.sleep(100);
        initPreviewRequest();
    }

    @Override
    public void startPreview(SurfaceTexture holder) {
        if (holder == null) {
            return;
        }
        this.stopTakePicture = false;
        // The buffer size comes from previewSize, set in openCamera.
        holder.setDefaultBufferSize(this.previewSize.width, this.previewSize.height);
        this.mPreviewSurface = new Surface(holder);
        initPreviewRequest();
        // Runs against whatever session exists now; with none the guard returns, and the new
        // session's onConfigured starts the preview.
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
        // The three callbacks are not used: the burst starts at once without the focus lock, and
        // saved JPEG bytes go to mImageSaverHandler.
        LogHelper.d(TAG, "聚焦后拍照");
        captureStillPicture();
    }

    /**
     * 预览帧每隔PROCESS_INTERVAL帧处理一次，减轻性能消耗
     */
    protected static final int PROCESS_INTERVAL = 10;

    @Override
    public void stopTakePicture() {

        LogHelper.d(TAG, "停止拍照");
        // Setting STATE_PREVIEW keeps process from starting another capture.
        mState = STATE_PREVIEW;
        // The preview's JPEGs are no longer saved, nor paired with the results left by the burst.
        saveImageFlag.set(false);
        captureResultBlockingQueue.clear();
        try {
            // 终止捕获
            if (mCaptureSession != null)
                mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // startPreview repeats the preview snapshot through mAfCaptureCallback and also sets the
        // stopTakePicture field back to false.
        startPreview();
        LogHelper.d(TAG, "停止拍照成功");
    }

    /**
     * The JPEG listener keeps only frames whose number is a multiple of this value, e.g. 0, 3 and
     * 6.
     */
    int JPEG_PROCESS_INTERVAL = 3;

    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        // Holds the last JPEG bytes sent to the saver handler; each image gets a new array.
        byte[] data;
        // FPS log state: every 30 JPEG images the rate since initialTime is logged, e.g. 30 images
        // in 2×10⁹ ns give 15 fps, and then both values reset.
        private int frames = 0;
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images; try-with-resources closes the image on
            // every return, freeing a slot among the reader's five.
            try (
                    Image image = reader.acquireLatestImage()) {
                // While taking pictures is stopped, the image is closed without taking a result
                // from the queue.
                if (stopTakePicture) {
                    LogHelper.i(TAG, "已经调用停止拍照直接返回");
                    return;
                }
                // Takes the image's own result, with those of the images dropped before it. This
                // happens before the null-image check, so a result is consumed even when no image
                // could be acquired.
                CaptureResult poll = resultOf(image, captureResultBlockingQueue);

                if (image == null) {
                    return;
                }
                if (image.getFormat() == ImageFormat.JPEG) {
                    if (++this.frames % 30 == 0) {
                        long dTime = SystemClock.elapsedRealtimeNanos();
                        long fps = Math.round(1e9 * this.frames / (dTime - this.initialTime));
                        LogHelper.d(TAG, "frame# : " + this.frames + ", approximately " + fps + " fps");
                        this.frames = 0;
                        this.initialTime = SystemClock.elapsedRealtimeNanos();
                    }

                } else {
                    return;
                }
                // A JPEG image with no matching result cannot be checked against the interval and
                // is dropped.
                if (poll == null) {
                    return;
                }

                // Sensor size and focal length are written to shared fields for each paired JPEG
                // image, even ones not saved; when no focal length is reported, the first
                // available one is used.
                cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                focalLength = poll.get(CaptureResult.LENS_FOCAL_LENGTH);
                if (focalLength == null) {
                    //noinspection ConstantConditions
                    focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                }

                // Frame-number gate: e.g. frame 9 passes and frame 10 returns.
                if (image.getFormat() != ImageFormat.JPEG ||poll.getFrameNumber()% JPEG_PROCESS_INTERVAL != 0) {
                    return;
                }
                // Outside a burst, or after a tap has cleared the flag, the image is dropped.
                if(!saveImageFlag.get()){
                    return;
                }
                long startTime = System.currentTimeMillis();
                // 获取JPEG数据
                data = ImageUtil.imageToByteArray(image);
                // An empty conversion is skipped.
                if (data == null || data.length == 0) {
                    return;
                }

                // The handler holds the bytes until they are saved.
                Message msg = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                mImageSaverHandler.sendMessage(msg);
            } catch (InterruptedException e) {
                LogHelper.d(TAG, "get CaptureResult failed.");
            }

        }
    };

    /**
     * Counts the tasks posted by the YUV listener; it is read and incremented on the background
     * thread, so posts 0, 10, 20 and so on are converted.
     */
    private long currentFrameIndex = 0;
    /**
     * Copies each YUV frame's planes under mPreviewImageDataLock, then posts the conversion to the
     * background handler, where every PROCESS_INTERVAL-th post builds NV21 and encodes it into
     * previewImageData.
     */
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {


        // Held while the planes are copied into y, u and v.
        private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();
        private byte[] y;
        private byte[] u;
        private byte[] v;

        @Override
        public void onImageAvailable(ImageReader reader) {

            // 获取序列中的下一帧图像
            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    Image.Plane[] p = image.getPlanes();
                    mPreviewImageDataLock.lock();
                    // TODO 这里有潜在问题，图片数据大小不相等，配置的摄像头宽高不同会导致数组越界，忽略
                    if (this.y == null) {
                        // The plane arrays are sized once, from the first frame's remaining bytes.
                        this.y = new byte[p[0].getBuffer().limit() - p[0].getBuffer().position()];
                        this.u = new byte[p[1].getBuffer().limit() - p[1].getBuffer().position()];
                        this.v = new byte[p[2].getBuffer().limit() - p[2].getBuffer().position()];
                    }
                    // A frame whose Y plane size differs from the arrays is skipped without
                    // copying.
                    if (image.getPlanes()[0].getBuffer().remaining() == this.y.length) {
                        p[0].getBuffer().get(this.y);
                        p[1].getBuffer().get(this.u);
                        p[2].getBuffer().get(this.v);

                        // The row stride, which can exceed the width, is used as the NV21 width.
                        int rowStride = p[0].getRowStride();
                        mBackgroundHandler.post(() -> {

                            // 隔帧转换YUV
                            if (currentFrameIndex++ % PROCESS_INTERVAL == 0) {
                                if (nv21 == null) {
                                    nv21 = new byte[previewSize.height * rowStride * 3 / 2];
                                }
                                // The Y to U size ratio, in integer division, picks the converter:
                                // 1,555,200 Y bytes over 777,599 U bytes give 2, and over 388,800
                                // give 4. Any other ratio leaves nv21 with its old contents before
                                // encoding.
                                if (y.length/ u.length == 2) {
                                    ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, rowStride, previewSize.height);
                                } else if (y.length/ u.length == 4) {
                                    ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, rowStride, previewSize.height);
                                }

                                // YUV->JPEG
                                YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, rowStride, previewSize.height, null);
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, outputStream);
                                // A new array replaces the reference each time.
                                previewImageData = outputStream.toByteArray();
                            }
                        });

                    }
                    // Released after the copy, or after a skipped frame.
                    mPreviewImageDataLock.unlock();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
