/*
 * Hosts a preview for the legacy camera API. init builds the CameraApi1Service and registers this
 * view as the surface callback, and from then on the surface lifecycle drives the service. On
 * creation the camera opens on the new surface, the view takes the preview's aspect ratio and
 * preview starts; on destruction the camera is released. init must run before the surface is
 * created, since the callback is registered there.
 */
package com.tormerel.dental.camera.view.surfaceview;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.tormerel.dental.camera.model.Size;
import com.tormerel.dental.camera.service.camera1.CameraApi1Service;

/**
 * CameraSurfaceView
 */
public class Camera1SurfaceView extends CameraSurfaceView{
    private static final String TAG = Camera1SurfaceView.class.getSimpleName();
    public Camera1SurfaceView(final Context context) {
        super(context);
    }

    @Override
    public void init(final Context context) {
        super.init(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        cameraService = new CameraApi1Service((Activity) context);
        surfaceHolder.addCallback(this);
    }

    @Override
    public CameraApi1Service getCameraService() {
        return (CameraApi1Service)cameraService;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d(TAG,"surfaceCreated");
        cameraService.setSurface(holder.getSurface());
        cameraService.openCamera();
        // Blocks the calling thread for 350 ms between opening the camera and reading its preview
        // size.
        SystemClock.sleep(350);
        Size previewSize = cameraService.getPreviewSize();
        // A 4:3 fallback is used when the service reports no preview size.
        int previewWidth = 4;
        int previewHeight = 3;
        if(previewSize != null) {
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
        }
        // The larger side is always passed as width, so a 480x640 size gives setAspectRatio(640,
        // 480); onMeasure later inverts the ratio for a portrait screen.
        if(previewWidth  > previewHeight) {
            setAspectRatio(previewWidth, previewHeight);
        }else{
            setAspectRatio(previewHeight, previewWidth);
        }
        cameraService.startPreview(holder);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        Log.v(TAG,"surfaceChanged width=" + width + ",height=" + height);
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.d(TAG,"surfaceDestroyed");
        this.cameraService.releaseCamera();
    }

}
