/** Stand-in for the AppLovin SDK's AppLovinAdVideoPlaybackListener: the type of show's playback listener (the app passes null). */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
