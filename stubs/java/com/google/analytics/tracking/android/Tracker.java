/*
 * Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android), an analytics
 * service this machine lacks. It is a stand-in: hits are accepted and dropped; nothing goes on the
 * network.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	/** A hit built by MapBuilder; with no analytics service here it is dropped. */
	public void send(Map<String, String> params) {
	}
}
