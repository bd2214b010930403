package com.briletec.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the knowledge base and its synonyms. One connection serves every thread.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static DbHelper instance = null;

	private DbHelper(Context context) {
		super(context, "kb.db", null, 1);
	}

	public static void init(Context context) {
		instance = new DbHelper(context.getApplicationContext());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE KB_Content (ID INTEGER PRIMARY KEY AUTOINCREMENT, HXID TEXT, Title TEXT, "
				+ "Date TEXT, Type TEXT, NeedUpdate INTEGER, Info TEXT, ShortInfo TEXT, "
				+ "InterpretationInfo TEXT, AdditionalInfo TEXT)");
		db.execSQL("CREATE TABLE RussianSynonyms (HXID TEXT, Synonym TEXT)");
		db.execSQL("CREATE TABLE EnglishSynonyms (HXID TEXT, Synonym TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Calls the listener once, with the cursor on the first row, and only if there is a row.
	 */
	public static void query(String sql, String[] selectionArgs, OnQueryListener listener) {
		Cursor cursor = instance.getWritableDatabase().rawQuery(sql, selectionArgs);
		try {
			if (cursor.moveToFirst()) listener.onQuery(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Booleans are stored as 1 or 0.
	 */
	public static void execute(String sql, Object... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Boolean) args[i] = (Boolean) args[i] ? 1 : 0;
		}
		instance.getWritableDatabase().execSQL(sql, args);
	}

	public static boolean exists(String sql) {
		Cursor cursor = instance.getWritableDatabase().rawQuery(sql, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public interface OnQueryListener {
		void onQuery(Cursor cursor);
	}
}
