/** Stand-in for the legacy AdMob SDK's AdRequest: only the error and gender codes the mediation adapters use. */
package com.google.ads;

/**
 * Holds the codes that mediation adapters exchange with the host; this machine has no ad service,
 * so no request is ever built from it.
 */
public final class AdRequest {

	/** Why an ad request failed, reported by an adapter to its mediation listener. */
	public enum ErrorCode {
		INVALID_REQUEST,
		INTERNAL_ERROR,
		NO_FILL,
		NETWORK_ERROR
	}

	/** The user's gender as the host passes it in a mediation request. */
	public enum Gender {
		MALE,
		FEMALE,
		UNKNOWN
	}

	/**
	 * Private here, unlike the SDK's AdRequest, which apps construct and fill with targeting.
	 */
	private AdRequest() {
	}
}
