// Small replacement for the linphone-android app's PushNotificationUtils (not served): push needs Google Play
// services, which are part of the device (not rebuilt here): the stand-in answers as a device that has them.
package org.linphone;

import android.content.Context;

public class PushNotificationUtils {
    private static boolean sAvailable;

    public static void init(Context context) {
        sAvailable = isAvailable(context);
    }

    public static boolean isAvailable(Context context) {
        return true;
    }
}
