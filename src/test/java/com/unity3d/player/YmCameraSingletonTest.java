/*
 * Drives YmCameraSingleton's static Unity entry points inside Robolectric and checks what they
 * build and do. It covers which camera service, surface view and orientation sensor are chosen for
 * a brand, model and camera hardware level, how the preview starts, and how a tap starts focus and
 * a saved burst. It also checks flash, preview and ROI images, sensor angles and removal. Each
 * test first calls device(), which starts a fresh process through Host and installs camera "0",
 * then start(), which plays the window's surface callbacks until the preview runs. DeviceCamera
 * and Camera2Device play the camera, capture session and image readers, and Host.get reads private
 * fields.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.service.camera1.CameraApi1Service;
import com.tormerel.dental.camera.service.camera2.CameraApi2Service;
import com.tormerel.dental.camera.service.camera2.xiaomi.XiaomiCameraApi2ServicePlus;
import com.tormerel.dental.camera.view.surfaceview.Camera1SurfaceView;
import com.tormerel.dental.camera.view.surfaceview.Camera2SurfaceView;
import com.tormerel.dental.camera.view.surfaceview.CameraSurfaceView;
import com.tormerel.dental.camera.view.textureview.Camera1TextureView;
import com.tormerel.dental.sensor.CameraSensor;
import com.tormerel.dental.sensor.GameRotationVectorCameraSensor;
import com.tormerel.dental.sensor.GyroscopeCameraSensor;
import com.tormerel.dental.sensor.RotationVectorCameraSensor;
import com.tormerel.dental.testing.Camera2Device;
import com.tormerel.dental.testing.DeviceCamera;
import com.tormerel.dental.testing.DeviceCaptureSession;
import com.tormerel.dental.testing.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.List;

/**
 * The Unity API, called as Unity's C# calls it, through the views, services and sensors it picks.
 */
@RunWith(RobolectricTestRunner.class)
public class YmCameraSingletonTest {

    /**
     * JUnit deletes these folders after each test, so every test's picture folder starts empty.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Replaced on every device() call, so it holds the activity of the most recent device; a test
     * that calls device() twice sees only the second one afterwards.
     */
    private Activity activity;

    /** Unity's activity on a device of that brand, model and camera "0" hardware level. */
    private void device(String brand, String model, int hardwareLevel) {
        // Brand and model are set after the new process starts but before Unity's activity is
        // built and camera "0" is installed. The service and sensor that addCameraPlayer picks
        // follow from them.
        Host.newProcess();
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        activity = Host.unityActivity();
        Camera2Device.install(activity, hardwareLevel);
    }

    private static CameraSurfaceView view() {
        // Reads the singleton's private cameraSurfaceView; after removeCameraPlayer this yields
        // null, as the removal test checks.
        return Host.get(YmCameraSingleton.getInstance(), "cameraSurfaceView");
    }

    private static CameraService service() {
        return YmCameraSingleton.getInstance().getCameraService();
    }

    /** addCameraPlayer, then the window system makes the surface; returns once the preview runs. */
    private CameraService start(boolean forceCamera1) {
        YmCameraSingleton.addCameraPlayer(forceCamera1, 4, 3);
        // Host.idle runs the host's pending work before the view and service are read.
        Host.idle();
        CameraService service = service();
        // The two APIs need different surface play. A Camera2 view gets a created and a changed
        // callback, with Camera2Device.idle after each, before its session has a repeating
        // request. A Camera1 view gets only the created callback, and the code then waits until
        // the service reports preview.
        if (view() instanceof Camera2SurfaceView) {
            Host.surfaceCreated(view(), 470, 352);
            Camera2Device.idle(service);
            // Then at the preview size that the view fixed.
            Host.surfaceChanged(view(), 640, 480);
            Camera2Device.idle(service);
            // A repeating request on the capture session is the sign that the Camera2 preview
            // runs; later frame and flash checks read that request.
            assertNotNull(Camera2Device.session(Host.get(service, "mCaptureSession")).repeating);
        } else {
            Host.surfaceCreated(view(), 1080, 1440);
            // The waitFor result is asserted, so a preview that never starts fails here rather
            // than in a later step.
            assertTrue(Host.waitFor(service::isPreview));
        }
        return service;
    }

