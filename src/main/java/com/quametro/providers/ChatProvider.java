/*
 * Serves the chat SQLite database to content resolvers. A static UriMatcher maps each path to an
 * integer code, and insert, query, update and delete switch on that code to pick a table, an id
 * clause taken from the URI, or a custom join. All four get their database from the helper created
 * in onCreate. Each change notifies observers of the URI it was called with, and query cursors
 * register for notification on their URI. applyBatch wraps the framework's per-operation dispatch
 * in one transaction, so a batch commits fully or rolls back.
 */
package com.quametro.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ChatProvider extends ContentProvider {

	private static final String AUTHORITY = "com.quametro.provider";

	/**
	 * Match codes: the thousands digit groups friends (1xxx), chats (2xxx), and messages plus the
	 * smaller tables (4xxx); the switches only compare them for equality.
	 */
	private static final int FRIENDS = 1000;

	private static final int FRIENDS_ITEM = 1001;

	private static final int FRIENDS_LOOKUP = 1002;

	private static final int RECENT_MESSAGES = 1004;

	private static final int CHATS = 2000;

	private static final int CHAT_ITEM = 2001;

	private static final int CHATS_UNREAD = 2002;

	private static final int MESSAGES = 4000;

	private static final int MESSAGES_ITEM = 4001;

	private static final int INCOMING = 4004;

	private static final int GET_MEDIA_MESSAGES = 4005;

	private static final int GET_MESSAGES = 4006;

	private static final int AVATARS = 4007;

	private static final int MESSAGE_IDS = 4008;

	private static final int MENTIONS = 4009;

	/**
	 * Created in onCreate and read by every operation; stays null if onCreate caught an exception.
	 */
	public InternalDatabaseHelper helper;

	/**
	 * Shared by all instances and filled once by the static block below through uri().
	 */
	public static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uri("friends", FRIENDS);
		uri("friends/#", FRIENDS_ITEM);
		uri("friends/for_chat/*", FRIENDS_LOOKUP);

		uri("chats", CHATS);
		uri("chats/recent_messages", RECENT_MESSAGES);
		// Matches three-segment paths such as chats/abc/unread; the chat id is the middle segment,
		// which update reads as the second-to-last.
		uri("chats/*/unread", CHATS_UNREAD);
		uri("chats/*", CHAT_ITEM);

		uri("messages", MESSAGES);
		uri("messages/incoming_new_messages", INCOMING);
		uri("messages/get_media_messages", GET_MEDIA_MESSAGES);
		// The trailing number is not an id but a row limit, read by the GET_MESSAGES query;
		// messages/get_messages_some/50 returns at most 50 messages.
		uri("messages/get_messages_some/#", GET_MESSAGES);
		uri("messages/*", MESSAGES_ITEM);

		uri("avatars", AVATARS);
		uri("message_ids", MESSAGE_IDS);
		uri("mentions", MENTIONS);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// super.applyBatch calls insert, update or delete for each operation, and those get the
		// same database object from the helper, so they all run inside this transaction.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			// Reached only if no operation threw; otherwise endTransaction in the finally block
			// rolls every operation back and the exception propagates.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		logDelete(uri, selection, selectionArgs);
		int rows;
		int match = matcher.match(uri);
		switch (match) {
			case FRIENDS:
				rows = db.delete("friends", selection, selectionArgs);
				break;

			case FRIENDS_ITEM:
				// Ignores the caller's selection; the id is the last path segment parsed as a
				// long, and parseId throws NumberFormatException if it is not numeric.
				rows = db.delete("friends", "_id=" + ContentUris.parseId(uri), null);
				break;

			case CHATS:
				rows = db.delete("chats", selection, selectionArgs);
				break;

			case CHAT_ITEM:
				List<String> segments = uri.getPathSegments();
				String chatid = segments.get(segments.size() - 1);
				// Chat ids are text, so sqlEscapeString quotes the segment before it is placed in
				// the clause; abc'd becomes 'abc''d'.
				rows = db.delete("chats", "_id=" + DatabaseUtils.sqlEscapeString(chatid), null);
				break;

			case MESSAGES:
				rows = db.delete("messages", selection, selectionArgs);
				break;

			case MESSAGES_ITEM:
				long id = ContentUris.parseId(uri);
				rows = db.delete("messages", "_id=" + id, selectionArgs);
				break;

			case AVATARS:
				rows = db.delete("avatars", selection, selectionArgs);
				break;

			case MESSAGE_IDS:
				rows = db.delete("message_ids", selection, selectionArgs);
				break;

			case MENTIONS:
				rows = db.delete("mentions", selection, selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Sent whether or not any row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	public static void logDelete(Uri uri, String selection, String[] selectionArgs) {
	}

	@Override
	public String getType(Uri uri) {
		// Returns a dir MIME type for multi-row results and an item type for single-row ones; an
		// unmatched URI throws instead of returning null.
		switch (matcher.match(uri)) {
			case FRIENDS:
			case FRIENDS_LOOKUP:
				return "vnd.android.cursor.dir/vnd.yabb.provider.friends";

			case FRIENDS_ITEM:
			case FRIENDS_LOOKUP + 1:
				return "vnd.android.cursor.item/vnd.yabb.provider.friends";

			case CHATS:
				return "vnd.android.cursor.dir/vnd.yabb.provider.chats";

			case CHAT_ITEM:
			case CHATS_UNREAD:
				return "vnd.android.cursor.item/vnd.yabb.provider.chats";

			case INCOMING:
			case GET_MEDIA_MESSAGES:
			case GET_MESSAGES:
				return "vnd.android.cursor.dir/vnd.yabb.provider.messages";
			case MESSAGES:
				return "vnd.android.cursor.dir/vnd.yabb.provider.messages";

			case MESSAGES_ITEM:
			case MESSAGES_ITEM + 2:
				return "vnd.android.cursor.item/vnd.yabb.provider.messages";

			case RECENT_MESSAGES:
				return "vnd.android.cursor.dir/vnd.yabb.provider.messages";

			case AVATARS:
				return "vnd.android.cursor.dir/vnd.yabb.provider.avatars";

			case MESSAGE_IDS:
				return "vnd.android.cursor.dir/vnd.yabb.provider.message_ids";

			case MENTIONS:
				return "vnd.android.cursor.dir/vnd.yabb.provider.mentions";

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		logInsert(uri, values);
		int match = matcher.match(uri);
		switch (match) {
			case CHATS:
				id = db.insert("chats", null, values);
				break;

			case FRIENDS:
				id = db.insert("friends", null, values);
				break;

			case MESSAGES:
				id = db.insert("messages", null, values);
				break;

			case AVATARS:
				id = db.insert("avatars", null, values);
				break;

			case MESSAGE_IDS:
				id = db.insert("message_ids", null, values);
				break;

			case MENTIONS:
				id = db.insert("mentions", null, values);
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// db.insert returns -1 on failure, reported as a null URI; otherwise the row id is
		// appended, so messages with id 42 becomes messages/42. For chats, whose _id is TEXT, this
		// is SQLite's rowid, not the chat id.
		if (id < 0)
			return null;
		return ContentUris.withAppendedId(uri, id);
	}

	public static void logInsert(Uri uri, ContentValues values) {
	}

	@Override
	public boolean onCreate() {
		try {
			// The SQLiteOpenHelper constructor does not open the database; opening waits for the
			// first getReadableDatabase or getWritableDatabase call in an operation.
			helper = new InternalDatabaseHelper(getContext());
			return true;
		} catch (RuntimeException e) {

		}
		// Returning false reports a failed start to the framework.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		logQuery(uri, projection, selection, selectionArgs, sortOrder);
		Cursor c;
		int match = matcher.match(uri);
		switch (match) {
			case CHATS:
				c = db.query("chats", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MESSAGES:
				c = db.query("messages", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case FRIENDS:
				c = db.query("friends", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case FRIENDS_ITEM:
				long id = ContentUris.parseId(uri);
				// The id is bound as an argument, and any caller selection is ignored.
				c = db.query("friends", projection, "_id=?", new String[] { String.valueOf(id) }, null, null, sortOrder);
				break;
			case FRIENDS_LOOKUP: {
				List<String> segments = uri.getPathSegments();
				String chatid = segments.get(segments.size() - 1);
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				// Reads the chats table, not friends, for the chat id taken from the last path
				// segment.
				qb.setTables("chats");
				String idClause = "_id=" + DatabaseUtils.sqlEscapeString(chatid);
				// The caller's selection is wrapped in parentheses so its OR terms stay inside the
				// AND; a=1 OR b=2 becomes (a=1 OR b=2) AND _id='abc'.
				String where = selection != null ? "(" + selection + ") AND " + idClause : idClause;
				// rawQuery only builds the SQL text; the selection arguments are bound by
				// db.rawQuery on the next line.
				String rawQuery = InternalDatabaseHelper.rawQuery(qb, projection, where, selectionArgs, null, sortOrder);
				c = db.rawQuery(rawQuery, selectionArgs);
				break;
			}
			case AVATARS:
				c = db.query("avatars", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MESSAGE_IDS:
				c = db.query("message_ids", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MENTIONS:
				c = db.query("mentions", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case CHAT_ITEM:
				List<String> segments = uri.getPathSegments();
				String chatid = segments.get(segments.size() - 1);
				// Chat ids are text, so the raw last segment is bound without parsing.
				c = db.query("chats", projection, "_id=?", new String[] { chatid }, null, null, sortOrder);
				break;
			case RECENT_MESSAGES: {
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				// The LEFT OUTER JOIN keeps chats that have no messages, giving them null message
				// columns; grouping by chats._id below yields one row per chat.
				qb.setTables("chats LEFT OUTER JOIN messages ON messages.chatid=chats._id");
				qb.setProjectionMap(ChatContract.Chats.MESSAGES_PROJECTION_MAP);
				// When latest_message (MAX(messages._id)) is projected, SQLite takes the other
				// bare message columns from the row holding that maximum, so each chat row shows
				// its newest message.
				String rawQuery = InternalDatabaseHelper.rawQuery(qb, projection, selection, selectionArgs, "chats._id", sortOrder);
				c = db.rawQuery(rawQuery, selectionArgs);
				break;
			}
			case INCOMING: {
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				// Type 6 messages are excluded in the join condition rather than in WHERE, so a
				// chat whose only messages are type 6 still appears once with null message
				// columns.
				qb.setTables("chats LEFT OUTER JOIN messages ON (messages.chatid=chats._id AND messages.type!=6)");
				String rawQuery = InternalDatabaseHelper.rawQuery(qb, projection, selection, selectionArgs, null, sortOrder);
				c = db.rawQuery(rawQuery, selectionArgs);
				break;
			}
			// Builds the same join as INCOMING; the two results differ only through the caller's
			// projection, selection and sort order.
			case GET_MEDIA_MESSAGES: {
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("chats LEFT OUTER JOIN messages ON (messages.chatid=chats._id AND messages.type!=6)");
				String rawQuery = InternalDatabaseHelper.rawQuery(qb, projection, selection, selectionArgs, null, sortOrder);
				c = db.rawQuery(rawQuery, selectionArgs);
				break;
			}
			case GET_MESSAGES: {
				// The newest N messages are selected in a subquery, then ordered by the caller's sort order
				long limit = ContentUris.parseId(uri);
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("messages");
				// buildQuery gets no separate limit here, so the LIMIT is appended to the ORDER BY
				// text; the inner SQL ends in ORDER BY _id DESC LIMIT 0, 50.
				String sub = InternalDatabaseHelper.rawQuery(qb, projection, selection, selectionArgs, null, "_id DESC" + " LIMIT 0, " + limit);
				// The outer query runs without arguments, so the chat id in selectionArgs[0] is
				// inlined: the literal text chatid=? becomes chatid='a''b' for the id a'b, with
				// single quotes doubled. This needs a selection containing chatid=? and at least
				// one argument.
				sub = sub.replace("chatid=?", String.format("chatid='%s'", String.valueOf(selectionArgs[0]).replace("'", "''")));
				// The limited rows become a subquery used as the table, so the caller's sortOrder
				// reorders only those N rows; with _id ASC the newest 50 come out oldest first.
				qb.setTables('(' + sub + ')');
				String rawQuery = InternalDatabaseHelper.rawQuery(qb, projection, null, null, null, sortOrder);
				c = db.rawQuery(rawQuery, null);
				break;
			}
			default:
				// Unknown URIs return null here, while the other operations throw.
				return null;
		}

		if (c != null) {
			// Lets the cursor's observers be told when a change is reported on this URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	public static void logQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		logUpdate(uri, values, selection, selectionArgs);
		int rows;
		int match = matcher.match(uri);
		switch (match) {
			case MESSAGES:
				rows = db.update("messages", values, selection, selectionArgs);
				break;
			case MESSAGES_ITEM:
				// concatenateWhere ANDs the caller's selection with _id=?, and appendSelectionArgs
				// adds the id last, so placeholders stay in order; status=? with ["2"] on
				// messages/7 becomes (status=?) AND (_id=?) with ["2","7"].
				rows = db.update("messages", values, DatabaseUtils.concatenateWhere(selection, "_id=?"), DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { String.valueOf(ContentUris.parseId(uri)) }));
				break;
			case FRIENDS:
				rows = db.update("friends", values, selection, selectionArgs);
				break;
			case FRIENDS_ITEM:
				rows = db.update("friends", values, DatabaseUtils.concatenateWhere(selection, "_id=?"), DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { String.valueOf(ContentUris.parseId(uri)) }));
				break;
			case CHATS:
				rows = db.update("chats", values, selection, selectionArgs);
				break;
			case CHAT_ITEM:
				// Chat ids are text, so the last segment is bound as-is rather than parsed.
				rows = db.update("chats", values, DatabaseUtils.concatenateWhere(selection, "_id=?"), DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }));
				break;
			case CHATS_UNREAD:
				List<String> segments = uri.getPathSegments();
				// For chats/abc/unread the segments are chats, abc, unread, so size-2 selects abc.
				String id = segments.get(segments.size() - 2);
				// Adds the supplied value to the stored count instead of overwriting it: unread 3
				// plus values unread=2 gives 5. execSQL returns no count, so rows is set to 1.
				db.execSQL("UPDATE chats SET unread=unread+? WHERE _id=?", new Object[] { values.getAsString("unread"), id });
				rows = 1;
				break;
			case AVATARS:
				rows = db.update("avatars", values, selection, selectionArgs);
				break;
			case MESSAGE_IDS:
				rows = db.update("message_ids", values, selection, selectionArgs);
				break;
			case MENTIONS:
				rows = db.update("mentions", values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	public static void logUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	}

	/**
	 * Registers a path under the provider authority; it is called from the static block, so the
	 * matcher is complete before any request arrives.
	 */
	public static void uri(String path, int id) {
		matcher.addURI(AUTHORITY, path, id);
	}
}
