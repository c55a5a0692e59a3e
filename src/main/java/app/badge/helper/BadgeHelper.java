package app.badge.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import m.badge.BadgeException;
import m.badge.util.BadgeIntents;

/**
 * Shows a count on the app's launcher icon, through the launcher badge broadcast
 * (android.intent.action.BADGE_COUNT_UPDATE) that many launchers accept.
 */
public final class BadgeHelper {

    private static final String TAG = "BadgeHelper";

    private BadgeHelper() {
    }

    /** Sets the badge to count (0 removes it). Launchers without badge support are left alone. */
    public static void setCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch != null ? launch.getComponent() : null;
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        try {
            BadgeIntents.sendBadge(context, intent);
        } catch (BadgeException e) {
            Log.d(TAG, "no launcher badge: " + e.getMessage());
        }
    }
}
