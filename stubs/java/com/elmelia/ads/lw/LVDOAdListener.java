/** Stand-in for the Elmelia (LVDO) ad SDK's LVDOAdListener: the load and screen callbacks of an ad. */
package com.elmelia.ads.lw;

public interface LVDOAdListener {

	void onReceiveAd(LVDOAd ad);

	void onFailedToReceiveAd(LVDOAd ad, LVDOAdRequest.LVDOErrorCode errorCode);

	void onPresentScreen(LVDOAd ad);

	void onDismissScreen(LVDOAd ad);

	void onLeaveApplication(LVDOAd ad);
}
