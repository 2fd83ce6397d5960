/*
 * Stand-in for Google Analytics v3's GoogleAnalytics entry point (com.google.analytics.tracking.android),
 * an analytics service this machine lacks. It is a stand-in: it hands out trackers that send nothing.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	/** One tracker per property id, as the real entry point keeps them. */
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	private GoogleAnalytics() {
	}

	/** Never null, because callers use it without a check. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** The tracker for a property id, made on first use. */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker();
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
