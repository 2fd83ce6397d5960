package com.google.android.gms.ads.identifier;

import java.io.IOException;

import android.content.Context;

/**
 * Stand-in for Google Play services' AdvertisingIdClient. This machine has no Play services, so
 * there is no advertising id: the lookup fails as it does on a device without them.
 */
public class AdvertisingIdClient {

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		// The SDK also refuses calls on the main thread, but this never does.
		throw new IOException("Google Play services not available");
	}

	/** The id and the user's ad-tracking choice. */
	public static final class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
