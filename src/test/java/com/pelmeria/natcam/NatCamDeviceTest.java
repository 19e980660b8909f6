package com.pelmeria.natcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.tormerel.dental.testing.DeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * NatCamDevice inspects the cameras when its class loads, here in a sandbox of its own (NatCam's
 * package instrumented), so that it loads in this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelmeria.natcam")
public class NatCamDeviceTest {

    @Test
    public void aCameraInUseWhenTheClassLoadsIsInspectedWhenItFirstOpens() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        DeviceCamera.inUse = true;
        assertEquals(1, NatCamDevice.getCount());
        assertNull(NatCamDevice.getCamera(0).getProperties());

        // Another app has let the camera go.
        DeviceCamera.inUse = false;
        NatCamDevice camera = NatCamDevice.getCamera(0).open();
        assertEquals(640, camera.getPreviewWidth());
        camera.play();
        assertTrue(camera.isPlaying());
        camera.close();
    }
}
