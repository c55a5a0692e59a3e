package com.quametro.providers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileReader;

@SuppressLint("NewApi")
public class ExternalDatabaseHelper {

	public String mDBPath;
	public SQLiteDatabase mDatabase;

	public ExternalDatabaseHelper(Context context, String dbPath) {
		mDBPath = dbPath;
		if (checkDataBase()) {
			openDataBase();
		}
	}

	public static boolean isValidSQLite(String dbPath) {
		boolean ret = false;
		File dbFile = new File(dbPath);
		if (dbFile.exists() && dbFile.canRead()) {
			try {
				FileReader fileReader = new FileReader(dbFile);
				char[] header = new char[16];
				fileReader.read(header, 0, 16);
				String id = String.valueOf(header);
				fileReader.close();
				ret = id.equals("SQLite format 3\u0000");
			} catch (Exception ex) {
				ex.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	public final boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			checkDB = SQLiteDatabase.openDatabase(mDBPath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {

		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	public SQLiteDatabase getWritableDatabase() {
		return mDatabase;
	}

	public boolean openDataBase() {
		try {
			mDatabase = SQLiteDatabase.openDatabase(mDBPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
}
