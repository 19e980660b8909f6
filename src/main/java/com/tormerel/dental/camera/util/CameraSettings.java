/*
 * String constants naming the flash modes auto, off, on and torch, plus a log tag; the class has
 * no state or methods.
 */
package com.tormerel.dental.camera.util;

public class CameraSettings {
    public static final String FLASH_VALUE_AUTO = "auto";
    public static final String FLASH_VALUE_OFF = "off";
    public static final String FLASH_VALUE_ON = "on";
    public static final String FLASH_VALUE_TORCH = "torch";

    private static final String TAG = CameraSettings.class.getSimpleName();


}
