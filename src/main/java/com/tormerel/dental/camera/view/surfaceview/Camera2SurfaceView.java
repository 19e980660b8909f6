/*
 * Hosts a preview for the camera2 API and picks, from the device brand and model, which camera2
 * service drives it. init chooses the service and registers this view as the surface callback.
 * surfaceCreated gives the surface to the service, opens the camera and publishes the service to
 * YmCameraSingleton. surfaceChanged sizes the surface to the preview aspect ratio and starts
 * preview only when the reported surface size equals the preview size exactly. surfaceDestroyed
 * releases the camera.
 */
package com.tormerel.dental.camera.view.surfaceview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.unity3d.player.YmCameraSingleton;
import com.tormerel.dental.camera.model.DeviceBrandEnum;
import com.tormerel.dental.camera.model.Size;
import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.service.camera2.CameraApi2Service;
import com.tormerel.dental.camera.service.camera2.honor.HonorCameraApi2ServicePlus;
import com.tormerel.dental.camera.service.camera2.honor.HonorFiftyCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.huawei.HuaweiNova89CameraApi2Service;
import com.tormerel.dental.camera.service.camera2.huawei.HuaweiP50CameraApi2Service;
import com.tormerel.dental.camera.service.camera2.meizu.MeizuCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.oppo.OppoCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.vivo.VivoCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.vivo.VivoX50CameraApi2Service;
import com.tormerel.dental.camera.service.camera2.vivo.VivoX70tCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.xiaomi.XiaomiCameraApi2ServicePlus;
import com.tormerel.dental.util.OsUtil;

/**
 * CameraSurfaceView
 */
public class Camera2SurfaceView extends CameraSurfaceView {
    private static final String TAG = Camera2SurfaceView.class.getSimpleName();

    public Camera2SurfaceView(final Context context) {
        super(context);
    }

    @Override
    public void init(final Context context) {
        super.init(context);
        // Model strings are matched exactly and case-sensitively against fixed model codes in the
        // branches below.
        String brand = OsUtil.getDeviceBrand();
        String model = OsUtil.getSystemModel();
        // A brand with no matching DeviceBrandEnum constant (samsung, google, ...) counts as
        // COMMON_DEFAULT, so it takes the default branch with the constants not listed here.
        // toUpperCase uses the default locale.
        DeviceBrandEnum brandEnum;
        try {
            // valueOf needs the exact constant name, so the brand is upper-cased first; for
            // example, "Xiaomi" becomes XIAOMI.
            brandEnum = DeviceBrandEnum.valueOf(brand.toUpperCase());
        } catch (IllegalArgumentException e) {
            brandEnum = DeviceBrandEnum.COMMON_DEFAULT;
        }
        Log.d(TAG,"device brand is " + brandEnum);
        switch (brandEnum) {
            // XIAOMI and REDMI share one service.
            case XIAOMI:
            case REDMI: {
                this.cameraService = new XiaomiCameraApi2ServicePlus((Activity) context);
                break;
            }

            case VIVO: {
                // Listed vivo model codes get per-model services, and any other vivo model falls
                // back to the generic vivo service.
                if(model.equals("V2133A") || model.equals("V2002A")) {
                    this.cameraService = new VivoX70tCameraApi2Service((Activity) context);
                }else if (model.equals("V2001A")) {
                    this.cameraService = new VivoX50CameraApi2Service((Activity) context);
                } else{
                    this.cameraService = new VivoCameraApi2Service((Activity) context);
                }
                break;
            }

            case OPPO:{
                // Only these three OPPO models get the OPPO service; other OPPO models use the
                // vivo service.
                if(model.equals("PFJM10") || model.equals("PEDM00") || model.equals("PEXM00")) {
                    this.cameraService = new OppoCameraApi2Service((Activity) context);
                } else {
                    this.cameraService = new VivoCameraApi2Service((Activity) context);
                }
                break;
            }

            case HONOR:{
                // Only NTH-AN00 gets its own Honor service; every other Honor model uses the Plus
                // variant.
                if(model.equals("NTH-AN00")) {
                    this.cameraService = new HonorFiftyCameraApi2Service((Activity) context);
                } else {
                    this.cameraService = new HonorCameraApi2ServicePlus((Activity) context);
                }
                break;
            }

            case HUAWEI:{
                // The constant-first equals calls here return false for a null model instead of
                // throwing. Unlisted Huawei models also use the vivo service.
                if("ABR-AL00".equals(model)) {
                    this.cameraService = new HuaweiP50CameraApi2Service((Activity) context);
                } else if("ANG-AN00".equals(model) || "NAM-AL00".equals(model)) {
                    this.cameraService = new HuaweiNova89CameraApi2Service((Activity) context);
                } else {
                    this.cameraService = new VivoCameraApi2Service((Activity) context);
                }
                break;
            }

            case MEIZU: {
                this.cameraService = new MeizuCameraApi2Service((Activity) context);
                break;
            }

            default :{
                // Reached for COMMON_DEFAULT and for any enum constant that has no case of its
                // own.
                this.cameraService = new CameraApi2Service((Activity) context);
            }
        }

        // The callback is registered only after cameraService is assigned, so the surface
        // callbacks always see a chosen service.
        surfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
          Log.d(TAG, "surface created");
          cameraService.setSurface(holder.getSurface());
          cameraService.openCamera();

          // Stores the service in the shared singleton so code holding the singleton reaches the
          // current camera; each new surface overwrites it.
          YmCameraSingleton.getInstance().setCameraService(this.cameraService);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        Log.v(TAG,"surfaceChanged width=" + width + ",height=" + height);
        // Unlike the camera1 view, there is no 4:3 fallback here, so the service must report a
        // preview size by this point.
        int previewWidth = getCameraService().getPreviewSize().width;
        int previewHeight = getCameraService().getPreviewSize().height;
        //关键
        if(width > height) {
            setAspectRatio(previewWidth, previewHeight);
        }else{
            setAspectRatio(previewHeight, previewWidth);
        }

        // Preview starts here only when the surface already equals the preview size in both
        // dimensions; for any other size this callback starts nothing.
        if(width == previewWidth && height == previewHeight) {
            cameraService.startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.d(TAG,"surface destroyed");
        this.cameraService.releaseCamera();
    }

    @Override
    public CameraService getCameraService() {
        return this.cameraService;
    }

    /**
     * Builds the {@link Matrix} transformation from the preview size to the view size
     * for the current display rotation.
     *
     * @param viewWidth  The width of the view
     * @param viewHeight The height of the view
     */
    private void configureTransform(int viewWidth, int viewHeight, Size mPreviewSize) {
        int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The buffer rectangle swaps the preview's width and height, matching a preview that is
        // rotated relative to the view.
        RectF bufferRect = new RectF(0, 0, mPreviewSize.height, mPreviewSize.width);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // For 90 and 270 degree rotations, the buffer is centered on the view and the view is
            // mapped onto it before scaling.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Uses the larger ratio so the preview covers the view. For example, a 1080x1920 view
            // with a 1920x1080 preview gives max(1920/1080, 1080/1920), about 1.78.
            float scale = Math.max(
                    (float) viewHeight / mPreviewSize.height,
                    (float) viewWidth / mPreviewSize.width);
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by -90 and 90 degrees
            // respectively.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
    }
}
