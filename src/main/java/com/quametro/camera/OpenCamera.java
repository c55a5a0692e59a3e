package com.quametro.camera;

import android.hardware.Camera;

/**
 * A camera opened through android.hardware.Camera, with its id, facing and sensor orientation.
 */
public final class OpenCamera {

    private final int index;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public OpenCamera(int index, Camera camera, CameraFacing facing, int orientation) {
        this.index = index;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    /**
     * Opens the camera with the given id, or the first back camera when the id is -1 or out of
     * range; null when the device has no camera.
     */
    public static OpenCamera open(int cameraId) {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int index = cameraId;
        if (index < 0 || index >= count) {
            index = 0;
            while (index < count) {
                Camera.getCameraInfo(index, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
                index++;
            }
            if (index == count) {
                index = 0;
            }
        }
        Camera.getCameraInfo(index, info);
        Camera camera = Camera.open(index);
        if (camera == null) {
            return null;
        }
        CameraFacing facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraFacing.FRONT : CameraFacing.BACK;
        return new OpenCamera(index, camera, facing, info.orientation);
    }

    public int getIndex() {
        return index;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    /** Clockwise rotation of the sensor image, in degrees (0, 90, 180 or 270). */
    public int getOrientation() {
        return orientation;
    }
}
