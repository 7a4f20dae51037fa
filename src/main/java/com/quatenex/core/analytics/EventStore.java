/*
 * Wraps the writable analytics database and caches two values: the stored-event count and the last
 * send time. init loads both once at construction. After that, putEvent and deleteEvent adjust the
 * count and updateSendTime refreshes the time, with no further queries. Every public method is
 * synchronized on the instance, so calls from the tracker's main thread and from the dispatcher
 * thread's callback run one at a time.
 */
package com.quatenex.core.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.quatenex.core.util.Logger;

import java.util.LinkedList;

public class EventStore {

	/**
	 * The cap is checked against the cached count, not the table. With 5000 counted, the 5001st
	 * event is logged and dropped.
	 */
	private static final int MAX_EVENTS = 5000;
	/**
	 * Batch size used by peekEvents(). The tracker also treats twice this value, 200, as the
	 * backlog that triggers continuous sending.
	 */
	public static final int DEFAULT_PEEK_COUNT = 100;

	/**
	 * Holds -1 until init runs. After that it is kept in step by counting inserts and deletes, not
	 * by querying again.
	 */
	private int numStoredEvents = -1;
	private long lastSendTime = -1;
	private SQLiteStatement compiledCountStatement = null;
	private SQLiteStatement compiledSendTimeStatement = null;
	private SQLiteDatabase db;

	public EventStore(Context ctx) {
		DatabaseHelper dbHelper = new DatabaseHelper(ctx);
		db = dbHelper.getWritableDatabase();
		init();
	}

	/**
	 * 根据记录ID删除事件记录
	 * 
	 * @param eventId
	 */
	public synchronized void deleteEvent(long eventId) {
		String whereClause = DatabaseHelper.EVENT_ID + "=" + eventId;
		try {
			db.delete("events", whereClause, null);
			Logger.i(ZDSAnalyticsTracker.TAG, "delete event,id=" + eventId);
			// we've deleted a row so update the record count
			numStoredEvents--;
		} catch (SQLiteException ex) {
			Logger.e(ZDSAnalyticsTracker.TAG, ex);
		}
	}

	/**
	 * 获取事件列表
	 * 
	 * @return
	 */
	public synchronized LinkedList<Event> peekEvents() {
		return peekEvents(DEFAULT_PEEK_COUNT);
	}

	/**
	 * 获取事件列表N条
	 * 
	 * @param limit
	 * @return
	 */
	public synchronized LinkedList<Event> peekEvents(int limit) {
		Cursor cursor = null;
		LinkedList<Event> eventList = new LinkedList<Event>();
		// Autoincrement ids only grow, so ordering by id returns the oldest events first. With ids
		// 1 to 250 stored, a limit of 100 returns ids 1 to 100.
		String orderBy = DatabaseHelper.EVENT_ID;
		String limStr = Integer.toString(limit);
		try {
			cursor = db.query("events", null, null, null, null, null, orderBy,
					limStr);
			while (cursor.moveToNext()) {
				// With a null projection, the query returns every column in table order. That
				// order matches the indexes used here.
				Event event = new Event(cursor.getLong(0), cursor.getLong(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5));

				eventList.add(event);
			}
		} catch (SQLiteException ex) {
			Logger.e(ZDSAnalyticsTracker.TAG, ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger.i(ZDSAnalyticsTracker.TAG, "peek events,count="
				+ eventList.size());
		return eventList;
	}

	/**
	 * 往数据库插入一条记录
	 * 
	 * @param event
	 */
	public synchronized void putEvent(Event event) {
		if (numStoredEvents >= MAX_EVENTS) {
			Logger.w(ZDSAnalyticsTracker.TAG,
					"Store full. Not storing last event.");
		} else {
			try {
				// Try to add our event to the database
				ContentValues contentValues = new ContentValues();
				contentValues.put(DatabaseHelper.EVENT_TIME, event.time);
				contentValues.put(DatabaseHelper.EVENT_KEY1, event.k1);
				contentValues.put(DatabaseHelper.EVENT_KEY2, event.k2);
				contentValues.put(DatabaseHelper.EVENT_KEY3, event.k3);
				contentValues.put(DatabaseHelper.EVENT_KEY4, event.k4);

				// insert returns -1 on failure. In that case the event keeps a null id and the
				// count is not raised.
				long rowId = db.insert("events", DatabaseHelper.EVENT_ID,
						contentValues);
				if (rowId != -1) {
					// Row ID is used as Event ID.
					event.eventId = rowId;
					// Update event count
					numStoredEvents++;

					Logger.d(ZDSAnalyticsTracker.TAG, "putEvent->Row ID: "
							+ rowId);
				} else {
					Logger.d(ZDSAnalyticsTracker.TAG,
							"Error when attempting to add event to database.");
				}
			} catch (SQLiteException ex) {
				Logger.e(ZDSAnalyticsTracker.TAG, ex);
			}
		}
	}

	/**
	 * The statements are compiled once and reused. Both values are read only here, at
	 * construction, so the cached fields reflect the tables at startup.
	 */
	private synchronized void init() {
		if (compiledCountStatement == null) {
			compiledCountStatement = db
					.compileStatement("SELECT COUNT(*) from events");
		}
		if (compiledSendTimeStatement == null) {
			compiledSendTimeStatement = db
					.compileStatement("SELECT last_send_time from send_time");
		}
		numStoredEvents = (int) compiledCountStatement.simpleQueryForLong();
		lastSendTime = compiledSendTimeStatement.simpleQueryForLong();
	}

	public synchronized int getNumStoredEvents() {
		return numStoredEvents;
	}

	public synchronized long getLastSendTime() {
		return lastSendTime;
	}

	/**
	 * 更新发送时间记录
	 * 
	 * @return
	 */
	public synchronized boolean updateSendTime() {
		boolean updated = false;
		try {
			// Update the last send time
			long currTime = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.LAST_SEND_TIME, currTime);
			// With no where clause, every row is updated; the table holds only the seeded row. If
			// no row changed, the cache stays as it was and false is returned.
			int rowsAffected = db.update("send_time", values, null, null);

			// Check to see if the update succeeded
			if (rowsAffected != 0) {
				updated = true;
				lastSendTime = currTime;
				Logger.i(ZDSAnalyticsTracker.TAG,
						"update send time,last_send_time=" + currTime);
			}
		} catch (Exception e) {
			Logger.e(ZDSAnalyticsTracker.TAG, e);
		}

		return updated;
	}
}
