/*
 * Callback with no arguments, told when a camera operation fails.
 */
package com.tormerel.dental.camera.callback;

public interface ErrorCallback {
    void onError();
}
