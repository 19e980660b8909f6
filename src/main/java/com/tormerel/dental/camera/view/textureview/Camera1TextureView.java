/*
 * Shows a camera preview in a TextureView. When the surface becomes available it opens a camera
 * through CameraApi1Service, hands that service to YmCameraSingleton, calls setAspectRatio(4, 3)
 * and starts the preview on the surface; when the surface is destroyed it releases the camera. A
 * single-finger touch-down sends a focus request through YmCameraSingleton. Every constructor ends
 * in the four-argument one, which calls init after the superclass constructor.
 */
package com.tormerel.dental.camera.view.textureview;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;

import com.unity3d.player.YmCameraSingleton;
import com.tormerel.dental.camera.service.camera1.CameraApi1Service;

public class Camera1TextureView extends CameraTextureView {

    private static final String TAG = "CameraTextureView";


    public Camera1TextureView(Context context) {
        this(context, null);
    }

    public Camera1TextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Camera1TextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * init runs after super returns, so mSurfaceTextureListener is already assigned by then and
     * the listener installed by init is not null.
     */
    public Camera1TextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    public void init(Context context) {
        setSurfaceTextureListener(mSurfaceTextureListener);
        // The cast throws ClassCastException if the view is created with a Context that is not an
        // Activity.
        cameraService = new CameraApi1Service((Activity) context);
    }

    private  TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable (SurfaceTexture surface,int width,int height){
            Log.v(TAG, "onSurfaceTextureAvailable. width: " + width + ", height: " + height);
            // The camera is opened before the service is handed to the singleton and before
            // preview starts on this surface.
            cameraService.openCamera();
            YmCameraSingleton.getInstance().setCameraService(cameraService);

            setAspectRatio(4, 3);
            // 立即开启预览
             cameraService.startPreview(surface);


        }
        @Override
        public void onSurfaceTextureSizeChanged (SurfaceTexture surface,int width,int height){
            Log.v(TAG, "onSurfaceTextureSizeChanged. width: " + width + ", height: " + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed (SurfaceTexture surface){
            Log.v(TAG, "onSurfaceTextureDestroyed");
            // 释放相机资源
            cameraService.releaseCamera();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated (SurfaceTexture surface){
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 仅处理单指触摸事件
        final int pointerCount = event.getPointerCount();
        // Events with two or more pointers skip the focus logic and go to the default handling.
        if (pointerCount == 1) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true for ACTION_DOWN makes this view receive the rest of the
                    // gesture, which then falls through to super.onTouchEvent.
                    YmCameraSingleton.focusOnPoint(getWidth(), getHeight(), event.getX(), event.getY(), getWidth(), getHeight(), "defaultCenter");
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
