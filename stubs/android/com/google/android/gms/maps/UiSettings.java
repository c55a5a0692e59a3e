// Stand-in for Google Maps (play-services-maps; its renderer lives in the Play services APK): keeps what it is given and draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGesturesEnabled = true;

    UiSettings() { }

    public void setAllGesturesEnabled(boolean enabled) { allGesturesEnabled = enabled; }
}
