/** Stand-in for the TapResearch SDK's PlacementListener: told when a survey placement has been set up. */
package com.tapr.sdk;

public interface PlacementListener {

	void onPlacementReady(TRPlacement placement);
}
