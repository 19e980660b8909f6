package com.pelmeria.natcam.rendering;

import java.util.concurrent.Semaphore;

/**
 * Wakes a GLRenderContext: each trigger is one onRender.
 */
public final class RenderTrigger {

	private final Semaphore pending = new Semaphore(0);

	public void trigger () {
		pending.release();
	}

	void await () throws InterruptedException {
		pending.acquire();
	}
}
