/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), the client of
 * Google Cloud Messaging, a push service this machine lacks. It is a stand-in: it gives no registration
 * id and delivers no message by itself. register fails as it does when Play services are unavailable,
 * unless a test's own call (setRegistrationId) has handed over an id; a push reaches the app only through
 * a test's own call to deliver, which sends it to the app's GCM receivers as the push service would.
 * Nothing goes on the network.
 */
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

public class GoogleCloudMessaging {

	/** The broadcast GCM sends a push with. */
	private static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static volatile String sRegistrationId;

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// Makes a new object on each call, while the SDK shares one.
		return new GoogleCloudMessaging();
	}

	/** This device's registration id; fails with GCM's error unless a test handed one over. */
	public String register(String... senderIds) throws IOException {
		// Accepts no sender ids, where the SDK throws IllegalArgumentException.
		String id = sRegistrationId;
		if (id == null) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return id;
	}

	/** A test's own call: the id the next register answers with. */
	public static void setRegistrationId(String id) {
		sRegistrationId = id;
	}

	/**
	 * A test's own call: sends a push with the data to each of the app's receivers of GCM's broadcast,
	 * by name, as the push service (which holds the send permission) does, for receivers holding the
	 * app's C2D_MESSAGE permission.
	 */
	public static void deliver(Context context, Bundle data) {
		String pkg = context.getPackageName();
		Intent push = new Intent(INTENT_RECEIVE).addCategory(pkg).setPackage(pkg).putExtras(data);
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(push, 0)) {
			Intent intent = new Intent(push).setClassName(pkg, receiver.activityInfo.name);
			context.sendBroadcast(intent, pkg + ".permission.C2D_MESSAGE");
		}
	}
}
