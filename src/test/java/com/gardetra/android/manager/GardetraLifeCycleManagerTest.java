package com.gardetra.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.MainActivity;
import com.gardetra.stub.ApiServer;

/** Leaving and coming back to the app is broadcast; coming back checks for an update. */
public class GardetraLifeCycleManagerTest extends GardetraTestCase {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void returningToTheAppOffersAnUpdate() {
		List<String> heard = new ArrayList<>();
		BroadcastReceiver listener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter(GardetraLifeCycleManager.ENTERED_BACKGROUND);
		filter.addAction(GardetraLifeCycleManager.ENTERED_FOREGROUND);
		// Registered before the activity is built, so the first background broadcast is heard.
		LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
		server.route("GET", "/system/version", 200, "{\"updatable_version\":\"2.0\",\"message\":\"Gardetra 2.0 is out\"}");

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Stopping the only activity puts the app in the background.
		controller.pause().stop();
		waitFor("background", () -> heard.contains(GardetraLifeCycleManager.ENTERED_BACKGROUND));

		// back in front: the version check, and its offer
		server.clear();
		controller.restart().resume();
		waitFor("foreground", () -> heard.contains(GardetraLifeCycleManager.ENTERED_FOREGROUND));
		assertNotNull(waitForRequest("GET", "/system/version").query("platform_version"));
		// The newest dialog may be the one dismissed with "Later", so offer() waits for one that
		// is showing.
		AlertDialog offer = offer();
		assertEquals("Later", offer.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Lets the click's handler run before the preferences are changed.
		ShadowLooper.idleMainLooper();

		// two days on, "Later" still holds the offer back
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		long now = System.currentTimeMillis();
		// With the last check two days back the check is due, so a null result shows the "Later"
		// delay is what holds the offer back.
		prefs.edit().putLong("lastAppVersionCheck", now - 2 * DAY).commit();
		assertNull(returnToApp(controller));

		// four days on it comes again, and "Update Now" opens the store
		prefs.edit().putLong("lastAppVersionDelay", now - 4 * DAY).commit();
		assertNotNull(returnToApp(controller));
		offer = offer();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.gardetra.Gardetra", store.getDataString());

		// checked today: the next return asks nothing
		assertNull(returnToApp(controller));
	}

	/** The update offer now showing, checked for its title and the server's message. */
	private AlertDialog offer() {
		waitFor("update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
		assertEquals("Gardetra 2.0 is out", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** Sends the app to the background and back; the version request it made, or null. */
	private ApiServer.Request returnToApp(ActivityController<MainActivity> controller) {
		server.clear();
		controller.pause().stop().restart().resume();
		int[] polls = { 0 };
		// Waits half a second so a late version request would still be seen.
		waitFor("half a second", () -> ++polls[0] >= 10);
		return server.last("GET", "/system/version");
	}
}
