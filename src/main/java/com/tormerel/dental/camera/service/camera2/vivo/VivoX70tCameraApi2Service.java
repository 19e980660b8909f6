/*
 * Runs one Camera2 device with a JPEG ImageReader and a YUV preview ImageReader, both in a single
 * capture session with the display surface, and every request is built from one shared
 * CaptureRequest.Builder, so a setting made by one step carries into the next. A capture goes
 * through a state machine in mAfCaptureCallback: lock focus, optionally run an AE precapture, then
 * captureStillPicture replaces the preview with a repeating JPEG request whose results are queued
 * to be paired with images. The JPEG listener sends paired frames to mImageSaverHandler only while
 * saveImageFlag is set; tap focus and stopTakePicture clear the flag to end the burst. Alongside
 * this, the YUV listener turns every tenth preview frame into a JPEG that getPreviewImage and
 * cropRoi read. initPreviewRequest needs both an open device and mPreviewSurface, so the surface
 * must be set by the time the device opens, or a surface-taking startPreview must be called
 * afterwards.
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
import android.view.WindowManager;

import androidx.annotation.NonNull;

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

public class VivoX70tCameraApi2Service extends CameraService {
    private static final String TAG = "VivoX70tCameraApi2Service";
    /**
     * Tag put on the tap-focus request; when that request completes, mAfCaptureCallback resets the
     * triggers and moves to WAITING_LOCK.
     */
    private static final String FOCUS_TAG = "FOCUS_TAG";
    private CameraDevice mCameraDevice;
    /**
     * Set in onConfigured. It is null before the first configuration and after releaseCamera, and
     * several methods check for that.
     */
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;// 拍照帧图像 JPEG
    private ImageReader mPreviewImageReader;//预览帧图像 YUV_420_888
    /**
     * Chosen in openCamera from the SurfaceTexture output sizes; the base-class previewSize
     * mirrors it.
     */
    private Size mPreviewSize;//预览帧图片尺寸
    private OrientationEventListener mOrientationEventListener;
    /**
     * States read by mAfCaptureCallback.process. PREVIEW ignores results, WAITING_LOCK waits for
     * AF and AE to settle, WAITING_PRE_CAPTURE waits for the precapture to begin, and
     * WAITING_NON_PRE_CAPTURE waits for it to end. PICTURE_TAKEN matches no case, so results are
     * ignored until another step resets the state.
     */
    protected static final int STATE_PREVIEW = 0;
    protected static final int STATE_WAITING_LOCK = 1;
    protected static final int STATE_WAITING_PRE_CAPTURE = 2;
    protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3;
    protected static final int STATE_PICTURE_TAKEN = 4;
    /**
     * Written both from the caller's thread (lockFocus, unlockFocus, stopTakePicture) and from
     * capture callbacks on mBackgroundHandler.
     */
    protected int mState = STATE_PREVIEW;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraManager mCameraManager;

    /**
     * The single builder behind preview, focus lock, precapture, tap focus, zoom and still burst.
     * Each step sets keys on it and builds a snapshot, so a key such as AF mode, regions, crop
     * region or tag stays in every later request until something changes it.
     */
    private CaptureRequest.Builder mImageCaptureBuilder;

    private Surface mPreviewSurface;
    /**
     * Snapshot that startPreview() replays. It is built in onConfigured and again in handleZoom,
     * so later builder changes such as tap-focus regions are not in it until it is rebuilt.
     */
    private CaptureRequest mPreviewRequest;

    /**
     * Passed to Camera2 as the id string "0" or "1".
     */
    private int mCameraId = 0;//0=后置, 1=前置
    // 显示屏幕逆时针偏转角度
    private int mDisplayRotate = 0;
    // 设备逆时针方向偏转角度，以竖屏为0，取值范围【0,359】
    private int mDeviceOrientation = 0;
    private Activity mActivity;
    /**
     * Zoom step kept in 0..100 by handleZoom. Step 0 is the full active array; step 100 crops to
     * about 1/maxZoom of it.
     */
    private int mZoom = 0;
    private String deviceInfo;//品牌+机型，用于判断机型

    /**
     * Only fetches the camera service and builds the orientation listener. mCameraCharacteristics
     * stays null until openCamera, so setPictureRotate, getJpegOrientation and getRotation must
     * not run before then.
     */
    public VivoX70tCameraApi2Service(Activity activity) {
        super(activity);
        mActivity = activity;
        deviceInfo = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();
        mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        // Enabled by openCamera and disabled by releaseCamera. It may report ORIENTATION_UNKNOWN,
        // which getJpegOrientation turns into 0.
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 保存设备方向偏转角度，以竖屏为0，取值范围【0,359】
                mDeviceOrientation = orientation;
            }
        };
    }

    /**
     * @param deviceOrientation 取值范围[0~359]，相对于竖屏正上方为0
     */
    @Override
    public void setPictureRotate(int deviceOrientation) {
        // An unknown orientation leaves mLatestRotation at its previous value.
        // mCameraCharacteristics is read below, so openCamera must have run.
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Rounds to the nearest multiple of 90 by integer division: 44 gives 0, 45 gives 90, and
        // 350 gives 360, which the final modulo folds back.
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;
        Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean isFrontCamera = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        if (isFrontCamera) {
            // For a front lens the device angle is subtracted from the sensor angle instead of
            // added.
            deviceOrientation = -deviceOrientation;
        }
        // Example: a sensor at 90 with the device at 100 rounds to 90 and gives 180. A front
        // sensor at 270 with the device at 90 gives (270 - 90 + 360) % 360 = 180. The +360 keeps
        // the sum non-negative before the modulo.
        mLatestRotation = (sensorOrientation + deviceOrientation + 360) % 360;
    }

    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        //打开相机之前，需要先启动后台线程处理视频流，以及打开方向监听
        startBackgroundThread();
        mOrientationEventListener.enable();
        try {
            //获取相机支持相机预览的尺寸
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            // The configuration map supplies the JPEG sizes for the still reader and the
            // SurfaceTexture sizes for the preview.
            StreamConfigurationMap configMap = mCameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // picture size
            Size largest = CameraHelper.getCamera2PictureSize(
                    Arrays.asList(configMap.getOutputSizes(ImageFormat.JPEG)), new Point(3, 4));//获取相机支持的拍照尺寸
            // pictureSize and previewSize are the base class's copies of the chosen sizes, in its
            // own Size type.
            pictureSize = new com.tormerel.dental.camera.model.Size(largest.getWidth(), largest.getHeight());

            // preview size
            DisplayMetrics dm = UiUtil.getRealSize(mActivity);
            mPreviewSize = CameraHelper.getCamera2PreviewSize(
                    configMap.getOutputSizes(SurfaceTexture.class), dm.widthPixels, new Point(3, 4));//获取相机支持的预览尺寸
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            LogHelper.d(TAG, "picture size: " + largest.getWidth() + "*" + largest.getHeight());
            //创建一个用于拍照的ImageReader对象
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 5);
            // Attached here because every open creates a new reader. No handler is passed, so the
            // listener runs on the looper of the thread that called openCamera.
            setImageAvailableListener(jpegImageAvailableListener);//设置拍照帧监听器

            //创建一个用于预览的ImageReader对象
            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            // Preview frames are delivered on mBackgroundHandler instead, which
            // startBackgroundThread must already have created.
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);//设置相机预览帧监听器

            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);
            // Opening is asynchronous: mStateCallback.onOpened stores the device and builds the
            // session later, so this call does not wait.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // On a CameraAccessException the camera stays unopened, while the background thread
            // and orientation listener keep running until releaseCamera.
            e.printStackTrace();
        }
    }

    @Override
    public void releaseCamera() {
        LogHelper.d(TAG, "releaseCamera");
        // Closes the session before the device, and the readers only after both. Each field is
        // nulled, so a repeat call skips these closes.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            // Release the Camera.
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
        // The background thread is stopped last, after everything that delivers to
        // mBackgroundHandler has been closed.
        mOrientationEventListener.disable();
        stopBackgroundThread();
    }

    /*
     * 每次相机释放后重新打开，都需要重新设置监听器，避免使用之前的监听器获取预览数据
     * 相机预览和拍照获取到的图像均会回调监听器
     */
    @Override
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener onImageAvailableListener) {
        // Before openCamera or after releaseCamera there is no reader, so the listener is dropped
        // with a warning rather than kept for later.
        if (mImageReader == null) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }
        mImageReader.setOnImageAvailableListener(onImageAvailableListener, null); //设置相机预览或拍照的图像监听处理程序
    }

    @Override
    public void setSurface(Surface mPreviewSurface) {
        // Only stored; the surface takes effect at the next initPreviewRequest.
        this.mPreviewSurface = mPreviewSurface;
    }

    /**
     * Reads mPreviewSize, so openCamera must have run. The buffer size makes the texture match the
     * stream size chosen there.
     */
    public void setPreviewSurface(SurfaceTexture surfaceTexture) {
        // 设置相机预览分辨率
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(surfaceTexture);
    }

    /**
     * Targets all three surfaces, so while this request repeats, the JPEG reader also gets a frame
     * per capture; the JPEG listener discards those until saveImageFlag is set. Needs
     * mCameraDevice, mPreviewSurface and both readers.
     */
    private void initPreviewRequest() {
        try {
            mImageCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mImageCaptureBuilder.addTarget(mPreviewSurface);//预览画面
            mImageCaptureBuilder.addTarget(mPreviewImageReader.getSurface());//预览帧YUV回调
            mImageCaptureBuilder.addTarget(mImageReader.getSurface());//JPEG回调
            // The session outputs must include every surface that any later request targets.
            // Creating a new session also closes the device's previous one.
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The settings are applied here and then frozen into mPreviewRequest,
                            // so later builds start from continuous AF, AE on and torch flash.
                            mCaptureSession = session;
                            // 开启连续自动对焦模式
                            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            // 开启自动曝光
                            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

                            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);//开启闪光灯常亮
                            // 更新预览
                            mPreviewRequest = mImageCaptureBuilder.build();
                            // Starts the repeating preview on the new session.
                            startPreview();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            // On failure mCaptureSession keeps its previous value (null on the
                            // first open), and no preview starts.
                            LogHelper.e(TAG, "ConfigureFailed. session: mCaptureSession");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * stopTakePicture is reset before the null check, so the reset holds even when no session
     * exists yet. Replaying mPreviewRequest replaces any repeating request, including a running
     * still burst.
     */
    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        stopTakePicture = false;
        if (mCaptureSession == null || mImageCaptureBuilder == null) {
            Log.w(TAG, "startPreview: mCaptureSession or mImageCaptureBuilder is null");
            return;
        }
        try {
            // 使用mPreviewRequest实时更新对焦状态，并开始预览
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stops the repeating request; the session and readers stay open, so startPreview can
     * resume.
     */
    @Override
    public void stopPreview() {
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
     * Starts the state machine at the AF lock. The picture is taken later, from
     * mAfCaptureCallback, once AF and AE results allow it.
     */
    public void takePicture() {
        lockFocus();
    }


    /**
     * Filled with TotalCaptureResults by the still burst's callback in captureStillPicture,
     * drained by resultOf in the JPEG listener, and emptied by stopTakePicture.
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();

    //AF后拍照时间间隔帧数
    int JPEG_PROCESS_INTERVAL = 3;

    /**
     * Image is captured once auto focus action is executed.
     * <p/>
     * JPG图像由ImageUtil.imageToByteArray转换为byte[]后通过Message发送到
     * ImageSaverHandler中处理。
     */
    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        // Bytes of the most recent frame to be saved; this same reference is passed in the
        // message.
        byte[] data;
        // frames and initialTime feed only the rate log below.
        private int frames = 0;
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // acquireLatestImage hands back the newest buffered image and closes the older ones.
            // The try block closes the returned image, so the reader's five slots free up.
            try (Image jpegImage = imageReader.acquireLatestImage()) {
                // saveImageFlag is set to true only in captureStillPicture. Tap focus completion,
                // focusOnPoint and stopTakePicture set it back to false, which stops saving.
                if (!saveImageFlag.get()) {
                    LogHelper.i(TAG, "已经调用新的聚焦停止拍照");
                    return;
                }
                if (stopTakePicture) {
                    LogHelper.i(TAG, "已经调用停止拍照直接返回");
                    return;
                }
                // The result is taken before the image checks: the image's own, with those of the
                // images dropped before it. The wait is up to 20 ms each, and null comes back on a
                // timeout.
                CaptureResult captureResult = resultOf(jpegImage, captureResultBlockingQueue);
                if (jpegImage == null || jpegImage.getFormat() != ImageFormat.JPEG) return;
                // Every 30 images the rate is logged and the window restarts; for example, 30
                // images over 1.5e9 ns logs 20 fps.
                if(++frames%30==0) {
                    long frameTime = SystemClock.elapsedRealtimeNanos();
                    long fps = Math.round(frames*1000000000.0/(frameTime-initialTime));
                    LogHelper.d(TAG, "frame# : "+frames+", approximately "+fps+" fps");
                    frames = 0;
                    initialTime = SystemClock.elapsedRealtimeNanos();
                }
                // An image with no paired result is dropped without saving.
                if (captureResult == null) return;
                // Sensor size and focal length go into base-class fields for each saved frame.
                // When the result has no focal length, the first advertised one is used.
                cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                focalLength = captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
                if(focalLength == null) focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                // Only results whose frame number is a multiple of 3 are saved; of frames 30 to 36
                // that means 30, 33 and 36. The flag is checked again because focus or stop may
                // have cleared it while the result was awaited.
                if (jpegImage.getFormat() == ImageFormat.JPEG && (captureResult.getFrameNumber() % JPEG_PROCESS_INTERVAL == 0) &&
                        saveImageFlag.get()) {
                    data = ImageUtil.imageToByteArray(jpegImage);
                    // A failed or empty conversion skips the frame.
                    if (data == null || data.length == 0) return;
                    Message msg = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);  // 通过handler msg传递
                    mImageSaverHandler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                // resultOf's wait was interrupted. The try block closes the image, and nothing is
                // saved.
                LogHelper.d(TAG, "get CaptureResult failed.");
            }
        }
    };

    // 相机预览帧监听器
    private byte[] previewImageData;
    /**
     * NV21 scratch buffer, sized from the row stride of the first converted frame and reused
     * afterwards.
     */
    protected byte[] nv21;
    /**
     * Counts frames posted for processing; only every PROCESS_INTERVAL-th one is converted.
     */
    private long currentFrameIndex = 0;//预览帧计数
    protected static final int PROCESS_INTERVAL = 10;//定义预览图像处理间隔
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        private byte[] y;
        private byte[] u;
        private byte[] v;
        // Guards the copy into y, u and v. The conversion posted below runs after the lock has
        // been released.
        private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage takes images in order. The try block closes each one, so the
            // two-slot reader keeps receiving frames.
            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    Image.Plane[] planes = image.getPlanes();
                    // 加锁确保数据存取一致
                    mPreviewImageDataLock.lock();
                    // The plane arrays are sized from the first frame's buffers and kept for the
                    // listener's lifetime.
                    if (y == null) {
                        y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
                        u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
                        v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
                    }
                    // Frames whose Y plane size differs from the allocated array are skipped
                    // without conversion.
                    if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
                        planes[0].getBuffer().get(y);
                        planes[1].getBuffer().get(u);
                        planes[2].getBuffer().get(v);
                        // The Y row stride is used as the image width, so any row padding is
                        // carried into nv21.
                        final int width = planes[0].getRowStride();

                        mBackgroundHandler.post(() -> {
                            // currentFrameIndex++ % 10 == 0 converts frames 0, 10, 20 and so on;
                            // the others only advance the count.
                            if (currentFrameIndex++ % PROCESS_INTERVAL == 0) {
                                // Sized as stride * height * 3 / 2; for example, a 1536-byte
                                // stride at 1080 rows gives 2,488,320 bytes.
                                if (nv21 == null)
                                    nv21 = new byte[(previewSize.height * width) * 3 / 2];
                                // The integer ratio of Y to U plane length picks the converter: 2
                                // goes to yuv422ToYuv420sp and 4 to yuv420ToYuv420sp. Any other
                                // ratio leaves nv21 holding its previous contents.
                                if (y.length/u.length==2) {
                                    ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, width, previewSize.height);
                                } else if (y.length/u.length==4) {
                                    ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, width, previewSize.height);
                                }

                                // YuvImage gets the stride as its width, but the compression
                                // rectangle uses previewSize.width, so the padded columns are cut
                                // off.
                                YuvImage yuvImage = new YuvImage(nv21,
                                        ImageFormat.NV21, width,
                                        previewSize.height,
                                        null);

                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                yuvImage.compressToJpeg(new Rect(0, 0,
                                        previewSize.width,
                                        previewSize.height), 100, outputStream);
                                // The newest JPEG replaces the previous one; getPreviewImage and
                                // cropRoi read this reference.
                                previewImageData = outputStream.toByteArray();
                            }
                        });
                    }
                    mPreviewImageDataLock.unlock();
                }
            } catch (Exception e) {
                // An exception drops only the current frame.
                e.printStackTrace();
            }
        }
    };

    /**
     * Atomic so that focusOnPoint's compareAndSet triggers unlockFocus once per running burst,
     * even though camera callbacks also write the flag.
     */
    private AtomicBoolean saveImageFlag = new AtomicBoolean(false);//保存图片标志，当新的聚焦已经开始之前聚焦停止拍照
    /**
     * 相机回调，在相机预览时不断调用。
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results drive the same state machine, so a state change can happen before
            // the full result arrives.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Tags are compared by reference. The match works because focusOnPoint puts this same
            // FOCUS_TAG constant on the builder.
            if (request.getTag() == FOCUS_TAG) {
                LogHelper.i(TAG, "聚焦完成后回调,4");
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);//将对焦完成后回调复原，不然当STATE_WAITING_LOCK过后这些参数不清楚导致快速调用聚焦导致后边模糊
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                // Clearing the tag keeps later builds, including the repeating request below, from
                // being taken as another tap-focus completion.
                mImageCaptureBuilder.setTag("");
                saveImageFlag.set(false);//将保存图片的标志位设置成false
                LogHelper.d(TAG, "AF model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE) + ",AE model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
                // The repeating request keeps AF mode AUTO and the tapped AF and AE regions,
                // because only the triggers and the tag were reset.
                try {
                    // Unless stopped, the state becomes WAITING_LOCK, so the following repeating
                    // results run the lock check and can start a burst without any takePicture
                    // call.
                    if (stopTakePicture) {
                        LogHelper.i(TAG, "已经调用停止拍照,不拍照保持预览");
                        mState = STATE_PREVIEW;
                    } else {
                        mState = STATE_WAITING_LOCK;
                    }
                    //聚焦后重新开始循环请求
                    mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                process(result);
            }
        }

        // Runs on mBackgroundHandler for each result. STATE_PICTURE_TAKEN has no case, so results
        // after captureStillPicture change nothing.
        private void process(CaptureResult result) {
            switch (mState) {
                case STATE_PREVIEW://预览状态，不处理
                    break;
                case STATE_WAITING_LOCK:
                    //聚焦状态回调
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    //自动曝光状态回调
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (afState == null) {
                        // With no AF state in the result, the picture is taken at once without
                        // waiting for focus.
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();//执行拍照
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED== afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState ||
                            afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        aeState = result.get(CaptureResult.CONTROL_AE_STATE);//这个地方会有空导致拍照没有快门
                        // A missing AE state counts as converged.
                        if (aeState == null || CaptureResult.CONTROL_AE_STATE_CONVERGED == aeState) {
                            mState = STATE_PICTURE_TAKEN;
                            captureStillPicture();//执行拍照
                        } else {
                            // This leaves CONTROL_AE_PRECAPTURE_TRIGGER at START in the builder
                            // until captureStillPicture, FOCUS_TAG completion or unlockFocus.
                            triggerAECaptureSequence();//AE 尚未收敛时，使用预拍照序列试图将亮度收敛
                        }
                    }
                    break;
                case STATE_WAITING_PRE_CAPTURE://预拍照 2
                    // Waits for AE to report that the precapture has begun, or that it is already
                    // converged or needs flash, before watching for the precapture to end.
                    Integer aeStateObj = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeStateObj == null || CaptureResult.CONTROL_AE_STATE_PRECAPTURE == aeStateObj ||
                            CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeStateObj || CaptureResult.CONTROL_AE_STATE_CONVERGED ==aeStateObj) {
                        mState = STATE_WAITING_NON_PRE_CAPTURE;
                    }
                    break;
                case STATE_WAITING_NON_PRE_CAPTURE://3
                    Integer nonaeStateObj = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any AE state other than PRECAPTURE, or none at all, ends the wait and takes
                    // the picture.
                    if (nonaeStateObj == null || nonaeStateObj != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();//执行拍照
                    }
                    break;
            }
        }

        /**
         * 执行预拍照操作
         */
        protected void triggerAECaptureSequence() {
            LogHelper.d(TAG, "执行预拍照操作");
            try {
                //第一次手动设置为非零值
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                // 更新状态，于是 mAfCaptureCallback 进入下一步
                mState = STATE_WAITING_PRE_CAPTURE;
                // This tag stays on the builder until a tap focus changes it, so the still-burst
                // requests built later carry it too.
                mImageCaptureBuilder.setTag("执行预拍照操作");
                // Sent once. The repeating preview still uses mAfCaptureCallback, so its results
                // advance the state as well.
                mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            } catch (Exception e) {
                // On failure mState stays at WAITING_PRE_CAPTURE.
                LogHelper.d(TAG, "执行预拍照操作失败");
            }
        }
    };

    /**
     * 聚焦状态转换成锁定状态
     */
    private void lockFocus() {
        // Must follow session configuration, because the builder and session are used without null
        // checks.
        try {
            // AF trigger START stays in the builder until captureStillPicture resets it.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);//锁定AF
            // The state is set before the capture so that this request's own result is already
            // checked against the lock.
            mState = STATE_WAITING_LOCK; //锁定状态
            LogHelper.d(TAG, "锁定状态：" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_LOCK) + "\t" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));
            // Only this single request is sent here. The repeating preview keeps running, and its
            // results also reach process.
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);//点击对焦一次
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消对焦
     */
    private void unlockFocus() {
        // Does nothing before a session exists.
        if (mImageCaptureBuilder != null && mCaptureSession != null) {
            LogHelper.i(TAG, "unlockFocus----1");
            try {
                mState = STATE_PREVIEW;
                // 停止循环请求
                mCaptureSession.abortCaptures();
                mCaptureSession.stopRepeating();
                LogHelper.i(TAG, "unlockFocus----2");
                // The cancel goes out as two single captures in AUTO mode before the preview
                // settings are restored.
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                // Generate a CaptureSession Capture request
                mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                LogHelper.i(TAG, "unlockFocus----4");
                // 恢复相机预览设置
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);//开启闪光灯常亮

                // 恢复预览
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                // The new repeating request is built from the builder, so it keeps the current
                // regions and crop region; mPreviewRequest itself is not updated.
                mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                LogHelper.i(TAG, "unlockFocus----5");
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拍摄照片
     */
    public void captureStillPicture() {
        // A pending stop wins over a focus lock that finishes later.
        if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        try {
            // 动态设置最新参数
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));
            // The torch stays on through the burst, as in preview.
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // 设置拍照方向
            mImageCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            // 设置高质量jpg
            mImageCaptureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            // The focus lock's and the precapture's START go no further than their own requests:
            // the repeating still request would send them again on every frame.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            // 设置缩放
            Rect zoomRect = mImageCaptureBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (zoomRect != null) {
                mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }
            // 拍照
            saveImageFlag.set(true);
            // The burst is a repeating request, not a single capture: each frame yields a JPEG,
            // and its TotalCaptureResult is queued for the listener. Since mAfCaptureCallback is
            // no longer fed, mState stays PICTURE_TAKEN. The burst ends through stopTakePicture,
            // unlockFocus or any later setRepeatingRequest.
            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    try {
                        // Runs on mBackgroundHandler. The queue has the default Integer.MAX_VALUE
                        // capacity, so put only waits if that many results pile up.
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
     * 计算图像顺时针旋转角度
     *
     * @param deviceOrientation 设备逆时针偏转角 [0, 359]
     * @return 图像顺时针旋转的角度 [0, 359]
     */
    private int getJpegOrientation(int deviceOrientation) {
        // Unlike setPictureRotate, an unknown orientation gives 0 instead of keeping an older
        // value. Rounding and the facing rule are the same; for example, a front sensor at 270
        // with the device at 180 gives (270 - 180 + 360) % 360 = 90.
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        // 获取相机的方向
        CameraCharacteristics characteristics = mCameraCharacteristics;
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // 将设备方向四舍五入到最接近的 90 度倍数
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        // 根据摄像头方向，设备方向是顺时针或逆时针偏转
        boolean facingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            deviceOrientation = -deviceOrientation;
        }

        // 计算用在图像上的 JPEG 方向
        int jpegOrientation = (sensorOrientation + deviceOrientation + 360) % 360;
        LogHelper.d(TAG, "jpegOrientation: " + jpegOrientation);
        return jpegOrientation;
    }

    /**
     * @return true if the current camera is front-facing, false if back-facing
     */
    @Override
    public boolean isFrontCamera() {
        // Decided by the id alone, not by LENS_FACING.
        return mCameraId == 1;
    }

    // 获取预览流的尺寸
    @Override
    public com.tormerel.dental.camera.model.Size getPreviewSize() {
        // Set by openCamera.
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
        // XOR flips 0 to 1 and 1 to 0.
        mCameraId ^= 1;
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        // 重新打开相机
        releaseCamera();
        openCamera();
    }

    //计算最优宽高，如果查找不到符合条件的尺寸，则返回尺寸列表的第一项
    private Size chooseOptimalSize(Size[] sizes, int width, int height, Size aspectRatio) {
        // Swaps the requested width and height when the rotation is 90 or 270; for example, 1080 x
        // 2400 is then matched as 2400 x 1080.
        int totalRotation = getRotation();
        boolean swapRotation = totalRotation == 90 || totalRotation == 270;
        int rotatedWidth = width;
        int rotatedHeight = height;
        if (swapRotation) {
            rotatedWidth = height;
            rotatedHeight = width;
        }
        return getSuitableSize(sizes, rotatedWidth, rotatedHeight, aspectRatio);
    }

    /**
     * 获取拍照的方向
     */
    private int getRotation() {
        WindowManager windowManager = mActivity.getWindowManager();
        int displayRotation = windowManager.getDefaultDisplay().getRotation();
        int rotationAngle = 0;
        // Maps the display rotation to an angle: ROTATION_0 to 90, ROTATION_90 to 0, ROTATION_180
        // to 270 and ROTATION_270 to 180.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                rotationAngle = 90;
                break;
            case Surface.ROTATION_90:
                rotationAngle = 0;
                break;
            case Surface.ROTATION_180:
                rotationAngle = 270;
                break;
            case Surface.ROTATION_270:
                rotationAngle = 180;
                break;
        }
        CameraCharacteristics characteristics = mCameraCharacteristics;
        //获取摄像头的方向
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        //设置最终图像的逆时针旋转角度
        mDisplayRotate = (rotationAngle + sensorOrientation + 270) % 360;
        // Example: ROTATION_0 with a sensor at 90 gives (90 + 90 + 270) % 360 = 90, and
        // ROTATION_90 with the same sensor gives 0. The result is also stored in mDisplayRotate,
        // which getRect reads.
        return mDisplayRotate;
    }

    private Size getSuitableSize(Size[] sizes, int width, int height, Size aspectRatio) {
        int minDelta = Integer.MAX_VALUE;//最小的差值，初始值应该设置大点保证之后的计算中会被重置
        int index = 0;//最小的差值对应的索引坐标
        //计算对应的宽高比例
        float aspectRatioH = aspectRatio.getHeight() * 1.0f / aspectRatio.getWidth();
        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + aspectRatioH);
        // The ratio test is an exact float comparison, so a size passes only if its width times
        // the ratio lands exactly on its height. With aspectRatio 4 x 3 (ratio 0.75), 1600 x 1200
        // passes and 1600 x 900 does not.
        for (int i = 0; i < sizes.length; i++) {
            Size size = sizes[i];
            // 先判断比例是否相等
            if (size.getWidth() * aspectRatioH == size.getHeight()) {
                int delta = Math.abs(width - size.getWidth());
                // An exact width match returns at once. Otherwise the passing size with the
                // smallest width gap wins, and on a tie the first one.
                if (delta == 0) {
                    return size;
                }
                if (minDelta > delta) {
                    minDelta = delta; //在宽高比符合条件的情况下，存储最小的 delta
                    index = i;
                }
            }
        }
        // If no size passes, index stays 0 and sizes[0] is returned; an empty array throws.
        return sizes[index];
    }

    /**
     * 在预览的过程中，调用这个可以改变相机的焦距
     *
     * @param isZoomIn : true 焦距变大， false 焦距变小
     */
    @Override
    public void handleZoom(boolean isZoomIn) {
        // Ignored until the session's builder exists.
        if (mCameraDevice == null || mCameraCharacteristics == null || mImageCaptureBuilder == null) {
            return;
        }
        // 获取手机所支持的最大变焦值，最小是1.0
        float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);
        if (isZoomIn) {
            // Each call moves one step within 0..100.
            if (mZoom < 100) {
                mZoom++;
            }
        } else if (mZoom > 0) {
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);
        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Each side's trim is (side - side / maxZoom) / 200, truncated to an int, times mZoom.
        // Width 4000 with maxZoom 4 gives 15 * 100 = 1500 per side at step 100, leaving 1000 =
        // 4000 / 4. With maxZoom 3 the truncation gives 13 per step and a 1400-wide crop at step
        // 100.
        int cropW = (int) ((rect.width() - (rect.width() / maxZoom)) / 200) * mZoom;
        int cropH = (int) ((rect.height() - (rect.height() / maxZoom)) / 200) * mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
        // The crop stays centred on the active array.
        Rect zoomRect = new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW, rect.bottom - cropH);
        mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        // mPreviewRequest is rebuilt so the zoom persists in the preview. startPreview then
        // replaces whatever repeating request is running with it.
        mPreviewRequest = mImageCaptureBuilder.build();
        startPreview();
    }

    /**
     * Wall-clock time of the last accepted tap; 0 means none yet.
     */
    long focusTimestamp;

    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int width, int height, String description) {
        // Taps within 2000 ms of the last accepted one are ignored; with taps at 0, 1500 and 2100
        // ms, only the second is dropped.
        if (focusTimestamp != 0 && System.currentTimeMillis() - focusTimestamp < 2000) {
            LogHelper.i(TAG, "聚焦太频繁");
            return;
        }
        // The time is recorded before the session checks, so a tap that returns early below still
        // starts a new 2-second window.
        focusTimestamp = System.currentTimeMillis();
        if (mCameraDevice == null || mImageCaptureBuilder == null || mCaptureSession == null) {
            return;
        }
        if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        // compareAndSet makes only a tap that finds a running burst cancel it through unlockFocus.
        if (saveImageFlag.compareAndSet(true, false)) {
            LogHelper.i(TAG, "点击聚焦,取消聚焦---1");
            unlockFocus();
            LogHelper.i(TAG, "点击聚焦,取消聚焦成功---2");
            saveImageFlag.set(false);
        }

        // The focus request runs 150 ms later on the background thread, after the unlockFocus
        // requests above have been queued.
        mBackgroundHandler.postDelayed(() -> {
            // x and y are view coordinates; width and height are the view's size.
            Rect targetRect = getRect(x, y, width, height);
            LogHelper.d(TAG, "view size [" + width + "*" + height + "],preview size [" + previewSize.width + "*" +
                    previewSize.height + "],计算后聚焦区域位置=" + targetRect.flattenToString());
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(targetRect, MeteringRectangle.METERING_WEIGHT_MAX)});
            // 设置 AE
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(targetRect, MeteringRectangle.METERING_WEIGHT_MAX)});
            // 在摄像头对焦时，开启自动对焦模式
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // AF start and AE precapture start go out together in one request tagged FOCUS_TAG,
            // and that request's completion resets both triggers.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mImageCaptureBuilder.setTag(FOCUS_TAG);//触发对焦监听
            try {
                LogHelper.i(TAG, "点击聚焦3.1");
                // Generate a CaptureSession Capture request
                mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
                LogHelper.i(TAG, "点击聚焦3.2");
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }, 150);
    }

    // 下面是AF过程
    Rect getRect(double previewX, double previewY, int viewWidth, int viewHeight) {
        // Maps a tap to a sensor-space rectangle in three stages: undo the fill-scaling of the
        // preview into the view, undo the display rotation, then scale from the preview into the
        // crop region.
        int realPreviewWidth = mPreviewSize.getWidth();
        int realPreviewHeight = mPreviewSize.getHeight();
        // getRotation sets mDisplayRotate for the display's rotation at the tap.
        getRotation();
        // At 90 or 270 the preview is shown sideways, so its width and height swap for the view
        // mapping.
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            realPreviewWidth = mPreviewSize.getHeight();
            realPreviewHeight = mPreviewSize.getWidth();
        }
        // calculate preview if full-filling the view
        double imgScale;
        double vInImgOffset = 0;
        double hInImgOffset = 0;
        // The preview fills the view and overflows on one axis. If it is relatively taller than
        // the view, width sets the scale; otherwise height does. Example: a sideways 1080 x 1440
        // preview in a 1080 x 2000 view takes the else branch, giving scale 2000 / 1440 ≈ 1.389
        // and horizontal offset (1080 - 777.6) / 2 = 151.2.
        if (realPreviewHeight * viewWidth > realPreviewWidth * viewHeight) {
            imgScale = viewWidth * 1.0 / realPreviewWidth;
            vInImgOffset = (realPreviewHeight - viewHeight / imgScale) / 2;
        } else {
            imgScale = viewHeight * 1.0 / realPreviewHeight;
            hInImgOffset = (realPreviewWidth - viewWidth / imgScale) / 2;
        }

        // point on preview
        double realXOnPreview = hInImgOffset + previewX / imgScale;
        // Continuing the example, a centre tap at (540, 1000) lands at (540, 720) on the displayed
        // preview.
        double realYOnPreview = vInImgOffset + previewY / imgScale;
        // Rotates back to sensor orientation: at 90, (540, 720) on a 1440 x 1080 preview becomes
        // (720, 1080 - 540) = (720, 540).
        if (90 == mDisplayRotate) {
            double temp = realXOnPreview;
            realXOnPreview = realYOnPreview;
            realYOnPreview = mPreviewSize.getHeight() - temp;
        } else if (270 == mDisplayRotate) {
            double temp = realXOnPreview;
            realXOnPreview = mPreviewSize.getWidth() - realYOnPreview;
            realYOnPreview = temp;
        }
        // 转换回预览尺寸
        // calculate scale from preview to crop region
        double rScaleFromInput;
        // Uses the crop region in mPreviewRequest, which handleZoom keeps up to date.
        Rect cropRect = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        if (cropRect == null) {
            LogHelper.e(TAG, "can't get crop region");
            cropRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        // map preview to crop region
        double hInInputOffset = 0;
        double vInInputOffset = 0;
        int cropW = cropRect.width();
        int cropH = cropRect.height();
        // Fits the preview into the crop region by aspect ratio, as above. A 4000 x 3000 crop and
        // a 1440 x 1080 preview are both 4:3, so the scale is 4000 / 1440 ≈ 2.778 with no offset,
        // and (720, 540) maps to (2000, 1500).
        if (mPreviewSize.getHeight() * cropW > mPreviewSize.getWidth() * cropH) {
            // left and right will out of the preview
            rScaleFromInput = cropH * 1.0 / mPreviewSize.getHeight();
            hInInputOffset = (cropW - mPreviewSize.getWidth() * rScaleFromInput) / 2;
        } else {
            // upper and lower will out of the preview
            rScaleFromInput = cropW * 1.0 / mPreviewSize.getWidth();
            vInInputOffset = (cropH - mPreviewSize.getHeight() * rScaleFromInput) / 2;
        }
        double crX = realXOnPreview * rScaleFromInput + hInInputOffset + cropRect.left;
        double crY = realYOnPreview * rScaleFromInput + vInInputOffset + cropRect.top;

        double crSizeRatio = 0.15;
        Rect targetRect = new Rect();//这个最终聚焦的区域占据整个界面大约是1/7
        // The rectangle spans 0.15 of the crop size, e.g. 600 px for a 4000-wide crop. Each edge
        // is clamped to the crop region.
        targetRect.left = clamp((int) (crX - crSizeRatio / 2 * cropRect.width()), cropRect.left, cropRect.right);
        targetRect.right = clamp((int) (crX + crSizeRatio / 2 * cropRect.width()), cropRect.left, cropRect.right);
        // Vertically the same ratio gives 450 px of a 3000-high crop, so the centre tap at (2000,
        // 1500) yields left 1700, right 2300, top 1275 and bottom 1725.
        targetRect.top = clamp((int) (crY - crSizeRatio / 2 * cropRect.height()), cropRect.top, cropRect.bottom);
        targetRect.bottom = clamp((int) (crY + crSizeRatio / 2 * cropRect.height()), cropRect.top, cropRect.bottom);
        return targetRect;
    }

    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }


    @Override
    public byte[] getPreviewImage(int width, int height) {
        // Returns the latest preview JPEG from the YUV listener, or null before the first
        // converted frame; the width and height arguments do not change it.
        return previewImageData;
    }

    @Override
    public String getCamera() {
        // Empty string when no device is open.
        return mCameraDevice == null ? "" : mCameraDevice.toString();
    }

    @Override
    public byte[] cropRoi(int surfaceViewWidth, int surfaceViewHeight) {
        // With no preview JPEG yet, the result is an empty array.
        if (previewImageData != null && previewImageData.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses half the memory of ARGB_8888, at the cost of alpha and colour depth.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap temp = BitmapFactory.decodeByteArray(previewImageData, 0 , previewImageData.length, options);
            //根据原始图像旋转图像并缩放到SurfaceView大小
            temp = ImageUtil.rotateBitmap(temp, getLatestRotation(),1.0f);
            temp = Bitmap.createScaledBitmap(temp,surfaceViewWidth,surfaceViewHeight,false);

            // crop_offset_x, crop_offset_y and crop_model come from the activity's private
            // preferences, defaulting to 0, 0 and 1.
            int x = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
            int y = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
            int cropModel = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);
            DisplayMetrics displayMetrics = UiUtil.getRealSize(mActivity);
            Matrix matrix = new Matrix();
            RectF rectScreen = new RectF(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            RectF rectSurfaceView = new RectF(0, 0, surfaceViewWidth, surfaceViewHeight);
            // The crop box is a quarter of the view width by 110 px; for a 1080-wide view, 270 x
            // 110.
            int rectWidth = (int) (surfaceViewWidth * 0.25);
            int rectHeight = 110;
            int left = (surfaceViewWidth - rectWidth) / 2 + x;
            int top;
            // The crop model picks how the screen rectangle is fitted into the view rectangle: 0
            // aligns START, 1 centres, and any other value aligns END.
            if (cropModel == 0) {
                top = (displayMetrics.heightPixels - rectHeight) / 2;
                matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.START);
            } else if (cropModel == 1) {
                //SurfaceView中间
                top = (surfaceViewHeight - rectHeight) / 2;
                matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.CENTER);
            } else {
                //根据偏移位置在屏幕中间
                top = (displayMetrics.heightPixels - rectHeight) / 2 + y - 50;
                matrix.setRectToRect(rectScreen, rectSurfaceView, Matrix.ScaleToFit.END);
            }
            LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
            // The final box is centred on the screen centre mapped through the matrix, which
            // overrides the left and top computed above. Example: screen 1080 x 2400, view 1080 x
            // 1440, model 1 gives scale 0.6 and x shift (1080 - 648) / 2 = 216, so (540, 1200)
            // maps to (540, 720) and the box starts at (405, 665). START gives left 189 and END
            // gives left 621.
            float[] point = new float[]{rectScreen.centerX(), rectScreen.centerY()};
            float[] cropPoint = new float[point.length];
            matrix.mapPoints(cropPoint, point);
            left = (int) cropPoint[0] - rectWidth / 2;
            top = (int) cropPoint[1] - rectHeight / 2;
            LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
            //根据已经旋转的图像裁剪
            Bitmap cropTemp = ImageUtil.cropBitmap(temp, left, top, rectWidth, rectHeight);
            byte[] complete = ImageUtil.bitmapTojpegbytearray(cropTemp);
            // Both bitmaps are recycled only after the JPEG bytes exist; the returned array no
            // longer depends on them.
            temp.recycle();
            cropTemp.recycle();
            return complete;
        } else {
            return new byte[]{};
        }
    }

    /**
     * 获取硬件等级
     */
    @Override
    public int getSupportHardwareLevel(){
        // Reports LIMITED before openCamera, or when the key is absent.
        CameraCharacteristics characteristics =  mCameraCharacteristics;
        if (characteristics == null){
            return CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
        }
        Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return hardwareLevel != null ? hardwareLevel : CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
    }

    @Override
    public void startPreview(SurfaceHolder holder) {
        if (holder == null) return;
        mPreviewSurface = holder.getSurface();
        stopTakePicture = false;
        // Stops the old session's requests before a new session replaces it.
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            } catch (CameraAccessException e) {
                LogHelper.d(TAG, "stop repeating failed.", e);
            }
        }
        // Sleeps 100 ms on the calling thread between stopping the old requests and building the
        // new session.
        SystemClock.sleep(100);
        // Preview restarts from onConfigured, so no startPreview call follows here.
        initPreviewRequest();
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) return;
        stopTakePicture = false;
        // The buffer size comes from previewSize, so openCamera must have chosen it.
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(surfaceTexture);
        initPreviewRequest();
        // This call runs before the new session is configured, so it acts on the previous session,
        // or returns early if there is none. onConfigured then starts the preview on the new
        // session.
        startPreview();
    }

    @Override
    public void setCameraParameters() {

    }

    /**
     * No-op; every request built here already sets the flash to torch.
     */
    @Override
    public void toggleFlashlight(boolean flag) {

    }

    @Override
    public void takePicture(PictureCallback raw, PictureCallback jpeg,
                            ErrorCallback error) {
        // Skips the focus lock and starts the still burst directly; images and results then take
        // the same path as after lockFocus.
        LogHelper.d(TAG, "聚焦后拍照");
        captureStillPicture();
    }

    @Override
    public void stopTakePicture() {
        LogHelper.d(TAG, "停止拍照");
        // stopRepeating ends the JPEG repeating request, and startPreview then reinstalls
        // mPreviewRequest, whose JPEGs are no longer saved nor paired with the burst's results.
        mState = STATE_PREVIEW;
        // The flag is cleared before the repeating request stops, so images still in flight are
        // dropped by the listener. The queue is emptied so the next burst pairs only its own
        // results.
        saveImageFlag.set(false);
        captureResultBlockingQueue.clear();
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        startPreview();//重新开始预览
        LogHelper.d(TAG, "停止拍照成功");
    }

    //相机设备状态回调，打开成功后创建预览请求
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            LogHelper.d(TAG, "onOpened");
            // mPreviewSurface must be set by now, because initPreviewRequest targets it.
            mCameraDevice = cameraDevice;
            initPreviewRequest();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            LogHelper.d(TAG, "onDisconnected");
            // Disconnection and errors both tear down the session, device, readers and background
            // thread, so using the camera again needs a new openCamera.
            releaseCamera();
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            LogHelper.e(TAG, "Camera Open failed, error: " + error);
            releaseCamera();
        }
    };
}
