package com.pelmeria.natcam;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcam.rendering.GLRenderContext;
import com.pelmeria.natcam.rendering.RenderContextDelegate;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcam.rendering.RenderTrigger;

public final class NatCam implements RenderContextDelegate, Camera.PictureCallback, Camera.PreviewCallback {

	static {
		System.loadLibrary("NatCam");
	}
	
	/*
	Members
	*/
	private final Object stateFence = new Object();
	private volatile boolean firstFrame;
	private volatile boolean playOnResume;
	private volatile int rotation;
	private volatile byte[] yuvBuffer;
	private NatCamDevice activeCamera;
	private GLRenderContext previewRenderer;
	private volatile RenderTrigger renderTrigger;

	/*
	Properties
	*/
	public boolean isPlaying () { return activeCamera != null ? activeCamera.isPlaying() : false; }
	
	/*
	Public camera methods
	*/
	public void setCamera (final int camera) {
		if (activeCamera != null && activeCamera.getIndex() == camera) return;
		if (activeCamera != null) activeCamera.close();
		activeCamera = NatCamDevice.getCamera(camera).open();
	}
	
	public void play () {
		// The render context is built on the render thread and is recreated after onPause has
		// dropped it. Its trigger exists from here on, so frames that arrive before the render
		// thread has run wait for it.
		if (previewRenderer == null) {
			renderTrigger = new RenderTrigger();
			RenderDispatch.Dispatch(new RenderDispatch.RenderDelegate() {
				public void invoke () {
					previewRenderer = new GLRenderContext(RenderDispatch.getContext(), 128, 128, renderTrigger);
					previewRenderer.start(NatCam.this);
				}
			});
		}
		activeCamera.open();
		// Sized for one preview frame at 12 bits per pixel, plus 4096 bytes of slack. For example,
		// 1280x720 gives 1382400 + 4096 = 1386496 bytes. It is reallocated on each play because
		// the preview size may have changed.
		yuvBuffer = new byte[activeCamera.getPreviewWidth() * activeCamera.getPreviewHeight() * 12 / 8 + 4096];
		activeCamera.getCamera().addCallbackBuffer(yuvBuffer);
		activeCamera.getCamera().setPreviewCallbackWithBuffer(this);
		// Makes the next OnFrame report itself as first, so the native side picks up the current
		// size and rotation.
		firstFrame = true;
		activeCamera.play();
	}
	
	public void pause () {
		activeCamera.pause();
		yuvBuffer = null;
	}
	
	public void release () {
		if (previewRenderer != null) previewRenderer.stop();
		if (activeCamera != null) activeCamera.close();
		previewRenderer = null;
		// Cleared under the fence so onRender never uses a camera or buffer that release is
		// tearing down.
		synchronized (stateFence) {
			yuvBuffer = null;
			activeCamera = null;
		}
	}
	
	public void capturePhoto () {
		activeCamera.capturePhoto(this);
	}
	
	/*
	Render callbacks
	*/
	@Override public void onStart () { }
		
	@Override public void onRender () {
		synchronized (stateFence) {
			if (activeCamera == null) return;
			if (firstFrame) Log.d("Unity", "NatCam: Detected first frame flag with preview size: " + activeCamera.getPreviewWidth() + "x" + activeCamera.getPreviewHeight() + " rotation: " + rotation);
			OnFrame(yuvBuffer, activeCamera.getPreviewWidth(), activeCamera.getPreviewHeight(), rotation, !activeCamera.isFrontFacing(), firstFrame);
			// Only the first OnFrame after play or an orientation change carries the flag.
			firstFrame = false;
		}
	}
	
	@Override public void onStop () {
		// Stopping the render context also releases the native side.
		Release();
	}
	
	/*
	Preview callback
	*/
	@Override public void onPreviewFrame (final byte[] data, final Camera camera) {
		// With callback buffers, a frame is delivered only while a buffer is queued. The same
		// buffer is returned here or previews stop after one frame.
		camera.addCallbackBuffer(yuvBuffer);
		renderTrigger.trigger();
	}

	/*
	Photo callback
	*/
	@Override public void onPictureTaken (final byte[] data, final Camera camera) {
		if (data != null) {
			Log.d("Unity", "NatCam: Captured photo");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			boolean frontFacing = activeCamera.isFrontFacing();
			int rotation = 0;
			if (frontFacing) {
				// Front-facing photos are rotated by a half turn, except on the Nexus 6P
				rotation = (this.rotation + (Build.MODEL.toLowerCase().contains("nexus 6p") ? 0 : 2)) % 4;
			} else {
				// Rotations are quarter turns, 0 to 3. Adding 4 keeps the result non-negative,
				// since Java's % keeps the sign. For example, rotation 3 gives (2 - 3 + 4) % 4 =
				// 3, and rotation 0 gives 2.
				rotation = (2 - this.rotation + 4) % 4;
			}
			OnPhoto(bitmap, rotation, !frontFacing);
		}
		else Log.e("Unity", "NatCam Error: Failed to capture photo");
		// Taking a picture stops the preview, so it is restarted whether or not capture succeeded.
		activeCamera.play();
	}

	/*
	Event callbacks
	*/
	private void onOrient (final int rotation) {
		NatCamDevice camera = activeCamera; // Save locally to avoid race
		boolean hasCamera = camera != null;
		boolean frontFacing = (!hasCamera) ? false : camera.isFrontFacing();
		String model = Build.MODEL.toLowerCase();
		// On a Nexus 5X the back camera gets an extra half turn. For example, 1 becomes 3.
		int _rotation = model.contains("nexus") && model.contains("5x") && !frontFacing ? (rotation + 2) % 4 : rotation;
		synchronized (stateFence) {
			this.rotation = _rotation;
			firstFrame = true; // Orientation changed, trigger update
		}
	}
	
	private void onPause (final boolean isPaused) {
		Log.d("Unity", "NatCam: App was " + (isPaused ? "suspended" : "resumed") + " while camera preview was " + (isPlaying() || playOnResume ? "playing" : "paused"));
		if (isPaused) {
			// Recorded before closing, because closing clears isPlaying.
			playOnResume = isPlaying();
			if (isPlaying()) activeCamera.close();
			if (previewRenderer != null) previewRenderer.stop();
			previewRenderer = null;
		}
		else {
			if (playOnResume) play();
		}
	}
	
	/*
	Class methods
	*/
	public boolean hasPermissions () {
		int targetSdkVersion = -1;
		try {
			final PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
				UnityPlayer.currentActivity.getPackageName(),
				0
			);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		}
		catch (final PackageManager.NameNotFoundException e) {
			Log.e("Unity", "NatCam Error: Unable to check for camera permission with error: " + e.getMessage());
			// If the package cannot be looked up, permission is reported as not granted.
			return false;
		}

		// below android API version 23, permissions are granted from the manifest at install time
		boolean permissionAccessCameraGranted = true;

		// for API version 23 and over, use their runtime permission infrastructure
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// runtime permissions are checked against the sdk level the app targets
			if (targetSdkVersion >= Build.VERSION_CODES.M) {
				permissionAccessCameraGranted = (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
			}
			// otherwise, the compat version will first check if the sdk level 23 runtime
			// permissions apply and then check if the manifest permissions were granted/denied
			else {
				permissionAccessCameraGranted = (PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
			}
		}

		return permissionAccessCameraGranted;
	}

	/*
	Native Callbacks
	*/
	private static final native void OnFrame (byte[] buffer, int width, int height, int rotation, boolean mirrored, boolean isFirst);
	private static final native void OnPhoto (Bitmap image, int rotation, boolean mirrored);
	private static final native void Release ();
}
