/*
 * Holds fixed upper limits for picture size: 4000 by 3000 pixels.
 */
package com.tormerel.dental.camera.model;

public class CameraSetting {
    public static final int PICTURE_MAX_WIDTH = 4000;
    public static final int PICTURE_MAX_HEIGHT = 3000;
}
