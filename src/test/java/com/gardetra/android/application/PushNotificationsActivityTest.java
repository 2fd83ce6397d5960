/*
 * Loads two notification groups into the groups screen and opens the first group's switches
 * screen. It checks that a single switch and the group switch each send a PUT with the right
 * fields, and that back returns the edited group. row() and box() find a row by title after a
 * fresh layout pass, so they see the list as it stands after each change.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.api.model.PushNotificationGroupData;

/** Push-notification groups, then one group's switches, each sent to the server. */
public class PushNotificationsActivityTest extends GardetraTestCase {

	/** The row whose title reads the text, after a layout pass. */
	static View row(ListView list, String title) {
		// A 480 by 8000 layout is tall enough for every row to become a child, since getChildAt
		// only sees laid-out views.
		list.measure(0, 0);
		list.layout(0, 0, 480, 8000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.cell_title);
			if (t != null && title.contentEquals(t.getText()))
				return list.getChildAt(i);
		}
		// Null when no child has the title, which the test uses to check that a row is gone.
		return null;
	}

	static CheckBox box(ListView list, String title) {
		// Throws a NullPointerException if no row has the title.
		return (CheckBox) row(list, title).findViewById(R.id.cell_checkbox);
	}

	@Test
	public void groupOpensItsSwitchesWhichAreSent() throws Exception {
		signIn();
		// Auctions has two enabled switches and a blurb; Messages has an empty description and one
		// disabled switch.
		server.route("GET", "/settings/notifications", 200, "[{\"name\":\"Auctions\",\"description\":\"Bids and wins\","
				+ "\"blurb\":\"All auction notices are off.\",\"notifications\":["
				+ "{\"name\":\"Outbid\",\"type\":\"outbid\",\"enabled\":true},"
				+ "{\"name\":\"Won\",\"type\":\"won\",\"enabled\":true}]},"
				+ "{\"name\":\"Messages\",\"description\":\"\",\"notifications\":[{\"name\":\"New message\",\"type\":\"message\",\"enabled\":false}]}]");
		server.route("PUT", "/settings/notifications", 200, "{}");
		PushNotificationGroupsActivity groups = start(PushNotificationGroupsActivity.class,
				new Intent(app, PushNotificationGroupsActivity.class));
		ListView groupList = (ListView) groups.findViewById(R.id.list);
		waitFor("groups", () -> row(groupList, "Messages") != null);
		assertEquals("Bids and wins", ((TextView) row(groupList, "Auctions").findViewById(R.id.cell_subtitle)).getText().toString());

		row(groupList, "Auctions").findViewById(R.id.content_view).performClick();
		Intent open = nextStarted(groups);
		assertEquals(PushNotificationsActivity.class.getName(), open.getComponent().getClassName());
		// The group's list position, 0 for Auctions, goes in the index extra.
		assertEquals(0, open.getIntExtra("index", -1));

		// Built and set up directly from the started intent, so the switches screen reads its
		// group from that intent.
		PushNotificationsActivity push = Robolectric.buildActivity(PushNotificationsActivity.class, open).setup().get();
		ListView list = (ListView) push.findViewById(R.id.list);
		assertTrue(box(list, "Auctions").isChecked());
		assertTrue(box(list, "Outbid").isChecked());

		// one switch: its type alone is sent, and the group switch is usable again once answered
		box(list, "Outbid").performClick();
		// The group switch is taken while the PUT is in flight and checked once the answer is in.
		CheckBox groupSwitch = box(list, "Auctions");
		assertEquals("false", waitForRequest("PUT", "/settings/notifications").field("notifications[outbid]"));
		assertNull(server.last("PUT", "/settings/notifications").field("notifications[won]"));
		waitFor("group switch usable", () -> push.canClickMainToggle());
		assertTrue(groupSwitch.isEnabled());

		// the group switch: every type is sent off and the blurb replaces the rows
		server.clear();
		// The server was cleared first, so server.last below returns this group request and not
		// the earlier single-switch one.
		box(list, "Auctions").performClick();
		assertEquals("false", waitForRequest("PUT", "/settings/notifications").field("notifications[outbid]"));
		assertEquals("false", server.last("PUT", "/settings/notifications").field("notifications[won]"));
		waitFor("group answered", () -> push.isMainClickable);
		assertNull(row(list, "Won"));
		assertFalse(box(list, "Auctions").isChecked());
		assertTrue(box(list, "Auctions").isEnabled());
		boolean blurb = false;
		// The blurb sits in a cell_text view of some row; a match in any row counts.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.cell_text);
			blurb |= t != null && "All auction notices are off.".contentEquals(t.getText());
		}
		assertTrue(blurb);

		// back hands the edited group to the group screen
		push.onBackPressed();
		// Back sets a result intent with the group under settings; its first switch, Outbid, is
		// off after the group switch.
		Intent result = org.robolectric.Shadows.shadowOf(push).getResultIntent();
		PushNotificationGroupData group = result.getParcelableExtra("settings");
		assertFalse(group.notifications[0].enabled);
	}
}
