/*
 * Holds up to two SQLite databases in parallel slots. Slot 0 is the internal database, which is
 * opened writable as soon as the single shared instance is built. Slot 1 is an external database,
 * opened from a file path only once setExternalDatabase has been called. getSqliteDatabase reads
 * the slot directly, so slot 1 needs setExternalDatabase first.
 */
package com.quametro.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quametro.providers.ExternalDatabaseHelper;
import com.quametro.providers.InternalDatabaseHelper;

public class DatabaseManager {
    // index 0: internal database, index 1: external database
    public final Object[] mDatabaseHelper = new Object[2];
    public final SQLiteDatabase[] mDatabases = new SQLiteDatabase[2];

    public String mExternalDBPath;
    public Context mContext;

    public static DatabaseManager sInstance;

    /**
     * Lazily creates the shared instance under the class lock; the context of the first call is
     * the one kept, and later contexts are ignored.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseManager(context);
        }

        return sInstance;
    }

    public DatabaseManager(Context context) {
        mContext = context;

        mDatabaseHelper[0] = new InternalDatabaseHelper(context);

        mDatabases[0] = ((InternalDatabaseHelper) mDatabaseHelper[0])
                .getWritableDatabase();
    }

    /**
     * When the cached handle is closed, this returns a fresh handle from the helper without
     * storing it in mDatabases, so every later call finds the closed cached handle again.
     */
    public SQLiteDatabase getSqliteDatabase(int index) {
        if (!mDatabases[index].isOpen()) {
            if (index == 0)
                return ((InternalDatabaseHelper) mDatabaseHelper[index])
                        .getWritableDatabase();
            else if (index == 1)
                return ((ExternalDatabaseHelper) mDatabaseHelper[index])
                        .getWritableDatabase();
        }
        return mDatabases[index];
    }

    public boolean isOpen(int index) {
        // Slot 1 stays null until setExternalDatabase runs, so this reports false rather than
        // dereferencing it.
        return mDatabases[index] == null ? false : mDatabases[index].isOpen();
    }

    public void setExternalDatabase(String filepath) {
        mExternalDBPath = filepath;
        mDatabaseHelper[1] = new ExternalDatabaseHelper(mContext,
                mExternalDBPath);
        // An external database that is already open in slot 1 is closed, and the new helper opens
        // the database for the given file in its place.
        if (this.isOpen(1)) {
            mDatabases[1].close();
        }
        mDatabases[1] = ((ExternalDatabaseHelper) mDatabaseHelper[1])
                .getWritableDatabase();
    }
}
