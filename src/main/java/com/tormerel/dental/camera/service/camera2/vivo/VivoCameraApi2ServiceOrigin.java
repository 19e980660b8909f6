/*
 * Vivo-specific CameraApi2Service that overrides touch focus, still capture, the precapture state
 * machine and preview restart. Touch focus stops the preview, sends an AF cancel, then replaces
 * mPreviewRequestBuilder with a tagged touch-focus builder and captures it once with AE precapture
 * START. Capture results drive processPreCapture, which moves mState from 1 through 2 and 3 to 4
 * and calls triggerAECaptureSequence or takePicture. sendStillPictureRequest sets a still-capture
 * request as the repeating request, so every completed frame's result goes onto
 * captureResultBlockingQueue. startPreview restarts the repeating preview from the stored
 * mPreviewRequest.
 */
package com.tormerel.dental.camera.service.camera2.vivo;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import com.tormerel.dental.camera.service.camera2.CameraApi2Service;
import com.tormerel.dental.util.LogHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class VivoCameraApi2ServiceOrigin extends CameraApi2Service {

    /**
     * This hides the base class's TAG, so log lines from this class carry its own name.
     */
    private static final String TAG = VivoCameraApi2ServiceOrigin.class.getSimpleName();

    private AtomicBoolean focused = new AtomicBoolean(false);

    public VivoCameraApi2ServiceOrigin(Activity activity) {
        super(activity);
    }


    @Override
    public void focusOnPoint(double previewX, double previewY, int previewWidth, int previewHeight, int viewWidth, int viewHeight, String modeDesc) {
        // Returns without doing anything until the camera, preview builder and session all exist.
        if (mCameraDevice == null
                || mPreviewRequestBuilder == null
                || mCaptureSession == null) {
            return;
        }

        try {
            // Repeating preview stops here; the FOCUS_TAG completion in CameraApi2Service's
            // preview callback restarts it.
            mCaptureSession.stopRepeating();
            // The cancel capture uses AF mode AUTO, clearing any running focus scan before the new
            // region is applied.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // stopRepeating and the cancel capture share one try, so if stopRepeating fails the
            // cancel is skipped; this is only logged and the focus capture below is still sent.
            LogHelper.e(TAG, "focusOnPoint stop existing repeating request failed.", e);
        }

        meteringRectangle = calculateFocusArea(previewX, previewY, viewWidth, viewHeight);
        // The shared builder is replaced here, so the touch regions and the FOCUS_TAG tag stay on
        // mPreviewRequestBuilder for every later build from it, including the capture in
        // triggerAECaptureSequence.
        mPreviewRequestBuilder = mRequestMgr.getTouch2FocusBuilder(mPreviewRequestBuilder, meteringRectangle, meteringRectangle);
        mPreviewRequestBuilder.setTag("FOCUS_TAG");

        // The AE precapture START goes with the focus capture, so auto-exposure starts its
        // precapture metering along with the new focus region.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);

        //聚焦状态下只需要触发一次就好
        try {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        mBackgroundHandler.postDelayed(() -> {
        }, 200L);

    }

    @Override
    protected void sendStillPictureRequest() {
        try {
            // Capture request
            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());
            // The preview surface is also a target, so the preview keeps updating while this
            // request repeats.
            captureBuilder.addTarget(mPreviewSurface);

            // Copy the AF and AE modes from the preview request
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));

            // Set the jpeg orientation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getLatestRotation());

            // Set the jpeg quality to 100
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);

            // Set the zoom
            Rect zoomRect = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (zoomRect != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }

            // Stopping the repeating preview and aborting queued captures, including pending focus
            // captures, clears the session before the still request starts.
            mCaptureSession.stopRepeating();
            mCaptureSession.abortCaptures();
            final long time = System.currentTimeMillis();
            // Sent as a repeating request, so it goes on producing frames until something replaces
            // it, and each completed frame queues a result. The logged time is the milliseconds
            // since the request was sent.
            mCaptureSession.setRepeatingRequest(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Log.w(TAG, "onCaptureCompleted, time: " + (System.currentTimeMillis() - time));
                    try {
                        captureResultBlockingQueue.put(result);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // An access failure is only printed, so no result reaches the queue.
            e.printStackTrace();
        }
    }


    /**
     * {special} 预处理
     *
     * @param result 返回回来的result
     */
    @Override
    protected void processPreCapture(CaptureResult result) {
        if (result == null) {
            return;
        }
        // Only states 1, 2 and 3 are handled; any other mState ignores the result. For example, in
        // state 1 with FOCUSED_LOCKED and AE SEARCHING, triggerAECaptureSequence sets state 2. A
        // later PRECAPTURE result moves it to 3, and a CONVERGED result then moves it to 4 and
        // takes the picture.
        switch (mState) {
            case 1: { // STATE_WAITING_LOCK
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

                LogHelper.d(TAG, "STATE_WAITING_LOCK afState = " + afState + ",aeState = " + aeState);
                // A null AF state means the result has no AF information, so the picture is taken
                // at once instead of waiting for a lock.
                if (afState == null) {
                    mState = 4;
                    LogHelper.d(TAG, "STATE_WAITING_LOCK afState is null ,then to take picture");
                    takePicture(null, null, null);
                } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                        || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState

                        || CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN == afState
                        || CaptureResult.CONTROL_AF_STATE_INACTIVE == afState
                        || CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN == afState) {
                    // For AF states not in this list, such as PASSIVE_FOCUSED or
                    // PASSIVE_UNFOCUSED, nothing happens and mState stays 1 until a later result.
                    // A null AE state counts as ready.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
                        mState = 4;
                        LogHelper.d(TAG, "STATE_WAITING_LOCK afState=" + afState + ",aeState=" + aeState + ",执行拍照");
                        takePicture(null, null, null);
                    } else {
                        LogHelper.d(TAG, "STATE_WAITING_LOCK afState=" + afState + ",aeState=" + aeState + ",triggerAECaptureSequence,执行预拍照系列操作");
                        triggerAECaptureSequence();
                    }
                }
                break;
            }
            case 2: { // STATE_WAITING_PRECAPTURE
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                LogHelper.d(TAG, "等待预处理状态 afState= " + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState);
                // The CaptureRequest constants used here are inherited from CameraMetadata and
                // hold the same values as the CaptureResult ones. Reaching PRECAPTURE,
                // FLASH_REQUIRED or CONVERGED moves the machine on to wait for precapture to end.
                if (aeState == null ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                    mState = 3;
                }
                break;
            }
            case 3: { // STATE_WAITING_NON_PRECAPTURE
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                LogHelper.d(TAG, "1. STATE_WAITING_NON_PRE_CAPTURE afState=" + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState);
                // The picture is taken on the first result whose AE state is no longer PRECAPTURE,
                // or has none.
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    mState = 4;
                    LogHelper.d(TAG, "2. STATE_WAITING_NON_PRE_CAPTURE afState=" + result.get(CaptureResult.CONTROL_AF_STATE) + ",aeState=" + aeState + ",执行拍照");
                    takePicture(null, null, null);
                }
                break;
            }
        }
    }

    /**
     * {special} 前置曝光触发器序列 先触发预拍照
     */
    @Override
    protected void triggerAECaptureSequence() {
        LogHelper.d(TAG, "执行预拍照操作");
        try {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // mState is set before the capture is sent, so the result of this capture is already
            // checked against state 2.
            mState = 2;
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
            // The START goes with this capture only: later builds of the shared builder, such as
            // the preview that handleZoom restarts, would send it on every frame.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (Exception e) {
            LogHelper.d(TAG, "执行预拍照操作失败");
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private void unlockFocus() {
        // Releasing the focus here is just restarting the repeating preview.
        startPreview();
    }

    @Override
    public void startPreview() {
        LogHelper.d(TAG, "startPreview");
        // The guard checks the builder, but the request repeated is the stored mPreviewRequest. It
        // is not rebuilt here, so builder changes made by focusOnPoint do not reach it.
        if (null == mCaptureSession || null == mPreviewRequestBuilder) {
            Log.w(TAG, "startPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mPreviewCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "startPreview failed.", e);
        }
    }


}
