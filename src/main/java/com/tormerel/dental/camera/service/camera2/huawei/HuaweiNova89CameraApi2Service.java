/*
 * Runs one Camera2 camera for a torch-lit preview, tap-to-focus, digital zoom and a repeating
 * still-JPEG burst. It also turns the YUV preview stream into JPEG snapshots that can be cropped.
 * openCamera picks 3:4 sizes, creates a JPEG reader and a YUV reader, and opens the device;
 * onOpened calls initPreviewRequest, which builds a session over the preview surface and both
 * readers, then starts the repeating preview through mAfCaptureCallback. takePicture locks focus,
 * mAfCaptureCallback steps mState through the lock and optional AE precapture states to
 * captureStillPicture, and the burst's results go into a queue that the JPEG listener drains.
 * mPreviewRequestBuilder is shared and changed by the focus, zoom and capture paths, so the
 * preview surface must be set before the device opens.
 */
package com.tormerel.dental.camera.service.camera2.huawei;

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

public class HuaweiNova89CameraApi2Service extends CameraService {

    private static final String TAG = HuaweiNova89CameraApi2Service.class.getSimpleName();
    private static final String FOCUS_TAG = "FOCUS_TAG";

    /**
     * Values for mState. process handles only the three waiting states, so results that arrive in
     * STATE_PREVIEW or STATE_PICTURE_TAKEN change nothing.
     */
    protected static final int STATE_PREVIEW = 0;
    protected static final int STATE_WAITING_LOCK = 1;
    protected static final int STATE_WAITING_PRE_CAPTURE = 2;
    protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3;
    protected static final int STATE_PICTURE_TAKEN = 4;

    /**
     * The YUV listener encodes only one posted frame in this many into previewImageData: with
     * currentFrameIndex at 0, 10, 20 and so on.
     */
    protected static final int PROCESS_INTERVAL = 10;

    /**
     * Written both by caller-facing methods (lockFocus, stopTakePicture) and by mAfCaptureCallback
     * on mBackgroundHandler, and read by process on each capture result.
     */
    protected int mState = STATE_PREVIEW;

    private Activity mActivity;
    /**
     * Toggled between 0 and 1 by switchCamera, and isFrontCamera treats 1 as front; the id is
     * passed to CameraManager as a string.
     */
    private int mCameraId = 0;

    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCharacteristics mCameraCharacteristics;

    private Surface mPreviewSurface;
    private ImageReader mImageReader;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest mPreviewRequest;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private Size mPreviewSize;

    private OrientationEventListener mOrientationEventListener;
    /**
     * Set as a side effect of getRotation, and read by getRect to decide whether preview width and
     * height are swapped against the view.
     */
    private int mDisplayRotate = 0;
    /**
     * Raw degrees from the orientation listener, which can be ORIENTATION_UNKNOWN;
     * getJpegOrientation turns it into JPEG_ORIENTATION for each still request.
     */
    private int mDeviceOrientation = 0;

    /**
     * Latest JPEG encoded from the YUV preview stream, replaced as a whole array on every
     * converted frame. It stays null until the first conversion, and getPreviewImage and cropRoi
     * read it.
     */
    private byte[] previewImageData;

    private ImageReader mPreviewImageReader;                        // 预览

    /**
     * Zoom step kept within 0..100 by handleZoom; 0 means the full active array.
     */
    private int mZoom = 0;

    /**
     * onOpened builds the session right away, so mPreviewSurface and both readers must already
     * exist; on a disconnect or an error the session, device, readers, listener and background
     * thread are all released.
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
     * Only looks up the CameraManager and creates the orientation listener; openCamera enables the
     * listener and releaseCamera disables it.
     */
    public HuaweiNova89CameraApi2Service(Activity activity) {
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
     * Rounds the device angle to the nearest 90, negates it for a front lens, and adds the sensor
     * orientation. Example: sensor 90, back lens, orientation 100 gives (145)/90*90 = 90, then
     * (90+90+360)%360 = 180. It needs mCameraCharacteristics, which is loaded in openCamera.
     */
    @Override
    public void setPictureRotate(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        orientation = (orientation + 45) / 90 * 90;
        Integer dir = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean facingFront = false;
        if (dir != null) {
            facingFront = dir == CameraCharacteristics.LENS_FACING_FRONT;
        }
        if (facingFront) {
            orientation = -orientation;
        }
        mLatestRotation = (sensorOrientation + orientation + 360) % 360;
    }

    /**
     * Starts the background thread first, because the YUV reader listener and openCamera both post
     * to mBackgroundHandler. If a CameraAccessException is thrown, it is only printed, and the
     * thread and orientation listener stay running.
     */
    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        startBackgroundThread();
        mOrientationEventListener.enable();

        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            StreamConfigurationMap configurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size pictureSize = CameraHelper.getCamera2PictureSize(
                    Arrays.asList(configurationMap.getOutputSizes(ImageFormat.JPEG)),
                    new Point(3, 4)
            );

            // Keeps a copy of the picture size in the superclass model type; pictureSize and
            // previewSize without the m prefix are these model objects.
            this.pictureSize = new com.tormerel.dental.camera.model.Size(pictureSize.getWidth(), pictureSize.getHeight());

            DisplayMetrics realSize = UiUtil.getRealSize(mActivity);
            mPreviewSize = CameraHelper.getCamera2PreviewSize(
                    configurationMap.getOutputSizes(SurfaceTexture.class),
                    realSize.widthPixels,
                    new Point(3, 4)
            );

            this.previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            LogHelper.d(TAG, "picture size: " + pictureSize.getWidth() + "*" + pictureSize.getHeight());

            // The JPEG reader holds up to 5 images. It must exist before
            // setImageAvailableListener, which returns early when the reader is null.
            mImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 5);
            // 拍照事件
            setImageAvailableListener(jpegImageAvailableListener);

