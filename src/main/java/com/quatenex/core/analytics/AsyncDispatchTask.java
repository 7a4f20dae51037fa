/*
 * Posts a copied batch of stored events over HTTP on the dispatcher thread, then hands the
 * callback the events that were delivered so that only those get deleted. The batch is copied at
 * construction, so later changes to the caller's list do not affect what is sent.
 */
package com.quatenex.core.analytics;

import com.quatenex.core.util.Logger;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpException;
import org.apache.http.ParseException;

/**
 * 事件分发任务
 * 
 */
public class AsyncDispatchTask implements Runnable {

	private DispatcherCallback callback;
	private final LinkedList<Event> events = new LinkedList<Event>();

	public AsyncDispatchTask(LinkedList<Event> events, DispatcherCallback cb) {
		this.events.addAll(events);
		this.callback = cb;
	}

	@Override
	public void run() {
		try {
			dispatchSomePendingEvents();
		} catch (Exception ex) {
			Logger.w(ZDSAnalyticsTracker.TAG,
					"Problem ocurr in dispatchSomePendingEvents.", ex);
			// not sent: the events stay stored for the next dispatch
			this.events.clear();
		}
		// This runs in both outcomes, so the tracker's busy flag is always cleared; after a
		// failure the list is empty and nothing is deleted.
		callback.dispatchFinished(this.events);
	}

	private void dispatchSomePendingEvents() throws IOException, ParseException,
			HttpException {
		HttpRequester.post(events);
	}

}
