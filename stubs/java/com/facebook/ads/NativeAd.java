/** Stand-in for the Facebook Audience Network SDK's NativeAd: a native ad that is never loaded. */
package com.facebook.ads;

import android.content.Context;

/**
 * This machine has no ad service, so the ad never loads and the app keeps showing its own row.
 */
public class NativeAd {

	private final Context context;
	private final String placementId;

	public NativeAd(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
	}

	/**
	 * Always false here; the real NativeAd reports true once a load has succeeded.
	 */
	public boolean isAdLoaded() {
		return false;
	}
}
