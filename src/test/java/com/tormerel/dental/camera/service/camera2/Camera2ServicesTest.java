/*
 * Runs each Camera2 service through preview, tap-to-focus, a burst save, preview images, stop and
 * release against the scripted device in Camera2Device. services() builds one row per class.
 * byView rows set brand and model so that the view created by YmCameraSingleton.addCameraPlayer
 * picks the class. direct rows keep a samsung model and build the service with the row's function.
 * create serves both paths, and each test checks or uses the resulting class. Each test starts
 * from Host.newProcess, Unity's activity and FULL camera metadata. The rows differ in the expected
 * focus rectangle and in how many of six burst pictures end up saved.
 */
package com.tormerel.dental.camera.service.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ExifInterface;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.service.camera2.honor.HonorCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.honor.HonorCameraApi2ServicePlus;
import com.tormerel.dental.camera.service.camera2.honor.HonorFiftyCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.huawei.HuaweiCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.huawei.HuaweiNova89CameraApi2Service;
import com.tormerel.dental.camera.service.camera2.huawei.HuaweiP50CameraApi2Service;
import com.tormerel.dental.camera.service.camera2.meizu.MeizuCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.oppo.OppoCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.vivo.VivoCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.vivo.VivoCameraApi2ServiceOrigin;
import com.tormerel.dental.camera.service.camera2.vivo.VivoX50CameraApi2Service;
import com.tormerel.dental.camera.service.camera2.vivo.VivoX70tCameraApi2Service;
import com.tormerel.dental.camera.service.camera2.xiaomi.XiaomiCameraApi2Service;
import com.tormerel.dental.camera.view.surfaceview.Camera2SurfaceView;
import com.tormerel.dental.testing.Camera2Device;
import com.tormerel.dental.testing.DeviceCaptureSession;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.YmCameraSingleton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each Camera2 service, made as Camera2SurfaceView makes it (brand and model set on the device) or,
 * for the CameraApi2Service subclasses that no view picks, directly; the test plays the device.
 * Each row gives the focus box that a tap at the centre sends and how many of six burst pictures
 * the service saves: the brand services keep every third frame, the others each up to the maximum.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Camera2ServicesTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // Both rectangles are centred on (2000, 1500), the middle of the 4000x3000 sensor. fifth
        // spans 800x600 and sixth spans 600x450.
        Rect fifth = new Rect(1600, 1200, 2400, 1800);
        Rect sixth = new Rect(1700, 1275, 2300, 1725);
        return Arrays.asList(
                byView(VivoCameraApi2Service.class, "vivo", "V1986A", fifth),
                byView(VivoX70tCameraApi2Service.class, "vivo", "V2133A", sixth),
                byView(VivoX50CameraApi2Service.class, "vivo", "V2001A", sixth),
                byView(OppoCameraApi2Service.class, "OPPO", "PFJM10", sixth),
                byView(HonorCameraApi2ServicePlus.class, "HONOR", "HJC-AN90", sixth),
                byView(HonorFiftyCameraApi2Service.class, "HONOR", "NTH-AN00", sixth),
                byView(HuaweiP50CameraApi2Service.class, "HUAWEI", "ABR-AL00", sixth),
                byView(HuaweiNova89CameraApi2Service.class, "HUAWEI", "ANG-AN00", fifth),
                byView(MeizuCameraApi2Service.class, "Meizu", "MEIZU 18", sixth),
                direct(HuaweiCameraApi2Service.class, HuaweiCameraApi2Service::new),
                direct(XiaomiCameraApi2Service.class, XiaomiCameraApi2Service::new),
                direct(VivoCameraApi2ServiceOrigin.class, VivoCameraApi2ServiceOrigin::new),
                direct(HonorCameraApi2Service.class, HonorCameraApi2Service::new));
    }

    private static Object[] byView(Class<?> type, String brand, String model, Rect focus) {
        // Row layout: display name (used by {0}), class, brand, model, a null factory so create
        // takes the view path, focus box, and 2 saved pictures.
        return new Object[]{type.getSimpleName(), type, brand, model, null, focus, 2};
    }

    private static Object[] direct(Class<?> type, Function<Activity, CameraService> make) {
        // Direct rows expect a 1000x750 focus box around the sensor centre and 3 saved pictures
        // out of six.
        return new Object[]{type.getSimpleName(), type, "samsung", "SM-S9180", make, new Rect(1500, 1125, 2500, 1875), 3};
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Class<?> type;
    private Activity activity;
    private final String brand;
    private final String model;
    private final Function<Activity, CameraService> make;
    private final Rect focus;
    private final int saved;

    /**
     * Parameter order matches the row arrays; name is used only for the test's display name.
     */
    public Camera2ServicesTest(String name, Class<?> type, String brand, String model, Function<Activity, CameraService> make,
                               Rect focus, int saved) {
        this.type = type;
        this.brand = brand;
        this.model = model;
        this.make = make;
        this.focus = focus;
        this.saved = saved;
    }

    /** Unity adds the camera player, whose view picks the service and which picks the sensor. */
    private CameraService create(Activity activity) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        // The camera player is added even for direct rows, since the brand and model must be set
        // first; Host.idle runs the posted setup so the view and its service exist before
        // cameraSurfaceView is read.
        YmCameraSingleton.addCameraPlayer(false, 4, 3);
        Host.idle();
        if (make != null) {
            return make.apply(activity);
        }
        return Host.<Camera2SurfaceView>get(YmCameraSingleton.getInstance(), "cameraSurfaceView").getCameraService();
    }

    @Test
    public void previewFocusBurstPreviewImagesStopAndRelease() throws Exception {
        Host.newProcess();
        Activity activity = Host.unityActivity();
        Camera2Device.install(activity, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraService service = create(activity);
        // assertSame fails if brand and model led the view to a different class.
        assertSame(type, service.getClass());
        File folder = temp.newFolder();
        service.setSaveImageFilePath(folder.getPath());
        YmCameraSingleton.setTakePictureParameters(3, 10, 10);
        YmCameraSingleton.registerSensor();
        Host.turnPhone(activity);

        Surface surface = Camera2Device.open(service);
        ImageReader jpegReader = Host.get(service, "mImageReader");
        // The JPEG reader is sized to the full 4000x3000 sensor while the preview runs at 640
        // wide.
        assertEquals(4000, jpegReader.getWidth());
        assertEquals(3000, jpegReader.getHeight());
        assertEquals(640, service.getPreviewWidth());
        CameraCaptureSession session = Host.get(service, "mCaptureSession");
        // The repeating request must target the preview surface returned by Camera2Device.open.
        assertTrue(Camera2Device.repeatingTargets(session, surface));

        // A tap at the centre of the preview.
        service.focusOnPoint(320, 240, 100, 100, 640, 480, "11");
        // The clock is advanced past the focus delay, so queued focus work is due when the
        // service's threads are idled.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(500));
        Camera2Device.idle(service);
        // A tap at (320, 240) in a 640x480 view is the preview centre, which should map to the
        // sensor centre (2000, 1500) with the row's box size.
        assertEquals(focus, focusRegion(session).getRect());

        // untilBurst keeps feeding focused-locked results until the service starts its burst.
        assertTrue("no burst", Camera2Device.untilBurst(service, Camera2Device::lockedResult));
        // The saver is still busy while the device hands over the pictures, and the VM collects.
        Looper saver = Host.<Handler>get(service, "mImageSaverHandler").getLooper();
        // With the saver looper paused, all six images queue before any is written; unPause and
        // idle then drain them in order.
        shadowOf(saver).pause();
        Camera2Device.shoot(service, 6);
        System.gc();
        shadowOf(saver).unPause();
        shadowOf(saver).idle();
        List<File> pictures = Host.pictures(folder, 0);
        assertEquals(saved, pictures.size());
        ExifInterface exif = new ExifInterface(pictures.get(0).getPath());
        // The EXIF description reflects the phone turned by Host.turnPhone, and the focal length
        // comes from the device's metadata.
        assertEquals(Host.TURNED_DESCRIPTION, exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        assertEquals(Camera2Device.FOCAL_LENGTH, exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0), 1e-3);

        ImageReader previewReader = Host.get(service, "mPreviewImageReader");
        Camera2Device.deliver(previewReader, Camera2Device.yuvImage(640, 480));
        // Preview conversion runs on the service's threads, so each poll idles them before asking
        // again.
        assertTrue(Host.waitFor(() -> {
            Camera2Device.idle(service);
            return service.getPreviewImage(640, 480) != null;
        }));
        byte[] preview = service.getPreviewImage(640, 480);
        assertNotNull(BitmapFactory.decodeByteArray(preview, 0, preview.length));
        // Both the preview image and the region crop must decode as bitmaps, so each is a complete
        // compressed image.
        byte[] roi = service.cropRoi(320, 426);
        assertNotNull(BitmapFactory.decodeByteArray(roi, 0, roi.length));

        // Frames of the burst complete, and their pictures come only after the stop: none is saved.
        do {
            Camera2Device.frame(session, Camera2Device::lockedResult);
        } while (Camera2Device.last.getFrameNumber() % 3 != 0);
        service.stopTakePicture();
        Camera2Device.idle(service);
        // After the stop, the repeating request is no longer a still-capture one.
        assertFalse(Camera2Device.repeatingIsStill(session));
        Camera2Device.deliver(jpegReader, Camera2Device.jpegImage(4000, 3000));
        shadowOf(saver).idle();
        // A JPEG delivered after the stop leaves the saved count unchanged.
        assertEquals(saved, Host.pictures(folder, 0).size());

        service.releaseCamera();
        assertNull(Host.get(service, "mCameraDevice"));
        // The preview's reader goes with the camera.
        assertFalse(Host.<AtomicBoolean>get(Shadow.extract(previewReader), "readerValid").get());
    }

    /** Unity's activity on the row's device, with its service's camera open on a preview. */
    private CameraService opened() throws Exception {
        Host.newProcess();
        // The activity is kept in a field so a test can construct a second service of the same
        // class on it.
        activity = Host.unityActivity();
        Camera2Device.install(activity, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraService service = create(activity);
        service.setSaveImageFilePath(temp.newFolder().getPath());
        Camera2Device.open(service);
        return service;
    }

    private static void tap(CameraService service, double x, double y, int viewWidth, int viewHeight) {
        service.focusOnPoint(x, y, 100, 100, viewWidth, viewHeight, "11");
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        Camera2Device.idle(service);
    }

    /** A trigger (START or CANCEL) in the repeating request would act again on every frame. */
    private static void assertNoRepeatedTrigger(CameraCaptureSession session) {
        DeviceCaptureSession.Sent repeating = Camera2Device.session(session).repeating;
        if (repeating != null) {
            for (CaptureRequest.Key<Integer> trigger : Arrays.asList(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER)) {
                Integer value = repeating.request.get(trigger);
                // CONTROL_AF_TRIGGER_IDLE and CONTROL_AE_PRECAPTURE_TRIGGER_IDLE are both 0, so
                // one comparison covers both keys. A null means the key is absent.
                assertTrue(trigger.getName() + "=" + value, value == null || value == CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            }
        }
    }

    @Test
    public void triggersGoOnceAndEachPictureGoesWithItsOwnFrame() throws Exception {
        CameraService service = opened();
        YmCameraSingleton.setTakePictureParameters(10, 10, 10);
        CameraCaptureSession session = Host.get(service, "mCaptureSession");
        tap(service, 320, 240, 640, 480);
        assertNoRepeatedTrigger(session);
        // Focus locks while exposure still searches: the precapture runs before the burst.
        int[] results = {0};
        // The one-element array lets the lambda count calls. The first three results report AE
        // searching and later ones converged, while AF reports locked throughout.
        Supplier<TotalCaptureResult> searching = () -> Camera2Device.result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                results[0]++ < 3 ? CaptureResult.CONTROL_AE_STATE_SEARCHING : CaptureResult.CONTROL_AE_STATE_CONVERGED);
        Camera2Device.frame(session, searching);
        assertNoRepeatedTrigger(session);
        assertTrue("no burst", Camera2Device.untilBurst(service, searching));
        assertNoRepeatedTrigger(session);

        // Of two frames, the reader hands over only the later one's JPEG, whose number is a
        // multiple of three: it is saved with that frame's result.
        ImageReader jpegReader = Host.get(service, "mImageReader");
        do {
            Camera2Device.shoot(service, 1);
        } while (Camera2Device.last.getFrameNumber() % 3 != 1);
        shadowOf(Host.<Handler>get(service, "mImageSaverHandler").getLooper()).idle();
        File folder = new File(service.getSaveImageFilePath());
        // The count is taken after the saver has drained, so only the next delivered JPEG can
        // raise it.
        int before = Host.pictures(folder, 0).size();
        Camera2Device.frame(session, Camera2Device::lockedResult);
        Camera2Device.frame(session, Camera2Device::lockedResult);
        Camera2Device.deliver(jpegReader, Camera2Device.jpegImage(4000, 3000));
        shadowOf(Host.<Handler>get(service, "mImageSaverHandler").getLooper()).idle();
        assertEquals(before + 1, Host.pictures(folder, before + 1).size());

        service.stopTakePicture();
        // A zoom step after the stop sends a new repeating request, which must also carry no
        // trigger.
        service.handleZoom(true);
        Camera2Device.idle(service);
        assertNoRepeatedTrigger(session);
        // The brand services' own focus lock, then its burst and the stop.
        Method lockFocus = Arrays.stream(type.getMethods())
                .filter(m -> m.getName().equals("takePicture") && m.getParameterCount() == 0).findFirst().orElse(null);
        // Only classes with a public no-argument takePicture have their own focus lock; for the
        // others this part is skipped.
        if (lockFocus != null) {
            lockFocus.invoke(service);
            assertTrue("no burst", Camera2Device.untilBurst(service, Camera2Device::lockedResult));
            assertNoRepeatedTrigger(session);
            service.stopTakePicture();
            Camera2Device.idle(service);
            assertNoRepeatedTrigger(session);
        }
    }

    @Test
    public void aTapLandsOnTheSensorTurnedWithThePhoneAndInsideTheZoom() throws Exception {
        CameraService service = opened();
        // Held upright with the display unturned, as the orientation listener and the display
        // report: the portrait preview's top-left corner is the bottom-left of the sensor at 90.
        service.setPictureRotate(0);
        tap(service, 0, 0, 480, 640);
        Rect corner = focusRegion(Host.get(service, "mCaptureSession")).getRect();
        // The box is clipped to the sensor's left edge at 0 and its bottom edge at 3000, the
        // bottom-left of the 4000x3000 sensor.
        assertEquals(0, corner.left);
        assertEquals(3000, corner.bottom);
        // The first service lets go of the camera before a second service of the same class opens
        // it.
        service.releaseCamera();

        // All the way zoomed in, the crop region is the middle of the sensor: a tap at the
        // preview's centre focuses there.
        CameraService zoomed = (CameraService) type.getConstructor(Activity.class).newInstance(activity);
        Camera2Device.open(zoomed);
        // One hundred zoom steps are taken to reach full zoom, with the crop region at the
        // sensor's middle.
        for (int i = 0; i < 100; i++) {
            zoomed.handleZoom(true);
        }
        tap(zoomed, 320, 240, 640, 480);
        Rect middle = focusRegion(Host.get(zoomed, "mCaptureSession")).getRect();
        // A tolerance of 2 allows for rounding when the tap is mapped into the crop region.
        assertEquals(2000, middle.centerX(), 2);
        assertEquals(1500, middle.centerY(), 2);
        assertTrue(middle.toShortString(), middle.width() > 0 && middle.height() > 0);
    }

    /**
     * Gathers the single captures first and then the repeating request. The last request with a
     * non-empty AF region wins, so the repeating request takes precedence. Returns null if no
     * request carries one.
     */
    private static MeteringRectangle focusRegion(CameraCaptureSession session) {
        List<CaptureRequest> sent = new ArrayList<>();
        for (com.tormerel.dental.testing.DeviceCaptureSession.Sent s : Camera2Device.session(session).captures) {
            sent.add(s.request);
        }
        if (Camera2Device.session(session).repeating != null) {
            sent.add(Camera2Device.session(session).repeating.request);
        }
        MeteringRectangle found = null;
        for (CaptureRequest request : sent) {
            MeteringRectangle[] regions = request.get(CaptureRequest.CONTROL_AF_REGIONS);
            if (regions != null && regions.length > 0 && regions[0].getWidth() > 0) {
                found = regions[0];
            }
        }
        return found;
    }
}
