/*
 * Drives one Camera2 device for preview, tap-to-focus and a JPEG burst, with every callback shown
 * here running on mBackgroundHandler. openCamera sizes two ImageReaders (JPEG for stills, YUV for
 * preview frames) and opens the device; onOpened builds a session over the preview surface and
 * both readers, and onConfigured starts the repeating preview. processPreCapture moves mState from
 * 1 through 2 and 3 to 4 as AF locks and AE settles, and at 4 a repeating still request replaces
 * the preview. Each JPEG is paired with a queued capture result and passed to mImageSaverHandler
 * until takePictureMaxCount is reached, when stopTakePicture restores the preview;
 * previewImageData keeps the newest preview frame for getPreviewImage and cropRoi.
 */
package com.tormerel.dental.camera.service.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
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
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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
import com.tormerel.dental.util.MathUtil;
import com.tormerel.dental.util.UiUtil;
import com.unity3d.player.YmCameraSingleton;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default Camera2 back end. A tap focuses with a FOCUS_TAG capture; the preview callback then
 * waits for the focus lock (mState 1), runs the AE precapture when exposure has not converged
 * (2, 3) and starts the burst (4): the still request replaces the preview's repeating request, and
 * each JPEG is paired with its capture result and saved, up to takePictureMaxCount pictures.
 */
public class CameraApi2Service extends CameraService {
    /**
     * Taken from the runtime class, so subclasses log under their own name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Marks the touch-focus capture so mPreviewCallback can tell its completion apart from
     * ordinary preview results.
     */
    protected static final String FOCUS_TAG = "FOCUS_TAG";

    protected CameraManager mCameraManager;
    protected CameraCharacteristics mCameraCharacteristics;
    protected CameraDevice mCameraDevice;
    protected CameraCaptureSession mCaptureSession;
    protected CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Not set in this class; previewRequestBuilder falls back to it only while
     * mPreviewRequestBuilder is null.
     */
    protected CaptureRequest.Builder captureImageRequestBuilder;
    /**
     * The built repeating request that startPreview sends; toggleFlashlight and handleZoom rebuild
     * it.
     */
    protected CaptureRequest mPreviewRequest;
    protected ImageReader mImageReader;
    protected ImageReader mPreviewImageReader;
    /**
     * 0 preview, 1 waiting lock, 2 waiting precapture, 3 waiting non-precapture, 4 picture taken.
     */
    protected int mState = 0;
    /**
     * The last tap's region in sensor coordinates, from calculateFocusArea.
     */
    protected MeteringRectangle meteringRectangle;
    /**
     * The latest AF state; HonorCameraApi2Service keeps it up to date.
     */
    protected int mLatestAfState = -1;
    /**
     * Pictures handed to the saver in the current burst; reset by focusOnPoint, takePicture and
     * each new burst, and compared with takePictureMaxCount in the JPEG listener.
     */
    protected final AtomicInteger photoNumber = new AtomicInteger(0);
    /**
     * Replaced as a whole array by the YUV listener; volatile so other threads read the newest
     * one. Null until the first preview frame.
     */
    protected volatile byte[] previewImageData;
    /**
     * Each JPEG takes the head of the queue, so images and results pair up by arrival order, not
     * by timestamp.
     */
    protected final BlockingQueue<TotalCaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();
    /**
     * One permit: setCameraParameters takes it before openCamera, and each of the three device
     * callbacks gives it back; releaseCamera takes it too, so closing waits for an open still in
     * progress.
     */
    protected final Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * Turns builders into preview, touch-focus and still requests; it gets the characteristics in
     * setCameraParameters.
     */
    protected final CaptureRequestManager mRequestMgr = new CaptureRequestManager();

