/*
 * Checks the two picker loaders against an in-memory SQLite provider registered under MediaStore's
 * authority. Three images are inserted, two of them in the Camera bucket, and not in date order.
 * MediaStoreDataLoaderQ, asked for one bucket, gives content URIs built from the row ids.
 * MediaStoreDataLoader, asked for the "all" bucket, gives file URIs built from the data path. Both
 * results are expected newest first.
 */
package com.quametro.pick;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.quametro.R;
import com.quametro.pick.utils.MediaStoreData;
import com.quametro.pick.utils.MediaStoreDataLoader;
import com.quametro.pick.utils.MediaStoreDataLoaderQ;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The pickers' loaders read the MediaStore rows, newest first, of one bucket or of all. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreDataLoaderTest {

    /** Robolectric has no media provider: this one keeps MediaStore's image rows in SQLite and answers queries as it would. */
    public static class MediaProvider extends ContentProvider {
        /**
         * An in-memory database with no file behind it, created anew each time a provider instance
         * is set up.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names match the MediaStore constants that insert writes and the loaders
            // query.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, date_modified INTEGER,"
                    + " _size INTEGER, orientation INTEGER, bucket_display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored, and every query goes to the images table with the caller's
            // projection, selection and sort order, so the ordering comes from the loader's
            // sortOrder.
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI ends in the new row id; in setUp the ids are 1, 2 and 3 in
            // insertion order.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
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
        // A new provider instance is registered before each test, so each test starts from an
        // empty database.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // In insertion order the dates are 100, 300 and 200, so a newest-first result has to come
        // from sorting.
        insert("/sdcard/DCIM/Camera/a.jpg", 100, "Camera", 90);
        insert("/sdcard/Pictures/Screenshots/b.png", 300, "Screenshots", 0);
        insert("/sdcard/DCIM/Camera/c.jpg", 200, "Camera", 0);
    }

    private void insert(String path, long modified, String bucket, int orientation) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, path);
        v.put(MediaStore.MediaColumns.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        v.put(MediaStore.MediaColumns.SIZE, 1000);
        v.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test
    public void oneBucketNewestFirstAsContentUris() {
        List<MediaStoreData> rows = new MediaStoreDataLoaderQ(app, false, "Camera").loadInBackground();
        assertEquals(2, rows.size());
        // The newest Camera row is c.jpg, modified at 200, which has id 3.
        assertEquals(200, rows.get(0).dateModified);
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3), rows.get(0).uri);
        // The older Camera row is a.jpg, the one inserted with orientation 90.
        assertEquals(90, rows.get(1).orientation);
        assertEquals("image/jpeg", rows.get(1).mimeType);
    }

    @Test
    public void allBucketGivesEveryRowAsFiles() {
        // Passing the localized "all" string as the bucket selects rows from every bucket.
        List<MediaStoreData> rows = new MediaStoreDataLoader(app, false, app.getString(R.string.string_all)).loadInBackground();
        assertEquals(3, rows.size());
        // The newest row overall is b.png at 300, and its URI is the file path from _data.
        assertEquals(Uri.parse("file:///sdcard/Pictures/Screenshots/b.png"), rows.get(0).uri);
        // The oldest row, a.jpg at 100, comes last.
        assertEquals(100, rows.get(2).dateModified);
    }
}
