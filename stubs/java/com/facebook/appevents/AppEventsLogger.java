/*
 * Stand-in for Facebook's AppEventsLogger (com.facebook.appevents), an app-analytics service this
 * machine lacks. It is a stand-in: app activations are accepted and dropped.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	/** Reports an app activation; there is no Facebook service here to report it to. */
	public static void activateApp(Context context) {
	}
}
