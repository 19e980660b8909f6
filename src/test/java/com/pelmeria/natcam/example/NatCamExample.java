/*
 * Drives NatCam end to end under Robolectric, printing each result instead of asserting it. One
 * back-facing camera and an activity are registered first. The test then walks through
 * permissions, start, preview frames, orientation, a photo, camera controls, pause and resume, and
 * release, in that order. Preview frames come from Host.previewFrame on the device's Camera and
 * get time to render through short sleeps. NatCam's onOrient and onPause callbacks are reached by
 * reflection through host. renderFrame gives a separate thread its own current EGL context before
 * running RenderDispatch.
 */
package com.pelmeria.natcam.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamDevice;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.tormerel.dental.testing.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Start: Unity's part for the NatCam plug-in. It creates NatCam and drives it as Unity's C# and
 * Unity's render thread (an EGL context of its own, running RenderDispatch each frame) would. The
 * libNatCam stand-in prints what it receives ("libNatCam stand-in: ..." lines).
 * Run: mvn -B -q test -Dtest=NatCamExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NatCamExample {

    @Test
    public void run() throws Exception {
        // Camera id 0 is declared back-facing in the shadow camera service, so setCamera(0) and
        // NatCamDevice.getCamera(0) below have a device to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is published in Unity's static field before NatCam is created.
        UnityPlayer.currentActivity = activity;

        NatCam natCam = new NatCam();
        // The value is printed before and after the CAMERA grant, so the two lines show what the
        // grant changes.
        System.out.println("== hasPermissions(): " + natCam.hasPermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.out.println("== camera permission granted, hasPermissions(): " + natCam.hasPermissions());

        System.out.println("== setCamera(0), play(), Unity's render thread runs a frame");
        natCam.setCamera(0);
        natCam.play();
        // One render pass runs after play(), so anything play() handed to RenderDispatch is
        // executed before the device is queried.
        renderFrame();
        NatCamDevice device = NatCamDevice.getCamera(0);
        System.out.println("preview " + Arrays.toString(device.getPreviewResolution()) + " at " + device.getFramerate()
                + " fps, photo " + Arrays.toString(device.getPhotoResolution()) + ", playing " + natCam.isPlaying());
        System.out.println("== two preview frames from the camera");
        frame(device);
        frame(device);
        System.out.println("== the host reports orientation 1, one more frame");
        // Calls NatCam's onOrient(int) with 1, as the host would on a rotation.
        host(natCam, "onOrient", int.class, 1);
        frame(device);
        System.out.println("== capturePhoto()");
        natCam.capturePhoto();
        System.out.println("== setFocusMode(1), setFocus(0.25, 0.75), setExposure(20), setZoom(1.6)");
        device.setFocusMode(1);
        device.setFocus(0.25f, 0.75f);
        device.setExposure(20);
        device.setZoom(1.6f);
        System.out.println("focus mode " + device.getParams().getFocusMode() + ", areas " + device.getParams().getFocusAreas().get(0).rect
                + ", exposure " + device.getExposure() + ", zoom " + device.getZoom());
        System.out.println("== pause(), the host suspends and resumes the app: playing " + pauseAndResume(natCam));
        System.out.println("== release()");
        natCam.release();
        // Gives NatCam's other threads time to print their release output before the test ends.
        Thread.sleep(100);
    }

    /**
     * Pauses first, then sends the host's suspend (true) and resume (false); the return value
     * shows whether playback came back after the resume.
     */
    private static boolean pauseAndResume(NatCam natCam) throws Exception {
        natCam.pause();
        host(natCam, "onPause", boolean.class, true);
        host(natCam, "onPause", boolean.class, false);
        return natCam.isPlaying();
    }

    private static void frame(NatCamDevice device) throws InterruptedException {
        Host.previewFrame(device.getCamera());
        // The frame is rendered on NatCam's GL thread.
        Thread.sleep(100);
    }

    /** Unity's render thread: its own EGL context current, it runs what was dispatched. */
    private static void renderFrame() throws InterruptedException {
        Thread thread = new Thread(() -> {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            EGL14.eglInitialize(display, new int[2], 0, new int[2], 1);
            EGLConfig[] configs = new EGLConfig[1];
            // An attribute list holding only EGL_NONE accepts any config, and just the first one
            // is kept.
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
            EGLContext unity = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_NONE}, 0);
            // The context is made current with no surface, which is enough for RenderDispatch's
            // work.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, unity);
            RenderDispatch.Run();
        }, "UnityRenderThread");
        thread.start();
        // Joining makes the render pass finish before the test moves on.
        thread.join();
    }

    private static void host(NatCam natCam, String name, Class<?> type, Object value) throws Exception {
        // The lookup needs the exact parameter type, so int.class or boolean.class must be passed,
        // not the wrapper class. invoke unboxes value to match, and setAccessible lets the call
        // reach a method that is not public.
        Method method = NatCam.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        method.invoke(natCam, value);
    }
}
