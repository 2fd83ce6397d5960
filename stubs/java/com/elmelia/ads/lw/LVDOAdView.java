/** Stand-in for the Elmelia (LVDO) ad SDK's LVDOAdView: a banner view that never fills and shows nothing. */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * An empty view. This machine has no ad service, so {@link #loadAd} makes no network call and
 * reports {@link LVDOAdRequest.LVDOErrorCode#NO_FILL} to the listener on the main thread.
 */
public class LVDOAdView extends View implements LVDOAd {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LVDOAdSize adSize;
	private final String publisherId;
	private LVDOConstants.LVDOInvocationType invocationType;
	private LVDOAdListener adListener;
	private LVDOAdClickListener adClickListener;

	public LVDOAdView(Activity activity, LVDOAdSize adSize, String publisherId) {
		super(activity);
		this.adSize = adSize;
		this.publisherId = publisherId;
	}

	public void setSDKInvocationType(LVDOConstants.LVDOInvocationType invocationType) {
		this.invocationType = invocationType;
	}

	public void setAdListener(LVDOAdListener listener) {
		adListener = listener;
	}

	/** Never called back: a banner that never shows cannot be clicked. */
	public void setAdClickListener(LVDOAdClickListener listener) {
		adClickListener = listener;
	}

	public void loadAd(LVDOAdRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onFailedToReceiveAd(LVDOAdView.this, LVDOAdRequest.LVDOErrorCode.NO_FILL);
				}
			}
		});
	}
}
