/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api), part of device services
 * this machine lacks. It is a stand-in: a named API a GoogleApiClient can be asked to use.
 */
package com.google.android.gms.common.api;

public final class Api {

	private final String mName;

	public Api(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
