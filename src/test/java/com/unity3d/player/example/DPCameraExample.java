/*
 * Plays the older DPCameraSingleton API step by step as Unity would and prints what each call
 * leaves behind. The output covers the opened camera's sizes, the saved burst's descriptions,
 * flash modes, the ROI and preview images, sensor angles, and the camera data after a parameter
 * update. It then builds TextureCameraActivity through Robolectric, hands its texture view a
 * surface and prints whether YmCameraSingleton now shares that view's service. Nothing is
 * asserted; the printed lines are the result.
 */
package com.unity3d.player.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.tormerel.dental.camera.ui.TextureCameraActivity;
import com.tormerel.dental.camera.view.textureview.Camera1TextureView;
import com.tormerel.dental.testing.DeviceCamera;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.DPCameraSingleton;
import com.unity3d.player.R;
import com.unity3d.player.YmCameraSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Start: Unity's part for the older DP API, as its C# calls it, then TextureCameraActivity started
 * the way Android starts it. Robolectric is the Android host; the camera's frames, focus results
 * and pictures and the window's surface callbacks are played here as the device and the system
 * would. Run: mvn -B -q test -Dtest=DPCameraExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DPCameraExample {

    @Test
    public void run() throws Exception {
        Activity activity = Host.unityActivity();
        System.out.println("== DPAddCameraPlayer(3, 4)");
        DPCameraSingleton.DPAddCameraPlayer(3, 4);
        Host.idle();
        DPCameraSingleton dp = DPCameraSingleton.getmInstance();
        // The surface's created callback is played first, and dp.mCamera is read only after it.
        Host.surfaceCreated(dp.mSurfaceView, 1080, 1440);
        Camera.Parameters parameters = dp.mCamera.getParameters();
        System.out.println("camera open, preview " + size(parameters.getPreviewSize()) + ", picture " + size(parameters.getPictureSize()));
        // One fake preview frame fills mImageData, whose length is printed.
        Host.previewFrame(dp.mCamera);
        System.out.println("preview frame in mImageData: " + dp.mImageData.length + " bytes");

        File folder = Files.createTempDirectory("dp-pictures").toFile();
        System.out.println("== DPSetSaveImageFilePath(" + folder + "), DPTakePictureMaxCount(3, 100, 150)");
        DPCameraSingleton.DPSetSaveImageFilePath(folder.getPath());
        DPCameraSingleton.DPTakePictureMaxCount(3, 100, 150);
        System.out.println("== DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, \"11\"), the camera reports focus");
        // (540, 720) is the centre of the 1080 x 1440 view; Host.idle lets the focus request reach
        // the camera before success is reported.
        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
        Host.idle();
        DeviceCamera.of(dp.mCamera).reportFocus(true);
        // idleFor(1000) gives the burst time to be written, and Host.pictures is asked for the
        // three pictures set by DPTakePictureMaxCount.
        Host.idleFor(1000);
        for (File file : Host.pictures(folder, 3)) {
            System.out.println("saved " + file.getName() + " EXIF ImageDescription: " + Host.description(file));
        }

        System.out.println("== DPFlashIsOpen(true): flash mode " + flash(dp, true));
        System.out.println("== DPFlashIsOpen(false): flash mode " + flash(dp, false));
        byte[] roi = DPCameraSingleton.ShowRoiView(true, 0.5, 100);
        System.out.println("== ShowRoiView(true, 0.5, 100): " + image(roi));
        System.out.println("== DPCameraGetImage: " + image(dp.DPCameraGetImage("jpg", 1f)));
        DPCameraSingleton.register();
        System.out.println("== GetSensorAngle: " + Arrays.toString(DPCameraSingleton.GetSensorAngle())
                + ", GetTeethAngle: " + Arrays.toString(DPCameraSingleton.GetTeethAngle())
                + ", ResetAngle: " + Arrays.toString(DPCameraSingleton.ResetAngle(true)));

        System.out.println("== UpdateCameraParameters(1, 2, \"auto\", true), then GetCameraData");
        // UpdateCameraParameters replaces mSurfaceView. The old view is kept so that its destroyed
        // callback can be played, and the new one then gets its created callback.
        android.view.SurfaceView old = dp.mSurfaceView;
        DPCameraSingleton.UpdateCameraParameters(1, 2, "auto", true);
        Host.surfaceDestroyed(old);
        Host.surfaceCreated(dp.mSurfaceView, 1080, 1440);
        System.out.println(DPCameraSingleton.GetCameraData());

        DPCameraSingleton.DPCameraStop();
        DPCameraSingleton.StopCameraTakePicture();
        DPCameraSingleton.DPCameraStart();
        System.out.println("== DPCameraStop, StopCameraTakePicture, DPCameraStart: previewing again");
        // Taken before removal so that its attachment can still be printed after DPCameraRemove.
        android.view.SurfaceView view = dp.mSurfaceView;
        DPCameraSingleton.DPCameraRemove();
        Host.idle();
        Host.surfaceDestroyed(view);
        System.out.println("== DPCameraRemove: view attached " + view.isAttachedToWindow() + ", camera " + dp.mCamera);

        System.out.println("== TextureCameraActivity");
        TextureCameraActivity texture = Robolectric.buildActivity(TextureCameraActivity.class).setup().get();
        Camera1TextureView cameraView = texture.findViewById(R.id.camera_view);
        // The listener is called by hand with a SurfaceTexture(0), since no window draws the
        // texture view here.
        cameraView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        Host.waitFor(() -> cameraView.getCameraService().isPreview());
        System.out.println("texture available: service " + cameraView.getCameraService().getClass().getSimpleName()
                + " handed to YmCameraSingleton: " + (YmCameraSingleton.getInstance().getCameraService() == cameraView.getCameraService())
                + ", previewing " + cameraView.getCameraService().isPreview());
    }

    /**
     * Sets the flash and reads back the mode the camera now holds.
     */
    private static String flash(DPCameraSingleton dp, boolean on) {
        DPCameraSingleton.DPFlashIsOpen(on);
        return dp.mCamera.getParameters().getFlashMode();
    }

    /**
     * Package-private, like image, so that YmCameraExample can reuse them.
     */
    static String size(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    /**
     * A null array prints "null", and bytes that do not decode are reported as such instead of
     * failing.
     */
    static String image(byte[] jpeg) {
        if (jpeg == null) {
            return "null";
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return jpeg.length + " bytes of JPEG, " + (bitmap == null ? "not decodable" : bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
