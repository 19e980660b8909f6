/*
 * Drives a Camera2 camera for live preview and burst JPEG capture on top of the CameraService base
 * class. openCamera picks 3:4 picture and preview sizes, creates a JPEG ImageReader and a YUV
 * ImageReader, and opens the device. Once the device is open, one capture session feeds the
 * preview surface and both readers from a single shared request builder. A state machine in
 * mAfCaptureCallback walks through focus lock and AE precapture, and captureStillPicture then
 * swaps in a repeating request whose results are queued for the JPEG listener; that listener hands
 * the bytes of every third frame number to the saver handler while saveImageFlag is set. The YUV
 * listener keeps the latest sampled preview frame as JPEG bytes for getPreviewImage and cropRoi,
 * and camera callbacks and posted tasks run on the base class's background handler, which
 * openCamera starts first and releaseCamera stops last.
 */
package com.tormerel.dental.camera.service.camera2.meizu;

import android.annotation.SuppressLint;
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
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
 * camera2 service
 */
public class MeizuCameraApi2Service extends CameraService {

    private static final String TAG = MeizuCameraApi2Service.class.getSimpleName();

    /**
     * Tag put on the tap-to-focus request. onCaptureCompleted recognises it by reference identity,
     * which works because setTag receives this same constant object.
     */
    private  static final  String FOCUS_TAG = "FOCUS_TAG";
    private Activity mActivity;

    private CameraManager mCameraManager;
    private CameraCharacteristics mCameraCharacteristics;
    /**
     * One builder is shared by the preview, focus, lock, precapture and still requests. Every
     * setter changes what the next build() produces, so a trigger left at START travels into later
     * requests until it is reset.
     */
    private CaptureRequest.Builder mImageCaptureBuilder;
    /**
     * Snapshot built from the builder in onConfigured or handleZoom. startPreview replays it, so
     * later builder edits such as focus regions don't reach it until it is rebuilt.
     */
    @Nullable
    private CaptureRequest mPreviewRequest;
    /**
     * Set by setSurface, setPreviewSurface or either startPreview overload. It must be non-null by
     * the time initPreviewRequest runs in onOpened.
     */
    @Nullable
    private Surface mPreviewSurface;

    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;
    /**
     * YUV_420_888 reader at preview size holding up to two images. Its listener keeps a JPEG copy
     * of the latest sampled frame.
     */
    private ImageReader mPreviewImageReader;

    private Size mPreviewSize;

    /**
     * Step of the capture state machine read by mAfCaptureCallback.process. The constants below
     * run from idle preview up to picture taken.
     */
    protected int mState = STATE_PREVIEW;

    protected static final int STATE_PREVIEW = 0;
    protected static final int STATE_WAITING_LOCK = 1;
    protected static final int STATE_WAITING_PRE_CAPTURE = 2;
    protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3;
    protected static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Kept as an int so switchCamera can toggle it with XOR. It is turned back into a string for
     * each CameraManager call.
     */
    private int mCameraId = Integer.parseInt("0");
    /**
     * Written by getRotation and read by getRect right after that call. It holds 0, 90, 180 or
     * 270.
     */
    private int mDisplayRotate = 0;

    /**
     * Latest angle from the orientation listener, 0 to 359, or -1 when the listener reports
     * unknown. It is read once, when the still request's JPEG orientation is set.
     */
    private int mDeviceOrientation = 0;
    /**
     * Zoom step used by handleZoom, kept between 0 and 100. Step 100 reaches the sensor's maximum
     * digital zoom.
     */
    private int mZoom = 0;

    private String deviceInfo;
    private OrientationEventListener mOrientationEventListener;

