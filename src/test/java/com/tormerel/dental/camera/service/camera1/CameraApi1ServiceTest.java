package com.tormerel.dental.camera.service.camera1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tormerel.dental.testing.DeviceCamera;
import com.tormerel.dental.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

/**
 * The Camera1 back end on its error paths: a device that refuses parameters or pictures, a camera
 * released while its thread still has work queued, and a switch to a camera with larger previews.
 * The phone's screen is 1600x720.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-xhdpi")
public class CameraApi1ServiceTest {

    private Activity activity;
    private CameraApi1Service service;
    private final SurfaceHolder holder = mock(SurfaceHolder.class);

    @Before
    @After
    public void deviceAsNew() {
        DeviceCamera.refuseParameters = false;
    }

    @Before
    public void setUp() {
        Host.newProcess();
        activity = Host.unityActivity();
        when(holder.getSurface()).thenReturn(new Surface(new SurfaceTexture(0)));
        service = new CameraApi1Service(activity);
    }

    /** What camera id offers: its preview sizes, with the first the current one. */
    private static void previews(int id, String sizes) {
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", sizes);
        parameters.set("preview-size", sizes.substring(sizes.lastIndexOf(',') + 1));
        camera.setParameters(parameters);
        camera.release();
    }

    /** The window system hands over the surface: the camera opens and the preview starts. */
    private void start() {
        service.openCamera();
        service.startPreview(holder);
        assertTrue(Host.waitFor(service::isPreview));
    }

    private Camera camera() {
        return Host.get(service, "mCamera");
    }

    private int permits(String lock) {
        return Host.<Semaphore>get(service, lock).availablePermits();
    }

    @Test
    public void aRefusedParameterSetLeavesTheServiceOnTheCamerasOwnAndItsLocksFree() {
        previews(0, "1280x960,640x480");
        DeviceCamera.refuseParameters = true;
        start();
        // The camera keeps its 640x480 preview; the service's sizes and buffer follow it.
        assertEquals(640, service.getPreviewWidth());
        assertEquals(480, service.getPreviewHeight());

        // The focus fails on the refused areas: the focus lock is free again, and only once.
        service.focusOnPoint(800, 600, 100, 100, 1600, 1200, "11");
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        shadowOf(Host.<Handler>get(service, "mBackgroundHandler").getLooper()).idle();
        assertEquals(1, permits("focusLock"));

        assertThrows(RuntimeException.class, service::stopTakePicture);
        assertEquals(1, permits("stillLock"));
        // A still picture the device refuses, its preview stopped, gives the still lock back too.
        DeviceCamera.refuseParameters = false;
        camera().stopPreview();
        service.takeStillPicture();
        shadowOf(Host.<Handler>get(service, "mBackgroundHandler").getLooper()).idle();
        assertEquals(1, permits("stillLock"));
    }

    @Test
    public void releasingWhileTheCameraThreadStillHasWorkLetsTheWorkEndQuietly() throws Exception {
        start();
        HandlerThread thread = Host.get(service, "mBackgroundThread");
        List<Throwable> crashes = new ArrayList<>();
        thread.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        CountDownLatch busy = new CountDownLatch(1);
        Host.<Handler>get(service, "mBackgroundHandler").post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A frame's copy and a preview start wait on the busy camera thread while the camera goes.
        Host.previewFrame(camera());
        service.startPreview(holder);
        Thread release = new Thread(service::releaseCamera);
        release.start();
        assertTrue(Host.waitFor(() -> camera() == null));
        busy.countDown();
        release.join(5000);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void aSwitchToACameraWithLargerPreviewsSizesTheFrameBufferAfresh() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        previews(0, "640x480");
        previews(1, "1280x960,640x480");
        start();
        service.switchCamera();
        service.startPreview(holder);
        assertTrue(Host.waitFor(() -> camera() != null && service.getPreviewWidth() == 1280));
        assertTrue(Host.waitFor(service::isPreview));
        Host.previewFrame(camera());
        assertTrue(Host.waitFor(() -> service.getPreviewImage(300, 200) != null));
        assertNotNull(service.getPreviewImage(300, 200));
    }
}
