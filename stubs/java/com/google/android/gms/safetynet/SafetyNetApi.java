/*
 * Stand-in for Google Play services' SafetyNetApi (com.google.android.gms.safetynet), part of device
 * services this machine lacks. It is a stand-in: the reCAPTCHA response type the app reads.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

	/** What a solved reCAPTCHA answers: the user's response token. */
	interface RecaptchaTokenResponse {

		String getTokenResult();
	}
}
