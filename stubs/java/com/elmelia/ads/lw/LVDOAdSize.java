/** Stand-in for the Elmelia (LVDO) ad SDK's LVDOAdSize: the banner sizes it serves. */
package com.elmelia.ads.lw;

public enum LVDOAdSize {
	BANNER,
	IAB_MRECT,
	IAB_LEADERBOARD
}
