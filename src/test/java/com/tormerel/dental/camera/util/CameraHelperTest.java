/*
 * Robolectric tests of CameraHelper's size, frame-rate and focus-area choices, each with fixed
 * lists and numbers. The Camera1 sizes are built on a real shadow camera, and the expected
 * rectangles use the -1000..1000 focus space.
 */
package com.tormerel.dental.camera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    /**
     * The 3:4 ratio passed to every size helper; the accepted sizes are its landscape form, 4:3.
     */
    private static final Point THREE_FOUR = new Point(3, 4);

    /**
     * Camera.Size is an inner class, so a camera is opened only to construct sizes, then released.
     */
    private static List<Camera.Size> camera1Sizes(int... wh) {
        Camera camera = Camera.open();
        List<Camera.Size> sizes = new ArrayList<>();
        for (int i = 0; i < wh.length; i += 2) {
            sizes.add(camera.new Size(wh[i], wh[i + 1]));
        }
        camera.release();
        return sizes;
    }

    @Test
    public void camera1PictureSizeIsTheWidestExact3To4WithinTheLimit() {
        // 4608x3456 is 4:3 and widest, yet is not picked, so it falls outside the limit. 1920x1080
        // is not 4:3, and 1280x960 and 640x480 are narrower than 4000x3000.
        Camera.Size size = CameraHelper.getCamera1PictureSize(
                camera1Sizes(1920, 1080, 1280, 960, 4000, 3000, 4608, 3456, 640, 480), THREE_FOUR);
        assertEquals(4000, size.width);
        assertEquals(3000, size.height);
    }

    @Test
    public void camera1PreviewSizeStaysWithinTheRequestedWidth() {
        // 1440x1080 is not 4:3 and 1920 exceeds 1300, leaving 1280x960 as the widest 4:3 within
        // the width.
        Camera.Size size = CameraHelper.getCamera1PreviewSize(
                camera1Sizes(1920, 1080, 1440, 1080, 1280, 960, 640, 480), 1300, THREE_FOUR);
        assertEquals(1280, size.width);
        assertEquals(960, size.height);
    }

    @Test
    public void camera2PreviewSizeIsTheExactRatioNearestTheWidth() {
        Size[] sizes = {new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 960), new Size(640, 480)};
        // With 1500, the 4:3 sizes 1440, 1280 and 640 are 60, 220 and 860 away, so 1440x1080 wins.
        // With 100, 640x480 is nearest.
        assertEquals(new Size(1440, 1080), CameraHelper.getCamera2PreviewSize(sizes, 1500, THREE_FOUR));
        assertEquals(new Size(640, 480), CameraHelper.getCamera2PreviewSize(sizes, 100, THREE_FOUR));
        assertEquals(new Size(4000, 3000), CameraHelper.getCamera2PictureSize(
                Arrays.asList(new Size(4000, 3000), new Size(1920, 1080), new Size(1280, 960)), THREE_FOUR));
    }

    @Test
    public void aDesiredPreviewRateOfZeroPicksTheRangeNearest20Fps() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Ranges are in thousandths of a frame per second, so these read 5-10, 15-20 and 30-30
        // fps.
        parameters.set("preview-fps-range-values", "(5000,10000),(15000,20000),(30000,30000)");
        camera.setParameters(parameters);
        assertArrayEquals(new int[]{15000, 20000}, CameraHelper.selectPreviewFpsRange(camera, 0f));
        camera.release();
    }

    @Test
    public void getRectMapsTheCentreAndWidensACollapsedEdgeTo300() {
        // The centre of a 1000x1000 view maps to 0,0, and a 100-pixel box becomes 200 units of the
        // 2000-unit span.
        assertEquals(new Rect(-100, -100, 100, 100), CameraHelper.getRect(500, 500, 100, 100, 1000, 1000));
        // Past the right and bottom border both edges clamp to 1000 and are widened inwards.
        assertEquals(new Rect(700, 700, 1000, 1000), CameraHelper.getRect(2000, 2000, 100, 100, 1000, 1000));
        // Past the left and top border they are widened outwards from -1000.
        assertEquals(new Rect(-1000, -1000, -700, -700), CameraHelper.getRect(-500, -500, 100, 100, 1000, 1000));
    }

    @Test
    public void mapToFocusCoordinateForTheBackCamera() {
        // The axes are swapped: 100 px of the 2000-high view become 100 units of x, and 100 px of
        // the 1000-wide view become 200 units of y.
        assertEquals(new Rect(-50, -100, 50, 100),
                CameraHelper.mapToFocusCoordinate(500, 1000, 100, 100, 1000, 2000, false));
        // A tap in the top-left corner is clamped into the view first: the box spans view (0,0)-(100,100).
        assertEquals(new Rect(-1000, 800, -900, 1000),
                CameraHelper.mapToFocusCoordinate(0, 0, 100, 100, 1000, 2000, false));
    }
}
