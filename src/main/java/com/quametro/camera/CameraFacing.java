package com.quametro.camera;

/**
 * Which way a camera looks, as android.hardware.Camera.CameraInfo tells it.
 */
public enum CameraFacing {
    BACK,
    FRONT
}
