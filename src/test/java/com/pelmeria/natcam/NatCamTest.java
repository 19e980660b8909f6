/*
 * Drives NatCam through Robolectric as a Unity host would. setUp registers a back camera with id 0
 * and a front one with id 1, writes their supported sizes, modes and zoom ratios, and redirects
 * System.out so the lines the native side prints can be read back. Each test calls NatCam or
 * NatCamDevice, runs dispatched render work on a separate thread, feeds preview frames through
 * Host and invokes the private host callbacks by reflection. It then checks the printed OnFrame,
 * OnPhoto and Release lines and the resulting camera parameters. tearDown releases NatCam before
 * giving back the console.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;

import com.pelmeria.natcam.rendering.RenderDispatch;
import com.tormerel.dental.testing.DeviceCamera;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NatCam as Unity drives it: Unity's render thread runs what was dispatched, the camera is
 * Robolectric's with the device's frames and pictures played, and libNatCam is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NatCamTest {

    /**
     * Prefix that marks the lines printed by the native side; reported keeps only those lines,
     * with the prefix removed.
     */
    private static final String STAND_IN = "libNatCam stand-in: ";

    private NatCam natCam;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // What the device's cameras offer, before NatCamDevice inspects them.
        for (int id = 0; id < 2; id++) {
            // Each device is released after its parameters are set, so that none is left open when
            // NatCam is created below.
            Camera device = Camera.open(id);
            Camera.Parameters parameters = device.getParameters();
            parameters.set("preview-size-values", "320x240,640x480,1280x720,1920x1080");
            parameters.set("picture-size-values", "640x480,1600x1200,2000x1500");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("flash-mode-values", "auto,on,off,torch");
            parameters.set("auto-exposure-lock-supported", "true");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "2");
            parameters.set("zoom-ratios", "100,150,200");
            device.setParameters(parameters);
            device.release();
        }
        natCam = new NatCam();
        // What the libNatCam stand-in prints.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        // Release runs while System.out still points at the buffer, so its Release line stays out
        // of the console.
        natCam.release();
        System.setOut(console);
    }

    /** The lines that the stand-in printed since the last call, waiting for at least count. */
    private List<String> reported(int count) {
        List<String> lines = new ArrayList<>();
        // waitFor reruns this check, so the list is cleared and rebuilt from the whole buffer each
        // time. The reset afterwards makes the next call see only newer lines.
        Host.waitFor(() -> {
            lines.clear();
            for (String line : out.toString().split("\n")) {
                if (line.startsWith(STAND_IN)) {
                    lines.add(line.substring(STAND_IN.length()));
                }
            }
            return lines.size() >= count;
        });
        out.reset();
        return lines;
    }

    /** Unity's render thread runs one frame. */
    private static void renderFrame() throws InterruptedException {
        // Joining makes the test wait until RenderDispatch.Run has returned on that thread before
        // it goes on.
        Thread thread = new Thread(RenderDispatch::Run, "UnityRenderThread");
        thread.start();
        thread.join();
    }

    /** The host's callbacks, which it calls through JNI. */
    private void host(String name, Class<?> type, Object value) throws Exception {
        // getDeclaredMethod needs the exact parameter type, so callers pass int.class or
        // boolean.class rather than the boxed classes.
        Method method = NatCam.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        method.invoke(natCam, value);
    }

    private Camera camera() {
        // Null once the device has been closed, as the pause and release checks expect.
        return NatCamDevice.getCamera(0).getCamera();
    }

    private void playBackCamera() throws Exception {
        natCam.setCamera(0);
        natCam.play();
        renderFrame();
    }

    @Test
    public void hasPermissionsFollowsTheCameraPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Before any permission is granted, hasPermissions reads false; granting CAMERA on the
        // application makes it true.
        assertFalse(natCam.hasPermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(natCam.hasPermissions());
    }

    @Test
    public void previewFramesReachTheNativeSideWithTheFirstFrameFlag() throws Exception {
        natCam.setCamera(0);
        natCam.play();
        // The first frame comes before Unity's render thread has built the render context.
        Host.previewFrame(camera());
        // The first line reported below belongs to the frame that came before the render context
        // existed, and it is still flagged first=true.
        renderFrame();
        Camera.Parameters parameters = camera().getParameters();
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(640, parameters.getPreviewSize().width);
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        assertArrayEquals(new int[]{10000, 30000}, fps);

        Host.previewFrame(camera());
        // An NV21 pixel takes 12 bits, so 640*480*12/8 = 460800, plus 4096, gives 464896.
        int bytes = 640 * 480 * 12 / 8 + 4096;
        assertEquals(Arrays.asList("OnFrame 640x480 rotation=0 mirrored=true first=true bytes=" + bytes,
                "OnFrame 640x480 rotation=0 mirrored=true first=false bytes=" + bytes), reported(2));
        // After an orientation change, the next frame is expected with the new rotation and with
        // first=true again.
        host("onOrient", int.class, 1);
        Host.previewFrame(camera());
        assertEquals(Arrays.asList("OnFrame 640x480 rotation=1 mirrored=true first=true bytes=" + bytes), reported(1));
    }

    @Test
    public void capturePhotoDecodesTheJpegForTheNativeSideAndRestartsThePreview() throws Exception {
        playBackCamera();
        host("onOrient", int.class, 3);
        natCam.capturePhoto();
        assertEquals(Arrays.asList("OnPhoto 2000x1500 rotation=3 mirrored=true"), reported(1));
        // Taking the picture is expected to leave the preview running again afterwards.
        assertTrue(shadowOf(camera()).isPreviewing());

        // The front camera's photo is turned a half turn from the orientation.
        natCam.setCamera(1);
        natCam.play();
        natCam.capturePhoto();
        // From orientation 3, the front camera expects rotation (3 + 2) mod 4 = 1 and no
        // mirroring.
        assertEquals(Arrays.asList("OnPhoto 2000x1500 rotation=1 mirrored=false"), reported(1));
    }

    @Test
    public void pauseThenTheHostsPauseAndResumeAndRelease() throws Exception {
        playBackCamera();
        // Suspended while playing: the camera and the render context close; resumed: both again.
        host("onPause", boolean.class, true);
        assertNull(camera());
        assertEquals(Arrays.asList("Release"), reported(1));
        host("onPause", boolean.class, false);
        renderFrame();
        assertTrue(natCam.isPlaying());
        Host.previewFrame(camera());
        assertTrue(reported(1).get(0).endsWith("first=true bytes=" + (640 * 480 * 12 / 8 + 4096)));

        // Paused by Unity first: the torch and a focus point, then a suspend and resume, leave it
        // paused.
        natCam.pause();
        NatCamDevice device = NatCamDevice.getCamera(0);
        device.setTorchEnabled(true);
        device.setFocusMode(1);
        device.setFocus(0.5f, 0.5f);
        assertFalse(shadowOf(camera()).isPreviewing());
        host("onPause", boolean.class, true);
        host("onPause", boolean.class, false);
        assertFalse(natCam.isPlaying());

        natCam.release();
        assertEquals(Arrays.asList("Release"), reported(1));
        assertNull(camera());
    }

    @Test
    public void deviceControlsPickNearestValuesAndChangeTheCameraParameters() throws Exception {
        natCam.setCamera(0);
        NatCamDevice camera = NatCamDevice.getCamera(0);
        assertTrue(camera.isZoomSupported());

        // The test expects each request to come back as the nearest offered value: 1200x700 gives
        // 1280x720, 1500x1000 gives 1600x1200, and 14 fps gives 15.
        camera.setResolution(1200, 700);
        assertArrayEquals(new int[]{1280, 720}, camera.getPreviewResolution());
        camera.setPhotoResolution(1500, 1000);
        assertArrayEquals(new int[]{1600, 1200}, camera.getPhotoResolution());
        camera.setFramerate(14);
        assertEquals(15f, camera.getFramerate(), 0f);
        natCam.play();
        renderFrame();
        assertEquals(1280, camera().getParameters().getPreviewSize().width);

        camera.setFocusMode(1);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParams().getFocusMode());
        // The point turns into the driver's -1000..1000 space with y flipped: a 200 wide area.
        camera.setFocus(0.25f, 0.75f);
        Camera.Area area = camera.getParams().getFocusAreas().get(0);
        // x = 0.25*2000-1000 = -500 and y = (1-0.75)*2000-1000 = -500, so a 200-wide square around
        // that point spans -600..-400.
        assertEquals(new Rect(-600, -600, -400, -400), area.rect);
        assertEquals(800, area.weight);
        // Setting a focus point in auto mode is expected to leave a focus request pending on the
        // device.
        assertTrue(DeviceCamera.of(camera()).isFocusPending());
        camera.setFocusMode(2);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParams().getFocusMode());

        camera.setExposure(20);
        assertEquals(6f, camera.getExposure(), 0f);
        camera.setExposureMode(1);
        assertEquals(1, camera.getExposureMode());
        camera.setFlash(1);
        assertEquals(1, camera.getFlash());
        camera.setTorchEnabled(true);
        assertTrue(camera.getTorchEnabled());
        camera.setZoom(1.6f);
        // The zoom ratios 100,150,200 mean 1.0, 1.5 and 2.0, so a request for 1.6 lands on the
        // nearest one, 1.5.
        assertEquals(1.5f, camera.getZoom(), 0f);
    }
}
