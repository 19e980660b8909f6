/*
 * Runs one Camera2 camera for a dental capture screen: it opens the device with a 3:4 JPEG reader
 * and a YUV preview reader, keeps a torch-lit continuous-autofocus preview going, and streams
 * full-size JPEGs to a saver handler while a still burst is active. Control goes from openCamera
 * through the device state callback into initPreviewRequest, whose session callback starts the
 * repeating preview. lockFocus and focusOnPoint feed mAfCaptureCallback, whose mState machine
 * leads through AF lock and AE precapture to captureStillPicture. That method swaps in a repeating
 * request whose results fill captureResultBlockingQueue, where the JPEG listener pairs them with
 * images and, gated by saveImageFlag and stopTakePicture, posts bytes for saving. All paths mutate
 * the one shared mImageCaptureBuilder, so the order of its set calls before each build decides
 * what every request carries.
 */
package com.tormerel.dental.camera.service.camera2.honor;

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

/**
 * Subclass of CameraService that fills the inherited pictureSize, previewSize, focalLength,
 * cameraSensorSize and mLatestRotation fields and runs its camera callbacks on the inherited
 * mBackgroundHandler.
 */
public class HonorFiftyCameraApi2Service extends CameraService {
    private static final String TAG = HonorFiftyCameraApi2Service.class.getSimpleName();
    /**
     * Tag for tap-to-focus requests; onCaptureCompleted compares tags with ==, which matches
     * because focusOnPoint sets this same constant instance.
     */
    private static final String FOCUS_TAG = "FOCUS_TAG";

    private CameraManager mCameraManager;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mImageCaptureBuilder;
    private CaptureRequest mPreviewRequest;
    private Activity mActivity;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Only one in this many posted YUV frames is converted; with currentFrameIndex starting at 0,
     * posted frames 0, 10, 20 and so on are converted.
     */
    protected static final int PROCESS_INTERVAL = 10;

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
     * Read and written by mAfCaptureCallback on the background handler and by lockFocus,
     * triggerAECaptureSequence, unlockFocus and stopTakePicture; STATE_PICTURE_TAKEN stays until
     * one of these resets it.
     */
    protected int mState = STATE_PREVIEW;
    private ImageReader mImageReader;
    /**
     * YUV_420_888 reader at preview size holding 2 images; each frame goes to
     * yuvImageAvailableListener, which fills previewImageData.
     */
    private ImageReader mPreviewImageReader;

