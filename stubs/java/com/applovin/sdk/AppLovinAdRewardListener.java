/** Stand-in for the AppLovin SDK's AppLovinAdRewardListener: the type of show's reward listener (the app passes null). */
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
