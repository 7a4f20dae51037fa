/*
 * Value holder for one tracked event with up to four keys and a creation time in milliseconds. New
 * events take the current time and no id. The six-argument constructor rebuilds a stored row,
 * overriding both with the database values.
 */
package com.quatenex.core.analytics;

public class Event {

	/**
	 * Stays null until putEvent assigns the inserted row id.
	 */
	Long eventId;
	long time;
	String k1;
	String k2;
	String k3;
	String k4;

	public Event(String k1) {
		this(k1, null, null, null);
	}

	public Event(String k1, String k2) {
		this(k1, k2, null, null);
	}

	public Event(String k1, String k2, String k3) {
		this(k1, k2, k3, null);
	}

	public Event(Long eventId, Long time, String k1, String k2, String k3,
			String k4) {
		this(k1, k2, k3, k4);
		this.eventId = eventId;
		this.time = time;
	}

	public Event(String k1, String k2, String k3, String k4) {
		this.k1 = k1;
		this.k2 = k2;
		this.k3 = k3;
		this.k4 = k4;
		this.time = System.currentTimeMillis();
	}

	public Long getEventId() {
		return eventId;
	}

	public long getTime() {
		return time;
	}

	public String getK1() {
		return k1;
	}

	public String getK2() {
		return k2;
	}

	public String getK3() {
		return k3;
	}

	public String getK4() {
		return k4;
	}

}
