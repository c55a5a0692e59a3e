package m.badge.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import m.badge.BadgeException;

/**
 * Class for managing Badge Intents
 */
public class BadgeIntents {


    /**
     * @param context context
     * @param intent  the intent
     * @return the receivers of the intent, never null
     */
    public static List<ResolveInfo> queryBadgeReceivers(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> infos = packageManager.queryBroadcastReceivers(intent, 0);

        // Callers can iterate the result without a null check; an empty list means no receiver
        // matched.
        return infos == null ? Collections.<ResolveInfo>emptyList() : infos;
    }


    /**
     * @param context context
     * @param intent  the intent
     * @throws BadgeException throws if we cannot set badge
     */
    public static void sendBadge(Context context, Intent intent) throws BadgeException {

        // try to find what applications accept the intent
        boolean success = false;
        // On API 26 and later, a copy carrying the fixed update action is tried first; the
        // original intent is sent only if that copy finds no receiver.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // find receivers
                Intent copyIntent = new Intent(intent);
                copyIntent.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
                BadgeIntents.sendToReceivers(context, copyIntent);
                success = true;
            } catch (BadgeException e) {
                // nothing to do
            }
        }
        if (!success) {
            sendToReceivers(context, intent);
        }

    }

    /**
     * @param context context
     * @param intent  the intent
     * @throws BadgeException throws an exception when there isn't any badge count receiver
     */
    public static void sendToReceivers(Context context, Intent intent) throws BadgeException {
        List<ResolveInfo> receiverInfos = queryBadgeReceivers(context, intent);
        // Throwing here when nothing matches is what lets sendBadge fall back to the original
        // intent.
        if (receiverInfos.size() == 0) {
            throw new BadgeException("unable to resolve intent: " + intent.toString());
        }
        for (ResolveInfo resolveInfo : receiverInfos) {
            // Each receiver gets its own copy bound to its package, so the caller's intent is left
            // unchanged.
            Intent launchIntent = new Intent(intent);
            if (resolveInfo != null) {
                launchIntent.setPackage(resolveInfo.activityInfo.packageName);
                context.sendBroadcast(launchIntent);
            }
        }
    }

}
