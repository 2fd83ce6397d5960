/*
 * Drives the search options screen and its results screen against a stubbed /search, whose pages
 * come from BrowseActivityTest.page. tapRow finds an options row by the title in its model and
 * clicks whichever of its views has a listener. Each started screen is then opened from its
 * intent, and its first request is inspected. The local pickup test swaps in a geocoder shadow and
 * sets up location permission and a last known position, so both pickup sources can be checked.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.stub.ApiServer;

/** Keyword and advanced search, the results, a tap on one, and "refine" back to the options. */
public class SearchActivityTest extends GardetraTestCase {

	/** Taps the row of the search screen with the title (its button, option or check box). */
	static void tapRow(SearchActivity search, String title) {
		// Matches the title in the row's model, not the rendered text, and builds a fresh view for
		// that row from the screen's adapter.
		for (int i = 0; i < search.tableviewModel.size(); i++) {
			if (title.equals(search.tableviewModel.get(i).model.get("title"))) {
				View row = search.adapter.getView(i, null, search.list);
				// Order matters: the first of these views with a click listener is clicked, so a
				// row holding both a button and a check box gets its button clicked.
				for (int id : new int[] { R.id.cell_button, R.id.cell_checkbox, R.id.content_view }) {
					if (row.findViewById(id) != null && row.findViewById(id).hasOnClickListeners()) {
						row.findViewById(id).performClick();
						return;
					}
				}
			}
		}
		// Reached when no row has the title, or when none of the matching rows' views has a
		// listener.
		throw new AssertionError("no row " + title);
	}

	@Test
	public void keywordSearchShowsResultsAndRefineOpensTheOptions() {
		server.route("GET", "/search", 200, BrowseActivityTest.page("Brass lamp", "Desk lamp"));
		SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		// Spaces are typed around the keyword; both the intent and the request carry lamp trimmed.
		search.etSearchBox.setText("  lamp ");
		tapRow(search, "Search");
		ShadowActivity.IntentForResult results = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(SearchResultActivity.class.getName(), results.intent.getComponent().getClassName());
		assertEquals("lamp", results.intent.getStringExtra("query"));
		// The default here is true, so the assertion proves the extra was put as false.
		assertFalse(results.intent.getBooleanExtra("adv", true));

		SearchResultActivity shown = start(SearchResultActivity.class, results.intent);
		ApiServer.Request sent = waitForRequest("GET", "/search");
		assertEquals("lamp", sent.query("q"));
		// A plain keyword search sends no sort parameter.
		assertNull(sent.query("sort"));
		waitFor("two results", () -> shown.auctionItems.size() == 2);
		assertEquals("lamp", ((EditText) shown.findViewById(R.id.search_box)).getText().toString());
		GridView grid = (GridView) shown.findViewById(R.id.grid);
		// performItemClick at position 0 with a null view drives the grid's item listener
		// directly.
		grid.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult opened = shadowOf(shown).getNextStartedActivityForResult();
		assertEquals(AuctionItemActivity.class.getName(), opened.intent.getComponent().getClassName());
		// The item screen is started for a result, and its request code is pinned at 121.
		assertEquals(121, opened.requestCode);

		// Refine finishes the results screen with RESULT_OK; handing that result back makes the
		// options screen's first row read Advanced Options.
		shown.findViewById(R.id.button_adv_options).performClick();
		assertTrue(shown.isFinishing());
		Intent refine = shadowOf(shown).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
		shadowOf(search).receiveResult(results.intent, Activity.RESULT_OK, refine);
		assertEquals("Advanced Options", search.tableviewModel.get(0).model.get("title"));
	}

