package com.gardetra.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * Finds the device's position through LocationManager (BrowseActivity's "nearest" list,
 * ListActivity's item location) and looks up typed addresses through the platform Geocoder.
 * Each lookup ends by sending one empty message to the caller's Handler, found or not; the caller
 * then reads the public fields. The caller checks the location permission first.
 */
public class FindLocation {
	private static final String TAG = FindLocation.class.getSimpleName();

	/** How long to wait for a fix before settling for the last known position. */
	private static final long LOCATION_TIMEOUT_MS = 20 * 1000;
	/** A last known position younger than this is used at once. */
	private static final long LAST_KNOWN_MAX_AGE_MS = 2 * 60 * 1000;

	public double latitude;
	public double longitude;
	/** The found position's address lines joined with ", " (findLocation). */
	public String addr;
	/** The typed address as the geocoder resolved it, or null (formatAddress). */
	public Address addrObj;
	/** Why the last lookup failed; null when it succeeded. */
	public String error;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Runnable timeoutTask;
	private Context pendingContext;
	private Handler pendingHandler;
	private boolean pendingResolveAddress;

	/**
	 * Finds the current position and its address.
	 */
	public void findLocation(Context context, Handler handler) {
		findLocation(context, handler, true);
	}

	/**
	 * Finds the current position into latitude/longitude and, when resolveAddress is set, its
	 * address into addr. A recent last known position is used at once; otherwise the enabled
	 * providers are asked for a fix for up to 20 seconds, then the last known one is used.
	 * Starting a new lookup drops one still running.
	 */
	public void findLocation(Context context, Handler handler, boolean resolveAddress) {
		// A lookup still running is dropped first, so its listener and timeout can no longer write
		// into this lookup's fields or message the new handler.
		stopUpdates();
		error = null;
		addr = null;
		// The application context is kept because the lookup can outlive the caller by up to 20
		// seconds plus a geocoding thread.
		pendingContext = context.getApplicationContext();
		pendingHandler = handler;
		pendingResolveAddress = resolveAddress;

		try {
			locationManager = (LocationManager) pendingContext.getSystemService(Context.LOCATION_SERVICE);
			// getProviders(true) lists only the enabled providers; an empty list ends the lookup
			// at once with an error.
			List<String> providers = locationManager != null ? locationManager.getProviders(true) : null;
			if (providers == null || providers.isEmpty()) {
				finishWithError("No location provider is enabled");
				return;
			}

			Location last = getLastKnownLocation();
			// The age comes from the fix's wall-clock time: a fix from 90 seconds ago is used now,
			// and one from 3 minutes ago leads to a new request.
			if (last != null && System.currentTimeMillis() - last.getTime() < LAST_KNOWN_MAX_AGE_MS) {
				onLocationFound(last);
				return;
			}

			// stopUpdates nulls locationListener, so the identity check below ignores callbacks
			// that reach a listener already replaced or stopped.
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Only the first fix counts; another provider's may already be queued.
					if (locationListener == this) {
						onLocationFound(location);
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			for (String provider : providers) {
				// Zero time and distance ask for every update as soon as it comes. Callbacks run
				// on the main looper, the same thread as the timeout task.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
			}
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					// The task is cleared before settling because it is already running, so
					// stopUpdates has nothing left to remove for it.
					timeoutTask = null;
					settleWithLastKnown("Location not found in time");
				}
			};
			mainHandler.postDelayed(timeoutTask, LOCATION_TIMEOUT_MS);
		} catch (Exception e) {
			// SecurityException when the permission is missing, IllegalArgumentException for an
			// unknown provider.
			GardetraUtils.logv(TAG, "location request failed: " + e);
			// An earlier provider may already be registered when a later one throws, so every
			// registration is undone before the error goes out.
			stopUpdates();
			finishWithError("Location service unavailable");
		}
	}

	/**
	 * Stops location updates (the caller's onPause). A lookup still waiting for a fix ends now
	 * with the last known position, or with an error, so its Handler still hears back.
	 */
	public void stopLocation() {
		// A lookup that is already reverse geocoding has no listener, so it is left alone and
		// still delivers its address.
		if (locationListener != null) {
			settleWithLastKnown("Location lookup stopped");
		}
	}

	/**
	 * Resolves a typed address through the platform Geocoder into addrObj (null when nothing
	 * matches or the geocoder fails, with error set), on a background thread.
	 */
	public void formatAddress(Context context, final Handler handler, final String typedAddress) {
		final Context appContext = context.getApplicationContext();
		// Both fields are cleared now, so a caller reading them before the message arrives sees no
		// stale result.
		addrObj = null;
		error = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Address found = null;
				String failure = null;
				try {
					if (Geocoder.isPresent()) {
						List<Address> addresses = new Geocoder(appContext, Locale.getDefault())
								.getFromLocationName(typedAddress, 1);
						if (addresses != null && !addresses.isEmpty()) {
							found = addresses.get(0);
						} else {
							failure = "Address not found";
						}
					} else {
						failure = "No geocoder on this device";
					}
				} catch (Exception e) {
					GardetraUtils.logv(TAG, "geocoding failed: " + e);
					failure = "Geocoder unavailable";
				}
				final Address result = found;
				final String resultError = failure;
				// The fields are set on the main thread just before the message, so the caller
				// reads them after they have been written.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						addrObj = result;
						error = resultError;
						handler.sendEmptyMessage(0);
					}
				});
			}
		}, TAG).start();
	}

	private void onLocationFound(Location location) {
		// Stopping first means a second fix or the timeout cannot start another delivery for the
		// same lookup.
		stopUpdates();
		latitude = location.getLatitude();
		longitude = location.getLongitude();

		// The handler is captured now, so the reply goes to the lookup that found this position
		// even if pendingHandler changes during geocoding.
		final Handler handler = pendingHandler;
		if (!pendingResolveAddress) {
			deliver(handler);
			return;
		}

		// Reverse geocoding blocks, so it runs off the main thread.
		final Context context = pendingContext;
		// The thread gets copies, so a later fix cannot change the coordinates being geocoded.
		final double lat = latitude;
		final double lng = longitude;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String found = null;
				String failure = null;
				try {
					List<Address> addresses = Geocoder.isPresent()
							? new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1) : null;
					if (addresses != null && !addresses.isEmpty()) {
						found = joinAddressLines(addresses.get(0));
					}
				} catch (Exception e) {
					GardetraUtils.logv(TAG, "reverse geocoding failed: " + e);
				}
				// An address with no lines joins to "", which counts as not found, just as a null
				// result does.
				if (found == null || found.length() == 0) {
					failure = "No address found for this location";
				}
				final String resultAddr = found;
				final String resultError = failure;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						addr = resultAddr;
						error = resultError;
						deliver(handler);
					}
				});
			}
		}, TAG).start();
	}

	/**
	 * Ends a waiting lookup with the freshest last known position of any age, or with reason.
	 */
	private void settleWithLastKnown(String reason) {
		Location last = null;
		try {
			last = getLastKnownLocation();
		} catch (SecurityException e) {
			// Permission withdrawn meanwhile: no position.
		}
		if (last != null) {
			// onLocationFound stops updates itself.
			onLocationFound(last);
		} else {
			stopUpdates();
			finishWithError(reason);
		}
	}

	/**
	 * Returns the newest fix by fix time among the enabled providers, or null when none has one.
	 * It can throw SecurityException.
	 */
	private Location getLastKnownLocation() {
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	private void stopUpdates() {
		if (timeoutTask != null) {
			mainHandler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
		// locationManager is null when getSystemService returned nothing. Removal errors are only
		// logged because this runs on cleanup and error paths.
		if (locationListener != null && locationManager != null) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
				GardetraUtils.logv(TAG, "removing location updates failed: " + e);
			}
		}
		locationListener = null;
	}

	private void finishWithError(String reason) {
		error = reason;
		deliver(pendingHandler);
	}

	private void deliver(Handler handler) {
		// A lookup started with a null handler fills the fields without sending any message.
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

	private static String joinAddressLines(Address address) {
		StringBuilder joined = new StringBuilder();
		// getMaxAddressLineIndex is -1 for an address without lines, which gives "". Lines "1 Main
		// St" and "Springfield" give "1 Main St, Springfield".
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (joined.length() > 0) {
				joined.append(", ");
			}
			joined.append(address.getAddressLine(i));
		}
		return joined.toString();
	}
}
