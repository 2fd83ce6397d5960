/** Stand-in for the legacy AdMob SDK's MediationBannerListener: how a banner adapter reports back to the host. */
package com.google.ads.mediation;

import com.google.ads.AdRequest;

public interface MediationBannerListener {

	void onReceivedAd(MediationBannerAdapter<?, ?> adapter);

	void onFailedToReceiveAd(MediationBannerAdapter<?, ?> adapter, AdRequest.ErrorCode error);

	void onPresentScreen(MediationBannerAdapter<?, ?> adapter);

	void onDismissScreen(MediationBannerAdapter<?, ?> adapter);

	void onLeaveApplication(MediationBannerAdapter<?, ?> adapter);

	void onClick(MediationBannerAdapter<?, ?> adapter);
}
