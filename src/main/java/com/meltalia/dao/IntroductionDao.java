package com.meltalia.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * How often the introduction was shown, and the time of the first launch.
 */
public class IntroductionDao extends SQLiteOpenHelper {
	private long firstTime = -1;

	public IntroductionDao(Context context) {
		super(context, "introduction.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE introduction (name TEXT PRIMARY KEY, value INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private long get(String name) {
		long value = 0;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM introduction WHERE name = ?", new String[] { name });
		if (cursor.moveToFirst()) {
			value = cursor.getLong(0);
		}
		cursor.close();
		return value;
	}

	private void put(String name, long value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		getWritableDatabase().replace("introduction", null, values);
	}

	public int getShownCount() {
		return (int) get("shown");
	}

	public void markShown() {
		put("shown", get("shown") + 1);
	}

	/**
	 * 0 on the first launch, which is then recorded; later launches get the time of the first.
	 * The first answer is kept, so a second call on the same object answers the same.
	 */
	public long getFirstTime() {
		if (firstTime < 0) {
			firstTime = get("firsttime");
			if (firstTime == 0) {
				put("firsttime", System.currentTimeMillis());
			}
		}
		return firstTime;
	}
}
