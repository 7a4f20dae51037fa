/*
 * Background looper thread that runs the posted dispatch tasks one at a time, in order.
 */
package com.quatenex.core.analytics;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.LinkedList;

public class NetworkDispatcher extends HandlerThread {

	private Handler handler;
	private DispatcherCallback callback;

	public NetworkDispatcher(DispatcherCallback callback) {
		super("GhmiAnalyticsDispatcherThread");

		this.callback = callback;
	}

	@Override
	protected void onLooperPrepared() {
		// A no-argument Handler binds to the current thread's looper, which here is this thread's.
		// handler is therefore null until the thread has started and prepared its looper, and
		// dispatchEvents must not be called before that.
		handler = new Handler();
	}

	public void dispatchEvents(LinkedList<Event> eventList) {
		handler.post(new AsyncDispatchTask(eventList, callback));
	}
}
