package com.gardetra.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.BrowseActivity;
import com.gardetra.android.utils.DeepLinkUtils;

/**
 * Receives GCM pushes (the manifest takes them only from the push service) and shows each as a
 * notification. The push's data: "message", the text shown, and "uri", the link a tap opens
 * through DeepLinkUtils, as the notifications list opens its links (gardetra://auctions/12/comments
 * opens the comments, a web link WebViewActivity); a link the app can't map opens Browse.
 */
public class GardetraGCMReceiver extends BroadcastReceiver {
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_URI = "uri";
	private static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra(KEY_MESSAGE);
		// GCM's own messages (deleted_messages, send_error) carry no text and show nothing.
		if (message == null || message.length() == 0) {
			return;
		}
		// With no uri, a tap opens the app as its launcher icon would.
		String uri = intent.getStringExtra(KEY_URI);
		Intent open;
		if (uri != null && uri.length() > 0) {
			// A link the app can't map falls back to Browse instead of showing nothing on tap.
			open = DeepLinkUtils.buildIntentFromDeepLink(context, uri);
			if (open == null) {
				open = new Intent(context, BrowseActivity.class);
			}
		} else {
			open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26. Creating a channel that already exists does not
		// reset the user's settings for it, so doing it on every push is harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Each push gets its own id, so a new one does not replace the one before.
		int id = (int) System.currentTimeMillis();
		// FLAG_IMMUTABLE exists from API 23. The notification id is also the request code, so each
		// push's PendingIntent is separate and keeps its own target.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_action_notifications)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open, flags));
		manager.notify(id, builder.build());
	}
}
