/*
 * Static entry point for event tracking. init fills Const, opens the store, starts the dispatcher
 * thread and begins polling on the main looper. trackEvent validates the keys and stores an event.
 * dispatchRunner checks every 60 s and hands one batch at a time to the dispatcher thread;
 * dispatchFinished restarts polling when the batch is done. When a check finds no stored events,
 * polling stops (power-save mode) until the next event is tracked. Events tracked before a
 * successful init are silently discarded.
 */
package com.quatenex.core.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.quatenex.core.util.Logger;

import java.util.LinkedList;

public class ZDSAnalyticsTracker {

	public static final String TAG = "GHMI-Analytics";
	public static final String PRODUCT = "GHMI-Analytics";
	public static final int VERSION = 3;

	private static EventStore eventStore;
	private static NetworkDispatcher dispatcher;
	private static ConnectivityManager connetivityManager;
	/**
	 * Set when a dispatch finds no stored events. While it is set, no check is pending;
	 * createEvent clears it and restarts polling.
	 */
	private static volatile boolean powerSaveMode;
	/**
	 * Set on the main thread when a batch is handed off, and cleared on the dispatcher thread by
	 * dispatchFinished.
	 */
	private static volatile boolean dispatcherIsBusy;

	/**
	 * A value of 0 or less stops scheduleNextDispatch from posting anything.
	 */
	private static int dispatchPeriod;// 毫秒
	private static Handler handler;
	/**
	 * Checks run every 60 s whatever the dispatch period is. The period only decides whether a
	 * given check sends.
	 */
	private static long checkPeriod = 60 * 1000;// 单位毫秒
	/**
	 * Starts true, so the first check after init sends without waiting a full period.
	 */
	private static boolean sendContinue = true;// 是否连续发送，只有将事件存储达到一定数量时才需要连续发送，以便快速清空积压的事件
	private static volatile boolean successInited = false;

