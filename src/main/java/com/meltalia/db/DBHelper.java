/*
 * Keeps one saved page for each pair of cartoon id and label origin in SQLite. saveReadPosition
 * overwrites it, getReadPosition reads it, and delete clears a cartoon across all origins.
 */
package com.meltalia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The read position of each cartoon, per label origin.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "readposition.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key allows only one row per pair, which lets replace overwrite
		// instead of adding rows.
		db.execSQL("CREATE TABLE readposition (cartoonid INTEGER, labelorigin INTEGER, position INTEGER, PRIMARY KEY (cartoonid, labelorigin))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The saved page (1-based), or 1 when none or 0 (the last page was read) was saved.
	 */
	public int getReadPosition(int cartoonId, int labelOrigin) {
		int position = 0;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT position FROM readposition WHERE cartoonid = ? AND labelorigin = ?",
				new String[] { String.valueOf(cartoonId), String.valueOf(labelOrigin) });
		if (cursor.moveToFirst()) {
			position = cursor.getInt(0);
		}
		cursor.close();
		// For example, a missing row gives 1, a stored 0 gives 1, and a stored 7 gives 7.
		return position == 0 ? 1 : position;
	}

	public void saveReadPosition(int cartoonId, int position, int labelOrigin) {
		ContentValues values = new ContentValues();
		values.put("cartoonid", cartoonId);
		values.put("labelorigin", labelOrigin);
		values.put("position", position);
		getWritableDatabase().replace("readposition", null, values);
	}

	public void delete(int cartoonId) {
		// This removes the rows for every label origin of the cartoon.
		getWritableDatabase().delete("readposition", "cartoonid = ?", new String[] { String.valueOf(cartoonId) });
	}
}
