/*
 * Reads the EXIF orientation tag of an image file and turns it into a clockwise rotation in
 * degrees, which callers can apply to show the image upright.
 */
package com.tormerel.dental.camera.util;

import android.media.ExifInterface;
import android.util.Log;

import com.tormerel.dental.util.StringUtil;

import java.io.IOException;

public class ExifHelper {

    private static final String TAG = ExifHelper.class.getSimpleName();

    /**
     * 获取Exif方向旋转角度
     */
    public int getExifOrientation(String filepath) {
        // Starts at 0, so an empty path, an unreadable file, a missing tag or an unlisted value
        // (such as a mirrored orientation) all return 0.
        int degree = 0;
        ExifInterface exif = null;
        if (StringUtil.isNotEmpty(filepath)) {
            try {
                exif = new ExifInterface(filepath);
            } catch (IOException ex) {
                Log.d(TAG, "can not read exif.", ex);
            }
        }
        if (exif != null) {
            // -1 marks an absent tag, and the check below skips the switch in that case.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        degree = 90;
                        break;
                    }

                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        degree = 180;
                        break;
                    }

                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        degree = 270;
                        break;
                    }
                }
            }
        }
        return degree;
    }

}
