/*
 * Keeps one shared set of camera settings (zoom index, exposure compensation, white balance and
 * flash) and turns them into a JSON summary. setCameraParameters stores new values and restarts
 * the camera player. getCameraParameters writes the stored values into a Camera.Parameters and
 * reads back the exposure range, the white balance choices and the zoom ratios. It also maps six
 * zoom multipliers to indexes in the device's ratio list and keeps the result as JSON in
 * CameraParametersStr. decorViewClick separately logs the screen position of short taps.
 */
package com.tormerel.dental.camera.model;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.DPCameraSingleton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraParameters {
    /**
     * Exposure compensation in device steps, written into the Parameters by getCameraParameters; 0
     * until setCameraParameters sets it.
     */
    public int ExposureCompensation;
    /**
     * Twice the device's exposure step, set on each getCameraParameters call; 0 before the first
     * call.
     */
    public float ExposureCompensationStep;
    /**
     * JSON built at the end of getCameraParameters; null until then.
     */
    public String CameraParametersStr;
    /**
     * Device zoom ratios from the last call on a device with zoom support; the zoom indexes sent
     * out point into this list.
     */
    public List<Integer> AllZoomRatios;
    private final String TAG = getClass().getSimpleName();
    /**
     * Zoom index handed to setZoom, not a ratio.
     */
    int zoom = 1;
    private String WhiteBalanceValue = Camera.Parameters.WHITE_BALANCE_AUTO;
    /**
     * Null until setCameraParameters runs; while it is null, the flash mode is left as the
     * Parameters have it.
     */
    private String FlashModeValue;
    /**
     * Time of the last ACTION_DOWN, shared between the touch listener's events.
     */
    private long startTime;


    private static CameraParameters mCameraParameters = null;

    /**
     * Creates the single instance lazily, checking again under the class lock so that two threads
     * entering together do not both create one.
     */
    public static CameraParameters getmCameraParameters() {
        if (mCameraParameters == null) {
            synchronized (CameraParameters.class) {
                if (mCameraParameters == null) {
                    mCameraParameters = new CameraParameters();
                }
            }
        }
        return mCameraParameters;
    }


    /**
     * Halves the range of a list sorted in ascending order until one index is left and returns it;
     * that index sits next to where value would go. Example with [100, 150, 200]: 160 moves lower
     * to 2 and returns 2, while 120 moves high to 0 and returns 0. It returns -1 when the range
     * empties first, as for [100, 150, 200, 250] with 160, or for an empty list. It is called here
     * only for values absent from the list.
     */
    public static int binarySearch(List<Integer> arr, int value) {
        int lower = 0;
        int high = arr.size() - 1;
        while (lower <= high) {
            int mid = (lower + high) / 2;
            if (lower == high) {
                return lower;
            }
            if (value > arr.get(mid)) {
                lower = mid + 1;

            }

            if (value < arr.get(mid)) {
                high = mid - 1;

            }

        }
        return -1;

    }

    /*
        相机参数调整
         */

    public void getCameraParameters(Camera.Parameters parameters) {
        // Sets the stored exposure, white balance, flash and zoom on the given Parameters and
        // reads them back for logging; this method does not pass the Parameters to a camera
        // itself.
        parameters.setExposureCompensation(ExposureCompensation);
        int exposureCompensation = parameters.getExposureCompensation();
        ExposureCompensationStep = parameters.getExposureCompensationStep() * 2;
        int maxExposureCompensation = parameters.getMaxExposureCompensation();
        int minExposureCompensation = parameters.getMinExposureCompensation();
        // Number of doubled steps across the exposure range, truncated. Example: max 4, min -4 and
        // step 0.5 give 8 / 1.0 = 8. This count is sent as the exposure entry's index.
        int ExposureCompensationSearch = (int) ((maxExposureCompensation - minExposureCompensation) / ExposureCompensationStep);
        System.out.println("getExposureCompensation = " + (exposureCompensation) + "Step:" + ExposureCompensationStep);
        System.out.println("getExposureCompensationMax = " + (maxExposureCompensation) + "Min:" + (minExposureCompensation));


        parameters.setWhiteBalance(WhiteBalanceValue);
        // The flash is set only after setCameraParameters has chosen torch or off.
        if (FlashModeValue != null) {
            parameters.setFlashMode(FlashModeValue);
        }
        String whiteBalance = parameters.getWhiteBalance();
        List<String> WhiteBalanceValueList = parameters.getSupportedWhiteBalance();
        System.out.println("WhiteBalanceAll = " + WhiteBalanceValueList + "WhiteBalance:" + whiteBalance);

        // Zoom multipliers. Their products with baseRatio are truncated by intValue, so 1.5 times
        // 100 gives 150.
        BigDecimal[] multipliers = {new BigDecimal(1), new BigDecimal(1.5), new BigDecimal("1.8"), new BigDecimal(2), new BigDecimal(2.5), new BigDecimal(3)};
        // One index per multiplier; the array stays all 0 when zoom is unsupported, so six "0"
        // entries are sent in that case.
        int[] zoomIndexes = new int[multipliers.length];
        if (parameters.isZoomSupported()) {
            // Applies the stored index before reading it back, so zoomIndex below is that same
            // index.
            parameters.setZoom(zoom);
            //获取支持缩放等级集合
            AllZoomRatios = parameters.getZoomRatios();
            int zoomIndex = parameters.getZoom();
            // Zoom ratios are hundredths (100 means 1.0x). With the current ratio 101, baseRatio is
            // 100.
            int baseRatio = AllZoomRatios.get(zoomIndex) - 1;

            for (int i = 0; i < multipliers.length; i++) {
                // With baseRatio 100, the targets are 100, 150, 180, 200, 250 and 300.
                int targetRatio = multipliers[i].multiply(new BigDecimal(baseRatio)).intValue();

                boolean containResult = AllZoomRatios.contains(targetRatio);
                Log.e("ADSd", String.valueOf(containResult) + targetRatio + "]"+baseRatio);
                // An exact match gives its index; a miss gives a negative insertion point and
                // falls back to the custom search. Example with the list [100, 150, 200, 300] and
                // target 250: Collections.binarySearch returns -4, and the fallback returns 3.
                int index = Collections.binarySearch(AllZoomRatios, targetRatio);
                if (index < 0) {
                    index = binarySearch(AllZoomRatios, targetRatio);
                }
                zoomIndexes[i] = index;
            }


            System.out.println("getZoomIndex = " + zoomIndex);
            Log.e("ADSd", "AllZoomRatiosss = " + Arrays.toString(zoomIndexes));
        }


        /*
         *   组装CameraParametersStr
         *   返回给Unity的相机参数：曝光等级、检测头缩放等级、白平衡
         */
        List<String> zoomRatios = intArr2StringList(zoomIndexes);
        /*
         *  1.1 曝光等级
         */
        CameraMap.Data data1 = new CameraMap.Data();
        data1.setId(1);
        // The index carries the step count computed above, not the current exposure.
        data1.setIndex(ExposureCompensationSearch);


       /*
       *  1.1 缩放等级
        */
        CameraMap.Data data2 = new CameraMap.Data();
        data2.setId(2);
        // Fixed index 2, the same as the id; the content of the zoom entry is its list of indexes.
        data2.setIndex(2);
        data2.setList(zoomRatios);

        /*
        *  1.2 白平衡
         */
        CameraMap.Data data3 = new CameraMap.Data();
        data3.setId(3);
        data3.setIndex(3);
        // The device's white balance names, as getSupportedWhiteBalance returns them.
        data3.setList(WhiteBalanceValueList);

        CameraMap.TransData transData = new CameraMap.TransData();
        transData.setExposureCompensation(data1);
        transData.setZoomRatios(data2);
        transData.setWhiteBalance(data3);
        // Serialised by CameraMap.TransData and kept in the public field for later reads.
        CameraParametersStr = transData.ConvertJson();
        Log.i("ADS", "曝光等级 = " + CameraParametersStr);

    }

    /**
     * Turns each int into its decimal string, in order; a null array gives an empty list.
     */
    private List<String> intArr2StringList(int[] ints) {
        List<String> strings = new ArrayList<>();
        if (ints != null) {
            for (int i : ints) {
                strings.add(String.valueOf(i));
            }
        }
        return strings;
    }

    /**
     * Only stores the values, and getCameraParameters applies them to the re-added camera, the
     * flash as torch (true) or off (false). The 50 ms pause separates removing the camera player
     * from re-adding it. An interrupt skips the re-add.
     */
    public void setCameraParameters(int zoom, int mExposureCompensation, String mWhiteBalance, boolean isFlashMode) {
        this.zoom = zoom;
        this.ExposureCompensation = mExposureCompensation;
        this.WhiteBalanceValue = mWhiteBalance;
        // After this call FlashModeValue is never null, so getCameraParameters sets the flash on
        // every later call.
        this.FlashModeValue = isFlashMode ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        DPCameraSingleton.DPCameraRemove();
        try {
            Thread.sleep(50);
            DPCameraSingleton.DPAddCameraPlayer(3, 4);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs a listener on the activity's decor view that logs the raw screen coordinates of
     * taps shorter than one second. It replaces any touch listener set on that view before.
     */
    public void decorViewClick(Activity aActivity) {
        View decorView = aActivity.getWindow().getDecorView();
        Log.i(TAG, "decorViewClick: 222==");
        decorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    long currentTime = System.currentTimeMillis();
                    // Compares against the last stored ACTION_DOWN time, which is 0 if there was
                    // none. Example: down at 1000 ms and up at 1600 ms gives 600, which is under
                    // 1000, so the tap is logged.
                    if ((currentTime - startTime) < 1000) {
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();

                        Log.e("ADS", "rawX = " + rawX + "rawY = " + rawY);
                    }
                }
                // Returns false so the event is not consumed and the view handles it as usual.
                return false;
            }
        });
    }


}
