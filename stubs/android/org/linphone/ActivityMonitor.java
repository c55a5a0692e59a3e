// Small replacement for the linphone-android app's ActivityMonitor (not served): counts the app's running
// activities, so that the SIP side knows whether the app is in the foreground.
package org.linphone;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private static int sRunningActivities;

    public static boolean isInForeground() {
        return sRunningActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sRunningActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        sRunningActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
