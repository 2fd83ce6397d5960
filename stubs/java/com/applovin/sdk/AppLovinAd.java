/** Stand-in for the AppLovin SDK's AppLovinAd: an ad passed to the display callbacks. */
package com.applovin.sdk;

public interface AppLovinAd {
}