            // 预览事件
            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            // This uses previewSize.width and height, the model copy set just above, so the
            // assignment to previewSize has to come first.
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);

            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);

            // Opening is asynchronous: setup continues in mStateCallback.onOpened on
            // mBackgroundHandler.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the session before the device, then both readers, then stops the orientation listener
     * and background thread. Each object is null-checked and cleared, so a second call skips what
     * was already released.
     */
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
        mOrientationEventListener.disable();
        stopBackgroundThread();
    }

    @Override
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        if (mImageReader == null) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }

        // With a null handler, ImageReader delivers the callbacks on the Looper of the thread that
        // registers the listener, not on mBackgroundHandler.
        mImageReader.setOnImageAvailableListener(listener, null);
    }

    @Override
    public void setSurface(Surface surface) {
        // Only stores the surface. It becomes a target on the next initPreviewRequest.
        this.mPreviewSurface = surface;
    }

    public void setPreviewSurface(SurfaceTexture surfaceTexture) {
        // mPreviewSize is set in openCamera, so this must run after it.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surfaceTexture);
    }

    /**
     * Each call makes a new builder, so zoom crop and focus regions set on the old builder are
     * dropped. The JPEG reader is part of the session but not a target of the preview request, so
     * a still capture can target it without reconfiguring.
     */
    private void initPreviewRequest() {
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);

            // yuv 预览
            mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());

            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mCaptureSession = session;
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

                            // The builder is turned into mPreviewRequest here; startPreview
                            // resubmits only this built request, not the builder's current state.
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
     * A repeating request replaces whatever repeating request is active, including a still burst
     * from captureStillPicture. Builder changes reach the camera only after they are built into
     * mPreviewRequest, as handleZoom and lockFocus do.
     */
    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        if (null == mCaptureSession || null == mPreviewRequestBuilder) {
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
        // Returns without effect until the session is configured.
        if (null == mCaptureSession || null == mPreviewRequestBuilder) {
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
     * Starts the lock sequence; the three-argument overload goes straight to captureStillPicture
     * instead.
     */
    public void takePicture() {
        lockFocus();
    }

    private void lockFocus() {
        try {
            // The trigger goes with the lock capture only: the builder and the stored preview
            // request go back to IDLE after it.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // mState is set before the capture is sent, so the first result of that capture is
            // handled as waiting for the lock. The repeating preview also reports to
            // mAfCaptureCallback, so ordinary preview frames drive process from now on too.
            mState = STATE_WAITING_LOCK;
            mPreviewRequest = mPreviewRequestBuilder.build();
            LogHelper.d(TAG, "锁定状态："+mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_LOCK)+"\t"+mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));

            // Tell mAfCaptureCallback to wait for the lock.
            mCaptureSession.capture(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler);
            // The preview that stopTakePicture or handleZoom restarts would otherwise send START
            // again on every frame.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequest = mPreviewRequestBuilder.build();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the repeating preview, the lock and precapture captures, and the focus captures.
     * Partial and total results both go into process, except completions tagged FOCUS_TAG, which
     * restart the preview.
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {

        /**
         * 执行预拍照操作
         */
        protected void triggerAECaptureSequence() {
            LogHelper.d(TAG, "triggerAECaptureSequence,执行预拍照操作");
            try {
                // This is how to tell the camera to trigger.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                // Tell mAfCaptureCallback to wait for the precapture sequence to be set.
                mState = STATE_WAITING_PRE_CAPTURE;
                // This Integer tag stays on the builder for later builds. onCaptureCompleted
                // compares tags by reference against FOCUS_TAG, so it is never taken for a focus
                // capture. If the capture throws, mState is left at STATE_WAITING_PRE_CAPTURE.
                mPreviewRequestBuilder.setTag(STATE_WAITING_PRE_CAPTURE);
                mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                // As in lockFocus, the START goes with this capture only.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } catch (Exception e) {
                LogHelper.d(TAG, "执行预拍照操作失败");
            }
        }

        // A step that starts a capture first sets STATE_PICTURE_TAKEN, so further partial or total
        // results for the same sequence cannot start a second burst.
        private void process(CaptureResult result) {
            switch (mState) {
                // A null AF state captures at once. The locked, passive or inactive AF states go
                // on to the AE check. Any other AF state, such as an active scan, waits for the
                // next result.
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "STATE_WAITING_LOCK afState = " + afState + ",aeState = " + aeState);
                    if (afState == null) {
                        mState = STATE_PICTURE_TAKEN;
                        LogHelper.d(TAG, "STATE_WAITING_LOCK afState is null ,then to take picture");
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState  ||
                               CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState  ||
                               CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState ||
                               CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState  ||
                               afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A null or converged AE state captures now; any other AE state runs the
                        // precapture sequence first.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            mState = STATE_PICTURE_TAKEN;
                            LogHelper.d(TAG, "STATE_WAITING_LOCK afState="+afState+",aeState="+aeState+",执行拍照");
                            captureStillPicture();
                        } else {
                            // 执行预拍照操作，用于测光锁定
                            LogHelper.d(TAG, "STATE_WAITING_LOCK afState="+afState+",aeState="+aeState+",triggerAECaptureSequence,执行预拍照系列操作");
                            triggerAECaptureSequence();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRE_CAPTURE:{
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    LogHelper.d(TAG, "等待预处理状态 afState= " + afState + ",aeState="+aeState);
                    // Moves on once AE reports PRECAPTURE, CONVERGED or FLASH_REQUIRED, or reports
                    // no AE state; other states, such as searching, keep waiting.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = STATE_WAITING_NON_PRE_CAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRE_CAPTURE: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "1. STATE_WAITING_NON_PRE_CAPTURE afState="+afState+",aeState="+aeState);
                    // Captures as soon as AE has left PRECAPTURE, or when the device reports no AE
                    // state.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        LogHelper.d(TAG, "2. STATE_WAITING_NON_PRE_CAPTURE afState="+afState+",aeState="+aeState+",执行拍照");
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // A partial result may lack CONTROL_AF_STATE, and in STATE_WAITING_LOCK such a result
            // is treated as a null AF state, which captures immediately.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Reference comparison matches the FOCUS_TAG constant object that focusOnPoint set on
            // the builder and that was carried into this request.
            if (request.getTag() == FOCUS_TAG) {
                //Cancel AF focus
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                mPreviewRequestBuilder.setTag("");

                LogHelper.d(TAG, "FOCUS_TAG,AF model is "+mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE)+",AE model is "+mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));

                try {
                    if (stopTakePicture){
                        LogHelper.i(TAG,"FOCUS_TAG,已经调用停止拍照,不拍照保持预览");
                        mState = STATE_PREVIEW;
                    }else {
                        // After a tap-focus, unless stopping has been requested, the restarted
                        // preview is put into the lock state, so its next results lead through
                        // process to captureStillPicture.
                        mState = STATE_WAITING_LOCK;
                    }
                    // mPreviewRequest is not rebuilt here, so the new regions and AUTO mode reach
                    // only this repeating request and later builds of the builder, not
                    // startPreview.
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
     * Queue filled by the still-capture callback and drained by the JPEG images, each taking its
     * own result and those of the images dropped before it (see resultOf).
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();

    /**
     * Builds a still request that also targets the preview surface and the YUV reader, so preview
     * and snapshots go on during the burst. It copies AF, AE, antibanding and the zoom crop from
     * the preview builder. The request is submitted as a repeating request in place of the
     * preview, so JPEGs keep arriving until stopRepeating or another repeating request replaces
     * it.
     */
    public void captureStillPicture() {
        if (stopTakePicture){
            LogHelper.i(TAG,"captureStillPicture,已经调用停止拍照直接返回");
            return;
        }
        try {
            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());

            captureBuilder.addTarget(mPreviewSurface);
            // use imageReader to proccess yuv image
            captureBuilder.addTarget(mPreviewImageReader.getSurface());

            // Use the same AE and AF modes as the preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));

            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));

            // 开闪光灯
            captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);

            // Orientation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            // Maximum JPEG quality.
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);

            Rect cropRegion = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (cropRegion != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }

            String brandModel = OsUtil.getDeviceBrand()+" "+OsUtil.getSystemModel();

            // The flag is set before the repeating still request starts. focusOnPoint and
            // stopTakePicture clear it, and then the JPEG listener drops every frame until the
            // next captureStillPicture.
            saveImageFlag.set(true);
            mCaptureSession.setRepeatingRequest(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    try {
                        // The queue is an unbounded LinkedBlockingQueue, so put does not block for
                        // space; results pile up until the JPEG listener or stopTakePicture
                        // removes them.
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
     * Uses the same rounding as setPictureRotate, but returns 0 for an unknown angle. Example:
     * back lens, sensor 90, device 260 gives (305)/90*90 = 270, then (90+270+360)%360 = 0.
     */
    private int getJpegOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        orientation = (orientation + 45) / 90 * 90;
        boolean facingFront = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            orientation = -orientation;
        }
        return (sensorOrientation + orientation + 360) % 360;
    }

    /**
     * Gate for saving JPEGs. It is atomic because the caller thread, mBackgroundHandler and the
     * JPEG listener's thread all set or read it.
     */
    private AtomicBoolean saveImageFlag = new AtomicBoolean(false);

    /**
     * Only JPEGs whose capture frame number is a multiple of this are sent for saving. Example:
     * frame 9 is saved, frames 10 and 11 are skipped.
     */
    int JPEG_PROCESS_INTERVAL = 3;

    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        // The fps counter starts when this listener object is created, so the first reading also
        // counts the time before the burst began.
        private int frames = 0;
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        // Reassigned for each saved image; the message keeps the array it was given when sent.
        byte[] data;

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Returns without acquiring the image, so it stays in the reader; the next
            // acquireLatestImage call takes the newest image and closes the older ones.
            if (!saveImageFlag.get()) {
                LogHelper.i(TAG,"jpegImageAvailableListener,已经调用新的聚焦停止拍照");
                return;
            }

            if (stopTakePicture){
                LogHelper.i(TAG,"jpegImageAvailableListener,已经调用停止拍照直接返回");
                return;
            }

            // Analyze the current CaptureResult
            try (Image image = reader.acquireLatestImage();) {
                // Each call takes the image's own result, waiting up to 20 ms, even when the image
                // is discarded below.
                CaptureResult captureResult = resultOf(image, captureResultBlockingQueue);

                // The null and format checks come after resultOf, so a dropped image still takes
                // its result off the queue.
                if (image == null || image.getFormat() != ImageFormat.JPEG) {
                    return;
                }

                frames++;
                // Logs a rate every 30 JPEGs. Example: 30 frames over 2.5e9 ns gives 30e9 / 2.5e9
                // = 12 fps. The counters are then reset.
                if (frames % 30 == 0) {
                    long currentTime = SystemClock.elapsedRealtimeNanos();
                    // Round to the nearest whole number
                    long fps = Math.round((frames * 1000000000.0) / (currentTime - initialTime));
                    LogHelper.d(TAG, "frame# : " + frames + ", approximately " + fps + " fps");
                    // 重置计数器和起始时间
                    frames = 0;
                    initialTime = SystemClock.elapsedRealtimeNanos();
                }

                // An image with no matching result within the wait is not saved.
                if (captureResult == null) {
                    return;
                }

                cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                // Falls back to the first focal length the lens lists when the result has none.
                focalLength = captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
                if (focalLength == null) {
                    focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                }

                // jpeg需要转码处理以及必须丢帧处理
                if (image.getFormat() != ImageFormat.JPEG) {
                    return;
                }

                long frameNumber = captureResult.getFrameNumber();
                if (frameNumber % JPEG_PROCESS_INTERVAL != 0) {
                    return;
                }
                // Checked again because focusOnPoint or stopTakePicture can clear the flag while
                // resultOf is waiting.
                if (!saveImageFlag.get()) {
                    return;
                }

                long start = System.currentTimeMillis();


                data = ImageUtil.imageToByteArray(image);
                // A failed or empty conversion is skipped without a message.
                if (data == null || data.length == 0) {
                    return;
                }

                // Message code 50 holds the bytes until they are saved.
                Message message = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                mImageSaverHandler.sendMessage(message);

            } catch (InterruptedException e) {
                // Thrown by the wait in resultOf; the image is closed by try-with-resources and
                // not saved.
                LogHelper.d(TAG, "get CaptureResult failed.");
            }
        }

    };

    // 优化性能，不能每次 new byte[] 和 bitmap
    protected byte[] nv21;
    /**
     * Incremented only inside runnables on mBackgroundHandler, once per copied YUV frame.
     */
    private long currentFrameIndex = 0;
    /**
     * Copies the three planes into reused arrays on the reader's handler, then posts the
     * conversion to mBackgroundHandler. The arrays are sized from the first frame, and a later
     * frame whose Y plane has a different size is skipped.
     */
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        private byte[] y;
        private byte[] u;
        private byte[] v;
        private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();

        @Override
        public void onImageAvailable(ImageReader reader) {
            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    Image.Plane[] planes = image.getPlanes();

                    mPreviewImageDataLock.lock();
                    if (y == null) {
                        // Each array is sized from the bytes left in its plane buffer between
                        // position and limit.
                        y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
                        u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
                        v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
                    }

                    if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
                        planes[0].getBuffer().get(y);
                        planes[1].getBuffer().get(u);
                        planes[2].getBuffer().get(v);

                        int pixelStride = 0;

                        // 优化性能，不能每次 new byte[] 和 bitmap
                        pixelStride = planes[0].getRowStride();

                        int finalPixelStride = pixelStride;
                        mBackgroundHandler.post(() -> {
                            if (currentFrameIndex++ % PROCESS_INTERVAL == 0) {
                                // Allocated once. Example: row stride 1440 and height 1080 give
                                // 1440*1080*3/2 = 2,332,800 bytes.
                                if (nv21 == null) nv21 = new byte[previewSize.height * finalPixelStride * 3 / 2];

                                // The whole-number ratio of Y length to U length chooses the
                                // converter. Any other ratio skips conversion and compresses
                                // whatever nv21 already holds.
                                if (y.length / u.length == 2) {
                                    // YUV_422_888
                                    ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, finalPixelStride, previewSize.height);
                                } else if (y.length / u.length == 4) {
                                    // YUV_420_888
                                    ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, finalPixelStride, previewSize.height);
                                }

                                YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, finalPixelStride, previewSize.height, null);
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                // The compress rectangle is previewSize.width wide, so any
                                // row-stride padding columns are left out of the JPEG.
                                yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, out);
                                previewImageData = out.toByteArray();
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

    @Override
    public boolean isFrontCamera() {
        // Decided by id alone, not by LENS_FACING.
        return mCameraId == 1;
    }


    @Override
    public com.tormerel.dental.camera.model.Size getPreviewSize() {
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
    public void setCameraParameters() {

    }

    /**
     * Fully releases and reopens. The background thread is stopped and restarted, and the new
     * session reuses mPreviewSurface from before.
     */
    @Override
    public void switchCamera() {
        mCameraId = mCameraId == 0 ? 1 : 0;
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        releaseCamera();
        openCamera();
    }

    /**
     * Swaps the view dimensions when getRotation reports 90 or 270, then picks the closest size
     * with the picture's aspect ratio.
     */
    private Size chooseOptimalSize(Size[] sizes, int viewWidth, int viewHeight, Size pictureSize) {
        int rotation = getRotation();
        boolean swappedDimensions = rotation == 90 || rotation == 270;

        int width = swappedDimensions ? viewHeight : viewWidth;
        int height = swappedDimensions ? viewWidth : viewHeight;

        Size suitableSize = getSuitableSize(sizes, width, height, pictureSize);
        return suitableSize;
    }

    /**
     * Maps the display rotation to a base angle, then adds the sensor orientation plus 270.
     * Example: ROTATION_0 gives 90; with sensor 90 that is (90+90+270)%360 = 90, and with sensor
     * 270 it is 270. The result is also stored in mDisplayRotate.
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
            default:
                break;
        }

        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        this.mDisplayRotate = (rotation + sensorOrientation + 270) % 360;
        return (rotation + sensorOrientation + 270) % 360;
    }

    /**
     * Only sizes where width times the height/width ratio equals the height exactly are
     * candidates. An exact width match returns at once; otherwise the closest width wins, and with
     * no candidate choices[0] is returned. Example: picture 4000x3000 gives ratio 0.75, so
     * 1440x1080 qualifies.
     */
    private Size getSuitableSize(Size[] choices, int viewWidth, int viewHeight, Size pictureSize) {
        int minIndex = 0;
        int delta = Integer.MAX_VALUE;

        float aspectRatio = 1.0f * pictureSize.getHeight() / pictureSize.getWidth();

        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + aspectRatio);
        for (int i = 0; i < choices.length; i++) {
            Size curSize = choices[i];
            if (curSize.getWidth() * aspectRatio == curSize.getHeight()) {
                int curDelta = Math.abs(viewWidth - curSize.getWidth());
                if (curDelta == 0) {
                    return curSize;
                }

                if (delta > curDelta) {
                    delta = curDelta;
                    minIndex = i;
                }
            }
        }
        return choices[minIndex];
    }

    @Override
    public void handleZoom(boolean isZoomIn) {
        // Does nothing until the device is open and a session builder exists.
        if (mCameraDevice == null || mCameraCharacteristics == null || mPreviewRequestBuilder == null) {
            return;
        }

        float maxZoom = (mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);

        // 0 ~ 100
        if (isZoomIn && mZoom < 100) {
            mZoom++;
        } else if (!isZoomIn && mZoom > 0) {
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);

        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // The per-side crop grows linearly to half of (size - size/maxZoom) at step 100, leaving
        // size/maxZoom. Example: width 4000 and maxZoom 4 give 15 per step, so at step 100 each
        // side loses 1500 and 1000 remains. The per-step amount is truncated to an int before the
        // multiply.
        int cropW = (int) (((rect.width() - rect.width() / maxZoom)) / 200) * mZoom;
        int cropH = (int) (((rect.height() - rect.height() / maxZoom)) / 200) * mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);

        Rect zoomRect = new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW, rect.bottom - cropH);
        // Stored on the builder and built into mPreviewRequest, so getRect and the next still
        // burst, which copies the crop region, use this zoom.
        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        mPreviewRequest = mPreviewRequestBuilder.build();
        startPreview();
    }

    /**
     * Time of the last accepted focus call; calls less than 2000 ms later are rejected and do not
     * move it.
     */
    long focusTimestamp = 0L;
    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int width, int height, String description) {
        // Example: accepted at t, rejected at t+1500, accepted at t+2100.
        if (focusTimestamp == 0 || System.currentTimeMillis()- focusTimestamp >= 2000){
            focusTimestamp = System.currentTimeMillis();
        }else {
            LogHelper.i(TAG,"聚焦太频繁");
            return;
        }

        // This check runs after the timestamp update, so a call that returns here still starts a
        // new 2 s window.
        if (mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null) {
            return;
        }

        if (stopTakePicture){
            LogHelper.i(TAG,"focusOnPoint,已经调用停止拍照直接返回");
            return;
        }

        // focus
        mBackgroundHandler.post(() -> saveImageFlag.set(false));
        try {
            // Stop continuous preview.
            mCaptureSession.stopRepeating();

            // A single AUTO-mode capture with AF CANCEL resets any scan in progress; its result
            // goes to mAfCaptureCallback like any other.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            // Submit a single request.
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);

           // Goes back to continuous AF and restarts the repeating preview with idle triggers
           // before the focus region is applied.
           mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

            // Begin a preview.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException exception) {
            exception.printStackTrace();
        }

        // Maps the tap from view pixels into the crop region's sensor coordinates.
        Rect previewRect = getRect(x, y, width, height);
        LogHelper.d(TAG, "view size [" + width + "*" + height + "]," +
                "preview size [" + previewSize.width + "*" + previewSize.height + "]," +
                "计算后聚焦区域位置=" + previewRect.flattenToString());

        Float maxDigitalZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // AF and AE both meter the same box at maximum weight.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(previewRect, MeteringRectangle.METERING_WEIGHT_MAX)});
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(previewRect, MeteringRectangle.METERING_WEIGHT_MAX)});

        // The tagged capture switches to AUTO and starts both AF and AE precapture. Its completion
        // is handled by the FOCUS_TAG branch of onCaptureCompleted, which restarts the preview and
        // arms the lock sequence.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        mPreviewRequestBuilder.setTag(FOCUS_TAG);
        try {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callbacks are not used. This skips focus locking and starts the burst directly.
     */
    @Override
    public void takePicture(PictureCallback callback, PictureCallback o, ErrorCallback callback1) {
        LogHelper.d(TAG,"聚焦后拍照");
        captureStillPicture();
    }



    @Override
    public void stopTakePicture() {
        LogHelper.d(TAG,"停止拍照");
        // mState is reset first so results arriving while stopping are ignored, and the burst's
        // JPEGs and results left over are no longer saved.
        mState = STATE_PREVIEW;
        saveImageFlag.set(false);
        // Clearing the queue stops leftover results from pairing with the JPEGs of a later burst.
        captureResultBlockingQueue.clear();
        if (mCaptureSession!=null){
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException exception) {
                exception.printStackTrace();
            }
        }
        // Resubmits the last built mPreviewRequest in place of the still burst.
        startPreview();
        LogHelper.d(TAG,"停止拍照成功");
    }

    /**
     * Undoes the view's scaling and crop, rotates into sensor-oriented preview coordinates, then
     * scales into the crop region. The later steps trace a centre tap; the result is a box of 20%
     * of the crop size around the point.
     */
    Rect getRect(double posX, double posY, int w, int h) {
        // getRotation reads the display's rotation at the tap into mDisplayRotate.
        getRotation();
        int previewWidth = mPreviewSize.getWidth();
        int previewHeight = mPreviewSize.getHeight();
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            previewWidth = mPreviewSize.getHeight();
            previewHeight = mPreviewSize.getWidth();
        }
        double imgScale = 0;
        double dx = 0;
        double dy = 0;
        // The scale fits the view to the preview, and the offset adds back the part of the preview
        // cut off along the other axis. Example: view 1080x1440, preview 1440x1080 at rotate 90
        // becomes 1080x1440, so the scale is 1 and both offsets are 0; a tap at (540,720) stays
        // (540,720).
        if (previewHeight * w > previewWidth * h) {
            imgScale = w * 1.0 / previewWidth;
            dy = (previewHeight - h / imgScale) / 2;
        } else {
            imgScale = h * 1.0 / previewHeight;
            dx = (previewWidth - w / imgScale) / 2;
        }
        double tx = posX / imgScale + dx;
        double ty = posY / imgScale + dy;
        double tmp;
        // Rotates into sensor-oriented preview coordinates. Continuing the example at 90: tx = 720
        // and ty = 1080 - 540 = 540.
        if (90 == mDisplayRotate) {
            tmp = tx;
            tx = ty;
            ty = mPreviewSize.getHeight() - tmp;
        } else if (270 == mDisplayRotate) {
            tmp = tx;
            tx = mPreviewSize.getWidth() - ty;
            ty = tmp;
        }
        // Read from the last built request, so the current zoom crop is used; when the request has
        // no crop region, the full active array is used.
        Rect cropRects = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        if (null == cropRects) {
            LogHelper.e(TAG, "can't get crop region");
            cropRects = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        int cropWidth = cropRects.width();
        int cropHeight = cropRects.height();
        // Fits the preview into the crop region and centres it on the longer axis. Continuing the
        // example with a 4000x3000 crop at (0,0): 1080*4000 equals 1440*3000, so the else branch
        // gives a scale of 4000/1440 and dy = 0.
        if (mPreviewSize.getHeight() * cropWidth > mPreviewSize.getWidth() * cropHeight) {
            imgScale = cropHeight * 1.0 / mPreviewSize.getHeight();
            dy = 0;
            dx = (cropWidth - mPreviewSize.getWidth() * imgScale) / 2;
        } else {
            imgScale = cropWidth * 1.0 / mPreviewSize.getWidth();
            dx = 0;
            dy = (cropHeight - mPreviewSize.getHeight() * imgScale) / 2;
        }
        // Continuing the example: (720,540) scales to (2000,1500), the crop centre, so the box is
        // (1600,1200)-(2400,1800).
        tx = tx * imgScale + dx + cropRects.left;
        ty = ty * imgScale + dy + cropRects.top;

        // The focus box is 20% of the crop width and height around the point, each edge clamped to
        // the crop region. Example: a 4000x3000 crop gives an 800x600 box.
        double tapAreaRatio = 0.2;
        Rect rect = new Rect();
        rect.left = clamp((int) (tx - tapAreaRatio / 2 * cropRects.width()), cropRects.left, cropRects.right);
        rect.right = clamp((int) (tx + tapAreaRatio / 2 * cropRects.width()), cropRects.left, cropRects.right);
        rect.top = clamp((int) (ty - tapAreaRatio / 2 * cropRects.height()), cropRects.top, cropRects.bottom);
        rect.bottom = clamp((int) (ty + tapAreaRatio / 2 * cropRects.height()), cropRects.top, cropRects.bottom);
        return rect;
    }

    /**
     * Keeps each edge of the box inside the crop region; a point near an edge gives a smaller box.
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
     * The view size is not used. Returns the latest encoded preview frame, or null before the
     * first one.
     */
    @Override
    public byte[] getPreviewImage(int surfaceViewWidth, int surfaceViewHeight) {
        return previewImageData;
    }

    @Override
    public String getCamera() {
        // Empty string while no device is open.
        return mCameraDevice == null ? "" : mCameraDevice.toString();
    }

    /**
     * Decodes the latest preview JPEG, rotates it by getLatestRotation, scales it to the view
     * size, and cuts a box a quarter of the view wide and 110 px high around the screen centre
     * mapped into the view. Returns the crop as JPEG bytes, or an empty array when there is no
     * preview frame yet.
     */
    @Override
    public byte[] cropRoi(int surfaceViewWidth, int surfaceViewHeight) {
        if (previewImageData != null && previewImageData.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(previewImageData, 0, previewImageData.length, options);

            // 原始数据可能默认的旋转属性与屏幕的方向相反
            Bitmap rotatedBitmap = ImageUtil.rotateBitmap(bitmap, getLatestRotation(), 1F);

            // bitmap 缩放到surfaceViewWidth、surfaceViewHeight
            bitmap = Bitmap.createScaledBitmap(rotatedBitmap, surfaceViewWidth, surfaceViewHeight, false);

            int viewWidth = surfaceViewWidth;
            int viewHeight = surfaceViewHeight;

            // crop bitmap
            int cropModel = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);
            int cropOffsetX = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
            int cropOffsetY = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);

            // 屏幕真实尺寸，包括getWindow导致的屏幕刘海部分
            // 裁剪框的屏幕位置
            DisplayMetrics realSize = UiUtil.getRealSize(mActivity);

            Matrix matrix = new Matrix();

            RectF dst = new RectF(0f, 0f, realSize.widthPixels, realSize.heightPixels);

            // 图片和预览方向
            RectF src = new RectF(0f, 0f, viewWidth, viewHeight);

            // CENTER、END、START
            int top = 0;
            int heightCrop = 110;
            int widthCrop = (int) (surfaceViewWidth * 0.25);

            int left = (surfaceViewWidth - widthCrop) / 2 + cropOffsetX;
            if (cropModel == 0) {
                top = (realSize.heightPixels - heightCrop) / 2;
                // setRectToRect maps the screen rectangle (dst) into the view rectangle (src) with
                // the chosen alignment.
                matrix.setRectToRect(dst, src, Matrix.ScaleToFit.START);
            } else if (cropModel == 1) {
                top = (viewHeight - heightCrop) / 2;
                matrix.setRectToRect(dst, src, Matrix.ScaleToFit.CENTER);
            } else {
                top = (realSize.heightPixels - heightCrop) / 2 + cropOffsetY - 50; // offset-50刚好对齐的框的位置
                matrix.setRectToRect(dst, src, Matrix.ScaleToFit.END);
            }

            LogHelper.d(TAG, "crop left=" + left + ",top=" + top);

            float[] points = new float[]{
                    dst.centerX(), dst.centerY()
            };

            float[] map = new float[points.length];
            // Maps the screen centre into view coordinates. Example with CENTER: screen 1080x2400
            // and view 1080x1440 give scale min(1, 0.6) = 0.6 and an x offset of (1080-648)/2 =
            // 216, so (540,1200) maps to (540,720).
            matrix.mapPoints(map, points);

            // The box is centred on the mapped point, replacing the left and top set above.
            // Example: width 270 and 110 around (540,720) give left 405 and top 665.
            left = (int) map[0] - widthCrop / 2;
            top = (int) map[1] - heightCrop / 2;

            LogHelper.d(TAG, "crop left=" + left + ",top=" + top);

            Bitmap cropBitmap = ImageUtil.cropBitmap(bitmap, left, top, widthCrop, heightCrop);

            byte[] bytes= ImageUtil.bitmapTojpegbytearray(cropBitmap);

            bitmap.recycle();
            cropBitmap.recycle();

            return bytes;
        }
        return new byte[0];
    }

    @Override
    public int getSupportHardwareLevel() {
        // Returns 0 before openCamera has loaded the characteristics.
        if (mCameraCharacteristics == null){
            return 0;
        }
        Integer level = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level != null ? level : 0;
    }

    /**
     * Stops and aborts the current captures, sleeps 100 ms on the calling thread, then builds a
     * new session; the preview starts in onConfigured. The device must already be open.
     */
    @Override
    public void startPreview(SurfaceHolder holder) {
        if (holder == null) return;
        mPreviewSurface = holder.getSurface();
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            } catch (CameraAccessException exception) {
                LogHelper.d(TAG, "stop repeating failed.", exception);
            }
        }
        SystemClock.sleep(100);
        initPreviewRequest();
    }

    @Override
    public void startPreview(SurfaceTexture surface) {
        if (surface == null) return;
        // The buffer is sized to the chosen preview size before the surface is wrapped.
        surface.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(surface);
        initPreviewRequest();
        // The new session's onConfigured starts the preview. This call acts on whatever session
        // mCaptureSession holds at this moment, and returns early when there is none.
        startPreview();
    }

    /**
     * The torch is set directly in the preview and still requests, not through this method.
     */
    @Override
    public void toggleFlashlight(boolean flag) {

    }


}
