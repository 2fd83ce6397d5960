package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.manager.GardetraUserManager;

/** The notifications list, marking them seen and read, and a tap opening the linked screen. */
public class NotificationActivityTest extends GardetraTestCase {

	@Test
	public void listMarksSeenAndTapOpensTheLinkedScreen() throws Exception {
		JSONObject profile = seedProfile();
		// A nonzero unseen count, so the list has something to mark seen.
		profile.getJSONObject("stats").put("unseen_notifications_count", 2);
		signIn(profile.toString());
		server.route("GET", "/user", 200, profile.toString());
		server.route("GET", "/user/notifications", 200, "{\"results\":["
				+ "{\"id\":5,\"read_at\":null,\"last_notified_at\":\"2026-01-02T12:00:00+0000\",\"image_url\":\"\","
				+ "\"image_resource\":\"auction\",\"subtext\":\"2 new bids\",\"uris\":[\"gardetra://nowhere\","
				+ "\"gardetra://auctions/12\"],\"message\":[{\"text\":\"bob\",\"resource\":{\"type\":\"user\"}},"
				+ "{\"text\":\" outbid you on \"},{\"text\":\"Lamp\",\"resource\":{\"type\":\"auction\"}}]},"
				+ "{\"id\":6,\"read_at\":\"2026-01-01T12:00:00+0000\",\"last_notified_at\":\"2026-01-01T12:00:00+0000\","
				+ "\"image_url\":\"\",\"uris\":[],\"message\":[{\"text\":\"Welcome\"}]}],"
				+ "\"metadata\":{\"unseen_count\":2,\"pagination\":{\"total\":2,\"next_total\":0,\"previous_total\":0}}}");

		NotificationActivity activity = start(NotificationActivity.class, null);
		waitForRequest("GET", "/user/notifications");
		ListView list = (ListView) activity.findViewById(R.id.list);
		waitFor("rows", () -> list.getAdapter().getCount() == 2);
		// Seen is marked once the list has loaded, and it is separate from read.
		waitForRequest("PUT", "/user/notifications/seen");

		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(0, null, list);
		assertEquals("bob outbid you on Lamp",
				((TextView) row.findViewById(R.id.notification_body)).getText().toString());
		assertEquals("2 new bids", ((TextView) row.findViewById(R.id.notification_subtext)).getText().toString());
		// A notification without subtext hides that line instead of showing it blank.
		assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.notification_subtext).getVisibility());

		// the unread one is marked read and its first supported link opens
		row.findViewById(R.id.content_view).performClick();
		// Only the unread one is marked read, by its own id, 5.
		assertEquals("/user/notifications/5/read", waitForRequest("PUT", "/user/notifications/{id}/read").path);
		Intent next = nextStarted(activity);
		assertEquals(AuctionItemActivity.class.getName(), next.getComponent().getClassName());
		// The auction id, 12, comes from the path of the second URI, because the first one isn't
		// supported.
		assertEquals(12, next.getIntExtra("auctionId", 0));

		// a read one with no link sends nothing and opens nothing
		server.clear();
		adapter.getView(1, null, list).findViewById(R.id.content_view).performClick();
		waitFor("idle", () -> true);
		assertNull(server.last("PUT", "/user/notifications/{id}/read"));
		assertNull(nextStarted(activity));
		// The tapped row stays marked read in memory.
		assertNotNull(activity.notifications.get(0).readAt);
	}

	@Test
	public void badgeShowsUnseenCountUpTo99AndClearsOnceSeen() throws Exception {
		JSONObject profile = seedProfile();
		profile.getJSONObject("stats").put("unseen_notifications_count", 120);
		// no profile kept in memory from the other test of this JVM: the stored one counts
		GardetraUserManager.getInstance().setCurrentUser(null);
		signIn(profile.toString());
		server.route("GET", "/user", 200, profile.toString());
		// Counts above 99 are shown as "99+".
		assertEquals("99+", badge(start(MainActivity.class, null)));

		// the list marks them seen: the badge clears, as the server's profile now says
		profile.getJSONObject("stats").put("unseen_notifications_count", 0);
		server.route("GET", "/user", 200, profile.toString());
		server.route("GET", "/user/notifications", 200, "{\"results\":[{\"id\":5,\"read_at\":null,"
				+ "\"last_notified_at\":\"2026-01-02T12:00:00+0000\",\"image_url\":\"\",\"uris\":[],\"message\":[{\"text\":\"Hi\"}]}],"
				+ "\"metadata\":{\"unseen_count\":120,\"pagination\":{\"total\":1,\"next_total\":0,\"previous_total\":0}}}");
		NotificationActivity activity = start(NotificationActivity.class, null);
		waitForRequest("PUT", "/user/notifications/seen");
		// The badge follows the refreshed profile, whose count is now 0, not the list metadata's
		// unseen_count of 120.
		waitFor("the badge cleared", () -> "0".equals(badge(activity)));

		// the stored profile keeps the new count: the next screen shows none before any profile poll
		GardetraUserManager.getInstance().setCurrentUser(null);
		assertEquals("0", badge(start(MainActivity.class, null)));
	}

	/** What the action bar's notifications icon shows on its badge layer. */
	static String badge(Activity activity) {
		LayerDrawable icon = (LayerDrawable) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_notifications).getIcon();
		// The count is read back from the badge drawable's badgeCount field.
		return ReflectionHelpers.getField(icon.findDrawableByLayerId(R.id.ic_badge), "badgeCount");
	}

}
