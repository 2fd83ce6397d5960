/*
 * Stand-in for Google Play services' CommonStatusCodes (com.google.android.gms.common.api), part of
 * device services this machine lacks. It is a stand-in: the status the other stand-ins fail with, and
 * its name for logs.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {

	/** The API could not be reached: Play services are not on this machine. */
	public static final int API_NOT_CONNECTED = 17;

	protected CommonStatusCodes() {
	}

	/** A readable name for a status code, for logs. */
	public static String getStatusCodeString(int statusCode) {
		switch (statusCode) {
		case API_NOT_CONNECTED:
			return "API_NOT_CONNECTED";
		default:
			return "unknown status code: " + statusCode;
		}
	}
}
