/*
 * Base surface view for the camera previews. It owns the SurfaceHolder and the CameraService that
 * subclasses create in init, and it adds a hidden "Pic" button to the parent frame held by
 * YmCameraSingleton. In onMeasure it sizes itself to cover the real screen at the camera's aspect
 * ratio. Subclasses call setAspectRatio once a preview size is known; this fixes the surface
 * buffer size and schedules a layout pass that onMeasure answers with a center-crop size.
 */
package com.tormerel.dental.camera.view.surfaceview;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.unity3d.player.YmCameraSingleton;
import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.util.UiUtil;

/**
 * CameraSurfaceView , 相机的 surfaceView , 该 view 多是用来展示相机视图
 */
public abstract class CameraSurfaceView extends SurfaceView implements View.OnClickListener, SurfaceHolder.Callback {
    private static final String TAG = CameraSurfaceView.class.getSimpleName();
    //默认宽高计数
    protected int mRatioWidth = 4;
    protected int mRatioHeight = 3;

    boolean isOpen = true;

    protected Context mContext;

    protected SurfaceHolder surfaceHolder;
    protected CameraService cameraService;
    protected Button button;

    public CameraSurfaceView(final Context context) {
        super(context);
        this.mContext = context;
        this.surfaceHolder = getHolder();
    }

    public CameraService getCameraService() {
        return this.cameraService;
    }

    public void init(final Context context) {
        button = new Button(mContext);
        button.setText("Pic");
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(300, 300);
        button.setLayoutParams(layoutParams);
        // getHeight and getWidth are 0 until this view has been laid out, so before layout the
        // button sits at the frame's top-left.
        button.setY(this.getHeight() / 2);
        button.setX(this.getWidth() / 2);
        // mParentFrame must already exist on the singleton when init runs.
        YmCameraSingleton.getInstance().mParentFrame.addView(button,layoutParams);
        button.requestLayout();
        button.setOnClickListener(this);
        button.setVisibility(GONE);
    }

    protected float getFingerSpacing(MotionEvent event) {
        // Distance between the first two pointers; the event must hold at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 关键的代码
    private float mAspectRatio;

    /**
     * Stores width/height in mAspectRatio, which stays 0 until the first call and which onMeasure
     * reads as "no ratio yet". The fixed buffer size and the measured size are set separately.
     */
    protected void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        this.mAspectRatio = ((float) width) / height;
        this.surfaceHolder.setFixedSize(width, height);
        mRatioWidth = width;
        mRatioHeight = height;
        // The layout request is posted to the view's queue, so it runs on the UI thread after this
        // call, and onMeasure then sees the new ratio.
        post(()->requestLayout());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = 0;
        int height = 0;
        // The value from super.onMeasure is overwritten: the real display size from UiUtil
        // replaces the parent's measure specs, so the view always sizes itself from the full
        // screen.
        DisplayMetrics metrics = UiUtil.getRealSize((Activity) mContext);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        Log.d(TAG,"onMeasure 0 width=" + width + ",height=" +height);
        if (mAspectRatio == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Performs center-crop transformation of the camera frames
            int newWidth;
            int newHeight;
            // Callers pass the larger side first for a landscape surface, so a portrait screen
            // uses the inverse to match the screen's orientation.
            float actualRatio = width > height ? mAspectRatio : 1 / mAspectRatio;
            // For a 1080x2340 portrait screen at 4:3, actualRatio is 0.75 and 1080 < 1755, so the
            // height stays 2340 and the width becomes 1755. The view is then wider than the
            // screen, which crops the sides.
            if (width < height * actualRatio) {
                newHeight = height;
                newWidth = (int) (height * actualRatio);
            } else {
                // In the other case the width is kept and the height grows past the screen, which
                // crops the top and bottom.
                newWidth = width;
                newHeight = (int) (width / actualRatio);
            }
            Log.d(TAG, "onMeasure 1 width=" + newWidth + ",height=" +newHeight);
            setMeasuredDimension(newWidth, newHeight);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the Pic button reacts; its work is posted to run after the click handler returns.
        if(view == button) {
            post(()->{
                int focusImageWidth = getWidth();
                int focusImageHeight = getHeight();
                double x = focusImageWidth / 2.0f;
                double y = focusImageHeight / 2.0f;
                // Calls focusOnPoint with constant arguments, whatever this view's size.
                YmCameraSingleton.focusOnPoint(1024, 768, 512.0, 384.0, 100, 100, "test");
            });
        }
    }
}
