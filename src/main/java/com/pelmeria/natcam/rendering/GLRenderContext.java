/*
 * Runs a thread of its own that sets up an RGBA8888 OpenGL ES 2 context, sharing objects with the
 * given context when there is one, plus a width x height pbuffer, then drives a
 * RenderContextDelegate on that thread. start must come before stop. stop clears running, releases
 * the trigger once so the blocked await returns and sees the flag, then joins the thread. Each
 * trigger release lets one await through, and the semaphore counts releases made before the loop
 * reaches await, so none are lost.
 */
package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * A GL thread of its own: an OpenGL ES 2 context shared with another (Unity's) and a small pbuffer
 * surface current on it. start calls the delegate's onStart there, then onRender once per trigger;
 * stop ends the thread after onStop.
 */
public final class GLRenderContext implements Runnable {

	private final EGLContext sharedContext;
	private final int width;
	private final int height;
	private final RenderTrigger trigger;
	/**
	 * Written by stop on the caller's thread and read by the GL thread after each wake-up;
	 * volatile so the GL thread sees the false.
	 */
	private volatile boolean running;
	private RenderContextDelegate delegate;
	/**
	 * Null before start and after stop; stop returns at once while it is null, so a second stop
	 * does nothing.
	 */
	private Thread thread;

	public GLRenderContext (EGLContext sharedContext, int width, int height, RenderTrigger trigger) {
		this.sharedContext = sharedContext;
		this.width = width;
		this.height = height;
		this.trigger = trigger;
	}

	public void start (RenderContextDelegate delegate) {
		this.delegate = delegate;
		running = true;
		thread = new Thread(this, "NatCam GL");
		thread.start();
	}

	public void stop () {
		if (thread == null) return;
		running = false;
		// Wakes the loop if it is blocked in await; without it join would wait forever, since
		// running is only checked after a trigger.
		trigger.trigger();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; thread is still cleared below.
			Thread.currentThread().interrupt();
		}
		thread = null;
	}

	@Override public void run () {
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(display, version, 0, version, 1);
		int[] configAttributes = {
			EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
			EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Asks for at most one matching config, and the first match is taken.
		EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0);
		// Sharing with sharedContext lets textures made here be used by that context and the other
		// way round; with null the new context shares nothing.
		EGLContext context = EGL14.eglCreateContext(display, configs[0],
			sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
			new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
			new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
		// A failure is only logged with the EGL error code, and start-up carries on.
		if (!EGL14.eglMakeCurrent(display, surface, surface, context))
			Log.e("Unity", "NatCam Error: Failed to make the render context current: " + EGL14.eglGetError());
		delegate.onStart();
		try {
			while (true) {
				// A trigger from stop arrives with running already false, so the loop ends without
				// one more onRender.
				trigger.await();
				if (!running) break;
				delegate.onRender();
			}
		} catch (InterruptedException e) {
			// An interrupt also ends the loop, and the cleanup below still runs.
			Log.e("Unity", "NatCam: Render thread interrupted");
		}
		// onStop runs while the context is still current, so the delegate can free its GL objects
		// before the context is destroyed.
		delegate.onStop();
		// Releases the context from this thread before the surface and context are destroyed.
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		EGL14.eglDestroyContext(display, context);
	}
}