	public static synchronized void init(Context ctx, int interval,
			String bu, String appID, String version, String ln) {
				
		// init Const params
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		Const.BU = bu;
		Const.IMEI = tm.getDeviceId();
		Const.CLIENT_VERSION = version;
		Const.APP_ID = appID;
		Const.LOT_NUMBER = ln;
		
		// The store and the dispatcher thread are created only on the first init. Later calls
		// refresh Const, the period and the schedule.
		if (eventStore == null) {
			eventStore = new EventStore(ctx);
		}

		dispatcherIsBusy = false;
		if (connetivityManager == null) {
			connetivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		if (handler == null) {
			handler = new Handler(ctx.getMainLooper());
		} else {
			// On re-init, the pending check is removed before rescheduling, so only one chain of
			// checks runs.
			cancelPendingDispatches();
		}

		if (dispatcher == null) {
			dispatcher = new NetworkDispatcher(new DispatcherCallback(eventStore));
			dispatcher.start();
		}

		// The interval is given in seconds; for example, 300 becomes 300000 ms.
		dispatchPeriod = interval * 1000;// 传递过来的是秒，需要转成毫秒
		scheduleNextDispatch();
		successInited = true;
		Logger.i(TAG, "tracker init success.");
	}

	public static void trackEvent(String k1) {
		// A blank or whitespace-only key throws even before init. A valid key before init is
		// dropped silently.
		if (k1 == null || k1.trim().equals("")) {
			throw new RuntimeException("k1 can't be null");
		}
		if (successInited) {
			createEvent(k1, null, null, null);
		}
	}

	public static void trackEvent(String k1, String k2) {
		if (k1 == null || k1.trim().equals("")) {
			throw new RuntimeException(
					"k1 can't be null since k1 is parent of k2");
		}
		if (k2 == null || k2.trim().equals("")) {
			throw new RuntimeException("k2 can't be null");
		}
		if (successInited) {
			createEvent(k1, k2, null, null);
		}
	}

	public static void trackEvent(String k1, String k2, String k3) {
		if (k1 == null || k1.trim().equals("")) {
			throw new RuntimeException(
					"k1 can't be null since k1 is parent of k2");
		}
		if (k2 == null || k2.trim().equals("")) {
			throw new RuntimeException(
					"k2 can't be null since k2 is parent of k3");
		}
		if (k3 == null || k3.trim().equals("")) {
			throw new RuntimeException("k3 can't be null");
		}
		if (successInited) {
			createEvent(k1, k2, k3, null);
		}
	}

	public static void trackEvent(String k1, String k2, String k3, String k4) {
		if (k1 == null || k1.trim().equals("")) {
			throw new RuntimeException(
					"k1 can't be null since k1 is parent of k2");
		}
		if (k2 == null || k2.trim().equals("")) {
			throw new RuntimeException(
					"k2 can't be null since k2 is parent of k3");
		}
		if (k3 == null || k3.trim().equals("")) {
			throw new RuntimeException(
					"k3 can't be null since k3 is parent of k4");
		}
		if (k4 == null || k4.trim().equals("")) {
			throw new RuntimeException("k4 can't be null");
		}
		if (successInited) {
			createEvent(k1, k2, k3, k4);
		}
	}

	private static synchronized void createEvent(String k1, String k2,
			String k3, String k4) {
		Event ev = new Event(k1, k2, k3, k4);
		Logger.i(
				TAG,
				String.format("tracker event(k1:%s,k2:%s,k3:%s,k4:%s)", k1, k2,
						k3, k4));
		eventStore.putEvent(ev);
		// Any new event wakes polling from power-save mode.
		resetPowerSaveMode();
	}

	/**
	 * 添加一个提交任务
	 */
	private static void scheduleNextDispatch() {
		if (dispatchPeriod > 0 && dispatcher != null) {
			// Each call posts one check. The chain continues through dispatchRunner's else branch,
			// through dispatch's no-network branch, or through dispatchFinished.
			// resetPowerSaveMode schedules only after the chain has stopped, which keeps a single
			// check pending.
			handler.postDelayed(dispatchRunner, checkPeriod);
		}
	}

	/**
	 * 取消所有提交任务
	 */
	private static void cancelPendingDispatches() {
		Logger.i(TAG, "cancelPendingDispatches.");
		handler.removeCallbacks(dispatchRunner);
	}

	/**
	 * 退出省电模式，并重新添加提交任务
	 */
	private static void resetPowerSaveMode() {
		Logger.i(TAG, "resetPowerSaveMode.");
		if (powerSaveMode) {
			Logger.i(TAG, "powerSaveMode(:true),scheduleNextDispatch.");
			powerSaveMode = false;
			scheduleNextDispatch();
		}
	}

	/**
	 * 分发消息任务
	 */
	private static Runnable dispatchRunner = new Runnable() {

		public void run() {
			Logger.i(TAG, "dispatch check.");
			// Example: with a 300000 ms period, a last send 200000 ms ago and sendContinue false,
			// nothing is sent and another check runs in 60 s.
			if (successInited //已经初始化完成
					&& !powerSaveMode //不是省电模式
					&& (sendContinue //需要连续不停的发送事件数据
					|| (System.currentTimeMillis() - eventStore.getLastSendTime() >= dispatchPeriod))//当前时间距离上次提交事件时间已经超过设定的时间
			) {
				// The count is taken before this send. With 450 stored, this batch sends 100 and
				// leaves sendContinue true, so the next check sends at once; a backlog therefore
				// drains 100 per minute until fewer than 200 remain.
				if (eventStore.getNumStoredEvents() >= EventStore.DEFAULT_PEEK_COUNT * 2) {
					sendContinue = true;
				} else {
					sendContinue = false;
				}
				dispatch();
			}else{
				Logger.i(TAG, "dispatch nothing.");
				// In power-save mode the chain ends here.
				if (!powerSaveMode) {
					scheduleNextDispatch();
				}
			}
		}
	};

	/**
	 * 提交事件记录到网络(如果需要提交)
	 * 
	 * @return
	 */
	private static boolean dispatch() {
		boolean dispatced = false;
		// No check is scheduled here, because dispatchFinished schedules the next one when the
		// running batch completes.
		if (dispatcherIsBusy) {
			Logger.i(TAG,"dispatcher is Busy,quit!!!.");
		} else {
			NetworkInfo ntInfo = connetivityManager.getActiveNetworkInfo();
			if (ntInfo != null && ntInfo.isAvailable()) {
				// With zero events counted, the tracker enters power-save mode and schedules
				// nothing, so polling stops until createEvent runs.
				if (eventStore.getNumStoredEvents() > 0) {
					LinkedList<Event> events = eventStore.peekEvents();
					// The flag is set before posting, so a later check cannot queue a second batch
					// holding the same stored events.
					dispatcherIsBusy = true;
					Logger.i(TAG,"begin to dispatch.");
					dispatcher.dispatchEvents(events);
					dispatced = true;
				}else{
					Logger.i(TAG,"nothing to be dispatched. switch into powerSaveMode.");
					powerSaveMode = true;
				}
			}else{
				Logger.i(TAG,"network unavailable,quit!!!.");
				scheduleNextDispatch();
			}
		}
		return dispatced;
	}

	/**
	 * 事件分发完成，当前事件分发器可以接受新的分发请求
	 */
	public static void dispatchFinished() {
		Logger.i(TAG, "dispatch finished.");
		dispatcherIsBusy = false;
		// This runs on the dispatcher thread; postDelayed still puts the next check on the
		// main-looper handler.
		if (!powerSaveMode) {
			Logger.i(TAG, "powerSaveMode(:false) schedule next dispatch.");
			scheduleNextDispatch();
		}
	}

	/**
	 * 销毁：停止分发线程并取消所有提交任务
	 */
	public static void destroy() {
		Logger.i(TAG, "stop tracker and destroy.");
		// The store and handler are kept and successInited stays true, so trackEvent still stores
		// events. With dispatcher null, though, scheduleNextDispatch posts nothing until init runs
		// again.
		if (dispatcher != null) {// 已销毁过的不再重复
			dispatcher.quit();
			dispatcher = null;
		}
		cancelPendingDispatches();
	}

	public static int getDispatchPeriod() {
		return dispatchPeriod;
	}

	/**
	 * Takes seconds, like init. The next check is always placed 60 s out, whatever the new period
	 * is.
	 */
	public static void setDispatchPeriod(int dispatchPeriod) {
		Logger.i(TAG, "set dispatch interval to : " + dispatchPeriod + "s");
		ZDSAnalyticsTracker.dispatchPeriod = dispatchPeriod * 1000;// 传递过来的是秒，需要转成毫秒
		cancelPendingDispatches();
		scheduleNextDispatch();
	}

}
