/*
 * Overrides touch focus and still capture for a Camera2 service. Both methods work on the session,
 * the preview builder and the background handler that the parent class holds. focusOnPoint pauses
 * the repeating preview and sends one capture that turns autofocus off and cancels any trigger. It
 * then sends a second capture, built by mRequestMgr around the touched rectangle, resets the
 * triggers to idle and restarts the repeating preview. sendStillPictureRequest copies the
 * preview's AE, AF and flash modes into a new capture builder and puts each completed result into
 * captureResultBlockingQueue.
 */
package com.tormerel.dental.camera.service.camera2.xiaomi;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.tormerel.dental.camera.service.camera2.CameraApi2Service;
import com.tormerel.dental.util.LogHelper;

public class XiaomiCameraApi2Service extends CameraApi2Service {
    public XiaomiCameraApi2Service(final Activity activity) {
        super(activity);
    }

    @Override
    public void focusOnPoint(double x, double y, int areaWidth, int areaHeight, int width, int height, String description) {
        // If the device, the preview builder or the session is not ready, the method returns
        // without changing any state, not even meteringRectangle.
        if (mCameraDevice == null || mPreviewRequestBuilder == null || mCaptureSession == null) {
            return;
        }
        // The rectangle is kept in a shared field and is derived only from the touch point and the
        // view size.
        meteringRectangle = calculateFocusArea(x, y, width, height);

        try {
            LogHelper.d(TAG, "focusOnPoint,stop the existing repeating request");
            // The repeating preview is halted before the one-shot requests. If stopping fails, the
            // error is only logged and the method carries on.
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "focusOnPoint stop existing repeating request failed.", e);
        }

        // turn AF off and cancel any running AF trigger
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        // These values go into the shared preview builder, so every later build of it carries them
        // until they are overwritten. The trigger is set back to idle further down, but this
        // method does not set the AF mode back.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

        try {
            // This capture is only submitted; the method does not wait for its callback before
            // sending the focus request. Both of its callbacks only log.
            mCaptureSession.capture(mPreviewRequestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                                       TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            LogHelper.d(TAG, "cancel any existing AF trigger");
                        }

                        @Override
                        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                            super.onCaptureFailed(session, request, failure);
                            LogHelper.e(TAG, "cancel any existing AF trigger failure: " + failure.toString());
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "focusOnPoint cancel any existing AF trigger failed.", e);
        }

        // Every request built from this builder from now on carries the tag, including the preview
        // restarted at the end.
        mPreviewRequestBuilder.setTag("FOCUS_TAG");
        // The same rectangle is passed for both region arguments.
        CaptureRequest request = mRequestMgr.getTouch2FocusRequest(mPreviewRequestBuilder, meteringRectangle, meteringRectangle);

        try {
            mCaptureSession.capture(request, new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    LogHelper.d(TAG, "add a new AF trigger with focus region");
                    // Either state can be null if the result does not report it; the values are
                    // only logged.
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogHelper.d(TAG, "afState = " + afState + ", aeState=" + aeState);
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                            CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    LogHelper.e(TAG, "Manual AF failure: " + failure.toString());
                }
            }, mBackgroundHandler);

            // reverts the triggers to IDLE: in the repeating preview a CANCEL would cancel the
            // precapture on every frame
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            // Set before the repeating request is restarted, so the new value is in place before
            // any result of that request can arrive.
            mState = 1;
            sendRepeatingRequest(mPreviewRequestBuilder.build(),
                    mPreviewCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            // If the focus capture throws, the triggers are not reset and the preview is not
            // restarted. The exception is only printed.
            e.printStackTrace();
        }
    }

    @Override
    protected void sendStillPictureRequest() {
        // The builder targets the image reader's surface, so the still frame is delivered there.
        CaptureRequest.Builder captureBuilder = getCaptureBuilder(false, mImageReader.getSurface());

        // Use the same AE, AF and flash modes as the preview.
        Integer preAeMode = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        Integer preAfMode = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        Integer preFlash = mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE);

        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, preAeMode);
        captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, preAfMode);
        captureBuilder.set(CaptureRequest.FLASH_MODE, preFlash);


        // Each set overwrites the one before it, so the builder keeps only the last value, null,
        // for the AF trigger.
        captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
        // The latest rotation is passed into the still request so that the request manager can
        // apply it.
        int iRotation = getLatestRotation();
        CaptureRequest request = mRequestMgr.getStillPictureRequest(captureBuilder, iRotation);

        // Each completed result is put into the blocking queue on the background handler's thread.
        // put waits if the queue is full. On interruption the result is dropped and the stack
        // trace is printed.
        sendContinuousCaptureRequestWithStop(request, new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                try {
                    captureResultBlockingQueue.put(result);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                // On failure nothing is put into the queue, so a reader waiting on it gets no
                // entry for this capture.
                LogHelper.d(TAG, "拍照失败");
            }
        }, mBackgroundHandler);
    }

}
