/*
 * Runs one Camera2 camera: openCamera picks sizes and creates a JPEG and a YUV ImageReader, and
 * onOpened builds one shared request builder that targets both readers and the preview surface,
 * repeating it with the torch on. takePicture() and tap focus drive a focus/exposure state machine
 * in mAfCaptureCallback that ends in captureStillPicture, whose repeating request streams JPEGs.
 * The JPEG listener pairs each JPEG with its queued result and passes some on to the saver handler
 * while saveImageFlag is set. The YUV listener keeps a JPEG of recent preview frames for
 * getPreviewImage and cropRoi. A preview surface must be set before initPreviewRequest runs, which
 * onOpened does.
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

/**
 * 基于Camera2 API的相机服务
 */
public class HuaweiP50CameraApi2Service extends CameraService {
    private static final String TAG = HuaweiP50CameraApi2Service.class.getSimpleName();

    /**
     * 状态,预览
     */
    protected static final int STATE_PREVIEW = 0;
    /**
     * 状态,等待锁定
     */
    protected static final int STATE_WAITING_LOCK = 1;
    /**
     * 状态,等待预拍照
     */
    protected static final int STATE_WAITING_PRE_CAPTURE = 2;
    /**
     * 状态,等待非预拍照
     */
    protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3;
    /**
     * 状态,拍照
     */
    protected static final int STATE_PICTURE_TAKEN = 4;

    /**
     * 预览帧处理间隔
     */
    protected static final int PROCESS_INTERVAL = 10;

    /**
     * 聚焦标识
     */
    private static final String FOCUS_TAG = "FOCUS_TAG";

    /**
     * 当前AE/AF状态
     */
    protected int mState = STATE_PREVIEW;
    /**
     * Passed as a string to getCameraCharacteristics and openCamera. switchCamera flips it between
     * 0 and 1 with XOR, and isFrontCamera answers from this value alone rather than from
     * LENS_FACING.
     */
    private int mCameraId = 0;//摄像头ID，默认0为后置，1为前置
    /**
     * 显示布局的旋转角度
     */
    private int mDisplayRotate = 0;
    /**
     * 设备方向
     */
    private int mDeviceOrientation = 0;
    /**
     * 用于控制相机的一些设置
     */
    private CameraManager mCameraManager;
    /**
     * Loaded in openCamera before the device is opened. setPictureRotate, getJpegOrientation,
     * getRotation, getRect and the JPEG listener read it without a null check, so they rely on
     * openCamera having run.
     */
    private CameraCharacteristics mCameraCharacteristics;//用以描述当前所用摄像头的各种参数
    /**
     * 相机设备
     */
    private CameraDevice mCameraDevice;
    /**
     * Set only in onConfigured and nulled by releaseCamera. startPreview, stopPreview, unlockFocus
     * and focusOnPoint return early while it is null.
     */
    private CameraCaptureSession mCaptureSession;//获取更新预览,拍照等操作会话
    /**
     * 请求的Builder
     */
    private CaptureRequest.Builder mImageCaptureBuilder;
    /**
     * A built snapshot of mImageCaptureBuilder, rebuilt only in onConfigured and handleZoom.
     * startPreview repeats this snapshot, so later builder changes such as focus regions reach it
     * only at the next rebuild; getRect reads its crop region.
     */
    private CaptureRequest mPreviewRequest; //预览的请求
    /**
     * 图片读取器
     */
    private ImageReader mImageReader;
    /**
     * 预览图像读取器
     */
    private ImageReader mPreviewImageReader;
    /**
     * 预览尺寸
     */
    private Size mPreviewSize;
    /**
     * Must be set by setSurface, setPreviewSurface or a startPreview overload before
     * initPreviewRequest adds it as a target and session output. It is kept across switchCamera.
     */
    private Surface mPreviewSurface;
    private Activity mActivity;
    /**
     * 变焦
     */
    private int mZoom = 0;

    /**
     * Brand and model joined by one space; stopTakePicture compares it case-insensitively against
     * three fixed identifiers.
     */
    private String deviceInfo;

    /**
     * Enabled in openCamera and disabled in releaseCamera. While enabled, it copies each reported
     * angle into mDeviceOrientation, which captureStillPicture turns into JPEG_ORIENTATION.
     */
    private OrientationEventListener mOrientationEventListener;

