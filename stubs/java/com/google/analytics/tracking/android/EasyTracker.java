/*
 * Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), an analytics
 * service this machine lacks. It is a stand-in: activity starts and stops are accepted and nothing is
 * sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	/** One tracker for the process; never null, because callers use it without a check. */
	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	/** Screen-view start of an activity; there is no analytics service to report it to. */
	public void activityStart(Activity activity) {
	}

	/** Screen-view end of an activity; there is no analytics service to report it to. */
	public void activityStop(Activity activity) {
	}
}
