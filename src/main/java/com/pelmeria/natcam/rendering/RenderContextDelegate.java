package com.pelmeria.natcam.rendering;

/**
 * Receives the life of a GLRenderContext on its GL thread.
 */
public interface RenderContextDelegate {
	void onStart ();
	void onRender ();
	void onStop ();
}