    public CameraApi2Service(Activity activity) {
        super(activity);
        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    protected final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            LogHelper.d(TAG, "onOpened");
            // The open has ended, so the permit taken before openCamera is returned.
            mCameraOpenCloseLock.release();
            mCameraDevice = camera;
            // The session can only be built now, because createCaptureSession needs the opened
            // device.
            initPreviewRequest();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            LogHelper.d(TAG, "onDisconnected");
            mCameraOpenCloseLock.release();
            camera.close();
            // With the device null, focusOnPoint and handleZoom return early.
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LogHelper.e(TAG, "Camera Open failed, error: " + error);
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
        }
    };

    protected final CameraCaptureSession.StateCallback sessionStateCb = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            mCaptureSession = session;
            // The preview starts only once the session exists; startPreview does nothing before
            // this.
            sendPreviewRequest();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Only logged: mCaptureSession stays unset and no preview starts.
            LogHelper.e(TAG, "ConfigureFailed. session: mCaptureSession");
        }
    };

    protected final CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results go through the same state machine, so AF and AE changes can be acted
            // on before the full result.
            processPreCapture(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            if (FOCUS_TAG.equals(request.getTag())) {
                // The focus capture is done: stop re-triggering and wait for the lock.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                // Clears the tag so later preview results are not taken for the focus capture.
                mPreviewRequestBuilder.setTag("");
                // If a stop was asked for meanwhile, go back to plain preview instead of waiting
                // for the lock.
                mState = stopTakePicture ? 0 : 1;
                // The builder still holds what getTouch2FocusBuilder wrote, so the repeating
                // preview keeps those settings while processPreCapture watches for the lock.
                sendRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
            } else {
                processPreCapture(result);
            }
        }
    };

    /**
     * Pairs each JPEG with the next capture result of the burst and hands it to the image saver.
     */
    protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = reader -> {
        // try-with-resources closes the Image on every path, freeing one of the reader's 5 slots.
        try (Image image = reader.acquireNextImage()) {
            if (image == null || image.getFormat() != ImageFormat.JPEG) {
                return;
            }
            // Waits up to 500 ms for the matching result, which comes from the still request's own
            // callback and may arrive after the image.
            TotalCaptureResult result = captureResultBlockingQueue.poll(500, TimeUnit.MILLISECONDS);
            int max = YmCameraSingleton.getInstance().takePictureMaxCount;
            // Images past the count, or after a stop, are dropped, but the result taken above is
            // still used up.
            if (result == null || stopTakePicture || photoNumber.get() >= max) {
                return;
            }
            // Sensor size and focal length are stored for the picture; the focal length reported
            // in the result wins, else the first one the lens lists.
            cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
            if (focalLength == null) {
                focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
            }
            // The bytes are copied out before the Image is closed; the saving itself runs on
            // mImageSaverHandler.
            Message msg = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, ImageUtil.imageToByteArray(image));
            mImageSaverHandler.sendMessage(msg);
            // incrementAndGet counts and checks in one step. Example: with max 3 the burst ends
            // right after the third image is handed over.
            if (photoNumber.incrementAndGet() >= max) {
                LogHelper.i(TAG, "burst done, " + max + " pictures");
                // Stops the repeating still request and puts the preview back.
                stopTakePicture();
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting, so this image is dropped.
            LogHelper.d(TAG, "get CaptureResult failed.");
        }
    };

    /**
     * Keeps the latest preview frame as JPEG.
     */
    protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = reader -> {
        try (Image image = reader.acquireNextImage()) {
            if (image == null || image.getFormat() != ImageFormat.YUV_420_888) {
                return;
            }
            Image.Plane[] planes = image.getPlanes();
            // Plane buffers are copied whole, row padding included, so the layout below uses the Y
            // row stride rather than the width.
            byte[] y = bytes(planes[0]);
            byte[] u = bytes(planes[1]);
            byte[] v = bytes(planes[2]);
            int stride = planes[0].getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();
            // NV21 takes 1.5 bytes per pixel: stride 1920 and height 1080 give 3110400 bytes.
            byte[] nv21 = new byte[stride * height * 3 / 2];
            // The Y/U size ratio picks the conversion: with Y 2073600 bytes and U 1036799, integer
            // division gives 2; a U plane about a quarter of Y gives 4 and takes the other
            // routine.
            if (y.length / u.length == 2) {
                ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, height);
            } else {
                ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, height);
            }
            // The YuvImage is as wide as the stride, while the Rect below keeps the JPEG to the
            // real width, which cuts off the padding.
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, stride, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100, the highest JPEG quality.
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            previewImageData = stream.toByteArray();
        }
    };

    /**
     * Reads from the buffer's position to its limit, and get moves the position, so each plane is
     * read once.
     */
    private static byte[] bytes(Image.Plane plane) {
        byte[] data = new byte[plane.getBuffer().remaining()];
        plane.getBuffer().get(data);
        return data;
    }

    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        // Started first, because setCameraParameters passes mBackgroundHandler to the readers and
        // to openCamera.
        startBackgroundThread();
        setCameraParameters();
        mOrientationEventListener.enable();
    }

    /**
     * Chooses the picture and preview sizes, makes the JPEG and YUV readers and opens the camera.
     */
    @Override
    protected void setCameraParameters() {
        try {
            // cameraId is used as the Camera2 id string, so 0 becomes "0".
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(cameraId));
            mRequestMgr.setCharacteristics(mCameraCharacteristics);
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Picture and preview sizes come from the JPEG and SurfaceTexture output lists, chosen
            // by CameraHelper with widthHeightRatio; the preview choice also gets the real screen
            // width in pixels.
            Size largest = CameraHelper.getCamera2PictureSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), widthHeightRatio);
            pictureSize = new com.tormerel.dental.camera.model.Size(largest.getWidth(), largest.getHeight());
            Size preview = CameraHelper.getCamera2PreviewSize(map.getOutputSizes(SurfaceTexture.class),
                    UiUtil.getRealSize(mActivity).widthPixels, widthHeightRatio);
            previewSize = new com.tormerel.dental.camera.model.Size(preview.getWidth(), preview.getHeight());
            LogHelper.d(TAG, "picture size: " + pictureSize.width + "*" + pictureSize.height
                    + ", preview size: " + previewSize.width + "*" + previewSize.height);

            // Up to 5 JPEGs can be held at once, and 2 preview frames.
            mImageReader = ImageReader.newInstance(pictureSize.width, pictureSize.height, ImageFormat.JPEG, 5);
            mImageReader.setOnImageAvailableListener(jpegImageAvailableListener, mBackgroundHandler);
            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);

            Boolean available = mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing key counts as no flash.
            mFlashSupported = available != null && available;

            // Waits up to 2.5 s for the permit; on time-out the camera is not opened and the
            // RuntimeException reaches the caller.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // The result arrives later in mStateCallback on mBackgroundHandler.
            mCameraManager.openCamera(Integer.toString(cameraId), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "打开相机失败", e);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * The preview request goes to the screen and the YUV reader; the session also holds the JPEG
     * reader for the burst.
     */
    protected void initPreviewRequest() {
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // mPreviewSurface must already be set by a startPreview overload.
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());
            // The JPEG reader joins the session even though the preview does not target it, so
            // later still requests may; the repeating preview fills the screen and the YUV reader.
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(),
                    mPreviewImageReader.getSurface()), sessionStateCb, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "initPreviewRequest failed.", e);
        }
    }

    protected void sendPreviewRequest() {
        // The finished request is kept and reused by startPreview and stopTakePicture.
        mPreviewRequest = mRequestMgr.getPreviewRequest(mPreviewRequestBuilder);
        startPreview();
    }

    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        // Called before onConfigured this does nothing; the preview then starts from
        // sendPreviewRequest.
        if (mCaptureSession == null || mPreviewRequest == null) {
            LogHelper.d(TAG, "startPreview: no session or preview request yet");
            return;
        }
        sendRepeatingRequest(mPreviewRequest, mPreviewCallback, mBackgroundHandler);
        setPreview(true);
    }

    @Override
    public void startPreview(boolean stopTakePicture) {
        super.startPreview(stopTakePicture);
        startPreview();
    }

    @Override
    public void startPreview(SurfaceHolder holder) {
        if (holder == null) {
            return;
        }
        mPreviewSurface = holder.getSurface();
        if (mCaptureSession != null) {
            try {
                // Stops the old session's requests before a new session with the new surface
                // replaces it; creating a session closes the previous one.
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
        if (surfaceTexture == null) {
            return;
        }
        // The texture is given the chosen preview size so its buffers match an output size the
        // session accepts.
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
        mPreviewSurface = new Surface(surfaceTexture);
        initPreviewRequest();
    }

    @Override
    public void stopPreview() {
        LogHelper.d(TAG, "stopPreview");
        // Back to idle, so late results no longer drive the focus and capture states.
        mState = 0;
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                LogHelper.e(TAG, "stopPreview failed.", e);
            }
        }
        setPreview(false);
    }

    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int viewWidth, int viewHeight, String desc) {
        if (mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null) {
            return;
        }
        // Computed first, while the builder still holds the current crop region that
        // calculateFocusArea reads.
        meteringRectangle = calculateFocusArea(x, y, viewWidth, viewHeight);
        try {
            // A new focus ends the running burst.
            mState = 0;
            mCaptureSession.stopRepeating();
            // A new focus starts a new count and drops results left from the old burst.
            photoNumber.set(0);
            captureResultBlockingQueue.clear();
            // A CANCEL capture first resets any earlier AF scan, so the trigger in the tagged
            // capture starts a new one.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
            // The tap rectangle is passed for both region arguments.
            mRequestMgr.getTouch2FocusBuilder(mPreviewRequestBuilder, meteringRectangle, meteringRectangle);
            mPreviewRequestBuilder.setTag(FOCUS_TAG);
            // Only this capture carries the tag; its completion in mPreviewCallback moves mState
            // to 1.
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "focusOnPoint failed.", e);
        }
    }

    /**
     * A metering rectangle a quarter of the active array wide and high around the tap, in sensor
     * coordinates: the tap is mapped from the view onto the preview (centre-cropped as the view
     * shows it), turned back by the picture rotation, then scaled onto the crop region.
     */
    protected MeteringRectangle calculateFocusArea(double x, double y, int viewWidth, int viewHeight) {
        // At 90 or 270 the view shows the preview turned, so its width and height are swapped for
        // the view mapping.
        boolean swapped = mLatestRotation == 90 || mLatestRotation == 270;
        int previewWidth = swapped ? previewSize.height : previewSize.width;
        int previewHeight = swapped ? previewSize.width : previewSize.height;
        // The larger scale fills the view and crops the overflow. Example: view 1080x2340, turned
        // preview 1080x1920: scale 1.21875, offset (1080 - 1316.25) / 2 = -118.125, so px = (x +
        // 118.125) / 1.21875.
        double scale = Math.max(viewWidth / (double) previewWidth, viewHeight / (double) previewHeight);
        double px = (x - (viewWidth - previewWidth * scale) / 2) / scale;
        double py = (y - (viewHeight - previewHeight * scale) / 2) / scale;
        // Turns the point back into unrotated preview coordinates. Example: preview 1920x1080 at
        // 90, point (540, 480) in turned space becomes (480, 540).
        if (mLatestRotation == 90) {
            double tmp = px;
            px = py;
            py = previewSize.height - tmp;
        } else if (mLatestRotation == 270) {
            double tmp = px;
            px = previewSize.width - py;
            py = tmp;
        } else if (mLatestRotation == 180) {
            px = previewSize.width - px;
            py = previewSize.height - py;
        }
        // The zoom crop when there is one, so the area follows the zoomed view; otherwise the
        // whole active array.
        Rect crop = mPreviewRequestBuilder == null ? null : mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        if (crop == null) {
            crop = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        // Example: crop 4000x3000 at 0,0, preview 1920x1080, point (480, 540): sx 1000, sy 1500;
        // halves 500 and 375 give the rectangle 500,1125 to 1500,1875.
        int sx = crop.left + (int) (px * crop.width() / previewSize.width);
        int sy = crop.top + (int) (py * crop.height() / previewSize.height);
        int halfW = crop.width() / 8;
        int halfH = crop.height() / 8;
        // Each edge is clamped into the crop, so near the border the area shrinks rather than
        // leaving it.
        Rect rect = new Rect(MathUtil.clamp(sx - halfW, crop.left, crop.right), MathUtil.clamp(sy - halfH, crop.top, crop.bottom),
                MathUtil.clamp(sx + halfW, crop.left, crop.right), MathUtil.clamp(sy + halfH, crop.top, crop.bottom));
        return new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    protected void processPreCapture(CaptureResult result) {
        if (result == null) {
            return;
        }
        switch (mState) {
            case 1: {
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                LogHelper.d(TAG, "STATE_WAITING_LOCK afState = " + afState + ",aeState = " + aeState);
                // No AF state means no AF to wait for, so the capture starts at once.
                if (afState == null) {
                    // Set before sending so results that follow fall into the default case and are
                    // ignored.
                    mState = 4;
                    sendStillPictureRequest();
                } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                        || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                    // Locked focus with AE converged, or no AE state, goes straight to capture;
                    // otherwise AE precapture runs first. Scanning AF states leave mState at 1 for
                    // the next result.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        mState = 4;
                        sendStillPictureRequest();
                    } else {
                        triggerAECaptureSequence();
                    }
                }
                break;
            }
            case 2: {
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Waits until AE has started precapture, or already reports a settled state,
                // before waiting for it to end.
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    mState = 3;
                }
                break;
            }
            case 3: {
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Captures once AE has left the precapture state.
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    mState = 4;
                    sendStillPictureRequest();
                }
                break;
            }
            default:
                break;
        }
    }

    protected void triggerAECaptureSequence() {
        LogHelper.d(TAG, "triggerAECaptureSequence");
        CaptureRequest.Builder builder = previewRequestBuilder();
        try {
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Set before the capture is sent so its first result is read in state 2.
            mState = 2;
            mCaptureSession.capture(builder.build(), mPreviewCallback, mBackgroundHandler);
            // The START goes with this capture only: a preview rebuilt from the builder would
            // send it again on every frame.
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "triggerAECaptureSequence failed.", e);
        }
    }

    /**
     * The builder of the preview request: captureImageRequestBuilder where a subclass builds its
     * preview on that one instead of mPreviewRequestBuilder.
     */
    protected CaptureRequest.Builder previewRequestBuilder() {
        return mPreviewRequestBuilder != null ? mPreviewRequestBuilder : captureImageRequestBuilder;
    }

    protected void sendStillPictureRequest() {
        // Targets the JPEG reader plus both preview surfaces, so the screen and previewImageData
        // keep updating during the burst.
        CaptureRequest.Builder builder = getCaptureBuilder(false, mImageReader.getSurface());
        if (builder == null) {
            return;
        }
        // AF, AE and flash modes are copied from the preview so the stills use the settings the
        // tap set up.
        builder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        builder.set(CaptureRequest.CONTROL_AE_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
        builder.set(CaptureRequest.FLASH_MODE, mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE));
        // The latest rotation is given to the still request.
        CaptureRequest request = mRequestMgr.getStillPictureRequest(builder, getLatestRotation());
        sendContinuousCaptureRequestWithStop(request, new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // Each completed still result is queued for the JPEG listener to pair with an
                // image.
                captureResultBlockingQueue.offer(result);
            }
        }, mBackgroundHandler);
    }

    /**
     * A still (false) or preview (true) request to the given surface that keeps the preview
     * surfaces fed; null when the device refuses it.
     */
    protected CaptureRequest.Builder getCaptureBuilder(boolean preview, Surface surface) {
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(
                    preview ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(surface);
            builder.addTarget(mPreviewSurface);
            builder.addTarget(mPreviewImageReader.getSurface());
            // The preview's zoom crop is carried over so the request matches the zoomed view.
            Rect crop = mPreviewRequestBuilder == null ? null : mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (crop != null) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, crop);
            }
            return builder;
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "getCaptureBuilder failed.", e);
            return null;
        }
    }

    protected void sendRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        try {
            // IllegalStateException is caught as well, which setRepeatingRequest throws once the
            // session is closed.
            mCaptureSession.setRepeatingRequest(request, callback, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogHelper.e(TAG, "sendRepeatingRequest failed.", e);
        }
    }

    /**
     * The burst: the still request replaces the preview's repeating request until
     * stopTakePicture or a new focus ends it.
     */
    protected void sendContinuousCaptureRequestWithStop(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Does nothing while a stop is in force or before a session exists.
        if (stopTakePicture || mCaptureSession == null) {
            LogHelper.i(TAG, "stopTakePicture, no burst");
            return;
        }
        photoNumber.set(0);
        captureResultBlockingQueue.clear();
        try {
            // The preview's repeating request stops, and the still request takes its place as the
            // repeating one.
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "stop repeating failed.", e);
        }
        sendRepeatingRequest(request, callback, handler);
    }

    @Override
    public void takePicture(PictureCallback rawCallback, PictureCallback jpegCallback, ErrorCallback errorCallback) {
        LogHelper.i(TAG, "takePicture");
        photoNumber.set(0);
        // Goes straight to the burst, without the focus and AE steps.
        sendStillPictureRequest();
    }

    @Override
    public void stopTakePicture() {
        LogHelper.d(TAG, "停止拍照");
        mState = 0;
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException e) {
                LogHelper.e(TAG, "stopTakePicture failed.", e);
            }
        }
        // Puts the kept preview request back as the repeating request.
        startPreview();
    }

    @Override
    public byte[] getPreviewImage(int width, int height) {
        // Returns the newest frame at its own size; null before the first frame.
        return previewImageData;
    }

    /**
     * The ROI strip (a quarter of the width, CROP_HEIGHT high) at the centre of the latest frame
     * scaled to w x h.
     */
    @Override
    public byte[] cropRoi(int w, int h) {
        // Read once into a local so a frame arriving mid-way cannot swap the array.
        byte[] data = previewImageData;
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Rotated by the latest rotation, then stretched to w x h without keeping the aspect
        // ratio.
        bitmap = Bitmap.createScaledBitmap(ImageUtil.rotateBitmap(bitmap, getLatestRotation(), 1f), w, h, false);
        int cropWidth = w / 4;
        int cropHeight = YmCameraSingleton.CROP_HEIGHT;
        // Example: w 1000 and h 800 give a strip 250 wide starting at x 375, centred vertically at
        // (800 - CROP_HEIGHT) / 2.
        return ImageUtil.bitmapTojpegbytearray(
                ImageUtil.cropBitmap(bitmap, (w - cropWidth) / 2, (h - cropHeight) / 2, cropWidth, cropHeight));
    }

    @Override
    public void releaseCamera() {
        LogHelper.d(TAG, "releaseCamera");
        try {
            // Waits for an open still in progress, so closing cannot overlap onOpened.
            mCameraOpenCloseLock.acquire();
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
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            // Released in finally, so the next open can take the permit even after an interrupt.
            mCameraOpenCloseLock.release();
        }
        setPreview(false);
        mOrientationEventListener.disable();
        stopBackgroundThread();
    }

    /**
     * The JPEG rotation for the device orientation: sensor orientation plus the device's,
     * mirrored for the front camera.
     */
    @Override
    public void setPictureRotate(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN || mCameraCharacteristics == null) {
            return;
        }
        Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        // Rounds to the nearest quarter turn: 44 gives 0, 100 gives 90, 350 gives 360.
        orientation = (orientation + 45) / 90 * 90;
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            // The front camera turns the other way, so the device angle is negated.
            orientation = -orientation;
        }
        // Adding 360 keeps a negative sum positive before the modulo: sensor 270 with a front
        // camera at 90 gives (270 - 90 + 360) % 360 = 180.
        mLatestRotation = ((sensorOrientation == null ? 0 : sensorOrientation) + orientation + 360) % 360;
    }

    @Override
    public void toggleFlashlight(boolean on) {
        CaptureRequest.Builder builder = previewRequestBuilder();
        if (builder == null) {
            return;
        }
        builder.set(CaptureRequest.FLASH_MODE, on ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        // The preview request is rebuilt and resent so the change shows at once.
        mPreviewRequest = builder.build();
        startPreview();
    }

    /**
     * Digital zoom in 100 steps up to the camera's maximum.
     */
    @Override
    public void handleZoom(boolean isZoomIn) {
        if (mCameraDevice == null || mCameraCharacteristics == null || mPreviewRequestBuilder == null) {
            return;
        }
        Float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (maxZoom == null || rect == null) {
            return;
        }
        // One step per call, kept within 0 to 100.
        mZoom = MathUtil.clamp(mZoom + (isZoomIn ? 1 : -1), 0, 100);
        // The cast happens before multiplying by mZoom. Example: width 4000 and maxZoom 4 give 15
        // per step, so at 100 the crop is 1500 in from each side, 1000 wide, which is 4000 / 4.
        int cropW = (int) ((rect.width() - rect.width() / maxZoom) / 200) * mZoom;
        int cropH = (int) ((rect.height() - rect.height() / maxZoom) / 200) * mZoom;
        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
                new Rect(rect.left + cropW, rect.top + cropH, rect.right - cropW, rect.bottom - cropH));
        mPreviewRequest = mPreviewRequestBuilder.build();
        startPreview();
    }

    @Override
    public void switchCamera() {
        // Flips the lowest bit: 0 and 1 swap, and 2 would become 3.
        cameraId ^= 1;
        LogHelper.d(TAG, "switchCamera: cameraId: " + cameraId);
        // A full release and reopen with the new id.
        releaseCamera();
        openCamera();
    }

    @Override
    public String getCamera() {
        return mCameraDevice == null ? "" : mCameraDevice.getId();
    }

    @Override
    public int getSupportHardwareLevel() {
        Integer level = mCameraCharacteristics == null ? null
                : mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // LIMITED when the level is unknown or the characteristics are not loaded yet.
        return level == null ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED : level;
    }
}
