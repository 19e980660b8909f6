/*
 * Checks ImageUtil and Nv21ToBitmap on small inputs built inside each test. It covers EXIF angles
 * and focal lengths on saved JPEGs, distinct save paths, rotating, cropping and zooming bitmaps,
 * and repacking YUV planes into NV21. It also turns NV21 frames into bitmaps and JPEGs; Host and
 * DeviceCamera only supply frames and JPEGs and read EXIF back.
 */
package com.tormerel.dental.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.tormerel.dental.testing.DeviceCamera;
import com.tormerel.dental.testing.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savedPicturesCarryAnglesAndFocalLengthsInTheirExifAndAreNotOverwritten() throws Exception {
        File folder = temp.newFolder("pictures");
        String first = ImageUtil.getSaveImagePathName(folder.getPath(), 1);
        ImageUtil.saveImage(first, DeviceCamera.jpeg(64, 48), new float[]{1.5f, -2f, 3.25f});
        // The angles land in the image description as Java prints floats, so -2f reads -2.0.
        assertEquals("angle=1.5,-2.0,3.25", Host.description(new File(first)));

        // A later run with the same number does not overwrite the first picture.
        String second = ImageUtil.getSaveImagePathName(folder.getPath(), 1);
        assertNotEquals(first, second);
        // The two extra floats are the focal length and its 35 mm equivalent; the latter is an
        // integer EXIF tag, so 23.6 reads back as 24.
        ImageUtil.saveImage(second, DeviceCamera.jpeg(64, 48), new float[]{0f, 0f, 0f}, 4.25f, 23.6f);
        ExifInterface exif = new ExifInterface(second);
        assertEquals(4.25, exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0), 1e-6);
        assertEquals(24, exif.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0));
        assertEquals(64, BitmapFactory.decodeFile(second).getWidth());
    }

    @Test
    public void rotateScalesAndCropStaysInside() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A quarter turn makes the 40 by 20 bitmap 20 by 40, and the 0.5 scale halves that to 10
        // by 20.
        Bitmap rotated = ImageUtil.rotateBitmap(bitmap, 90, 0.5f);
        assertEquals(10, rotated.getWidth());
        assertEquals(20, rotated.getHeight());
        // The asked area, starting at 30, -5, runs past the right edge and the top of the 40 by 20
        // bitmap; the result must stay inside it, here 10 by 10.
        Bitmap cropped = ImageUtil.cropBitmap(bitmap, 30, -5, 20, 10);
        assertEquals(10, cropped.getWidth());
        assertEquals(10, cropped.getHeight());
        assertEquals(100, ImageUtil.zoomImg(bitmap, 100, 30).getWidth());
    }

    @Test
    public void yuvPlanesBecomeNv21() {
        byte[] y = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] nv21 = new byte[12];
        // Planar: one U and one V byte a sample.
        ImageUtil.yuv420ToYuv420sp(y, new byte[]{10, 11}, new byte[]{20, 21}, nv21, 4, 2);
        // A 4 by 2 frame has 8 luma bytes and one V, U pair per 2 by 2 block, 12 bytes in all;
        // NV21 puts V before U, giving 20, 10, 21, 11.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, nv21);
        // Semi-planar: a sample every second byte.
        ImageUtil.yuv422ToYuv420sp(y, new byte[]{10, 20, 11}, new byte[]{20, 10, 21}, nv21, 4, 2);
        // Bytes 0 and 2 of each array are the samples, so this call must give the same NV21 as the
        // planar one.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, nv21);
    }

    @Test
    public void nv21FramesBecomeBitmapsAndJpegs() {
        byte[] frame = Host.nv21(16, 8);
        Bitmap bitmap = new Nv21ToBitmap(null).nv21ToBitmap(frame, 16, 8);
        int pixel = bitmap.getPixel(3, 3);
        // Y 140 with neutral chroma is a grey of about 1.164 * (140 - 16).
        assertEquals(144, Color.red(pixel), 1);
        assertEquals(Color.red(pixel), Color.green(pixel), 1);
        assertEquals(Color.red(pixel), Color.blue(pixel), 1);
        // A red frame: V well above neutral.
        java.util.Arrays.fill(frame, 16 * 8, frame.length, (byte) 0);
        for (int i = 16 * 8; i < frame.length; i += 2) {
            frame[i] = (byte) 240;
        }
        int red = new Nv21ToBitmap(null).nv21ToBitmap(frame, 16, 8).getPixel(0, 0);
        assertTrue(Color.red(red) > 200 && Color.blue(red) < 40);

        byte[] jpeg = ImageUtil.bytesToImageData(Host.nv21(16, 8), 16, 8);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(16, decoded.getWidth());
        assertEquals(8, decoded.getHeight());
    }
}
