package com.pelmeria.natcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private Camera.Parameters parameters;

    @Before
    public void setUp() {
        Camera camera = Camera.open(0);
        parameters = camera.getParameters();
        parameters.set("preview-size-values", "320x240,640x480,1280x720");
        parameters.set("picture-size-values", "1600x1200,4000x3000,3000x4000,640x480");
        parameters.set("preview-fps-range-values", "(15000,15000),(10000,30000),(30000,30000)");
        camera.release();
    }

    private static void assertSize(int width, int height, Camera.Size size) {
        assertEquals(width, size.width);
        assertEquals(height, size.height);
    }

    @Test
    public void sizesAreTheLargestOrTheNearestSupported() {
        assertSize(4000, 3000, Utilities.HighestPhotoResolution(parameters));
        assertSize(1280, 720, Utilities.ClosestResolution(parameters, 1920, 1080));
        assertSize(640, 480, Utilities.ClosestResolution(parameters, 700, 400));
        assertSize(3000, 4000, Utilities.ClosestPhotoResolution(parameters, 2900, 3900));
    }

    @Test
    public void framerateIsTheRangeWhoseBoundsLieNearest() {
        assertArrayEquals(new int[]{30000, 30000}, Utilities.ClosestFramerate(parameters, 30f));
        assertArrayEquals(new int[]{15000, 15000}, Utilities.ClosestFramerate(parameters, 12f));
    }

    @Test
    public void modeNumbersMapToCameraModes() {
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Utilities.FocusMode(2));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Utilities.FocusMode(3));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, Utilities.FocusMode(1));
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, Utilities.FocusMode(0));
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, Utilities.FlashMode(0));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Utilities.FlashMode(1));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Utilities.FlashMode(2));
    }

    @Test
    public void focusAreaIsASquareAroundThePointKeptInside() {
        assertEquals(new Rect(-100, -100, 100, 100), Utilities.FocusArea(0.5f, 0.5f));
        assertEquals(new Rect(-1000, -1000, -800, -800), Utilities.FocusArea(0f, 0f));
        assertEquals(new Rect(800, 800, 1000, 1000), Utilities.FocusArea(1f, 1f));
        assertEquals(new Rect(800, -1000, 1000, -800), Utilities.FocusArea(1f, 0f));
    }
}
