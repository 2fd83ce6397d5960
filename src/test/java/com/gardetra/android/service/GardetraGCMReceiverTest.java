package com.gardetra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.CommentsActivity;
import com.gardetra.android.application.DeepLinkActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/** B8: a push from GCM shows as a notification whose tap opens its link. */
public class GardetraGCMReceiverTest extends GardetraTestCase {

	@Test
	public void pushShowsANotificationWhoseTapOpensItsComments() throws Exception {
		Bundle push = new Bundle();
		push.putString("message", "alice replied to your comment");
		push.putString("uri", "gardetra://auctions/55/comments");
		GoogleCloudMessaging.deliver(app, push);
		ShadowLooper.idleMainLooper();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("alice replied to your comment",
				shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the tap goes through DeepLinkActivity to the auction's comments
		shown.get(0).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(DeepLinkActivity.class.getName(), tap.getComponent().getClassName());
		DeepLinkActivity link = start(DeepLinkActivity.class, tap);
		Intent comments = nextStarted(link);
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(55, comments.getIntExtra("auctionId", 0));
		assertTrue(comments.getBooleanExtra("isFromPush", false));
		start(CommentsActivity.class, comments);
		assertEquals("/auctions/55", waitForRequest("GET", "/auctions/{id}").path);
	}
}
