/*
 * Full-screen activity with no title that hosts a Camera1TextureView from its layout. After
 * inflation it takes the view's CameraService, and it pairs YmCameraSingleton.registerSensor in
 * onCreate with unregisterSensor in onDestroy.
 */
package com.tormerel.dental.camera.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.R;
import com.unity3d.player.YmCameraSingleton;
import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.view.textureview.Camera1TextureView;
import com.tormerel.dental.util.UiUtil;

public class TextureCameraActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "TextureCameraActivity";
    private int displayWidth;
    private int displayHeight;
    private Camera1TextureView mCameraView;
    private boolean flashlightFlag = true;
    private CameraService cameraService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "TextureCameraActivity Create.");

        super.onCreate(savedInstanceState);

        // The screen size is read before the window is set up and kept in fields.
        DisplayMetrics displayMetrics = UiUtil.getRealSize(this);
        displayHeight = displayMetrics.heightPixels;
        displayWidth = displayMetrics.widthPixels;

        // Android requires window features to be requested before setContentView; a later request
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        //实现全屏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //影藏虚拟按键
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        setContentView(R.layout.activity_texture_camera);

        mCameraView = findViewById(R.id.camera_view);

        // initView reads from mCameraView, so it has to run after findViewById.
        initView();

        // Registered once per creation; onDestroy undoes it, so the two calls must stay paired.
        YmCameraSingleton.registerSensor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YmCameraSingleton.unregisterSensor();
    }

    private void initView() {
        // The service is taken from the view, not created here, so its lifetime follows the view.
        cameraService = mCameraView.getCameraService();
        Log.d(TAG,"get CameraService "+cameraService);
    }

    @Override
    public void onClick(View v) {
    }

}
