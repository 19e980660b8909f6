/*
 * Wraps one Android camera per index and keeps its chosen settings between sessions. The static
 * block opens every camera once when the class loads, caches its facing, preview size, photo size
 * and frame rate range, then closes it again. open() binds a camera to a shared placeholder
 * texture, and play() pushes the cached sizes and focus mode before starting the preview. Each
 * setter reads fresh Parameters through getParams(), edits them and writes them back through
 * setParams(), which always reapplies the frame rate range. close() releases only the hardware
 * handle, so fields set earlier apply again on the next open() and play().
 */
package com.pelmeria.natcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NatCamDevice implements Camera.AutoFocusCallback {
	
	/*
	Members
	*/
	private static final NatCamDevice[] devices;
	/**
	 * One SurfaceTexture with texture name 0 is shared by every device and serves only as the
	 * preview target that open() sets before the preview starts.
	 */
	private static final SurfaceTexture zeroTexture;
	private Camera camera;
	private final int index;
	private volatile boolean isPlaying;
	/**
	 * Stays null until getFacing() fills it; the static block calls getFacing() for every index,
	 * so isFrontFacing() can be read while the camera is closed.
	 */
	private boolean[] frontFacing; // Cannot change during session so just store it
	private Camera.Parameters properties;
	private Camera.Size resolution;
	private Camera.Size photoResolution;
	private int[] framerate;
	/**
	 * Bit 0 of this value gates tap to focus in setFocus(); the default 2 leaves it clear, so
	 * tapping does nothing until setFocusMode() stores an odd mode.
	 */
	private int focusMode = 2;
	private int flashMode = 0;

	/*
	Properties
	*/
	public boolean isFrontFacing () { return frontFacing[0]; }
	/**
	 * getSupportedFlashModes() returns null on a camera without flash, so that is checked before
	 * contains().
	 */
	public boolean isFlashSupported () { return properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON); }
	public boolean isTorchSupported () { return properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH); }
	public boolean isZoomSupported () { return properties.isZoomSupported(); }
	public float horizontalFOV () { return properties.getHorizontalViewAngle(); }
	public float verticalFOV () { return properties.getVerticalViewAngle(); }
	public float minExposureBias () { return properties.getMinExposureCompensation(); }
	public float maxExposureBias () { return properties.getMaxExposureCompensation(); }
	/**
	 * Zoom ratios are in hundredths, in ascending order, so the last entry is the largest: 400
	 * gives 4.0.
	 */
	public float maxZoomRatio () {  List<Integer> ratios = properties.getZoomRatios(); return properties.isZoomSupported() ? ratios.get(ratios.size() - 1) / 100f : 1f; }

	public int getIndex () { return index; }
	public int getPreviewWidth () { return resolution.width; }
	public int getPreviewHeight () { return resolution.height; }
	public int getPhotoWidth () { return photoResolution.width; }
	public int getPhotoHeight () { return photoResolution.height; }
	public int[] getPreviewResolution () { return new int[] {resolution.width, resolution.height}; }
	public int[] getPhotoResolution () { return new int[] {photoResolution.width, photoResolution.height}; }
	/**
	 * The range is in frames per second times 1000, so an upper bound of 30000 gives 30.0.
	 */
	public float getFramerate () { return (float) framerate[1] / 1000; }
	public float getExposure () { return camera != null ? getParams().getExposureCompensation() : 0; }
	public int getExposureMode () { return camera != null && getParams().getAutoExposureLock() ? 1 : 0; }
	public int getFocusMode () { return focusMode; }
	public int getFlash () { return flashMode; }
	public boolean getTorchEnabled () { return camera != null && properties.getSupportedFlashModes() != null && getParams().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH); }
	/**
	 * getZoom() returns an index into the ratio list: index 0 maps to 100, which gives 1.0.
	 */
	public float getZoom () { Camera.Parameters properties; return (properties = getParams()) != null && properties.isZoomSupported() ? getProperties().getZoomRatios().get(getParams().getZoom()) / 100f : 1f; }
	/**
	 * Caches the first Parameters read while a camera is open and never refreshes them, so they
	 * suit capability queries but not current values.
	 */
	public Camera.Parameters getProperties () { properties = properties != null ? properties : getParams(); return properties; }

	public Camera getCamera () { return camera; }
	public boolean isPlaying () { return isPlaying; }
	
	/*
	Static constructor
	*/
	static {
		devices = new NatCamDevice[Camera.getNumberOfCameras()];
		zeroTexture = new SurfaceTexture(0);
		for (int i = 0; i < devices.length; i++) {
			// If opening fails, camera stays null and getProperties() returns null, so the device
			// keeps no sizes and the close() below does nothing.
			devices[i] = new NatCamDevice(i).open();
			devices[i].getFacing(); // Cache it here so it works later
			if (devices[i].getProperties() == null) devices[i].close();
			else {
				// The default preview size is kept until setResolution() replaces it.
				devices[i].resolution = devices[i].properties.getPreviewSize();
				devices[i].photoResolution = Utilities.HighestPhotoResolution(devices[i].properties);
				// 30 is the target rate passed to ClosestFramerate(), which picks the range that
				// setParams() writes.
				devices[i].framerate = Utilities.ClosestFramerate(devices[i].properties, 30f);
				devices[i].close();
			}
		}
		Log.d("Unity", "NatCam: Inspected device: Found " + devices.length + " cameras");
	}

	/*
	Class methods
	*/
	private NatCamDevice (final int index) {
		this.index = index;
	}
	
	public static NatCamDevice getCamera (final int index) {
		return devices[index];
	}
	
	public static int getCount () {
		return devices.length;
	}
	
	/*
	Camera methods
	*/
	public NatCamDevice open () {
		// Reopening releases the previous handle first, so a device never holds two Camera
		// objects.
		if (camera != null) close();
		try {
			camera = Camera.open(index);
			// The preview needs a target before startPreview(), and the placeholder texture
			// provides one.
			camera.setPreviewTexture(zeroTexture);
			// A camera that could not be opened when the class loaded is inspected on its first
			// open, as the static block does.
			if (resolution == null && getProperties() != null) {
				resolution = properties.getPreviewSize();
				photoResolution = Utilities.HighestPhotoResolution(properties);
				framerate = Utilities.ClosestFramerate(properties, 30f);
			}
		}
		catch (IOException ex) { Log.e("Unity", "NatCam Error: Failed to set camera " + index + " preview texture with error: " + ex.getLocalizedMessage()); }
		catch (RuntimeException ex) { Log.e("Unity", "NatCam Error: Failed to open camera " + index + " with error: " + ex.getLocalizedMessage()); }
		catch (Exception ex) { Log.e("Unity", "NatCam Error: Failed to open camera " + index + " with unknown error: " + ex.getLocalizedMessage()); }
		// Errors are only logged, so the returned device may still have a null camera; getParams()
		// then returns null and every setter returns early.
		return this;
	}
	
	public void close () {
		// Calling close() on a closed device does nothing, so it can be called twice.
		if (camera == null) return;
		try {
			camera.setPreviewTexture(null);
		}
		catch (IOException ex) { Log.e("Unity", "NatCam Error: Failed to unset camera " + index + " preview texture with error: " + ex.getLocalizedMessage()); }
		// The preview callback is cleared before release() so no more frames are delivered to the
		// caller's buffer.
		camera.setPreviewCallbackWithBuffer(null);
		camera.release();
		camera = null;
		isPlaying = false;
	}
	
	public void play () {
		Camera.Parameters properties;
		// Does nothing while the camera is closed.
		if ((properties = getParams()) == null) return;
		// A freshly opened camera has default Parameters, so the cached sizes are pushed again at
		// each play().
		properties.setPreviewSize(resolution.width, resolution.height);
		properties.setPictureSize(photoResolution.width, photoResolution.height);
		// The stored focus mode is applied only if the hardware lists it; otherwise the device
		// keeps its current mode.
		if (properties.getSupportedFocusModes().contains(Utilities.FocusMode(focusMode))) properties.setFocusMode(Utilities.FocusMode(focusMode));
		setParams(properties);
		camera.startPreview();
		isPlaying = true;
		Log.d("Unity", "NatCam: Camera " + index + " started session");
	}
	public void pause () {
		// Pausing a closed or already stopped camera does nothing.
		if (camera == null || !isPlaying) return;
		camera.stopPreview();
		isPlaying = false;
		Log.d("Unity", "NatCam: Camera " + index + " stopped session");
	}

	public void capturePhoto (final Camera.PictureCallback callback) {
		try {
			Camera.Parameters properties = getParams();
			// takePicture() stops the preview; in this document NatCam.onPictureTaken() restarts
			// it by calling play().
			properties.setPictureSize(photoResolution.width, photoResolution.height);
			if (properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(Utilities.FlashMode(flashMode)))
				properties.setFlashMode(Utilities.FlashMode(flashMode));
			setParams(properties);
			camera.takePicture(null, null, callback);
		}
		catch (Exception e) { Log.e("Unity", "NatCam Error: Failed to capture photo with exception: " + e); }
	}
	
	/*
	Resolution / framerate methods
	*/
	public void setResolution (final int width, final int height) {
		// Only the cached size changes; the running preview picks it up at the next play().
		resolution = Utilities.ClosestResolution(getProperties(), width, height);
		Log.d("Unity", "NatCam: Changed camera " + index + " resolution to " + resolution.width + "x" + resolution.height);
	}
	
	public void setFramerate (final float framerate) {
		// The new range takes effect at the next setParams() call, because each Parameters write
		// reapplies it.
		this.framerate = Utilities.ClosestFramerate(getProperties(), framerate);
		Log.d("Unity", "NatCam: Changed camera " + index + " framerate to " + this.framerate[1]);
	}

	public void setPhotoResolution (final int width, final int height) {
		photoResolution = Utilities.ClosestPhotoResolution(getProperties(), width, height);
		Log.d("Unity", "NatCam: Changed camera " + index + " photo resolution to " + photoResolution.width + "x" + photoResolution.height);
	}
	
	/*
	Property methods
	*/
	public void setFocus (float normalizedX, float normalizedY) {
		Camera.Parameters properties;
		if ((properties = getParams()) == null) return;
		// Tap to focus runs only when bit 0 of focusMode is set.
		if ((focusMode & 1) != 1) return;
		if (properties.getMaxNumFocusAreas() > 0) {
			camera.cancelAutoFocus();
			if (properties.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO)
				if (properties.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
					properties.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			List<Camera.Area> areas = new ArrayList<> ();
			// The y coordinate is flipped before mapping; 800 is the area weight, within the API
			// range of 1 to 1000.
			areas.add(new Camera.Area(Utilities.FocusArea(normalizedX, 1 - normalizedY), 800));
			properties.setFocusAreas(areas);
			setParams(properties);
			// A paused camera keeps the areas for its next play, and stays paused.
			if (isPlaying) {
				// The preview is restarted before autoFocus(), and onAutoFocus() later restores
				// the stored focus mode.
				camera.startPreview();
				camera.autoFocus(this);
			}
			Log.d("Unity", "NatCam: Attempting to focus camera " + index + " at (" + (float)Math.round(normalizedX * 100) / 100 + ", " + (float)Math.round(normalizedY * 100) / 100 + ")");
		}
		else {
			camera.autoFocus(this);
			Log.e("Unity", "NatCam Error: Camera " + index + " does not support focus");
		}
	}
	
	public void setExposure (int EV) {
		Camera.Parameters properties;
		if ((properties = getParams()) == null) return;
		final int minEV = properties.getMinExposureCompensation();
		final int maxEV = properties.getMaxExposureCompensation();
		// The value is clamped to the supported range: with limits of -12 and 12, a request of 20
		// gives 12 and -20 gives -12.
		final int clampedEV = EV < maxEV ? (EV > minEV ? EV : minEV) : maxEV;
		Log.d("Unity", "NatCam: Exposing camera " + index + " to " + clampedEV + "EV clamped from " + EV + "EV requested");
		properties.setExposureCompensation(clampedEV);
		setParams(properties);
	}
	
	public void setFocusMode (int focusMode) {
		Camera.Parameters properties;
		if ((properties = getParams()) == null) return;
		// Any focus run in progress is cancelled before the mode changes, so its callback cannot
		// reapply the old mode.
		camera.cancelAutoFocus();
		if (properties.getSupportedFocusModes().contains(Utilities.FocusMode(focusMode))) {
			this.focusMode = focusMode;
			properties.setFocusMode(Utilities.FocusMode(this.focusMode));
		}
		else Log.e("Unity", "NatCam Error: Failed to set camera " + index + " focus mode to " + focusMode);
		// Clearing the areas means a point set earlier by a tap does not carry over into the new
		// mode.
		if (properties.getMaxNumFocusAreas() > 0) properties.setFocusAreas(null);
		setParams(properties);
	}
	
	public void setExposureMode (int exposureMode) {
		Camera.Parameters properties;
		if ((properties = getParams()) == null) return;
		// Mode 1 locks auto exposure; any other value unlocks it.
		if (properties.isAutoExposureLockSupported()) properties.setAutoExposureLock(exposureMode == 1);
		else Log.e("Unity", "NatCam Error: Camera " + index + " does not support exposure lock");
		setParams(properties);
	}
	
	public void setFlash (int flash) {
		Camera.Parameters properties;
		if ((properties = getParams()) == null) return;
		if (properties.getSupportedFlashModes() == null) return;
		// An unsupported value keeps the previous flashMode, and that previous mode is written
		// again only if the hardware lists it.
		if (properties.getSupportedFlashModes().contains(Utilities.FlashMode(flash))) flashMode = flash;
		else Log.e("Unity", "NatCam Error: Camera " + index + " does not support flash mode " + flash);
		if (properties.getSupportedFlashModes().contains(Utilities.FlashMode(flashMode)))
		properties.setFlashMode(Utilities.FlashMode(flashMode));
		setParams(properties);
	}
	
	public void setTorchEnabled (final boolean enabled) {
		Camera.Parameters properties;
		if ((properties = getParams()) == null) return;
		String flashMode = enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		List<String> flashModes = properties.getSupportedFlashModes();
		if (flashModes == null) {
			Log.e("Unity", "NatCam Error: Camera does not support torch");
			return;
		}
		if (flashModes.contains(flashMode)) properties.setFlashMode(flashMode);
		else Log.e("Unity", "NatCam Error: Camera does not support torch");
		setParams(properties);
		// The preview is restarted after the flash change while the camera is playing.
		if (isPlaying) camera.startPreview();
	}
	
	public void setZoom (float ratio) {
		Camera.Parameters properties;
		if ((properties = getParams()) == null || !properties.isZoomSupported()) return;
		List<Integer> ratios = properties.getZoomRatios();
		if (ratios == null || ratios.isEmpty()) return;
		ratio = ratio * 100;
		int closestIndex = 0;
		// Finds the nearest ratio: 2.3 becomes 230, and with ratios 100, 150, 200 and 250 the
		// distances are 130, 80, 30 and 20, so index 3 is chosen; because the test is strict, a
		// tie keeps the earlier index.
		for (int i = 0; i < ratios.size(); i++)
			closestIndex = Math.abs(ratio - ratios.get(i)) < Math.abs(ratio - ratios.get(closestIndex)) ? i : closestIndex;
		if (properties.getZoom() != closestIndex) properties.setZoom(closestIndex);
		setParams(properties);
	}
	
	/*
	Internal camera methods
	*/
	@Override public void onAutoFocus (boolean success, Camera camera) {
		Log.d("Unity", "NatCam: Camera " + index + " " + (success ? "focus was successful" : "focus was unsuccessful"));
		// After a focus attempt, the chosen focus mode is restored, the point area is dropped, and
		// the preview is restarted unless the camera has been paused.
		camera.cancelAutoFocus();
		// Parameters are read from the Camera passed in rather than through getParams().
		Camera.Parameters properties = camera.getParameters();
		if (properties.getSupportedFocusModes().contains(Utilities.FocusMode(focusMode)))
			properties.setFocusMode(Utilities.FocusMode(focusMode));
		if (properties.getMaxNumFocusAreas() > 0) properties.setFocusAreas(null);
		setParams(properties);
		if (isPlaying) camera.startPreview();
	}
	
	private void getFacing () {
		if (frontFacing != null) return;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// getCameraInfo() works without opening the camera, so facing can be read for any index.
		Camera.getCameraInfo(index, info);
		frontFacing = new boolean[] { info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT };
	}
	
	
	public Camera.Parameters getParams () {
		return camera != null ? camera.getParameters() : null;
	}
	
	private void setParams (Camera.Parameters params) {
		// Every Parameters write carries the cached frame rate range, so a range stored by
		// setFramerate() reaches the camera on the next setter call.
		params.setPreviewFpsRange(framerate[0], framerate[1]);
		camera.setParameters(params);
	}
}
