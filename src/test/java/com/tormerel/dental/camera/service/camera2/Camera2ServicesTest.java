package com.tormerel.dental.camera.service.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ExifInterface;
import android.media.ImageReader;
import android.view.Surface;
import android.widget.FrameLayout;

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
import com.tormerel.dental.camera.service.camera2.xiaomi.XiaomiCameraApi2ServicePlus;
import com.tormerel.dental.camera.view.surfaceview.Camera2SurfaceView;
import com.tormerel.dental.testing.Camera2Device;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.YmCameraSingleton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Each Camera2 service, made as Camera2SurfaceView makes it (brand and model set on the device) or,
 * for the CameraApi2Service subclasses that no view picks, directly; the test plays the device.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Camera2ServicesTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(
                byView(CameraApi2Service.class, "COMMON_DEFAULT", "any"),
                byView(XiaomiCameraApi2ServicePlus.class, "Redmi", "M2012K11AC"),
                byView(VivoCameraApi2Service.class, "vivo", "V1986A"),
                byView(VivoX70tCameraApi2Service.class, "vivo", "V2133A"),
                byView(VivoX50CameraApi2Service.class, "vivo", "V2001A"),
                byView(OppoCameraApi2Service.class, "OPPO", "PFJM10"),
                byView(HonorCameraApi2ServicePlus.class, "HONOR", "HJC-AN90"),
                byView(HonorFiftyCameraApi2Service.class, "HONOR", "NTH-AN00"),
                byView(HuaweiP50CameraApi2Service.class, "HUAWEI", "ABR-AL00"),
                byView(HuaweiNova89CameraApi2Service.class, "HUAWEI", "ANG-AN00"),
                byView(MeizuCameraApi2Service.class, "Meizu", "MEIZU 18"),
                direct(HuaweiCameraApi2Service.class, HuaweiCameraApi2Service::new),
                direct(XiaomiCameraApi2Service.class, XiaomiCameraApi2Service::new),
                direct(VivoCameraApi2ServiceOrigin.class, VivoCameraApi2ServiceOrigin::new),
                direct(HonorCameraApi2Service.class, HonorCameraApi2Service::new));
    }

    private static Object[] byView(Class<?> type, String brand, String model) {
        return new Object[]{type.getSimpleName(), type, brand, model, null};
    }

    private static Object[] direct(Class<?> type, Function<Activity, CameraService> make) {
        return new Object[]{type.getSimpleName(), type, "COMMON_DEFAULT", "any", make};
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Class<?> type;
    private final String brand;
    private final String model;
    private final Function<Activity, CameraService> make;

    public Camera2ServicesTest(String name, Class<?> type, String brand, String model, Function<Activity, CameraService> make) {
        this.type = type;
        this.brand = brand;
        this.model = model;
        this.make = make;
    }

    private CameraService create(Activity activity) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        if (make != null) {
            return make.apply(activity);
        }
        YmCameraSingleton.getInstance().mParentFrame = new FrameLayout(activity);
        Camera2SurfaceView view = new Camera2SurfaceView(activity);
        view.init(activity);
        return view.getCameraService();
    }

    private static void idle(CameraService service) {
        Camera2Device.idle(service);
    }

    private static CameraCaptureSession session(CameraService service) {
        return Host.get(service, "mCaptureSession");
    }

    private static void frame(CameraService service) {
        Camera2Device.frame(session(service), Camera2Device::lockedResult);
        idle(service);
    }

    @Test
    public void previewFocusBurstPreviewImagesStopAndRelease() throws Exception {
        Host.newProcess();
        Activity activity = Host.unityActivity();
        Camera2Device.install(activity, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraService service = create(activity);
        assertSame(type, service.getClass());
        File folder = temp.newFolder();
        service.setSaveImageFilePath(folder.getPath());

        Surface surface = Camera2Device.open(service);
        ImageReader jpegReader = Host.get(service, "mImageReader");
        assertEquals(4000, jpegReader.getWidth());
        assertEquals(3000, jpegReader.getHeight());
        assertEquals(640, service.getPreviewWidth());
        CameraCaptureSession session = session(service);
        assertNotNull(session);
        assertTrue(Camera2Device.repeatingTargets(session, surface));

        // A tap at the centre of the preview.
        service.focusOnPoint(320, 240, 100, 100, 640, 480, "11");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(500));
        idle(service);
        MeteringRectangle focus = focusRegion(session);
        assertNotNull("no focus region sent", focus);
        assertTrue(focus.getRect().toShortString(), focus.getRect().contains(2000, 1500));

        for (int i = 0; i < 20 && !Camera2Device.repeatingIsStill(session); i++) {
            frame(service);
        }
        assertTrue("no burst", Camera2Device.repeatingIsStill(session));
        for (int i = 0; i < 3; i++) {
            frame(service);
            Camera2Device.deliver(jpegReader, Camera2Device.jpegImage(4000, 3000));
        }
        List<File> pictures = Host.pictures(folder, 1);
        assertFalse(pictures.isEmpty());
        ExifInterface exif = new ExifInterface(pictures.get(0).getPath());
        assertEquals("angle=0.0,0.0,0.0", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        assertEquals(Camera2Device.FOCAL_LENGTH, exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0), 1e-3);

        ImageReader previewReader = Host.get(service, "mPreviewImageReader");
        Camera2Device.deliver(previewReader, Camera2Device.yuvImage(640, 480));
        assertTrue(Host.waitFor(() -> {
            idle(service);
            return service.getPreviewImage(640, 480) != null;
        }));
        byte[] preview = service.getPreviewImage(640, 480);
        assertNotNull(BitmapFactory.decodeByteArray(preview, 0, preview.length));
        byte[] roi = service.cropRoi(320, 426);
        assertNotNull(BitmapFactory.decodeByteArray(roi, 0, roi.length));

        service.stopTakePicture();
        idle(service);
        assertFalse(Camera2Device.repeatingIsStill(session));

        service.releaseCamera();
        assertNull(Host.get(service, "mCameraDevice"));
    }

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
