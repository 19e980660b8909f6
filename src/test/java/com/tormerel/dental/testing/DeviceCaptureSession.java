package com.tormerel.dental.testing;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The Camera2 device's side of a capture session: it keeps the repeating request and the single
 * captures that the app sent, with their callbacks, so that Camera2Device can answer them.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class DeviceCaptureSession extends ShadowCameraCaptureSessionImpl {

    /** A request as the device received it. */
    public static final class Sent {
        public final CaptureRequest request;
        public final CameraCaptureSession.CaptureCallback callback;

        Sent(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
            this.request = request;
            this.callback = callback;
        }
    }

    public volatile Sent repeating;
    public final List<Sent> captures = new ArrayList<>();

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        repeating = new Sent(request, callback);
        return 1;
    }

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        synchronized (captures) {
            captures.add(new Sent(request, callback));
        }
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        repeating = null;
    }

    @Implementation
    protected void abortCaptures() {
        synchronized (captures) {
            captures.clear();
        }
    }

    /** The captures sent since the last call. */
    public List<Sent> takeCaptures() {
        synchronized (captures) {
            List<Sent> taken = new ArrayList<>(captures);
            captures.clear();
            return taken;
        }
    }
}
