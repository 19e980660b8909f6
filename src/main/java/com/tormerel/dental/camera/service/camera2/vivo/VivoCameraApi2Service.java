/*
 * Runs one Camera2 device for preview, tap focus, zoom and a repeating still capture. openCamera
 * sizes a JPEG reader and a YUV reader and opens the camera. onOpened then builds a session over
 * the preview surface and both readers, and starts a repeating preview whose results drive the
 * mState machine in mAfCaptureCallback through focus lock and optional AE precapture to
 * captureStillPicture. Each still result is queued so the JPEG listener can pair it with its image
 * before handing the bytes to the saver handler. The YUV listener turns every tenth copied preview
 * frame into a JPEG for getPreviewImage and cropRoi.
 */
package com.tormerel.dental.camera.service.camera2.vivo;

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
 * Capture and YUV callbacks run on the superclass mBackgroundHandler, while the public methods run
 * on the caller's thread. mState, mPreviewRequestBuilder and mPreviewRequest are read and written
 * from both without a lock.
 */
public class VivoCameraApi2Service extends CameraService {
    private final static String TAG = VivoCameraApi2Service.class.getSimpleName();
    private static final String FOCUS_TAG = "FOCUS_TAG";
    /**
     * The posted YUV conversion runs only when currentFrameIndex % 10 == 0, so frames 0, 10, 20
     * and so on are turned into JPEG.
     */
    protected static final int PROCESS_INTERVAL = 10;
    /**
     * 当前相机状态
     */
    protected int mState = STATE_PREVIEW;
    /**
     * 相机预览
     */
    protected static final int STATE_PREVIEW = 0;
    /**
     * 等待对焦中
     */
    protected static final int STATE_WAITING_LOCK = 1;
    /**
     * 等待预拍照中
     */
    protected static final int STATE_WAITING_PRE_CAPTURE = 2;
    /**
     * 等待非预拍照中
     */
    protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3;
    /**
     * 拍照完成
     */
    protected static final int STATE_PICTURE_TAKEN = 4;
    private Activity mActivity;
    private CameraManager mCameraManager;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * YUV_420_888 reader at preview size with two buffers. It is a target of every preview and
     * still request, so yuvImageAvailableListener keeps receiving frames during a capture burst.
     */
    private ImageReader mPreviewImageReader;
    /**
     * Must be set by setSurface, setPreviewSurface or a startPreview overload before onOpened runs
     * initPreviewRequest, which adds it to the session and the request.
     */
    private Surface mPreviewSurface;
    /**
     * The one builder that onConfigured, lockFocus, the AE trigger, focusOnPoint and handleZoom
     * all change. captureStillPicture copies its AF mode, AE mode, antibanding and crop region, so
     * changes here carry into stills.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * The request that startPreview repeats. Builder changes reach the repeating preview only
     * after it is rebuilt, as in onConfigured, lockFocus and handleZoom.
     */
    private CaptureRequest mPreviewRequest;
    /**
     * NV21 buffer sized once, on first use, as height * rowStride * 3 / 2. For example, 1080 rows
     * at stride 1440 give 2,332,800 bytes.
     */
    protected byte[] nv21;
    /**
     * Latest preview frame as JPEG bytes. It stays null until the first conversion, and each
     * conversion replaces it with a new array.
     */
    private byte[] previewImageData;
    /**
     * JPEG reader at the chosen picture size. It holds up to five images, and the listener's
     * acquireLatestImage discards older ones.
     */
    private ImageReader mImageReader;
    private Size mPreviewSize;
    /**
     * Only 0 or 1: switchCamera toggles it, and isFrontCamera treats 1 as the front lens.
     */
    private int mCameraId = 0;
    /**
     * Written only by getRotation and read by getRect to decide whether preview width and height
     * are swapped.
     */
    private int mDisplayRotate = 0;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Raw degrees from the orientation listener, or ORIENTATION_UNKNOWN (-1). captureStillPicture
     * reads it for JPEG_ORIENTATION.
     */
    private int mDeviceOrientation = 0;

    /**
     * Digital zoom step from 0 (no crop) to 100 (the sensor's maximum digital zoom), moved by one
     * per handleZoom call.
     */
    private int mZoom = 0;
    /**
     * Gates JPEG saving. captureStillPicture sets it; stopTakePicture clears it, and focusOnPoint
     * clears it from a posted task. It is read on the JPEG listener's thread, hence the atomic.
     */
    private AtomicBoolean saveImageFlag = new AtomicBoolean(false);


