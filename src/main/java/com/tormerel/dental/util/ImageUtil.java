package com.tormerel.dental.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Bitmap, YUV and JPEG helpers, and the picture files with the angles and focus data in their EXIF.
 * <p>
 * TAG_IMAGE_DESCRIPTION holds "angle=x,y,z" and, for the pictures of a focus burst,
 * ";focus=x,y,width,height;image=width,height;tooth=id", where x,y is the centre of the
 * focus area.
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    private ImageUtil() {
    }

    /**
     * Rotates by degrees and scales by scale in one pass; 0 degrees at scale 1 returns the bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, float scale) {
        if (bitmap == null || (degrees % 360 == 0 && scale == 1f)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The part of the bitmap at x, y of width by height, kept inside the bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        x = MathUtil.clamp(x, 0, bitmap.getWidth() - 1);
        y = MathUtil.clamp(y, 0, bitmap.getHeight() - 1);
        width = MathUtil.clamp(width, 1, bitmap.getWidth() - x);
        height = MathUtil.clamp(height, 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    public static byte[] bitmapTojpegbytearray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap zoomImg(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * JPEG bytes of an NV21 frame.
     */
    public static byte[] bytesToImageData(byte[] nv21, int width, int height) {
        return bitmapTojpegbytearray(Nv21ToBitmap.convert(nv21, width, height));
    }

    /**
     * The bytes of a JPEG image (its single plane).
     */
    public static byte[] imageToByteArray(Image image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * NV21 from planar YUV 4:2:0 planes (U and V a quarter of Y each, one byte a sample).
     */
    public static void yuv420ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        int ySize = copyY(y, nv21, stride, height);
        for (int i = 0; i < u.length && ySize + 2 * i + 1 < nv21.length; i++) {
            nv21[ySize + 2 * i] = v[i];
            nv21[ySize + 2 * i + 1] = u[i];
        }
    }

    /**
     * NV21 from semi-planar planes whose U and V rows hold a sample every second byte (each plane
     * half of Y).
     */
    public static void yuv422ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        int ySize = copyY(y, nv21, stride, height);
        for (int i = 0; 2 * i < u.length && 2 * i < v.length && ySize + 2 * i + 1 < nv21.length; i++) {
            nv21[ySize + 2 * i] = v[2 * i];
            nv21[ySize + 2 * i + 1] = u[2 * i];
        }
    }

    private static int copyY(byte[] y, byte[] nv21, int stride, int height) {
        int ySize = Math.min(stride * height, nv21.length);
        System.arraycopy(y, 0, nv21, 0, Math.min(ySize, y.length));
        return ySize;
    }

    public static String getSaveImagePathName(String folder) {
        return getSaveImagePathName(folder, 0);
    }

    /**
     * A .jpg path in folder numbered by index, stamped with the time so that pictures of earlier
     * runs stay; an existing name gets a further suffix.
     */
    public static String getSaveImagePathName(String folder, int index) {
        String base = "IMG_" + System.currentTimeMillis() + "_" + index;
        File file = new File(folder, base + ".jpg");
        for (int n = 1; file.exists(); n++) {
            file = new File(folder, base + "_" + n + ".jpg");
        }
        return file.getPath();
    }

    public static void saveImage(String path, byte[] jpeg, float[] angles) {
        if (write(path, jpeg)) {
            writeExif(path, angleText(angles), null, 0f);
        }
    }

    public static void saveImage(String path, byte[] jpeg, float[] angles, Float focalLength, float focalLengthIn35mm) {
        if (write(path, jpeg)) {
            writeExif(path, angleText(angles), focalLength, focalLengthIn35mm);
        }
    }

    /**
     * Saves a picture of a focus burst in folder with its focus area (centre and size), tooth id and angles.
     */
    public static void saveOriginalPixelImage(String folder, byte[] jpeg, int focusImageWidth, int focusImageHeight,
                                              Point focusPoint, int areaWidth, int areaHeight, String toothId, float[] angles) {
        String path = getSaveImagePathName(folder, 0);
        if (write(path, jpeg)) {
            int x = focusPoint == null ? 0 : focusPoint.x;
            int y = focusPoint == null ? 0 : focusPoint.y;
            String description = angleText(angles)
                    + ";focus=" + x + "," + y + "," + areaWidth + "," + areaHeight
                    + ";image=" + focusImageWidth + "," + focusImageHeight
                    + ";tooth=" + toothId;
            writeExif(path, description, null, 0f);
        }
    }

    private static String angleText(float[] angles) {
        return StringUtil.join("angle=", angles, ",");
    }

    private static boolean write(String path, byte[] jpeg) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogHelper.e(TAG, "can not create " + parent);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
            return true;
        } catch (IOException e) {
            LogHelper.e(TAG, "save image failed " + path, e);
            return false;
        }
    }

    private static void writeExif(String path, String description, Float focalLength, float focalLengthIn35mm) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description);
            if (focalLength != null) {
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,
                        String.format(Locale.US, "%d/1000", Math.round(focalLength * 1000)));
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
                        String.valueOf(Math.round(focalLengthIn35mm)));
            }
            exif.saveAttributes();
        } catch (IOException e) {
            LogHelper.e(TAG, "write exif failed " + path, e);
        }
    }
}
