/*
 * Runs a Camera2 device for a preview-and-burst capture flow. openCamera picks a 3:4 JPEG size and
 * a preview size and creates a JPEG reader and a YUV reader; the device callback then builds one
 * session holding the preview surface and both readers. One shared builder, mImageCaptureBuilder,
 * carries every request, and each step (focus tap, focus lock, precapture, still capture, unlock,
 * zoom) changes it and resubmits, so settings left by one step carry into the next.
 * mAfCaptureCallback moves mState through focus lock and precapture to captureStillPicture, which
 * raises saveImageFlag and starts a repeating request whose results fill
 * captureResultBlockingQueue. The JPEG listener pairs images with those results and hands chosen
 * frames to the saver handler, while YUV frames become previewImageData for getPreviewImage and
 * cropRoi.
 */
package com.tormerel.dental.camera.service.camera2.vivo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.tormerel.dental.camera.callback.ErrorCallback;
import com.tormerel.dental.camera.callback.PictureCallback;
import com.tormerel.dental.camera.service.CameraService;
import com.tormerel.dental.camera.util.CameraHelper;
import com.tormerel.dental.util.ImageUtil;
import com.tormerel.dental.util.LogHelper;
import com.tormerel.dental.util.OsUtil;
import com.tormerel.dental.util.UiUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Expects openCamera before any preview, focus or capture call. Fields are written both from
 * caller threads and from callbacks on mBackgroundHandler; saveImageFlag is the only atomic one.
 */
public class VivoX50CameraApi2Service extends CameraService {
  private static final String TAG = "VivoX50";

  private Activity mActivity;
  private OrientationEventListener mOrientationEventListener;
  /**
   * Raw angle from the orientation listener, 0 to 359 or ORIENTATION_UNKNOWN; captureStillPicture
   * reads it for JPEG_ORIENTATION.
   */
  private int mDeviceOrientation = 0;
  private CameraCharacteristics mCameraCharacteristics;
  private ImageReader mImageReader;
  private CameraDevice mCameraDevice; // 当前相机
  private CameraManager mCameraManager;
  private Surface mPreviewSurface;
  private CaptureRequest.Builder mImageCaptureBuilder;
  private CameraCaptureSession mCaptureSession;
  private final static String FOCUS_TAG = "FOCUS_TAG";
  private String deviceInfo;
  /**
   * Passed as a string id to getCameraCharacteristics and openCamera, so ids "0" and "1" must
   * exist; switchCamera flips it with XOR.
   */
  private int mCameraId = 0; // 当前相机类型，0后置，1前置
  private Size mPreviewSize;
  /**
   * Written only as a side effect of getRotation; getRect reads it right after calling
   * getRotation.
   */
  private int mDisplayRotate = 0; // 预览相对于屏幕的旋转角度
  /**
   * Zoom level from 0 to 100, stepped by one per handleZoom call.
   */
  private int mZoom = 0;
  private ImageReader mPreviewImageReader;
  // 拍照状态
  protected static final int STATE_PREVIEW = 0; // 相机预览
  protected static final int STATE_WAITING_LOCK = 1; // 相机拍照聚焦
  protected static final int STATE_WAITING_PRE_CAPTURE = 2; // 相机预拍照
  protected static final int STATE_WAITING_NON_PRE_CAPTURE = 3; // 相机曝光
  protected static final int STATE_PICTURE_TAKEN = 4; // 相机拍照完毕
  /**
   * Read and written by the capture callbacks on the background handler and by lockFocus,
   * unlockFocus, the AE precapture step and stopTakePicture.
   */
  protected int mState = STATE_PREVIEW;
  /**
   * A built snapshot: later builder changes do not reach it until onConfigured or handleZoom
   * rebuilds it. startPreview repeats it, and getRect reads its crop region, so zoom must rebuild
   * it for taps to map onto the zoomed area.
   */
  private CaptureRequest mPreviewRequest;
  /**
   * Allocated once, from the first converted frame, as stride * height * 3 / 2 bytes, and never
   * resized afterwards.
   */
  protected byte[] nv21;
  /**
   * 相机连接结果
   */
  private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
    @Override
    public void onOpened(CameraDevice camera) {
      LogHelper.d(TAG, "onOpened");
      mCameraDevice = camera;
      initPreviewRequest();
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
      LogHelper.d(TAG, "onDisconnected");
      // A disconnect or an error tears everything down, including the readers and the background
      // thread, so openCamera must run again before further use.
      releaseCamera();
    }

