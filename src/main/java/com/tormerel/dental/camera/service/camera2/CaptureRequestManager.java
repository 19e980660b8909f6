/*
 * Fills Camera2 request builders for three uses: the repeating preview, a touch-to-focus request
 * and the still picture. Each method writes into the builder it is given and then builds it. The
 * only state is the camera characteristics, which are read just to see whether continuous-picture
 * focus is offered. setCharacteristics must come before getPreviewRequest, or the preview falls
 * back to auto focus. The touch-to-focus builder is returned unbuilt so a caller can keep changing
 * it, while getTouch2FocusRequest builds it at once.
 */
package com.tormerel.dental.camera.service.camera2;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

/**
 * Fills the capture requests of CameraApi2Service: the repeating preview, the touch-to-focus
 * request and the still picture.
 */
public class CaptureRequestManager {

    /**
     * Stays null until setCharacteristics is called, and while it is null supportsAfMode reports
     * no mode as supported.
     */
    private CameraCharacteristics characteristics;

    public void setCharacteristics(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    /**
     * Continuous picture focus where the camera offers it, else auto focus; auto exposure on.
     */
    public CaptureRequest getPreviewRequest(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE, supportsAfMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE : CameraMetadata.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        return builder.build();
    }

    /**
     * Focus and metering regions, auto focus with a trigger start; the builder is changed and
     * returned.
     */
    public CaptureRequest.Builder getTouch2FocusBuilder(CaptureRequest.Builder builder,
                                                        MeteringRectangle focus, MeteringRectangle metering) {
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focus});
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{metering});
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        // The builder is changed in place, so this trigger stays on it, and any later build from
        // the same builder carries START again.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        return builder;
    }

    public CaptureRequest getTouch2FocusRequest(CaptureRequest.Builder builder,
                                                MeteringRectangle focus, MeteringRectangle metering) {
        return getTouch2FocusBuilder(builder, focus, metering).build();
    }

    public CaptureRequest getStillPictureRequest(CaptureRequest.Builder builder, int jpegRotation) {
        builder.set(CaptureRequest.JPEG_ORIENTATION, jpegRotation);
        // JPEG_QUALITY takes a Byte, hence the cast, and 100 is the top of its 1..100 range.
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
        return builder.build();
    }

    private boolean supportsAfMode(int mode) {
        // Either null characteristics or a null mode list makes the scan skip, so the answer is
        // then false.
        int[] modes = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null) {
            for (int available : modes) {
                if (available == mode) {
                    return true;
                }
            }
        }
        return false;
    }
}
