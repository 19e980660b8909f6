package com.tormerel.dental.testing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The camera device's part that Robolectric's ShadowCamera leaves out: a picture is a real JPEG of
 * the configured picture size, delivered to the JPEG callback as the device does.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    private Camera.AutoFocusCallback focusCallback;

    /** A copy of the parameters that the camera last got through setParameters. */
    public Camera.Parameters sent;

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        super.setParameters(parameters);
        sent = Camera.getParametersCopy(parameters);
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        focusCallback = callback;
    }

    @Implementation
    protected void cancelAutoFocus() {
        super.cancelAutoFocus();
        focusCallback = null;
    }

    /** As the framework's Camera.stopPreview, it drops a pending autofocus callback. */
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        focusCallback = null;
    }

    /**
     * The device reports the pending autofocus; a new autoFocus asked for in the callback stays
     * pending.
     */
    public void reportFocus(boolean success) {
        Camera.AutoFocusCallback callback = focusCallback;
        if (callback == null) {
            throw new IllegalStateException("no autofocus pending");
        }
        focusCallback = null;
        callback.onAutoFocus(success, camera);
    }

    public boolean isFocusPending() {
        return focusCallback != null;
    }

    public static DeviceCamera of(Camera camera) {
        return (DeviceCamera) org.robolectric.shadow.api.Shadow.extract(camera);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
        }
    }

    /** A JPEG of a plain picture of that size. */
    public static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 90));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
