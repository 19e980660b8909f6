package com.tormerel.dental.testing;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.tormerel.dental.camera.service.CameraService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * Camera "0" of a Camera2 device, and the device's part that Robolectric leaves out: capture
 * results to the callbacks that the app registered, and JPEG and YUV images to its readers.
 */
public final class Camera2Device {

    /** The focal length in the capture results; the characteristics list another, 3.1 mm. */
    public static final float FOCAL_LENGTH = 4.2f;
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);

    private Camera2Device() {
    }

    /** Installs camera "0" with the given hardware level. */
    public static void install(Activity activity, int hardwareLevel) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000))
                .addOutputSize(0x21, new Size(1280, 960))
                .addOutputSize(0x21, new Size(1920, 1080))
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1280, 960))
                .addOutputSize(new Size(640, 480))
                .build());
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{3.1f});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        @SuppressWarnings("unchecked")
        Range<Integer>[] ranges = new Range[]{new Range<>(15, 30), new Range<>(30, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (Arrays.asList(manager.getCameraIdList()).contains("0")) {
                shadowOf(manager).removeCamera("0");
            }
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new AssertionError(e);
        }
        shadowOf(manager).addCamera("0", characteristics);
        frameNumber = 0;
    }

    /**
     * Opens the service's camera on a preview surface, as Camera2SurfaceView does once the window
     * system has made the surface; returns the surface.
     */
    public static Surface open(CameraService service) {
        Surface surface = new Surface(new android.graphics.SurfaceTexture(0));
        android.view.SurfaceHolder holder = mock(android.view.SurfaceHolder.class);
        when(holder.getSurface()).thenReturn(surface);
        service.setSurface(surface);
        service.openCamera();
        idle(service);
        service.startPreview(holder);
        idle(service);
        return surface;
    }

    /** Lets the service's camera thread and the main looper run what is due. */
    public static void idle(CameraService service) {
        Host.idle();
        android.os.Handler handler = Host.get(service, "mBackgroundHandler");
        if (handler != null) {
            shadowOf(handler.getLooper()).idle();
        }
        Host.idle();
    }

    public static DeviceCaptureSession session(CameraCaptureSession session) {
        return (DeviceCaptureSession) Shadow.extract(session);
    }

    /** The sensor time of the latest frame, which its result and its images carry. */
    private static long sensorTime;

    /** The latest result that the device completed. */
    public static TotalCaptureResult last;

    /** A completed result with focus locked and exposure converged. */
    public static TotalCaptureResult lockedResult() {
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.LENS_FOCAL_LENGTH, FOCAL_LENGTH)
                .set(CaptureResult.SENSOR_TIMESTAMP, ++sensorTime)
                .build();
    }

    public static TotalCaptureResult result(int afState, Integer aeState) {
        TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.SENSOR_TIMESTAMP, ++sensorTime);
        if (aeState != null) {
            builder.set(CaptureResult.CONTROL_AE_STATE, aeState);
        }
        return builder.build();
    }

    /**
     * One frame time of the device: time moves on 250 ms, each single capture sent since the last
     * frame and then the repeating request complete with result.
     */
    public static void frame(CameraCaptureSession session, Supplier<TotalCaptureResult> result) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        Host.idle();
        DeviceCaptureSession device = session(session);
        for (DeviceCaptureSession.Sent sent : device.takeCaptures()) {
            complete(session, sent, result);
        }
        DeviceCaptureSession.Sent repeating = device.repeating;
        if (repeating != null) {
            complete(session, repeating, result);
        }
        Host.idle();
    }

    private static long frameNumber;

    /** The result of the request, numbered as the device numbers its frames. */
    private static void complete(CameraCaptureSession session, DeviceCaptureSession.Sent sent,
                                 Supplier<TotalCaptureResult> results) {
        if (sent.callback != null) {
            TotalCaptureResult result = results.get();
            try {
                Host.set(CaptureResult.class, result, "mRequest", sent.request);
                Host.set(CaptureResult.class, result, "mFrameNumber", frameNumber++);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            last = result;
            sent.callback.onCaptureCompleted(session, sent.request, result);
        }
    }

    /**
     * Frames with the result (at most 20, a little apart) until the repeating request is the
     * burst's still request; whether it is.
     */
    public static boolean untilBurst(CameraService service, Supplier<TotalCaptureResult> result) {
        for (int i = 0; i < 20 && !repeatingIsStill(Host.get(service, "mCaptureSession")); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            idle(service);
            frame(Host.get(service, "mCaptureSession"), result);
            idle(service);
        }
        return repeatingIsStill(Host.get(service, "mCaptureSession"));
    }

    /** The burst's next count frames, each with a JPEG to the picture reader. */
    public static void shoot(CameraService service, int count) {
        for (int i = 0; i < count; i++) {
            frame(Host.get(service, "mCaptureSession"), Camera2Device::lockedResult);
            deliver(Host.get(service, "mImageReader"), jpegImage(4000, 3000));
        }
    }

    /** Whether the repeating request is a still picture request (it carries a JPEG orientation). */
    public static boolean repeatingIsStill(CameraCaptureSession session) {
        DeviceCaptureSession.Sent repeating = session(session).repeating;
        return repeating != null && repeating.request.get(CaptureRequest.JPEG_ORIENTATION) != null;
    }

    /** Whether the repeating request feeds the surface. */
    public static boolean repeatingTargets(CameraCaptureSession session, Surface surface) {
        DeviceCaptureSession.Sent repeating = session(session).repeating;
        if (repeating == null) {
            return false;
        }
        Collection<Surface> targets = Host.get(repeating.request, "mSurfaceSet");
        return targets.contains(surface);
    }

    /** The reader's listener gets an image; the reader hands out image. */
    public static void deliver(ImageReader reader, Image image) {
        ImageReader.OnImageAvailableListener listener = Host.get(reader, "mListener");
        int width = image.getWidth();
        int height = image.getHeight();
        ImageReader device = mock(ImageReader.class);
        when(device.acquireLatestImage()).thenReturn(image);
        when(device.acquireNextImage()).thenReturn(image);
        when(device.getWidth()).thenReturn(width);
        when(device.getHeight()).thenReturn(height);
        listener.onImageAvailable(device);
    }

    /** A JPEG of the latest frame. */
    public static Image jpegImage(int width, int height) {
        return image(ImageFormat.JPEG, width, height, plane(DeviceCamera.jpeg(width, height), 0, 0));
    }

    /** A YUV_420_888 frame with planar U and V, as many devices lay it out. */
    public static Image yuvImage(int width, int height) {
        byte[] nv21 = Host.nv21(width, height);
        byte[] y = new byte[width * height];
        byte[] chroma = new byte[width * height / 4];
        System.arraycopy(nv21, 0, y, 0, y.length);
        java.util.Arrays.fill(chroma, (byte) 128);
        return image(ImageFormat.YUV_420_888, width, height,
                plane(y, width, 1), plane(chroma, width / 2, 1), plane(chroma.clone(), width / 2, 1));
    }

    private static Image image(int format, int width, int height, Image.Plane... planes) {
        Image image = mock(Image.class);
        when(image.getFormat()).thenReturn(format);
        when(image.getWidth()).thenReturn(width);
        when(image.getHeight()).thenReturn(height);
        when(image.getTimestamp()).thenReturn(sensorTime);
        when(image.getPlanes()).thenReturn(planes);
        return image;
    }

    private static Image.Plane plane(byte[] data, int rowStride, int pixelStride) {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenAnswer(invocation -> ByteBuffer.wrap(data));
        when(plane.getRowStride()).thenReturn(rowStride);
        when(plane.getPixelStride()).thenReturn(pixelStride);
        return plane;
    }
}
