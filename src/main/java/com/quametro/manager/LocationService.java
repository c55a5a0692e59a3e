/*
 * Obtains the device location once and reports it. startLocationService registers onLocationChange
 * with the network and/or GPS provider and uses that provider's last known fix right away if one
 * exists. The first fix the listener receives removes the updates. Each fix is stored as
 * myPosition and, when the saved user has a phone and password and both coordinates are non-zero,
 * posted through InteractorServiceHelper. An optional LocationCompleteListener receives the fix,
 * or null when neither provider had a last known fix. startLocationService must run before any fix
 * arrives, because it sets the context and helper.
 */
package com.quametro.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.services.InteractorServiceHelper;

public class LocationService {
    public Context mContext;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    public static LocationService sInstance = new LocationService();
    public LocationCompleteListener mLocationCompleteListener;
    /**
     * Stays null until the first fix is processed, so getMyLocation can return null.
     */
    public LatLng myPosition;
    public LocationManager locationManager;
    public InteractorServiceHelper helper;

    public static LocationService getInstance() {
        return sInstance;
    }

    public LatLng getMyLocation() {
        return this.myPosition;
    }

    public interface LocationCompleteListener {
        void OnLocationCompleteListener(Location location);

    }

    // time between location update requests in milliseconds
    private static final long REQUEST_GPS_INTERVAL = 3 * 60 * 60 * 1000; // 3 hours

    // distance in meters that will trigger onLocationChanged
    private static final float REQUEST_GPS_DISTANCE = 1000;

    public LocationListener onLocationChange = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Removing the listener on the first non-null fix makes it one-shot until
                // startLocationService runs again.
                stopLocationService(mContext);
                requestSetPostion(location);
                if (mLocationCompleteListener != null)
                    mLocationCompleteListener.OnLocationCompleteListener(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Returns true only when the position was posted. A coordinate of exactly 0 on either axis, or
     * a missing phone or password, stops the post, though myPosition is still updated.
     */
    public final boolean requestSetPostion(Location location) {
        if (location == null) return false;

        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        myPosition = new LatLng(latitude, longitude);

        final User user = new User();
        // The user is reloaded on every fix, so current credentials are used.
        UserManager.load(mContext, user);
        // If phone not fulfil, do nothing.
        String phone = user.getPhone();
        String token = user.getPass();

        if (phone != null && token != null && myPosition.latitude != 0 && myPosition.longitude != 0) {
            // The longitude is sent as x and the latitude as y, together with the user's origin
            // code.
            String x = Double.toString(myPosition.longitude);
            String y = Double.toString(myPosition.latitude);
            String code = user.getOrigin();

            helper.postLocation(x, y, code);
            return true;
        } else
            return false;
    }

    public void setLocationCompleteListener(LocationCompleteListener locationCompleteListener) {
        mLocationCompleteListener = locationCompleteListener;
    }

    /**
     * Returns true when a last known fix was used. It returns false when neither location
     * permission is granted or no provider had such a fix. In the second case updates stay
     * registered, so a later fix can still arrive through onLocationChange.
     */
    public boolean startLocationService(Context context) {
        this.mContext = context;
        helper = new InteractorServiceHelper(mContext);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the fine or the coarse permission is enough to continue.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // The network provider is tried first, and a last known fix from it returns before GPS is
        // registered.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    REQUEST_GPS_INTERVAL, REQUEST_GPS_DISTANCE,
                    onLocationChange);

            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            System.out.println("loadNearby NETWORK_PROVIDER=" + location);

            if (location != null) {
                if (mLocationCompleteListener != null)
                    mLocationCompleteListener.OnLocationCompleteListener(location);
                requestSetPostion(location);
                return true;
            }
        }


        // GPS is registered when the network provider is disabled or had no last known fix, so
        // both providers may then feed the same listener. Removing that listener on the first fix
        // stops both.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    REQUEST_GPS_INTERVAL, REQUEST_GPS_DISTANCE,
                    onLocationChange);

            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null && mLocationCompleteListener != null)
                mLocationCompleteListener.OnLocationCompleteListener(location);
            System.out.println("loadNearby GPS_PROVIDER=" + location);

            if (location != null) {
                requestSetPostion(location);
                return true;
            }
        }

        // Null tells the listener no immediate fix exists, although a registered provider may
        // still call it later with a fix.
        if (mLocationCompleteListener != null)
            mLocationCompleteListener.OnLocationCompleteListener(null);

        return false;
    }

    public void stopLocationService(Context context) {
        // Covers a call to stop made before startLocationService ever ran.
        if (locationManager == null) return;
        locationManager.removeUpdates(onLocationChange);
    }
}
