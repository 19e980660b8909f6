/*
 * Drives a Camera2 device: it opens the camera, then runs a preview whose per-frame results feed
 * an autofocus and auto-exposure state machine that ends in a still capture. setCameraParameters
 * picks JPEG and preview sizes, creates a JPEG reader and a YUV reader, and opens the device.
 * initPreviewRequest builds the shared captureImageRequestBuilder and a session over three
 * surfaces. mPreviewCallback runs processPreCapture on each result, moving the inherited mState
 * from focus lock through precapture to sendStillPictureRequest. mPictureState is shared between
 * focusOnPoint and the still-capture callback, so a tap during a capture makes that capture abort
 * instead of queuing its result.
 */
package com.tormerel.dental.camera.service.camera2.honor;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;

import com.tormerel.dental.camera.callback.ErrorCallback;
import com.tormerel.dental.camera.callback.PictureCallback;
import com.tormerel.dental.camera.service.camera2.CameraApi2Service;
import com.tormerel.dental.camera.util.CameraHelper;
import com.tormerel.dental.util.LogHelper;
import com.tormerel.dental.util.MathUtil;
import com.tormerel.dental.util.UiUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 service for Honor.
 */

public class HonorCameraApi2Service extends CameraApi2Service {
    /**
     * Still-capture states: INIT means idle, LOCK means results of the current still request are
     * queued, and UNLOCK means a tap-to-focus arrived and the capture should be aborted on its
     * next completion.
     */
    private static final int PICTURE_STATE_INIT = 0;
    private static final int PICTURE_STATE_UNLOCK = 1;
    private static final int PICTURE_STATE_LOCK = 2;
    private int mPictureState = PICTURE_STATE_INIT;
    private int focusNum = 0;

    /**
     * Shared callback for preview, focus and trigger requests; every partial and full result goes
     * through updateAfState and processPreCapture, so any request sent with it can advance the
     * mState machine.
     */
    protected final CameraCaptureSession.CaptureCallback mPreviewCallback
            = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            updateAfState(partialResult);
            processPreCapture(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Handles completion of the capture tagged in focusOnPoint: the AF trigger and tag are
            // cleared before the builder is rebuilt, so the new repeating request does not restart
            // a scan every frame and its later results take the else branch.
            Object tag = request.getTag();
            if (tag == "FOCUS_TAG") {
                LogHelper.d(TAG, "AUTO FOCUS TAG ");
                captureImageRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                captureImageRequestBuilder.setTag("");
                mPreviewRequest = captureImageRequestBuilder.build();
                try {
                    mCaptureSession.setRepeatingRequest(mPreviewRequest, mPreviewCallback, mBackgroundHandler);
                    // waiting for the focus lock
                    mState = 1;
                } catch (CameraAccessException ex) {
                    LogHelper.d(TAG, "AUTO FOCUS FAILURE: " + ex);
                }
            } else {
                updateAfState(result);
                processPreCapture(result);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                    CaptureFailure failure) {
            Log.w(TAG, "onCaptureFailed reason:" + failure.getReason());
        }
    };

    public HonorCameraApi2Service(Activity activity) {
        super(activity);
    }


    @Override
    protected void setCameraParameters() {
        try {
            // Characteristics are fetched again on each open and handed to mRequestMgr, so
            // cameraId must be set before this runs.
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(cameraId));
            mRequestMgr.setCharacteristics(mCameraCharacteristics);
            StreamConfigurationMap map = mCameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The JPEG size is chosen from the sensor's JPEG output sizes to match
            // widthHeightRatio; the preview size below also uses the real screen width, so both
            // streams share one aspect ratio.
            Size largest = CameraHelper.getCamera2PictureSize(
                    Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), widthHeightRatio);
            pictureSize = new com.tormerel.dental.camera.model.Size(largest.getWidth(), largest.getHeight());

