package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.stub.ApiServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/** The device's push registration id goes to the server for the signed-in user. */
public class GardetraApplicationPushTokenTest extends GardetraTestCase {

	/** Before the app starts: GCM has an id for this device. */
	@BeforeClass
	public static void pushServiceHasAnId() {
		// This runs before the application starts, so the start-up registration finds an id to
		// keep while signed out.
		GoogleCloudMessaging.setRegistrationId("reg-1");
	}

	@Test
	public void registrationIdIsKeptUntilSignInThenSent() {
		server.route("POST", "/login", 200, "{\"access_token\":\"t-1\",\"token_type\":\"Bearer\"}");
		server.route("PUT", "/user/push_token", 200, "{}");

		// the app registered at its start, signed out: the id is kept, nothing sent
		int[] polls = {0};
		// Ten polls give a wrongly sent PUT time to arrive before its absence is asserted.
		waitFor("half a second", () -> ++polls[0] >= 10);
		assertNull(server.last("PUT", "/user/push_token"));

		// signing in sends the kept id with the new token
		Intent login = new Intent(app, AuthActivity.class).putExtra("auth", "login");
		AuthActivity auth = start(AuthActivity.class, login);
		((EditText) auth.findViewById(R.id.login_input_username)).setText("tester");
		EditText password = (EditText) auth.findViewById(R.id.login_input_password);
		password.setText("secret");
		ViewGroup form = (ViewGroup) password.getParent();
		// The button is taken as the password field's next sibling, so this depends on the form's
		// child order. The text check catches a changed layout.
		Button logIn = (Button) form.getChildAt(form.indexOfChild(password) + 1);
		assertEquals("Log In", logIn.getText().toString());
		logIn.performClick();
		ApiServer.Request put = waitForRequest("PUT", "/user/push_token");
		assertEquals("reg-1", put.field("token"));
		assertEquals("Bearer t-1", put.header("Authorization"));

		// a new registration while signed in is sent at once
		app.sendGCMRegIdToGardetra("reg-2");
		// The expected count is two: the PUT sent at sign-in plus this one.
		waitFor("second token", () -> server.requests("PUT", "/user/push_token").size() == 2);
		assertEquals("reg-2", server.last("PUT", "/user/push_token").field("token"));
	}
}
