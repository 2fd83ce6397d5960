/** Stand-in for the Google Mobile Ads SDK's mediation NetworkExtras: the marker type of extras added to a request. */
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
