package com.tormerel.dental.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the runtime permissions that are not yet granted.
 */
public class PermissionRequestUtil {

    private static final int REQUEST_CODE = 1001;

    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private PermissionRequestUtil() {
    }

    /** Camera and storage, before the camera opens. */
    public static void checkPermission(Activity activity) {
        request(activity, Manifest.permission.CAMERA, STORAGE[0], STORAGE[1]);
    }

    /** Storage, before pictures are saved; nothing without an activity. */
    public static void requestReadWriterPermission(Activity activity) {
        if (activity != null) {
            request(activity, STORAGE);
        }
    }

    private static void request(Activity activity, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