    public HuaweiP50CameraApi2Service(Activity activity) {
        super(activity);
        mActivity = activity;
        deviceInfo = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();
        // Only the camera service and the orientation listener are obtained here; nothing is
        // opened until openCamera.
        mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Stores the raw angle in degrees, or ORIENTATION_UNKNOWN; rounding to a multiple
                // of 90 happens later in getJpegOrientation.
                mDeviceOrientation = orientation;
            }
        };
    }

    /**
     * 设置拍照旋转角度
     * 根据设备方向计算设备需要旋转的角度
     * @param orientation 角度
     */
    @Override
    public void setPictureRotate(int orientation) {
        // An unknown orientation leaves mLatestRotation at its previous value instead of resetting
        // it.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Rounds to the nearest multiple of 90: 100 gives (145 / 90) * 90 = 90, and 350 gives (395
        // / 90) * 90 = 360.
        int actualOrientation = (orientation + 45) / 90 * 90;
        Integer direction = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean facingFront = direction != null && direction == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            // A front lens mirrors the device rotation, so the rotation is subtracted from the
            // sensor angle instead of added.
            actualOrientation = -actualOrientation;
        }
        // Adding 360 keeps the sum non-negative before the modulo. Back lens, sensor 90, device
        // 100: (90 + 90 + 360) % 360 = 180. Front lens with the same numbers: (90 - 90 + 360) %
        // 360 = 0.
        mLatestRotation = (sensorOrientation + actualOrientation + 360) % 360;
    }

    @Override
    public void openCamera() {
        // The order of setup matters. The background thread starts first because the YUV listener
        // and the device and session callbacks run on mBackgroundHandler. The readers exist before
        // openCamera so that onOpened can add their surfaces. The device open itself completes
        // asynchronously in mStateCallback. A CameraAccessException is only printed.
        LogHelper.d(TAG, "openCamera");
        startBackgroundThread();
        mOrientationEventListener.enable();
        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // CameraHelper chooses the JPEG size from the JPEG output sizes and Point(3, 4). That
            // size becomes both the JPEG reader's size and the superclass pictureSize.
            Size largestPictureSize = CameraHelper.getCamera2PictureSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Point(3, 4));
            pictureSize = new com.tormerel.dental.camera.model.Size(largestPictureSize.getWidth(), largestPictureSize.getHeight());
            DisplayMetrics screenSize = UiUtil.getRealSize(mActivity);
            // The preview size is chosen from the sizes a SurfaceTexture can receive, using the
            // real screen width. mPreviewSize feeds setPreviewSurface and getRect; previewSize
            // feeds the YUV reader and the YUV-to-JPEG conversion.
            mPreviewSize = CameraHelper.getCamera2PreviewSize(map.getOutputSizes(SurfaceTexture.class),
                    screenSize.widthPixels, new Point(3, 4));
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            LogHelper.d(TAG, "picture size: " + largestPictureSize.getWidth() + "*" + largestPictureSize.getHeight());

            // 选择所支持的最大的尺寸（图片拍摄最终的尺寸）
            mImageReader = ImageReader.newInstance(largestPictureSize.getWidth(), largestPictureSize.getHeight(),
                                    ImageFormat.JPEG, 5);
            // Called after the JPEG reader exists, because setImageAvailableListener does nothing
            // while mImageReader is null.
            setImageAvailableListener(jpegImageAvailableListener);

            // The YUV reader uses the preview size and holds at most two images. Its listener
            // closes each image, since the reader cannot hand out more than two at once.
            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);
            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);
            // Returns at once; onOpened stores the device and continues with initPreviewRequest on
            // the background thread.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseCamera() {
        // Also reached from onDisconnected and onError. Each field is nulled after closing, so
        // later calls to startPreview, stopPreview, handleZoom and focusOnPoint see null and
        // return early until openCamera runs again.
        LogHelper.d(TAG, "releaseCamera");
        // The session is closed before the device and the device before the readers, and the
        // background thread stops last.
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
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener){
        // The listener can only be attached once openCamera has created the reader; an earlier
        // call is logged and dropped.
        if (mImageReader == null) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }
        mImageReader.setOnImageAvailableListener(listener, null);
    }

    /**
     * 设置Surface
     *
     * @param surface 表面视图
     */
    @Override
    public void setSurface(Surface surface) {
        // Only stores the surface; it is used at the next initPreviewRequest, not by a session
        // already running.
        mPreviewSurface = surface;
    }

    public void setPreviewSurface(SurfaceTexture surface) {
        // Needs mPreviewSize from openCamera. Sizing the texture's buffer to the chosen preview
        // size makes it match the stream the camera writes into it.
        surface.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());//根据选择的预览尺寸设置
        mPreviewSurface = new Surface(surface);  //以上设置用于配置previewBuilder及createCaptureSession中
    }

    /**
     * 用于连接相机
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        // Runs on mBackgroundHandler. The device must be stored before initPreviewRequest, which
        // builds the request and the session from it.
        @Override
        public void onOpened(CameraDevice camera) {
            LogHelper.d(TAG, "onOpened");
            mCameraDevice = camera;//获取CameraDevice
            initPreviewRequest();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            LogHelper.d(TAG, "onDisconnected");
            // Releases the session, the readers and the background thread as well; the camera must
            // be reopened with openCamera afterwards.
            releaseCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // The error code is only logged; the same full release follows as for a disconnect.
            LogHelper.e(TAG, "Camera Open failed, error: " + error);
            releaseCamera();
        }
    };

    /**
     * Builds the one request builder that the preview, focus, precapture and still requests all
     * share. Every request built from it targets the preview surface and both readers, so each
     * frame of any repeating request yields a preview frame, a YUV image and a JPEG. The session
     * lists the same three surfaces because a request may only target outputs of its own session.
     * Creating a session on a device replaces the previous one.
     */
    private void initPreviewRequest() {
        try {
            //创建预览请求,
            mImageCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mImageCaptureBuilder.addTarget(mPreviewSurface);
            mImageCaptureBuilder.addTarget(mPreviewImageReader.getSurface());
            mImageCaptureBuilder.addTarget(mImageReader.getSurface());

            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The session is stored first so that the null check in startPreview
                            // passes.
                            mCaptureSession = session;
                            //设置自动聚焦
                            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            //设置自动曝光模式
                            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON);
                            //开启闪光灯常亮
                            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE,
                                    CaptureRequest.FLASH_MODE_TORCH);
                            // This snapshot is what startPreview repeats. Continuous-picture AF,
                            // AE on and the torch are the preview defaults that unlockFocus later
                            // restores.
                            mPreviewRequest = mImageCaptureBuilder.build();
                            //开启相机预览
                            startPreview();
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession session) {
                            // Only logged; mCaptureSession is not assigned, so on a first open the
                            // preview methods keep returning early.
                            LogHelper.e(TAG, "ConfigureFailed. session: mCaptureSession");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        // Clears stopTakePicture, then repeats the mPreviewRequest snapshot with
        // mAfCaptureCallback as its listener; while mState is STATE_PREVIEW, its results change
        // nothing. A repeating request replaces whichever one the session was repeating, including
        // the still burst.
        LogHelper.d(TAG, "startPreview");
        stopTakePicture = false;
        if (mCaptureSession == null || mImageCaptureBuilder == null) {
            Log.w(TAG, "startPreview: mCaptureSession or mImageCaptureBuilder is null");
            return;
        }
        try {
            //发送请求
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止预览
     */
    @Override
    public void stopPreview() {
        // Stops the repeating request only; single captures already submitted still complete.
        LogHelper.d(TAG, "stopPreview");
        if (mCaptureSession == null || mImageCaptureBuilder == null) {
            Log.w(TAG, "stopPreview: mCaptureSession or mImageCaptureBuilder is null");
            return;
        }
        try {
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始拍照
     */
    public void takePicture() {
       // Starts the focus-then-capture path. lockFocus moves mState to STATE_WAITING_LOCK, and
       // mAfCaptureCallback.process finishes the sequence from the results.
       lockFocus();
    }

    /**
     * 锁定焦点
     */
    private void lockFocus() {
        // Sets AF_TRIGGER_START on the shared builder and sends it once. mState must change before
        // the capture is submitted, so that its first result is read as a lock result. The trigger
        // stays on the builder until captureStillPicture, unlockFocus or the focus-complete path
        // sets it back to idle.
        try {
            // This is how to tell the camera to lock focus.
            // 告诉相机AF处于触发状态
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // Tell #mAfCaptureCallback to wait for the lock.
            mState = STATE_WAITING_LOCK;
            LogHelper.d(TAG, "锁定状态：" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_LOCK) + "\t" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);//提交一次请求
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消锁定焦点,继续预览
     */
    private void unlockFocus() {
        // Returns from a burst or a lock to plain preview. mState is reset first so that the
        // results of the captures below pass through process without acting. abortCaptures drops
        // pending and in-flight requests such as the still burst, and stopRepeating ends the
        // repeat.
        if (null == mImageCaptureBuilder || mCaptureSession == null) return;
        Log.d(TAG, "unlockFocus----1");
        try {
            mState = STATE_PREVIEW;
            mCaptureSession.abortCaptures();
            mCaptureSession.stopRepeating();
            Log.d(TAG, "unlockFocus----2");
            // AF_TRIGGER_CANCEL with AUTO mode, sent as single captures, releases any focus lock
            // before continuous focus is restored.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            // After this, the camera will go back to the normal state of preview.
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);

            Log.d(TAG, "unlockFocus----4");
            //会话恢复预览请求，重置一些必要配置，自动曝光和自动聚焦
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // Both triggers go back to idle before the builder is repeated; otherwise every
            // repeated frame would resend the cancel or a leftover precapture start. The builder
            // itself is repeated rather than mPreviewRequest, so any focus regions and crop region
            // it holds stay in effect.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            Log.d(TAG, "unlockFocus----5");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Results from the still-capture request, drained by the JPEG listener: each image takes its
     * own result by its timestamp, and those of the images dropped before it (see resultOf).
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<CaptureResult>();
    /**
     * 只处理帧号能被该值整除的JPEG帧
     */
    int JPEG_PROCESS_INTERVAL = 3;

    /**
     * 拍摄静态图片
     */
    public void captureStillPicture() {
        // Does nothing once stopTakePicture is set, so a lock or precapture result that arrives
        // after a stop starts no burst.
        if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        try {
            final Integer afState = mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, afState);
            final Integer aeMode = mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
            final Integer antiBandingMode = mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antiBandingMode);
            //拍摄时的闪光灯状态
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            //根据设备方向计算设备需要旋转的角度
            mImageCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            //设置捕捉的图片的图片质量
            mImageCaptureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            // The focus lock's and the precapture's START go no further than their own requests:
            // the repeating still request would send them again on every frame.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            //获取预览现时正在使用的缩放比例，再设置给拍讯用的builder,这样才能保证是同一缩放比例
            Rect zoomRect = mImageCaptureBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            // The crop region is null until handleZoom first sets one. Setting it again only when
            // present keeps the burst at the same zoom as the preview.
            if (zoomRect != null) {
                mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }

            // A task on the background thread sets the flag, so it turns on only after the tasks
            // already queued there. With no handler, the flag stays false and the JPEG listener
            // saves nothing.
            if (mBackgroundHandler != null) {
                //在后台线程中设置saveImageFlag为true
                mBackgroundHandler.post(() -> saveImageFlag.set(true));
            }
            // Replaces the preview repeat with a repeating still request. Each frame delivers a
            // JPEG and queues its TotalCaptureResult for pairing, until stopTakePicture,
            // unlockFocus or a startPreview replaces or stops the repeat. This listener is not
            // mAfCaptureCallback, so process sees no results during the burst.
            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session,
                                                       CaptureRequest request, TotalCaptureResult result) {
                            try{
                                // The queue is an unbounded LinkedBlockingQueue, so put does not
                                // wait for room. If the thread is interrupted, the exception is
                                // printed and this result is not queued.
                                captureResultBlockingQueue.put(result);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }

                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the JPEG orientation from the specified device orientation.
     *
     * @param rotation The device orientation.
     * @return The JPEG orientation (one of 0, 90, 180, and 270)
     */
    private int getJpegOrientation(int rotation) {
        // Uses the same formula as setPictureRotate, but the angle is returned for
        // JPEG_ORIENTATION instead of stored; an unknown orientation yields 0.
        if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return 0;
        }
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Round device orientation to a multiple of 90
        rotation = (rotation + 45) / 90 * 90;

        // Reverse device orientation for front-facing cameras
        boolean facingFront =
                mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                        == CameraCharacteristics.LENS_FACING_FRONT;
        // Front example: sensor 270 and device 90 give rotation -90 and (270 - 90 + 360) % 360 =
        // 180. A back lens with sensor 90 at device 0 gives 90.
        if (facingFront) {
            rotation = -rotation;
        }

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        int jpegOrientation = (sensorOrientation + rotation + 360) % 360;
        LogHelper.d(TAG, "jpegOrientation: " + jpegOrientation);
        return jpegOrientation;
    }

    @Override
    public boolean isFrontCamera() {
        // True only for id 1, one of the two ids switchCamera toggles between.
        return mCameraId == 1;
    }

    @Override
    public com.tormerel.dental.camera.model.Size getPreviewSize() {
        // previewSize is filled in openCamera; these three getters rely on it having run.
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
     * 切换摄象头
     */
    @Override
    public void switchCamera() {
        // 切换ID
        mCameraId ^= 1;
        // XOR flips between 0 and 1. The full release and reopen recompute the sizes and readers
        // for the other lens; mPreviewSurface is kept and reused by the new session.
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        releaseCamera();
        openCamera();
    }

    /**
     * 选择合适的尺寸
     *
     * @param sizes 尺寸
     * @param width 屏幕宽
     * @param height 屏幕高
     * @param aspectRatio 比例
     * @return Size
     */
    private Size chooseOptimalSize(Size[] sizes, int width, int height, Size aspectRatio) {
        // 根据屏幕方向,设置宽高比
        int totalRotation = getRotation();
        // When getRotation yields 90 or 270, the requested width and height are swapped before
        // matching, so a 1080x1920 request is matched as 1920x1080.
        boolean swapRotation = totalRotation == 90 || totalRotation == 270;
        int rotatedWidth = swapRotation ? height : width;
        int rotatedHeight = swapRotation ? width : height;
        return getSuitableSize(sizes, rotatedWidth, rotatedHeight, aspectRatio);
    }

    /**
     * Maps the display rotation through the switch below, adds the sensor angle plus 270 modulo
     * 360, and stores the result in mDisplayRotate, which getRect reads. With sensor 90:
     * ROTATION_0 gives (90 + 90 + 270) % 360 = 90, and ROTATION_90 gives (0 + 90 + 270) % 360 = 0.
     */
    private int getRotation() {
        //获取当前窗口管理器的默认显示设备的当前屏幕方向，并换算为角度
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 90;
                break;
            case Surface.ROTATION_90:
                degrees = 0;
                break;
            case Surface.ROTATION_180:
                degrees = 270;
                break;
            case Surface.ROTATION_270:
                degrees = 180;
                break;
            default:
                break;
        }
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        degrees = (degrees + sensorOrientation + 270) % 360;
        mDisplayRotate = degrees;
        return degrees;
    }

    /**
     * 从采样大小集中选取与给定宽高最小差值的尺寸
     *
     * @param sizes 尺寸
     * @param width 屏幕宽
     * @param height 屏幕高
     * @param aspectRatio 比例
     * @return Size
     */
    private Size getSuitableSize(Size[] sizes, int width, int height, Size aspectRatio) {
        // Keeps only sizes whose height exactly equals the width times aspectRatio's height/width,
        // compared as floats. Among those it returns the size whose width is nearest the requested
        // width; an exact width returns at once, and ties keep the earlier size. With aspectRatio
        // 4x3 the ratio is 0.75, so 1440x1080 qualifies and 1920x1080 does not. If nothing
        // qualifies, index stays 0 and sizes[0] is returned whatever its ratio.
        int minDelta = Integer.MAX_VALUE;
        int index = 0;
        //根据拍摄的图片高宽比 设置预览高宽比
        float currentRatio = aspectRatio.getHeight() * 1.0f / aspectRatio.getWidth();
        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + currentRatio);
        for (int i = 0; i < sizes.length; i++) {
            Size size = sizes[i];
            //高宽比一致,才考虑宽
            if (size.getWidth() * currentRatio == size.getHeight()) {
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

    @Override
    public void setCameraParameters() {

    }

    @Override
    public void toggleFlashlight(boolean open) {

    }

    @Override
    public void handleZoom(boolean isZoomIn) {
        // Needs an open device, loaded characteristics and a built request; otherwise it is a
        // no-op.
        if (null == mCameraDevice || null == mCameraCharacteristics || null == mImageCaptureBuilder)
            return;
        // 缩放范围（1.0~最大缩放值）
        float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);
        // mZoom moves one step per call and stays within 0 to 100: it grows only while below 100
        // and shrinks only while above 0.
        if (isZoomIn && mZoom < 100) {
            mZoom++;
        } else if (mZoom > 0) {
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);
        //活动阵列中心的矩形区域，就是屏幕可见区域
        Rect m = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        //宽度缩放一定比例后，裁剪区域的宽度
        //高度缩放一定比例后，裁剪区域的高度   ---可以根据缩放比例  计算出 裁剪区域的宽高
        int cropW = (int) ((m.width() - (m.width() / maxZoom)) / 100 / 2) * mZoom;
        // Each step trims a fixed margin from each side, truncated to an int before it is
        // multiplied by mZoom. With active width 4000 and maxZoom 10: (4000 - 400) / 100 / 2 = 18,
        // so mZoom 100 trims 1800 from each side and leaves 400 = 4000 / 10. The height works the
        // same way.
        int cropH = (int) ((m.height() - (m.height() / maxZoom)) / 100 / 2) * mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
        //获取mZoom对应的缩放比例的屏幕中间裁剪区域
        Rect scalerRect = new Rect(m.left + cropW, m.top + cropH, m.right - cropW, m.bottom - cropH);
        //最后将对应的参数设置给mImageCaptureBuilder,并更新mPreviewRequest
        mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, scalerRect);
        // The crop region lives on the shared builder, so focus, precapture and still requests
        // built later carry the same zoom. The snapshot is rebuilt and repeated again so the
        // preview shows the zoom now.
        mPreviewRequest = mImageCaptureBuilder.build();
        startPreview();
    }

    /**
     * 聚焦上一次时间戳
     */
    long focusTimestamp;

    /**
     * 根据指点聚焦
     *
     * @param x           坐标点
     * @param y           坐标点
     * @param areaWidth   区域宽度
     * @param areaHeight  区域高度
     * @param width       视图宽度
     * @param height      视图高度
     * @param description 描述
     */
    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int width, int height, String description) {
        // Calls within 2000 ms of the last call that passed this check are dropped. The timestamp
        // is taken before the null and stop checks, so a call that returns early still starts a
        // new window.
        if (focusTimestamp != 0 && System.currentTimeMillis() - focusTimestamp < 2000) {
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
        // If a burst is armed, compareAndSet clears the flag atomically and unlockFocus returns
        // the session to preview, so the focus request below does not run into the still repeat.
        if (saveImageFlag.compareAndSet(true, false)) {//正处于拍照回调,需要重置相机状态
            LogHelper.i(TAG, "点击聚焦,取消聚焦---1");
            unlockFocus();
            LogHelper.i(TAG, "点击聚焦,取消聚焦成功---2");
            saveImageFlag.set(false);
        }
        // The focus work is posted to run 300 ms later on the background thread, where the capture
        // callbacks also run.
        mBackgroundHandler.postDelayed(() -> {
            Rect touchRect = getRect(x, y, width, height);
            LogHelper.d(TAG, "view size [" + width + "*" + height + "]," +
                    "preview size [" + previewSize.width + "*" + previewSize.height + "]," +
                    "计算后聚焦区域位置=" + touchRect.flattenToString());
            // The same tapped rectangle, in active-array coordinates, weights both AF and AE
            // metering at the maximum weight.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{
                    new MeteringRectangle(touchRect, MeteringRectangle.METERING_WEIGHT_MAX)
            });
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{
                    new MeteringRectangle(touchRect, MeteringRectangle.METERING_WEIGHT_MAX)
            });
            // AUTO mode, the AF start trigger and the AE precapture start are sent together in one
            // capture, so the lens scans on the tapped area. onCaptureCompleted resets both
            // triggers to idle once this request completes.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // The tag stays on the builder and marks every request built from it until
            // onCaptureCompleted clears it; that is how the callback tells the focus request
            // apart.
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
     * Maps a tap in view coordinates to a metering rectangle in sensor active-array coordinates,
     * in three stages: view to displayed preview, preview to crop region, and crop region to
     * active array. Example used below: preview 1440x1080, mDisplayRotate 90, view 1080x2000, tap
     * at (540, 1000), crop region 4000x3000 at (0, 0).
     */
    Rect getRect(double x, double y, int width, int height) {
        int previewWidth = mPreviewSize.getWidth();
        int previewHeight = mPreviewSize.getHeight();
        // getRotation reads the display's rotation at the tap into mDisplayRotate.
        getRotation();
        //旋转后,宽高互换
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            previewWidth = mPreviewSize.getHeight();
            previewHeight = mPreviewSize.getWidth();
        }
        double movePreviewX = 0;
        double movePreviewY = 0;
        //以宽铺满
        double scale;
        // True when the preview is relatively taller than the view. Then the preview is scaled to
        // the view's width, and half the hidden height is added back to y; otherwise it is scaled
        // to the height, and half the hidden width goes to x. Example: 1440 * 1080 is not above
        // 1080 * 2000, so scale = 2000 / 1440 ≈ 1.389 and movePreviewX = (1080 - 777.6) / 2 =
        // 151.2.
        if (previewHeight * width > previewWidth * height) {
            scale = width * 1.0 / previewWidth;
            movePreviewY = (previewHeight - height / scale) / 2.0;
        } else {//以高铺满
            scale = height * 1.0 / previewHeight;
            movePreviewX = (previewWidth - width / scale) / 2.0;
        }
        //(x,y)=点击位置,还原为原图上的相对点位置=y+moveY  x+moveX
        x = x / scale + movePreviewX;
        // Example: x = 540 / 1.389 + 151.2 = 540 and y = 1000 / 1.389 = 720 in the rotated
        // preview.
        y = y / scale + movePreviewY;
        //如果"最终生成的图像"跟捕获图像角度不一致,还需要还原一次,(x,y)返回 竖屏状态下的点位置
        if (90 == mDisplayRotate) {
            // Turns the point back into the unrotated preview frame: 90 maps (x, y) to (y, height
            // - x), and 270 maps it to (width - y, x). Example: (540, 720) becomes (720, 1080 -
            // 540) = (720, 540), the centre of 1440x1080.
            double tmp = x;
            x = y;
            y = mPreviewSize.getHeight() - tmp;
        } else if (270 == mDisplayRotate) {
            double tmp = x;
            x = mPreviewSize.getWidth() - y;
            y = tmp;
        }
        //当前缩放区域,一般是整张图片区域,缩放后就是局部区域
        Rect cropRegion = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        // Read from the last built mPreviewRequest, so it reflects the zoom as of the last
        // handleZoom. With no crop set, the full active array is used.
        if (cropRegion == null) {
            LogHelper.e(TAG, "can't get crop region");
            cropRegion = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        int cropWidth = cropRegion.width();
        int cropHeight = cropRegion.height();
        double movedX = 0;
        double movedY = 0;
        double flitScale;
        // The same fill test, between the preview and the crop region. Example: 1080 * 4000 equals
        // 1440 * 3000, so the width branch runs with flitScale = 4000 / 1440 ≈ 2.778 and movedY =
        // 0, which maps (720, 540) to (2000, 1500).
        if (mPreviewSize.getHeight() * cropWidth > mPreviewSize.getWidth() * cropHeight) {
            //以高铺满,X轴多余的资源浪费了,需要剪切多余一半到左边
            flitScale = cropHeight * 1.0 / mPreviewSize.getHeight();
            movedX = (cropWidth - mPreviewSize.getWidth() * flitScale) / 2.0;
        } else {//以宽铺满
            flitScale = cropWidth * 1.0 / mPreviewSize.getWidth();
            movedY = (cropHeight - mPreviewSize.getHeight() * flitScale) / 2.0;
        }
        //(x,y)=缩放前整图上的点坐标
        x = x * flitScale + movedX;
        y = y * flitScale + movedY;
        //加上缩放区域的偏移
        x += cropRegion.left;
        // The crop region is in active-array coordinates, so its origin is added to get sensor
        // coordinates.
        y += cropRegion.top;
        //聚焦15%区域
        double tapAreaRatio = 0.15;
        // The rectangle spans 15% of the crop region's width and height around the point, clamped
        // to the crop region, so near an edge it shrinks instead of shifting. Example: centre
        // (2000, 1500) gives left 1700, right 2300, top 1275 and bottom 1725.
        Rect rect = new Rect();
        // x within the crop region's left and right
        rect.left = clamp((int) (x - tapAreaRatio / 2 * cropRegion.width()), cropRegion.left, cropRegion.right);
        rect.right = clamp((int) (x + tapAreaRatio / 2 * cropRegion.width()), cropRegion.left, cropRegion.right);
        // y within its top and bottom
        rect.top = clamp((int) (y - tapAreaRatio / 2 * cropRegion.height()), cropRegion.top, cropRegion.bottom);
        rect.bottom = clamp((int) (y + tapAreaRatio / 2 * cropRegion.height()), cropRegion.top, cropRegion.bottom);
        return rect;
    }

    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * 聚焦后拍照
     *
     * @param raw   raw
     * @param jpeg  jpeg
     * @param error error
     */
    @Override
    public void takePicture(PictureCallback raw, PictureCallback jpeg, ErrorCallback error) {
        // Starts the still burst at once with the current builder settings, without the focus lock
        // and precapture sequence that takePicture() runs first.
        LogHelper.d(TAG, "聚焦后拍照");
        captureStillPicture();
    }

    /**
     * 停止拍照
     */
    @Override
    public void stopTakePicture() {
        // Ends a burst; mState returns to preview so that late results start nothing. For three
        // fixed device identifiers, in-flight captures are aborted and 100 ms pass before the
        // repeat is stopped. Then startPreview repeats the mPreviewRequest snapshot and sets
        // stopTakePicture back to false.
        LogHelper.d(TAG, "停止拍照");
        mState = STATE_PREVIEW;
        // The preview's JPEGs are no longer saved, nor paired with the results left by the burst.
        saveImageFlag.set(false);
        captureResultBlockingQueue.clear();
        if (mCaptureSession != null) {
            try {
                if (deviceInfo.equalsIgnoreCase("HONOR ELZ-AN00")
                        || deviceInfo.equalsIgnoreCase("HONOR NTH-AN00")
                        || deviceInfo.equalsIgnoreCase("HONOR NTH-AN20")) {
                    mCaptureSession.abortCaptures();
                    SystemClock.sleep(100);
                }
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        startPreview();
        LogHelper.d(TAG, "停止拍照成功");
    }

    /**
     * 获取当前打开的相机设备描述
     * @return String
     */
    @Override
    public String getCamera() {
        // Empty string while no device is open; otherwise the device object's toString.
        return mCameraDevice == null ? "" : mCameraDevice.toString();
    }

    /**
     * Shared listener for the preview repeat, the focus lock, the AE precapture and the tap-focus
     * requests. Completed and partial results both go to process, which advances mState from
     * STATE_WAITING_LOCK to STATE_PICTURE_TAKEN, passing through the precapture states when AE has
     * not converged. Results of the FOCUS_TAG request instead restart the repeat.
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        /**
         * 触发自动曝光预拍照序列
         */
        protected void triggerAECaptureSequence() {
            // Sends one capture with AE_PRECAPTURE_TRIGGER_START and moves to
            // STATE_WAITING_PRE_CAPTURE. The string tag differs from FOCUS_TAG, so its results go
            // to process. The trigger stays on the builder until captureStillPicture sets it to
            // idle; failures are only logged.
            LogHelper.d(TAG, "执行预拍照操作");
            try {
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                mState = STATE_WAITING_PRE_CAPTURE;
                mImageCaptureBuilder.setTag("执行预拍照操作");
                mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            } catch (Exception e) {
                LogHelper.d(TAG, "执行预拍照操作失败");
            }
        }

        // Runs for every result. STATE_PREVIEW and STATE_PICTURE_TAKEN pass through without
        // acting, which keeps a burst from being started twice.
        private void process(CaptureResult result) {
            switch (mState) {
                case STATE_PREVIEW: {
                    break;
                }
                case STATE_WAITING_LOCK: {
                    // No AF state means there is no focus to wait for, so the burst starts
                    // directly. The listed states count as settled; any other state, such as an
                    // active scan, waits for the next result.
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (afState == null) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState ||
                            afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        // Once focus settles, AE decides: converged or unreported exposure goes
                        // straight to the burst, and anything else runs the precapture sequence
                        // first.
                        aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        //自动曝光已收敛或无曝光状态时直接拍照,否则先触发预拍照
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            // mState changes before captureStillPicture, so results arriving
                            // afterwards fall to the default branch.
                            mState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            triggerAECaptureSequence();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRE_CAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Moves on once AE reports PRECAPTURE, FLASH_REQUIRED or CONVERGED, or reports
                    // nothing; the next state then waits for PRECAPTURE to end.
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
                    // Starts the burst on the first result whose AE state is absent or is no
                    // longer PRECAPTURE.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                default:
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results feed the same state machine, so a transition may happen before the
            // full result arrives.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Tags are compared by reference with FOCUS_TAG, so only requests built while the
            // builder held that exact constant match.
            if (request.getTag() == FOCUS_TAG) {
                LogHelper.i(TAG, "聚焦完成后回调,4");
                // Both triggers are reset and the tag is cleared before the repeat is built;
                // otherwise every repeated frame would restart the scan and the precapture and
                // keep matching FOCUS_TAG.
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                mImageCaptureBuilder.setTag("");
                LogHelper.d(TAG, "AF model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE)
                        + ",AE model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
                try {
                    // In STATE_WAITING_LOCK the repeated results run process, so a tap focus ends
                    // in captureStillPicture once AF settles, unless a stop was requested.
                    if(stopTakePicture){
                        LogHelper.i(TAG, "已经调用停止拍照,不拍照保持预览");
                        mState = STATE_PREVIEW;
                    }else{
                        //用于判断聚焦完成
                        mState = STATE_WAITING_LOCK;
                    }
                    // Repeats the builder itself, keeping AUTO mode and the tapped regions,
                    // instead of the mPreviewRequest snapshot.
                    mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                process(result);
            }
        }
    };
    /**
     * NV21 buffer of height * stride * 3 / 2 bytes, allocated on the first converted frame and
     * reused; its size is fixed by the stride seen then.
     */
    protected byte[] nv21;
    /**
     * Latest preview frame as JPEG bytes, replaced as a whole on the background thread; null until
     * the first conversion.
     */
    private byte[] previewImageData;
    /**
     * 正在进行take picture
     */
    private AtomicBoolean saveImageFlag = new AtomicBoolean(false);
    /**
     * Handles every JPEG the reader produces, during preview as well as in a burst, since all
     * requests target the JPEG reader. Only frames that have a paired result and a frame number
     * divisible by JPEG_PROCESS_INTERVAL, and that arrive while saveImageFlag is set, are passed
     * on for saving.
     */
    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        // frames and initialTime measure the frame rate over windows of 30 images, for the log.
        private int frames = 0;
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        @Override
        public void onImageAvailable(ImageReader reader) {
            // try-with-resources closes the image on every return path, which the reader needs
            // before it can hand out more images.
            try (Image image = reader.acquireLatestImage()) {
                if(stopTakePicture){
                    LogHelper.i(TAG, "已经调用停止拍照直接返回");
                    return;
                }
                // The image's own result, with those of the images dropped before it.
                CaptureResult captureResult = resultOf(image, captureResultBlockingQueue);
                if (image == null || image.getFormat() != ImageFormat.JPEG) {
                    return;
                }
                // Example: 30 images in 1.5 s gives round(30 * 1e9 / 1.5e9) = 20 fps; the window
                // then restarts.
                if (++frames % 30 == 0) {
                    long currentTime = SystemClock.elapsedRealtimeNanos();
                    long fps = Math.round(frames * 1.0E9 / (currentTime - initialTime));
                    LogHelper.d(TAG, "frame# : " + frames + ", approximately " + fps + " fps");
                    frames = 0;
                    initialTime = SystemClock.elapsedRealtimeNanos();
                }
                if (captureResult == null) {
                    return;
                }
                // Sensor size and focal length are recorded for each image, from the
                // characteristics and from the image's own result. When the result has no focal
                // length, the lens's first listed focal length is used.
                cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                focalLength = captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
                if (focalLength == null) {
                    focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                }
                // With JPEG_PROCESS_INTERVAL at 3, of frames 300 to 305 only 300 and 303 are
                // saved. Checking saveImageFlag here lets a stop or a tap focus end saving at
                // once.
                if (image.getFormat() == ImageFormat.JPEG && (captureResult.getFrameNumber() % JPEG_PROCESS_INTERVAL == 0) && saveImageFlag.get()) {
                    long start = System.currentTimeMillis();
                    byte[] data = ImageUtil.imageToByteArray(image);
                    if (data == null || data.length == 0) return;
                    // The message holds the bytes until the saver has written them.
                    Message message = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                    // The encoded bytes go to mImageSaverHandler as a MSG_SAVE_IMAGE message.
                    mImageSaverHandler.sendMessage(message);
                }
            } catch (InterruptedException e) {
                LogHelper.d(TAG, "get CaptureResult failed.");
            }
        }
    };

    /**
     * Counts the YUV conversion tasks posted to the background thread; only every
     * PROCESS_INTERVAL-th task converts.
     */
    private long currentFrameIndex = 0;

    /**
     * Copies the three planes of each YUV_420_888 preview frame into reused arrays and posts a
     * task. For one task in PROCESS_INTERVAL, that task repacks the planes to NV21 and compresses
     * them into previewImageData. Exceptions are printed and the frame is skipped.
     */
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        //预览图像数据所需Array
        private byte[] y, u, v;
        // 线程锁，用于同步预览图像数据处理逻辑
        private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage takes the oldest image; closing it through try-with-resources frees
            // one of the reader's two slots.
            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    // 获取预览图像数据
                    Image.Plane[] planes = image.getPlanes();
                    mPreviewImageDataLock.lock();
                    // 确保指定容量
                    if (y == null) {
                        // Y 通道
                        y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
                        // U、V 通道
                        u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
                        // The arrays are sized from the first frame's remaining plane bytes and
                        // reused for every later frame.
                        v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
                    }
                    // A frame is copied only when its Y plane holds exactly y.length bytes; other
                    // frames are skipped.
                    if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
                        // 依次获取 YUV 分量
                        planes[0].getBuffer().get(y);
                        planes[1].getBuffer().get(u);
                        planes[2].getBuffer().get(v);
                        // Rows may be padded, so the row stride, not the width, serves as the line
                        // width for nv21 and the YuvImage.
                        final int stride = planes[0].getRowStride();
                        mBackgroundHandler.post(() -> {
                            // Only one task in PROCESS_INTERVAL converts; the others just advance
                            // the counter.
                            if (currentFrameIndex++ % PROCESS_INTERVAL == 0) {
                                if (nv21 == null) {
                                    nv21 = new byte[previewSize.height * stride * 3 / 2];
                                }
                                //颜色空间转换,YUV转JPEG
                                // Yuv422
                                if (y.length / u.length == 2) {
                                    // The ratio of Y length to U length picks the repacking: 2
                                    // goes to yuv422ToYuv420sp, 4 goes to yuv420ToYuv420sp, and
                                    // any other ratio leaves nv21 with its previous contents.
                                    // Example: 1,555,200 Y bytes over 388,800 U bytes gives 4.
                                    ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                                } else if (y.length / u.length == 4) {
                                    // Yuv420
                                    ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                                }
                                // The NV21 image is stride pixels wide, so that each padded row
                                // lines up.
                                YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21,
                                        stride,
                                        previewSize.height,
                                        null);
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // Compressing only the rectangle from 0 to width and 0 to height
                                // drops the stride padding; quality is 100.
                                yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100,
                                        byteArrayOutputStream);
                                previewImageData = byteArrayOutputStream.toByteArray();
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
     * 获取预览图像数据
     */
    @Override
    public byte[] getPreviewImage(int width, int height) {
        // Returns the latest bytes produced by the YUV listener, or null before the first
        // conversion.
        return previewImageData;
    }

    /**
     * 对预览图像进行截图
     *
     * @param width int
     * @param height height
     * @return 截取ROI后图像的数据
     */
    @Override
    public byte[] cropRoi(int width, int height) {
        // Decodes the latest preview JPEG as RGB_565, rotates it by getLatestRotation and scales
        // it to width x height. It then cuts a box width * 0.25 wide and 110 high, centred where
        // the screen's centre lands when the screen rectangle is fitted into width x height.
        // crop_model from the activity's preferences picks the fit: 0 is START, 1 is CENTER, and
        // other values are END. Returns JPEG bytes, or an empty array when there is no preview
        // frame.
        if (null != previewImageData && previewImageData.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565; //降低色彩位深

            Bitmap bitmap = BitmapFactory.decodeByteArray(previewImageData, 0, previewImageData.length, options);
            bitmap = ImageUtil.rotateBitmap(bitmap, getLatestRotation(), 1);
            // 保持与屏幕大小一致
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            int offsetX = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
            int offsetY = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
            int model = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);
            DisplayMetrics outMetrics = UiUtil.getRealSize(mActivity);
            Matrix matrix;
            int bottomShift = 50;
            int roiWidth = (int) (width * 0.25);
            int roiHeight = 110;
            int left = (width - roiWidth) / 2 + offsetX; //加上微调距离
            int top = 0;
            if (model == 0) {
                matrix = new Matrix();
                top = (outMetrics.heightPixels - roiHeight) / 2;
                matrix.setRectToRect(new RectF(0, 0, outMetrics.widthPixels, outMetrics.heightPixels), new RectF(0, 0, width, height), Matrix.ScaleToFit.START);
            } else if (model == 1) {
                matrix = new Matrix();
                top = (height - roiHeight) / 2;
                // Example for model 1: fitting a 1080x2400 screen into 1080x1440 scales by min(1,
                // 0.6) = 0.6 and centres it horizontally with offset (1080 - 648) / 2 = 216, so
                // the screen centre (540, 1200) maps to (540, 720).
                matrix.setRectToRect(new RectF(0, 0, outMetrics.widthPixels, outMetrics.heightPixels), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
            } else {
                matrix = new Matrix();
                top = (outMetrics.heightPixels - roiHeight) / 2 + offsetY - bottomShift;
                matrix.setRectToRect(new RectF(0, 0, outMetrics.widthPixels, outMetrics.heightPixels), new RectF(0, 0, width, height), Matrix.ScaleToFit.END);
            }
            LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
            final float[] src = new float[]{
                    new RectF(0, 0, outMetrics.widthPixels, outMetrics.heightPixels).centerX(),
                    new RectF(0, 0, outMetrics.widthPixels, outMetrics.heightPixels).centerY()};
            final float[] dst = new float[src.length];
            matrix.mapPoints(dst, src);
            //根据屏幕中心映射到surfaceView上的位置,反推出实际的剪切位置
            left = (int) dst[0] - roiWidth / 2;
            // With the centre at (540, 720) and a 1080-wide bitmap, the box is 270 by 110, so left
            // = 540 - 135 = 405 and top = 720 - 55 = 665.
            top = (int) dst[1] - roiHeight / 2;
            LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
            Bitmap crop = ImageUtil.cropBitmap(bitmap, left, top, roiWidth, roiHeight);

            byte[] data = ImageUtil.bitmapTojpegbytearray(crop);
            // Both bitmaps are recycled only after the crop has been encoded.
            bitmap.recycle();
            crop.recycle();
            return data;
        }
        return new byte[0];
    }

    /**
     * 获取设备支持的硬件级别
     *
     * @return int
     */
    @Override
    public int getSupportHardwareLevel() {
        // Returns 0 before openCamera has loaded the characteristics, or when the level key is
        // absent.
        if (mCameraCharacteristics == null) return 0;
        Integer level = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level != null) return level;
        return 0;
    }

    /**
     * 开始预览
     *
     * @param surfaceHolder SurfaceHolder
     */
    @Override
    public void startPreview(SurfaceHolder surfaceHolder) {
        // Switches to the holder's surface by rebuilding the session. Repeating and in-flight
        // requests are stopped first; after a 100 ms pause, initPreviewRequest builds a new
        // request and session, and their onConfigured starts the preview. Needs an open device,
        // since initPreviewRequest creates its requests from mCameraDevice.
        if (surfaceHolder == null) {
            return;
        }
        mPreviewSurface = surfaceHolder.getSurface();
        stopTakePicture = false;
        if (null != mCaptureSession) {
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            }catch (final CameraAccessException e){
                LogHelper.d(TAG, "stop repeating failed.", e);
            }
        }
        SystemClock.sleep(100);
        initPreviewRequest();
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture) {
        // Sizes the texture buffer to previewSize, wraps the texture as the new preview surface
        // and rebuilds the session; the new session starts its own repeat in onConfigured.
        if (surfaceTexture == null) {
            return;
        }
        stopTakePicture = false;
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(surfaceTexture);  //以上设置用于配置previewBuilder及createCaptureSession中
        initPreviewRequest();
        startPreview();
    }
}
