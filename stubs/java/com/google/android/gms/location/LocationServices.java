/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location), device
 * location services this machine lacks. It is a stand-in: no location is ever known, so the last
 * location is null, which the caller passes on as "no location".
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

	/** The location API a GoogleApiClient is built with. */
	public static final Api API = new Api("LocationServices.API");

	/** Knows no location, as on a device without Play services or a fix. */
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
		@Override
		public Location getLastLocation(GoogleApiClient client) {
			return null;
		}
	};

	private LocationServices() {
	}
}
