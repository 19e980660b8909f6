/*
 * Checked exception for camera service failures, with or without a detail message.
 */
package com.tormerel.dental.camera.model;

public class CameraServiceException extends Exception {
    private static final long serialVersionUID = 7904697847749213106L;

    public CameraServiceException() {
        super();
    }

    public CameraServiceException(String detailMessage) {
        super(detailMessage);
    }
}
