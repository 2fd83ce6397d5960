/** Stand-in for the Google Mobile Ads SDK's AdSize: the banner size the app asks for. */
package com.google.android.gms.ads;

public final class AdSize {

	/** Standard phone banner. */
	public static final AdSize BANNER = new AdSize();

	/**
	 * Holds no width or height, unlike the SDK's sizes, where BANNER is 320x50.
	 */
	private AdSize() {
	}
}