	@Test
	public void advancedSearchSendsTheChosenOptions() {
		server.route("GET", "/search", 200, BrowseActivityTest.page("Camera"));
		SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		tapRow(search, "Advanced options");
		tapRow(search, "Get It Now only");
		tapRow(search, "Sort by");
		// Item 3 of the sort dialog is sent as price.asc.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		tapRow(search, "Category");
		ShadowActivity.IntentForResult pick = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(SelectCategoryActivity.class.getName(), pick.intent.getComponent().getClassName());
		// Two category ids come back, and the request carries only 17, the last one.
		shadowOf(search).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectedIds", new int[] { 3, 17 }));
		tapRow(search, "Search");

		Intent results = nextStarted(search);
		assertTrue(results.getBooleanExtra("adv", false));
		start(SearchResultActivity.class, results);
		ApiServer.Request sent = waitForRequest("GET", "/search");
		// With the advanced flag set and no keywords, q is left out.
		assertNull(sent.query("q"));
		assertEquals("17", sent.query("category_id"));
		assertEquals("price.asc", sent.query("sort"));
		assertEquals("true", sent.query("get_it_now"));
	}

	/** A platform geocoder that finds Portland only; Robolectric's own times out on a name lookup. */
	@Implements(Geocoder.class)
	public static class PortlandGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present, so the screen goes on to a name lookup.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			Address portland = new Address(Locale.US);
			portland.setAddressLine(0, "Portland, OR, USA");
			portland.setLatitude(45.515);
			portland.setLongitude(-122.679);
			// Only the exact string Portland matches and every other name gets an empty list, so
			// finding the space-padded Portland typed below shows the screen trims the input.
			return "Portland".equals(name) ? Collections.singletonList(portland) : Collections.<Address>emptyList();
		}
	}

	@Test
	@Config(shadows = PortlandGeocoder.class)
	public void localPickupSearchSendsThePlaceNearTheDeviceOrTyped() {
		// a device whose language writes decimals with a comma
		Locale.setDefault(Locale.GERMANY);
		server.route("GET", "/search", 200, BrowseActivityTest.page("Bike"));
		SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		tapRow(search, "Advanced options");
		tapRow(search, "Local pickup");

		// near the device: the location permission is asked for first, then its position is used
		tapRow(search, "Pick up near");
		// Without the permission granted, the neutral button requests fine location instead of
		// reading a position.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(search).getLastRequestedPermission().requestedPermissions[0]);
		// Granting both permissions and giving GPS an enabled state and a last known position lets
		// the second try read 47.606, -122.332.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.606);
		here.setLongitude(-122.332);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		tapRow(search, "Pick up near");
		press(DialogInterface.BUTTON_NEUTRAL);
		waitFor("my location", () -> "My location".equals(search.getPickupText()));
		ApiServer.Request sent = searchOnce(search, 1);
		// Coordinates are asserted with a dot and six decimals under the German default, so they
		// are formatted independent of the default locale.
		assertEquals("47.606000", sent.query("lat"));
		assertEquals("-122.332000", sent.query("lon"));

		// near a typed place: the geocoder's place; one it can't find keeps the last
		tapRow(search, "Pick up near");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Nowhere");
		press(DialogInterface.BUTTON_POSITIVE);
		// Nowhere gets an empty list from the shadow, so an alert says the place can't be found
		// and the pickup stays My location.
		waitFor("not found", () -> "Cannot find this place.".contentEquals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("My location", search.getPickupText());
		tapRow(search, "Pick up near");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(" Portland ");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("Portland", () -> "Portland, OR, USA".equals(search.getPickupText()));
		// This is the second search in the test, so n is 2; recorded searches accumulate across
		// it.
		sent = searchOnce(search, 2);
		assertEquals("45.515000", sent.query("lat"));
		assertEquals("-122.679000", sent.query("lon"));
	}

	/** Taps Search on the options and shows the results; the n-th search request. */
	ApiServer.Request searchOnce(SearchActivity search, int n) {
		tapRow(search, "Search");
		start(SearchResultActivity.class, nextStarted(search));
		// Waits for exactly n recorded searches; the count includes earlier searches in the same
		// test.
		waitFor("search " + n, () -> server.requests("GET", "/search").size() == n);
		return server.requests("GET", "/search").get(n - 1);
	}

	@Test
	public void aPlainSearchNeedsKeywords() {
		SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		tapRow(search, "Search");
		// With an empty box, Search starts nothing and only shows the toast.
		assertNull(nextStarted(search));
		assertEquals("Enter what you are looking for", ShadowToast.getTextOfLatestToast());
	}
}
