/*
 * Signs in, serves a stub profile for GET /user and counts "profile_updated" local broadcasts
 * while MainActivity is driven through Robolectric. The poll started at setup gives the first
 * broadcast, and idling the main looper 30 s gives the next. Pausing and stopping the screen stops
 * polling; starting it again resumes polling at once and also fetches /user/plus.
 */
package com.gardetra.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.MainActivity;

/** The signed-in user's profile, polled every 30 s while the app is in front. */
public class GardetraUserManagerTest extends GardetraTestCase {

	@Test
	public void profileIsPolledStoredAndBroadcastWhileInFront() throws IOException {
		signIn();
		server.route("GET", "/user", 200, "{\"id\":7,\"login\":\"renamed\",\"developer\":true,"
				+ "\"stats\":{\"feedbacks\":{\"count\":3},\"unseen_notifications_count\":2}}");
		// A one-element array, so the anonymous receiver can change a count held by a final local.
		int[] broadcasts = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, new IntentFilter("profile_updated"));

		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// Exactly one broadcast means the setup poll alone produced this update.
		waitFor("profile_updated", () -> broadcasts[0] == 1);
		GardetraUserManager users = GardetraUserManager.getInstance();
		assertEquals(7, users.UserId());
		assertEquals("renamed", users.UserName());
		assertEquals("renamed", users.getCurrentUserProfile().login);
		assertEquals(3, users.getCurrentUserProfile().feedbackCount);
		// the open screen takes the developer flag from the new profile
		assertTrue(app.isDeveloper());

		// 30 s on, again
		server.clear();
		// idleFor advances the main looper's clock, so the poll delayed 30 s runs now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitForRequest("GET", "/user");
		waitFor("second profile_updated", () -> broadcasts[0] == 2);

		// in the background the polling stops, back in front it resumes at once
		screen.pause().stop();
		// Runs the work posted by stop before the polling flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(users.isPollingStopped());
		// Cleared, so the count below holds only requests made while stopped.
		server.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		int[] polls = {0};
		// Ten polls give any late request time to arrive, so the zero count below means something.
		waitFor("half a second", () -> ++polls[0] >= 10);
		assertEquals(0, server.requests("GET", "/user").size());
		screen.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(users.isPollingStopped());
		waitForRequest("GET", "/user");
		// with no subscription stored, the signed-in user's is fetched again
		waitForRequest("GET", "/user/plus");
	}
}
