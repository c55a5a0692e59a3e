// Stand-in for Google Maps (play-services-maps; its renderer lives in the Play services APK): keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng latLng) { position = latLng; return this; }
    public MarkerOptions title(String text) { title = text; return this; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
}
