/** Stand-in for the legacy AdMob SDK's MediationInterstitialAdapter: an adapter that serves full-screen ads. */
package com.google.ads.mediation;

import android.app.Activity;

public interface MediationInterstitialAdapter<A extends NetworkExtras, S extends MediationServerParameters> extends MediationAdapter<A, S> {

	void requestInterstitialAd(MediationInterstitialListener listener, Activity activity, S serverParameters, MediationAdRequest request, A extras);

	/** Shows the ad received for the last request. */
	void showInterstitial();
}
