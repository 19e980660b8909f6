/*
 * Converts NV21 frames to ARGB_8888 bitmaps in fixed-point arithmetic, one pixel at a time. The
 * instance method only calls the static convert, which ImageUtil also uses.
 */
package com.tormerel.dental.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Converts NV21 camera frames (Y plane, then interleaved V and U at half resolution) to ARGB
 * bitmaps.
 */
public class Nv21ToBitmap {

    public Nv21ToBitmap(Context context) {
    }

    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        return convert(nv21, width, height);
    }

    static Bitmap convert(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two image rows, and i & ~1 gives each two columns one V,U
            // pair. For example, column 5 of row 3 in a 640-wide frame reads V at frameSize+644
            // and U at frameSize+645.
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = (nv21[j * width + i] & 0xff) - 16;
                int uv = uvRow + (i & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int y1192 = 1192 * Math.max(y, 0);
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Channels are 18-bit values clamped to 0..262143, and the shifts keep bits 10..17
                // of each. For example, y-16 = 219 with no colour gives 1192*219 = 261048, which
                // is 254 in every channel.
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return MathUtil.clamp(value, 0, 262143);
    }
}
