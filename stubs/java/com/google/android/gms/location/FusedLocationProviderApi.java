/*
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location), part
 * of device services this machine lacks. It is a stand-in: the location call the app makes.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

	/** The last known location, or null when none is known. */
	Location getLastLocation(GoogleApiClient client);
}
