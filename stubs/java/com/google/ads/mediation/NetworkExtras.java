/** Stand-in for the legacy AdMob SDK's mediation NetworkExtras: the marker type of an adapter's extra parameters. */
package com.google.ads.mediation;

/**
 * Marks a class that carries publisher-side extras for one ad network's adapter.
 */
public interface NetworkExtras {
}
