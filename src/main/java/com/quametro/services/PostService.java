/*
 * Counts how many callers have registered as active users of the app, and drives presence and
 * contact sync from that count. The first register says online, starts a contact sync when one is
 * pending or due, and hooks an import receiver to the caller's Context; the last unregister says
 * away and unhooks it. A shared flag, isSyncingContact, blocks overlapping syncs and is cleared by
 * closeSync or by the import broadcast.
 */
package com.quametro.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.jabber.JabberLayer;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;

import java.util.concurrent.atomic.AtomicInteger;

public class PostService {

    /**
     * Register count; only the changes from 0 to 1 and from 1 to 0 have side effects.
     */
    public static final AtomicInteger nUsed = new AtomicInteger(0);
    public static boolean isNeedToSyncContactbook = false;
    public static Context currentContext = null;
    /**
     * Volatile because closeSync clears it from background threads while other calls read it.
     */
    public static volatile boolean isSyncingContact = false;

    public static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.quametro.IMPORT".equals(intent.getAction())) {
                isSyncingContact = false;
            }
        }
    };

    /**
     * Background means no activity is visible while the Jabber connection is still active.
     */
    public static boolean isInBackground() {
        return !(YabbManager.getInstance().isActivityVisible()) && JabberLayer.getInstance().isActive();
    }

    public static boolean isSyncing() {
        return isSyncingContact;
    }

    public static void closeSync() {
        isSyncingContact = false;
    }

    public static void performSyncContacts(final Context context) {
            // While a sync is flagged, further calls do nothing. The flag is cleared by closeSync
            // (at once when the book is unchanged) or by the import broadcast.
            if (isSyncingContact) {
                return;
            }
            isSyncingContact = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {

                if (ContactManager.isContactBookChanged(context)) {
                    SyncContactsService.requestSyncContacts(context);
                } else {
                    closeSync();
                }
                    return null;
                }
            }.execute();
    }

    public static int register(final Context context) {
        int count = PostService.nUsed.incrementAndGet();
        if (count == 1) {
            JabberLayer.getInstance().sayOnline();
            if (isNeedToSyncContactbook) {
                PostService.performSyncContacts(context);
            } else if (JabberLayer.getInstance().isActive()) {
                if (SyncContactsService.isTimeToSync(context)) {
                    // This path calls the service directly, so it sets the flag itself instead of
                    // going through performSyncContacts and its early return.
                    isSyncingContact = true;
                    SyncContactsService.requestSyncContacts(context);
                }
            }

            // The receiver is moved from any earlier Context to the new one, so it is not left
            // registered on the old one.
            if (currentContext != null) {
                LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(broadcastReceiver);
            }

            currentContext = context;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.quametro.IMPORT");
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
        }
        // Cleared on every register, not only the first, so a pending request is dropped when a
        // later caller registers while the count is already above zero.
        isNeedToSyncContactbook = false;
        return count;
    }

    public static void setNeedSyncContact(boolean needSyncContact) {
        // Requests made while the app is in the foreground are ignored.
        if (isInBackground()) {
            isNeedToSyncContactbook = needSyncContact;
        }
    }

    public static int unregister() {
        int count = nUsed.decrementAndGet();
        if (count == 0)
            JabberLayer.getInstance().sayAway();

        if (count == 0 && currentContext != null) {
            LocalBroadcastManager.getInstance(currentContext).unregisterReceiver(broadcastReceiver);
            currentContext = null;
        }
        return count;
    }
}