    @Override
    public void onError(CameraDevice camera, int i) {
      LogHelper.e(TAG, "Camera Open failed, error: " + i);
      releaseCamera();
    }

  };
  /**
   * Atomic because focusOnPoint clears it with compareAndSet on the caller's thread, while the
   * capture callbacks and the JPEG listener read and write it from their own threads.
   */
  private AtomicBoolean saveImageFlag = new AtomicBoolean(false);


  public VivoX50CameraApi2Service(Activity activity) {
    super(activity);
    mActivity = activity;
    deviceInfo = OsUtil.getDeviceBrand() + " " + OsUtil.getSystemModel();
    mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
    // Only records the latest angle; openCamera enables the listener and releaseCamera disables
    // it.
    mOrientationEventListener = new OrientationEventListener(mActivity) {
      @Override
      public void onOrientationChanged(int orientation) {
        mDeviceOrientation = orientation;
      }
    };
  }

  @Override
  public void setPictureRotate(int orientation) {
    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
      return;
    }
    Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    orientation = (orientation + 45) / 90 * 90;
    Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
    boolean facingFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    if (facingFront) {
      orientation = -orientation;
    }
    // Example: sensor 90, device 350 on a back lens gives (350 + 45) / 90 * 90 = 360, then (90 +
    // 360 + 360) % 360 = 90. Sensor 270, device 90 on a front lens gives (270 - 90 + 360) % 360 =
    // 180.
    mLatestRotation = (sensorOrientation + orientation + 360) % 360;
  }

  @Override
  public void openCamera() {
    LogHelper.d(TAG, "openCamera");
    startBackgroundThread();
    mOrientationEventListener.enable();
    try {
      mCameraCharacteristics = mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
      StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      // CameraHelper chooses from the device's JPEG output sizes against a 3 by 4 Point; the
      // result becomes both the reader size and the inherited pictureSize.
      Size pictureSize = CameraHelper.getCamera2PictureSize(
              Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
              new Point(3, 4));
      this.pictureSize = new com.tormerel.dental.camera.model.Size(pictureSize.getWidth(), pictureSize.getHeight());
      DisplayMetrics dm = UiUtil.getRealSize(mActivity);
      // 获取相机预览尺寸
      mPreviewSize = CameraHelper.getCamera2PreviewSize(
              map.getOutputSizes(SurfaceTexture.class),
              dm.widthPixels , new Point(3,4));
      this.previewSize = new com.tormerel.dental.camera.model.Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());

      LogHelper.d(TAG, "picture size: " + pictureSize.getWidth() + "*" + pictureSize.getHeight());
      // Up to five JPEG images may be held at once; the listener closes each one it acquires, and
      // acquireLatestImage drops older ones it skips.
      mImageReader = ImageReader.newInstance(pictureSize.getWidth(),
              pictureSize.getHeight(), ImageFormat.JPEG, 5);
      // image 监听
      setImageAvailableListener(jpegImageAvailableListener);
      // Uses previewSize, set just above from mPreviewSize, so YUV frames match the preview stream
      // size; two buffers, and the YUV listener closes each image it takes.
      mPreviewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
      mPreviewImageReader.setOnImageAvailableListener(yuvImageAvailableListener, mBackgroundHandler);

      LogHelper.d(TAG, "preview size: " + previewSize.width + "*" + previewSize.height);
      // Opening is asynchronous: mCameraDevice stays null until onOpened runs on the background
      // handler.
      mCameraManager.openCamera(Integer.toString(mCameraId), mStateCallback, mBackgroundHandler); // 调用回调
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void releaseCamera() {
    LogHelper.d(TAG, "releaseCamera");
    if (mCaptureSession != null) {
      mCaptureSession.close();
      mCaptureSession = null;
    }
    if (mCameraDevice != null) {
      mCameraDevice.close(); // 释放摄像头
      mCameraDevice = null;
    }
    if (mImageReader != null) {
      mImageReader.close();
      mImageReader = null;
    }
    if (mPreviewImageReader != null) {
      mPreviewImageReader.close();
      mPreviewImageReader = null;
    }
    mOrientationEventListener.disable();
    stopBackgroundThread();
  }

  @Override
  public void setImageAvailableListener(ImageReader.OnImageAvailableListener onImageAvailableListener) {
    if (mImageReader == null) {
      Log.w(TAG, "setImageAvailableListener: mImageReader is null");
      return;
    }
    mImageReader.setOnImageAvailableListener(onImageAvailableListener, null);
  }



  @Override
  public void setSurface(Surface surface) {
    // Only stores the surface; it takes effect the next time initPreviewRequest builds a session.
    mPreviewSurface = surface;
  }

  public void setPreviewSurface(SurfaceTexture surfaceTexture) {
    // Needs mPreviewSize from openCamera; the texture's buffer size is set to the chosen preview
    // size so the preview output matches the configured stream.
    surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(),mPreviewSize.getHeight());
    mPreviewSurface = new Surface(surfaceTexture);
  }

  // 初始化预览参数
  private void initPreviewRequest() {
    try {
      mImageCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      mImageCaptureBuilder.addTarget(mPreviewSurface);
      mImageCaptureBuilder.addTarget(mPreviewImageReader.getSurface());
      mImageCaptureBuilder.addTarget(mImageReader.getSurface());
      // The session's output list must include every surface any later request targets; creating a
      // new session also closes the previous one.
      mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface(), mPreviewImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
          mCaptureSession = session;
          // Continuous-picture AF with auto exposure, and FLASH_MODE_TORCH keeps the flash lit for
          // as long as the preview runs.
          mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
          mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
          mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
          // Snapshot taken after the modes are set, so startPreview repeats these settings even
          // after later steps change the builder.
          mPreviewRequest = mImageCaptureBuilder.build();
          startPreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
          // Nothing is retried; mCaptureSession keeps whatever it held before, and preview does
          // not start from here.
          LogHelper.e(TAG, "ConfigureFailed. session: mCaptureSession");
        }
      }, mBackgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears stopTakePicture, then repeats the stored mPreviewRequest with mAfCaptureCallback so the
   * state machine sees every preview result. This replaces any repeating request already running,
   * including a burst. Any exception is caught and printed.
   */
  public void startPreview() {
    LogHelper.d(TAG, "startPreview");
    stopTakePicture = false;
    if (mCaptureSession == null || mImageCaptureBuilder == null) {
      Log.w(TAG, "startPreview: mCaptureSession or mImageCaptureBuilder is null");
      return;
    }
    // 预览的捕获请求
    try {
      mCaptureSession.setRepeatingRequest(mPreviewRequest, mAfCaptureCallback, mBackgroundHandler); // 全程调用，返回预览数据；背景线程
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void stopPreview() {
    LogHelper.d(TAG, "stopPreview");
    if (mCaptureSession == null || mImageCaptureBuilder == null) {
      Log.w(TAG, "stopPreview: mCaptureSession or mImageCaptureBuilder is null");
      return;
    }
    try {
      mCaptureSession.stopRepeating();
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }


  /**
   * Drives capture by mState. STATE_PREVIEW and STATE_PICTURE_TAKEN need no action here, so
   * results in those states fall through, and switching to STATE_PICTURE_TAKEN before
   * captureStillPicture means the capture starts only once per pass.
   */
  private final CameraCaptureSession.CaptureCallback mAfCaptureCallback = new CameraCaptureSession.CaptureCallback() {
    private void process(CaptureResult result) {
      switch (mState) {
        case STATE_PREVIEW: {
          // empty implementation
          break;
        }
        // A null AF state goes straight to capture. Any locked, passive or inactive AF state then
        // checks exposure, while scanning states keep waiting for later results.
        case STATE_WAITING_LOCK: {  // 拍照聚焦
          Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
          Integer integer = result.get(CaptureResult.CONTROL_AE_STATE);
          // 对焦回调参数为空
          if (afState == null) {
            // 执行拍照操作
            mState = STATE_PICTURE_TAKEN;
            captureStillPicture();
          } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                  || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
                  || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState
                  || CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState
                  || afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE
          ) { //对焦回调，执行拍照或者等待自动曝光
            // 自动曝光未收敛时先执行预拍照
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // A null AE state counts as converged and goes straight to capture.
            if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
              triggerAECaptureSequence();
            } else {
              // 直接执行拍照操作
              mState = STATE_PICTURE_TAKEN;
              captureStillPicture();
            }
          }
          break;
        }
        // Leaves this state once AE reports precapture, flash required or converged, or reports
        // nothing at all.
        case STATE_WAITING_PRE_CAPTURE: {
          // CONTROL_AE_STATE can be null on some devices, 可用于等待AE状态来避免预捕获和最终捕获请求之间的竞争
          Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
          if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                  || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                  || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
            mState = STATE_WAITING_NON_PRE_CAPTURE; // 预捕获已完成，等待静态图片捕获
          }
          break;
        }
        // Captures as soon as AE is no longer in PRECAPTURE.
        case STATE_WAITING_NON_PRE_CAPTURE: {
          Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
          if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
            mState = STATE_PICTURE_TAKEN;
            captureStillPicture();  // 执行拍照
          }
          break;
        }

      }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureResult partialResult) {
      process(partialResult);
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   TotalCaptureResult result) {
      // Compares by reference; it matches because focusOnPoint tags its request with this same
      // constant.
      if (request.getTag() == FOCUS_TAG) {
        // 聚焦完成后回调
        LogHelper.i(TAG, "聚焦完成后回调,4");
        // Resets both triggers to IDLE and clears the tag, so the repeating request below does not
        // resend START on every frame and is not taken for another focus tap.
        mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        mImageCaptureBuilder.setTag("");
        saveImageFlag.set(false);
        LogHelper.d(TAG, "AF model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE) + ",AE model is " + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));
        try {
          // Unless stopped, the state returns to STATE_WAITING_LOCK, so the next results from this
          // repeating request run the lock check and can start captureStillPicture again. The AF
          // regions and AUTO mode from the tap stay on the builder.
          if (stopTakePicture) {
            LogHelper.i(TAG, "已经调用停止拍照,不拍照保持预览");
            mState = STATE_PREVIEW;
          } else {
            mState = STATE_WAITING_LOCK;
          }
          mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler); // 全程调用，返回预览数据
        } catch (CameraAccessException e) {
          e.printStackTrace();
        }
      } else {
        // Non-focus results, including the partial results passed in above, go through the state
        // machine.
        process(result);
      }

    }

    /**
     * 执行预拍照操作
     */
    protected void triggerAECaptureSequence() {
      LogHelper.d(TAG, "执行预拍照操作");
      try {
        mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        mState = STATE_WAITING_PRE_CAPTURE;
        mImageCaptureBuilder.setTag("执行预拍照操作");
        // The precapture START trigger stays on the builder until it is reset to IDLE in
        // captureStillPicture, onCaptureCompleted or unlockFocus.
        mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
      } catch (Exception e) {
        LogHelper.d(TAG, "执行预拍照操作失败");
      }
    }

  };
  /**
   * Unbounded. captureStillPicture's repeating callback fills it with every total result, resultOf
   * drains it in the JPEG listener, and stopTakePicture clears it.
   */
  protected final BlockingQueue<CaptureResult> captureResultBlockingQueue = new LinkedBlockingQueue<>();

  /**
   * Saves only frames whose number is a multiple of this value; with 3, frames 30, 33 and 36 are
   * sent and 31, 32, 34 and 35 are skipped.
   */
  int JPEG_PROCESS_INTERVAL = 3;

  protected final ImageReader.OnImageAvailableListener jpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {
    // Together with initialTime, drives an fps log every 30 images; for example, 30 images in
    // 1.5e9 ns gives round(30e9 / 1.5e9) = 20 fps, and both values then reset.
    private int frames = 0;
    private long initialTime = SystemClock.elapsedRealtimeNanos();
    byte[] data ;

    @Override
    public void onImageAvailable(final ImageReader reader) {
      // try-with-resources closes the image on every path, including the early returns; when no
      // image is ready, acquireLatestImage gives null and nothing is closed.
      try (final Image image = reader.acquireLatestImage()) {
        // Stays false except between captureStillPicture and the next focus tap, focus
        // completion or stopTakePicture.
        if (!saveImageFlag.get()) {
          LogHelper.i(TAG, "已经调用新的聚焦停止拍照");
          return;
        }
        if (stopTakePicture) {
          LogHelper.i(TAG, "已经调用停止拍照直接返回");
          return;
        }
        // The image's own result is taken, with those of the images dropped before it, even if
        // the image turns out to be unusable. This keeps the queue from growing.
        final CaptureResult captureResult = resultOf(image, captureResultBlockingQueue);
        if (image == null || image.getFormat() != ImageFormat.JPEG) {
          return;
        }
        if (++frames % 30 == 0) {
          final long currentTime = SystemClock.elapsedRealtimeNanos();
          final long fps = Math.round(frames * 1e9 / (currentTime - initialTime));
          LogHelper.d(TAG, "frame# : " + frames + ", approximately " + fps + " fps");
          frames = 0;
          initialTime = SystemClock.elapsedRealtimeNanos();
        }
        if (captureResult == null) {
          // not ready.
          return;
        }
        // Inherited fields refreshed for each paired frame; when a result has no focal length, the
        // first focal length the lens lists is used instead.
        cameraSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        focalLength = captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
        if (focalLength == null) {
          focalLength = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        }
        // saveImageFlag is checked again because another thread may have cleared it since the top
        // of this method.
        if (image.getFormat() == ImageFormat.JPEG
                && (captureResult.getFrameNumber() % JPEG_PROCESS_INTERVAL) == 0
                && saveImageFlag.get()){
          long startTime = System.currentTimeMillis();
          data = ImageUtil.imageToByteArray(image);
          if((data==null) ||data.length==0){
            return;
          }
          // The message holds the bytes until the saver has written them.
          Message message = mImageSaverHandler.obtainMessage(MSG_SAVE_IMAGE, data);
          mImageSaverHandler.sendMessage(message);
        }
      } catch (InterruptedException e) {
        LogHelper.d(TAG, "get CaptureResult failed.");
      }
    }

  };

  /**
   * Counts every YUV frame posted to the background handler, and is incremented only there.
   */
  private long currentFrameIndex = 0;
  protected final ImageReader.OnImageAvailableListener yuvImageAvailableListener = new ImageReader.OnImageAvailableListener() {
    private byte[] y;
    private byte[] u;
    private byte[] v;
    private final ReentrantLock mPreviewImageDataLock = new ReentrantLock();


    @Override
    public void onImageAvailable(ImageReader reader) {
      try (Image image = reader.acquireNextImage()) {
        if (image.getFormat() == ImageFormat.YUV_420_888) {
          Image.Plane[] planes = image.getPlanes();
          // The lock is held while the plane arrays are allocated and filled.
          mPreviewImageDataLock.lock();
          // reuse the same byte array
          if (y == null) {
            // Sized from the first frame's planes and reused for every later frame.
            y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
            u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
            v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
          }
          // Copies only when plane 0 has exactly the first frame's byte count; frames of any other
          // size are skipped.
          if (image.getPlanes()[0].getBuffer().remaining() == y.length) {
            planes[0].getBuffer().get(y);
            planes[1].getBuffer().get(u);
            planes[2].getBuffer().get(v);
            // The Y row stride serves as the NV21 width, and compressToJpeg then crops to
            // previewSize.width; for example, a stride of 704 with a 640-wide preview drops 64
            // padding columns.
            final int stride = planes[0].getRowStride();
            mBackgroundHandler.post(() -> {
              // Converts only every PROCESS_INTERVAL-th posted frame (indices 0, 10, 20 and so
              // on), although the counter advances for every frame.
              if (currentFrameIndex++ % VivoX50CameraApi2Service.PROCESS_INTERVAL ==0) {
                if (nv21 == null) {
                  // Example: stride 640 and height 480 give 640 * 480 * 3 / 2 = 460,800 bytes.
                  nv21 = new byte[previewSize.height * stride * 3 / 2];
                }
                // Picks the conversion by the Y to U length ratio: a U plane a quarter the size of
                // Y gives 4 and one half its size gives 2. Any other ratio skips conversion and
                // compresses nv21 as it already was.
                if (y.length / u.length == 2) {
                  ImageUtil.yuv422ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                } else if (y.length / u.length == 4) {
                  ImageUtil.yuv420ToYuv420sp(y, u, v, nv21, stride, previewSize.height);
                }
                YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, stride, previewSize.height, null);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, outputStream);
                // Replaced as a whole array on each conversion and read by getPreviewImage and
                // cropRoi.
                previewImageData = outputStream.toByteArray();
              }
            });
          }
          // Release lock
          mPreviewImageDataLock.unlock();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Starts the full sequence: focus lock, an optional AE precapture, then captureStillPicture from
   * mAfCaptureCallback.
   */
  public void takePicture() {
    lockFocus();
  }

  /**
   * Sends AF START in one capture and sets STATE_WAITING_LOCK, so both this result and the
   * repeating preview results run the lock check in process.
   */
  private void lockFocus() {
    try {
      // 请求对焦，以捕获静态图片
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
      mState = STATE_WAITING_LOCK;
      LogHelper.d(TAG, "锁定状态：" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_LOCK) + "\t" + mImageCaptureBuilder.get(CaptureRequest.CONTROL_AWB_LOCK));
      // 后台线程运行回调，返回捕获结果
      mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets STATE_PREVIEW first so results arriving meanwhile are ignored. It then stops the burst's
   * repeating request, cancels AF in AUTO mode, and restores continuous AF, AE, auto control,
   * torch and idle triggers before repeating again with mAfCaptureCallback. AF and AE regions from
   * the last tap stay on the builder.
   */
  private void unlockFocus() {
    if (mImageCaptureBuilder == null || mCaptureSession == null) {
      return;
    }
    LogHelper.i(TAG,"unlockFocus----1");
    try {
      mState = STATE_PREVIEW;
      mCaptureSession.stopRepeating();
      LogHelper.i(TAG,"unlockFocus----2");
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
      mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
      mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
      LogHelper.i(TAG,"unlockFocus----4");
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
      mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
      mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler); // 全程调用，返回预览数据
      LogHelper.i(TAG,"unlockFocus----5");
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Capture a still picture. This method should be called when we get a response in
   * {@link #mAfCaptureCallback} from {@link #lockFocus()}.
   */
  public void captureStillPicture() {
    if(stopTakePicture){
      LogHelper.i(TAG,"已经调用停止拍照直接返回");
      return;
    }
    try {
      //拍摄照片的一些配置
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AF_MODE)); // 聚焦模式
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_MODE));

      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, mImageCaptureBuilder.get(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE));
      mImageCaptureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH); // 闪光
      // Computed from the latest device angle at the moment the burst starts, and not updated
      // while it runs.
      mImageCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(mDeviceOrientation));
      mImageCaptureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
      // The focus lock's and the precapture's START go no further than their own requests: the
      // repeating still request would send them again on every frame.
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
      // Carries any zoom crop from handleZoom into the burst.
      Rect zoom = mImageCaptureBuilder.get(CaptureRequest.SCALER_CROP_REGION);
      if (zoom != null) {
        mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
      }
      // Raised before the repeating request starts so the listener accepts the burst's first
      // JPEGs.
      saveImageFlag.set(true);
      mCaptureSession.setRepeatingRequest(mImageCaptureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
          try {
            captureResultBlockingQueue.put(result);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }, mBackgroundHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same rounding and sensor math as setPictureRotate, but returns 0 for ORIENTATION_UNKNOWN.
   * Example: back lens, sensor 90, device 265 rounds to 270, giving (90 + 270 + 360) % 360 = 0;
   * front lens, sensor 270, device 0 gives 270.
   */
  private int getJpegOrientation(int orientation) {
    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
      return 0;
    }

    int sensorOrientation = mCameraCharacteristics.get(
            CameraCharacteristics.SENSOR_ORIENTATION);

    // Round device orientation to a multiple of 90
    orientation = (orientation + 45) / 90 * 90;

    // Reverse device orientation for front-facing cameras
    boolean facingFront = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
            == CameraCharacteristics.LENS_FACING_FRONT;
    if (facingFront) {
      orientation = -orientation;
    }

    // Calculate desired JPEG orientation relative to camera orientation to make
    // the image upright relative to the device orientation
    int jpegOrientation = (sensorOrientation + orientation + 360) % 360;
    LogHelper.d(TAG, "jpegOrientation: " + jpegOrientation);

    return jpegOrientation;
  }

  @Override
  public boolean isFrontCamera() {
    // Decided by the id alone, not by LENS_FACING.
    return mCameraId == 1;
  }

  @Override
  public com.tormerel.dental.camera.model.Size getPreviewSize() {
    return previewSize;
  }

  @Override
  public int getPreviewWidth() {
    return previewSize.width;
  }

  @Override
  public int getPreviewHeight() {
    return previewSize.height;
  }

  @Override
  public void switchCamera() {
    // XOR with 1 swaps 0 and 1.
    mCameraId = mCameraId ^ 1;
    LogHelper.d(TAG, "switchCamera: mCameraId: " + mCameraId);
    releaseCamera();
    // releaseCamera does not clear mPreviewSurface, so the reopened device's onOpened builds its
    // session on the same preview surface.
    openCamera();
  }
  protected static final int PROCESS_INTERVAL = 10;
  /**
   * Swaps width and height when getRotation reports 90 or 270; for example, 1080 by 1920 becomes
   * 1920 by 1080 before getSuitableSize runs.
   */
  private Size chooseOptimalSize(Size[] sizes, int width, int height, Size aspectRatio) {
    int rotation = getRotation();
    boolean swapRotation = rotation == 90 || rotation == 270;
    int rotatedWidth = width;
    int rotatedHeight = height;
    if (swapRotation) {
      rotatedWidth = height;
      rotatedHeight = width;
    }
    return getSuitableSize(sizes, rotatedWidth, rotatedHeight, aspectRatio);
  }

  /**
   * 获取当前的控件方向
   */
  private int getRotation() {
    WindowManager windowManager = mActivity.getWindowManager();
    int displayRotation = windowManager.getDefaultDisplay().getRotation();

    int degrees = 0;
    switch (displayRotation) {
      case Surface.ROTATION_0:
        degrees = 90;
        break;
      case Surface.ROTATION_90:
        degrees = 0;
        break;
      case Surface.ROTATION_180:
        degrees = 270;
        break;
      case Surface.ROTATION_270:
        degrees = 180;
        break;
      default:
        degrees = displayRotation;
        break;
    }

    int sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    degrees = (degrees + sensorOrientation + 270) % 360;

    mDisplayRotate = degrees;
    return degrees;
  }

  /**
   * 获取与控件宽高最匹配的尺寸,并且之比和预览尺寸之比一致
   */
  private Size getSuitableSize(Size[] sizes, int width, int height, Size aspectRatioSize) {
    int minDelta = Integer.MAX_VALUE; // 最小的差值，初始值应该设置大点保证之后的计算中会被重置
    int index = 0; // 最小的差值对应的索引坐标
    float aspectRatio = aspectRatioSize.getHeight() * 1.0f / aspectRatioSize.getWidth();
    LogHelper.d(TAG, "getSuitableSize. aspectRatio: " + aspectRatio);
    for (int i = 0; i < sizes.length; i++) {
      Size size = sizes[i];

      // 先判断比例是否相等
      if (size.getWidth() * aspectRatio == size.getHeight()) {
        int delta = Math.abs(width - size.getWidth());
        if (delta == 0) {
          return size;
        }
        if (minDelta > delta) {
          minDelta = delta;
          index = i;
        }
      }
    }
    return sizes[index];
  }

  @Override
  public void setCameraParameters() {

  }

  @Override
  public void toggleFlashlight(boolean on) {

  }

  /**
   * @param zoomIn true 表示放大焦距，false表示缩小焦距
   */
  @Override
  public void handleZoom(boolean zoomIn) {
    if (mCameraDevice != null && mCameraCharacteristics != null && mImageCaptureBuilder != null) {
      float maxZoom = (mCameraCharacteristics.get(
              CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)).floatValue();
      LogHelper.d(TAG, "handleZoom: maxZoom: " + maxZoom);

      int MAX_ZOOM_LEVEL = 100;
      if (zoomIn) {
        if (mZoom < MAX_ZOOM_LEVEL) {
          mZoom++;
        }
      } else if (mZoom > 0) {
        mZoom--;
      }
      LogHelper.d(TAG, "handleZoom: mZoom: " + mZoom);
      // 按级别进行缩放，举例：按级别来缩放，可以从1到100，举例放100级别，要缩放mMaxDigitalZoom倍
      Rect activeRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      int baseW = (int) ((activeRect.width() - (activeRect.width() / maxZoom)) / (MAX_ZOOM_LEVEL * 2));
      int baseH = (int) ((activeRect.height() - (activeRect.height() / maxZoom)) / (MAX_ZOOM_LEVEL * 2));
      int cropW = baseW * mZoom;
      int cropH = baseH * mZoom;

      LogHelper.d(TAG, "handleZoom: cropW: " + cropW + ", cropH: " + cropH);
      Rect cropRect = new Rect(activeRect.left + cropW, activeRect.top + cropH,
              activeRect.right - cropW,
              activeRect.bottom - cropH);

      mImageCaptureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
      // Rebuilding folds in everything currently on the builder, and startPreview then replaces
      // any running repeating request, a burst included.
      mPreviewRequest = mImageCaptureBuilder.build();
      startPreview();
    }
  }

  /**
   * 在点击位置聚焦，两次聚焦至少间隔2秒
   */
  @Override
  public void focusOnPoint(double x, double y, int areaFocusWidth, int areaFocusHeight, int previewViewWidth, int previewViewHeight, String description) {
    if (focusTimestamp != 0 && (System.currentTimeMillis() - focusTimestamp) < 2000) {
      LogHelper.i(TAG, "聚焦太频繁");
      return;
    }
    focusTimestamp = System.currentTimeMillis();
    if (mCameraDevice == null || mImageCaptureBuilder == null || mCaptureSession == null) {
      return;
    }
    if (stopTakePicture) {
      LogHelper.i(TAG, "已经调用停止拍照直接返回");
      return;
    }
    // compareAndSet clears the flag only when a burst is running, so unlockFocus runs once per
    // tap, and only for an active burst.
    if (saveImageFlag.compareAndSet(true, false)) {
      LogHelper.i(TAG, "点击聚焦,取消聚焦---1");
      unlockFocus();
      LogHelper.i(TAG, "点击聚焦,取消聚焦成功---2");
      saveImageFlag.set(false);
    }
    // The region and trigger changes run 150 ms later on the background handler, after unlockFocus
    // has restored the repeating preview.
    mBackgroundHandler.postDelayed(() -> {
      Rect focusRect = getRect(x, y, previewViewWidth, previewViewHeight);
      LogHelper.d(TAG, "view size [" + previewViewWidth + "*" + previewViewHeight + "]," +
              "preview size [" + previewSize.width + "*" + previewSize.height + "]," + "计算后聚焦区域位置=" + focusRect.flattenToString());

      // The same box weights both AF and AE; both START triggers stay on the builder until this
      // tagged request completes and onCaptureCompleted resets them.
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusRect, MeteringRectangle.METERING_WEIGHT_MAX)});
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusRect, MeteringRectangle.METERING_WEIGHT_MAX)});
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);// 必须先转换成自动聚焦
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START); // 触发对焦
      mImageCaptureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
      mImageCaptureBuilder.setTag(FOCUS_TAG);
      try {
        LogHelper.i(TAG,"点击聚焦3.1");
        mCaptureSession.capture(mImageCaptureBuilder.build(), mAfCaptureCallback, mBackgroundHandler);
        LogHelper.i(TAG,"点击聚焦3.2");
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    }, 150);
  }

  /**
   * Zero means no tap yet, which lets the first tap through.
   */
  long focusTimestamp;

  /**
   * Maps a tap in view pixels to active-array pixels in three steps: undo the preview's center
   * crop in the view, undo the display rotation, then scale into the request's crop region. It
   * ends with a box 15% of the crop region's width and height around that point.
   */
  Rect getRect(double x, double y, int previewViewWidth, int previewViewHeight) {
    // Sets mDisplayRotate for the display's rotation at the tap.
    getRotation();
    int realPreviewWidth = mPreviewSize.getWidth();
    int realPreviewHeight = mPreviewSize.getHeight();

    if (90 == mDisplayRotate || 270 == mDisplayRotate) {
      realPreviewWidth = mPreviewSize.getHeight();
      realPreviewHeight = mPreviewSize.getWidth();
    }
    double imgScale;
    double horizontalOffset = 0;
    double verticalOffset = 0;
    // surfaceView比例大
    if (realPreviewHeight * previewViewWidth > realPreviewWidth * previewViewHeight) {
      imgScale = previewViewWidth * 1.0 / realPreviewWidth;
      // 在高度上偏移的一半的真实像素距离
      verticalOffset = (realPreviewHeight - previewViewHeight / imgScale) * 0.5;

    } else {
      imgScale = previewViewHeight * 1.0 / realPreviewHeight;
      // 在宽度上偏移的一半的真实像素距离
      horizontalOffset = (realPreviewWidth - previewViewWidth / imgScale) * 0.5;
    }
    // 屏幕点恢复为图片点,也是相对于预览图片左上角点坐标
    x = x / imgScale + horizontalOffset;
    y = y / imgScale + verticalOffset;

    // 90和270旋转图片
    if (90 == mDisplayRotate) {
      double temp = x;
      x = y;
      y = mPreviewSize.getHeight() - temp;
    } else if (270 == mDisplayRotate) {
      double temp = x;
      x = mPreviewSize.getWidth() - y;
      y = temp;
    }

    // 预览请求未设置裁剪区域时使用整个传感器区域
    Rect rect = mPreviewRequest.get(CaptureRequest.SCALER_CROP_REGION);
    if (rect == null) {
      LogHelper.e(TAG, "can't get crop region");
      rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    int cropW = rect.width();
    int cropH = rect.height();

    // Continuing the example: a 4000 by 3000 crop region gives 1080 * 4000 = 1440 * 3000, so the
    // else branch applies, with imgScale = 4000 / 1440 = 2.778 and no offset. The point becomes
    // (2000, 1500), and the box spans 1700 to 2300 by 1275 to 1725.
    if (mPreviewSize.getHeight() * cropW > mPreviewSize.getWidth() * cropH) {
      imgScale = cropH * 1.0 / mPreviewSize.getHeight();
      verticalOffset = 0;
      // 宽度偏移出去的隐藏部分，使得占了全部预览图像的进行对焦，而不是仅仅可见部分
      horizontalOffset = (cropW - imgScale * mPreviewSize.getWidth()) * 0.5;
    } else {
      imgScale = cropW * 1.0 / mPreviewSize.getWidth();
      horizontalOffset = 0;
      // 高度偏移出去的隐藏部分，使得占到全部预览图像的进行对焦，而不是仅仅可见部分
      verticalOffset = (cropH - (imgScale * mPreviewSize.getHeight())) * 0.5;
    }
    // 预览图像中的位置（含隐藏区域）
    x = x * imgScale + horizontalOffset + rect.left;
    y = y * imgScale + verticalOffset + rect.top;

    // 聚焦区域占裁剪区域宽高的比例
    double areaSize = 0.15;
    Rect focusRect = new Rect();
    // Near an edge of the crop region the box is clipped, so it can be smaller than 15%.
    focusRect.left = clamp((int) (x - areaSize / 2 * rect.width()), rect.left, rect.right);
    focusRect.right = clamp((int) (x + areaSize / 2 * rect.width()), rect.left, rect.right);
    focusRect.top = clamp((int) (y - areaSize / 2 * rect.height()), rect.top, rect.bottom);
    focusRect.bottom = clamp((int) (y + areaSize / 2 * rect.height()), rect.top, rect.bottom);
    return focusRect;
  }

  /**
   * Bounds are inclusive, so a value equal to min or max is returned unchanged.
   */
  private int clamp(int x, int min, int max) {
    if (x < min) {
      return min;
    } else if (x > max) {
      return max;
    }
    return x;
  }


  @Override
  public byte[] getPreviewImage(int w, int h) {
    return previewImageData;
  }

  private byte[] previewImageData;

  @Override
  public String getCamera() {
    if (mCameraDevice == null) {
      return "";
    }
    return mCameraDevice.toString();
  }

  @Override
  public byte[] cropRoi(int rw, int rh/*RecognizeFragment width, height*/) {
    if (previewImageData == null || previewImageData.length <= 0) {
      return new byte[0];
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap bitmap = BitmapFactory.decodeByteArray(previewImageData, 0, previewImageData.length, options);

    bitmap = ImageUtil.rotateBitmap(bitmap, getLatestRotation(), 1);
    bitmap = Bitmap.createScaledBitmap(bitmap, rw, rh, false);
    int offsetX = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_x", 0);
    int offsetY = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_offset_y", 0);
    int crop_model = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("crop_model", 1);

    DisplayMetrics dm = UiUtil.getRealSize(mActivity);
    Matrix matrix = new Matrix();
    RectF srcRect = new RectF(0, 0,dm.widthPixels,dm.heightPixels);
    RectF dstRect = new RectF(0, 0, rw, rh);

    int cropWidth = (int) (rw * 0.25);
    int cropHeight = 110;
    int yHeightMove = 50;
    int left = ((rw - cropWidth) / 2)+offsetX;
    int top;
    if (crop_model == 0) {
      top = ((dm.heightPixels - cropHeight) / 2);
      matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.START);
    } else if (crop_model == 1) {
      top = ((rh - cropHeight) / 2);
      matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
    } else {
      top =((dm.heightPixels - cropHeight) / 2) + offsetY-yHeightMove;
      matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.END);
    }
    LogHelper.d(TAG,"crop left="+left+",top="+top);
    float[] pointsFrom = {srcRect.centerX(), srcRect.centerY()};
    float[] pointsTo = new float[pointsFrom.length];
    matrix.mapPoints(pointsTo, pointsFrom);

    left = (int) pointsTo[0] - cropWidth / 2;
    top = (int) pointsTo[1] - cropHeight / 2;
    LogHelper.d(TAG,"crop left="+left+",top="+top);
    Bitmap cropped  = ImageUtil.cropBitmap(bitmap, left, top, cropWidth, cropHeight);
    byte[] jpegData = ImageUtil.bitmapTojpegbytearray(cropped);
    // Both bitmaps are recycled only after the JPEG bytes are produced.
    bitmap.recycle();
    cropped.recycle();
    return jpegData;
  }

  @Override
  public int getSupportHardwareLevel() {
    if (mCameraCharacteristics == null) {
      return 0;
    }
    Integer level = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    return level == null ? 0 : level;
  }

  @Override
  public void startPreview(SurfaceHolder holder) {
    if (holder == null) {
      return;
    }
    mPreviewSurface = holder.getSurface();
    stopTakePicture = false;
    if (mCaptureSession != null) {
        try {
            mCaptureSession.stopRepeating();
            mCaptureSession.abortCaptures();
        } catch (CameraAccessException e) {
            LogHelper.d(TAG, "stop repeating failed.", e);
        }
    }
    SystemClock.sleep(100);
    initPreviewRequest();
  }

  @Override
  public void startPreview(SurfaceTexture surface) {
    if (surface == null) {
      return;
    }
    stopTakePicture = false;
    surface.setDefaultBufferSize(previewSize.width, previewSize.height);
    mPreviewSurface = new Surface(surface);
    initPreviewRequest();
    startPreview();
  }

  @Override
  public void takePicture(PictureCallback raw, PictureCallback jpeg, ErrorCallback error) {
    LogHelper.d(TAG,"聚焦后拍照");
    captureStillPicture();
  }

  @Override
  public void stopTakePicture() {
    LogHelper.d(TAG,"停止拍照");
    //修改拍照标志
    mState = STATE_PREVIEW;
    // The preview's JPEGs are no longer saved, nor paired with the results left by the burst.
    saveImageFlag.set(false);
    captureResultBlockingQueue.clear();
    if (mCaptureSession != null) {
      try {
        mCaptureSession.stopRepeating();
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    }
    startPreview();
    LogHelper.d(TAG,"停止拍照成功");
  }
}
