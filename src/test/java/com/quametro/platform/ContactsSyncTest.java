/*
 * Runs contact sync against an in-memory phone book registered at the contacts authority. sync()
 * triggers PostService.performSyncContacts and waits until it starts SyncContactsService. It then
 * runs that service's intent directly and returns the InteractorService intent it starts, whose
 * extras form the import request. The tests cover a first full upload, later uploads of changes
 * with removed numbers, building the friends table from the server's friend list with phone-book
 * names, and the order of the invite list under a Turkish default locale. setUp stores a login and
 * grants the contact permissions; tearDown resets the static caches and the user.
 */
package com.quametro.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Base64;

import com.quametro.api.SyncableContact;
import com.quametro.api.User;
import com.quametro.api.domain.Friend;
import com.quametro.api.domain.ImportData;
import com.quametro.providers.ChatContract;
import com.quametro.services.InteractorService;
import com.quametro.services.PostService;
import com.quametro.services.SyncContactsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Contact sync from the phone book: the changed contacts go to the server's import, and the server's friends become the friends table. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    /** The phone's contacts provider (not in Robolectric): contacts, their phones and e-mails, and lookup by number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so that contact() can write rows directly rather than through the resolver; each
         * setupContentProvider replaces it through onCreate.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // A contact's timestamp is what changes when it is edited; contact() stores it as a
            // string.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, contact_last_updated_timestamp TEXT)");
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
            db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            // A number lookup compares the stored number, with its spaces removed, to the last
            // path segment, so a stored "+1 555 0101" matches "+15550101".
            if (path.startsWith("/phone_lookup/")) {
                return db.query("contacts JOIN phones ON phones.contact_id=contacts._id", projection,
                        "REPLACE(phones.data1,' ','')=?", new String[] {uri.getLastPathSegment()}, null, null, null);
            }
            // Any path other than /contacts and /data/phones is answered from the emails table.
            String table = path.equals("/contacts") ? "contacts" : path.equals("/data/phones") ? "phones" : "emails";
            return db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes through the resolver are accepted and ignored; tests change the phone book
            // only through contact().
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // A stored login with a password (contacts are uploaded only then).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("jid", "15550100").putString("pass", "secret").putString("pin", "1234").commit();
    }

    @After
    public void tearDown() {
        // The contact caches and the user live in statics: leave them as a fresh process has them.
        ContactManager.deleteContactBookCacheInfo(app, false);
        ContactManager.contactBookInfoWithoutFriends = null;
        User.get().clearRegistrationInfo();
    }

    private static void contact(int id, String name, long updated, String phone, String email) {
        // INSERT OR REPLACE keeps the id, so calling this again for a contact rewrites its row.
        // has_phone_number is 1 only when a phone is given.
        PhoneBook.db.execSQL("INSERT OR REPLACE INTO contacts VALUES (?,?,?,?)", new Object[] {id, name, phone == null ? 0 : 1, String.valueOf(updated)});
        // Old phones are deleted so that a changed number replaces the old one. Emails are not
        // deleted, so a repeated call that passes an email adds another row.
        PhoneBook.db.execSQL("DELETE FROM phones WHERE contact_id=?", new Object[] {id});
        if (phone != null) PhoneBook.db.execSQL("INSERT INTO phones VALUES (?,?,2)", new Object[] {id, phone});
        if (email != null) PhoneBook.db.execSQL("INSERT INTO emails VALUES (?,?)", new Object[] {id, email});
    }

    /** As the app does when the contacts page opens or the app comes to the front: sync if the phone book changed. Returns the import request sent. */
    private Intent sync() {
        // Started services are only recorded under Robolectric. The loop therefore idles the main
        // looper until a start appears, for up to 10 seconds.
        PostService.performSyncContacts(app);
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                assertEquals(SyncContactsService.class.getName(), started.getComponent().getClassName());
                // The service is built and its intent handled here by hand. Its import request is
                // read as the next started service instead of being sent.
                SyncContactsService service = Robolectric.buildService(SyncContactsService.class, started).create().get();
                service.onHandleIntent(started);
                Intent request = shadowOf(app).getNextStartedService();
                assertEquals(InteractorService.class.getName(), request.getComponent().getClassName());
                return request;
            }
            if (System.currentTimeMillis() > end) {
                // The pending sync is closed before failing, so it does not stay open after the
                // timeout.
                PostService.closeSync();
                throw new AssertionError("no sync started");
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String entry(String name) {
        // The Base64 of the UTF-8 name, without line breaks, followed by a newline. This is the
        // prefix of each contact's block in abook and remove.
        return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\n";
    }

    @Test
    public void phoneBookIsSentToTheServersImport() {
        contact(1, "Ann", 1L, "+1 555 0101", "ann@example.com");
        contact(2, "Bob", 1L, "+15550102", null);

        Intent request = sync();
        assertEquals("import", request.getStringExtra("cmd"));
        String abook = request.getStringExtra("abook");
        assertTrue(abook, abook.contains(entry("Ann")) && abook.contains(entry("Bob")));
        // Only Ann has an email, so the emails extra is her entry, then her address followed by a
        // semicolon and a newline.
        assertEquals(entry("Ann") + "ann@example.com;\n", request.getStringExtra("emails"));
        assertFalse(request.hasExtra("remove"));
        // A finished sync leaves its time under last-sync.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("last-sync", 0) > 0);

        List<String> phones = new ArrayList<>();
        // The cached phone book keeps numbers without spaces, so "+1 555 0101" is cached as
        // "+15550101".
        for (SyncableContact c : ContactManager.getContactBookInfo(app)) phones.addAll(c.phones);
        assertEquals(2, phones.size());
        assertTrue(phones.contains("+15550101") && phones.contains("+15550102"));
    }

    @Test
    public void laterSyncsSendOnlyChangesAndLostNumbersAreRemoved() {
        contact(1, "Ann", 1L, "+15550101", null);
        contact(2, "Bob", 1L, "+15550102", null);
        sync();

        // Nothing changed: nothing to send.
        assertFalse(ContactManager.isContactBookChanged(app));

        // Raising the timestamp from 1 to 2 marks Bob as changed, and his number changes from 0102
        // to 0103.
        contact(2, "Bob", 2L, "+15550103", null);
        Intent request = sync();
        String abook = request.getStringExtra("abook");
        // Only the changed contact is sent. "same" stands for unchanged emails, and remove starts
        // with Bob's entry for his lost number. It differs from abook, which carries his new
        // number.
        assertTrue(abook, abook.startsWith(entry("Bob")) && !abook.contains(entry("Ann")));
        assertEquals("same", request.getStringExtra("emails"));
        String remove = request.getStringExtra("remove");
        assertTrue(remove, remove.startsWith(entry("Bob")));
        assertFalse(remove.equals(abook));
    }

    @Test
    public void serversFriendsBecomeTheFriendsTableNamedFromThePhoneBook() {
        contact(1, "Ann from the book", 1L, "+15550101", null);
        contact(2, "Carl", 1L, "+15550109", null);
        sync();

        // The server reports two friends: Ann, whose number is in the phone book, and Dan, whose
        // number is not.
        ImportData data = new ImportData();
        data.data = new ImportData.Data();
        Friend ann = new Friend();
        ann.userid = "15550101";
        ann.phone = "+15550101";
        ann.name = "ann on server";
        Friend dan = new Friend();
        dan.userid = "15550104";
        dan.phone = "+15550104";
        dan.name = "Dan";
        data.data.friends = new Friend[] {ann, dan};
        ContactManager.makeFriendTable(app, data);

        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ChatContract.Friends.CONTENT_URI,
                new String[] {"display_name", "userid", "contact_id"}, "friend=1", null, "userid")) {
            while (c.moveToNext()) names.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getInt(2));
        }
        List<String> expected = new ArrayList<>();
        expected.add("Ann from the book/15550101/1");
        expected.add("Dan/15550104/0");
        // Rows are ordered by userid. Ann keeps her phone-book name and contact id 1, while Dan
        // keeps the server's name and has contact id 0.
        assertEquals(expected, names);

        // The invite list keeps the phone-book contacts that are not friends.
        List<String> invite = new ArrayList<>();
        // Carl is in the phone book but not a friend, so he is the only one left to invite.
        for (SyncableContact c : ContactManager.getContactBookInfoWithoutFriends(app)) invite.add(c.name);
        List<String> carl = new ArrayList<>();
        carl.add("Carl");
        assertEquals(carl, invite);
    }

    @Test
    public void inviteListIsSortedByLastNameUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Under Turkish rules, upper-casing "i" gives dotted "İ", which compares after "O". If the
        // names were upper-cased under this locale, "SMİTH" would sort after "SMOKE".
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // Carl is inserted first, so the expected order does not simply follow insertion
            // order.
            contact(1, "Carl Smoke", 1L, "+15550109", null);
            contact(2, "Ann Smith", 1L, "+15550101", null);
            sync();

            ImportData data = new ImportData();
            data.data = new ImportData.Data();
            // With no friends, every phone-book contact stays on the invite list.
            data.data.friends = new Friend[0];
            ContactManager.makeFriendTable(app, data);

            List<String> invite = new ArrayList<>();
            for (SyncableContact c : ContactManager.getContactBookInfoWithoutFriends(app)) invite.add(c.name);
            List<String> expected = new ArrayList<>();
            expected.add("Ann Smith");
            expected.add("Carl Smoke");
            assertEquals(expected, invite);
        } finally {
            // The default locale is restored even on failure, so other tests are not run under
            // Turkish rules.
            Locale.setDefault(locale);
        }
    }
}
