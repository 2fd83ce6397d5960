/** Stand-in for the TapResearch SDK's TRPlacement: a survey placement that is never available. */
package com.tapr.sdk;

/**
 * A placement with code {@link #CODE_UNAVAILABLE} has no surveys behind it; it is the only kind the
 * stand-in SDK hands out.
 */
public class TRPlacement {

	/** The code of a placement that could not be set up. */
	static final int CODE_UNAVAILABLE = -1;

	private final String placementId;
	private final int placementCode;

	TRPlacement(String placementId, int placementCode) {
		this.placementId = placementId;
		this.placementCode = placementCode;
	}

	public int getPlacementCode() {
		return placementCode;
	}

	public boolean isSurveyWallAvailable() {
		return false;
	}

	/** No surveys are available, so no wall opens and the listener is never called. */
	public void showSurveyWall(SurveyListener listener) {
	}
}
