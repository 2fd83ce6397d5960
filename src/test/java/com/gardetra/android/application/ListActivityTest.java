/*
 * Exercises the auction listing screen end to end against a stub server. A seller profile with
 * listing permissions is signed in and the screen is opened from the drawer. The photo, category,
 * delivery and advanced-options screens are then answered through their activity results before
 * Post is tapped. The tests check the form fields of the POST /auctions request, the fee
 * confirmation dialog, the errors that block a post and the item screen opened afterwards. The
 * private helpers fill a digital listing, feed a row's result screen straight back and read the
 * error dialog that a failed post shows.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.stub.ApiServer;

/** Post an auction from the drawer: photo, category, delivery options, advanced options, fees. */
public class ListActivityTest extends GardetraTestCase {

	/** A start bid scheme in credits: 2-1000, a fee of 5 and 10% from 100 up. */
	private static final String START_BID = "\"start_bid\":{\"available\":true,\"amount\":{\"fractional\":2,\"currency\":\"LCT\"},"
			+ "\"scheme\":{\"min_amount\":{\"fractional\":2,\"currency\":\"LCT\"},\"max_amount\":{\"fractional\":1000,\"currency\":\"LCT\"},"
			+ "\"charge_threshold\":{\"fractional\":100,\"currency\":\"LCT\"},\"fee\":{\"fractional\":5,\"currency\":\"LCT\"},\"rate\":10}}";

	/** The seed's user with listing permissions; extra is spliced into listing_permissions. */
	private void signInSeller(String extra) throws Exception {
		JSONObject profile = seedProfile();
		// The start-bid scheme is always present; extra is appended right after it, so extra must
		// be empty or begin with a comma.
		profile.put("listing_permissions", new JSONObject("{\"default_duration\":7,\"min_duration\":3,\"max_duration\":10,"
				+ "\"auction\":{" + START_BID + "}" + extra + "}"));
		// Drops the profile the user manager holds before signing in with the edited one.
		GardetraUserManager.getInstance().resetUserProfile();
		signIn(profile.toString());
		// Later profile fetches return the same permissions, so a refresh keeps them.
		server.route("GET", "/user", 200, profile.toString());
	}

	/** The list screen as the drawer's "List an auction" opens it, once the system attributes are in. */
	private ListActivity openFromDrawer() {
		// Any activity with the drawer can issue the click; HowItWorks is used here, and drawer
		// position 11 must start ListActivity, as checked next.
		HowItWorks other = start(HowItWorks.class, null);
		other.handleDrawerClick(11);
		Intent intent = nextStarted(other);
		assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
		ListActivity list = start(ListActivity.class, intent);
		// The shipping destination dialog lists these system attributes, so the screen is returned
		// only once they have loaded.
		waitFor("system attributes", () -> app.getGardetraDestinations().length > 0);
		return list;
	}