    public MeizuCameraApi2Service(Activity activity) {
        super(activity);
        mActivity = activity;
        // Brand and model string that stopTakePicture compares to pick the devices that need their
        // captures aborted first.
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
        // -1 is OrientationEventListener's unknown value, so the last stored rotation is kept.
        if (orientation == -1) {
            return;
        }

        Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Rounds to the nearest multiple of 90 in integer math: 100 gives (145 / 90) * 90 = 90,
        // and 350 gives 360, which the modulo below folds back into range.
        orientation = (orientation + 45) / 90 * 90;
        Integer lens = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean facingFront = lens != null && lens == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) { // Front camera
            // The front lens is mirrored, so the device angle is subtracted instead of added.
            orientation = -orientation;
        }
        // Example: sensor 90, back camera, device 90 gives (90 + 90 + 360) % 360 = 180, and the
        // front camera gives (90 - 90 + 360) % 360 = 0. The +360 keeps the sum positive when the
        // front angle is negated.
        mLatestRotation = (sensorOrientation + orientation + 360) % 360;
    }

    @Override
    public void openCamera() {
        LogHelper.d(TAG,"openCamera");
        // The background thread comes first because the YUV reader's listener and the openCamera
        // callbacks are all bound to mBackgroundHandler.
        startBackgroundThread();
        mOrientationEventListener.enable();
        // 打开相机
        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Largest JPEG output size that CameraHelper picks for a 3:4 ratio. It sets both the
            // reported pictureSize and the JPEG reader's size.
            Size largest = CameraHelper.getCamera2PictureSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Point(3, 4));
            pictureSize = new com.tormerel.dental.camera.model.Size(largest.getWidth(), largest.getHeight());
            DisplayMetrics dm = UiUtil.getRealSize(mActivity);

            // The preview size is chosen from SurfaceTexture outputs against the real screen width
            // in pixels, again for 3:4. The YUV reader uses the same size, so its frames match the
            // preview.
            mPreviewSize = CameraHelper.getCamera2PreviewSize(map.getOutputSizes(SurfaceTexture.class), dm.widthPixels, new Point(3, 4));
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            LogHelper.d(TAG, "picture size: " + largest.getWidth() + "*" + largest.getHeight());
            // Up to five JPEG images can be held at once. The listener acquires the latest one, so
            // older queued images are dropped.
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG,5);
            // Goes through setImageAvailableListener, which passes a null handler, so JPEG
            // callbacks run on the looper of the thread that calls openCamera rather than on the
            // background thread.
            setImageAvailableListener(jpegImageAvailableListener);

            mPreviewImageReader = ImageReader.newInstance(previewSize.width,previewSize.height,ImageFormat.YUV_420_888,2);
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);
            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);
            // Opening is asynchronous. The session is built only in mStateCallback.onOpened, so
            // both readers and mPreviewSurface must be ready by then.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Device lifecycle callback. Both a disconnect and an error tear everything down through
     * releaseCamera, which also stops the background thread.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            LogHelper.d(TAG, "onOpened");
            mCameraDevice = camera;
            initPreviewRequest();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            LogHelper.d(TAG, "onDisconnected");
            releaseCamera();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            LogHelper.e(TAG, "Camera Open failed, error: " + error);
            releaseCamera();
        }
    };
    
    @Override
    public void releaseCamera() {
        LogHelper.d(TAG, "releaseCamera");
        // The session is closed first, then the device, then the readers. Each field is nulled, so
        // a repeated call skips whatever is already closed.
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
        mOrientationEventListener.disable();
        // Stopped last, after the camera objects that post callbacks to it are closed.
        stopBackgroundThread();
    }

    @Override
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        // openCamera calls this right after the JPEG reader is created. Before that, or after
        // releaseCamera, the listener is dropped with a warning.
        if (mImageReader == null) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }
        // A null handler makes ImageReader deliver callbacks on the calling thread's looper.
        mImageReader.setOnImageAvailableListener(listener, null);
    }

    /**
     * 设置预览视图 surface
     *
     * @param s surface
     */
    @Override
    public void setSurface(Surface s) {
        // The surface is only stored here. It takes effect the next time initPreviewRequest builds
        // a session.
        mPreviewSurface = s;
    }

    /**
     * 设置预览视图 SurfaceTexture
     *
     * @param surfaceTexture surfaceTexture
     */
    @SuppressLint("Recycle")
    public void setPreviewSurface(SurfaceTexture surfaceTexture) {
        // mPreviewSize must already be set by openCamera. Matching the buffer size makes the
        // texture fit the stream that the session configures.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surfaceTexture);
    }

    /**
     * Creates the shared preview builder and a session with three outputs. A request target must
     * also be among the session's outputs, which is why the same three surfaces appear in both
     * places. Each frame built from this builder goes to the screen, the YUV reader and the JPEG
     * reader.
     */
    private void initPreviewRequest() {
        try {
            mImageCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mImageCaptureBuilder.addTarget(mPreviewSurface);
            // 高清采集
            mImageCaptureBuilder.addTarget(mPreviewImageReader.getSurface());
            mImageCaptureBuilder.addTarget(mImageReader.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mCaptureSession = session;
                    // These defaults are applied only after configuration: continuous-picture
                    // autofocus, auto exposure on, and the torch lit for every frame.
                    mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    // This is the snapshot that startPreview replays. It is built after the
                    // defaults above, so it carries them.
                    mPreviewRequest = mImageCaptureBuilder.build();
                    startPreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // There is no retry. The preview stays off until a startPreview overload
                    // rebuilds the session.
                    LogHelper.e(TAG, "ConfigureFailed. session: mCaptureSession");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        // Clears the stop flag so that capture steps and JPEG frames are handled again.
        stopTakePicture = false;
        // Returns quietly until onConfigured has run. onConfigured calls this method again once
        // the session exists.
        if (mCaptureSession == null|| mImageCaptureBuilder ==null) {
            Log.w(TAG, "startPreview: mCaptureSession or mImageCaptureBuilder is null");
            return;
        }
        try {
            // Replaces any repeating request, including a burst from captureStillPicture, with the
            // preview snapshot. mAfCaptureCallback receives its results, but in STATE_PREVIEW they
            // do nothing.
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void stopPreview() {
        LogHelper.d(TAG, "stopPreview");
        if (mCaptureSession == null|| mImageCaptureBuilder ==null) {
            Log.w(TAG, "stopPreview: mCaptureSession or mImageCaptureBuilder is null");
            return;
        }
        try {
            // Only the repeating request stops; the session and the readers stay open.
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void takePicture() {
        // Starts the sequence: lockFocus sets STATE_WAITING_LOCK, and mAfCaptureCallback drives it
        // on to captureStillPicture.
        lockFocus();
    }

    /**
     * Capture state machine shared by the preview, focus, lock and precapture requests. Partial
     * and complete results both go through process, so a step can advance before a frame
     * completes. Results of the tap-to-focus request take their own branch in onCaptureCompleted.
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        private void process(CaptureResult result) {
            switch (mState) {
                case STATE_PREVIEW: {
                    break;
                }
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // 自动对焦
                    if (afState == null) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState ||
                            CaptureResult.CONTROL_AF_STATE_INACTIVE == afState) {
                        // AE state is read again here. A missing AE state counts as ready and the
                        // still is taken; an AE that hasn't converged runs precapture first.
                        aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState != null &&
                                aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            triggerAECaptureSequence();
                        } else {
                            mState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any of these AE states moves the machine on to waiting for precapture to
                    // end.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        mState = STATE_WAITING_NON_PRE_CAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Once AE is no longer in precapture, or reports nothing, the still capture
                    // starts.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Sends one precapture request built from the shared builder. Its results come back to
        // this callback and are judged in STATE_WAITING_PRE_CAPTURE.
        protected void triggerAECaptureSequence() {
            LogHelper.d(TAG,"执行预拍照操作");
            try {
                // The trigger stays set in the shared builder. Any request built from it carries
                // START until the trigger is reset to IDLE, at the latest in captureStillPicture.
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                // The state is set before the capture is sent, so the first result of this request
                // is already judged by the precapture branch.
                mState = STATE_WAITING_PRE_CAPTURE;
                mImageCaptureBuilder.setTag("执行预拍照操作");
                mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            } catch (Exception e) {
                // On failure mState stays at STATE_WAITING_PRE_CAPTURE. Results of the repeating
                // preview request still run that branch.
                LogHelper.d(TAG, "执行预拍照操作失败");
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            // Partial results can carry AF and AE state early, which lets the machine advance
            // before a frame completes.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            // 如果tag是聚焦，聚焦完成后，发拍照请求
            if(FOCUS_TAG== request.getTag() ){
                // The tap-to-focus request has finished. Its triggers are reset so that the
                // repeating request built below doesn't restart focus and precapture on every
                // frame.
                LogHelper.i(TAG, "聚焦完成后回调,4");
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                // Clearing the tag sends the repeating request's frames down the process branch.
                mImageCaptureBuilder.setTag("");
                LogHelper.d(TAG, "AF model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE) + ",AE model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
                try {
                    // Unless capture was stopped, the new repeating request runs in
                    // STATE_WAITING_LOCK, so a tap to focus ends in a still capture once AF
                    // settles.
                    if(stopTakePicture){
                        LogHelper.i(TAG,"已经调用停止拍照,不拍照保持预览");
                        mState = STATE_PREVIEW;
                    }else {
                        mState = STATE_WAITING_LOCK;
                    }
                    // This repeating request replaces the preview snapshot and carries the tap's
                    // AF and AE regions.
                    mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback,
                            mBackgroundHandler);
                }catch (CameraAccessException exception){
                    exception.printStackTrace();
                }
            }else {
                // Every other result, from the preview, lock or precapture requests, goes to the
                // state machine.
                process(result);
            }
        }
    };

    /**
     * 获取并缓存最新 JPEG 图像之前的 CaptureResult
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();
    /**
     * Only JPEG frames whose capture result frame number is a multiple of 3 are saved: frames 30,
     * 33 and 36 pass, while 31 and 32 are dropped. The queue above is filled by the burst callback
     * in captureStillPicture and cleared by stopTakePicture.
     */
    int JPEG_PROCESS_INTERVAL = 3;

    /**
     * JPEG listener for the burst. For each image it takes the matching capture result and logs
     * the frame rate every 30 images. It records the sensor size and focal length in base class
     * fields, then posts the bytes of every third frame number to the saver handler while
     * saveImageFlag is set.
     */
    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        byte[] data;
        private int frames = 0;
        // Start of the current 30-image window, in nanoseconds since boot.
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        @Override
        public void onImageAvailable(ImageReader reader) {
            // try-with-resources closes the image on every return path, so the five-image reader
            // doesn't fill up. acquireLatestImage can return null when no image is ready.
            try (Image image = reader.acquireLatestImage()) {
                // Returns before any capture result is taken, so results queued while stopped stay
                // until stopTakePicture clears them.
                if(stopTakePicture){
                    LogHelper.i(TAG,"已经调用停止拍照直接返回");
                    return;
                }
                // Each JPEG image takes its own result, with those of the images dropped before
                // it. This happens before the null check, so a null image still removes a result.
                final CaptureResult captureResult = resultOf(image, captureResultBlockingQueue);
                if (image == null || image.getFormat() != ImageFormat.JPEG) {
                    return;
                }
                frames++;
                // Example: 30 images over 1.5e9 ns give round(30e9 / 1.5e9) = 20 fps, after which
                // the counter and start time reset.
                if (frames % 30 == 0) {
                    final long currentTime = SystemClock.elapsedRealtimeNanos();
                    final long fps = Math.round(30 * 1e9 / (currentTime - initialTime));
                    LogHelper.d(TAG, "frame# : " + frames + ", approximately " + fps + " fps");
                    frames = 0;
                    initialTime = SystemClock.elapsedRealtimeNanos();
                }

                // Without a result there is no frame number or focal length, so the image is
                // skipped.
                if (captureResult == null) {
                    return;
                }

                // Written on each frame that has a result. The focal length falls back to the
                // first listed focal length when the result has none.
                cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                focalLength = captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
                if (focalLength == null){
                    focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                }

                /**
                 * 处理 JPEG 图像
                 */
                if (image.getFormat() != ImageFormat.JPEG) {
                    return;
                }
                if (captureResult.getFrameNumber() % JPEG_PROCESS_INTERVAL != 0) {
                    return;
                }

                // Raised on the background thread by captureStillPicture and cleared by
                // focusOnPoint and stopTakePicture, so only burst frames are saved.
                if(saveImageFlag.get()){
                    //将图片数据转换成字节数据
                    data = ImageUtil.imageToByteArray(image);
                    // An empty or failed conversion posts nothing.
                    if (data == null || data.length == 0){
                        return;
                    }
                    // Message code 50 carries the bytes, which it holds until they are saved.
                    Message msg =mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                    mImageSaverHandler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                LogHelper.d(TAG, "get CaptureResult failed.");
            }
        }

    };

    /**
     * Atomic because it is set on the background thread, read by the JPEG listener on another
     * looper, and compare-and-set by focusOnPoint.
     */
    private AtomicBoolean saveImageFlag =new AtomicBoolean(false);
    /**
     * 预览帧计数
     */
    private long currentFrameIndex = 0;
    /**
     * 原始帧处理间隔
     */
    protected static final int PROCESS_INTERVAL = 10;

    /**
     * NV21 buffer sized from the first processed frame's row stride and then reused. Stride 1440
     * and height 1080 give 1440 * 1080 * 3 / 2 = 2,332,800 bytes.
     */
    protected byte[] nv21;
    /**
     * Latest sampled preview frame as JPEG. Each new conversion replaces it, and getPreviewImage
     * and cropRoi read it.
     */
    private byte[] previewImageData;
    /**
     * Copies each YUV preview frame into reused plane arrays. It then posts work to the background
     * thread, which converts every tenth frame to NV21 and then to JPEG.
     */
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        private byte[] u;
        private byte[] y;
        private byte[] v;
        // Held while the plane buffers are copied into y, u and v.
        private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();

        @Override
        public void onImageAvailable(ImageReader reader) {
            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    final Image.Plane[] planes = image.getPlanes();
                    mPreviewImageDataLock.lock();
                    // The plane arrays are sized once from the first frame's buffers and reused
                    // for every later frame.
                    if (y == null) {
                        y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
                        u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
                        v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
                    }

                    // A frame whose luma buffer differs in size from the first frame is skipped
                    // rather than copied into arrays of the wrong size.
                    if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
                        planes[0].getBuffer().get(y);
                        planes[1].getBuffer().get(u);
                        planes[2].getBuffer().get(v);
                        // The row stride can exceed the width, so NV21 is laid out by stride, and
                        // the JPEG rect below crops back to the preview width.
                        final int stride = planes[0].getRowStride();
                        mBackgroundHandler.post(()-> {
                            // The counter advances for each posted frame. Indexes 0, 10, 20 and so
                            // on are converted; the others return at once.
                            if (currentFrameIndex++ % PROCESS_INTERVAL == 0) {
                                if (nv21 == null){
                                    nv21 = new byte[previewSize.height * stride * 3 / 2];
                                }
                                // The ratio of luma to chroma plane sizes picks the ImageUtil
                                // conversion: 2 goes through yuv422ToYuv420sp, 4 goes through
                                // yuv420ToYuv420sp, and any other ratio leaves nv21 as it was.
                                if (y.length / u.length == 2) {
                                    ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                                } else if (y.length / u.length == 4) {
                                    ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                                }

                                YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.height, null);
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                // Quality is 100. The rect is the preview size, so stride padding
                                // past the width is left out.
                                yuvImage.compressToJpeg(new Rect(0, 0,  previewSize.width, previewSize.height), 100, out);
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


    /**
     * Starts the burst. The shared builder gets still settings and becomes a repeating request
     * whose complete results are queued for the JPEG listener. Because the builder also targets
     * the JPEG reader, each frame writes a JPEG that the listener pairs with a queued result.
     */
    public void captureStillPicture() {
        if(stopTakePicture){
            LogHelper.i(TAG,"已经调用停止拍照直接返回");
            return;
        }
        try {
            // AF, AE and antibanding keep the values already in the builder. After a tap, that
            // includes the tap's AF mode.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // Uses the orientation reported when the burst starts; it isn't updated during the
            // burst.
            mImageCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            mImageCaptureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            // The focus lock's and the precapture's START go no further than their own requests:
            // the repeating still request would send them again on every frame.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

            // Keeps any zoom crop that handleZoom left in the builder. With no crop set, nothing
            // is written.
            Rect currentCrop = mImageCaptureBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if(currentCrop!=null) {
                mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, currentCrop);
            }
            // The flag is raised on the background thread after whatever that handler already has
            // queued. With no handler, the flag stays false and no image is saved.
            if(mBackgroundHandler!=null){
                mBackgroundHandler.post(()-> {
                    saveImageFlag.set(true);
                });
            }
            // The new callback only queues results, so mAfCaptureCallback gets none from the burst
            // and the state machine stops advancing.
            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(),
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                                try {
                                    // The LinkedBlockingQueue has no bound, so put doesn't block.
                                    // Results pile up until the listener takes them or
                                    // stopTakePicture clears them.
                                    captureResultBlockingQueue.put(result);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same rounding and mirroring as setPictureRotate but returns the angle instead of
     * storing it. Example: front camera, sensor 270, device 180 gives (270 - 180 + 360) % 360 =
     * 90.
     */
    private int getJpegOrientation(int orientaion) {
        // -1 means the listener has no angle yet, which gives 0 degrees.
        if (orientaion == -1) {
            return 0;
        }
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        orientaion = (orientaion + 45) / 90 * 90;
        boolean facingFront = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) { // Front camera
            orientaion = -orientaion;
        }
        int jpegOrientation = (sensorOrientation + orientaion + 360) % 360;
        LogHelper.d(TAG, "jpegOrientation: " + jpegOrientation);
        return jpegOrientation;
    }

    /**
     * 是否前置相机
     *
     * @return true->前置相机
     */
    @Override
    public boolean isFrontCamera() {
        // Goes by the id that switchCamera toggles, not by the lens facing in the characteristics.
        return mCameraId == 1;
    }

    @Override
    public com.tormerel.dental.camera.model.Size getPreviewSize() {
        return previewSize;
    }

    /**
     * 返回相机预览视图宽度
     */
    @Override
    public int getPreviewWidth() {
        return previewSize.width;
    }

    /**
     * 返回相机预览视图高度
     */
    @Override
    public int getPreviewHeight() {
        return  previewSize.height;
    }

    @Override
    public void switchCamera() {
        // XOR flips the id between 0 and 1. The full release and reopen rebuild the sizes, readers
        // and session for the new camera.
        mCameraId ^= 1;
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        releaseCamera();
        openCamera();
    }

    /**
     * Swaps the requested width and height when getRotation reports 90 or 270, then picks a size
     * by aspect ratio and width through getSuitableSize.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // 传感器与屏幕方向相差 90/270 度时交换宽高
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

    /**
     * Combines the display rotation with the sensor orientation. Example: natural orientation maps
     * to 90, and with sensor 90 the result is (90 + 90 + 270) % 360 = 90; a display rotated 90
     * maps to 0, giving (0 + 90 + 270) % 360 = 0. The result is also stored in mDisplayRotate.
     */
    private int getRotation() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int rotation = 0;
        switch (display.getRotation()) {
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
        // Get the device's sensor orientation.
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        rotation = (rotation + sensorOrientation + 270) % 360;
        return mDisplayRotate = rotation;
    }

    /**
     * Keeps only sizes whose height equals width times the ratio exactly. It returns the first
     * size with the requested width, otherwise the closest width. For a ratio given as width 4 and
     * height 3, 1440x1080 passes because 1440 * 0.75 = 1080. If no size passes, index stays 0 and
     * the first size is returned.
     */
    private Size getSuitableSize(Size[] sizes, int width, int height, Size aspectRatio) {
        int minDelta = Integer.MAX_VALUE;
        int index = 0;
        float hWRatio = aspectRatio.getHeight() * 1.0f / aspectRatio.getWidth();
        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + hWRatio);
        for (int i = 0; i < sizes.length; i++) {
            Size size = sizes[i];
            if (size.getWidth() * hWRatio != size.getHeight()) {
                continue;
            }
            int delta = Math.abs(width - size.getWidth());
            if (delta == 0) {
                return size;
            }
            if (minDelta > delta) {
                minDelta = delta;
                index = i;
            }
        }
        return sizes[index];
    }

    @Override
    public void handleZoom(boolean isZoomIn) {
        // Each step trims the same amount from every side of the active array. Example: width 4000
        // and max zoom 4 give minW = (4000 - 1000) / 200 = 15. At step 100 that trims 1500 per
        // side and leaves 1000, which is 4000 / 4, the full digital zoom.
        if (mCameraDevice == null || mCameraCharacteristics == null || mImageCaptureBuilder == null) {
            return;
        }
        float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);
        int maxZoomValue = 100;
        if (isZoomIn) {
            if (mZoom < maxZoomValue) {
                mZoom++;
            }
        } else if (mZoom > 0) {
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);
        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int minW = (int) ((rect.width() - rect.width() / maxZoom) / (maxZoomValue * 2));
        int minH = (int) ((rect.height() - rect.height() / maxZoom) / (maxZoomValue * 2));
        int cropW = minW * mZoom;
        int cropH = minH * mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
        Rect zoomRect = new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW,
                rect.bottom - cropH);
        // The crop goes into the shared builder, so later preview, focus and burst requests all
        // carry it.
        mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        // Rebuilt so that startPreview replays the new crop. It also picks up any other builder
        // values set since the last snapshot.
        mPreviewRequest = mImageCaptureBuilder.build();
        startPreview();
    }

    /**
     * Time of the last accepted tap in wall-clock milliseconds, or 0 before the first tap.
     */
    long focusTimestamp;
    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int viewWidth, int viewHeight, String description) {
        // Taps within 2000 ms of the last accepted one are ignored. The time is recorded before
        // the null checks, so a tap that returns early still starts the wait.
        if (focusTimestamp!=0 && System.currentTimeMillis() - focusTimestamp < 2000) {
            LogHelper.i(TAG,"聚焦太频繁");
            return;
        }
        focusTimestamp = System.currentTimeMillis();
        if (mCameraDevice == null || mImageCaptureBuilder == null || mCaptureSession == null) {
            return;
        }

        if(stopTakePicture){
            LogHelper.i(TAG,"已经调用停止拍照直接返回");
            return;
        }
        // If a burst is saving, the flag is cleared atomically and unlockFocus stops the burst and
        // restores continuous focus before the new focus request.
        if (saveImageFlag.compareAndSet(true, false)) {
            LogHelper.i(TAG, "点击聚焦,取消聚焦---1");
            unlockFocus();
            LogHelper.i(TAG,"点击聚焦,取消聚焦成功---2");
            saveImageFlag.set(false);
        }
        // Runs 300 ms later on the background thread, after unlockFocus has already submitted its
        // requests.
        mBackgroundHandler.postDelayed(() -> {
            // The view size is passed as the area size. getRect maps the tap into sensor
            // coordinates of the current crop.
            Rect rect = getRect(x, y, viewWidth, viewHeight);
            LogHelper.d(TAG, "view size [" + viewWidth + "*" + viewHeight + "],preview size [" + previewSize.width + "*" + previewSize.height + "],计算后聚焦区域位置=" + rect.flattenToString());
            // AF and AE both meter the same rectangle at full weight.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX)});
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX)});
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, 1);
            // Both triggers start in this one request. onCaptureCompleted resets them to IDLE when
            // it sees FOCUS_TAG.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mImageCaptureBuilder.setTag(FOCUS_TAG);
            try {
                LogHelper.i(TAG, "点击聚焦3.1");
                mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                LogHelper.i(TAG, "点击聚焦3.2");
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }, 300);
    }


    /**
     * The trigger remains START in the builder until captureStillPicture, a focus completion or
     * unlockFocus resets it.
     */
    private void lockFocus() {
        // This single capture starts the lock. The repeating preview keeps sending results to
        // mAfCaptureCallback, so the wait in STATE_WAITING_LOCK can end on a preview frame as well
        // as on this one.
        try {
            // This is how to tell the camera to lock focus.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
            // Tell #mCaptureCallback to wait for the lock.
            mState = STATE_WAITING_LOCK;

            LogHelper.d(TAG,"锁定状态："+ mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_LOCK)+"\t"+mImageCaptureBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a burst and returns the camera to a repeating request with continuous focus. The state
     * goes to STATE_PREVIEW first, so results still arriving from aborted requests don't advance
     * the machine.
     */
    private  void unlockFocus(){
        if(mImageCaptureBuilder == null || mCaptureSession==null){
            return;
        }
        Log.d(TAG,"unlockFocus----1");
        try {
            mState= STATE_PREVIEW;
            // Aborting drops queued and in-flight captures, and stopRepeating then ends the
            // burst's repeating request.
            mCaptureSession.abortCaptures();
            mCaptureSession.stopRepeating();

            Log.d(TAG,"unlockFocus----2");
            // 取消聚焦
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, 1);
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback,
                    mBackgroundHandler);
            // 聚焦
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback,
                    mBackgroundHandler);
            // After this, the camera will go back to the normal state of preview.

            Log.d(TAG,"unlockFocus----4");
            // 恢复默认设置，继续连续聚焦
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE,  CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // With both triggers back at IDLE, the repeating request doesn't cancel focus or
            // restart precapture on each frame. Its results return to mAfCaptureCallback in
            // STATE_PREVIEW.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            // Built from the current builder rather than the stored mPreviewRequest, so it keeps
            // any tap regions and zoom crop.
            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback,
                    mBackgroundHandler);

            Log.d(TAG,"unlockFocus----5");
        }catch (CameraAccessException exception){
            exception.printStackTrace();
        }
    }

    /**
     * 将点击的 x,y 点转换为实时的预览位置
     *
     * @param x x
     * @param y y
     * @return rect
     */
    Rect getRect(double x, double y, int areaWidth, int areaHeight) {
        // Maps a tap in view pixels to a focus rectangle in sensor active-array coordinates. It
        // first finds the preview pixel, undoing the view's centre crop, then rotates into sensor
        // axes, then scales into the request's crop region.
        int realPreviewWidth = mPreviewSize.getWidth();
        int realPreviewHeight = mPreviewSize.getHeight();
        // getRotation writes mDisplayRotate for the display's rotation at the tap.
        getRotation();
        // For a sideways sensor, the preview as seen on screen is height by width.
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            realPreviewWidth = mPreviewSize.getHeight();
            realPreviewHeight = mPreviewSize.getWidth();
        }
        // 根据view的宽高 与 实时预览的宽高的比，计算出点击位置
        double imgScale = 0;
        double x1 = 0., y1 = 0.;
        // Compares aspect ratios by cross products. Example: a preview seen as 1080x1440 in a
        // 1080x1920 view gives 1440 * 1080 < 1080 * 1920, so the height fits, the scale is 1920 /
        // 1440 = 1.333, and x1 = (1080 - 810) / 2 = 135 pixels are cut off each side.
        if (realPreviewHeight * areaWidth > realPreviewWidth * areaHeight) {
            imgScale = areaWidth * 1.0 / realPreviewWidth;
            y1 = (realPreviewHeight - areaHeight / imgScale) / 2;
        } else {
            imgScale = areaHeight * 1.0 / realPreviewHeight;
            x1 = (realPreviewWidth - areaWidth / imgScale) / 2;
        }

        // Continuing the example, a tap at (540, 960) lands at (540, 720) in the on-screen
        // preview.
        x1 += x / imgScale;
        y1 += y / imgScale;
        // Rotates back to sensor axes. At 90 the example gives (720, 1080 - 540) = (720, 540), the
        // centre of a 1440x1080 preview.
        if (90 == mDisplayRotate) {
            double tmpOldX = x1;
            x1 = y1;
            y1 = mPreviewSize.getHeight() - tmpOldX;
        } else if (270 == mDisplayRotate) {
            double tmpOldX = x1;
            x1 = mPreviewSize.getWidth() - y1;
            y1 = tmpOldX;
        }
        // The crop is read from the stored preview snapshot. Without one there, the whole active
        // array is used.
        Rect rect = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        if (rect == null) {
            LogHelper.e(TAG, "can't get crop region");
            rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }


        int cropW = rect.width();
        int cropH = rect.height();
        double cropX = 0;
        double cropY = 0;

        // Fits the preview into the crop the same way. Example: a 4000x3000 crop at the origin
        // with a 1440x1080 preview has equal ratios, so the scale is 4000 / 1440 = 2.778, there is
        // no offset, and (720, 540) maps to (2000, 1500).
        if (mPreviewSize.getHeight() * cropW > mPreviewSize.getWidth() * cropH) {
            imgScale = cropH * 1.0 / mPreviewSize.getHeight();
            cropX = (cropW - mPreviewSize.getWidth() * imgScale) / 2;
        } else {
            imgScale = cropW * 1.0 / mPreviewSize.getWidth();
            cropY = (cropH - mPreviewSize.getHeight() * imgScale) / 2;
        }

        double cropXTo = x1 * imgScale + cropX + rect.left;
        double cropYTo = y1 * imgScale + cropY + rect.top;

        // 以点击位置为中心 制作聚焦区域
        double cropSize = 0.15;
        // The area reaches 7.5% of the crop's width and height to each side of the point. A
        // 4000x3000 crop gives 300 and 225, so (2000, 1500) yields 1700, 1275, 2300, 1725, each
        // clamped inside the crop.
        Rect focusArea = new Rect();
        focusArea.left = clamp((int) (cropXTo - cropSize / 2 * rect.width()), rect.left, rect.right);
        focusArea.right = clamp((int) (cropXTo + cropSize / 2 * rect.width()), rect.left, rect.right);
        focusArea.top = clamp((int) (cropYTo - cropSize / 2 * rect.height()), rect.top, rect.bottom);
        focusArea.bottom = clamp((int) (cropYTo + cropSize / 2 * rect.height()), rect.top, rect.bottom);
        return focusArea;
    }

    private int clamp(int x, int min, int max) {
        if (x < min) {
            return min;
        }
        if (x > max) {
            return max;
        }
        return x;
    }

    @Override
    public void setCameraParameters() {

    }

    @Override
    public String getCamera() {
        // Empty string before the device opens or after release.
        return mCameraDevice == null ? "" : mCameraDevice.toString();
    }

    @Override
    public void toggleFlashlight(boolean open) {

    }

    @Override
    public void takePicture(PictureCallback rawCallback, PictureCallback jpegCallback, ErrorCallback errorCallback) {
        //聚焦后拍照
        LogHelper.d(TAG, "聚焦后拍照");
        // Skips focus lock and precapture; the burst starts at once with the current builder
        // settings.
        captureStillPicture();
    }



    @Override
    public byte[] getPreviewImage(int surfaceViewWidth, int surfaceViewHeight) {
        // Null until the YUV listener has converted its first frame.
        return previewImageData;
    }

    @Override
    public byte[] cropRoi(int surfaceViewWidth, int surfaceViewHeight) {
        // Crops a fixed-size box from the latest preview frame. The frame is decoded, rotated by
        // the latest rotation and scaled to the view size, and the box is centred on the screen
        // centre as mapped into the view. An empty array is returned when no preview frame exists.
        if(previewImageData!=null && previewImageData.length>0){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeByteArray(previewImageData,0,previewImageData.length, options);
            bmp= ImageUtil.rotateBitmap(bmp, getLatestRotation(),1.0f);
            bmp = Bitmap.createScaledBitmap(bmp, surfaceViewWidth,surfaceViewHeight,false);
            int offsetX = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
            int offsetY = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
            // crop_model chooses how the screen rectangle fits into the view: 0 aligns to the
            // start, 1 (the default) centres, and any other value aligns to the end.
            int currentModel = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);
            DisplayMetrics displayMetrics = UiUtil.getRealSize(mActivity);
            Matrix matrix = new Matrix();
            RectF screenRect = new RectF(0,0,displayMetrics.widthPixels,displayMetrics.heightPixels); //screen_view
            RectF pictureRect = new RectF(0,0,surfaceViewWidth,surfaceViewHeight); //picture_view

            // Example: a 1080-pixel-wide view gives a box 270 pixels wide and 110 pixels high.
            int rectWidth = (int) (surfaceViewWidth * 0.25); // 裁剪区域宽为预览视图宽的 1/4
            int rectHeight = 110;
            int left = (surfaceViewWidth - rectWidth) / 2 +offsetX;
            int top;
            int offsetYModel =50;
            if(currentModel == 0){
                top = (displayMetrics.heightPixels - rectHeight) / 2;
                matrix.setRectToRect(screenRect, pictureRect, Matrix.ScaleToFit.START);
            }else if(currentModel == 1){
                top = (surfaceViewHeight- rectHeight) / 2;
                matrix.setRectToRect(screenRect, pictureRect, Matrix.ScaleToFit.CENTER);
            }else{
                top = (displayMetrics.heightPixels - rectHeight) / 2 + offsetY-offsetYModel;
                matrix.setRectToRect(screenRect, pictureRect, Matrix.ScaleToFit.END);
            }

            LogHelper.d(TAG,"crop left="+left+",top="+top);
            float[] origin = {screenRect.centerX(), screenRect.centerY()};
            float[] result = new float[origin.length];
            // Example with CENTER: a 1080x2400 screen fitted into a 1080x1440 view scales by 0.6
            // and shifts x by 216, so the centre (540, 1200) maps to (540, 720) and the box starts
            // at (405, 665).
            matrix.mapPoints(result, origin);
            float roiCenterXinPreview=result[0];// 灰框中心x
            float roiCenterYinPreview=result[1];
            int roiLeftBaseTop=(int) roiCenterXinPreview- rectWidth / 2; // 最终裁剪的左上角坐标
            int roiTopBaseTop=(int) roiCenterYinPreview-rectHeight / 2;
            LogHelper.d(TAG, "crop left="+roiLeftBaseTop+",top="+roiTopBaseTop);

            Bitmap roiBitmap = ImageUtil.cropBitmap(bmp, roiLeftBaseTop,roiTopBaseTop, rectWidth, rectHeight);
            byte[] b = ImageUtil.bitmapTojpegbytearray(roiBitmap);
            // Both bitmaps are recycled once the JPEG bytes exist.
            bmp.recycle();
            roiBitmap.recycle();
            return b;
        }
        return new byte[0];
    }

    @Override
    public int getSupportHardwareLevel() {
        // 0 is the fallback when the characteristics aren't loaded yet or the key is missing.
        if(mCameraCharacteristics == null){
            return 0;
        }
        Integer level = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level !=null?level:0;
    }

    @Override
    public void startPreview(SurfaceHolder holder) {
        if(holder == null){
            return;
        }
        // Takes the holder's surface, stops the running requests, waits 100 ms and builds a new
        // session. onConfigured then restarts the preview.
        mPreviewSurface = holder.getSurface();
        stopTakePicture = false;
        if(mCaptureSession !=null){
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }catch (CameraAccessException exception){
                LogHelper.d(TAG,"stop repeating failed.",exception);
            }
        }
        SystemClock.sleep(100);
        initPreviewRequest();
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture) {
        if(surfaceTexture == null){
            return;
        }
        stopTakePicture = false;
        // The buffer size must match the preview stream before the surface is wrapped.
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(surfaceTexture);
        initPreviewRequest();
        // Runs right away on whatever session exists, or returns with a warning if there is none.
        // onConfigured calls it again once the new session is ready.
        startPreview();
    }

    @Override
    public void stopTakePicture() {
        LogHelper.d(TAG, "停止拍照");
        // Returning to preview first means any results still arriving don't drive a capture.
        mState = STATE_PREVIEW;
        // The preview's JPEGs are no longer saved, nor paired with the results left by the burst.
        saveImageFlag.set(false);
        captureResultBlockingQueue.clear();
        if(mCaptureSession != null){
            try {
                // For three listed device models, in-flight captures are aborted and 100 ms pass
                // before the repeating request stops.
                if (deviceInfo.equalsIgnoreCase("HONOR ELZ-AN00") || deviceInfo.equalsIgnoreCase("HONOR NTH-AN00") || deviceInfo.equalsIgnoreCase("HONOR NTH-AN20")) {
                    mCaptureSession.abortCaptures();
                    SystemClock.sleep(100);
                }
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        // Restores the preview snapshot and clears stopTakePicture, so a later tap or takePicture
        // can capture again.
        startPreview();
        LogHelper.d(TAG, "停止拍照成功");
    }
}
