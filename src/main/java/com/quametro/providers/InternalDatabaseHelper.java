/*
 * Creates and migrates the provider's SQLite database. SQLiteOpenHelper calls onCreate on a new
 * file, which builds the full current schema, or calls onUpgrade when the stored version is below
 * VERSION, which applies each missing step in turn. The static rawQuery turns a configured
 * SQLiteQueryBuilder into SQL text for the provider's joined queries.
 */
package com.quametro.providers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

@SuppressLint("NewApi")
public class InternalDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on existing databases, so each new version needs a step there
	 * and the matching change in createTable, because new databases skip onUpgrade.
	 */
	private static final int VERSION = 18;

	private static final String DATABASE_NAME = "chat.db";

	public InternalDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	public static String rawQuery(SQLiteQueryBuilder qb, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder) {
		// Builds text only: no HAVING or LIMIT is passed and selectionArgs are not embedded, so
		// callers pass them to db.rawQuery. A null projection selects every column, or every
		// projection-map value when a map is set.
		return qb.buildQuery(projection, selection, groupBy, null, sortOrder, null);
	}

	public final void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS friends(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "contact_id INTEGER," + "userid TEXT," + "display_name TEXT," + "phone TEXT," + "raw_phone TEXT," + "status TEXT," + "online INTEGER," + "last_seen INTEGER," + "blocked INTEGER," + "self INTEGER NOT NULL DEFAULT 0, " + "friend INTEGER DEFAULT 0, " + "lookup_key TEXT" + ");");
		// Has no IF NOT EXISTS, so running this on a database that already has the index throws;
		// it runs from onCreate on a new database.
		db.execSQL("CREATE INDEX " + "friends_phone_index ON " + "friends" + '(' + "phone" + ");");
		// Chat _id is TEXT, so chats are addressed by string id, and db.insert returns the rowid
		// rather than this key.
		db.execSQL("CREATE TABLE IF NOT EXISTS chats(" + "_id" + " TEXT PRIMARY KEY," + "private" + " INTEGER DEFAULT 1," + "name TEXT," + "name_lookup TEXT," + "unread INTEGER DEFAULT 0," + "typing TEXT," + "phones" + " TEXT," + "group_sound" + " INTEGER DEFAULT 1," + "group_vibrate" + " INTEGER DEFAULT 1," + "group_push" + " INTEGER DEFAULT 1," + "mute" + " INTEGER DEFAULT 0," + "mutetime" + " LONG," + "background" + " TEXT" + ");");
		// messageid uses ON CONFLICT REPLACE: inserting a message whose messageid already exists
		// deletes the old row and stores the new one with a fresh _id. The chatid cascade takes
		// effect only while foreign-key enforcement is on for the connection.
		db.execSQL("CREATE TABLE IF NOT EXISTS messages (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "messageid" + " TEXT UNIQUE ON CONFLICT REPLACE," + "chatid" + " TEXT REFERENCES chats(_id) ON DELETE CASCADE," + "userid" + " INTEGER," + "status" + " INTEGER DEFAULT 0," + "phone" + " TEXT," + "timestamp" + " LONG," + "incoming" + " INTEGER DEFAULT 0," + "message_key" + " TEXT," + "type" + " INTEGER DEFAULT 0," + "restored" + " INTEGER DEFAULT 0," + "checked" + " INTEGER DEFAULT 0," + "mark_seen" + " INTEGER DEFAULT 0," + "thumbnail" + " TEXT," + "mediaurl" + " TEXT," + "body" + " TEXT," + "timeout" + " INTEGER DEFAULT -1," + "media_size" + " LONG," + "media_name" + " TEXT," + "media_width" + " INTEGER DEFAULT 0," + "media_height" + " INTEGER DEFAULT 0," + "body_lookup" + " TEXT" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS avatars(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "userid TEXT," + "phone TEXT," + "nickname TEXT," + "avatar TEXT," + "avatar_hash TEXT" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS message_ids(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "msgid TEXT" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS mentions(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "messageid TEXT," + "chatid TEXT REFERENCES chats(_id) ON DELETE CASCADE," + "begin TEXT," + "end TEXT," + "userid TEXT" + ");");
	}

	public final void dropTable(SQLiteDatabase db, String name) {
		db.execSQL("DROP TABLE IF EXISTS " + name + ';');
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (db.isReadOnly())
			db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) {
		// The steps are cumulative and independent: upgrading from 14 runs all four blocks, and
		// upgrading from 16 runs only the <17 and <18 blocks.
		if (newVersion > currentVersion && currentVersion < 15) {
			db.execSQL("ALTER TABLE " + "friends" + " ADD COLUMN " + "friend" + " INTEGER DEFAULT 0");
		}
		if (newVersion > currentVersion && currentVersion < 16) {
			db.execSQL("ALTER TABLE " + "messages" + " ADD COLUMN " + "media_name" + " TEXT");
		}
		if (newVersion > currentVersion && currentVersion < 17) {
			// Drops the participants table and creates mentions with the same definition
			// createTable uses.
			dropTable(db, "participants");
			db.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "phones" + " TEXT");
			db.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "group_push" + " INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "mute" + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + "chats" + " ADD COLUMN " + "mutetime" + " LONG");
			db.execSQL("CREATE TABLE IF NOT EXISTS mentions(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "messageid TEXT," + "chatid TEXT REFERENCES chats(_id) ON DELETE CASCADE," + "begin TEXT," + "end TEXT," + "userid TEXT" + ");");
		}
		if (newVersion > currentVersion && currentVersion < 18) {
			db.execSQL("ALTER TABLE " + "messages" + " ADD COLUMN " + "media_width" + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + "messages" + " ADD COLUMN " + "media_height" + " INTEGER DEFAULT 0");
		}
	}
}
