/*
 * Stand-in for Google Play services' SafetyNetClient (com.google.android.gms.safetynet), a device
 * service this machine lacks. It is a stand-in: reCAPTCHA checks fail as they do when Play services
 * are unavailable, through the task's failure listeners. Nothing goes on the network.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SafetyNetClient {

	SafetyNetClient() {
	}

	/** Would show a reCAPTCHA for the site key; the service is unavailable, so the task fails. */
	public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
		return Tasks.forException(new ApiException(CommonStatusCodes.API_NOT_CONNECTED));
	}
}
