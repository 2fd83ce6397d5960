/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), a crash-reporting service this
 * machine lacks. It is a stand-in: recorded exceptions go to the device log only, and custom keys are
 * kept in memory for them; nothing goes on the network.
 */
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class FirebaseCrashlytics {

	private static final String TAG = "FirebaseCrashlytics";

	private static FirebaseCrashlytics sInstance;

	/** Keys describing the user, logged with each recorded exception as a report would carry them. */
	private final Map<String, String> mCustomKeys = new HashMap<String, String>();

	private FirebaseCrashlytics() {
	}

	/** One instance for the process; never null, because most callers use it without a check. */
	public static synchronized FirebaseCrashlytics getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseCrashlytics();
		}
		return sInstance;
	}

	/** A caught exception the app wants reported; logged so it is not lost silently. */
	public void recordException(Throwable throwable) {
		synchronized (mCustomKeys) {
			Log.w(TAG, "recorded exception, keys " + mCustomKeys, throwable);
		}
	}

	public void setCustomKey(String key, String value) {
		synchronized (mCustomKeys) {
			mCustomKeys.put(key, value);
		}
	}
}
