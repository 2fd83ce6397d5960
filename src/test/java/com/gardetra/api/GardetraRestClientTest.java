/*
 * Drives NotificationActivity against the test server to check how the client reacts to error
 * statuses and to the ink header. Each test signs in, routes GET /user/notifications to a canned
 * status and body, starts the screen and waits for that request. The error tests then wait for the
 * alert dialog, press its neutral button, idle the main looper and inspect the Intent the screen
 * started. The ink test instead rebuilds the drawer to see which credits wording is shown.
 */
package com.gardetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.AuthActivity;
import com.gardetra.android.application.NotificationActivity;
import com.gardetra.android.utils.Prefs;

/**
 * A 401 from any request ends the session and sends the user to sign in; a 426 asks for the
 * update. The X-Ink header (read only until its 2018 cut-off) and the stored ink flag.
 */
public class GardetraRestClientTest extends GardetraTestCase {

	@Test
	public void expiredSessionSendsTheUserToSignIn() throws Exception {
		signIn();
		server.route("GET", "/user/notifications", 401, "{\"title\":\"Session expired\",\"message\":\"Please log in again.\"}");
		NotificationActivity screen = start(NotificationActivity.class, null);
		// The failing request still carried the signed-in token, so the 401 answers an authorised
		// call.
		assertEquals("Bearer test-token", waitForRequest("GET", "/user/notifications").header("Authorization"));

		AlertDialog dialog = shownDialog();
		// The session has already ended while the dialog is up, before the user taps anything.
		assertFalse(GardetraUserSessionManager.getInstance().isLoginGardetra());
		assertEquals("Session expired", shadowOf(dialog).getTitle().toString());
		assertEquals("Please log in again.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the work the click posted to the main thread, so the sign-in screen has been
		// started before it is read.
		ShadowLooper.idleMainLooper();
		Intent auth = nextStarted(screen);
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
		// Only these two bits are compared, and both must be set so that the sign-in screen
		// replaces the whole task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				auth.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	@Test
	public void outdatedAppIsSentToTheStore() throws Exception {
		signIn();
		// The body is an empty object, so the dialog's title and message come from the app's
		// strings, not from the server.
		server.route("GET", "/user/notifications", 426, "{}");
		NotificationActivity screen = start(NotificationActivity.class, null);
		waitForRequest("GET", "/user/notifications");

		AlertDialog dialog = shownDialog();
		assertEquals(screen.getString(R.string.update_avail), shadowOf(dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.please_update_to_current_version), shadowOf(dialog).getMessage().toString());
		assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=com.gardetra.Gardetra", nextStarted(screen).getDataString());
		// Besides opening the store listing for the app's package, the outdated screen closes
		// itself.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void inkWordingFollowsTheStoredFlagNotTodaysHeader() throws Exception {
		Prefs.putBoolean(Prefs.KEY_INK, false);
		signIn();
		server.route("GET", "/user/notifications", 200, "{\"results\":[],\"metadata\":{\"unseen_count\":0,"
				+ "\"pagination\":{\"total\":0}}}", Collections.singletonMap("X-Ink", "true"));
		NotificationActivity screen = start(NotificationActivity.class, null);
		waitForRequest("GET", "/user/notifications");
		// Lets the response handling queued on the main thread run before the flag is checked.
		ShadowLooper.idleMainLooper();

		// past the 2018 cut-off the header is no longer taken up: the credits wording stays
		assertFalse(app.isInkEnabled());
		assertNotNull(drawerRow(screen, R.string.menu_earn_free_credits));

		// a flag stored while the header was read switches the app to the store-credit wording
		Prefs.putBoolean("KEY_INK", true);
		// No new request is made; only rebuilding the drawer picks up the changed flag.
		assertNotNull(drawerRow(screen, R.string.menu_earn_store_credit));
	}

	/** The drawer row with the text, the drawer rebuilt as on opening it; null when none. */
	private static View drawerRow(NotificationActivity screen, int textId) {
		// Rebuilds the menu items and then the drawer model, as opening the drawer does, so the
		// rows reflect the current flag.
		screen.createMenuItems();
		screen.createDrawerModel();
		return row((ListView) screen.findViewById(R.id.drawer_list), R.id.cell_text, screen.getString(textId));
	}

	private AlertDialog shownDialog() {
		// Polls until the newest alert dialog both exists and is showing; a dialog that was
		// created but not yet shown does not count.
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
