/*
 * Stand-in for the AppsFlyer attribution SDK (com.appsflyer), a tracking service this machine lacks.
 * It is a stand-in: tracking calls are accepted and dropped; nothing goes on the network.
 */
package com.appsflyer;

import java.util.Map;

import android.app.Application;
import android.content.Context;

public class AppsFlyerLib {

	private static AppsFlyerLib sInstance;

	private AppsFlyerLib() {
	}

	/** One instance for the process; never null, because callers use it without a check. */
	public static synchronized AppsFlyerLib getInstance() {
		if (sInstance == null) {
			sInstance = new AppsFlyerLib();
		}
		return sInstance;
	}

	/** Install/session tracking under the app's dev key; there is no attribution service here. */
	public void startTracking(Application application, String devKey) {
	}

	/** An in-app event; values may be null. There is no attribution service here. */
	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
	}
}
