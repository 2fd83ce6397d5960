package com.gardetra.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.HowItWorks;
import com.gardetra.android.application.MainActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.Prefs;

/** Usage counters, and the review prompt they allow. */
public class GardetraStatsManagerTest extends GardetraTestCase {

	private static final long WEEK_S = 7L * 24 * 60 * 60;

	@Test
	public void screensAreCountedAndOnlyEngagedUsersAreAskedForAReview() throws ReflectiveOperationException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		MainActivity main = start(MainActivity.class, null);
		start(HowItWorks.class, null);
		// MainActivity and HowItWorks count one screen each.
		assertEquals(2, prefs.getInt("stat_ver_screens_viewed", 0));
		assertEquals(2, prefs.getInt("stat_screens_viewed", 0));

		// two screens seen: no prompt
		GardetraUtils.showAppReviewReminder(main);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// engaged: over 30 screens and 15 items this version, more than one bid
		GardetraStatsManager stats = GardetraStatsManager.getInstance();
		// 2 + 29 = 31 screens, over 30. 16 items, over 15. Two bids, more than one.
		for (int i = 0; i < 29; i++) {
			stats.addStatScreensViewed();
		}
		for (int i = 0; i < 16; i++) {
			stats.addStatItemsViewed();
		}
		stats.addStatBidSuccess();
		stats.addStatBidSuccess();
		// the counts of this version outlive a start of the same version
		restart();
		AlertDialog prompt = showPrompt(main);
		assertEquals("Like Gardetra App?", shadowOf(prompt).getTitle().toString());

		// "Remind Me Later": not again within the week, again after it
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(showPrompt(main));
		// lastPromptForAppReview is in seconds. A week and a minute back makes the reminder due
		// again.
		Prefs.putLong("lastPromptForAppReview", System.currentTimeMillis() / 1000 - WEEK_S - 60);
		prompt = showPrompt(main);

		// "Review Now" opens the store page and ends the prompts
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.gardetra.Gardetra", store.getDataString());
		// Even a week on, the prompt never comes back after "Review Now".
		Prefs.putLong("lastPromptForAppReview", System.currentTimeMillis() / 1000 - WEEK_S - 60);
		assertNull(showPrompt(main));

		// the first start of a new version clears this version's counts, not the lifetime ones
		prefs.edit().putString("stat_gardetra_version", "0.9").commit();
		restart();
		assertEquals(0, prefs.getInt("stat_ver_screens_viewed", 0));
		// 31 = the 2 screens opened + 29 added.
		assertEquals(31, prefs.getInt("stat_screens_viewed", 0));
	}

	/** The manager as a new start of the app makes it (GardetraApplication.onCreate). */
	private void restart() throws ReflectiveOperationException {
		// The private static field is cleared so initInstance makes a new manager, as a fresh
		// start of the app would.
		Field instance = GardetraStatsManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		GardetraStatsManager.initInstance(app);
	}

	/** The prompt the reminder shows now, or null. */
	private static AlertDialog showPrompt(MainActivity main) {
		// Reset so a dialog from an earlier call is not taken for the prompt now.
		ShadowAlertDialog.reset();
		GardetraUtils.showAppReviewReminder(main);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Any dialog made must be showing.
		assertTrue(dialog == null || dialog.isShowing());
		return dialog;
	}
}
