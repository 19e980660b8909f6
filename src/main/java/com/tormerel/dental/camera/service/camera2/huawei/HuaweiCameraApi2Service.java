/*
 * Huawei-specific CameraApi2Service that overrides touch focus and still capture, working on the
 * session, builders, handler and state fields owned by the base class. Touch focus first rewrites
 * and restarts the repeating preview from the shared mPreviewRequestBuilder, then sends two
 * one-shot captures: an AF cancel and a tagged touch-focus request. Still capture copies the
 * preview's AE, AF and flash modes into a new builder, builds the request through mRequestMgr, and
 * hands it to the base class's continuous send. Each completed result is put on
 * captureResultBlockingQueue for whatever consumes it.
 */
package com.tormerel.dental.camera.service.camera2.huawei;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import com.tormerel.dental.camera.service.camera2.CameraApi2Service;
import com.tormerel.dental.util.LogHelper;

/**
 * Description: camera api2 实现类 特殊品牌定制 华为
 */
public class HuaweiCameraApi2Service extends CameraApi2Service {

    public HuaweiCameraApi2Service(Activity activity) {
        super(activity);
    }

    /**
     * Huawei touch focus runs in three steps. It first resets the repeating preview to AF idle
     * with AE on, then sends one AF-off/cancel capture, and then sends one touch-to-focus capture
     * for the tapped area. The cancel goes in the single capture only: in the repeating preview it
     * would cancel the touch focus on every frame.
     */
    @Override
    public void focusOnPoint(double x, double y, int previewWidth, int previewHeight, int viewWidth, int viewHeight, String modeDesc) {
        // Returns without doing anything until the camera, preview builder and session all exist,
        // so a tap before the session opens is ignored.
        if (mCameraDevice == null
                || mPreviewRequestBuilder == null
                || mCaptureSession == null) {
            return;
        }

        try {
            LogHelper.d(TAG, "focusOnPoint,stop the existing repeating request");
            // 回到预览状态
            mState = 0;
            // The trigger is reset to IDLE before rebuilding, so the restarted repeating preview
            // does not carry a START or CANCEL left on the shared builder by an earlier focus.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // A failure here is only logged; the method still goes on to send both focus captures.
            LogHelper.e(TAG, "focusOnPoint stop existing repeating request failed.", e);
        }
        // The focus area is computed from the tapped point and the view size.
        meteringRectangle = calculateFocusArea(x, y, viewWidth, viewHeight);

        //先取消之前的聚焦操作
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        try {
            // Sent once through capture(), so the cancel applies to a single frame.
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogHelper.e(TAG, "focusOnPoint cancel any existing AF trigger failed.", e);
        }
        // The touch-focus builder is derived from the shared preview builder, and the same
        // rectangle is passed for both region arguments.
        CaptureRequest.Builder requestBuilder = mRequestMgr.getTouch2FocusBuilder(mPreviewRequestBuilder, meteringRectangle, meteringRectangle);
        // The tag lets the base class's preview callback pick out this capture's result from
        // ordinary preview frames.
        requestBuilder.setTag("FOCUS_TAG");
        //聚焦状态下只需要触发一次就好
        try {
            mCaptureSession.capture(requestBuilder.build(), mPreviewCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void sendStillPictureRequest() {
        // The only target of this builder is the ImageReader surface.
        CaptureRequest.Builder stillCaptureBuilder = getCaptureBuilder(false, mImageReader.getSurface());

        // These values are read from the preview builder as they stand and copied even when null.
        Integer aeMode = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        Integer afMode = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        Integer flashMode = mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE);

        // 拍照请求沿用预览的 AE/AF/闪光灯模式
        stillCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        stillCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        stillCaptureBuilder.set(CaptureRequest.FLASH_MODE, flashMode);

        stillCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        stillCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        stillCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);

        // The latest rotation is handed to the request manager with the builder, which builds the
        // final still request.
        int jpegRotation = getLatestRotation();
        CaptureRequest captureRequest = mRequestMgr.getStillPictureRequest(stillCaptureBuilder, jpegRotation);


        sendContinuousCaptureRequestWithStop(captureRequest, new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        try {
                            // If the callback thread is interrupted, the stack trace is printed
                            // and this result never reaches the queue.
                            captureResultBlockingQueue.put(result);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        // On failure only a log line is written and nothing is queued, so a
                        // consumer of the queue gets no result for this frame.
                        LogHelper.d(TAG, "拍照失败");
                    }
                }
                , mBackgroundHandler);


    }

}
