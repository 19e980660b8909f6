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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;

import com.tormerel.dental.sensor.CameraSensor;
import com.tormerel.dental.testing.DeviceCamera;
import com.tormerel.dental.testing.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The older Unity API, called as Unity's C# calls it, on Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class DPCameraSingletonTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private DPCameraSingleton dp;

    @Before
    public void setUp() {
        Host.newProcess();
        activity = Host.unityActivity();
        DPCameraSingleton.DPAddCameraPlayer(3, 4);
        Host.idle();
        dp = DPCameraSingleton.getmInstance();
        Host.surfaceCreated(dp.mSurfaceView, 1080, 1440);
    }

    @Test
    public void addCameraPlayerLaysTheViewsOverTheActivityAndStartsThePreview() {
        assertSame(activity, dp.mMainActivity);
        assertSame(activity.getWindow().getDecorView(), dp.mSurfaceView.getRootView());
        assertSame(dp.mSurfaceView.getParent(), dp.focusView.getParent());
        assertSame(dp.mSurfaceView.getParent(), dp.roiView.getParent());
        Camera.Parameters parameters = dp.mCamera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(800, parameters.getPictureSize().width);
        assertEquals(600, parameters.getPictureSize().height);
        assertTrue(shadowOf(dp.mCamera).isPreviewing());
        Host.previewFrame(dp.mCamera);
        assertEquals(640 * 480 * 3 / 2, dp.mImageData.length);
        assertNotNull(Host.get(dp, "cameraSensor"));
    }

    @Test
    public void focusSuccessSavesABurstWithFocusToothAndAngles() throws Exception {
        File folder = temp.newFolder("dp");
        DPCameraSingleton.DPSetSaveImageFilePath(folder.getPath());
        DPCameraSingleton.DPTakePictureMaxCount(3, 100, 150);
        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
        Host.idle();
        Camera.Parameters parameters = dp.mCamera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(1, parameters.getFocusAreas().size());
        assertEquals(1, parameters.getMeteringAreas().size());

        DeviceCamera.of(dp.mCamera).reportFocus(true);
        Host.idleFor(2000);
        List<File> pictures = Host.pictures(folder, 3);
        assertEquals(3, pictures.size());
        // The focus point and area are kept in surface pixels.
        int w = dp.mSurfaceView.getWidth(), h = dp.mSurfaceView.getHeight();
        assertEquals("angle=0.0,0.0,0.0;focus=" + (int) (w / 1080f * 540) + "," + (int) (h / 1440f * 720) + ","
                + (int) (w / 1080f * 100) + "," + (int) (h / 1440f * 100)
                + ";image=" + w + "," + h + ";tooth=11", Host.description(pictures.get(0)));
    }

    @Test
    public void failedFocusFallsBackToCentreFocusAndTriesAgain() throws Exception {
        File folder = temp.newFolder("again");
        DPCameraSingleton.DPSetSaveImageFilePath(folder.getPath());
        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 100, 100, 100, 100, "21");
        Host.idle();
        DeviceCamera.of(dp.mCamera).reportFocus(false);
        Host.idle();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, dp.mCamera.getParameters().getFocusMode());
        assertNull(dp.mCamera.getParameters().getFocusAreas());
        assertTrue(DeviceCamera.of(dp.mCamera).isFocusPending());

        DeviceCamera.of(dp.mCamera).reportFocus(true);
        Host.idleFor(1000);
        assertEquals(1, Host.pictures(folder, 1).size());
    }

    @Test
    public void stopAndStopTakePictureEndTheBurstAndStartResumesFrames() throws Exception {
        File folder = temp.newFolder("stop");
        DPCameraSingleton.DPSetSaveImageFilePath(folder.getPath());
        DPCameraSingleton.DPTakePictureMaxCount(40, 100, 150);
        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
        Host.idle();
        DeviceCamera.of(dp.mCamera).reportFocus(true);
        // Stopped before the first shot is due.
        DPCameraSingleton.StopCameraTakePicture();
        Host.idleFor(1000);
        assertEquals(0, Host.pictures(folder, 0).size());

        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
        Host.idle();
        DeviceCamera.of(dp.mCamera).reportFocus(true);
        Host.idleFor(150);
        DPCameraSingleton.DPCameraStop();
        Host.idleFor(2000);
        assertEquals(1, Host.pictures(folder, 1).size());

        dp.mImageData = null;
        DPCameraSingleton.DPCameraStart();
        assertTrue(shadowOf(dp.mCamera).isPreviewing());
        Host.previewFrame(dp.mCamera);
        assertNotNull(dp.mImageData);
    }

    @Test
    public void flashIsOpenSetsTorchOrOff() {
        DPCameraSingleton.DPFlashIsOpen(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, dp.mCamera.getParameters().getFlashMode());
        DPCameraSingleton.DPFlashIsOpen(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, dp.mCamera.getParameters().getFlashMode());
    }

    @Test
    public void showRoiViewGivesTheRoiAreaOnceAFrameHasCome() {
        assertNull(DPCameraSingleton.ShowRoiView(true, 0.5, 100));
        Host.previewFrame(dp.mCamera);
        byte[] roi = DPCameraSingleton.ShowRoiView(true, 0.5, 100);
        Bitmap bitmap = BitmapFactory.decodeByteArray(roi, 0, roi.length);
        assertEquals(dp.roiWidth, bitmap.getWidth());
        assertEquals(dp.roiView.getLayoutParams().height, bitmap.getHeight());
        assertEquals(View.VISIBLE, dp.roiView.getVisibility());
        assertNull(DPCameraSingleton.ShowRoiView(false, 0.5, 100));
        assertEquals(View.INVISIBLE, dp.roiView.getVisibility());
    }

    @Test
    public void updateCameraParametersReopensTheCameraAndGetCameraDataDescribesIt() throws Exception {
        Camera old = dp.mCamera;
        Camera.Parameters device = old.getParameters();
        device.set("zoom-supported", "true");
        device.set("max-zoom", "5");
        device.set("zoom-ratios", "100,150,180,200,250,300");
        device.set("whitebalance-values", "auto,daylight,incandescent");
        old.setParameters(device);

        android.view.SurfaceView oldView = dp.mSurfaceView;
        DPCameraSingleton.UpdateCameraParameters(1, 2, "daylight", true);
        Host.surfaceDestroyed(oldView);
        assertTrue(shadowOf(old).isReleased());
        Host.surfaceCreated(dp.mSurfaceView, 1080, 1440);

        Camera.Parameters applied = dp.mCamera.getParameters();
        assertEquals(2, applied.getExposureCompensation());
        assertEquals("daylight", applied.getWhiteBalance());
        assertEquals(1, applied.getZoom());
        JSONObject json = new JSONObject(DPCameraSingleton.GetCameraData());
        // (6 - -6) / (0.5 * 2) exposure levels.
        assertEquals(12, json.getJSONObject("ExposureCompensation").getInt("index"));
        assertEquals("[\"auto\",\"daylight\",\"incandescent\"]", json.getJSONObject("WhiteBalance").getJSONArray("list").toString());
        assertEquals(6, json.getJSONObject("ZoomRatios").getJSONArray("list").length());
    }

    @Test
    public void sensorCallsReturnTheSensorsAngles() {
        CameraSensor sensor = Host.get(dp, "cameraSensor");
        DPCameraSingleton.register();
        assertSame(sensor.getTeethAngle(), DPCameraSingleton.GetSensorAngle());
        assertSame(sensor.getTeethAngle(), DPCameraSingleton.GetTeethAngle());
        assertArrayEquals(new float[]{0f, 0f, 0f}, DPCameraSingleton.ResetAngle(true), 0f);
        DPCameraSingleton.unregister();
    }

    @Test
    public void getImageIsA768By1024JpegOfTheLatestFrame() {
        Host.previewFrame(dp.mCamera);
        byte[] image = dp.DPCameraGetImage("jpg", 1f);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(768, bitmap.getWidth());
        assertEquals(1024, bitmap.getHeight());
    }

    @Test
    public void removeTakesTheViewsOffAndTheCameraIsReleased() {
        android.view.SurfaceView view = dp.mSurfaceView;
        Camera camera = dp.mCamera;
        DPCameraSingleton.DPCameraRemove();
        Host.idle();
        assertNull(view.getParent());
        assertNull(dp.mMainActivity);
        Host.surfaceDestroyed(view);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(dp.mCamera);
        assertFalse(view.isAttachedToWindow());
    }
}
