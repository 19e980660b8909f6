/*
 * Drives DPCameraSingleton through its static entry points against a Robolectric camera. Each test
 * starts from a fresh process state and a new Unity activity, adds the camera player and gives its
 * surface view a 1080 by 1440 surface. Tests then feed preview frames and focus results through
 * DeviceCamera and advance the main looper. They read back camera parameters, view layout, saved
 * JPEGs with their EXIF descriptions, and returned image bytes.
 */
package com.unity3d.player;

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
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import com.tormerel.dental.testing.DeviceCamera;
import com.tormerel.dental.testing.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.function.BiPredicate;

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
        // Leftover activities and the plug-in's singletons are cleared first; otherwise a
        // singleton kept from an earlier test would still hold that test's activity and camera.
        Host.newProcess();
        activity = Host.unityActivity();
        DPCameraSingleton.DPAddCameraPlayer(3, 4);
        Host.idle();
        dp = DPCameraSingleton.getmInstance();
        // Gives the player's view the surface that the window system would create, at 1080 by
        // 1440.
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
        // No frame has come yet: no image.
        assertEquals(0, dp.DPCameraGetImage("jpg", 1f).length);
        Host.previewFrame(dp.mCamera);
        // The stored frame is the whole NV21 buffer: 640 * 480 * 3 / 2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, dp.mImageData.length);
        assertNotNull(Host.get(dp, "cameraSensor"));
    }

    @Test
    public void focusSuccessSavesABurstWithFocusToothAndAngles() throws Exception {
        File folder = temp.newFolder("dp");
        DPCameraSingleton.DPSetSaveImageFilePath(folder.getPath());
        // Asks for a burst of three pictures, as the count checked below bears out.
        DPCameraSingleton.DPTakePictureMaxCount(3, 100, 150);
        // As the EXIF check below bears out, the arguments are the reference size 1080 by 1440,
        // the focus point 540, 720, the focus area 100 by 100 and the tooth number.
        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
        Host.idle();
        Camera.Parameters parameters = dp.mCamera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(1, parameters.getFocusAreas().size());
        assertEquals(1, parameters.getMeteringAreas().size());

        DeviceCamera.of(dp.mCamera).reportFocus(true);
        // Two seconds of looper time let the whole burst run; pictures then waits in real time for
        // the files' EXIF.
        Host.idleFor(2000);
        List<File> pictures = Host.pictures(folder, 3);
        assertEquals(3, pictures.size());
        // The focus point and area are kept in surface pixels.
        int w = dp.mSurfaceView.getWidth(), h = dp.mSurfaceView.getHeight();
        // For example, a 1080 by 1440 surface gives focus=540,720,100,100;image=1080,1440; the
        // angles stay at zero because no sensor sample was sent.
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
        // After the failed report the camera falls back to continuous picture focus with no focus
        // areas, and a new focus request is already pending on the device.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, dp.mCamera.getParameters().getFocusMode());
        assertNull(dp.mCamera.getParameters().getFocusAreas());
        assertTrue(DeviceCamera.of(dp.mCamera).isFocusPending());

        DeviceCamera.of(dp.mCamera).reportFocus(true);
        Host.idleFor(1000);
        // No burst size was set in this test, and exactly one picture is expected.
        assertEquals(1, Host.pictures(folder, 1).size());
    }

    @Test
    public void stopAndStopTakePictureEndTheBurstAndStartResumesFrames() throws Exception {
        File folder = temp.newFolder("stop");
        DPCameraSingleton.DPSetSaveImageFilePath(folder.getPath());
        // Forty pictures would outlast every idle below, so only the stop calls end the burst.
        DPCameraSingleton.DPTakePictureMaxCount(40, 100, 150);
        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
        Host.idle();
        DeviceCamera.of(dp.mCamera).reportFocus(true);
        // Stopped before the first shot is due.
        DPCameraSingleton.StopCameraTakePicture();
        Host.idleFor(1000);
        // A count of zero makes pictures return at once, so this checks the folder as it stands
        // after the one second idle above.
        assertEquals(0, Host.pictures(folder, 0).size());

        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
        Host.idle();
        DeviceCamera.of(dp.mCamera).reportFocus(true);
        // After 150 ms of looper time past the focus report, DPCameraStop must leave exactly one
        // picture saved.
        Host.idleFor(150);
        DPCameraSingleton.DPCameraStop();
        Host.idleFor(2000);
        assertEquals(1, Host.pictures(folder, 1).size());

        // Stopped while the device still encodes a picture: that one is the last.
        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
        Host.idle();
        DeviceCamera.of(dp.mCamera).reportFocus(true);
        // holdPicture makes the device keep the encoded picture until deliverPicture, so the stop
        // falls between the shot and its JPEG.
        DeviceCamera.of(dp.mCamera).holdPicture = true;
        Host.idleFor(150);
        DPCameraSingleton.StopCameraTakePicture();
        DeviceCamera.of(dp.mCamera).deliverPicture();
        Host.idleFor(2000);
        assertEquals(2, Host.pictures(folder, 2).size());

        // The camera has stopped its preview and dropped the frame callback.
        dp.mCamera.stopPreview();
        dp.mCamera.setPreviewCallback(null);
        // Clearing mImageData makes the later assertNotNull show that DPCameraStart brought back
        // both the preview and a frame callback.
        dp.mImageData = null;
        DPCameraSingleton.DPCameraStart();
        assertTrue(shadowOf(dp.mCamera).isPreviewing());
        Host.previewFrame(dp.mCamera);
        assertNotNull(dp.mImageData);
    }

    @Test
    public void flashIsOpenSetsTorchOrOff() {
        DPCameraSingleton.DPFlashIsOpen(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, DeviceCamera.of(dp.mCamera).sent.getFlashMode());
        DPCameraSingleton.DPFlashIsOpen(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, DeviceCamera.of(dp.mCamera).sent.getFlashMode());
    }

    /** An NV21 frame, white where bright holds for the pixel at (x, y) and black elsewhere. */
    private static byte[] frame(int width, int height, BiPredicate<Integer, Integer> bright) {
        byte[] frame = Host.nv21(width, height);
        for (int i = 0; i < width * height; i++) {
            // Luma 235 is white and 16 black in video range, while the chroma keeps Host.nv21's
            // neutral 128, so every pixel is a grey level. Index i is pixel (i % width, i /
            // width).
            frame[i] = (byte) (bright.test(i % width, i / width) ? 235 : 16);
        }
        return frame;
    }

    private static boolean isWhite(Bitmap bitmap, int x, int y) {
        // With neutral chroma, a red value above 200 is enough to tell white from black.
        return Color.red(bitmap.getPixel(x, y)) > 200;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void showRoiViewGivesTheStripOfTheFrameUnderTheBox() {
        // Before any preview frame has arrived, the call gives null.
        assertNull(DPCameraSingleton.ShowRoiView(true, 0.5, 100));
        // On a 1080x2400 phone the 480 high preview's surface moves down, 360 below the frame's
        // top. The frame turns upright and fills the surface: its columns become the surface's
        // rows. Only the columns that lie under the box are white.
        assertEquals(360, dp.cameraOffsetY);
        int surfaceHeight = dp.mSurfaceView.getHeight();
        // roiView's Y is measured in the parent, so cameraOffsetY is subtracted to get the box's
        // top in surface rows.
        int top = (int) dp.roiView.getY() - dp.cameraOffsetY;
        int bottom = top + dp.roiView.getLayoutParams().height;
        shadowOf(dp.mCamera).invokePreviewCallback(frame(640, 480,
                (x, y) -> x >= top * 640 / surfaceHeight && x < bottom * 640 / surfaceHeight));
        byte[] roi = DPCameraSingleton.ShowRoiView(true, 0.5, 100);
        Bitmap bitmap = BitmapFactory.decodeByteArray(roi, 0, roi.length);
        assertEquals(dp.roiWidth, bitmap.getWidth());
        assertEquals(bottom - top, bitmap.getHeight());
        assertTrue(isWhite(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        assertEquals(View.VISIBLE, dp.roiView.getVisibility());
        assertNull(DPCameraSingleton.ShowRoiView(false, 0.5, 100));
        assertEquals(View.INVISIBLE, dp.roiView.getVisibility());
    }

    @Test
    public void updateCameraParametersReopensTheCameraWithThemAndGetCameraDataDescribesIt() throws Exception {
        Camera old = dp.mCamera;
        Camera.Parameters device = old.getParameters();
        device.set("zoom-supported", "true");
        device.set("max-zoom", "12");
        device.set("zoom-ratios", "100,125,150,175,200,225,250,275,300,325,350,375,400");
        device.set("whitebalance-values", "auto,daylight,incandescent,fluorescent,cloudy-daylight");
        // The device gains zoom and white balance support before the reopen, and GetCameraData's
        // lists below match these values.
        old.setParameters(device);

        android.view.SurfaceView oldView = dp.mSurfaceView;
        // The arguments mean zoom 2, exposure -4, daylight white balance and the torch on, as the
        // checks on the sent parameters below bear out.
        DPCameraSingleton.UpdateCameraParameters(2, -4, "daylight", true);
        Host.surfaceDestroyed(oldView);
        // The old camera is found released once its view's surface is destroyed, and the new view
        // then gets a fresh 1080 by 1440 surface.
        assertTrue(shadowOf(old).isReleased());
        Host.surfaceCreated(dp.mSurfaceView, 1080, 1440);

        Camera.Parameters sent = DeviceCamera.of(dp.mCamera).sent;
        assertEquals(-4, sent.getExposureCompensation());
        assertEquals("daylight", sent.getWhiteBalance());
        assertEquals(2, sent.getZoom());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, sent.getFlashMode());
        JSONObject json = new JSONObject(DPCameraSingleton.GetCameraData());
        // (6 - -6) / (0.5 * 2) exposure levels.
        assertEquals(12, json.getJSONObject("ExposureCompensation").getInt("index"));
        assertEquals("[\"auto\",\"daylight\",\"incandescent\",\"fluorescent\",\"cloudy-daylight\"]",
                json.getJSONObject("WhiteBalance").getJSONArray("list").toString());
        // The indices that 1, 1.5, 1.8, 2, 2.5 and 3 times 149 (the ratio at zoom 2, less one)
        // narrow to; 268 falls between 250 and 275 and gives -1.
        assertEquals("[\"1\",\"5\",\"-1\",\"8\",\"10\",\"12\"]", json.getJSONObject("ZoomRatios").getJSONArray("list").toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void getImageIsTheLatestFrameUprightAt768By1024() {
        // White in the frame's top left quarter: upright, that is the top right quarter.
        shadowOf(dp.mCamera).invokePreviewCallback(frame(640, 480, (x, y) -> x < 320 && y < 240));
        byte[] image = dp.DPCameraGetImage("jpg", 1f);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // The 640 by 480 frame comes back upright and scaled by 1.6 on each side to 768 by 1024.
        assertEquals(768, bitmap.getWidth());
        assertEquals(1024, bitmap.getHeight());
        assertTrue(isWhite(bitmap, 576, 256));
        assertFalse(isWhite(bitmap, 192, 256));
        // Samples are taken at the centres of three quarters: 576, 256 is top right, 192, 256 top
        // left and 576, 768 bottom right.
        assertFalse(isWhite(bitmap, 576, 768));
    }

    @Test
    public void removeTakesTheViewsOffAndTheCameraIsReleased() {
        android.view.SurfaceView view = dp.mSurfaceView;
        Camera camera = dp.mCamera;
        // Removal detaches the views and forgets the activity; once the surface is destroyed, the
        // camera is released and the field cleared.
        DPCameraSingleton.DPCameraRemove();
        Host.idle();
        assertNull(view.getParent());
        assertNull(dp.mMainActivity);
        Host.surfaceDestroyed(view);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(dp.mCamera);
        assertFalse(view.isAttachedToWindow());
        // Without a player a tap does nothing.
        DPCameraSingleton.DPCameraFocusCoordinates(1080, 1440, 540, 720, 100, 100, "11");
    }
}