    /** Unity taps the centre; returns once the camera's autofocus is running. */
    private static void focusOnTheCentre() {
        // The tap at (512, 384) is the centre of the 1024 x 768 view, and 100 x 100 is the size of
        // the area.
        YmCameraSingleton.focusOnPoint(1024, 768, 512, 384, 100, 100, "11");
        // The autofocus request reaches the fake camera only after focusOnPoint returns. Each
        // round therefore advances the host with idleFor(20) and then asks the camera whether an
        // autofocus call is pending.
        assertTrue(Host.waitFor(() -> {
            Host.idleFor(20);
            return DeviceCamera.of(camera1()).isFocusPending();
        }));
    }

    private static Camera camera1() {
        // Reads the service's private mCamera; the tests call it only on LEGACY devices, where the
        // service is CameraApi1Service.
        return Host.get(service(), "mCamera");
    }

    @Test
    public void addCameraPlayerLaysTheViewOverTheActivityInLandscapeAndStartsThePreview() {
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        start(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        YmCameraSingleton ym = YmCameraSingleton.getInstance();
        // The view hangs under the activity's decor view, inside the singleton's mParentFrame,
        // rather than in a window of its own.
        assertSame(activity.getWindow().getDecorView(), view().getRootView());
        assertSame(ym.mParentFrame, view().getParent());
        // The frame is as wide as the screen's long side and 3/4 of it high.
        assertEquals(ym.screenWidth, ym.mParentFrame.getLayoutParams().width);
        // For example, a screenWidth of 2400 gives a 2400 x 1800 frame; the int cast drops any
        // fraction, so (int) (2401 * 0.75f) is 1800.
        assertEquals((int) (ym.screenWidth * 0.75f), ym.mParentFrame.getLayoutParams().height);
        assertTrue(shadowOf(camera1()).isPreviewing());
    }

    @Test
    public void camera1WhenForcedOrLegacyElseTheBrandAndModelPickTheCamera2Service() {
        // Each row holds forced Camera1, the hardware level of camera "0", brand, model and the
        // expected service. Forcing wins even on a FULL device, LEGACY alone gives Camera1, and a
        // LIMITED samsung gets the plain Camera2 service.
        Object[][] cases = {
                {true, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, "vivo", "V2133A", CameraApi1Service.class},
                {false, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, "vivo", "V2133A", CameraApi1Service.class},
                {false, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, "samsung", "SM-S9180", CameraApi2Service.class},
        };
        for (Object[] c : cases) {
            // Each row starts with device(), so each addCameraPlayer runs against its own fresh
            // activity.
            device((String) c[2], (String) c[3], (Integer) c[1]);
            YmCameraSingleton.addCameraPlayer((Boolean) c[0], 4, 3);
            Host.idle();
            assertSame(c[4], service().getClass());
            // The view class follows the service's API: Camera1SurfaceView goes with
            // CameraApi1Service, and Camera2SurfaceView with the other services.
            assertSame(c[4] == CameraApi1Service.class ? Camera1SurfaceView.class : Camera2SurfaceView.class, view().getClass());
        }
    }

    @Test
    public void theActivityOverloadHandsOverATextureViewWithItsServiceAndTheSurfacePlayerIsStillBuilt() {
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // This overload returns the texture view and, before any surface exists, its service is
        // already the singleton's service.
        Camera1TextureView texture = YmCameraSingleton.addCameraPlayer(activity, 4, 3);
        assertSame(texture.getCameraService(), service());
        // After the boolean overload runs, the surface view is a Camera1 view and shares the
        // singleton's current service.
        start(false);
        assertSame(Camera1SurfaceView.class, view().getClass());
        assertSame(view().getCameraService(), service());
    }

    @Test
    public void theDeviceListsPickTheSensor() {
        // All three rows are HUAWEI, so the model alone chooses among the game rotation vector,
        // rotation vector and gyroscope sensors.
        Object[][] cases = {
                {"HUAWEI", "OCE-AN50", GameRotationVectorCameraSensor.class},
                {"HUAWEI", "PPA-AL20", RotationVectorCameraSensor.class},
                {"HUAWEI", "NOH-AN00", GyroscopeCameraSensor.class},
        };
        for (Object[] c : cases) {
            device((String) c[0], (String) c[1], CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            // The sensor exists as soon as addCameraPlayer returns; no idle or surface callback is
            // needed before cameraSensor is read.
            YmCameraSingleton.addCameraPlayer(true, 4, 3);
            assertSame(c[2], Host.get(YmCameraSingleton.getInstance(), "cameraSensor").getClass());
        }
    }

    @Test
    public void focusOnPointSavesABurstOnCamera1() throws Exception {
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        start(false);
        File folder = temp.newFolder();
        YmCameraSingleton.setSaveImagePath(folder.getPath());
        // The first argument is the burst size: three pictures are expected below.
        YmCameraSingleton.setTakePictureParameters(3, 10, 10);
        // Registering the sensor and then turning the phone sets the angles that end up in each
        // picture's description.
        YmCameraSingleton.registerSensor();
        Host.turnPhone(activity);
        focusOnTheCentre();
        // The point maps onto the preview: its centre, with the area's own size.
        List<Camera.Area> areas = camera1().getParameters().getFocusAreas();
        // Camera1 focus areas use coordinates from -1000 to 1000, so the centre tap lands near (0,
        // 0); 10 is the allowed difference.
        assertEquals(0, areas.get(0).rect.centerX(), 10);
        assertEquals(0, areas.get(0).rect.centerY(), 10);
        // The saver is still busy while the burst's pictures come, and the VM collects.
        Looper saver = Host.<Handler>get(service(), "mImageSaverHandler").getLooper();
        shadowOf(saver).pause();
        // Reporting focus success is what starts the burst, and the saver looper is paused before
        // it.
        DeviceCamera.of(camera1()).reportFocus(true);
        System.gc();
        shadowOf(saver).unPause();
        // Host.pictures is given the expected count of 3, and the size check confirms that every
        // picture of the burst was written.
        List<File> pictures = Host.pictures(folder, 3);
        assertEquals(3, pictures.size());
        assertEquals(Host.TURNED_DESCRIPTION, Host.description(pictures.get(0)));
    }

    @Test
    public void focusOnPointSavesABurstWithAnglesAndFocalLengthsOnCamera2() throws Exception {
        // Brand, model, the service that they pick and how many of three pictures it saves: the
        // Xiaomi service keeps every third frame only.
        Object[][] cases = {{"samsung", "SM-S9180", CameraApi2Service.class, 3},
                {"Xiaomi", "M2102K1C", XiaomiCameraApi2ServicePlus.class, 1}};
        // Each case gets its own device and its own folder, and ends with removeCameraPlayer so
        // the next case builds its player from scratch.
        for (Object[] c : cases) {
            device((String) c[0], (String) c[1], CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            CameraService service = start(false);
            assertSame(c[2], service.getClass());
            // TemporaryFolder refuses a name that already exists, so naming each folder after the
            // brand keeps the two cases apart.
            File folder = temp.newFolder((String) c[0]);
            YmCameraSingleton.setSaveImagePath(folder.getPath());
            YmCameraSingleton.setTakePictureParameters(3, 10, 10);
            YmCameraSingleton.registerSensor();
            Host.turnPhone(activity);
            YmCameraSingleton.focusOnPoint(1024, 768, 512, 384, 100, 100, "11");
            // untilBurst feeds locked autofocus results until the service starts its burst; a
            // false result fails the test here.
            assertTrue(Camera2Device.untilBurst(service, Camera2Device::lockedResult));
            Looper saver = Host.<Handler>get(service, "mImageSaverHandler").getLooper();
            for (int i = 0; i < 3; i++) {
                // Each round plays one burst frame with a locked result, then hands the JPEG
                // reader a 4000 x 3000 image.
                Camera2Device.frame(Host.get(service, "mCaptureSession"), Camera2Device::lockedResult);
                // The saver is still busy when the picture is handed over, and the VM collects.
                shadowOf(saver).pause();
                Camera2Device.deliver(Host.get(service, "mImageReader"), Camera2Device.jpegImage(4000, 3000));
                System.gc();
                shadowOf(saver).unPause();
            }
            // Running the saver looper to its end writes every handed picture before the folder is
            // listed.
            shadowOf(saver).idle();
            List<File> pictures = Host.pictures(folder, 0);
            assertEquals(c[3], pictures.size());
            // The first picture must carry the turned angles in its description and the device's
            // focal length.
            ExifInterface exif = new ExifInterface(pictures.get(0).getPath());
            assertEquals(Host.TURNED_DESCRIPTION, exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
            assertEquals(Camera2Device.FOCAL_LENGTH, exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0), 1e-3);
            // A 6.4 x 4.8 mm sensor: 4.2 mm is about 22.7 mm on 35 mm film.
            assertEquals(23, exif.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0));
            YmCameraSingleton.removeCameraPlayer();
            Host.idle();
        }
    }

    @Test
    public void aListedXiaomiWhoseFocusScannedOverASecondShootsWhenItLocks() throws Exception {
        // With a FULL camera this Xiaomi model runs on Camera2, and the test expects it to shoot
        // as soon as focus locks after a long scan.
        device("Xiaomi", "M2007J17C", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraService service = start(false);
        File folder = temp.newFolder();
        YmCameraSingleton.setSaveImagePath(folder.getPath());
        YmCameraSingleton.focusOnPoint(1024, 768, 512, 384, 100, 100, "11");
        CameraCaptureSession session = Host.get(service, "mCaptureSession");
        // Waits until the focus capture has been sent on the session before a result for it is
        // played back.
        assertTrue(Host.waitFor(() -> !Camera2Device.session(session).captures.isEmpty()));
        // The focus capture completes, and focus scans on for over a second.
        Camera2Device.frame(session, () -> Camera2Device.result(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN,
                CaptureResult.CONTROL_AE_STATE_SEARCHING));
        // Thread.sleep is used rather than the host clock, so the second is counted in real time;
        // 1100 leaves 100 beyond it.
        Thread.sleep(1100);
        // Then focus locks while exposure still searches: the burst starts at once and is saved.
        assertTrue(Camera2Device.untilBurst(service, () -> Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CaptureResult.CONTROL_AE_STATE_SEARCHING)));
        // Of three shots, exactly one picture is expected in the folder.
        Camera2Device.shoot(service, 3);
        assertEquals(1, Host.pictures(folder, 1).size());
    }

    @Test
    public void stopTakePictureStopAndStartPreviewAndTheFlashlight() throws Exception {
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraService service = start(false);
        File folder = temp.newFolder();
        YmCameraSingleton.setSaveImagePath(folder.getPath());
        YmCameraSingleton.setTakePictureParameters(40, 10, 10);
        focusOnTheCentre();
        // Stopped while the focus runs: the focus is dropped and no burst starts.
        YmCameraSingleton.stopTakePicture();
        // No focus is left pending after the stop, and the folder stays empty because focus
        // success was never reported.
        assertFalse(DeviceCamera.of(camera1()).isFocusPending());
        assertTrue(Host.pictures(folder, 0).isEmpty());

        // After stopping and starting again, both the service flag and the Camera1 shadow must
        // show a running preview.
        YmCameraSingleton.stopPreview();
        YmCameraSingleton.startPreview();
        assertTrue(service.isPreview());
        assertTrue(shadowOf(camera1()).isPreviewing());

        YmCameraSingleton.toggleFlashlight(true);
        // Camera1 torch and off modes are read back from the camera's own parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera1().getParameters().getFlashMode());
        YmCameraSingleton.toggleFlashlight(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera1().getParameters().getFlashMode());

        // On Camera2 the repeating request stops and comes back, and carries the flash mode.
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // device() gives a fresh process with a FULL camera, so start() now builds a Camera2
        // service and view.
        service = start(false);
        // The session wrapper is taken once: stop clears its repeating request, and start sets one
        // again on the same session.
        DeviceCaptureSession session = Camera2Device.session(Host.get(service, "mCaptureSession"));
        YmCameraSingleton.stopPreview();
        assertFalse(service.isPreview());
        assertNull(session.repeating);
        YmCameraSingleton.startPreview();
        assertTrue(service.isPreview());
        assertNotNull(session.repeating);
        YmCameraSingleton.toggleFlashlight(true);
        // The flash mode is checked in the repeating request itself, so toggling the flash has to
        // re-issue the preview request.
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) session.repeating.request.get(CaptureRequest.FLASH_MODE));
        YmCameraSingleton.toggleFlashlight(false);
        assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) session.repeating.request.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void previewImageIsTheLatestFrameAtTheAskedSize() {
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraService service = start(false);
        // Before any frame arrives there is no image, and null is returned rather than an empty
        // array.
        assertNull(YmCameraSingleton.getPreviewImage(300, 200));
        Host.previewFrame(camera1());
        // The test polls until previewImageData is set before asking for images.
        assertTrue(Host.waitFor(() -> Host.<byte[]>get(service, "previewImageData") != null));
        assertSize(300, 200, YmCameraSingleton.getPreviewImage(300, 200));
        // With a width of 0, the asked height of 200 is not applied: the image comes back at 1024
        // x 768.
        assertSize(1024, 768, YmCameraSingleton.getPreviewImage(0, 200));
    }

