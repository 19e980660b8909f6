package com.tormerel.dental.testing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera device's part that Robolectric's ShadowCamera leaves out: a picture is a real JPEG of
 * the configured picture size, delivered to the JPEG callback as the device does; preview frames
 * fill the callback buffers; opening, parameters and pictures can be refused, as a device refuses
 * them.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    private Camera.AutoFocusCallback focusCallback;

    /** A copy of the parameters that the camera last got through setParameters. */
    public Camera.Parameters sent;

    /** While set, every camera refuses setParameters, as a device refuses a set it cannot take. */
    public static boolean refuseParameters;

    /** While set, no camera opens, as while another app holds it. */
    public static boolean inUse;

    /** Set while ShadowCamera opens a camera and keeps its parameters for the camera's id. */
    private static final ThreadLocal<Boolean> opening = ThreadLocal.withInitial(() -> false);

    @Implementation
    protected static Camera open(int cameraId) {
        if (inUse) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        opening.set(true);
        try {
            return ShadowCamera.open(cameraId);
        } finally {
            opening.set(false);
        }
    }

    /** While set, the next picture is held back, as a device still encoding it; see deliverPicture. */
    public boolean holdPicture;
    private Runnable heldPicture;

    private final List<byte[]> buffers = new ArrayList<>();
    private boolean withBuffer;

    /**
     * A copy, as the device hands out: changes reach the camera only through setParameters, into
     * the parameters that ShadowCamera keeps for the camera's id.
     */
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters kept = super.getParameters();
        return opening.get() ? kept : Camera.getParametersCopy(kept);
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        if (refuseParameters) {
            throw new RuntimeException("setParameters failed");
        }
        super.getParameters().unflatten(parameters.flatten());
        sent = Camera.getParametersCopy(parameters);
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        synchronized (buffers) {
            buffers.add(buffer);
        }
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        withBuffer = true;
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        withBuffer = false;
    }

    /**
     * The device delivers a preview frame. With callback buffers it takes the first queued one and
     * drops the frame when there is none or it is too small, as the framework does.
     */
    public void frame(byte[] data) {
        if (!withBuffer) {
            invokePreviewCallback(data);
            return;
        }
        byte[] buffer;
        synchronized (buffers) {
            buffer = buffers.isEmpty() ? null : buffers.remove(0);
        }
        if (buffer != null && buffer.length >= data.length) {
            System.arraycopy(data, 0, buffer, 0, data.length);
            invokePreviewCallback(buffer);
        }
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

    /** As the device, it takes a picture only from a running preview, which the picture stops. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        super.stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            byte[] picture = jpeg(size.width, size.height);
            heldPicture = () -> jpeg.onPictureTaken(picture, camera);
            if (!holdPicture) {
                deliverPicture();
            }
        }
    }

    /** The device hands over the picture that it held back. */
    public void deliverPicture() {
        Runnable picture = heldPicture;
        heldPicture = null;
        holdPicture = false;
        picture.run();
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
