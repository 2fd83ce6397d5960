/** Stand-in for the AppLovin SDK's AppLovinAdDisplayListener: told when an ad appears and goes away. */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {

	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}
