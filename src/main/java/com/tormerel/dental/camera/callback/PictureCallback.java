/*
 * Callback that receives a captured picture as a byte array.
 */
package com.tormerel.dental.camera.callback;

public interface PictureCallback {
    void onPictureTaken(byte[] data);
}
