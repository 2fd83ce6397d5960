/** Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial: a rewarded video that never loads. */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

/**
 * This machine has no ad service: a preload makes no network call and never completes, so no
 * video is ever ready and {@link #show} has nothing to show.
 */
public class AppLovinIncentivizedInterstitial {

	private final Context context;
	private String userIdentifier;

	private AppLovinIncentivizedInterstitial(Context context) {
		this.context = context;
	}

	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial(context);
	}

	/** Starts no load; the listener, if any, is never called. */
	public void preload(AppLovinAdLoadListener listener) {
	}

	/** Kept for the rewards a completed video would be credited to. */
	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	public boolean isAdReadyToDisplay() {
		// Always false here, whereas the SDK's returns true once a preload succeeds.
		return false;
	}

	/** No video is ready, so nothing is shown and no listener is called. */
	public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener) {
	}
}