	@Test
	public void postsAPhotoListingWithShippingAndOpensIt() throws Exception {
		signInSeller("");
		server.route("POST", "/photos", 200, "{\"id\":\"p1\",\"id_hash\":\"hash-p1\",\"image_url\":\"http://127.0.0.1:9/p1.jpg\"}");
		server.route("POST", "/auctions", 201, "{\"id\":77,\"title\":\"{{body.title}}\",\"type\":\"auction\",\"seller\":{\"id\":1,\"login\":\"tester\"}}");
		ListActivity list = openFromDrawer();
		assertEquals("LIST AN ITEM", text(list, R.id.text_view_title));
		// The defaults come from the permissions: relist on, the start bid at its 2-credit amount,
		// and default_duration of 7 days.
		assertEquals("Auto relist: Yes\nStart bid: 2 credits\n# of days: 7", text(list, R.id.text_advanced_options));

		// a photo from the gallery is shown and uploaded
		File photo = new File(app.getCacheDir(), "lamp.jpg");
		// Writes a 300 by 200 JPEG to return as the picked image.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// With a camera feature declared, the source dialog offers taking a photo as item 0 and
		// the gallery as item 1.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		list.findViewById(R.id.image_camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(302, pick.requestCode);
		// The gallery request is wrapped in a chooser, so the GET_CONTENT intent is its
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ApiServer.Request upload = waitForRequest("POST", "/photos");
		// Both the thumbnail and the upload's remote photo are awaited, since they complete
		// separately.
		waitFor("the thumbnail and the upload", () -> ((ViewGroup) list.findViewById(R.id.photo_roll)).getChildCount() == 1
				&& list.auctionPhotos.get(0).remotePhoto != null);

		((EditText) list.findViewById(R.id.et_auction_title)).setText("Brass\n lamp");
		((EditText) list.findViewById(R.id.et_auction_description)).setText("Works well.");
		// The category screen returns the chosen path of ids, and its request code is 201. The
		// last id, 11, becomes category_id, while the summary shows both levels.
		assertEquals(201, answer(list, R.id.rl_category, new Intent().putExtra("selectedIds", new int[] {1, 11})));
		assertEquals("Electronics > Phones", text(list, R.id.text_auction_category));

		// delivery options: no local pickup, flat shipping to the United States
		list.findViewById(R.id.rl_shipping_options).performClick();
		ShadowActivity.IntentForResult delivery = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(111, delivery.requestCode);
		EditShippingActivity shipping = start(EditShippingActivity.class, delivery.intent);
		ListView rows = (ListView) shipping.findViewById(R.id.list);
		// Row 2's checkbox turns local pickup off and row 3's button adds a destination, as the
		// summary below shows.
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.cell_checkbox).performClick();
		rows.getAdapter().getView(3, null, rows).findViewById(R.id.text_button).performClick();
		// Destinations are listed in sorted order, so the item index is looked up rather than
		// fixed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(shipping.sortedAvailableDestinations.indexOf("United States"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Flat Cost
		AlertDialog cost = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) cost.findViewById(R.id.et_input)).setText("4.5");
		cost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog posted, so the new destination is in the model before the save
		// button in row 0 is tapped.
		ShadowLooper.idleMainLooper();
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.cell_button).performClick();
		assertTrue(shipping.isFinishing());
		// The finished screen's result code and intent are passed back to the list screen by hand.
		shadowOf(list).receiveResult(delivery.intent, shadowOf(shipping).getResultCode(), shadowOf(shipping).getResultIntent());
		// The typed 4.5 is shown as $4.50 here and sent as 4.50.
		assertEquals("Local pickup: No\nUnited States: $4.50", text(list, R.id.text_shipping_options));

		list.findViewById(R.id.button_post_auction).performClick();
		ApiServer.Request sent = waitForRequest("POST", "/auctions");
		// The line break typed into the title does not reach the request.
		assertEquals("Brass lamp", sent.field("title"));
		assertEquals("Works well.", sent.field("description"));
		assertEquals("11", sent.field("category_id"));
		assertEquals("auction", sent.field("type"));
		assertEquals("2", sent.field("start_bid"));
		assertEquals("7", sent.field("num_days"));
		assertEquals("false", sent.field("pickup"));
		// United States is expected as location 1 among the loaded destinations.
		assertEquals("1", sent.field("destinations[][location_id]"));
		assertEquals("4.50", sent.field("destinations[][price]"));
		assertEquals("hash-p1", sent.field("ordered_photo_ids[]"));
		assertEquals("false", sent.field("relisting"));
		// The upload and the auction carry the same temporary hash, which ties the photo to this
		// listing.
		assertEquals(upload.field("auction_temp_hash"), sent.field("auction_temp_hash"));

		// Once the created auction comes back, the screen finishes and starts the item page with
		// the returned id 77 and the justposted flag.
		waitFor("the new auction", () -> list.isFinishing());
		Intent opened = nextStarted(list);
		assertEquals(AuctionItemActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("justposted", false));
		assertEquals(77, ((AuctionSearchData) opened.getParcelableExtra("auction")).auctionId);
	}

	@Test
	public void aPhotoTakenWithTheCameraIsUploaded() throws Exception {
		signInSeller("");
		server.route("POST", "/photos", 200, "{\"id\":\"p2\",\"id_hash\":\"hash-p2\",\"image_url\":\"http://127.0.0.1:9/p2.jpg\"}");
		ListActivity list = openFromDrawer();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		list.findViewById(R.id.image_camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Take a Photo
		// After the camera's result the photo goes to upload without a gallery step, as in the
		// gallery case.
		answerCamera(list);
		waitForRequest("POST", "/photos");
		waitFor("the upload", () -> list.auctionPhotos.size() == 1 && list.auctionPhotos.get(0).remotePhoto != null);
	}

	@Test
	public void phoneGateAndMissingFieldsBlockThePost() throws Exception {
		// With two verification attempts left, the gate is shown but not marked exhausted, as the
		// intent extra below confirms.
		signInSeller(",\"requirements\":{\"phone_verification\":{\"remaining_attempts\":2}}");
		ListActivity list = openFromDrawer();
		assertEquals(View.VISIBLE, list.findViewById(R.id.rl_verification).getVisibility());
		assertEquals("Verify phone number", text(list, R.id.text_verification));
		assertEquals(View.GONE, list.findViewById(R.id.text_verification_false).getVisibility());
		// The phone gate is checked before any missing field, even though the form is still empty.
		assertEquals("You must verify your account to list", postForError(list));

		// verifying the phone lifts the gate and shows the new badge
		list.findViewById(R.id.rl_verification).performClick();
		ShadowActivity.IntentForResult verify = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(VerificationPhoneActivity.class.getName(), verify.intent.getComponent().getClassName());
		assertEquals(601, verify.requestCode);
		assertFalse(verify.intent.getBooleanExtra("isExhaustedAttempts", true));
		assertTrue(verify.intent.getBooleanExtra("isFromListing", false));
		// A successful verification result switches the row to Verified and starts the
		// verified_phone badge page.
		shadowOf(list).receiveResult(verify.intent, Activity.RESULT_OK, null);
		assertEquals("Verified!", text(list, R.id.text_verification));
		Intent badge = nextStarted(list);
		assertEquals(BadgeDetailsActivity.class.getName(), badge.getComponent().getClassName());
		assertEquals("verified_phone", badge.getStringExtra("key"));

		// then each missing part stops the post in turn
		assertEquals("Please enter a title.", postForError(list));
		((EditText) list.findViewById(R.id.et_auction_title)).setText("Brass lamp");
		assertEquals("Please enter a description.", postForError(list));
		((EditText) list.findViewById(R.id.et_auction_description)).setText("Works well.");
		assertEquals("Please select a category.", postForError(list));
		answer(list, R.id.rl_category, new Intent().putExtra("selectedIds", new int[] {2}));
		// With no delivery options set, a post asks for a pickup location. Answering with pickup
		// off then leaves no shipping method chosen.
		assertEquals("Please enter a location for local pickup.", postForError(list));
		answer(list, R.id.rl_shipping_options, new Intent().putExtra("localPickup", false));
		assertEquals("Please select a shipping method.", postForError(list));
		// Runs any posted work, so a request sent late would still be seen by the check below.
		ShadowLooper.idleMainLooper();
		assertNull(server.last("POST", "/auctions"));
	}

	@Test
	public void advancedOptionsFeesAreConfirmedBeforePosting() throws Exception {
		signInSeller("");
		server.route("POST", "/auctions", 201, "{\"id\":78,\"title\":\"Brass lamp\",\"type\":\"auction\"}");
		ListActivity list = openFromDrawer();
		// Digital delivery needs no location or shipping method, so only the options under test
		// stay open.
		fillDigitalListing(list);

		// a start bid over the charge threshold, set on the advanced options screen
		list.findViewById(R.id.rl_advanced_options).performClick();
		ShadowActivity.IntentForResult advanced = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(112, advanced.requestCode);
		EditAdvancedActivity options = start(EditAdvancedActivity.class, advanced.intent);
		ListView rows = (ListView) options.findViewById(R.id.list);
		// Row 3 of the advanced options holds the start bid, prefilled with the current 2.
		rows.getAdapter().getView(3, null, rows).findViewById(R.id.content_view).performClick();
		AlertDialog amount = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2", ((EditText) amount.findViewById(R.id.et_input)).getText().toString());
		((EditText) amount.findViewById(R.id.et_input)).setText("200");
		amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The last row's button saves the options and sets the result read below.
		rows.getAdapter().getView(options.tableviewModel.size() - 1, null, rows).findViewById(R.id.cell_button).performClick();
		shadowOf(list).receiveResult(advanced.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		assertEquals("Auto relist: Yes\nStart bid: 200 credits\n# of days: 7", text(list, R.id.text_advanced_options));

		// the fees are shown first; cancelling sends nothing
		list.findViewById(R.id.button_post_auction).performClick();
		// Worked fees: 200 is at or above the 100 threshold, so the flat fee of 5 is taken now.
		// The transaction fee is 10% of 200, which is 20.
		assertEquals("Listing Fees (deducted now):\nStart Bid: 5 credits\n\nTransaction Fees:\nStart Bid, if it ends w/ high bid: 20 credits", dialogMessage());
		// The neutral button cancels the confirmation, so nothing is sent.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertNull(server.last("POST", "/auctions"));
		list.findViewById(R.id.button_post_auction).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		ApiServer.Request sent = waitForRequest("POST", "/auctions");
		assertEquals("200", sent.field("start_bid"));
		assertEquals("true", sent.field("digital"));
	}

	@Test
	public void fixedPriceIsBoundedAndItsFeesConfirmed() throws Exception {
		// Each amount is the given number followed by 18 zeros in fractional units; the texts
		// below show them as whole PTS, so 10 becomes 10 PTS.
		String xnk = "{\"fractional\":%s000000000000000000,\"currency\":\"XNK\"}";
		signInSeller(",\"fixed_price\":{\"available\":true,\"get_it_now\":{\"available\":true,\"scheme\":{\"min_amount\":"
				+ String.format(xnk, 10) + ",\"max_amount\":" + String.format(xnk, 500) + ",\"charge_threshold\":" + String.format(xnk, 100)
				+ ",\"fee\":" + String.format(xnk, 2) + ",\"rate\":10}}}");
		server.route("POST", "/auctions", 201, "{\"id\":79,\"title\":\"Brass lamp\",\"type\":\"fixed_price\"}");
		ListActivity list = openFromDrawer();
		fillDigitalListing(list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.ll_FPL).getVisibility());
		list.findViewById(R.id.btn_fixed_price).performClick();
		EditText price = (EditText) list.findViewById(R.id.et_gin);
		price.setText("5");
		// 5 is below the 10 minimum, so the fee line shows the allowed range instead of fees.
		assertEquals("Get It Now must be 10-500 PTS", text(list, R.id.tv_gin_fees));
		assertEquals("Minimum Get It Now price: 10 PTS", postForError(list));
		assertNull(server.last("POST", "/auctions"));

		price.setText("100");
		// At 100, equal to the threshold, the 2 PTS listing fee applies. 10% of 100 gives the 10
		// PTS transaction fee, leaving 90 for the seller.
		assertEquals("Listing Fee: (free up to 99.99 PTS): 2 PTS\nTransaction Fee, if used: 10 PTS (you'll get: 90 PTS)", text(list, R.id.tv_gin_fees));
		list.findViewById(R.id.button_post_auction).performClick();
		assertEquals("Listing Fees (deducted now):\nGet It Now: 2 PTS\n\nTransaction Fees:\nGet It Now, if listing ends w/ GIN: 10 PTS", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		ApiServer.Request sent = waitForRequest("POST", "/auctions");
		assertEquals("fixed_price", sent.field("type"));
		// The price goes out in fractional units: 100 followed by 18 zeros.
		assertEquals("100000000000000000000", sent.field("buy_bid"));
		// A fixed-price listing sends no start bid.
		assertNull(sent.field("start_bid"));
	}

	/** Title, description, a category and digital delivery: what a post needs besides a location. */
	private static void fillDigitalListing(ListActivity list) {
		((EditText) list.findViewById(R.id.et_auction_title)).setText("Brass lamp");
		((EditText) list.findViewById(R.id.et_auction_description)).setText("Works well.");
		// Category id 2 and the digital flag are fed back as results, so the category and delivery
		// activities never run.
		answer(list, R.id.rl_category, new Intent().putExtra("selectedIds", new int[] {2}));
		answer(list, R.id.rl_shipping_options, new Intent().putExtra("digital", true));
	}

	/** Taps the row and answers the screen it starts with RESULT_OK and result; gives the request code. */
	private static int answer(ListActivity list, int rowId, Intent result) {
		list.findViewById(rowId).performClick();
		// The started screen is never run; its result is fed straight back, and the request code
		// lets callers check which screen was asked for.
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, result);
		return asked.requestCode;
	}

	/** Taps Post and gives the error shown. */
	private static String postForError(ListActivity list) {
		list.findViewById(R.id.button_post_auction).performClick();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(error).getTitle().toString());
		String text = dialogMessage();
		// The error is dismissed with the neutral button before its text is returned, so the next
		// tap starts with no dialog open.
		press(DialogInterface.BUTTON_NEUTRAL);
		return text;
	}

}