            LogHelper.d(TAG, "picture size: " + largest.getWidth() + "*" + largest.getHeight());
            Size mPreviewSize = CameraHelper.getCamera2PreviewSize(
                    map.getOutputSizes(SurfaceTexture.class),
                    UiUtil.getRealSize(mActivity).widthPixels,
                    widthHeightRatio);
            previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);
            // The JPEG reader can hold up to 5 images, which leaves room for a burst before the
            // listener drains them; the YUV reader holds only 2.
            mImageReader = ImageReader.newInstance(pictureSize.width, pictureSize.height,
                    ImageFormat.JPEG, 5);
            mImageReader.setOnImageAvailableListener(jpegImageAvailableListener, mBackgroundHandler);

            mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(
                    yuvImageAvailableListener, mBackgroundHandler);

            // Check if the flash is supported.
            Boolean available = mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            mFlashSupported = available != null && available;

            try {
                // Waits up to 2500 ms for the open/close semaphore; if it is not free in time, a
                // RuntimeException is thrown and openCamera is never called.
                if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Interrupted while trying to lock camera opening.");
                }
                // The result of opening arrives in mStateCallback on the background handler, not
                // here.
                mCameraManager.openCamera(Integer.toString(cameraId), mStateCallback, mBackgroundHandler);
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
            }
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "打开相机失败", e);
        }
    }

    @Override
    public byte[] getPreviewImage(int width, int height) {
        // Returns the shared previewImageData buffer as it stands, without checking the requested
        // width and height.
        return previewImageData;
    }

    @Override
    public void openCamera() {
        LogHelper.d(TAG, "openCamera");
        // The background thread must start first, because setCameraParameters registers the reader
        // listeners and the open callback on mBackgroundHandler.
        startBackgroundThread();
        setCameraParameters();
        mOrientationEventListener.enable();
    }

    @Override
    protected void sendPreviewRequest() {
        // Rebuilds the preview request from the current builder each time, unlike startPreview,
        // which reuses a request that has already been built.
        mPreviewRequest = mRequestMgr.getPreviewRequest(captureImageRequestBuilder);
        startPreview();
    }

    @Override
    protected void initPreviewRequest() {
        try {
            // The preview builder targets the JPEG reader, the screen surface and the YUV reader
            // together, and the session is created with the same three surfaces, since a request
            // may only target surfaces configured in its session.
            captureImageRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureImageRequestBuilder.addTarget(mImageReader.getSurface());
            captureImageRequestBuilder.addTarget(mPreviewSurface);
            captureImageRequestBuilder.addTarget(mPreviewImageReader.getSurface());
            // The frame rate range comes from getRange and may be null if no device range
            // qualifies.
            captureImageRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, getRange());
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(),
                    mPreviewImageReader.getSurface()), sessionStateCb, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Chooses an AE frame rate range. The first range with a lower bound of at least 10 becomes
     * the candidate. A later range replaces it only if its lower bound is at most 15 and it spans
     * more. Example: [7,30], [10,30], [15,30], [30,30] gives [10,30]: [7,30] is too low, [15,30]
     * spans 15 against 20, and [30,30] has a lower bound above 15. If no range reaches 10, null is
     * returned.
     */
    private Range<Integer> getRange() {
        CameraManager mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics chars = null;
        try {
            chars = mCameraManager.getCameraCharacteristics(String.valueOf(cameraId));
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range<Integer> result = null;
        for(Range<Integer> range : ranges){
            int lower = range.getLower();

            // 10 - min range lower bound
            if(lower >= 10){
                if(result == null){
                    result = range;
                }
                else{
                    // 15 - max range lower bound
                    if(lower <= 15){
                        // take the bigger diff
                        int resultDiff = result.getUpper() - result.getLower();

                        int newDiff = range.getUpper() - lower;

                        if(newDiff > resultDiff){
                            result = range;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void startPreview(SurfaceHolder holder) {
        if (null == holder) {
            return;
        }

        // Stores the new surface before stopping the old session, because initPreviewRequest
        // builds both the request and the session around it.
        mPreviewSurface = holder.getSurface();
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
            } catch (CameraAccessException exception) {
                LogHelper.d(TAG, "stop repeating failed.", exception);
            }
        }
        // Blocks the calling thread for 100 ms between aborting the old captures and building the
        // new session.
        SystemClock.sleep(100);
        initPreviewRequest();
    }

    @Override
    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        // Returns without action until the session and builder exist, which happens only after
        // initPreviewRequest's session has been configured.
        if (mCaptureSession == null || captureImageRequestBuilder == null) {
            Log.w(TAG, "startPreview: mCaptureSession or captureImageRequestBuilder is null");
            return;
        }
        try {
            if (mPreviewRequest == null) {
                mPreviewRequest = mRequestMgr.getPreviewRequest(captureImageRequestBuilder);
            }
            if (mCaptureSession != null) {
                // Repeats with mPreviewCallback, so every preview frame also drives
                // processPreCapture.
                mCaptureSession.setRepeatingRequest(mPreviewRequest, mPreviewCallback, mBackgroundHandler);
            }
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "startPreview failed.", e);
        }
    }


    @Override
    public void stopPreview() {
        LogHelper.d(TAG, "stopPreview");
        if (mCaptureSession == null || captureImageRequestBuilder == null) {
            Log.w(TAG, "stopPreview: mCaptureSession or captureImageRequestBuilder is null");
            return;
        }
        try {
            // After stopping and aborting, it calls setPreview(false) and then startPreview, so a
            // repeating request is sent again.
            mCaptureSession.stopRepeating();
            mCaptureSession.abortCaptures();
            setPreview(false);
            startPreview();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void focusOnPoint(final double tx, final double ty, int areaWidth, int areaHeight,
                             final int uiWidth, final int uiHeight, String description) {
        // The counter increases even when the call returns early below.
        focusNum++;
        if (mCameraDevice == null || captureImageRequestBuilder == null || mCaptureSession == null)
            return;

        // A still capture in progress is switched to UNLOCK, so its completion callback in
        // sendStillPictureRequest aborts the captures instead of queuing a result.
        if (PICTURE_STATE_LOCK == mPictureState) {
            mPictureState = PICTURE_STATE_UNLOCK;
        }
        // The focus sequence runs on the background handler 200 ms after the tap, not on the
        // calling thread.
        mBackgroundHandler.postDelayed(() -> {
            meteringRectangle = calculateFocusArea(tx, ty, uiWidth, uiHeight);
            try {
                LogHelper.d(TAG, "focusOnPoint,stop the existing repeating request");
                // back to plain preview
                mState = 0;
                sendRepeatingRequest(captureImageRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
                // Notify HAL that the app want focus lock to trigger a new scan
                LogHelper.d(TAG, "focusOnPoint,1");
                // A single capture cancels any running AF scan and turns AF off before the
                // touch-focus request is built, so the new metering regions start a fresh scan.
                captureImageRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                captureImageRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_OFF);
                mCaptureSession.capture(captureImageRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
                captureImageRequestBuilder = mRequestMgr.getTouch2FocusBuilder(captureImageRequestBuilder,
                        meteringRectangle, meteringRectangle);
                // The tag lets mPreviewCallback recognise this capture's completion, where the
                // repeating request is reset and mState is set to 1 to wait for the lock.
                captureImageRequestBuilder.setTag("FOCUS_TAG");
                mCaptureSession.capture(captureImageRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
                LogHelper.d(TAG, "focusOnPoint,3");
            } catch (Exception e) {
                LogHelper.e(TAG, "focusOnPoint stop existing repeating request failed.", e);
            }
        }, 200);
    }

    @Override
    protected MeteringRectangle calculateFocusArea(double x, double y, int uiWidth, int uiHeight) {
        int previewWidth = previewSize.width;
        int previewHeight = previewSize.height;
        // At 90 or 270 degrees the preview is shown on screen with width and height swapped, so
        // the fit is computed on swapped dimensions.
        if (90 == mLatestRotation || 270 == mLatestRotation) {
            previewWidth = previewSize.height;
            previewHeight = previewSize.width;
        }
        double scale, offsetX = 0, offsetY = 0;
        // Cross-multiplication compares aspect ratios without division. If the preview is
        // relatively taller than the UI, it fills the UI width and is cropped top and bottom;
        // otherwise it fills the height and is cropped left and right.
        if (previewHeight * uiWidth > previewWidth * uiHeight) {
            scale = uiWidth * 1.0d / previewWidth;
            offsetY = (previewHeight - uiHeight / scale) / 2;
        } else {
            scale = uiHeight * 1.0d / previewHeight;
            offsetX = (previewWidth - uiWidth / scale) / 2;
        }
        x = x / scale + offsetX;
        y = y / scale + offsetY;
        // Rotates the point from the displayed orientation back into the unrotated previewSize
        // frame.
        if (90 == mLatestRotation) {
            double tmp = x;
            x = y;
            y = previewSize.height - tmp;
        } else if (270 == mLatestRotation) {
            double tmp = x;
            x = previewSize.width - y;
            y = tmp;
        }
        // 查询当前的裁剪区域，默认是全图
        Rect cropRegion = captureImageRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        // Falls back to the full active array when the builder has no crop region set.
        if (null == cropRegion) {
            Log.w(TAG, "can't get crop region");
            cropRegion = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        int cropWidth = cropRegion.width();
        int cropHeight = cropRegion.height();

        // Fits the preview into the crop region the same way: the dimension that fills decides the
        // scale, and the leftover on the other axis is split evenly as an offset.
        if (previewSize.height * cropWidth > previewSize.width * cropHeight) {
            scale = cropHeight * 1.0d / previewSize.height;
            offsetX = (cropWidth - previewSize.width * scale) / 2;
            offsetY = 0;
        } else {
            scale = cropWidth * 1.0d / previewSize.width;
            offsetY = (cropHeight - previewSize.height * scale) / 2;
            offsetX = 0;
        }

        // 按比例，点击位置从预览尺寸映射到裁剪后的传感器有效区域
        x = x * scale + offsetX + cropRegion.left;
        y = y * scale + offsetY + cropRegion.top;

        // 以（x,y）为中心，选取焦点测光区域
        double ratio = 0.25;
        Rect rect = new Rect();
        rect.left = MathUtil.clamp((int) (x - ratio / 2 * cropRegion.width()), 0, cropRegion.width());
        rect.right = MathUtil.clamp((int) (x + ratio / 2 * cropRegion.width()), 0, cropRegion.width());
        rect.top = MathUtil.clamp((int) (y - ratio / 2 * cropRegion.height()), 0, cropRegion.height());
        rect.bottom = MathUtil.clamp((int) (y + ratio / 2 * cropRegion.height()), 0, cropRegion.height());
        return new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    /**
     * Records the last reported AF state in mLatestAfState; results without an AF state leave it
     * unchanged.
     */
    private void updateAfState(CaptureResult result) {
        if (null == result) {
            return;
        }
        Integer latestAfState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (null == latestAfState) {
            return;
        }
        if (mLatestAfState != latestAfState) {
            mLatestAfState = latestAfState;
        }
    }

    @Override
    protected void processPreCapture(CaptureResult result) {
        if (null == result) {
            return;
        }
        // 这里只是开启自动控制流程，具体转不转入拍照状态由自动控制环境实时决定！
        // States: 0 preview, 1 waiting lock, 2 waiting pre-capture, 3 waiting non-pre-capture, 4 picture taken
        switch (mState) {

            case 0: {
                break;
            }

            // Waiting for focus lock. A device with no AF state shoots at once. On any locked,
            // passive or inactive AF state, it shoots if AE has converged or reports nothing, and
            // otherwise starts the AE precapture sequence.
            case 1: {
                Integer afState;
                afState = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                LogHelper.d(TAG, "STATE_WAITING_LOCK afState = " + afState + ",aeState = " + aeState);
                if (afState == null) {
                    // mState is set to 4 before the still request, so results still arriving from
                    // the repeating request reach the empty default case and do not fire a second
                    // picture.
                    mState = 4;
                    LogHelper.d(TAG, "STATE_WAITING_LOCK afState is null ,then to take picture");
                    sendStillPictureRequest();
                } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                        || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
                        || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState
                        || CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState
                        || (CaptureResult.CONTROL_AF_STATE_INACTIVE == afState)) {
                    // CONTROL_AE_STATE can be null on some devices
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        mState = 4;
                        LogHelper.d(TAG, "STATE_WAITING_LOCK afState=" + afState + ",aeState=" + aeState + ",执行拍照");
                        sendStillPictureRequest();
                    } else {
                        LogHelper.d(TAG, "STATE_WAITING_LOCK afState=" + afState + ",aeState="
                                + aeState + ",triggerAECaptureSequence,执行预拍照系列操作");
                        triggerAECaptureSequence();
                    }
                }
                break;
            }
            case 2: {
                // CONTROL_AE_STATE can be null on some devices
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                LogHelper.d(TAG, "等待预处理状态 afState= " + result.get(CaptureResult.CONTROL_AF_STATE)
                        + ",aeState=" + aeState);
                // Moves on once AE has entered precapture or settled (flash required, converged,
                // or no AE state); case 3 then waits for it to leave precapture.
                if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                    mState = 3;
                }
                break;
            }

            case 3: {
                // CONTROL_AE_STATE can be null on some devices
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                LogHelper.d(TAG, "1. STATE_WAITING_NON_PRE_CAPTURE afState="
                        + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState);
                // Shoots once AE is neither in precapture nor searching, or reports no state.
                if (aeState == null || (aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE
                        && aeState != CaptureRequest.CONTROL_AE_STATE_SEARCHING)) {
                    mState = 4;
                    LogHelper.d(TAG, "2. STATE_WAITING_NON_PRE_CAPTURE afState="
                            + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState="
                            + aeState + ",执行拍照");
                    sendStillPictureRequest();
                }
                break;
            }


            default: {
                break;
            }
        }
    }

    @Override
    public void takePicture(PictureCallback rawCallback, PictureCallback jpegCB, ErrorCallback errorCallback) {
        LogHelper.i(TAG, "聚焦后拍照");
        // The photo counter is reset before the still request is sent; this path does not wait for
        // focus or exposure.
        photoNumber.set(0);
        sendStillPictureRequest();

    }

    @Override
    protected void sendStillPictureRequest() {
        CaptureRequest.Builder builder
                = getCaptureBuilder(false, mImageReader.getSurface());
        int jpegRotation = getLatestRotation();
        CaptureRequest request = mRequestMgr.getStillPictureRequest(builder, jpegRotation);
        // LOCK must be set before sending, because the completion callback decides what to do from
        // this state alone.
        mPictureState = PICTURE_STATE_LOCK;
        sendContinuousCaptureRequestWithStop(request, new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult result) {
                // LOCK: the result is put on captureResultBlockingQueue, blocking the callback
                // thread if the queue is full.
                if (mPictureState == PICTURE_STATE_LOCK) {
                    LogHelper.d(TAG, "拍照");
                    try {
                        captureResultBlockingQueue.put(result);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (mPictureState != PICTURE_STATE_UNLOCK) {
                    LogHelper.d(TAG, "等待拍照");
                    return;
                } else {
                    LogHelper.d(TAG, "取消拍照");
                    // UNLOCK, set by focusOnPoint: the state returns to INIT and all pending
                    // captures are aborted, so no result is queued.
                    mPictureState = PICTURE_STATE_INIT;
                    if (null != mCaptureSession) {
                        try {
                            mCaptureSession.abortCaptures();
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogHelper.d(TAG, "拍照失败");
            }
        }, null);
    }


    /**
     * Sets AF_TRIGGER_START on the shared builder and sends one capture with mState at 1, so
     * processPreCapture then waits for the lock. The trigger stays set in the builder afterward.
     */
    private void lockFocus() {
        try {

            // This is how to tell the camera to lock focus.
            captureImageRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);

            // Tell #mPreviewCallback to wait for the lock.
            mState = 1;
            mPreviewRequest = captureImageRequestBuilder.build();

            mCaptureSession.capture(mPreviewRequest, mPreviewCallback,
                    mBackgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the AF trigger, turns AE on when a flash exists, and resets mState to 0. It then
     * sends the same request once and as the repeating request, in both cases with a null handler,
     * so callbacks go to the calling thread's looper.
     */
    private void unlockFocus() {
        try {
            CaptureRequest.Builder captureRequestBuilder = captureImageRequestBuilder;
            // Reset the auto-focus trigger
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

            if (mFlashSupported) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
            }
            mState = 0;
            mCaptureSession.capture(captureRequestBuilder.build(), mPreviewCallback, null);
            // After this, the camera will go back to the normal state of preview.
            mCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), mPreviewCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
