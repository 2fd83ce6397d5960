/** Stand-in for the Elmelia (LVDO) ad SDK's LVDOAd: an ad passed to the listener callbacks. */
package com.elmelia.ads.lw;

public interface LVDOAd {
}
