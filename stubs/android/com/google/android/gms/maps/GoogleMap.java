// Stand-in for Google Maps (play-services-maps; its renderer lives in the Play services APK): keeps what it is given and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, camera target and zoom, map type and my-location flag in fields, and renders
 * nothing.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0, MAP_TYPE_NORMAL = 1;

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget;
    private float cameraZoom;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    GoogleMap() { }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() { markers.clear(); }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    /**
     * Jumps at once, where the real map animates the camera.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setMapType(int type) { mapType = type; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
}
