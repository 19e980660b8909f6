/*
 * Runs YmCameraSingleton's Unity entry points as an example and prints each result on three
 * devices in turn: a LEGACY samsung on Camera1, then a FULL samsung and a FULL Xiaomi on Camera2.
 * device() starts each from a new process with brand, model and camera "0" set, and start() adds
 * the player and plays the surface callbacks. printPictures lists the saved pictures with their
 * EXIF fields. On Camera1 the run covers focus and burst, preview and ROI images, flash, stop and
 * start, sensor angles and a parameter update before removal. On Camera2 it covers a focused burst
 * and a preview frame. Nothing is asserted.
 */
package com.unity3d.player.example;

import android.app.Activity;
import android.hardware.camera2.CameraMetadata;
import android.media.ExifInterface;
import android.view.SurfaceView;

import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.view.surfaceview.Camera2SurfaceView;
import com.tormerel.dental.testing.Camera2Device;
import com.tormerel.dental.testing.DeviceCamera;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.DPCameraSingleton;
import com.unity3d.player.YmCameraSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start: Unity's part for YmCameraSingleton, as its C# calls it, on a Camera1 (LEGACY) device, a
 * Camera2 device of a brand with no service of its own (samsung) and a Xiaomi. Robolectric is the Android host; the camera
 * device and the window's surface callbacks are played here.
 * Run: mvn -B -q test -Dtest=YmCameraExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class YmCameraExample {

    @Test
    public void run() throws Exception {
        device("samsung", "SM-S9180", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraService service = start();
        File folder = Files.createTempDirectory("ym-camera1").toFile();
        YmCameraSingleton.setSaveImagePath(folder.getPath());
        YmCameraSingleton.setTakePictureParameters(3, 10, 10);
        System.out.println("== setTakePictureParameters(3, 10, 10), focusOnPoint(1024, 768, 512, 384, 100, 100, \"11\"), the camera reports focus");
        YmCameraSingleton.focusOnPoint(1024, 768, 512, 384, 100, 100, "11");
        // The Camera1 service's private camera is read so that the fake device can report focus
        // and send preview frames.
        android.hardware.Camera camera = Host.get(service, "mCamera");
        // Loops with idleFor(20) until the autofocus request is pending, since focus can be
        // reported only after that.
        Host.waitFor(() -> {
            Host.idleFor(20);
            return DeviceCamera.of(camera).isFocusPending();
        });
        DeviceCamera.of(camera).reportFocus(true);
        // Expects the three pictures set by setTakePictureParameters.
        printPictures(folder, 3);

        Host.previewFrame(camera);
        Host.waitFor(() -> Host.get(service, "previewImageData") != null);
        System.out.println("== getPreviewImage(300, 200): " + DPCameraExample.image(YmCameraSingleton.getPreviewImage(300, 200)));
        // Compare this with the (300, 200) line above: a zero width returns the frame unscaled.
        System.out.println("== getPreviewImage(0, 0): " + DPCameraExample.image(YmCameraSingleton.getPreviewImage(0, 0)));
        System.out.println("== getRoiImage(): " + DPCameraExample.image(YmCameraSingleton.getRoiImage()));
        YmCameraSingleton.toggleFlashlight(true);
        System.out.println("== toggleFlashlight(true): flash mode " + camera.getParameters().getFlashMode());
        YmCameraSingleton.stopTakePicture();
        YmCameraSingleton.stopPreview();
        YmCameraSingleton.startPreview();
        System.out.println("== stopTakePicture, stopPreview, startPreview: previewing " + service.isPreview());
        YmCameraSingleton.registerSensor();
        System.out.println("== registerSensor, getSensorAngle: " + Arrays.toString(YmCameraSingleton.getSensorAngle())
                + ", resetSensorAngle(true): " + Arrays.toString(YmCameraSingleton.resetSensorAngle(true))
                + ", getOrientation: " + YmCameraSingleton.getOrientation());
        YmCameraSingleton.unregisterSensor();

        System.out.println("== updateCameraParameters(1, 2, \"auto\", true), getCameraParameters()");
        // The update goes through DPCameraSingleton, whose surface view then gets its created
        // callback before the parameters are printed.
        YmCameraSingleton.updateCameraParameters(1, 2, "auto", true);
        Host.idle();
        Host.surfaceCreated(DPCameraSingleton.getmInstance().mSurfaceView, 1080, 1440);
        System.out.println(YmCameraSingleton.getCameraParameters());
        YmCameraSingleton.removeCameraPlayer();
        Host.idle();
        System.out.println("== removeCameraPlayer: camera released " + shadowOf(camera).isReleased());

        // Each brand starts a new process with a FULL camera "0", so start() builds a Camera2 view
        // and service.
        for (String[] brand : new String[][]{{"samsung", "SM-S9180"}, {"Xiaomi", "M2102K1C"}}) {
            device(brand[0], brand[1], CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            CameraService camera2 = start();
            File pictures = Files.createTempDirectory("ym-camera2").toFile();
            YmCameraSingleton.setSaveImagePath(pictures.getPath());
            System.out.println("== focusOnPoint(1024, 768, 512, 384, 100, 100, \"11\"), the device reports focus locked, then JPEGs");
            YmCameraSingleton.focusOnPoint(1024, 768, 512, 384, 100, 100, "11");
            // untilBurst plays locked autofocus results until the burst starts, and then three
            // JPEGs are delivered.
            Camera2Device.untilBurst(camera2, Camera2Device::lockedResult);
            Camera2Device.shoot(camera2, 3);
            // The saver writes what it was handed before the pictures are listed.
            shadowOf(Host.<android.os.Handler>get(camera2, "mImageSaverHandler").getLooper()).idle();
            printPictures(pictures, 1);
            // Puts a 640 x 480 YUV image on the preview reader, then idles the service until it
            // can return a preview image.
            Camera2Device.deliver(Host.get(camera2, "mPreviewImageReader"), Camera2Device.yuvImage(640, 480));
            Host.waitFor(() -> {
                Camera2Device.idle(camera2);
                return camera2.getPreviewImage(640, 480) != null;
            });
            System.out.println("== getPreviewImage(300, 200): " + DPCameraExample.image(YmCameraSingleton.getPreviewImage(300, 200)));
            YmCameraSingleton.removeCameraPlayer();
            Host.idle();
        }
    }

    private static void device(String brand, String model, int level) {
        Host.newProcess();
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        Activity activity = Host.unityActivity();
        Camera2Device.install(activity, level);
        System.out.println();
        // The header groups the printed output by device.
        System.out.println("#### device " + brand + " " + model + ", camera 0 hardware level " + level);
    }

    private static CameraService start() {
        System.out.println("== addCameraPlayer(false, 4, 3)");
        YmCameraSingleton.addCameraPlayer(false, 4, 3);
        Host.idle();
        SurfaceView view = Host.get(YmCameraSingleton.getInstance(), "cameraSurfaceView");
        CameraService service = YmCameraSingleton.getInstance().getCameraService();
        // Camera1 views then only wait until the service previews. Camera2 views also get a
        // changed callback, with the device idled before and after it.
        Host.surfaceCreated(view, 470, 352);
        if (view instanceof Camera2SurfaceView) {
            Camera2Device.idle(service);
            // Unlike YmCameraSingletonTest, which passes 640 x 480, this uses the preview size the
            // service chose.
            Host.surfaceChanged(view, service.getPreviewWidth(), service.getPreviewHeight());
            Camera2Device.idle(service);
        } else {
            Host.waitFor(service::isPreview);
        }
        // Prints which view, service and sensor were picked, and the preview size.
        System.out.println("view " + view.getClass().getSimpleName() + ", service " + service.getClass().getSimpleName()
                + ", sensor " + Host.get(YmCameraSingleton.getInstance(), "cameraSensor").getClass().getSimpleName()
                + ", preview " + service.getPreviewWidth() + "x" + service.getPreviewHeight());
        return service;
    }

    /**
     * Lists the folder's pictures through Host.pictures with the expected count, and prints the
     * description, focal length and 35 mm focal length of each.
     */
    private static void printPictures(File folder, int count) {
        for (File file : Host.pictures(folder, count)) {
            System.out.println("saved " + file.getName() + " EXIF ImageDescription: " + Host.description(file)
                    + ", FocalLength: " + Host.exif(file, ExifInterface.TAG_FOCAL_LENGTH)
                    + ", FocalLengthIn35mmFilm: " + Host.exif(file, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM));
        }
    }
}
