// Small replacement for the linphone-android app's LinphoneUtils (not served): the helpers the app calls.
package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.linphone.core.Address;

public class LinphoneUtils {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void dispatchOnUIThread(Runnable runnable) {
        sHandler.post(runnable);
    }

    /** Wi-Fi, Ethernet, or a 3G-or-better mobile network. */
    public static boolean isHighBandwidthConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /** The engine stand-in lists the cameras afresh on every query, so there is nothing to reload. */
    public static void reloadVideoDevices() {
    }

    public static boolean isSipAddress(String identity) {
        return identity != null && (identity.startsWith("sip:") || identity.contains("@"));
    }

    public static String getUsernameFromAddress(String address) {
        return Address.parse(address, "").getUsername();
    }
}
