/*
 * Stand-in for Google Play services' SafetyNet entry point (com.google.android.gms.safetynet), a
 * device service this machine lacks. It is a stand-in: it hands out a client whose checks fail as an
 * unavailable service's do.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {

	private SafetyNet() {
	}

	/** Never null, because callers chain on it. */
	public static SafetyNetClient getClient(Activity activity) {
		return new SafetyNetClient();
	}
}
