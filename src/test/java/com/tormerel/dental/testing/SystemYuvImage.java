/*
 * Stands in for YuvImage.compressToJpeg under Robolectric and handles only NV21 data. The frame is
 * decoded to a bitmap by Nv21ToBitmap, cut to the given rectangle and written to the stream as
 * JPEG at the given quality.
 */
package com.tormerel.dental.testing;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.tormerel.dental.util.Nv21ToBitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The system's YuvImage.compressToJpeg, which Robolectric 4.18.1 does not shadow: the NV21 frame is
 * converted, cropped to the rectangle and written as JPEG.
 */
@Implements(YuvImage.class)
public class SystemYuvImage {

    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Any other YUV format reports failure and writes nothing to the stream.
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        Bitmap frame = new Nv21ToBitmap(null).nv21ToBitmap(image.getYuvData(), image.getWidth(), image.getHeight());
        // The rectangle must lie inside the frame, or Bitmap.createBitmap throws.
        Bitmap cropped = Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height());
        return cropped.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
