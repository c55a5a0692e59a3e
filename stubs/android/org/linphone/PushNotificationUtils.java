// Small replacement for the linphone-android app's PushNotificationUtils (not served): push needs Google Play
// services, which are part of the device (not rebuilt here): the stand-in answers as a device that has them.
package org.linphone;

import android.content.Context;

public class PushNotificationUtils {
    /** Nothing to set up: no push service runs here. */
    public static void init(Context context) {
    }

    public static boolean isAvailable(Context context) {
        return true;
    }
}
