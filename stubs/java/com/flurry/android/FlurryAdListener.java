/** Stand-in for the Flurry SDK's FlurryAdListener: the events of the ads of every ad space. */
package com.flurry.android;

/**
 * One listener receives the events of all ad spaces; each callback names the space it is about.
 */
public interface FlurryAdListener {

	/** Asked before an ad is displayed; returning false keeps it from showing. */
	boolean shouldDisplayAd(String adSpace, FlurryAdType type);

	void spaceDidReceiveAd(String adSpace);

	void spaceDidFailToReceiveAd(String adSpace);

	void onRendered(String adSpace);

	void onRenderFailed(String adSpace);

	void onAdOpened(String adSpace);

	void onAdClicked(String adSpace);

	void onVideoCompleted(String adSpace);

	void onAdClosed(String adSpace);

	void onApplicationExit(String adSpace);
}
