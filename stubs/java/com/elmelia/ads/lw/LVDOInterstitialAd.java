/** Stand-in for the Elmelia (LVDO) ad SDK's LVDOInterstitialAd: a full-screen ad that never fills. */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * This machine has no ad service, so {@link #loadAd} makes no network call and reports
 * {@link LVDOAdRequest.LVDOErrorCode#NO_FILL} to the listener on the main thread.
 */
public class LVDOInterstitialAd implements LVDOAd {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Activity activity;
	private final String publisherId;
	private LVDOAdListener adListener;

	public LVDOInterstitialAd(Activity activity, String publisherId) {
		this.activity = activity;
		this.publisherId = publisherId;
	}

	public void setAdListener(LVDOAdListener listener) {
		adListener = listener;
	}

	public void loadAd(LVDOAdRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onFailedToReceiveAd(LVDOInterstitialAd.this, LVDOAdRequest.LVDOErrorCode.NO_FILL);
				}
			}
		});
	}

	/** No ad was ever received, so nothing is shown. */
	public void show() {
	}
}
