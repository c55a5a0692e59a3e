/*
 * Everything that touches the camera is synchronized on the manager, so calls from different
 * threads take turns. openDriver must come first: it opens the camera once, reusing it until
 * closeDriver, then configures it and binds the preview surface. Configuring also fills screenSize
 * and previewSize, which the getters hand out. startPreview and stopPreview keep the previewing
 * flag in step with the driver, and closeDriver releases the camera and clears both.
 */
package com.quametro.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Opens the camera through android.hardware.Camera, shows its preview on a SurfaceHolder in the
 * screen's orientation and switches the torch. The preview size is the camera's size closest to
 * the screen's aspect ratio.
 */
public final class CameraManager {

    private final Context context;
    private OpenCamera camera;
    private boolean previewing;
    /**
     * -1 means no choice, and OpenCamera.open then takes the first back camera.
     */
    private int requestedCameraId = -1;
    private final Point screenSize = new Point();
    private final Point previewSize = new Point();

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized OpenCamera getCamera() {
        return camera;
    }

    /** The camera id that the next openDriver opens: 0 back, 1 front. */
    public synchronized void setManualCameraId(int cameraId) {
        requestedCameraId = cameraId;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // An already open camera is kept; a new one is opened only after closeDriver has cleared
        // the field.
        OpenCamera theCamera = camera;
        if (theCamera == null) {
            theCamera = OpenCamera.open(requestedCameraId);
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            camera = theCamera;
        }
        // This runs on every call, even for a camera that was already open, so a reopen picks up
        // the current display rotation.
        configure(theCamera);
        theCamera.getCamera().setPreviewDisplay(holder);
    }

    private void configure(OpenCamera openCamera) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        display.getRealSize(screenSize);

        int degrees;
        switch (display.getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        int displayOrientation;
        if (openCamera.getFacing() == CameraFacing.FRONT) {
            // The front image is mirrored, so the sum is turned back the other way. Front sensor
            // at 270 with the display at 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. Back
            // sensor at 90 with the display at 0: (90 - 0 + 360) % 360 = 90, which is portrait.
            displayOrientation = (360 - (openCamera.getOrientation() + degrees) % 360) % 360;
        } else {
            displayOrientation = (openCamera.getOrientation() - degrees + 360) % 360;
        }
        boolean portrait = displayOrientation % 180 != 0;

        Camera theCamera = openCamera.getCamera();
        Camera.Parameters parameters = theCamera.getParameters();
        // Camera sizes are landscape; compare them with the screen turned the same way.
        float screenRatio = portrait ? screenSize.y / (float) screenSize.x : screenSize.x / (float) screenSize.y;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                float diff = Math.abs(size.width / (float) size.height - screenRatio);
                // Differences within 0.01 of the best count as a tie, and the wider size wins. For
                // a 1080x1920 portrait screen the ratio is about 1.778: 1920x1080 and 1280x720
                // both differ by 0, so 1920x1080 is kept.
                if (best == null || diff < bestDiff - 0.01f || (Math.abs(diff - bestDiff) <= 0.01f && size.width > best.width)) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        Camera.Size picture = null;
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        // The picture size is the widest one within 0.01 of the preview's ratio. When none
        // matches, or no preview size was chosen, the camera's own picture size stays.
        if (pictureSizes != null && best != null) {
            float ratio = best.width / (float) best.height;
            for (Camera.Size size : pictureSizes) {
                if (Math.abs(size.width / (float) size.height - ratio) <= 0.01f && (picture == null || size.width > picture.width)) {
                    picture = size;
                }
            }
        }
        if (picture != null) {
            parameters.setPictureSize(picture.width, picture.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        theCamera.setParameters(parameters);
        theCamera.setDisplayOrientation(displayOrientation);

        // The size is read back after setParameters, so previewSize holds the size in use even
        // when none was chosen. For portrait, width and height are swapped so the width runs
        // across the screen.
        Camera.Size actual = theCamera.getParameters().getPreviewSize();
        if (portrait) {
            previewSize.set(actual.height, actual.width);
        } else {
            previewSize.set(actual.width, actual.height);
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.getCamera().release();
            camera = null;
            // Releasing ends the preview, so the flag is reset and a later stopPreview does
            // nothing.
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null) {
            camera.getCamera().startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.getCamera().stopPreview();
            previewing = false;
        }
    }

    public synchronized void setTorch(boolean newSetting) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getCamera().getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            String mode = newSetting ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            // A mode the camera doesn't list leaves the parameters untouched, so on a camera
            // without a flash this call does nothing.
            if (flashModes != null && flashModes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.getCamera().setParameters(parameters);
            }
        }
    }

    /** The display's full size in pixels, as measured by openDriver. */
    public Point getScreenSize() {
        // The same Point object is returned on every call, and each openDriver overwrites its
        // contents.
        return screenSize;
    }

    /** The preview size in the screen's orientation (width across the screen), set by openDriver. */
    public Point getPreviewSize() {
        return previewSize;
    }
}
