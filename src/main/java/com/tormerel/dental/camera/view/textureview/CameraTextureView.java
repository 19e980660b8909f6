package com.tormerel.dental.camera.view.textureview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.tormerel.dental.camera.service.CameraService;

/**
 * TextureView that shows a camera preview at the preview's aspect ratio, centre-cropped to fill
 * the space it is given. Subclasses create the camera service in init.
 */
public abstract class CameraTextureView extends TextureView {

    protected CameraService cameraService;

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public CameraTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void init(Context context);

    public CameraService getCameraService() {
        return cameraService;
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        // The larger side of the ratio goes along the view's larger side.
        float ratio = (float) Math.max(mRatioWidth, mRatioHeight) / Math.min(mRatioWidth, mRatioHeight);
        float actualRatio = width > height ? ratio : 1 / ratio;
        if (width < height * actualRatio) {
            setMeasuredDimension((int) (height * actualRatio), height);
        } else {
            setMeasuredDimension(width, (int) (width / actualRatio));
        }
    }
}
