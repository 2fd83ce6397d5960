package com.gardetra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.BrowseActivity;
import com.gardetra.android.application.CommentsActivity;
import com.gardetra.android.application.WebViewActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/** A push from GCM shows as a notification whose tap opens its link, as the notifications list opens it. */
public class GardetraGCMReceiverTest extends GardetraTestCase {

	@Test
	public void pushShowsANotificationWhoseTapOpensItsLink() throws Exception {
		Intent tap = tapOnPush("alice replied to your comment", "gardetra://auctions/55/comments");
		assertEquals(CommentsActivity.class.getName(), tap.getComponent().getClassName());
		// The id is taken from the link's path: 55 in auctions/55/comments.
		assertEquals(55, tap.getIntExtra("auctionId", 0));
		assertTrue(tap.getBooleanExtra("isFromPush", false));
		start(CommentsActivity.class, tap);
		// The comments screen then loads the auction named by that extra.
		assertEquals("/auctions/55", waitForRequest("GET", "/auctions/{id}").path);

		// a web link opens in the app's web view; one the app can't map opens Browse
		Intent web = tapOnPush("Holiday sale", "https://www.app-host.example/sale");
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.app-host.example/sale", web.getStringExtra(WebViewActivity.KEY_URL_INTENT));
		assertEquals(BrowseActivity.class.getName(), tapOnPush("New", "gardetra://nowhere").getComponent().getClassName());
	}

	/** Delivers a push, checks its notification and returns what a tap on it starts. */
	private Intent tapOnPush(String message, String uri) throws Exception {
		Bundle push = new Bundle();
		push.putString("message", message);
		push.putString("uri", uri);
		GoogleCloudMessaging.deliver(app, push);
		// Runs the work queued on the main looper, so that a notification posted from it is in
		// place before the list is read.
		ShadowLooper.idleMainLooper();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification shown : shadowOf(manager).getAllNotifications()) {
			// Notifications are matched by their text, so each call needs a message that no
			// earlier notification in the test shows.
			if (message.equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
				shown.contentIntent.send();
				// The intent the tap started. It is null if the pending intent started no
				// activity.
				return shadowOf(app).getNextStartedActivity();
			}
		}
		throw new AssertionError("no notification reads " + message);
	}
}
