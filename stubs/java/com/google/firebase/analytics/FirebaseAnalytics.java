/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics), an analytics service this machine
 * lacks. It is a stand-in: events are accepted and dropped; nothing goes on the network.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

	private static FirebaseAnalytics sInstance;

	private FirebaseAnalytics() {
	}

	/** One instance for the process; never null. */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	/** An analytics event; with no analytics service here it is dropped. */
	public void logEvent(String name, Bundle params) {
	}
}
