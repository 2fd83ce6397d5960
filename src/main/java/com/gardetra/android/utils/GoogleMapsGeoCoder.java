package com.gardetra.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Address lookup for typed addresses (ListActivity's location, EditShippingInfoActivity's address
 * check) when FindLocation's on-device lookup found nothing. The lookup goes through the
 * platform Geocoder and is answered in the shape of a Google Geocoding API response
 * ({"status", "results": [{"formatted_address", "address_components", "geometry": {"location":
 * {"lat", "lng"}}}]}), delivered to the caller's loopj handler as a response would be: the
 * callers keep that JSON and EditShippingInfoActivity sends it to the server as the address
 * components.
 */
public class GoogleMapsGeoCoder {
	private static final String TAG = GoogleMapsGeoCoder.class.getSimpleName();

	private static final String STATUS_OK = "OK";
	private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
	private static final String STATUS_ERROR = "UNKNOWN_ERROR";

	/**
	 * Looks up address on a background thread. The handler gets onStart, then onSuccess with the
	 * geocode JSON (status ZERO_RESULTS and no results when nothing matches) or onFailure with an
	 * error JSON when the geocoder fails, then onFinish, on the thread that created it. Throws when
	 * the device has no geocoder, so nothing is delivered then.
	 */
	public static void getGeoDataFromAddress(Context context, final JsonHttpResponseHandler handler, final String address)
			throws Exception {
		if (!Geocoder.isPresent()) {
			throw new IOException("No geocoder on this device");
		}
		// The application context is used because the geocoder is handed to a thread that can
		// outlive the caller.
		final Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());

		new Thread(new Runnable() {
			@Override
			public void run() {
				// onStart is sent from this thread only after the geocoder check, so a thrown
				// IOException means no callbacks at all.
				handler.sendStartMessage();
				try {
					List<Address> found = geocoder.getFromLocationName(address, 1);
					JSONObject geoData = buildGeoData(found);
					// The status code 200 and null headers mimic a successful HTTP answer for the
					// loopj handler.
					handler.sendSuccessMessage(200, null, geoData.toString().getBytes("UTF-8"));
				} catch (Exception e) {
					GardetraUtils.logv(TAG, "geocoding failed: " + e);
					try {
						JSONObject error = new JSONObject();
						error.put("status", STATUS_ERROR);
						// String.valueOf turns a null message into "null", because putting null
						// into a JSONObject would drop the key.
						error.put("error_message", String.valueOf(e.getMessage()));
						error.put("results", new JSONArray());
						handler.sendFailureMessage(0, null, error.toString().getBytes("UTF-8"), e);
					} catch (Exception ignored) {
						handler.sendFailureMessage(0, null, null, e);
					}
				} finally {
					// The finally block makes onFinish follow both the success path and every
					// failure path.
					handler.sendFinishMessage();
				}
			}
		}, TAG).start();
	}

	/**
	 * Reads the first result of a geocode response: "formatted_address", and "latitude" and
	 * "longitude" as decimal strings when the result has a location. Null when the response has
	 * no result or an empty formatted address.
	 */
	public static Map<String, String> formatAddressFromGeoData(JSONObject geoData) {
		// Only "OK" is read, so ZERO_RESULTS and UNKNOWN_ERROR responses both give null.
		if (geoData == null || !STATUS_OK.equals(geoData.optString("status"))) {
			return null;
		}
		JSONArray results = geoData.optJSONArray("results");
		// optJSONObject(0) gives null for an empty results array.
		JSONObject first = results != null ? results.optJSONObject(0) : null;
		if (first == null || first.optString("formatted_address").length() == 0) {
			return null;
		}

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("formatted_address", first.optString("formatted_address"));

		JSONObject geometry = first.optJSONObject("geometry");
		JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
		// Both coordinates must be present, otherwise neither is returned. A lat of 51.5 becomes
		// "51.5".
		if (location != null && location.has("lat") && location.has("lng")) {
			fields.put("latitude", String.valueOf(location.optDouble("lat")));
			fields.put("longitude", String.valueOf(location.optDouble("lng")));
		}
		return fields;
	}

	/**
	 * Builds the geocode response from the geocoder's addresses.
	 */
	private static JSONObject buildGeoData(List<Address> addresses) throws JSONException {
		JSONArray results = new JSONArray();
		if (addresses != null) {
			for (Address address : addresses) {
				results.put(buildResult(address));
			}
		}
		JSONObject geoData = new JSONObject();
		// The geocoder is asked for at most one address, so results holds 0 or 1 entries, and the
		// status follows that count.
		geoData.put("status", results.length() > 0 ? STATUS_OK : STATUS_ZERO_RESULTS);
		geoData.put("results", results);
		return geoData;
	}

	private static JSONObject buildResult(Address address) throws JSONException {
		// The address lines joined with ", ", as the callers join FindLocation's address.
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (formatted.length() > 0) {
				formatted.append(", ");
			}
			formatted.append(address.getAddressLine(i));
		}

		JSONArray components = new JSONArray();
		addComponent(components, address.getSubThoroughfare(), null, "street_number");
		addComponent(components, address.getThoroughfare(), null, "route");
		addComponent(components, address.getSubLocality(), null, "sublocality");
		addComponent(components, address.getLocality(), null, "locality");
		addComponent(components, address.getSubAdminArea(), null, "administrative_area_level_2");
		addComponent(components, address.getAdminArea(), null, "administrative_area_level_1");
		// Only the country has a separate short name, its country code. For the other components
		// short_name repeats long_name.
		addComponent(components, address.getCountryName(), address.getCountryCode(), "country");
		addComponent(components, address.getPostalCode(), null, "postal_code");

		JSONObject result = new JSONObject();
		result.put("formatted_address", formatted.toString());
		result.put("address_components", components);
		// Without both coordinates the result has no geometry, and formatAddressFromGeoData then
		// returns no latitude or longitude.
		if (address.hasLatitude() && address.hasLongitude()) {
			JSONObject location = new JSONObject();
			location.put("lat", address.getLatitude());
			location.put("lng", address.getLongitude());
			JSONObject geometry = new JSONObject();
			geometry.put("location", location);
			result.put("geometry", geometry);
		}
		return result;
	}

	private static void addComponent(JSONArray components, String longName, String shortName, String type)
			throws JSONException {
		// Null or empty parts are left out, so address_components can be empty.
		if (longName == null || longName.length() == 0) {
			return;
		}
		JSONObject component = new JSONObject();
		component.put("long_name", longName);
		component.put("short_name", shortName != null ? shortName : longName);
		component.put("types", new JSONArray().put(type));
		components.put(component);
	}
}
