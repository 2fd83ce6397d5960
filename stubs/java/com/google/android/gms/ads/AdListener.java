/** Stand-in for the Google Mobile Ads SDK's AdListener: the load callbacks of an ad view. */
package com.google.android.gms.ads;

/**
 * Subclasses override the callbacks they care about; both do nothing by default.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
