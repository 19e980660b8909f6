package com.pelmeria.natcam;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.List;

/**
 * Chooses camera sizes, frame rates and modes for NatCamDevice.
 */
public final class Utilities {

	/** Half the side of a focus area, in Camera.Area's -1000..1000 space. */
	private static final int FOCUS_AREA_HALF = 100;

	private Utilities () { }

	public static Camera.Size HighestPhotoResolution (Camera.Parameters params) {
		Camera.Size highest = null;
		for (Camera.Size size : params.getSupportedPictureSizes())
			if (highest == null || size.width * size.height > highest.width * highest.height) highest = size;
		return highest;
	}

	public static Camera.Size ClosestResolution (Camera.Parameters params, int width, int height) {
		return Closest(params.getSupportedPreviewSizes(), width, height);
	}

	public static Camera.Size ClosestPhotoResolution (Camera.Parameters params, int width, int height) {
		return Closest(params.getSupportedPictureSizes(), width, height);
	}

	private static Camera.Size Closest (List<Camera.Size> sizes, int width, int height) {
		Camera.Size closest = null;
		int best = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
			if (diff < best) {
				best = diff;
				closest = size;
			}
		}
		return closest;
	}

	/**
	 * The supported fps range, in thousandths, whose bounds lie nearest the request in sum.
	 */
	public static int[] ClosestFramerate (Camera.Parameters params, float framerate) {
		int target = (int) (framerate * 1000);
		int[] closest = null;
		int best = Integer.MAX_VALUE;
		for (int[] range : params.getSupportedPreviewFpsRange()) {
			int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
				+ Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
			if (diff < best) {
				best = diff;
				closest = range;
			}
		}
		return closest;
	}

	/**
	 * focusMode is a bit set: 2 continuous focus, 1 tap to focus (auto); neither is fixed focus.
	 */
	public static String FocusMode (int focusMode) {
		if ((focusMode & 2) != 0) return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		if ((focusMode & 1) != 0) return Camera.Parameters.FOCUS_MODE_AUTO;
		return Camera.Parameters.FOCUS_MODE_FIXED;
	}

	/**
	 * 0 auto, 1 on, anything else off.
	 */
	public static String FlashMode (int flashMode) {
		switch (flashMode) {
			case 0: return Camera.Parameters.FLASH_MODE_AUTO;
			case 1: return Camera.Parameters.FLASH_MODE_ON;
			default: return Camera.Parameters.FLASH_MODE_OFF;
		}
	}

	/**
	 * A square in Camera.Area's -1000..1000 space around the normalized point, kept inside it.
	 */
	public static Rect FocusArea (float x, float y) {
		int cx = Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, Math.round(x * 2000 - 1000)));
		int cy = Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, Math.round(y * 2000 - 1000)));
		return new Rect(cx - FOCUS_AREA_HALF, cy - FOCUS_AREA_HALF, cx + FOCUS_AREA_HALF, cy + FOCUS_AREA_HALF);
	}
}
