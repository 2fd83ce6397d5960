/*
 * Walks one long scenario through the profile screen. Signed out, the screen hands off to sign-up.
 * On another user's profile, the test toggles fan and block, checks that messaging is refused, and
 * opens the auctions, fans and feedback lists. On the user's own profile, it checks the inbox row,
 * the avatar placeholder, the section icons and an avatar upload from the camera. Rows are built
 * from the list adapter by position, so each check depends on the fixed order of cells in
 * tableviewModel.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** Own and another user's profile; fan, block, the lists; the sign-up gate when signed out. */
public class UserProfileActivityTest extends GardetraTestCase {

	/**
	 * Another user's profile as the API returns it: the viewer is not a fan, no block exists
	 * either way, and fans_count 12 feeds the "12 Fans" row.
	 */
	private static final String OTHER = "{\"id\":2,\"login\":\"seller\",\"created_at\":\"2025-05-01T12:00:00+0000\","
			+ "\"badges\":[],\"verifications\":[],\"current_user\":{\"fan\":false,\"blocked\":false,\"blocked_by\":false},"
			+ "\"stats\":{\"fans_count\":12,\"badges_count\":0,\"feedbacks\":{\"count\":3,\"positive_percentage\":100}}}";

	@Test
	public void profilesOwnAndOther() throws Exception {
		// signed out, "My Gardetra" asks the user to sign up first
		UserProfileActivity gate = start(UserProfileActivity.class, null);
		// Started with no intent and no signed-in user, the screen starts auth for a result;
		// "signup" selects the sign-up form, and 101 is the request code.
		ShadowActivity.IntentForResult auth = shadowOf(gate).getNextStartedActivityForResult();
		assertEquals(AuthActivity.class.getName(), auth.intent.getComponent().getClassName());
		assertEquals("signup", auth.intent.getStringExtra("auth"));
		assertEquals(101, auth.requestCode);

		signIn();
		server.route("GET", "/users/{id}", 200, OTHER);
		server.route("PUT", "/users/{id}/fan", 200, "{}");
		server.route("DELETE", "/users/{id}/fan", 200, "{}");
		server.route("PUT", "/users/{id}/block", 200, "{}");
		// another user's profile, as a message or bid row opens it
		Intent open = new Intent(app, UserProfileActivity.class).putExtra("login", "seller").putExtra("userId", 2);
		UserProfileActivity other = start(UserProfileActivity.class, open);
		// Ten cells is the full table for another user, so this waits for the table built from the
		// response and not just for the response itself.
		waitFor("the profile", () -> other.userProfile != null && other.tableviewModel.size() == 10);
		assertEquals("/users/2", server.last("GET", "/users/{id}").path);
		ListView list = (ListView) other.findViewById(R.id.list);
		// Position 4 is the fans row.
		assertEquals("12 Fans", title(list, 4));

		// The header row is rebuilt from the adapter after each toggle, so the button label read
		// matches the current profile state.
		Button fan = (Button) row(list, 0).findViewById(R.id.btn_fan);
		assertEquals("Become a Fan", fan.getText().toString());
		fan.performClick();
		waitFor("fanned", () -> other.userProfile.isFannedByViewer);
		// Becoming a fan is a PUT and unfanning a DELETE on the same path, each carrying user id
		// 2.
		assertEquals("/users/2/fan", server.last("PUT", "/users/{id}/fan").path);
		Button unfan = (Button) row(list, 0).findViewById(R.id.btn_fan);
		assertEquals("Unfan", unfan.getText().toString());
		unfan.performClick();
		waitFor("unfanned", () -> !other.userProfile.isFannedByViewer);
		assertEquals("/users/2/fan", server.last("DELETE", "/users/{id}/fan").path);

		row(list, 0).findViewById(R.id.btn_block).performClick();
		waitFor("blocked", () -> other.userProfile.isBlockedByViewer);
		assertEquals("Unblock", ((Button) row(list, 0).findViewById(R.id.btn_block)).getText().toString());
		// a blocked user can't be messaged
		row(list, 0).findViewById(R.id.btn_message).performClick();
		assertEquals("Cannot send messages because you have blocked seller.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No conversation request is sent, so the block check stops messaging before any network
		// call.
		assertNull(server.last("POST", "/user/conversations"));

		// Row 2 opens the user's auctions with list type 0 and the profile's user id; row 4 opens
		// fans and row 6 opens feedback.
		row(list, 2).performClick();
		Intent auctions = nextStarted(other);
		assertEquals(UserAuctionsActivity.class.getName(), auctions.getComponent().getClassName());
		assertEquals(0, auctions.getIntExtra("listType", -1));
		assertEquals(2, auctions.getIntExtra("userId", 0));
		row(list, 4).performClick();
		Intent fans = nextStarted(other);
		assertEquals(FansListActivity.class.getName(), fans.getComponent().getClassName());
		assertEquals(2, fans.getIntExtra("userId", 0));
		row(list, 6).performClick();
		assertEquals(FeedbackActivity.class.getName(), nextStarted(other).getComponent().getClassName());

		// own profile: the inbox row carries the unread count from GET /user
		server.route("GET", "/user", 200, "{\"id\":1,\"login\":\"tester\",\"badges\":[],\"verifications\":[],"
				+ "\"current_user\":null,\"stats\":{\"unread_messages_count\":3,\"badges_count\":0}}");
		UserProfileActivity own = start(UserProfileActivity.class, null);
		// The unread count 3 comes from stats.unread_messages_count in the own-profile response.
		waitFor("the unread count", () -> own.unreadMessageNumber == 3);
		ListView ownList = (ListView) own.findViewById(R.id.list);
		assertEquals("Inbox", ((TextView) row(ownList, 2).findViewById(R.id.profile_messages_title)).getText().toString());
		assertEquals("3", ((TextView) row(ownList, 2).findViewById(R.id.profile_messages_info)).getText().toString());
		// The fan button is hidden on one's own profile.
		assertEquals(View.GONE, row(ownList, 0).findViewById(R.id.btn_fan).getVisibility());
		// no avatar yet: the placeholder and the change-avatar camera show
		assertNotNull(((ImageView) row(ownList, 0).findViewById(R.id.user_avatar)).getDrawable());
		assertNotNull(((ImageView) row(ownList, 0).findViewById(R.id.camera)).getDrawable());
		// each section title (messages, listings, fans, feedback, badges) has its icon
		int sections = 0;
		// Counts section-title cells in the model and requires each title to carry a left compound
		// drawable; exactly five sections are expected.
		for (int i = 0; i < own.tableviewModel.size(); i++) {
			if (own.tableviewModel.get(i).type == UserProfileActivity.TableCellViewType.VIEW_TYPE_PROFILE_SECTION_TITLE) {
				sections++;
				assertNotNull(((TextView) row(ownList, i).findViewById(R.id.profile_listings_section_title)).getCompoundDrawables()[0]);
			}
		}
		assertEquals(5, sections);
		row(ownList, 2).performClick();
		// The inbox opens for a result with request code 501 and carries the unread count along.
		ShadowActivity.IntentForResult inbox = shadowOf(own).getNextStartedActivityForResult();
		assertEquals(MessageListActivity.class.getName(), inbox.intent.getComponent().getClassName());
		assertEquals(3, inbox.intent.getIntExtra("unreadCount", 0));
		assertEquals(501, inbox.requestCode);

		// a picture taken with the camera becomes the avatar
		server.route("POST", "/user/avatar", 200, "{\"id\":1,\"login\":\"tester\",\"badges\":[],\"verifications\":[],\"stats\":{}}");
		// The device is made to report a camera before the avatar chooser opens, since item 0 is
		// expected to be the picture option.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		row(ownList, 0).findViewById(R.id.camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Take a Picture
		answerCamera(own);
		// The taken picture must arrive as the avatar_data field of the upload request.
		assertNotNull(waitForRequest("POST", "/user/avatar").field("avatar_data"));
	}

	/**
	 * Builds a fresh view for the position with no recycled view, independent of layout or
	 * scrolling.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String title(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.profile_listing_title)).getText().toString();
	}
}
