package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.GardetraUserSessionManager;

/** Log out from the drawer header; the server session ends and the user's data is cleared. */
public class GardetraBaseActivityLogoutTest extends GardetraTestCase {

	@Test
	public void drawerLogoutEndsSessionAndClearsUserData() throws Exception {
		signIn();
		server.route("DELETE", "/logout", 200, "{}");
		server.route("DELETE", "/user/push_token", 200, "{}");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		GardetraUserManager users = GardetraUserManager.getInstance();
		// The header name checked below comes from the polled profile, so the drawer is read only
		// after that poll.
		waitFor("the polled profile", () -> "tester".equals(users.UserName()));
		// the device's push registration id, as GCM hands it over
		app.sendGCMRegIdToGardetra("reg-1");
		// what the user's session left behind
		Prefs.putString(Prefs.KEY_SUBSCRIPTION_OBJECT, "{}");
		// Both prefs are written first, so their null after logout shows that logout removed them.
		Prefs.putString(Prefs.KEY_HEARTBEAT_NOTIFICATION_CACHE, "notifications-1");

		ListView drawer = main.drawerList;
		// Adapter position 0 is the drawer header, holding the user name and the logout control.
		View header = drawer.getAdapter().getView(0, null, drawer);
		assertEquals("tester", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
		TextView logout = (TextView) header.findViewById(R.id.drawer_logout);
		assertEquals("Log out", logout.getText().toString());
		logout.performClick();

		// the request still carries the session it ends
		assertEquals("Bearer test-token", waitForRequest("DELETE", "/logout").header("Authorization"));
		// the device gets no more of the user's pushes
		assertEquals("reg-1", waitForRequest("DELETE", "/user/push_token").query("token"));
		GardetraUserSessionManager session = GardetraUserSessionManager.getInstance();
		assertFalse(session.isLoginGardetra());
		assertEquals("", session.getToken());
		assertEquals(0, users.UserId());
		assertEquals("", users.UserName());
		assertNull(users.getCurrentUserProfile());
		assertTrue(users.isPollingStopped());
		assertNull(Prefs.getString(Prefs.KEY_SUBSCRIPTION_OBJECT, null));
		assertNull(Prefs.getString(Prefs.KEY_HEARTBEAT_NOTIFICATION_CACHE, null));
		assertEquals("Logged out", ShadowToast.getTextOfLatestToast());

		// the drawer offers signing up again
		View signIn = drawer.getAdapter().getView(0, null, drawer);
		assertEquals("Sign up or log in", ((TextView) signIn.findViewById(R.id.cell_text)).getText().toString());
		assertNotNull(row(drawer, R.id.cell_text, main.getString(R.string.menu_get_free_points)));

		// no more profile polls for the gone user
		server.clear();
		// Runs 31 seconds of scheduled main-looper work, so a profile poll left running would fire
		// and show up in the count below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		int[] polls = {0};
		waitFor("half a second", () -> ++polls[0] >= 10);
		assertEquals(0, server.requests("GET", "/user").size());

		// a return to the app asks for no subscription, which needs a session
		server.route("GET", "/user/plus", 401, "{\"error\":\"unauthorized\"}");
		// A full pause-stop-restart-resume cycle plays a return to the app. The 401 route gives a
		// wrongly sent request an answer so it is still recorded.
		screen.pause().stop().restart().resume();
		int[] returns = {0};
		waitFor("half a second", () -> ++returns[0] >= 10);
		assertNull(server.last("GET", "/user/plus"));
	}
}
