/*
 * Creates the analytics SQLite schema: an events table and a one-row send_time table seeded with
 * the current time. Any version increase drops both tables and recreates them, discarding stored
 * events.
 */
package com.quatenex.core.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatenex.core.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String EVENT_ID = "id";
	public static final String EVENT_TIME = "event_time";
	public static final String EVENT_KEY1 = "event_k1";
	public static final String EVENT_KEY2 = "event_k2";
	public static final String EVENT_KEY3 = "event_k3";
	public static final String EVENT_KEY4 = "event_k4";
	public static final String LAST_SEND_TIME = "last_send_time";

	/**
	 * Raising this number makes onUpgrade run on existing installs, which wipes every stored event
	 * and resets the send time.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "ghmi_analytics.db";

	public DatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DatabaseHelper(Context ctx, String name) {
		super(ctx, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create events table
		String sql = "CREATE TABLE events (";
		// The autoincrement id is the event id that EventStore deletes by. The column order id,
		// time, k1..k4 must stay as it is, because peekEvents reads columns by position 0 to 5.
		sql += String.format(" '%s' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,", EVENT_ID);// 主键ID
		sql += String.format(" '%s' INTEGER NOT NULL,", EVENT_TIME);// 事件创建时间
		sql += String.format(" '%s' CHAR(256) NOT NULL,", EVENT_KEY1);// k1
		sql += String.format(" '%s' CHAR(256) ,", EVENT_KEY2);// k2
		sql += String.format(" '%s' CHAR(256) ,", EVENT_KEY3);// k3
		sql += String.format(" '%s' CHAR(256));", EVENT_KEY4);// k4
		db.execSQL(sql);
		Logger.i(ZDSAnalyticsTracker.TAG, "create table ---> events.");

		// create send_time table
		sql = "CREATE TABLE send_time (";
		// Only one row is kept. updateSendTime rewrites it without a where clause instead of
		// inserting new rows.
		sql += String.format(" '%s' INTEGER PRIMARY KEY NOT NULL);",
				LAST_SEND_TIME);
		db.execSQL(sql);
		Logger.i(ZDSAnalyticsTracker.TAG, "create table ---> send_time.");

		// init send_time data
		long timeNow = System.currentTimeMillis();
		// The seed row must exist, because EventStore.init reads it with simpleQueryForLong, which
		// fails when the query returns no rows.
		sql = "INSERT INTO send_time VALUES (" + timeNow + ")";
		db.execSQL(sql);
		Logger.i(ZDSAnalyticsTracker.TAG,
				"init table ---> send_time,last_send_time=" + timeNow);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an increase is handled here; calls with equal or lower versions leave the tables
		// untouched.
		if (newVersion > oldVersion) {
			Logger.i(ZDSAnalyticsTracker.TAG, "table update begin.");
			// drop the exists tables
			String sql = "DROP TABLE IF EXISTS events";
			db.execSQL(sql);
			Logger.i(ZDSAnalyticsTracker.TAG, "drop table events.");
			sql = "DROP TABLE IF EXISTS send_time";
			db.execSQL(sql);
			Logger.i(ZDSAnalyticsTracker.TAG, "drop table send_time.");

			// 重新创建存储表
			onCreate(db);
			Logger.i(ZDSAnalyticsTracker.TAG, "table update end.");
		}
	}
}
