/*
 * Stand-in for Google Play services' ApiException (com.google.android.gms.common.api), part of device
 * services this machine lacks. It is a stand-in: the failure a Play services call reports, with its
 * status code.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mStatusCode;

	public ApiException(int statusCode) {
		super(statusCode + ": " + CommonStatusCodes.getStatusCodeString(statusCode));
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