    // 您特定设备的预览处理的引用
    protected byte[] nv21;
    /**
     * 设备名称品牌加型号
     */
    private String deviceInfo = "";
    /**
     * Camera2 preview size, used for SurfaceTexture buffers and the tap mapping in getRect;
     * previewSize holds the same dimensions in the app's own size type.
     */
    private Size mPreviewSize;
    /**
     * Turned into the id string with Integer.toString; switchCamera flips it between 0 and 1, and
     * isFrontCamera treats 1 as the front camera.
     */
    private int mCameraId = 0;
    private Surface mPreviewSurface;
    /**
     * Written as a side effect of getRotation and read by getRect right after it calls
     * getRotation.
     */
    private int mDisplayRotate = 0;
    /**
     * Raw angle from the orientation listener, 0 to 359 or ORIENTATION_UNKNOWN;
     * captureStillPicture turns it into JPEG_ORIENTATION.
     */
    private int mDeviceOrientation = 0;
    /**
     * Zoom step from 0 (no crop) to 100 (maximum digital zoom), changed by one per handleZoom
     * call.
     */
    private int mZoom = 0;
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        // onOpened arrives on mBackgroundHandler; the device must be stored before
        // initPreviewRequest, which builds requests and the session from it.
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            LogHelper.d(TAG, "onOpened");
            mCameraDevice = camera;
            initPreviewRequest();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // On disconnect or error the whole camera is torn down, including the readers, the
            // orientation listener and the background thread.
            LogHelper.d(TAG, "onDisconnected");
            releaseCamera();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            LogHelper.e(TAG, "Camera Open failed, error: " + error);
            releaseCamera();
        }
    };

    /**
     * Set by captureStillPicture and cleared by focusOnPoint and stopTakePicture; the JPEG listener
     * saves only while it is true.
     */
    private AtomicBoolean saveImageFlag = new AtomicBoolean(false);

    /**
     * mImageReader is a target of every request, preview included, so this listener receives JPEGs
     * all the time; saveImageFlag and stopTakePicture decide whether any are saved.
     */
    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        // Bytes of the last saved JPEG; the saver message carries this array reference.
        byte[] data;
        // Counts JPEGs for the fps log and is reset every 30 frames.
        private int frames = 0;
        // The start time to calculate the initial fps
        private long initialTime = SystemClock.elapsedRealtimeNanos();

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // acquireLatestImage drops any older queued images, and try-with-resources closes this
            // one on every return path, so the 5-image reader does not fill up.
            try (Image image = imageReader.acquireLatestImage()) {
                // Outside a burst each incoming JPEG is closed here unsaved.
                if (!saveImageFlag.get()) {
                    LogHelper.i(TAG, "已经调用新的聚焦停止拍照");
                    return;
                }
                if (stopTakePicture) {
                    LogHelper.i(TAG, "已经调用停止拍照直接返回");
                    return;
                }
                // Takes the image's own result, with those of the images dropped before it; if
                // none arrives within 20 ms the image is closed without saving.
                CaptureResult result = resultOf(image, captureResultBlockingQueue);
                if (image != null) {
                    if (image.getFormat() == ImageFormat.JPEG) {
                        // fps log
                        frames++;
                        // Example: 30 frames spread over 1.5e9 ns gives round(30e9 / 1.5e9) = 20
                        // fps.
                        if (frames % 30 == 0) {
                            long currentFrameTimeNano = SystemClock.elapsedRealtimeNanos();
                            long fps = Math.round(frames * 1E9 / (currentFrameTimeNano - initialTime));
                            LogHelper.d(TAG, "frame# : " + frames + ", approximately " + fps + " fps");
                            frames = 0;
                            initialTime = SystemClock.elapsedRealtimeNanos();
                        }
                        // jpegImageAvailableListener会持续收到图像，这里决定是否需要获取EXIF信息保存图片。
                        if (result != null) {
                            cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                            focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
                            // When the result has no LENS_FOCAL_LENGTH, the first focal length the
                            // camera advertises is used instead.
                            if (focalLength == null) {
                                focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
                            }

                            // Only frames whose number is a multiple of JPEG_PROCESS_INTERVAL are
                            // saved, e.g. 300, 303, 306 with interval 3; saveImageFlag is checked
                            // again because it may have been cleared while resultOf was waiting.
                            if (image.getFormat() == ImageFormat.JPEG && result.getFrameNumber() % JPEG_PROCESS_INTERVAL == 0 && saveImageFlag.get()) {
                                long current = System.currentTimeMillis();
                                data = ImageUtil.imageToByteArray(image);
                                if (data != null && data.length != 0) {
                                    // Saving happens on the saver handler's thread, so this
                                    // callback returns without waiting for it.
                                    Message msg = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
                                    mImageSaverHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }

            } catch (InterruptedException e) {
                // Only resultOf's wait on the queue throws this; the image is still closed by the
                // try block.
                LogHelper.d(TAG, "get CaptureResult failed.");
            }
        }
    };

    /**
     * Drives the focus-then-exposure sequence before a burst; both partial and total results reach
     * process, so a transition can fire on a partial result.
     */
    private final CameraCaptureSession.CaptureCallback mAfCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        private void process(CaptureResult result) {
            // Path: WAITING_LOCK goes straight to PICTURE_TAKEN when AE is converged or unknown,
            // otherwise to WAITING_PRE_CAPTURE via triggerAECaptureSequence, then
            // WAITING_NON_PRE_CAPTURE, then PICTURE_TAKEN, each capture step calling
            // captureStillPicture.
            switch (mState) {
                case STATE_PREVIEW:
                    break;
                case STATE_WAITING_LOCK:
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A null AF state means the camera reports no autofocus, so capture starts at
                    // once.
                    if (afState == null) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState || CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState
                            || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A null AE state counts as converged here, so capture starts without a
                        // precapture sequence.
                        if (ae != null && ae != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            // do pre capture sequence
                            triggerAECaptureSequence();
                        } else {
                            mState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        }
                    } // else do nothing, wait until AF converges
                    break;
                case STATE_WAITING_PRE_CAPTURE:
                    Integer aeState2 = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any other AE state, such as SEARCHING, keeps waiting for a later result.
                    if (aeState2 == null || aeState2 == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState2 == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            aeState2 == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        mState = STATE_WAITING_NON_PRE_CAPTURE;
                    }
                    break;
                case STATE_WAITING_NON_PRE_CAPTURE:
                    Integer aeState3 = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Waiting ends on the first result whose AE state is anything other than
                    // PRECAPTURE.
                    if (aeState3 == null || aeState3 != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            // Only the tap-to-focus capture carries FOCUS_TAG; every other request, including
            // those built after the tag is reset to an empty string, goes to process.
            if (request.getTag() == FOCUS_TAG) {
                LogHelper.i(TAG, "聚焦完成后回调,4");
                // Clears the one-shot triggers so the repeating request built below does not
                // restart AF on every frame; the precapture trigger is set to 0, the value of its
                // IDLE constant.
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AF_MODE_OFF);
                // An empty tag keeps later builds from the shared builder from matching FOCUS_TAG.
                mImageCaptureBuilder.setTag("");
                LogHelper.d(TAG, "AF model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE) + ",AE model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
                try {
                    // Unless stopped, WAITING_LOCK makes process act on the next repeating
                    // results, and any of the locked, passive or inactive AF states leads on to
                    // the still capture.
                    if (stopTakePicture) {
                        LogHelper.i(TAG, "已经调用停止拍照,不拍照保持预览");
                        mState = STATE_PREVIEW;
                    } else {
                        mState = STATE_WAITING_LOCK;
                    }
                    // This repeating request replaces the preview one and keeps the AUTO mode and
                    // metering regions that focusOnPoint set.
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
     * Unbounded queue filled from captureStillPicture's result callback and drained by the JPEG
     * listener through resultOf; stopTakePicture clears it so old results are not paired with
     * later images.
     */
    protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();

    // 您特定设备的图像处理的引用, 每几个Frame处理一次Image
    int JPEG_PROCESS_INTERVAL = 3;
    /**
     * Copies the three YUV planes, then posts the NV21 and JPEG conversion to the background
     * handler so this callback returns quickly.
     */
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        // Held while the planes are copied into y, u and v.
        private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();

        private byte[] y;
        private byte[] u;
        private byte[] v;

        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage takes frames in order; with only 2 buffers each image must be
            // closed promptly, which try-with-resources does.
            try (Image image = reader.acquireNextImage()) {
                if (image.getFormat() != ImageFormat.YUV_420_888) {
                    return;
                }
                Image.Plane[] planes = image.getPlanes();
                mPreviewImageDataLock.lock();

                // The plane arrays are sized once, from the first frame; a later frame whose Y
                // plane has a different size is skipped by the check below.
                if (y == null) {
                    y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
                    u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
                    v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
                }
                // Copies only when the Y plane exactly fills y, so get(y) cannot run past the
                // buffer.
                if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
                    planes[0].getBuffer().get(y);
                    planes[1].getBuffer().get(u);
                    planes[2].getBuffer().get(v);

                    // 获取Image相关信息和Camera相关信息, 准备好处理图像.
                    int stride = planes[0].getRowStride();

                    mBackgroundHandler.post(() -> {
                        // currentFrameIndex is only touched on the background handler thread.
                        if (currentFrameIndex++ % PROCESS_INTERVAL == 0) {
                            // Convert YUV to NV21.
                            if (nv21 == null) {
                                // nv21 is sized once, from the first converted frame's stride and
                                // the preview height.
                                nv21 = new byte[stride * previewSize.height * 3 / 2];
                            }
                            // The integer ratio of plane sizes picks the converter: 2 when each
                            // chroma buffer is about half the Y size, 4 when it is about a
                            // quarter; any other ratio leaves nv21 as it was.
                            if ((y.length / u.length) == 2) {
                                ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                            } else if ((y.length / u.length) == 4) {
                                ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                            }

                            // 将NV21转换成JPEG.
                            YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.height, null);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            yuv.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, out);
                            // Each converted frame assigns a new array, so readers get whole
                            // frames, the last one assigned.
                            previewImageData = out.toByteArray();
                        }
                    });
                }
                mPreviewImageDataLock.unlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Null until the first YUV frame is converted; written on the background handler thread and
     * read by getPreviewImage and cropRoi.
     */
    private byte[] previewImageData;

    /**
     * Stores in mLatestRotation the clockwise angle that makes the picture upright for the
     * device's orientation; cropRoi rotates the preview by it.
     */
    @Override
    public void setPictureRotate(int deviceOrientation) {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        // 设置拍摄照片旋转角度：摄像头安装到手机后，竖直方向上，相对手机垂直方向可能偏移了一定角度，为了纠正图片方向，所以需要偏移一定角度。
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Rounds to the nearest quarter turn: 200 gives 245 / 90 * 90 = 180 and 350 gives 360;
        // with sensor 90, 200 yields (90 + 180 + 360) % 360 = 270.
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        Integer face = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        // A missing LENS_FACING is treated as a back camera.
        boolean facingFront = face != null && face == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            deviceOrientation = -deviceOrientation;
        }
        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation.
        mLatestRotation = (sensorOrientation + deviceOrientation + 360) % 360;
    }

    public HonorFiftyCameraApi2Service(Activity activity) {
        super(activity);
        mActivity = activity;
        // 读取设备名称
        deviceInfo = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();
        mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        // The listener is only created here; openCamera enables it and releaseCamera disables it.
        mOrientationEventListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The raw angle is kept and only rounded when a picture is taken.
                mDeviceOrientation = orientation;
            }
        };
    }

    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        startBackgroundThread();
        // 启动方向传感器
        mOrientationEventListener.enable();
        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // For still image captures, pick a 3:4 JPEG size.
            Size largest = CameraHelper.getCamera2PictureSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Point(3, 4));
            pictureSize = new com.tormerel.dental.camera.model.Size(largest.getWidth(), largest.getHeight());
            // find the best preview size for this device
            DisplayMetrics dm = UiUtil.getRealSize(mActivity);

            // The preview size is chosen from the sizes SurfaceTexture supports, measured against
            // the real screen width with a 3:4 target.
            mPreviewSize = CameraHelper.getCamera2PreviewSize(map.getOutputSizes(SurfaceTexture.class), dm.widthPixels, new Point(3, 4));
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            LogHelper.d(TAG, "picture size: " + largest.getWidth() + "*" + largest.getHeight());
            /**
             * 创建图像读取器
             * ImageFormat.JPEG 输出为 JPG 格式
             * 最大图像数，保留 5 张
             */
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 5);
            // Must come after mImageReader is created, or setImageAvailableListener only logs a
            // warning and returns.
            setImageAvailableListener(jpegImageAvailableListener);

            // 数据回调。
            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);
            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);
            // The outcome arrives through mStateCallback on the background handler; a
            // CameraAccessException is only printed, leaving the readers created and no device.
            mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseCamera() {
        LogHelper.d(TAG, "releaseCamera");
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
        // 释放方向传感器
        mOrientationEventListener.disable();
        stopBackgroundThread();
    }

    @Override
    public void setImageAvailableListener(ImageReader.OnImageAvailableListener onImageAvailableListener) {
        if (mImageReader == null) {
            Log.w(TAG, "setImageAvailableListener: mImageReader is null");
            return;
        }
        mImageReader.setOnImageAvailableListener(onImageAvailableListener, null);
    }

    @Override
    public void setSurface(Surface surface) {
        this.mPreviewSurface = surface;
    }

    /**
     * Needs mPreviewSize from openCamera; setting the buffer size to the preview size keeps the
     * camera from scaling frames into the texture.
     */
    public void setPreviewSurface(SurfaceTexture surface) {
        surface.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        this.mPreviewSurface = new Surface(surface);
    }

    /**
     * The builder targets all three surfaces, so each preview frame also yields a full-size JPEG
     * and a YUV image, and the session is created over the same three.
     */
    private void initPreviewRequest() {
        try {
            // Each call makes a new builder, which drops any zoom crop, focus regions and tag set
            // on the old one.
            mImageCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mImageCaptureBuilder.addTarget(mPreviewSurface);
            mImageCaptureBuilder.addTarget(mPreviewImageReader.getSurface());
            mImageCaptureBuilder.addTarget(mImageReader.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mCaptureSession = session;
                    mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    // Torch mode keeps the light on throughout preview, independent of AE.
                    mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    // mPreviewRequest is a snapshot; later builder changes reach it only when it
                    // is rebuilt, as handleZoom does.
                    mPreviewRequest = mImageCaptureBuilder.build();
                    startPreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // On failure mCaptureSession stays null, so startPreview, stopPreview and
                    // stopTakePicture skip their session calls.
                    LogHelper.e(TAG, "ConfigureFailed. session: mCaptureSession");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears stopTakePicture even when it returns early, then repeats mPreviewRequest; its results
     * go to mAfCaptureCallback, where STATE_PREVIEW ignores them.
     */
    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        stopTakePicture = false;
        if (mCaptureSession == null || mImageCaptureBuilder == null) {
            Log.w(TAG, "startPreview: mCaptureSession or mImageCaptureBuilder is null");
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

    @Override
    public void takePicture(PictureCallback raw, PictureCallback jpeg, ErrorCallback error) {
        LogHelper.d(TAG, "聚焦后拍照");
        captureStillPicture();
    }

    @Override
    public void stopTakePicture() {
        LogHelper.d(TAG, "停止拍照");
        // Reset first so results still in flight cannot start another still capture, and the
        // preview's JPEGs are no longer saved nor paired with the results left by the burst.
        mState = STATE_PREVIEW;
        saveImageFlag.set(false);
        captureResultBlockingQueue.clear();
        if (mCaptureSession != null) {
            try {
                // On these three models pending captures are aborted and the caller's thread
                // pauses 100 ms before the repeating request is stopped; other devices only stop
                // repeating.
                if (deviceInfo.equalsIgnoreCase("HONOR ELZ-AN00") || deviceInfo.equalsIgnoreCase("HONOR NTH-AN00")|| deviceInfo.equalsIgnoreCase("HONOR NTH-AN20")) {
                    mCaptureSession.abortCaptures();
                    SystemClock.sleep(100);
                }
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        // Returns to mPreviewRequest, which keeps the settings from the last initPreviewRequest or
        // handleZoom, not those from a tap focus.
        startPreview();
        LogHelper.d(TAG, "停止拍照成功");
    }

    /**
     * Entry point for the full sequence: focus lock, optional AE precapture, then the still burst.
     */
    public void takePicture() {
        lockFocus();
    }

    /**
     * Needs an open session, as it does not check for null; the repeating preview also reports to
     * mAfCaptureCallback, so a preview result whose AF state is already locked or passive can
     * advance the state too.
     */
    private void lockFocus() {
        // This is how to tell the camera to lock focus.
        try {
            // The START trigger stays in the builder until captureStillPicture or another reset
            // sets IDLE or CANCEL.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // Tell #mAfCaptureCallback to wait for the lock.
            mState = STATE_WAITING_LOCK;
            LogHelper.d(TAG, "锁定状态：" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_LOCK) + "\t" +
                    mImageCaptureBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from focusOnPoint when a burst is running: it resets the state, ends the burst, sends
     * two CANCEL captures in AUTO mode to release the AF lock, then restores continuous AF, AE,
     * torch and idle triggers and resumes repeating.
     */
    private void unlockFocus() {
        if (mImageCaptureBuilder == null || mCaptureSession == null) {
            return;
        }
        Log.d(TAG, "unlockFocus----1");
        try {
            // 在拍照后复位，让相机回到预览状态。
            mState = STATE_PREVIEW;
            // abortCaptures discards queued and in-flight captures as fast as possible, and
            // stopRepeating ends the still burst.
            mCaptureSession.abortCaptures();
            mCaptureSession.stopRepeating();
            Log.d(TAG, "unlockFocus----2");
            // After this, the camera will go back to the normal state of preview.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            Log.d(TAG, "unlockFocus----4");
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // 0 is the value of the precapture trigger's IDLE constant.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AF_MODE_OFF);
            // From here results go to mAfCaptureCallback instead of the queue, and STATE_PREVIEW
            // makes process ignore them.
            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
            Log.d(TAG, "unlockFocus----5");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Run the precapture sequence for capturing a still image. This method should be called when
     * we get a response in {@link #mAfCaptureCallback} from {@link #lockFocus()}.
     */
    private void triggerAECaptureSequence() {
        LogHelper.d(TAG, "执行预拍照操作");
        try {
            // This is how to tell the camera to trigger.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #mAfCaptureCallback to wait for the precapture sequence to be set.
            mState = STATE_WAITING_PRE_CAPTURE;
            // Any tag other than FOCUS_TAG sends this capture's result to process; the START
            // trigger stays in the builder until captureStillPicture sets it back to IDLE.
            mImageCaptureBuilder.setTag("执行预拍照操作");
            mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            // Failure is only logged, and mState stays at STATE_WAITING_PRE_CAPTURE.
            LogHelper.d(TAG, "执行预拍照操作失败");
        }
    }

    /**
     * Capture a still picture. This method should be called when we get a response in
     * {@link #mAfCaptureCallback} from {@link #lockFocus()}.
     */
    public void captureStillPicture() {
        // stopTakePicture is the inherited flag, separate from the method of that name; when it is
        // set the builder is left untouched and no burst starts.
        if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照直接返回");
            return;
        }
        try {
            // These three are set to their own current values, so they keep whatever the preview
            // or a tap focus last set.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));
            // 开闪光灯
            mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // Orientation
            mImageCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
            // Quality
            mImageCaptureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            // The focus lock's and the precapture's START go no further than their own requests:
            // the repeating still request would send them again on every frame.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            // Setting the current crop region again keeps any zoom from handleZoom in the still
            // frames.
            Rect cropRegion = mImageCaptureBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (cropRegion != null) {
                mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
            // Set before the repeating request starts, so the listener does not drop the burst's
            // first JPEGs.
            saveImageFlag.set(true);
            // Replaces the preview request; results now go only to the queue, so
            // mAfCaptureCallback sees none and mState stays at STATE_PICTURE_TAKEN until something
            // resets it.
            mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    try {
                        // put never blocks on this unbounded LinkedBlockingQueue.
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
     * Same rounding as setPictureRotate, but returned instead of stored; ORIENTATION_UNKNOWN gives
     * 0. Example: sensor 270, front camera, device 90 gives (270 - 90 + 360) % 360 = 180.
     */
    private int getJpegOrientation(int deviceOrientation) {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;
        // Reverse device orientation for front-facing cameras
        boolean facingFront = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) deviceOrientation = -deviceOrientation;
        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        int jpegOrientation = (sensorOrientation + deviceOrientation + 360) % 360;
        LogHelper.d(TAG, "jpegOrientation: " + jpegOrientation);
        return jpegOrientation;
    }

    @Override
    public boolean isFrontCamera() {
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
    public void switchCamera() {
        mCameraId ^= 1; // 1^1=0; 0^1=1;
        LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
        releaseCamera();
        openCamera();
    }

    /**
     * Swaps the bounds when getRotation gives 90 or 270: width 1080 and height 1920 become
     * maxWidth 1920 and maxHeight 1080; getSuitableSize compares only against the width.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // 获取竖屏还是横屏
        int rotation = getRotation();
        boolean isExchange = rotation == 90 || rotation == 270;
        int maxWidth = isExchange ? height : width;
        int maxHeight = isExchange ? width : height;

        return getSuitableSize(choices, maxWidth, maxHeight, aspectRatio);
    }

    /**
     * 获取屏幕旋转信息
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
        int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        mDisplayRotate = (rotation + sensorOrientation + 270) % 360;
        return mDisplayRotate;
    }


    /**
     * 选择与纵横比最匹配的尺寸
     *
     * @param sizes:       预览尺寸列表
     * @param width:       预览宽度
     * @param height:      预览高度
     * @param aspectRatio: 纵横比参照
     * @return 最匹配尺寸
     */
    private Size getSuitableSize(Size[] sizes, int width, int height, Size aspectRatio) {
        int minDelta = Integer.MAX_VALUE; // 最小差值，初始值应该设置大点保证之后的计算中会被重置
        int index = 0; // 最小差值对应的索引坐标
        float aspect = 1.0f * aspectRatio.getHeight() / aspectRatio.getWidth();
        LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + aspect);
        for (int i = 0; i < sizes.length; i++) {
            Size size = sizes[i];

            // 先判断比例是否相等
            if (size.getWidth() * aspect == size.getHeight()) {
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
     * 处理缩放
     *
     * @param bool true 放大，false 缩小
     */
    @Override
    public void handleZoom(boolean bool) {
        if (mCameraDevice == null || mCameraCharacteristics == null || mImageCaptureBuilder == null) {
            return;
        }
        float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);
        int zoom = 100;
        if (bool) {
            if (mZoom < zoom) {
                mZoom++;
            }
        } else if (mZoom > 0) {
            mZoom--;
        }
        LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);
        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // The cast truncates the per-step margin before multiplying: active width 4000 and maxZoom
        // 8 give (4000 - 500) / 200 = 17.5, so 17 px a side per step and 1700 at step 100, a 600
        // px wide crop.
        int cropW = (int) ((rect.width() - rect.width() / maxZoom) / (2 * zoom)) * mZoom;
        int cropH = (int) ((rect.height() - rect.height() / maxZoom) / (2 * zoom)) * mZoom;
        LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
        Rect cropRegion = new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW, rect.bottom - cropH);
        mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        mPreviewRequest = mImageCaptureBuilder.build();
        startPreview();
    }

    /**
     * Time in milliseconds of the last tap that passed the rate check.
     */
    long focusTimestamp = 0;

    @Override
    public void focusOnPoint(double x, double y, int width, int height, int displayWidth, int displayHeight, String description) {
        // Taps within 2000 ms of the last accepted tap are ignored; the timestamp is updated
        // before the null and stop checks, so a tap rejected by those still starts a new 2 s
        // window.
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

        // If a burst is running, the flag is cleared at once so the JPEG listener stops saving,
        // and unlockFocus restores the preview before the new focus is sent.
        if (saveImageFlag.compareAndSet(true, false)) {
            LogHelper.i(TAG, "点击聚焦,取消聚焦---1");

            unlockFocus();
            LogHelper.i(TAG, "点击聚焦,取消聚焦成功---2");
            saveImageFlag.set(false);
        }
        // 延迟 300ms 后再发起区域对焦请求
        mBackgroundHandler.postDelayed(() -> {
            Rect rect = getRect(x, y, displayWidth, displayHeight);
            LogHelper.d(TAG, "view size [" + displayWidth + "*" + displayHeight + "]," +
                    "preview size [" + previewSize.width + "*" + previewSize.height + "]," +
                    "计算后聚焦区域位置=" + rect.flattenToString());
            // 1000 is MeteringRectangle's maximum weight.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(rect, 1000)});
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(rect, 1000)});
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // The value used here is 1, the same as the precapture START constant, so an AE
            // precapture starts together with the AF trigger.
            mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // The tag stays on the builder until onCaptureCompleted sets it back to an empty
            // string.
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
     * 计算点击区域位置
     *
     * @param x              触摸点X坐标
     * @param y              触摸点Y坐标
     * @param viewSize       视图宽度
     * @param viewSizeHeight 视图高度
     * @return 点击区域在视图上图像位置
     */
    Rect getRect(double x, double y, int viewSize, int viewSizeHeight) {
        // getRotation reads the display's rotation at the tap into mDisplayRotate.
        getRotation();
        // 取真实预览尺寸，而不是预览视图尺寸
        int realPreviewWidth = mPreviewSize.getWidth(), realPreviewHeight = mPreviewSize.getHeight();
        // 如果预览显示横向，需要交换宽高
        if (90 == mDisplayRotate || 270 == mDisplayRotate) {
            // When the display is rotated a quarter turn, the preview's width and height are
            // swapped to match the view's orientation.
            realPreviewWidth = mPreviewSize.getHeight();
            realPreviewHeight = mPreviewSize.getWidth();
        }

        // 预览图被拉伸后的边界情况
        double imgScale;
        double offsetX = 0;
        double offsetY = 0;
        // Undoes the view's centre-crop fill. Example: preview 1920x1440 at rotation 90 gives
        // 1440x1920; in a 1080x2400 view, 2073600 < 3456000, so imgScale = 1.25 and offsetX = 288,
        // and tap (540, 1200) maps to (720, 960).
        if (realPreviewHeight * viewSize > realPreviewWidth * viewSizeHeight) {
            imgScale = viewSize * 1.0 / realPreviewWidth;
            offsetY = (realPreviewHeight - viewSizeHeight / imgScale) / 2;
        } else {
            imgScale = viewSizeHeight * 1.0 / realPreviewHeight;
            offsetX = (realPreviewWidth - viewSize / imgScale) / 2;
        }
        // 获取点击位置对应于预览的位置
        x = x / imgScale + offsetX;
        y = y / imgScale + offsetY;

        // 获取点击位置对应于旋转后的预览图位置
        {
            double tmp;
            // Rotates back into the sensor-oriented preview: at 90, (720, 960) becomes (960, 1440
            // - 720) = (960, 720), the centre of 1920x1440.
            if (90 == mDisplayRotate) {
                tmp = x;
                x = y;
                y = mPreviewSize.getHeight() - tmp;
            } else if (270 == mDisplayRotate) {
                tmp = x;
                x = mPreviewSize.getWidth() - y;
                y = tmp;
            }
        }

        // 预览图被裁剪后的边界情况
        Rect cropRegion = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
        if (cropRegion == null) {
            LogHelper.e(TAG, "can't get crop region");
            cropRegion = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        int cropWidth = cropRegion.width(), cropHeight = cropRegion.height();
        // Fits the preview's aspect inside the crop. Example: crop 4000x3000 with preview
        // 1920x1440 gives equal products, so imgScale = 4000 / 1920 and offsetY = 0, and (960,
        // 720) maps to (2000, 1500).
        if (mPreviewSize.getHeight() * cropWidth > mPreviewSize.getWidth() * cropHeight) {
            imgScale = cropHeight * 1.0 / mPreviewSize.getHeight();
            offsetX = (cropWidth - imgScale * mPreviewSize.getWidth()) / 2;
            offsetY = 0;
        } else {
            imgScale = cropWidth * 1.0 / mPreviewSize.getWidth();
            offsetX = 0;
            offsetY = (cropHeight - imgScale * mPreviewSize.getHeight()) / 2;
        }
        // 计算最终点击位置对应于成像区域的位置
        double realX = x * imgScale + offsetX + cropRegion.left;
        double realY = y * imgScale + offsetY + cropRegion.top;

        // 点击区域为成像区域宽高的 15%
        double ratio = 0.15;
        Rect tapArea = new Rect();
        tapArea.left = clamp((int) (realX - ratio / 2 * cropRegion.width()), cropRegion.left, cropRegion.right);
        tapArea.right = clamp((int) (realX + ratio / 2 * cropRegion.width()), cropRegion.left, cropRegion.right);
        tapArea.top = clamp((int) (realY - ratio / 2 * cropRegion.height()), cropRegion.top, cropRegion.bottom);
        tapArea.bottom = clamp((int) (realY + ratio / 2 * cropRegion.height()), cropRegion.top, cropRegion.bottom);
        return tapArea;
    }

    /**
     * Returns min when x is below it and max when x is above it; min must not exceed max.
     */
    private int clamp(int x, int min, int max) {
        if (x < min) return min;
        else return Math.min(x, max);
    }


    @Override
    public byte[] getPreviewImage(int previewWidth, int previewHeight) {
        return previewImageData;
    }

    /**
     * Get camera information
     */
    @Override
    public String getCamera() {
        // An empty string when no device is open.
        return mCameraDevice == null ? "" : mCameraDevice.toString();
    }

    /**
     * Counts YUV frames posted for conversion; the modulo with PROCESS_INTERVAL decides which are
     * converted.
     */
    private long currentFrameIndex = 0;

    @Override
    public byte[] cropRoi(int surfaceViewWidth, int surfaceViewHeight) {
        if (previewImageData != null && previewImageData.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap preview = BitmapFactory.decodeByteArray(previewImageData, 0, previewImageData.length, options);
            preview = ImageUtil.rotateBitmap(preview, getLatestRotation(), 1);
            // filter false scales with nearest-neighbour sampling.
            preview = Bitmap.createScaledBitmap(preview, surfaceViewWidth, surfaceViewHeight, false);

            int offsetX = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
            int offsetY = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
            int model = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);
            DisplayMetrics dm = UiUtil.getRealSize(mActivity);
            // The ROI is a quarter of the view width by 110 px, e.g. 270×110 for surfaceViewWidth 1080.
            final int roi_width = (int) (surfaceViewWidth * 0.25);
            final int roi_height = 110;
            int left = (surfaceViewWidth - roi_width) / 2 + offsetX;
            int top = 0;
            Matrix mMatrix = new Matrix();
            RectF screenRectF = new RectF(0, 0, dm.widthPixels, dm.heightPixels);
            RectF surfaceViewRectF = new RectF(0, 0, surfaceViewWidth, surfaceViewHeight);
            // crop_model picks how the screen rectangle fits the view: 0 START, 1 CENTER (the
            // default) and any other value END.
            if (model == 0) {
                // 左上角对齐
                top = (dm.heightPixels - roi_height) / 2;
                mMatrix.setRectToRect(screenRectF, surfaceViewRectF, Matrix.ScaleToFit.START);
            } else if (model == 1) {
                // 居中
                top = (surfaceViewHeight - roi_height) / 2;
                mMatrix.setRectToRect(screenRectF, surfaceViewRectF, Matrix.ScaleToFit.CENTER);
            } else {
                // 右下角对齐
                top = (dm.heightPixels - roi_height) / 2 + offsetY - 50;
                mMatrix.setRectToRect(screenRectF, surfaceViewRectF, Matrix.ScaleToFit.END);
            }
            LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
            float[] screenCentre = {screenRectF.centerX(), screenRectF.centerY()};
            float[] mappedCentre = new float[screenCentre.length];
            mMatrix.mapPoints(mappedCentre, screenCentre);
            // The final position is the screen centre mapped into the view. Example: screen
            // 1080×2400, view 1080×1440, CENTER gives scale 0.6 and x offset 216. The centre (540,
            // 1200) maps to (540, 720), so left is 405 and top is 665.
            left = (int) mappedCentre[0] - roi_width / 2;
            top = (int) mappedCentre[1] - roi_height / 2;
            LogHelper.d(TAG, "crop left=" + left + ",top=" + top);
            Bitmap resultBitmap = ImageUtil.cropBitmap(preview, left, top, roi_width, roi_height);
            byte[] bytes = ImageUtil.bitmapTojpegbytearray(resultBitmap);
            // Both bitmaps are recycled only after the JPEG bytes have been encoded.
            preview.recycle();
            resultBitmap.recycle();
            return bytes;
        }
        return new byte[0];
    }

    /**
     * 返回表示此摄像头支持的级别
     * 0:INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
     * 1:INFO_SUPPORTED_HARDWARE_LEVEL_FULL
     * 2:INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
     * 3:INFO_SUPPORTED_HARDWARE_LEVEL_3
     */
    @Override
    public int getSupportHardwareLevel() {
        // Before openCamera, or when the key is missing, 0 is returned, the same number as
        // LIMITED.
        if (mCameraCharacteristics == null) {
            return 0;
        }
        Integer integer = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return integer != null ? integer : 0;
    }

    @Override
    public void setCameraParameters() {

    }

    @Override
    public void startPreview(SurfaceHolder holder) {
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
    public void startPreview(SurfaceTexture surface) {
        if (surface == null) {
            return;
        }
        stopTakePicture = false;
        surface.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(surface);
        initPreviewRequest();
        startPreview();
    }

    @Override
    public void toggleFlashlight(boolean on) {
    }
}
