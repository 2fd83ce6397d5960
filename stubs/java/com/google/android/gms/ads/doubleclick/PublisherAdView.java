/** Stand-in for the Google Mobile Ads SDK's PublisherAdView: a banner view that never fills and shows nothing. */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * An empty view. This machine has no ad service, so every {@link #loadAd} makes no network call
 * and reports "no fill" to the listener on the main thread, as a real banner does when no ad is
 * available.
 */
public class PublisherAdView extends View {

	/** The error code a listener receives when no ad was available. */
	private static final int ERROR_CODE_NO_FILL = 3;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdSize[] adSizes;
	private String adUnitId;
	private AdListener adListener;
	private boolean destroyed;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
		this.adSizes = adSizes;
	}

	/**
	 * Can be set again here, but the SDK throws IllegalStateException on a second call.
	 */
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(PublisherAdRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// A view destroyed meanwhile reports nothing, as its screen is gone.
				if (!destroyed && adListener != null) {
					adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/** Nothing is refreshing, so there is nothing to resume. */
	public void resume() {
	}

	/** Nothing is refreshing, so there is nothing to pause. */
	public void pause() {
	}

	public void destroy() {
		destroyed = true;
		adListener = null;
	}
}
