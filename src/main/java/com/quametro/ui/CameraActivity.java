/*
 * Runs a full-screen capture screen that shows a live camera preview, takes one JPEG shot, shows
 * it for review, and returns it to the caller as a saved file. startScan opens the camera once the
 * preview surface exists, either directly or through surfaceCreated. stopScan closes it on pause,
 * on close and when the camera is switched. The picture callback decodes, scales and rotates the
 * shot into selectImage, which holds the review state that onResume, cancel and check all branch
 * on. An orientation listener keeps devicePortrait current while previewing and is disabled from
 * capture until cancel.
 */
package com.quametro.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.camera.CameraFacing;
import com.quametro.camera.CameraManager;
import com.quametro.camera.OpenCamera;
import com.quametro.manager.YabbManager;
import com.quametro.util.BitmapUtils;
import com.quametro.util.UtilDisplay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraActivity extends CommonFragmentActivity implements View.OnClickListener, SurfaceHolder.Callback {
    public SurfaceView surfaceView;
    public CameraManager cameraManager;
    /**
     * True from surfaceCreated until surfaceDestroyed; decides whether startScan can open the
     * camera at once or must wait for the surface callback.
     */
    public boolean hasSurface = false;
    public boolean isFlash = false;
    /**
     * Set when a shot is requested; takeCamera describes when it is cleared.
     */
    public boolean isTakeCamera = false;
    public ImageView shotImageView;
    /**
     * The captured, scaled and rotated shot under review, or null while previewing; non-null means
     * the screen is in review mode.
     */
    public Bitmap selectImage;
    /**
     * Orientation index from getOrientation: 0 to 3, or -1 when the sensor angle falls between
     * ranges.
     */
    public int devicePortrait;
    public OrientationEventListener mOrientationListener;
    public ConstraintLayout layoutCheck = null;
    public ConstraintLayout layoutBottom = null;
    public ConstraintLayout layoutTop = null;
    public ImageButton btnRotate = null;
    public IconButton btnFlash = null;
    public IconButton btnCancel = null;
    public IconButton btnCheck = null;
    public IconButton btnClose = null;
    public ImageButton btnTake = null;

    /**
     * Toggled by ratateCamera and read by the picture callback to choose rotation and mirroring.
     */
    public CameraFacing currentCamera = CameraFacing.BACK;

    public Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    public Camera.PictureCallback mJPEGPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            // Disabling the listener fixes devicePortrait at its capture-time value; cancel
            // re-enables it.
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.disable();
            }

            layoutTop.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            layoutCheck.setVisibility(View.VISIBLE);

            // Any previous shot is recycled before being replaced, so its pixel memory is
            // released.
            if (selectImage != null) {
                selectImage.recycle();
                selectImage = null;
            }

            // Decodes the JPEG bytes delivered by takePicture; a null result skips scaling,
            // rotation and display.
            Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length, null);

            if (original != null) {
                Point newSize = BitmapUtils.newSizeByBitmap(CameraActivity.this, original);
                selectImage = Bitmap.createScaledBitmap(original, newSize.x, newSize.y, true);

                // Only images wider than tall are rotated. For example, the back camera with
                // devicePortrait 0 or -1 falls to the default case and turns the bitmap 90
                // degrees.
                if (selectImage.getWidth() > selectImage.getHeight()) {
                    Matrix matrix = new Matrix();

                    if (currentCamera == CameraFacing.BACK) {
                        switch (devicePortrait) {
                            case 1:
                                matrix.setRotate(180);
                                break;
                            case 2:
                                matrix.setRotate(-90f);
                                break;
                            case 3:
                                matrix.setRotate(0);
                                break;
                            default:
                                matrix.setRotate(90);
                        }
                    } else {
                        // Front camera images are mirrored horizontally.
                        matrix.preScale(-1, 1);
                        // Because preRotate is applied after preScale, points are rotated first
                        // and then flipped. The angles for index 2 and the default case have the
                        // opposite sign to the back-camera branch.
                        switch (devicePortrait) {
                            case 1:
                                matrix.preRotate(180);
                                break;
                            case 2:
                                matrix.preRotate(90f);
                                break;
                            case 3:
                                matrix.preRotate(0);
                                break;
                            default:
                                matrix.preRotate(-90);
                        }
                    }

                    // The filtered createBitmap call produces a new rotated bitmap that replaces
                    // the scaled one in selectImage.
                    selectImage = Bitmap.createBitmap(selectImage, 0, 0, selectImage.getWidth(), selectImage.getHeight(), matrix, true);
                }

                shotImageView.setVisibility(View.VISIBLE);
                shotImageView.setImageBitmap(selectImage);

                // The preview stays stopped while the shot is reviewed and cancel restarts it; a
                // RuntimeException from the camera is only logged.
                try {
                    cameraManager.stopPreview();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why it comes ahead of
        // layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        surfaceView = findViewById(R.id.preview_view);
        shotImageView = findViewById(R.id.shotImageView);
        layoutTop = findViewById(R.id.layoutTop);
        layoutBottom = findViewById(R.id.layoutBottom);
        layoutCheck = findViewById(R.id.layoutCheck);

        btnRotate = findViewById(R.id.btnRotate);
        btnRotate.setOnClickListener(this);
        btnFlash = findViewById(R.id.btnFlash);
        btnFlash.setOnClickListener(this);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnCheck = findViewById(R.id.btnCheck);
        btnCheck.setOnClickListener(this);
        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);
        btnTake = findViewById(R.id.btnTake);
        btnTake.setOnClickListener(this);

        // ratateCamera only switches between camera ids 0 and 1, so the switch button is hidden
        // when fewer than two cameras exist.
        if (Camera.getNumberOfCameras() < 2) {
            btnRotate.setVisibility(View.GONE);
        }

        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Also stores -1 when the angle is between ranges; the picture callback's switches
                // treat that like index 0 through their default case.
                devicePortrait = getOrientation(orientation);
            }
        };

        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    @Override
    public void onDestroy() {
        // Disabled under the same check used to enable it in onCreate, so sensor updates stop with
        // the activity.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.disable();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The camera is closed on every pause; onResume reopens it unless a shot is under review.
        stopScan();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With a shot under review, the camera stays closed and the review layout is rebuilt from
        // selectImage instead of restarting the preview.
        if (selectImage == null) {
            startScan();
        } else {
            layoutTop.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            layoutCheck.setVisibility(View.VISIBLE);
            shotImageView.setVisibility(View.VISIBLE);
            shotImageView.setImageBitmap(selectImage);
        }

        // Screen tracking is skipped when the tracker is null.
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();

        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "Camera Screen", null);
        }
    }

    public final void stopScan() {
        // Any exception is swallowed, including the one raised when cameraManager was never
        // created because the device reports no camera feature.
        try {
            cameraManager.stopPreview();
            cameraManager.closeDriver();

            // If the surface was not created yet, the callback added by startScan is removed, so a
            // late surfaceCreated cannot open the camera while paused.
            if (!hasSurface) {
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                surfaceHolder.removeCallback(this);
            }
        } catch (Exception e) {
            // do nothing.
        }
    }

    public final void startScan() {
        // Without the camera feature nothing is started and cameraManager stays null.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (cameraManager == null) {
                cameraManager = new CameraManager(getApplication());
            }

            SurfaceHolder surfaceHolder = surfaceView.getHolder();

            // The surface may already exist after a resume or a camera switch; otherwise
            // initCamera runs later from surfaceCreated.
            if (hasSurface) {
                initCamera(surfaceHolder);
            } else {
                surfaceHolder.addCallback(this);
            }
        }
    }

    public final void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            return;
        }

        try {
            // This check means repeated calls from startScan and surfaceCreated open the driver at
            // most once.
            if (cameraManager.isOpen()) {
                return;
            }

            cameraManager.openDriver(surfaceHolder);

            // changeLayout runs between openDriver and startPreview and swallows its own
            // exceptions, so a sizing failure never blocks the preview.
            changeLayout();

            cameraManager.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public final void changeLayout() {
        try {
            Point cameraMaxSize = cameraManager.getScreenSize();
            Point cameraMax = cameraManager.getPreviewSize();

            // Example: preview size (1080, 1920) gives a ratio of 1920 / 1080 ≈ 1.778; with a
            // screen width of 1080 the preview height becomes round(1080 × 1.778) = 1920.
            float ratio = (cameraMax.y / (cameraMax.x * 1.0f));

            int width = cameraMaxSize.x;
            int height = Math.round(width * ratio);

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = height;
            surfaceView.setLayoutParams(lp);

            lp = (ConstraintLayout.LayoutParams) layoutBottom.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The bottom bar takes the remaining screen height. With a screen height of 2340 and a
            // preview height of 1920 it gets 420 px, and it is never smaller than 80 dp.
            lp.height = cameraMaxSize.y - height;

            if (lp.height < (UtilDisplay.dp2px(80, this))) {
                lp.height = UtilDisplay.dp2px(80, this);
            }

            layoutBottom.setLayoutParams(lp);
        } catch (Exception e) {
            // do nothing.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stops a second creation event from reopening the camera while the flag is already set.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is reset; the camera itself is closed by stopScan.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }


    /**
     * Returns from review to live preview: re-enables orientation tracking, allows another shot,
     * restores the controls, and releases the reviewed bitmap before restarting the preview.
     */
    public final void cancel() {
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }

        isTakeCamera = false;

        layoutTop.setVisibility(View.VISIBLE);
        layoutBottom.setVisibility(View.VISIBLE);
        layoutCheck.setVisibility(View.GONE);

        shotImageView.setVisibility(View.GONE);
        // The view drops its reference before the bitmap is recycled, so it never draws a recycled
        // bitmap.
        shotImageView.setImageBitmap(null);

        if (selectImage != null) {
            selectImage.recycle();
            selectImage = null;
        }

        try {
            cameraManager.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public final void check() {
        // Does nothing when no shot is under review.
        if (selectImage != null && !selectImage.isRecycled()) {
            File tempFile = MediaStorage.getInstance().createTempPhotoFile(this);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compresses at JPEG quality 100 into memory first, then copies the bytes to the temp
            // file.
            selectImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            try {
                // try-with-resources closes the file stream even when writing fails.
                try (OutputStream fos = new FileOutputStream(tempFile)) {
                    bytes.writeTo(fos);
                }
                bytes.close();

                selectImage.recycle();
                selectImage = null;

                // The caller receives the absolute file path under the extra key "image_path",
                // together with RESULT_OK.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("image_path", tempFile.getAbsolutePath());
                setResult(RESULT_OK, resultIntent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons are distinct views, so at most one branch runs per click.
        if (btnRotate == v) {
            ratateCamera();
        }

        if (btnFlash == v) {
            flashCamera();
        }

        if (btnCancel == v) {
            cancel();
        }

        if (btnCheck == v) {
            check();
        }

        if (btnClose == v) {
            // Closes the camera before finishing.
            stopScan();
            finish();
        }

        if (btnTake == v) {
            takeCamera();
        }
    }

    public final void takeCamera() {
        try {
            // Blocks a second takePicture while one is pending or being reviewed. Only cancel
            // or a failed request clears the flag.
            if (isTakeCamera) {
                return;
            }

            isTakeCamera = true;

            OpenCamera openCamera = cameraManager.getCamera();

            // When no camera is open, the flag is reset so the shutter button works again.
            if (openCamera != null) {
                openCamera.getCamera().takePicture(mShutterCallback, null, mJPEGPictureCallback);
            } else {
                isTakeCamera = false;
            }

        } catch (Exception e) {
            // Any exception from the request also resets the flag.
            isTakeCamera = false;
        }
    }

    public final void flashCamera() {
        if (cameraManager != null) {
            // isFlash flips only while a camera is open, so it always matches the last torch
            // request sent to the manager.
            if (cameraManager.isOpen()) {
                isFlash = !isFlash;
                cameraManager.setTorch(isFlash);
            }
        }
    }

    public final void ratateCamera() {
        if (cameraManager != null) {
            if (cameraManager.isOpen()) {
                // The current driver is closed before the id changes. startScan then reopens with
                // the new id, immediately if the surface exists or later through surfaceCreated.
                stopScan();

                // Id 0 is used for the back camera and id 1 for the front camera.
                int cameraId = 0;

                if (currentCamera == CameraFacing.FRONT) {
                    currentCamera = CameraFacing.BACK;
                    cameraId = 0;
                } else {
                    currentCamera = CameraFacing.FRONT;
                    cameraId = 1;
                }

                cameraManager.setManualCameraId(cameraId);

                startScan();
            }
        }
    }


    /**
     * Maps the sensor orientation in degrees to a device orientation index.
     *
     * @param orientation sensor orientation in degrees
     * @return 0 to 3 for the four device orientations, -1 in between
     */
    public final int getOrientation(int orientation) {
        // Example: 15 and 345 give 0, 90 gives 1, 180 gives 2 and 270 gives 3, while 45 or 135
        // fall into a gap and give -1.
        if ((orientation >= 0 && orientation <= 30) || (orientation >= 330 && orientation <= 360)) {
            return 0;
        }

        if (orientation >= 60 && orientation <= 120) {
            return 1;
        }

        if (orientation >= 150 && orientation <= 210) {
            return 2;
        }

        if (orientation >= 240 && orientation <= 300) {
            return 3;
        }

        return -1;
    }

}
