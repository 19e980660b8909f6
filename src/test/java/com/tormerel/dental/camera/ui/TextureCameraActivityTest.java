/*
 * One Robolectric test that starts TextureCameraActivity through its manifest entry on a
 * LEGACY-level camera. It checks that the activity previews through a Camera1 service shared with
 * YmCameraSingleton, and that it holds the singleton's sensor listener from setup until destroy.
 * Steps follow the app's order: Unity adds the camera player, the activity starts, the window
 * hands over a texture, then the activity is torn down before the texture goes away.
 */
package com.tormerel.dental.camera.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraMetadata;

import com.tormerel.dental.camera.service.camera1.CameraApi1Service;
import com.tormerel.dental.camera.view.textureview.Camera1TextureView;
import com.tormerel.dental.sensor.CameraSensor;
import com.tormerel.dental.testing.Camera2Device;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.R;
import com.unity3d.player.YmCameraSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TextureCameraActivityTest {

    @Test
    public void startedThroughItsManifestEntryItPreviewsOnCamera1AndHoldsTheSensorForItsLife() throws Exception {
        Host.newProcess();
        android.app.Activity unity = Host.unityActivity();
        // At LEGACY level the view is expected to use the Camera1 service, which is cast below.
        Camera2Device.install(unity, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        SensorManager sensors = (SensorManager) unity.getSystemService(Context.SENSOR_SERVICE);
        // Unity adds the camera player, which picks the sensor, before it starts the activity.
        YmCameraSingleton.addCameraPlayer(true, 4, 3);
        // Runs the work that addCameraPlayer posted, so cameraSensor is set before it is read.
        Host.idle();
        CameraSensor sensor = Host.get(YmCameraSingleton.getInstance(), "cameraSensor");

        Intent intent = new Intent(unity, TextureCameraActivity.class);
        // A null resolution would mean the manifest does not declare the activity.
        assertTrue(unity.getPackageManager().resolveActivity(intent, 0) != null);
        ActivityController<TextureCameraActivity> controller = Robolectric.buildActivity(TextureCameraActivity.class, intent).setup();
        Camera1TextureView view = controller.get().findViewById(R.id.camera_view);
        assertTrue(shadowOf(sensors).hasListener(sensor));

        // The window system makes the texture available.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        CameraApi1Service service = (CameraApi1Service) view.getCameraService();
        assertSame(service, YmCameraSingleton.getInstance().getCameraService());
        // Preview may start only after queued work runs, so isPreview is polled instead of read
        // once.
        assertTrue(Host.waitFor(service::isPreview));
        Camera camera = Host.get(service, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        // Ending the lifecycle drops the sensor listener, while the camera stays open until its
        // texture is destroyed.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(sensor));
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        // The camera is released only once the texture itself is destroyed.
        assertTrue(shadowOf(camera).isReleased());
    }
}
