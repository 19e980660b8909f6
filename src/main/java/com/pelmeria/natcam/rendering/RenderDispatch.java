package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs work on the host's (Unity's) render thread. Dispatch queues a delegate; the native side
 * calls Run on the render thread each frame, which runs what is queued there, where getContext is
 * the host's current EGL context.
 */
public final class RenderDispatch {

	public interface RenderDelegate {
		void invoke ();
	}

	private static final ConcurrentLinkedQueue<RenderDelegate> queue = new ConcurrentLinkedQueue<>();

	private RenderDispatch () { }

	public static void Dispatch (RenderDelegate delegate) {
		queue.add(delegate);
	}

	/**
	 * Called on the render thread once a frame.
	 */
	public static void Run () {
		RenderDelegate delegate;
		while ((delegate = queue.poll()) != null) delegate.invoke();
	}

	public static EGLContext getContext () {
		return EGL14.eglGetCurrentContext();
	}
}
