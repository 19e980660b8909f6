/*
 * Callback that receives whether an autofocus attempt succeeded.
 */
package com.tormerel.dental.camera.callback;

public interface AutoFocusCallback {
    void onAutoFocus(boolean success);
}
