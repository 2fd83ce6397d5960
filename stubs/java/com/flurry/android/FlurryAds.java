/** Stand-in for the Flurry SDK's ad calls: fetching and displaying the ad of an ad space, which never fills. */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * This machine has no ad service: a fetch makes no network call and is answered on the main
 * thread with {@link FlurryAdListener#spaceDidFailToReceiveAd}, and as nothing is ever fetched,
 * a display is answered with {@link FlurryAdListener#onRenderFailed}.
 */
public final class FlurryAds {

	/** The single listener for all ad spaces; the latest one set wins. */
	private static FlurryAdListener adListener;

	private FlurryAds() {
	}

	public static synchronized void setAdListener(FlurryAdListener listener) {
		adListener = listener;
	}

	/**
	 * @param container where a banner would be placed, or null for a full-screen ad
	 */
	public static void fetchAd(Context context, final String adSpace, ViewGroup container) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FlurryAdListener listener = currentListener();
				if (listener != null) {
					listener.spaceDidFailToReceiveAd(adSpace);
				}
			}
		});
	}

	/**
	 * @param container where a banner would be shown, or null for a full-screen ad
	 */
	public static void displayAd(Context context, final String adSpace, ViewGroup container) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FlurryAdListener listener = currentListener();
				if (listener != null) {
					listener.onRenderFailed(adSpace);
				}
			}
		});
	}

	private static synchronized FlurryAdListener currentListener() {
		return adListener;
	}
}