    /**
     * Only fetches the CameraManager and builds the orientation listener. Nothing is opened, and
     * the listener stays disabled until openCamera.
     */
    public VivoCameraApi2Service(Activity activity) {
        super(activity);
        mActivity = activity;

        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        // Stores the raw angle with no rounding; getJpegOrientation rounds it when a still is
        // built.
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                mDeviceOrientation = orientation;
            }
        };
    }

    /**
     * Turns a device angle into mLatestRotation and needs mCameraCharacteristics from openCamera.
     * An unknown angle leaves the previous value. Example, back lens with sensor 90: an input of
     * 100 rounds to (145)/90*90 = 90, giving (90+90+360)%360 = 180. An input of 350 rounds to 360,
     * giving 90.
     */
    @Override
    public void setPictureRotate(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Round device orientation to a multiple of 90
        orientation = (orientation + 45) / 90 * 90;
        Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean isFrontFace = (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT);
        if (isFrontFace) {
            orientation = -orientation;
        }
        // Adding 360 keeps the front-lens sum positive before the modulo. For sensor 270 and
        // device 90: (270-90+360)%360 = 180.
        mLatestRotation = (sensorOrientation + orientation + 360) % 360;
    }

    /**
     * Starts the background thread first, because both readers and openCamera deliver callbacks on
     * mBackgroundHandler. A CameraAccessException is only printed, which leaves the thread running
     * and the listener enabled.
     */
    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        startBackgroundThread();
        mOrientationEventListener.enable();
        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // 设置图片尺寸
            Size largest = CameraHelper.getCamera2PictureSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Point(3, 4));
            // Stored in the superclass's own Size type. The JPEG reader below uses the same width
            // and height.
            pictureSize = new com.tormerel.dental.camera.model.Size(largest.getWidth(), largest.getHeight());
            // 设置预览尺寸
            DisplayMetrics dm = UiUtil.getRealSize(mActivity);
            // Preview size comes from the SurfaceTexture output sizes, judged against the screen
            // width and a 3:4 point. It also sets the YUV reader size and the SurfaceTexture
            // buffer size.
            mPreviewSize = CameraHelper.getCamera2PreviewSize(map.getOutputSizes(SurfaceTexture.class), dm.widthPixels, new Point(3, 4));
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            LogHelper.d(TAG, "picture size: " + largest.getWidth() + "*" + largest.getHeight());
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 5/*maxImages*/);
            // Must follow the reader's creation, because setImageAvailableListener returns early
            // while mImageReader is null.
            setImageAvailableListener(jpegImageAvailableListener);
            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);
            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);
            // Opening is asynchronous; setup continues in mStateCallback.onOpened on the
            // background thread.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * onOpened keeps the device and starts the session. Disconnection and every error both tear
     * down the whole camera, including the background thread.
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
     * Closes the session before the device, and the readers after the device. Each field is
     * nulled, so a second call skips those closes, but it still disables the listener and calls
     * stopBackgroundThread again.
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

    /**
     * A null handler makes ImageReader deliver the callback on the calling thread's looper, so
     * JPEG images arrive on the thread that ran openCamera rather than mBackgroundHandler.
     */
    @Override
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        if (null == mImageReader) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }
        mImageReader.setOnImageAvailableListener(listener, null);
    }

    @Override
    public void setSurface(Surface surface) {
        mPreviewSurface = surface;
    }

    /**
     * Needs mPreviewSize, so call it after openCamera. Setting the buffer size makes the texture
     * match the preview stream's resolution.
     */
    public void setPreviewSurface(SurfaceTexture surfaceTexture) {
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surfaceTexture);
    }

    /**
     * All three surfaces must be listed when the session is created, because a request may only
     * target surfaces that belong to its session. That is why the JPEG reader is listed here
     * though only stills use it. A failed configuration is only logged, and no preview starts.
     */
    private void initPreviewRequest() {
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // 设置预览的显示界面
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());

            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    // Continuous-picture AF keeps the preview focused. focusOnPoint switches the
                    // builder to AUTO, and it stays AUTO until a new session is built.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    // Torch mode keeps the flash lit during preview, and captureStillPicture sets
                    // the same mode so the light stays on through stills.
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

    /**
     * Repeats mPreviewRequest, not the builder. Every frame's result goes to mAfCaptureCallback,
     * which is how takePicture and tap focus advance after their single captures. It returns
     * silently before onConfigured has run.
     */
    public void startPreview() {
        // 显示预览
        LogHelper.d(TAG, "startPreview");
        if (null == mCaptureSession || null == mPreviewRequestBuilder) {
            Log.w(TAG, "startPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            // 开始显示相机预览
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopPreview() {
        LogHelper.d(TAG, "stopPreview");
        // Stops only the repeating stream; single captures already sent still complete and reach
        // mAfCaptureCallback.
        if (null == mCaptureSession || null == mPreviewRequestBuilder) {
            Log.w(TAG, "stopPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            // 暂停预览
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the still sequence; the photo itself is taken later from mAfCaptureCallback once
     * focus and exposure settle.
     */
    public void takePicture() {
        lockFocus();
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    private void lockFocus() {
        // mState is set before the capture, so the first result that comes back is judged as
        // STATE_WAITING_LOCK.
        try {
            // 对焦
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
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
     * Every result goes through process() unless its request is tagged FOCUS_TAG. In STATE_PREVIEW
     * and STATE_PICTURE_TAKEN process does nothing, so plain preview frames pass through
     * untouched.
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        /**
         * 触发自动曝光的预拍照序列
         */
        protected void triggerAECaptureSequence() {
            // Also sets the builder tag to STATE_WAITING_PRE_CAPTURE, and later builds keep it
            // until focus handling resets the tag. Any exception is only logged, leaving mState in
            // STATE_WAITING_PRE_CAPTURE with no trigger sent.
            LogHelper.d(TAG, "triggerAECaptureSequence,执行预拍照操作");
            try {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);//测光
                mState = STATE_WAITING_PRE_CAPTURE;
                mPreviewRequestBuilder.setTag(STATE_WAITING_PRE_CAPTURE);
                mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                // As in lockFocus, the START goes with this capture only.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } catch (Exception e) {
                LogHelper.d(TAG, "执行预拍照操作失败");
            }
        }

        // Decides from each result's AF and AE states. In STATE_WAITING_LOCK, AF still scanning
        // (ACTIVE_SCAN or PASSIVE_SCAN) means waiting for the next result. A settled AF state with
        // converged or absent AE captures at once; otherwise the AE precapture runs first.
        private void process(CaptureResult result) {
            switch (mState) {
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "STATE_WAITING_LOCK afState = " + afState + ",aeState = " + aeState);
                    if (afState == null) {
                        // Moving to STATE_PICTURE_TAKEN before capturing stops later results in
                        // the same stream from starting a second capture.
                        mState = STATE_PICTURE_TAKEN;
                        LogHelper.d(TAG, "STATE_WAITING_LOCK afState is null ,then to take picture");
                        captureStillPicture();
                    } else if (CaptureRequest.CONTROL_AF_STATE_INACTIVE == afState//初始状态
                            || CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState//被动对焦成功
                            || CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED == afState//对焦成功并锁定
                            || CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState//对焦失败并锁定
                            || CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState//被动对焦失败
                    ) {
                        aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null || CaptureRequest.CONTROL_AE_STATE_CONVERGED == aeState) {
                            // CONTROL_AE_STATE 本次CaptureRequest的状态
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
                    // Seeing PRECAPTURE, FLASH_REQUIRED or CONVERGED shows the trigger took
                    // effect. SEARCHING, INACTIVE or LOCKED keep waiting.
                    if (aeState == null ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED ||//收敛
                            aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE ||//预拍照测光中
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {//需要闪光
                        mState = STATE_WAITING_NON_PRE_CAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "1. STATE_WAITING_NON_PRE_CAPTURE afState=" + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState);
                    // The precapture ends as soon as AE leaves PRECAPTURE, whether CONVERGED,
                    // FLASH_REQUIRED or another state, and the still is then taken.
                    if (aeState == null || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        LogHelper.d(TAG, "2. STATE_WAITING_NON_PRE_CAPTURE afState=" + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState + ",执行拍照");
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Compares references with the FOCUS_TAG constant, which matches because focusOnPoint
            // tags the builder with that same constant.
            if (request.getTag() == FOCUS_TAG) {
                //取消预拍照，重启预览
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                mPreviewRequestBuilder.setTag("");
                LogHelper.d(TAG, "FOCUS_TAG,AF model is " + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) + ",AE model is " + mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
                try {
                    // After a tap focus the state becomes STATE_WAITING_LOCK, unless capture was
                    // stopped. The restarted repeating results then feed process(), so a tap focus
                    // leads into a still capture.
                    if (stopTakePicture) {
                        LogHelper.i(TAG, "FOCUS_TAG,已经调用停止拍照,不拍照保持预览");
                        mState = STATE_PREVIEW;
                    } else {
                        //将拍照状态设置为等待聚焦
                        mState = STATE_WAITING_LOCK;
                    }
                    // Repeats a request built straight from the builder, with the tap's AF and AE
                    // regions and AUTO mode. mPreviewRequest is not rebuilt here, so a later
                    // startPreview returns to the older request.
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mAfCaptureCallback,
                            mBackgroundHandler);
                } catch (CameraAccessException exception) {
                    exception.printStackTrace();

                }

            } else {
                process(result);
            }
        }
    };

    /**
     * Returns without action when the superclass stopTakePicture flag is set. The still request
     * targets all three surfaces so the preview and YUV frames keep flowing. It is sent as a
     * repeating request, which replaces the preview stream with a steady run of stills until
     * stopTakePicture or focusOnPoint stops repeating.
     */
    public void captureStillPicture() {
        if (stopTakePicture) {
            LogHelper.i(TAG, "captureStillPicture,已经调用停止拍照直接返回");
            return;
        }
        try {
            // 创建一个抓取图片的CaptureRequest.Builder
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());
            captureBuilder.addTarget(mPreviewSurface);
            captureBuilder.addTarget(mPreviewImageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // 设置拍照方向
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            // 沿用预览的裁剪区域
            Rect cropRgn = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (cropRgn != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRgn);
            }


            String deviceNumber = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();
            if (deviceNumber.equalsIgnoreCase("vivo V2002A")) {


            }

            // Turns on JPEG handling in jpegImageAvailableListener; focusOnPoint and
            // stopTakePicture clear the flag again.
            saveImageFlag.set(true);
            // Every still's full result is queued without bound; the JPEG listener drains it while
            // pairing, and stopTakePicture empties it.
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
     * Get the jpeg orientation from the device orientation
     *
     * @param deviceOrientation The device orientation in degrees
     * @return jpeg orientation in degree
     */
    private int getJpegOrientation(int deviceOrientation) {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;
        // Reverse device orientation for front camera
        boolean isFrontFace = (mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT);
        if (isFrontFace) {
            deviceOrientation = -deviceOrientation;
        }

        // Calculate desired JPEG orientation relative to camera orientation to make the image upright relative to the device orientation
        return (sensorOrientation + deviceOrientation + 360) % 360;
    }


    @Override
    public boolean isFrontCamera() {
        // True only for id 1, which follows the "0"/"1" strings passed to CameraManager.
        return mCameraId == 1;
    }

    @Override
    public com.tormerel.dental.camera.model.Size getPreviewSize() {
        // previewSize is set by openCamera; before that this returns null, and the width and
        // height getters below would throw.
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
     * Holds still-capture results until the JPEG listener pairs each with its image.
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();
    /**
     * Handles still JPEGs: pairs each image with its capture result, stores sensor size and focal
     * length on the superclass fields, and sends every third frame's bytes to the saver handler.
     * The frames and initialTime fields only feed the rate log.
     */
    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        byte[] data;
        private int frames = 0;
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Both gates come before acquiring, so a stopped burst returns without touching the
            // reader.
            if (!saveImageFlag.get()) {
                LogHelper.i(TAG, "jpegImageAvailableListener,已经调用新的聚焦停止拍照");
                return;
            }
            if (stopTakePicture) {
                LogHelper.i(TAG, "jpegImageAvailableListener,已经调用停止拍照直接返回");
                return;
            }
            // acquireLatestImage skips to the newest image and closes the older ones.
            // try-with-resources closes the one it returns, and a null image is allowed there.
            try (Image image = reader.acquireLatestImage()) {
                // Waits at most 20 ms for the result that pairs with this image, dropping those of
                // the images dropped before it; if none arrives the image is skipped.
                CaptureResult captureResult = resultOf(image, captureResultBlockingQueue);
                if (image != null && image.getFormat() == ImageFormat.JPEG) {
                    frames++;
                    // Logs a rate every 30 images. For example, 30 images over 2,000,000,000 ns
                    // gives round(30e9/2e9) = 15 fps.
                    if (frames % 30 == 0) {
                        final long currentTime = SystemClock.elapsedRealtimeNanos();
                        final long ns = currentTime - initialTime;
                        final long fps = Math.round(frames * 1000000000.0 / ns);
                        LogHelper.d(TAG, "frame# : " + frames + ", approximately " + fps + " fps");
                        frames = 0;
                        initialTime = SystemClock.elapsedRealtimeNanos();
                    }

                    if (captureResult == null) {
                        return;
                    }
                    cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    // Falls back to the first advertised focal length when the result lacks one.
                    focalLength = captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
                    if (focalLength == null)
                        focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                    // Only results whose frame number is a multiple of 3 (0, 3, 6 …) are saved.
                    // The flag is checked again because focusOnPoint may have cleared it while the
                    // result was awaited.
                    if (image.getFormat() != ImageFormat.JPEG || captureResult.getFrameNumber() % JPEG_PROCESS_INTERVAL != 0
                            || !saveImageFlag.get()) {
                        return;
                    }

                    // The listener's data field is overwritten on each call; each message carries
                    // the array reference from that call.
                    data = ImageUtil.imageToByteArray(image);
                    if (data == null || data.length == 0) {
                        return;
                    }

                    // 交给保存线程处理
                    Message msg = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                    mImageSaverHandler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                LogHelper.d(TAG, "get CaptureResult failed.");
            }
        }
    };
    /**
     * Frame-number divisor for saving stills: 3 keeps one in three.
     */
    int JPEG_PROCESS_INTERVAL = 3;

    /**
     * Counts posted YUV conversion tasks; it is only incremented inside those tasks on
     * mBackgroundHandler.
     */
    private long currentFrameIndex = 0;

    /**
     * Copies the three YUV planes into arrays sized from the first frame, then posts a task that
     * converts them to NV21 and compresses that to JPEG on every PROCESS_INTERVAL-th task. The
     * lock covers only the copy, and the posted task reads y, u and v after it is released.
     */
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        private byte[] y;
        private byte[] u;
        private byte[] v;
        private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();

        @Override
        public void onImageAvailable(final ImageReader reader) {

            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() != ImageFormat.YUV_420_888) return;
                Image.Plane[] planes = image.getPlanes();
                mPreviewImageDataLock.lock();
                if (y == null) {
                    // limit minus position is each plane's byte count for the first frame. The
                    // arrays are never resized afterwards.
                    y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
                    u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
                    v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
                }
                // Frames whose Y plane size differs from the first frame are dropped rather than
                // copied.
                if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
                    planes[0].getBuffer().get(y);
                    planes[1].getBuffer().get(u);
                    planes[2].getBuffer().get(v);

                    int stride = planes[0].getRowStride();

                    // 每PROCESS_INTERVAL帧转换一次预览JPEG
                    mBackgroundHandler.post(() -> {
                        if (currentFrameIndex++ % PROCESS_INTERVAL == 0) {
                            if (nv21 == null) {
                                nv21 = new byte[previewSize.height * stride * 3 / 2];
                            }
                            // Integer division of plane sizes picks the helper. For example,
                            // 2,073,600 / 1,036,799 = 2 picks the 4:2:2 routine and a ratio of 4
                            // picks 4:2:0. Any other ratio leaves nv21 as last written.
                            if (y.length / u.length == 2) {
                                ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                            } else if (y.length / u.length == 4) {
                                ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                            }
                            // The row stride is the YuvImage width, so padding columns are
                            // included. The compress rect then keeps only the first
                            // previewSize.width columns.
                            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.height, null);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, stream);
                            previewImageData = stream.toByteArray();
                        }
                    });
                }
                mPreviewImageDataLock.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public byte[] getPreviewImage(int width, int height) {
        return previewImageData;
    }

    @Override
    public String getCamera() {
        // Returns an empty string whenever no device is open.
        return mCameraDevice == null ? "" : mCameraDevice.toString();
    }


    @Override
    public byte[] cropRoi(int w, int h) {
        if (previewImageData == null || previewImageData.length <= 0) return new byte[]{};

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(previewImageData, 0, previewImageData.length, opts);
        bitmap = Bitmap.createScaledBitmap(ImageUtil.rotateBitmap(bitmap, getLatestRotation(), 1), w, h, false);
        int x = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
        int y = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
        // crop_model defaults to 1, and it only picks the ScaleToFit mode: 0 is START, 1 is
        // CENTER, anything else is END.
        int cropModel = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);
        DisplayMetrics displayMetrics = UiUtil.getRealSize(mActivity);

        // 屏幕坐标映射到预览控件坐标
        Matrix matrix = new Matrix();
        RectF rectScreen = new RectF(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        RectF rectSurfaceView = new RectF(0, 0, w, h);
        int cropWidth = (int) (w * 0.25);
        int cropHeight = 110;

        int left = ((w - cropWidth) / 2) + x;
        int top;
        if (cropModel == 0) {
            top = ((displayMetrics.heightPixels - cropHeight) / 2);
            matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.START);

        } else if (cropModel == 1) {
            top = ((h - cropHeight) / 2);
            matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.CENTER);

        } else {
            top = ((displayMetrics.heightPixels - cropHeight) / 2) + y - 50;
            matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.END);

        }
        LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
        float[] screenPosition = new float[]{rectScreen.centerX(), rectScreen.centerY()};
        float[] surfacePosition = new float[screenPosition.length];
        matrix.mapPoints(surfacePosition, screenPosition);
        // The mapped screen centre replaces the first left and top. Example, screen 1080×2340 and
        // w,h 720×960: the scale is 0.4103 and the centre maps to (221.5, 480) for START, (360,
        // 480) for CENTER and (498.5, 480) for END. With cropWidth 180 and top 480-55 = 425, left
        // is 131, 270 or 408.
        left = (int) surfacePosition[0] - cropWidth / 2;
        top = (int) surfacePosition[1] - cropHeight / 2;

        LogHelper.d(TAG, "crop left=" + left + ",top=" + top);

        Bitmap cropBitmap = ImageUtil.cropBitmap(bitmap, left, top, cropWidth, cropHeight);

        byte[] imageData = ImageUtil.bitmapTojpegbytearray(cropBitmap);
        // Recycled only after the JPEG bytes are encoded; the returned array does not depend on
        // either bitmap.
        bitmap.recycle();
        cropBitmap.recycle();
        return imageData;
    }


    @Override
    public void setCameraParameters() {

    }

    @Override
    public int getSupportHardwareLevel() {
        // Falls back to LIMITED before openCamera, or when the key is absent.
        if (mCameraCharacteristics == null) {
            return CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
        }
        Integer supportHardwareLevel = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return supportHardwareLevel == null ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED : supportHardwareLevel;
    }

    @Override
    public void startPreview(SurfaceHolder holder) {
        if (holder == null) {
            return;
        }
        mPreviewSurface = holder.getSurface();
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
    public void startPreview(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) return;
        // Needs previewSize from openCamera. The direct startPreview below acts on whatever
        // session exists at that moment and returns if there is none; the new session starts its
        // own preview from onConfigured.
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(surfaceTexture);
        initPreviewRequest();
        startPreview();
    }

    @Override
    public void toggleFlashlight(boolean enabled) {

    }

    @Override
    public void takePicture(PictureCallback raw, PictureCallback jpeg, ErrorCallback error) {
        LogHelper.d(TAG, "聚焦后拍照");
        captureStillPicture();
    }


    @Override
    public void switchCamera() {
        // XOR toggles between 0 and 1. The camera is fully released and reopened, so
        // characteristics, sizes and readers are rebuilt for the other lens.
        mCameraId = (mCameraId ^= 1);
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        releaseCamera();
        openCamera();
    }

    /**
     * Swaps the requested width and height when the display-derived rotation is 90 or 270, then
     * picks the same way getSuitableSize does.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        int rotation = getRotation();
        boolean swappedDimensions = false;
        switch (rotation) {
            case 90:
            case 270:
                swappedDimensions = true;
                break;
        }
        int rotatedPreviewWidth = width;
        int rotatedPreviewHeight = height;
        if (swappedDimensions) {
            rotatedPreviewWidth = height;
            rotatedPreviewHeight = width;
        }
        return getSuitableSize(choices, rotatedPreviewWidth, rotatedPreviewHeight, aspectRatio);
    }

    private int getRotation() {
        //获得手机的方向
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        //根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                rotation = 90;
                break;
            // ROTATION_90 maps to 0. With a 90° sensor the sum below is (0 + 90 + 270) % 360 = 0,
            // so getRect keeps the preview width and height unswapped.
            case Surface.ROTATION_90:
                rotation = 0;
                break;
            case Surface.ROTATION_270:
                rotation = 180;
                break;
            case Surface.ROTATION_180:
                rotation = 270;
                break;
        }
        // Worked example: ROTATION_0 maps to 90, and with sensor 90 this gives (90 + 90 + 270) %
        // 360 = 90. mDisplayRotate is only updated here, which getRect calls before it reads it.
        rotation = (rotation + mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + 270) % 360;
        mDisplayRotate = rotation;
        return rotation;
    }

    /**
     * choices must be non-empty. expect is height/width of aspectRatio: Size(4,3) gives 0.75, so
     * 1440×1080 matches because 1440*0.75 == 1080 exactly. It returns the first match whose width
     * equals the request, else the match with the smallest width difference. With no match it
     * returns choices[0].
     */
    private Size getSuitableSize(Size[] choices, int width, int height, Size aspectRatio) {
        int minDiff = Integer.MAX_VALUE;
        int bestIndex = 0;
        //由拍照的宽高比去找到匹配的预览宽高比
        //例如：4:3 或 16:9
        float expect = aspectRatio.getHeight() * 1.0f / aspectRatio.getWidth();
        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + expect);
        for (int i = 0; i < choices.length; i++) {
            //获取预览宽高比
            Size size = choices[i];
            if (size.getWidth() * expect == size.getHeight()) {
                //从预览宽高比列表中找到与拍照尺寸宽度最相近的预览尺寸
                int diff = Math.abs(width - size.getWidth());
                if (diff == 0) {
                    return size;
                }
                if (minDiff > diff) {
                    minDiff = diff;
                    bestIndex = i;
                }
            }
        }
        return choices[bestIndex];
    }

    @Override
    public void handleZoom(final boolean isZoomIn) {
        if (null == mCameraDevice || null == mCameraCharacteristics || null == mPreviewRequestBuilder) {
            return;
        }

        // Unboxes the maximum digital zoom, for example 4.0, which sets how much level 100 crops.
        float currentMaxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        LogHelper.d(TAG, "handleZoom: maxZoom: " + currentMaxZoom);
        if (isZoomIn) {
            //检测放大是否达到阈值 大于阈值不进行放大
            if (mZoom < 100) {
                mZoom++;
            }
        } else if (mZoom > 0) {
            //检测缩小时是否达到阈值
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);
        //传感器的有效像素区域
        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        //每一级缩放在单边裁去的像素
        int cropW = (int) ((rect.width() - rect.width() / currentMaxZoom) / (100 * 2));
        // Example, a 4000×3000 array at max zoom 4: cropW = (4000-1000)/200 = 15 and cropH =
        // (int)(2250/200) = 11. Level 10 then crops 150 and 110 px from each side. At level 100
        // the width is 1000 and the height is 3000-2200 = 800.
        int cropH = (int) ((rect.height() - rect.height() / currentMaxZoom) / (100 * 2));
        //按当前缩放级别计算裁剪量
        cropW *= mZoom;
        cropH *= mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
        //原画面截取后的图像区域
        Rect zoomRect = new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW, rect.bottom - cropH);

        //SCALER_CROP_REGION 设置相对于Sensor原始像素的数字变焦裁剪区域
        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        // Rebuilt and restarted, so the zoom shows at once; captureStillPicture copies the same
        // crop into stills.
        mPreviewRequest = mPreviewRequestBuilder.build();
        startPreview();

    }

    @Override
    public void stopTakePicture() {
        LogHelper.d(TAG, "停止拍照");
        // Resetting the state first stops any pending result from starting a capture, and the
        // preview's JPEGs are no longer saved nor paired with the burst's results. stopRepeating
        // then ends the repeating still stream before the preview request is restarted.
        mState = STATE_PREVIEW;
        saveImageFlag.set(false);
        captureResultBlockingQueue.clear();
        if (null != mCaptureSession) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        // Restarts mPreviewRequest, the request last built by onConfigured, lockFocus or
        // handleZoom, not the builder's current contents.
        startPreview();
        LogHelper.d(TAG, "停止拍照成功");
    }

    /**
     * Wall-clock milliseconds of the last tap that passed the throttle; 0 means none yet.
     */
    long focusTimestamp;

    /**
     * Taps are throttled to one per 2 s: taps at t and t+1500 ms keep only the first. The
     * timestamp is stored before the readiness checks, so a tap made while the camera is not ready
     * still starts the window. A cancel capture and a start capture are sent, then a FOCUS_TAG
     * capture carrying the tap's AF and AE regions. Its completion restarts repeating.
     */
    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int surfaceWidth,
                             int surfaceHeight, String description) {
        if (focusTimestamp != 0 && (System.currentTimeMillis() - focusTimestamp) < 2 * 1000) {
            LogHelper.i(TAG, "聚焦太频繁");

            return;
        }
        focusTimestamp = System.currentTimeMillis();
        if (null == mCameraDevice || null == mPreviewRequestBuilder || mCaptureSession == null) {
            return;
        }


        if (stopTakePicture) {
            LogHelper.i(TAG, "focusOnPoint,已经调用停止拍照直接返回");
            return;
        }
        // Posted rather than set here, so the clear runs after the work already queued on
        // mBackgroundHandler.
        mBackgroundHandler.post(() -> saveImageFlag.set(false));

        try {
            // Stopping repeating ends either the preview or a running still burst before the focus
            // captures are sent.
            mCaptureSession.stopRepeating();
            // 先取消之前的对焦
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException exception) {
            exception.printStackTrace();
        }

        Rect focusRect = getRect(x, y, surfaceWidth, surfaceHeight);
        LogHelper.d(TAG, "view size [" + surfaceWidth + "*" + surfaceHeight +
                "],preview size [" + previewSize.width + "*" + previewSize.height +
                "],计算后聚焦区域位置=" + focusRect.flattenToString());
        Float maxRegionAF = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        /* 点击对焦和测光区域 */
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusRect, MeteringRectangle.METERING_WEIGHT_MAX)});
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusRect, MeteringRectangle.METERING_WEIGHT_MAX)});
        /*聚焦模式*/
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        /*预拍照*/
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        mPreviewRequestBuilder.setTag(FOCUS_TAG);
        try {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a tap on the view to a sensor-coordinate box. Example, 1440×1080 preview at rotate 90
     * shown in a 1080×1440 view, with a full 4000×3000 crop: a tap at (540,360) becomes preview
     * (360,540), then sensor (1000,1500). The result is the box 600..1400 by 1200..1800.
     */
    Rect getRect(double x, double y, int surfaceWidth, int surfaceHeight) {
        // getRotation sets mDisplayRotate for the display's rotation at the tap.
        getRotation();
        int backgroundWidth = mPreviewSize.getWidth(), backgroundHeight = mPreviewSize.getHeight();
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            //预览宽 高 与实际预览的rotate相反
            backgroundWidth = mPreviewSize.getHeight();
            backgroundHeight = mPreviewSize.getWidth();
        }

        double widthOffset = 0, heightOffset = 0, scale;
        // The view fills with a centred slice of the preview. For example, a 1080×1440 background
        // in a 1080×2340 view gives scale 1.625 and hides (1080-664.6)/2 = 207.7 px on each side.
        if (backgroundHeight * surfaceWidth > backgroundWidth * surfaceHeight) {//背景相对于屏幕较高
            scale = surfaceWidth * 1.0 / backgroundWidth;
            heightOffset = (backgroundHeight - surfaceHeight / scale) / 2.0;
        } else {//背景相对于屏幕较宽
            scale = surfaceHeight * 1.0 / backgroundHeight;
            widthOffset = (backgroundWidth - surfaceWidth / scale) / 2.0;
        }
        //点击坐标为屏幕坐标，换算成预览坐标
        double tapX = x / scale + widthOffset;
        double tapY = y / scale + heightOffset;

        // At 90° a view point (x, y) becomes preview (y, height - x); at 270° it becomes (width -
        // y, x).
        if (90 == mDisplayRotate) {//rotate 90 度时，背景坐标也要变化
            double saveX = tapX;
            tapX = tapY;
            tapY = mPreviewSize.getHeight() - saveX;
        } else if (270 == mDisplayRotate) {
            double saveX = tapX;
            tapX = mPreviewSize.getWidth() - tapY;
            tapY = saveX;
        }
        // Taken from the last built preview request, so a handleZoom crop is respected. Without
        // one the whole active array is used.
        Rect cropRegion = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);//如果没设置过为null
        if (cropRegion == null) {
            LogHelper.e(TAG, "can't get crop region");
            cropRegion = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        int cropWidth = cropRegion.width(), cropHeight = cropRegion.height();

        double cropScale;
        heightOffset = 0;
        widthOffset = 0;
        if (mPreviewSize.getHeight() * cropWidth > mPreviewSize.getWidth() * cropHeight) {//裁剪区域相对于预览较宽
            cropScale = cropHeight * 1.0 / mPreviewSize.getHeight();
            widthOffset = (cropWidth - mPreviewSize.getWidth() * cropScale) / 2.0;
        } else {
            cropScale = cropWidth * 1.0 / mPreviewSize.getWidth();
            heightOffset = (cropHeight - mPreviewSize.getHeight() * cropScale) / 2.0;
        }

        //预览坐标转sensor坐标
        tapX = (tapX * cropScale) + widthOffset + cropRegion.left;
        tapY = (tapY * cropScale) + heightOffset + cropRegion.top;

        // The box spans 20% of the crop width and height, centred on the tap. Clamping shrinks it
        // near edges: tapX 100 in a 4000-wide crop from 0 gives left 0 and right 500.
        double tapAreaRatio = 0.2;
        Rect rect = new Rect();
        //为区域设置XY范围，越界会有异常
        rect.left = clamp((int) (tapX - tapAreaRatio / 2 * cropRegion.width()), cropRegion.left, cropRegion.right);
        rect.right = clamp((int) (tapX + tapAreaRatio / 2 * cropRegion.width()), cropRegion.left, cropRegion.right);
        rect.top = clamp((int) (tapY - tapAreaRatio / 2 * cropRegion.height()), cropRegion.top, cropRegion.bottom);
        rect.bottom = clamp((int) (tapY + tapAreaRatio / 2 * cropRegion.height()), cropRegion.top, cropRegion.bottom);
        return rect;
    }

    /**
     * Bounds are inclusive, so a value equal to min or max is returned unchanged.
     */
    private int clamp(int x, int min, int max) {
        if (x < min) return min;
        else if (x > max) return max;
        return x;
    }

}
