package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.stub.ApiServer;

/** J6: keyword and advanced search, the results, a tap on one, and "refine" back to the options. */
public class SearchActivityTest extends GardetraTestCase {

	/** Taps the row of the search screen with the title (its button, option or check box). */
	static void tapRow(SearchActivity search, String title) {
		for (int i = 0; i < search.tableviewModel.size(); i++) {
			if (title.equals(search.tableviewModel.get(i).model.get("title"))) {
				View row = search.adapter.getView(i, null, search.list);
				for (int id : new int[] { R.id.cell_button, R.id.cell_checkbox, R.id.content_view }) {
					if (row.findViewById(id) != null && row.findViewById(id).hasOnClickListeners()) {
						row.findViewById(id).performClick();
						return;
					}
				}
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void keywordSearchShowsResultsAndRefineOpensTheOptions() {
		server.route("GET", "/search", 200, BrowseActivityTest.page("Brass lamp", "Desk lamp"));
		SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		search.etSearchBox.setText("  lamp ");
		tapRow(search, "Search");
		ShadowActivity.IntentForResult results = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(SearchResultActivity.class.getName(), results.intent.getComponent().getClassName());
		assertEquals("lamp", results.intent.getStringExtra("query"));
		assertFalse(results.intent.getBooleanExtra("adv", true));

		SearchResultActivity shown = start(SearchResultActivity.class, results.intent);
		ApiServer.Request sent = waitForRequest("GET", "/search");
		assertEquals("lamp", sent.query("q"));
		assertNull(sent.query("sort"));
		waitFor("two results", () -> shown.auctionItems.size() == 2);
		assertEquals("lamp", ((EditText) shown.findViewById(R.id.search_box)).getText().toString());
		GridView grid = (GridView) shown.findViewById(R.id.grid);
		grid.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult opened = shadowOf(shown).getNextStartedActivityForResult();
		assertEquals(AuctionItemActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(121, opened.requestCode);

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
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		tapRow(search, "Category");
		ShadowActivity.IntentForResult pick = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(SelectCategoryActivity.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(search).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectedIds", new int[] { 3, 17 }));
		tapRow(search, "Search");

		Intent results = nextStarted(search);
		assertTrue(results.getBooleanExtra("adv", false));
		start(SearchResultActivity.class, results);
		ApiServer.Request sent = waitForRequest("GET", "/search");
		assertNull(sent.query("q"));
		assertEquals("17", sent.query("category_id"));
		assertEquals("price.asc", sent.query("sort"));
		assertEquals("true", sent.query("get_it_now"));
	}

	@Test
	public void aPlainSearchNeedsKeywords() {
		SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class));
		tapRow(search, "Search");
		assertNull(nextStarted(search));
		assertEquals("Enter what you are looking for", ShadowToast.getTextOfLatestToast());
	}
}
