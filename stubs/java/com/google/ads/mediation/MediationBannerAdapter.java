/** Stand-in for the legacy AdMob SDK's MediationBannerAdapter: an adapter that serves banners. */
package com.google.ads.mediation;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdSize;

public interface MediationBannerAdapter<A extends NetworkExtras, S extends MediationServerParameters> extends MediationAdapter<A, S> {

	/** The view holding the banner, which the host places on screen after a received ad. */
	View getBannerView();

	void requestBannerAd(MediationBannerListener listener, Activity activity, S serverParameters, AdSize adSize, MediationAdRequest request, A extras);
}
