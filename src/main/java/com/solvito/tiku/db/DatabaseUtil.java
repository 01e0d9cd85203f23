package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * 数据库工具类: stored recording downloads, keyed by vod id.
 */
public class DatabaseUtil extends SQLiteOpenHelper {
	private static final String TABLE = "livevod";

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (vodid TEXT PRIMARY KEY, status TEXT, localpath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The stored row for the id, or a LiveVod with an empty status when there is none.
	 */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"status", "localpath"},
				"vodid = ?", new String[] {vodId}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				vod.status = cursor.getString(0);
				vod.localPath = cursor.getString(1);
			}
		} finally {
			cursor.close();
		}
		return vod;
	}

	/**
	 * Stores the status and local path under the id, adding the row when there is none.
	 */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodid", vodId);
		values.put("status", vod.status);
		values.put("localpath", vod.localPath);
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
