/*
 * Moves a user's chat database between the device and a server. Uploads go straight through
 * Connect. A download is renamed into the cache directory, checked as SQLite and passed to
 * DatabaseManager.setExternalDatabase. migrationAsyncTask then copies rows from it into the
 * internal database on a background thread. isProcessingMigration is true from the first progress
 * callback until the download fails or its success handler has started the merge, and a boolean
 * preference under the key "hash" is read and written by hasPasswordRegistered and
 * setPasswordRegistered.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.quametro.connect.Connect;
import com.quametro.providers.ExternalDatabaseHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.ref.WeakReference;

public class ChatMigrationManager
{
	public interface OnMigrationFinishedListener
	{
		void onMigrationFinished(boolean isOK);
	}

	/**
	 * Created lazily under the class lock; later calls keep the first Context.
	 */
	public static ChatMigrationManager instance;
	public boolean isProcessingMigration = false;
	public Context mContext = null;

	public ChatMigrationManager(Context context)
	{
		this.mContext = context;
	}

	public static synchronized ChatMigrationManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ChatMigrationManager(context);
		}

		return instance;
	}

	public void uploadChatDatabase(File dbFile, AsyncHttpResponseHandler handler)
	{
		// Uploads with a null password.
		uploadChatDatabase(null, dbFile, handler);
	}

	public void uploadChatDatabase(String password, File dbFile, AsyncHttpResponseHandler handler)
	{
		Connect.getInstance(mContext).uploadChatDatabase(password, dbFile, handler);
	}

	public void downloadChatDatabase(String userId, final String password, final OnMigrationFinishedListener listener)
	{
		Connect.getInstance(mContext).downloadChatDatabase(userId, password, new FileAsyncHttpResponseHandler(mContext)
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
			{
				isProcessingMigration = false;
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize)
			{
				if (!isProcessingMigration)
				{
					isProcessingMigration = true;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file)
			{
				// A missing or empty file, or one that is not valid SQLite, ends without calling
				// the listener; only a merge reports back.
				if (file != null && file.exists() && file.length() > 0)
				{
					File newDbFile = new File(mContext.getCacheDir() + "/chat_migration.db");
					file.renameTo(newDbFile);

					if (ExternalDatabaseHelper.isValidSQLite(newDbFile.getAbsolutePath()))
					{
						DatabaseManager.getInstance(mContext).setExternalDatabase(newDbFile.getAbsolutePath());
						// 0 is the internal chat database, 1 the downloaded one
						ChatMigrationManager.getInstance(mContext).migrationChatDatabase(DatabaseManager.getInstance(mContext).getSqliteDatabase(0), DatabaseManager.getInstance(mContext).getSqliteDatabase(1), listener);

					} // End if valid sqlite
				} // End if file exists
				// Cleared here before the background merge finishes, so the flag does not cover
				// the merge itself.
				isProcessingMigration = false;
			} // Method onSuccess
		});
	}

	/**
	 * Copies chats, messages, avatars, message_ids and mentions through ATTACH on the internal
	 * connection. Each listed column must exist in both databases. No transaction wraps the
	 * inserts. If a row breaks a constraint, the statement throws, the earlier tables keep their
	 * rows, and the downloaded database is detached before returning.
	 */
	public static class migrationAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public SQLiteDatabase internalDB;
		public SQLiteDatabase externalDB;
		public OnMigrationFinishedListener listener;

		public migrationAsyncTask(ChatMigrationManager ref, SQLiteDatabase internal, SQLiteDatabase external, OnMigrationFinishedListener listener)
		{
			new WeakReference<ChatMigrationManager>(ref);
			this.internalDB = internal;
			this.externalDB = external;
			this.listener = listener;
		}

		@Override
		public Boolean doInBackground(Void... params)
		{
			try
			{
				// Attaching lets one INSERT ... SELECT per table run on the internal connection;
				// the external handle is only used for its path.
				internalDB.execSQL("ATTACH DATABASE '" + externalDB.getPath() + "' AS migrationDB");
				// chats and mentions copy their _id values unchanged, while messages, avatars and
				// message_ids list no _id column.
				String insertStatement = String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM migrationDB.%s",
														"chats",
														"_id",
														"private",
														"name",
														"name_lookup",
														"unread",
														"typing",
														"phones",
														"group_sound",
														"group_vibrate",
														"group_push",
														"mute",
														"mutetime",
														"background",
														"_id",
														"private",
														"name",
														"name_lookup",
														"unread",
														"typing",
														"phones",
														"group_sound",
														"group_vibrate",
														"group_push",
														"mute",
														"mutetime",
														"background",
														"chats");

				internalDB.execSQL(insertStatement);
				insertStatement = String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM migrationDB.%s",
												"messages",
												"messageid",
												"chatid",
												"userid",
												"status",
												"phone",
												"timestamp",
												"incoming",
												"message_key",
												"type",
												"restored",
												"checked",
												"mark_seen",
												"thumbnail",
												"mediaurl",
												"body",
												"timeout",
												"media_size",
												"media_name",
												"media_width",
												"media_height",
												"body_lookup",
												"messageid",
												"chatid",
												"userid",
												"status",
												"phone",
												"timestamp",
												"incoming",
												"message_key",
												"type",
												"restored",
												"checked",
												"mark_seen",
												"thumbnail",
												"mediaurl",
												"body",
												"timeout",
												"media_size",
												"media_name",
												"media_width",
												"media_height",
												"body_lookup",
												"messages");


				internalDB.execSQL(insertStatement);
				insertStatement = String.format("INSERT INTO %s(%s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s FROM migrationDB.%s",
												"avatars",
												"userid",
												"phone",
												"nickname",
												"avatar",
												"avatar_hash",
												"userid",
												"phone",
												"nickname",
												"avatar",
												"avatar_hash",
												"avatars");

				internalDB.execSQL(insertStatement);
				insertStatement = String.format("INSERT INTO %s(%s) SELECT %s FROM migrationDB.%s",
												"message_ids",
												"msgid",
												"msgid",
												"message_ids");

				internalDB.execSQL(insertStatement);
				insertStatement = String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s FROM migrationDB.%s",
												"mentions",
												"_id",
												"messageid",
												"chatid",
												"begin",
												"end",
												"userid",
												"_id",
												"messageid",
												"chatid",
												"begin",
												"end",
												"userid",
												"mentions");
				internalDB.execSQL(insertStatement);
				internalDB.execSQL("DETACH migrationDB");
			}
			catch (SQLiteException e)
			{
				// DETACH can fail too, for instance when ATTACH was the statement that threw, so
				// its error is ignored and false is returned.
				try
				{
					internalDB.execSQL("DETACH migrationDB");
				}
				catch (SQLiteException ignored)
				{
				}
				return false;
			}

			return true;
		}

		/**
		 * Runs on the main thread and gets true only when all five inserts and the detach
		 * succeeded.
		 */
		@Override
		public void onPostExecute(Boolean result)
		{
			if (listener != null)
			{
				listener.onMigrationFinished(result);
			}
		}
	}

	public final void migrationChatDatabase(SQLiteDatabase internal, SQLiteDatabase external, OnMigrationFinishedListener listener)
	{
		migrationAsyncTask migration = new migrationAsyncTask(ChatMigrationManager.this, internal, external, listener);
		// execute() uses AsyncTask's default serial executor, so this migration waits behind any
		// other task queued on it.
		migration.execute();
	}

	public boolean hasPasswordRegistered()
	{
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults to false when the preference was never written.
		return defaultPref.getBoolean("hash", false);
	}

	public void setPasswordRegistered(boolean value)
	{
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = defaultPref.edit();
		editor.putBoolean("hash", value);
		editor.apply();
	}
}
