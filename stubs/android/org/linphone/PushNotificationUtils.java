// Small replacement for the linphone-android app's PushNotificationUtils (not served): push needs Google Play
// services, which the real play-services-base tells.
package org.linphone;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PushNotificationUtils {
    private static boolean sAvailable;

    public static void init(Context context) {
        sAvailable = isAvailable(context);
    }

    public static boolean isAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
