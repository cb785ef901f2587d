package com.meltalia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Weibo account: one row holding the access token, the login name and password, the remember
 * flag, the uid and the login flag (0 = unbound).
 */
public class AccountStore extends SQLiteOpenHelper {
	private static final String[] ROW = { "1" };

	public AccountStore(Context context) {
		super(context, "account.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY, token TEXT, tokensecret TEXT, account TEXT, secret TEXT, rememberflag INTEGER, uid TEXT, loginflag INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private ContentValues values(String token, String tokenSecret, String account, String secret, int rememberFlag, String uid) {
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("token", token);
		values.put("tokensecret", tokenSecret);
		values.put("account", account);
		values.put("secret", secret);
		values.put("rememberflag", rememberFlag);
		values.put("uid", uid);
		values.put("loginflag", 1);
		return values;
	}

	private void update(String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		getWritableDatabase().update("account", values, "_id = ?", ROW);
	}

	private String get(String column) {
		String value = null;
		Cursor cursor = getReadableDatabase().query("account", new String[] { column }, "_id = ?", ROW, null, null, null);
		if (cursor.moveToFirst()) {
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}

	/** A login: stores the account and sets the login flag to 1. */
	public void saveAccount(String token, String tokenSecret, String account, String secret, int rememberFlag, String uid) {
		getWritableDatabase().replace("account", null, values(token, tokenSecret, account, secret, rememberFlag, uid));
	}

	public void updateAccount(String token, String tokenSecret, String account, String secret, int rememberFlag, String uid) {
		getWritableDatabase().update("account", values(token, tokenSecret, account, secret, rememberFlag, uid), "_id = ?", ROW);
	}

	/** The login name, or null when no account is stored. */
	public String getAccount() {
		return get("account");
	}

	public String getAccessToken() {
		return get("token");
	}

	public String getAccessSecret() {
		return get("tokensecret");
	}

	/** The name shown on the user screen: the login name. */
	public String getUserName() {
		return get("account");
	}

	/** The name shown above the Weibo being written: the login name. */
	public String getScreenName() {
		return get("account");
	}

	/** 0 when unbound or no account is stored. */
	public int getLoginFlag() {
		String flag = get("loginflag");
		return flag == null ? 0 : Integer.parseInt(flag);
	}

	public void setLoginFlag(int flag) {
		update("loginflag", flag);
	}

	/** 0 when the user must log in: no access token, or unbound. */
	public int getLoginState() {
		return getAccessToken() == null || getLoginFlag() == 0 ? 0 : 1;
	}

	public void saveRememberFlag(int rememberFlag) {
		update("rememberflag", rememberFlag);
	}
}
