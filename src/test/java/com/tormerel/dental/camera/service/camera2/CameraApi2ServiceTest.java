/*
 * Robolectric tests that drive CameraApi2Service and its Honor and original Vivo subclasses
 * against a fake Camera2 device. setUp starts a fresh host, installs camera "0" at the FULL
 * hardware level and opens the default service. Tests that need a subclass call open again, which
 * replaces both service and device. Each test then either feeds hand-built capture results
 * straight into processPreCapture, or runs frames through Camera2Device until the burst's still
 * request repeats. It checks mState, the repeating request and how many pictures land in the temp
 * folder.
 */
package com.tormerel.dental.camera.service.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import com.tormerel.dental.camera.service.camera2.honor.HonorCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.vivo.VivoCameraApi2ServiceOrigin;

import com.tormerel.dental.testing.Camera2Device;
import com.tormerel.dental.testing.DeviceCaptureSession;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.YmCameraSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

/**
 * The rules of the default Camera2 back end: where a tap lands on the sensor, the precapture state
 * machine and the end of a burst. Camera "0" is 4000x3000 with its sensor at 90 degrees; the
 * preview is 640x480.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraApi2ServiceTest {

    private Activity activity;
    private File folder;
    /**
     * The service under test; open reassigns it, so helpers always act on the latest one.
     */
    private CameraApi2Service service;
    /**
     * The fake behind the current service's capture session; it is only valid for the service that
     * open last set.
     */
    private DeviceCaptureSession device;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        activity = Host.unityActivity();
        // The camera must exist before any service opens it, because open reaches openCamera
        // straight away.
        Camera2Device.install(activity, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // A fresh directory per test, so picture counts start from whatever this test saves.
        folder = Files.createTempDirectory("api2").toFile();
        open(new CameraApi2Service(activity));
    }

    private void open(CameraApi2Service camera) {
        service = camera;
        // Set before the camera opens, so every picture of the burst is written into the test's
        // folder.
        service.setSaveImageFilePath(folder.getPath());
        Camera2Device.open(service);
        // Read only after Camera2Device.open has idled the camera thread through openCamera and
        // startPreview, when mCaptureSession has been created.
        device = Camera2Device.session(service.mCaptureSession);
    }

    /**
     * A tap at the centre, then frames with the result until the burst runs; returns how many
     * pictures are saved of the three that the device then hands over.
     */
    private int tapAndShoot(Supplier<TotalCaptureResult> result) {
        // Counting first makes the return value the pictures this burst adds, not those of an
        // earlier burst in the same test.
        int before = Host.pictures(folder, 0).size();
        service.focusOnPoint(320, 240, 100, 100, 640, 480, "11");
        // untilBurst gives up after 20 frames, so a state machine that never reaches the still
        // request fails here rather than looping.
        assertTrue("no burst", Camera2Device.untilBurst(service, result));
        Camera2Device.shoot(service, 3);
        // Saving runs on the image saver's own looper; it must be idled, or the count below would
        // miss pictures still queued there.
        shadowOf(Host.<Handler>get(service, "mImageSaverHandler").getLooper()).idle();
        return Host.pictures(folder, 0).size() - before;
    }

    @Test
    public void focusAreaFollowsTheTapOntoTheSensorAtRotations0And90() {
        // Landscape: a picture rotation of 0 (device at 270 plus the sensor's 90).
        service.setPictureRotate(270);
        // Centre tap: view (320,240) of 640x480 lands on sensor (2000,1500) of the 4000x3000
        // array, with a 1000x750 box around it.
        assertEquals(new Rect(1500, 1125, 2500, 1875), service.calculateFocusArea(320, 240, 640, 480).getRect());
        // Corner tap: the box around sensor (0,0) would start at (-500,-375), so it is cut at the
        // array's edge to 500x375.
        assertEquals(new Rect(0, 0, 500, 375), service.calculateFocusArea(0, 0, 640, 480).getRect());
        // Portrait: rotation 90; the view's top-left corner is the sensor's bottom-left.
        service.setPictureRotate(0);
        assertEquals(new Rect(1500, 1125, 2500, 1875), service.calculateFocusArea(240, 320, 480, 640).getRect());
        // The same corner tap now centres on sensor (0,3000), so only the box's quarter inside the
        // array, from y 2625 to 3000, is kept.
        assertEquals(new Rect(0, 2625, 500, 3000), service.calculateFocusArea(0, 0, 480, 640).getRect());
    }

    @Test
    public void precaptureWaitsForTheLockThenForExposure() {
        // Starts straight in state 1, with no tap, to test the transitions alone.
        service.mState = 1;
        // Focus still scanning and no exposure state: nothing moves on.
        service.processPreCapture(Camera2Device.result(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, null));
        assertEquals(1, service.mState);
        // Focus locked, exposure still searching: the AE precapture runs.
        device.takeCaptures();
        service.processPreCapture(Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CaptureResult.CONTROL_AE_STATE_SEARCHING));
        assertEquals(2, service.mState);
        assertEquals(CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START,
                (int) device.takeCaptures().get(0).request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        service.processPreCapture(Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CaptureResult.CONTROL_AE_STATE_SEARCHING));
        assertEquals(2, service.mState);
        // Exposure reports PRECAPTURE, so the trigger has taken effect, yet the still request is
        // not repeating yet.
        service.processPreCapture(Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CaptureResult.CONTROL_AE_STATE_PRECAPTURE));
        assertEquals(3, service.mState);
        assertFalse(Camera2Device.repeatingIsStill(service.mCaptureSession));
        // Only converged exposure after the precapture moves to state 4 and swaps in the still
        // request.
        service.processPreCapture(Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CaptureResult.CONTROL_AE_STATE_CONVERGED));
        assertEquals(4, service.mState);
        assertTrue(Camera2Device.repeatingIsStill(service.mCaptureSession));
    }

    @Test
    public void eachBurstOfTheOriginalVivoServiceStartsFromZeroAndEndsAtTheMaximum() {
        open(new VivoCameraApi2ServiceOrigin(activity));
        YmCameraSingleton.setTakePictureParameters(3, 10, 10);
        // Two bursts in a row: the second only succeeds if the first has returned to the preview
        // request and state 0.
        for (int burst = 0; burst < 2; burst++) {
            assertEquals(3, tapAndShoot(Camera2Device::lockedResult));
            assertFalse(Camera2Device.repeatingIsStill(service.mCaptureSession));
            assertEquals(0, service.mState);
        }
    }

    @Test
    public void honorRunsThePrecaptureOnItsOwnBuilderAndSwitchesItsFlash() {
        open(new HonorCameraApi2Service(activity));
        YmCameraSingleton.setTakePictureParameters(3, 10, 10);
        // Focus locked while exposure still searches: the precapture runs before the burst.
        int[] results = {0};
        assertEquals(3, tapAndShoot(() -> Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                results[0]++ < 3 ? CaptureResult.CONTROL_AE_STATE_SEARCHING : CaptureResult.CONTROL_AE_STATE_CONVERGED)));

        // After the precapture has run, exposure still metering holds the shot back.
        service.mState = 3;
        service.processPreCapture(Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CaptureResult.CONTROL_AE_STATE_PRECAPTURE));
        assertEquals(3, service.mState);
        service.processPreCapture(Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CaptureResult.CONTROL_AE_STATE_CONVERGED));
        assertEquals(4, service.mState);

        // Each toggle rewrites the repeating request, so FLASH_MODE is read from the request the
        // device now repeats.
        service.toggleFlashlight(true);
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) device.repeating.request.get(CaptureRequest.FLASH_MODE));
        service.toggleFlashlight(false);
        assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) device.repeating.request.get(CaptureRequest.FLASH_MODE));
    }
}
