/*
 * Runs on the dispatcher thread after each post attempt. It deletes the delivered events by id,
 * stamps the send time and frees the tracker for the next dispatch.
 */
package com.quatenex.core.analytics;

import java.util.Iterator;
import java.util.LinkedList;

public class DispatcherCallback {

	private EventStore eventStore;

	public DispatcherCallback(EventStore eventStore) {
		this.eventStore = eventStore;
	}

	public void dispatchFinished(LinkedList<Event> events) {
		Iterator<Event> eventIterator = events.iterator();
		while (eventIterator.hasNext()) {
			eventStore.deleteEvent(eventIterator.next().getEventId());
		}
		eventStore.updateSendTime();
		ZDSAnalyticsTracker.dispatchFinished();
	}

}
