/** Stand-in for the AppLovin SDK's AppLovinAdLoadListener: the type of preload's listener (the app passes null). */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
}
