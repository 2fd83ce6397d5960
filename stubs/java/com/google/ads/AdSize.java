/** Stand-in for the legacy AdMob SDK's AdSize: the three banner sizes the mediation adapters compare against. */
package com.google.ads;

/**
 * One shared instance per size, so adapters can compare sizes with {@code ==}.
 */
public final class AdSize {

	/** Standard phone banner. */
	public static final AdSize BANNER = new AdSize();
	/** Medium rectangle. */
	public static final AdSize IAB_MRECT = new AdSize();
	/** Tablet leaderboard. */
	public static final AdSize IAB_LEADERBOARD = new AdSize();

	/**
	 * These carry no width or height, unlike the SDK's AdSize, which has both.
	 */
	private AdSize() {
	}
}
