/*
 * Runs contact synchronisation on a worker thread: it rebuilds the local contact book via
 * ContactManager, loads the user when needed, and sends phone, email and removal books to the
 * server through InteractorServiceHelper. Callers start it with requestSyncContacts and may first
 * ask isTimeToSync, which reads the 'last-sync' time saved by each run that goes ahead. A static
 * inProgress flag keeps runs from overlapping, and at the end PostService.closeSync releases
 * PostService's own sync flag.
 */
package com.quametro.services;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quametro.api.SyncableContact;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.NotificationManager;
import com.quametro.platform.ContactManager;
import com.quametro.util.NotificationChannelService;
import com.quametro.util.PermissionUtils;
import com.quametro.util.VersionUtils;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncContactsService extends IntentService {

    /**
     * Static, so callers outside the service can see that a run is under way.
     */
    public final static AtomicBoolean inProgress = new AtomicBoolean(false);

    public SyncContactsService() {
        super(SyncContactsService.class.getSimpleName());
    }

    public static void clearCacheInfo(Context context, boolean clearServerCache) {
        ContactManager.deleteContactBookCacheInfo(context, clearServerCache);
    }

    public static boolean isTimeToSync(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return isTimeToSync(prefs);
    }

    public static boolean isTimeToSync(SharedPreferences sharedPreferences) {
        long lastSync = sharedPreferences.getLong("last-sync", 0);
        // With no stored time, the default 0 makes diff the whole epoch time, so the first check
        // is always true; toSeconds truncates, so 180999 ms gives 180 and returns false, while
        // 181000 ms returns true.
        long diff = System.currentTimeMillis() - lastSync;

        // at most one sync every 180 seconds
        return TimeUnit.MILLISECONDS.toSeconds(diff) > 180L;
    }

    public static void requestSyncContacts(final Context context) {
        Intent intent = new Intent(context, SyncContactsService.class);

        // From Android O on, the start goes through startForegroundService, matching the
        // startForeground call in onCreate.
        if (VersionUtils.hasO()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static boolean syncIsInProgress() {
        return inProgress.get();
    }

    public final String makeAddressBook(Collection<SyncableContact> localAddressBook) {
        AddressBookBuilder ab = new AddressBookBuilder();

        for (SyncableContact entry : localAddressBook) {
            // Contacts with no name or no phones are left out; makeEmailBook and
            // makeRemoveAddressBook apply the same rule to emails and deletePhones.
            if (entry.name == null || entry.name.isEmpty() || entry.phones == null || entry.phones.size() == 0)
                continue;

            ab.addEntryPhone(entry.name, entry.phones);
        }

        return ab.build();
    }

    public final String makeEmailBook(Collection<SyncableContact> localAddressBook) {
        AddressBookBuilder ab = new AddressBookBuilder();

        for (SyncableContact entry : localAddressBook) {
            if (entry.name == null || entry.name.isEmpty() || entry.emails == null || entry.emails.size() == 0)
                continue;
            ab.addEntryEmail(entry.name, entry.emails);
        }

        return ab.buildEmail();
    }

    public final String makeRemoveAddressBook(Collection<SyncableContact> localAddressBook) {
        AddressBookBuilder ab = new AddressBookBuilder();

        for (SyncableContact entry : localAddressBook) {
            if (entry.name == null || entry.name.isEmpty() || entry.deletePhones == null || entry.deletePhones.size() == 0)
                continue;

            ab.addEntryPhone(entry.name, entry.deletePhones);
        }

        return ab.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (VersionUtils.hasO()) {
            Notification notification = NotificationChannelService.createNotification(this,
                    "Contacts Service");
            startForeground(NotificationChannelService.getID(), notification);
        }
    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
            // An intent that arrives while a run is flagged returns at once, without touching
            // 'last-sync'.
            if (syncIsInProgress()) {
                return;
            }

            // The time is saved before the sync starts, so the 180-second gap in isTimeToSync
            // counts from the start of a run.
            sharedPreferences.edit().putLong("last-sync", System.currentTimeMillis()).apply();

            inProgress.set(true);

        syncContacts();

        inProgress.set(false);
        // Both flags are released only after syncContacts returns.
        PostService.closeSync();
    }

    public void syncContacts() {

        // Without both contact permissions, nothing is read or sent.
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
            return;

        Collection<SyncableContact> localAddressBook = ContactManager.syncContactbook(this);

        User user = User.get();
        // An unregistered user is loaded first; the books are sent only if a password is present
        // after that.
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }

        if (!TextUtils.isEmpty(user.getPass())) {
            syncYabbContacts(localAddressBook);
        }
    }

    public final void syncYabbContacts(Collection<SyncableContact> localAddressBook) {
        String addressBook = makeAddressBook(localAddressBook);
        String removeAddressBook = makeRemoveAddressBook(localAddressBook);
        String emailBook = makeEmailBook(localAddressBook);

        // An empty or null phone or email book is sent as 'same'; the removal book is sent as
        // built, even when empty.
        String localBook = (addressBook == null) || (addressBook.length() == 0) ? "same" : addressBook;
        String localEmailBook = (emailBook == null) || (emailBook.length() == 0) ? "same" : emailBook;

        InteractorServiceHelper interactorServiceHelper = new InteractorServiceHelper(SyncContactsService.this);
        interactorServiceHelper.importAddressBook(localBook, localEmailBook, removeAddressBook, NotificationManager.getInstance(this).getLastNotificationId());
    }
}
