package com.tormerel.dental.camera.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tormerel.dental.camera.service.camera1.CameraApi1Service;
import com.tormerel.dental.camera.view.textureview.Camera1TextureView;
import com.tormerel.dental.sensor.GyroscopeCameraSensor;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.R;
import com.unity3d.player.YmCameraSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TextureCameraActivityTest {

    @Test
    public void startedThroughItsManifestEntryItPreviewsOnCamera1AndHoldsTheSensorForItsLife() throws Exception {
        Host.newProcess();
        android.app.Activity unity = Host.unityActivity();
        SensorManager sensors = (SensorManager) unity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // The sensor that the Unity side's addCameraPlayer made.
        GyroscopeCameraSensor sensor = new GyroscopeCameraSensor(unity);
        Host.set(YmCameraSingleton.class, YmCameraSingleton.getInstance(), "cameraSensor", sensor);

        Intent intent = new Intent(unity, TextureCameraActivity.class);
        assertTrue(unity.getPackageManager().resolveActivity(intent, 0) != null);
        ActivityController<TextureCameraActivity> controller = Robolectric.buildActivity(TextureCameraActivity.class, intent).setup();
        Camera1TextureView view = controller.get().findViewById(R.id.camera_view);
        assertTrue(shadowOf(sensors).hasListener(sensor));

        // The window system makes the texture available.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        CameraApi1Service service = (CameraApi1Service) view.getCameraService();
        assertSame(service, YmCameraSingleton.getInstance().getCameraService());
        assertTrue(Host.waitFor(service::isPreview));
        Camera camera = Host.get(service, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(sensor));
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertTrue(shadowOf(camera).isReleased());
    }
}