    @Test
    public void roiImageIsTheRoiStripOfTheLatestFrame() {
        Host.newProcess();
        // Before any player exists, the ROI call returns an empty array, not null.
        assertEquals(0, YmCameraSingleton.getRoiImage().length);
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraService service = start(false);
        Host.previewFrame(camera1());
        assertTrue(Host.waitFor(() -> Host.<byte[]>get(service, "previewImageData") != null));
        // A quarter of the view wide and CROP_HEIGHT high.
        assertSize(view().getWidth() / 4, YmCameraSingleton.CROP_HEIGHT, YmCameraSingleton.getRoiImage());
    }

    @Test
    public void sensorCallsGiveTheAnglesAndTheRotation() {
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraService service = start(false);
        CameraSensor sensor = Host.get(YmCameraSingleton.getInstance(), "cameraSensor");
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        YmCameraSingleton.registerSensor();
        // registerSensor adds the singleton's own cameraSensor as the listener.
        assertTrue(shadowOf(sensors).hasListener(sensor));
        Host.turnPhone(activity);
        assertArrayEquals(Host.TURNED, YmCameraSingleton.getSensorAngle(), 0f);
        // Resetting returns zeros and leaves the listener registered.
        assertArrayEquals(new float[]{0f, 0f, 0f}, YmCameraSingleton.resetSensorAngle(true), 0f);
        assertTrue(shadowOf(sensors).hasListener(sensor));
        YmCameraSingleton.unregisterSensor();
        assertFalse(shadowOf(sensors).hasListener(sensor));
        // The back camera's sensor at 90 degrees, the device held at 270: pictures need no turn.
        service.setPictureRotate(270);
        assertEquals(0, YmCameraSingleton.getOrientation());
        service.setPictureRotate(0);
        assertEquals(90, YmCameraSingleton.getOrientation());
    }

    @Test
    public void removeCameraPlayerReleasesTheCameraAndAddBuildsItAgain() {
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        start(false);
        // The view and camera are taken before removal, because view() and camera1() read the
        // singleton, which no longer holds them afterwards.
        CameraSurfaceView view = view();
        Camera camera = camera1();
        YmCameraSingleton.removeCameraPlayer();
        Host.idle();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.getParent());
        assertNull(view());
        start(false);
        assertNotNull(view());
        // The rebuilt view is a new object that is already attached, and a new camera is
        // previewing.
        assertTrue(view() != view && view().isAttachedToWindow());
        assertTrue(shadowOf(camera1()).isPreviewing());
    }

    /**
     * Decodes the JPEG bytes and compares the bitmap's size with the expected width and height.
     */
    private static void assertSize(int width, int height, byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
