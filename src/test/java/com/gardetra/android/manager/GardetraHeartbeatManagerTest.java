package com.gardetra.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.MainActivity;
import com.gardetra.android.utils.Prefs;

/** The heartbeat polled while the app is in front, and what its changed cache keys bring. */
public class GardetraHeartbeatManagerTest extends GardetraTestCase {

	/**
	 * Only the modal notifications key varies (%s), so each beat can change that key alone.
	 */
	private static final String HEARTBEAT = "{\"extra_navs_cache_key\":\"navs-1\",\"current_user\":{\"id\":1,"
			+ "\"notifications_cache_key\":\"n-1\",\"modal_notifications_cache_key\":\"%s\","
			+ "\"wallet_credits_cache_key\":\"w-1\",\"credit_subscription_cache_key\":\"plus-1\"}}";

	@Test
	public void changedKeysRefreshNavigationAndShowEarnedProps() throws IOException {
		server.route("GET", "/heartbeat", 200, String.format(HEARTBEAT, "m-1"));
		// The amount is scaled by 10^18: 2500000000000000000 is shown as 2.5 props.
		server.route("GET", "/user/modal_notifications", 200, "{\"result\":{\"props_earned\":{"
				+ "\"amount\":2500000000000000000,\"sources\":[{\"type\":\"bid\",\"action\":\"bidding on auctions\"},"
				+ "{\"type\":\"comment\",\"action\":\"a comment\"}]}}}");
		start(MainActivity.class, null);

		// signed out: a new navigation key downloads the extra navigation, the user's keys wait
		waitFor("navigation key kept", () -> "navs-1".equals(Prefs.getString("navigation_cache_key", null)));
		// The new navigation key shows as include[extra_navs]=true on a /system request.
		assertTrue(server.requests("GET", "/system").stream().anyMatch(r -> "true".equals(r.query("include[extra_navs]"))));
		assertNull(Prefs.getString("modal_notifications_cache_key", null));
		assertNull(server.last("GET", "/user/modal_notifications"));
		assertNull(server.last("GET", "/user/plus"));

		// signed in, the next beat (15 s on) stores the user's keys, shows the props earned and
		// fetches the Plus subscription, whose key is kept once it is stored
		server.route("GET", "/user/plus", 200, "{\"subscription\":{\"status\":\"active\",\"current_plan\":{\"id\":2,\"name\":\"Plus\"}}}");
		signIn();
		// Cleared so the requests checked below come only from this beat.
		server.clear();
		nextBeat();
		waitForRequest("PUT", "/user/modal_notifications/seen");
		waitFor("props dialog", () -> ShadowDialog.getLatestDialog() != null);
		String texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(texts, texts.contains("You Earned Props!"));
		// Only the first source's action is named. The others become "other activity".
		assertTrue(texts, texts.contains("You earned 2.5 props for bidding on auctions and other activity on Gardetra."));
		assertEquals("m-1", Prefs.getString("modal_notifications_cache_key", null));
		assertEquals("w-1", Prefs.getString("wallet_credits_cache_key", null));
		assertEquals("n-1", Prefs.getString("notifications_cache_key", null));
		// The navigation key has not changed, so no /system request asks for the extra navigation.
		assertTrue(server.requests("GET", "/system").stream().noneMatch(r -> r.query("include[extra_navs]") != null));
		waitFor("Plus key kept", () -> "plus-1".equals(Prefs.getString("gardetra_plus_cache_key", null)));
		assertTrue(GardetraPlusManager.getInstance().isActive());
		assertTrue(Prefs.getString("KEY_SUBSCRIPTION_OBJECT", "").contains("\"name\":\"Plus\""));
		// Dismissed so the last step can tell whether a new dialog appeared.
		ShadowDialog.getLatestDialog().dismiss();

		// unchanged keys fetch nothing again
		server.clear();
		nextBeat();
		assertNull(server.last("GET", "/user/modal_notifications"));
		assertNull(server.last("GET", "/user/plus"));

		// a new modal key with no props earned shows nothing and marks nothing seen
		server.route("GET", "/heartbeat", 200, String.format(HEARTBEAT, "m-2"));
		server.route("GET", "/user/modal_notifications", 200, "{\"result\":{\"props_earned\":{\"amount\":0,\"sources\":[]}}}");
		// Kept so the check below can prove no other dialog was made.
		Dialog shown = ShadowDialog.getLatestDialog();
		server.clear();
		nextBeat();
		waitForRequest("GET", "/user/modal_notifications");
		settle();
		assertEquals("m-2", Prefs.getString("modal_notifications_cache_key", null));
		assertTrue(shown == ShadowDialog.getLatestDialog() && !shown.isShowing());
		assertNull(server.last("PUT", "/user/modal_notifications/seen"));
	}

	/** Lets the heartbeat's 15 s go by, then lets its answer be handled. */
	private void nextBeat() {
		// 15 s is the heartbeat interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitForRequest("GET", "/heartbeat");
		settle();
	}

	/** Runs the main looper for half a second, for answers that should bring nothing. */
	private void settle() {
		int[] polls = {0};
		// The condition turns true on its tenth call, so this always polls ten times, whatever the
		// app does.
		waitFor("half a second", () -> ++polls[0] >= 10);
	}

	/**
	 * Collects the text of every TextView under view, depth first, one per line.
	 */
	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
