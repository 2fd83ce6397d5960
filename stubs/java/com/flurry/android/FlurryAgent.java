/** Stand-in for the Flurry SDK's FlurryAgent: analytics sessions, here recorded nowhere. */
package com.flurry.android;

import android.content.Context;

/**
 * This machine has no analytics service, so sessions and origins are neither kept nor sent.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	/** Names the library reporting through Flurry; nothing is reported here. */
	public static void addOrigin(String originName, String originVersion) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
